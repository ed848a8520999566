package com.dornemex.livephotoframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dornemex.livephotoframe.util.CastApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the screens on a Dropbox folder of sample photos and drives them as a user would. */
class AppTestSupport {
  /** Points Dropbox at a new folder of the named files: copies of the blue, green and red samples in turn. */
  static File folder(String... names) throws Exception {
    File folder = Files.createTempDirectory("dropbox").toFile();
    String[] samples = { "blue", "green", "red" };

    for (int i = 0; i < names.length; i++)
      Files.copy(new File("stubs/dropbox/" + samples[i % 3] + ".jpg").toPath(), new File(folder, names[i]).toPath());

    System.setProperty("dropbox.root", folder.getPath());
    return folder;
  }

  /** Starts the slideshow and waits for its list. */
  static ActivityController<PhotoActivity> start() throws Exception {
    ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).setup();
    waitFor(() -> !CastApplication.getCastManager(controller.get()).mLoadingFiles);
    return controller;
  }

  /** Taps a menu item and lets the threads it starts finish. */
  static void tap(Activity activity, int id) throws Exception {
    shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
    Thread.sleep(50);
    idleFor(0);
  }

  /** Opens the screen the last tap started. */
  static <T extends Activity> T opened(Activity activity, Class<T> screen) {
    return Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get();
  }

  static void idleFor(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Runs the main looper, its clock and the app's threads until the condition holds. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(10);
      idleFor(10);
    }

    if (!condition.call())
      throw new AssertionError("timed out");
  }

  /** The bitmap on the pager's current page, once it is loaded. */
  static Bitmap shownBitmap(PhotoActivity activity) {
    ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);

    for (int i = 0; i < pager.getChildCount(); i++) {
      ViewGroup page = (ViewGroup) pager.getChildAt(i);
      Drawable drawable = ((ImageView) page.getChildAt(0)).getDrawable();

      if (drawable instanceof TransitionDrawable)
        drawable = ((TransitionDrawable) drawable).getDrawable(1);

      if (page.getLeft() == pager.getScrollX() && shadowOf(drawable).getCreatedFromResId() != R.drawable.ic_loading)
        return ((BitmapDrawable) drawable).getBitmap();
    }

    return null;
  }
}
