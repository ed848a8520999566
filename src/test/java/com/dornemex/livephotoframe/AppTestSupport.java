package com.dornemex.livephotoframe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dornemex.livephotoframe.util.CastApplication;
import com.dornemex.livephotoframe.util.ImageCastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Starts the app's screens on a Dropbox folder of sample photos, as the tests need them. */
class AppTestSupport {
  /** A Dropbox folder holding the named copies of the blue, green and red sample photos, in turn. */
  static File folder(String... names) throws Exception {
    File folder = Files.createTempDirectory("dropbox").toFile();
    String[] samples = { "blue", "green", "red" };

    for (int i = 0; i < names.length; i++)
      Files.copy(new File("stubs/dropbox/" + samples[i % 3] + ".jpg").toPath(), new File(folder, names[i]).toPath());

    System.setProperty("dropbox.root", folder.getPath());
    return folder;
  }

  static ActivityController<PhotoActivity> start() throws Exception {
    ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class).setup();
    ImageCastManager manager = CastApplication.getCastManager(controller.get());

    waitFor(() -> !manager.mLoadingFiles);
    return controller;
  }

  /** The bitmap on the pager's current page, once it is loaded. */
  static Bitmap shownBitmap(PhotoActivity activity) {
    ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);

    for (int i = 0; i < pager.getChildCount(); i++) {
      ViewGroup page = (ViewGroup) pager.getChildAt(i);
      Drawable drawable = ((ImageView) page.getChildAt(0)).getDrawable();

      if (page.getLeft() == pager.getScrollX() && drawable instanceof TransitionDrawable)
        return ((BitmapDrawable) ((TransitionDrawable) drawable).getDrawable(1)).getBitmap();
    }

    return null;
  }

  /** Runs the main looper until the condition holds, while the app's threads work. */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }

    if (!condition.call())
      throw new AssertionError("timed out");
  }
}
