package com.dornemex.livephotoframe;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The slideshow's interval and the TV's loading sign; the cast manager listens to the changes. */
public class SettingsActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Each changed preference is saved to the default shared preferences, which ImageCastManager
    // listens to.
    addPreferencesFromResource(R.xml.settings);
  }
}
