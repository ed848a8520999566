package com.dornemex.livephotoframe;

import android.graphics.Bitmap;
import android.view.Menu;

import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageCastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: runs the launcher screen in Robolectric on the Dropbox folder -Ddropbox.root
 * (stubs/dropbox when unset) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    if (System.getProperty("dropbox.root") == null)
      System.setProperty("dropbox.root", "stubs/dropbox");

    PhotoFrameTest frame = new PhotoFrameTest();
    PhotoActivity activity = frame.start();
    ImageCastManager manager = CastApplication.getCastManager(activity);
    String out = "\nText: \"" + frame.text() + "\"\nAction bar:";

    if (activity.findViewById(R.id.pager).isShown()) {
      PhotoFrameTest.waitFor(() -> frame.shownBitmap() != null);
      Bitmap bitmap = frame.shownBitmap();
      out = String.format("\nPhoto: %s, shown %dx%d, colour #%06X", manager.photoFiles[manager.photoIndex],
          bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(0, 0) & 0xFFFFFF) + out;
    }

    Menu menu = Shadows.shadowOf(activity).getOptionsMenu();

    for (int i = 0; i < menu.size(); i++)
      out += " [" + menu.getItem(i).getTitle() + "]";

    System.out.println(out);
  }
}
