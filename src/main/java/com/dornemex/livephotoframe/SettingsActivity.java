package com.dornemex.livephotoframe;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The slideshow's interval and whether the TV shows a loading sign. The cast manager listens to
 * the changes.
 */
public class SettingsActivity extends PreferenceActivity {
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.settings);
  }
}
