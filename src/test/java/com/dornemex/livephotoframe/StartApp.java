package com.dornemex.livephotoframe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageCastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    PhotoActivity activity = AppTestSupport.start().get();
    ImageCastManager manager = CastApplication.getCastManager(activity);
    ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
    StringBuilder out = new StringBuilder("\nDropbox folder: " + System.getProperty("dropbox.root"));

    if (pager.isShown()) {
      out.append("\nPhoto: " + manager.photoFiles[manager.photoIndex]);
      AppTestSupport.waitFor(() -> AppTestSupport.shownBitmap(activity) != null);
      Bitmap bitmap = AppTestSupport.shownBitmap(activity);
      out.append(String.format(" (shown %dx%d, colour #%06X)", bitmap.getWidth(), bitmap.getHeight(),
          bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF));
    }

    out.append("\nText: \"" + ((TextView) activity.findViewById(R.id.no_images)).getText() + "\"");
    out.append("\nAction bar:");
    Menu menu = shadowOf(activity).getOptionsMenu();

    for (int i = 0; i < menu.size(); i++)
      out.append(" [" + menu.getItem(i).getTitle() + "]");

    System.out.println(out);
  }
}
