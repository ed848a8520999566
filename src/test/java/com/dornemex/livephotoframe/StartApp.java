/*
 * Starts the photo activity through PhotoFrameTest under Robolectric, then prints its text and
 * action bar titles, prefixed by the shown photo and its top-left colour when the pager is
 * visible.
 */
package com.dornemex.livephotoframe;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The start: runs the launcher screen on the Dropbox folder dropbox.root and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    PhotoFrameTest frame = new PhotoFrameTest();
    PhotoActivity activity = frame.start();
    String out = "\nText: \"" + frame.text() + "\"\nAction bar:";

    if (activity.findViewById(R.id.pager).isShown()) {
      // The photo may not be shown yet when start returns, so this waits for a non-null bitmap
      // before getPixel reads it.
      PhotoFrameTest.waitFor(() -> frame.shownBitmap() != null);
      // The mask drops the alpha byte, so an opaque red pixel 0xFFFF0000 prints as #FF0000.
      out = String.format("\nPhoto: %s, colour #%06X", frame.photo(),
          frame.shownBitmap().getPixel(0, 0) & 0xFFFFFF) + out;
    }

    Menu menu = Shadows.shadowOf(activity).getOptionsMenu();

    for (int i = 0; i < menu.size(); i++)
      out += " [" + menu.getItem(i).getTitle() + "]";

    System.out.println(out);
  }
}
