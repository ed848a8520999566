// Stand-in for appcompat's ActionBarActivity (not served): a FragmentActivity
// with the framework's action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
  /**
   * Gives the framework ActionBar, unlike appcompat's support one.
   */
  public ActionBar getSupportActionBar() {
    return getActionBar();
  }
}
