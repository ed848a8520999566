/*
 * Keeps the photo list, current index, hidden list and play state that the screens read and write
 * through public fields, and drives the cast receiver with text messages. loadPhotoFiles lists the
 * image files in the Dropbox root on a worker thread, publishes them on the main thread, then
 * tells consumers filesLoaded. switchPhoto settles the index on a visible photo, tells consumers,
 * and sends the receiver that photo's link. play schedules next on the main handler. Worker
 * threads hand their results back through mHandler, so the shared fields change on the main
 * thread.
 */
package com.dornemex.livephotoframe.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.BaseCastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** The photo list and slideshow of all screens, cast; consumers are called on the main thread. */
public class ImageCastManager extends BaseCastManager
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  public interface IImageCastConsumer {
    void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
        String sessionId, boolean wasLaunched);

    void onApplicationDisconnected(int errorCode);

    void switchPhoto(String photo, boolean mustSwitch, boolean imagesAvailable);

    void filesLoaded();
  }

  public DropboxAPI mDropBoxApi = new DropboxAPI();
  /**
   * Empty until the first listing, so length checks and the modulo walks work before then.
   */
  public String[] photoFiles = new String[0];
  /**
   * Restored from the hiddenFiles preference, stored as newline-separated paths.
   */
  public List<String> hiddenFiles;
  public int photoIndex;
  public boolean play;
  public boolean mLoadingFiles;
  public boolean mShowLoading;
  public boolean mShowAds = true;
  public Random random = new Random();
  public int mDisplayWidth;
  public int mDisplayHeight;

  private final Context mContext;
  private final SharedPreferences mPreferences;
  /**
   * Bound to the main looper, so runnables posted from worker threads run on the main thread.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  // a set: PhotoActivity adds its consumer in onCreate and again in each onResume
  private final Set<IImageCastConsumer> mConsumers = new LinkedHashSet<IImageCastConsumer>();
  /**
   * Once true, loadPhotoFiles(false) only notifies consumers instead of listing again.
   */
  private boolean mFilesLoaded;

  /**
   * Each step advances and then reschedules itself, so play continues until pause removes the
   * pending runnable.
   */
  private final Runnable mPlayRunnable = new Runnable() {
    @Override
    public void run() {
      next(true);
      play();
    }
  };

  public ImageCastManager(Context context) {
    mContext = context;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    mPreferences.registerOnSharedPreferenceChangeListener(this);
    mShowLoading = mPreferences.getBoolean("show_loading", true);
    hiddenFiles = Utils.listFromString(mPreferences.getString("hiddenFiles", ""));
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    // The new value goes to the receiver as, for example, inst:>showLoading:false; sendMessage
    // drops it when there is no cast session.
    if ("show_loading".equals(key)) {
      mShowLoading = preferences.getBoolean(key, true);
      sendMessage("inst:>showLoading:" + mShowLoading);
    }
  }

  public void addImageCastConsumer(IImageCastConsumer consumer) {
    mConsumers.add(consumer);
  }

  public void removeImageCastConsumer(IImageCastConsumer consumer) {
    mConsumers.remove(consumer);
  }

  @Override
  public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
      String sessionId, boolean wasLaunched) {
    for (IImageCastConsumer consumer : mConsumers)
      consumer.onApplicationConnected(appMetadata, applicationStatus, sessionId, wasLaunched);

    // With step 1, i = 0 is tried first, so a visible current photo is kept and a hidden one moves
    // forward.
    switchPhoto(1, false); // the TV shows the current photo
  }

  @Override
  public void onApplicationDisconnected(int errorCode) {
    for (IImageCastConsumer consumer : mConsumers)
      consumer.onApplicationDisconnected(errorCode);
  }

  public void sendMessage(String message) {
    if (isConnected())
      sendDataMessage(message);
  }

  public void loadPhotoFiles(boolean reload) {
    // A reload lists again even when files are loaded; mLoadingFiles stays set until a run's
    // results are published.
    if (!mFilesLoaded || reload) {
      mLoadingFiles = true;

      new Thread() {
        @Override
        public void run() {
          final List<String> files = new ArrayList<String>();

          try {
            for (DropboxAPI.Entry entry : mDropBoxApi.metadata("/").contents) {
              // Folders and non-image entries are skipped; String.valueOf turns a missing MIME
              // type into "null", which is skipped too.
              if (!entry.isDir && String.valueOf(entry.mimeType).startsWith("image/"))
                files.add(entry.path);
            }
          } catch (Exception e) {
            // A failed listing is logged, and whatever was collected, possibly nothing, is still
            // published.
            Log.e("ImageCastManager", "Cannot list the photos", e);
          }

          // Sorted by path, so /a.jpg comes before /b.jpg and indexes follow name order.
          Collections.sort(files);

          mHandler.post(new Runnable() {
            @Override
            public void run() {
              photoFiles = files.toArray(new String[files.size()]);
              mLoadingFiles = false;
              mFilesLoaded = true;
              // With mFilesLoaded now true, this takes the else branch and notifies consumers on
              // the main thread.
              loadPhotoFiles(false);
            }
          });
        }
      }.start();

    } else {
      for (IImageCastConsumer consumer : mConsumers)
        consumer.filesLoaded();
    }
  }

  public void setPhotoIndex(int index) {
    photoIndex = index;
  }

  /** Rests photoIndex on the first visible photo from it, walking by step and wrapping. */
  public void switchPhoto(final int step, final boolean mustSwitch) {
    // Calls from other threads are reposted, so the index and the consumers are only touched on
    // the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          switchPhoto(step, mustSwitch);
        }
      });

      return;
    }

    String photo = null;
    int count = photoFiles.length;

    for (int i = 0; i < count && photo == null; i++) {
      // Adding count keeps the sum positive for step -1, since Java's % keeps the dividend's sign.
      // With photos a to d, b and d hidden, index 1 and step 1: i = 0 gives hidden /b.jpg, and i =
      // 1 gives (1 + 4 + 1) % 4 = 2, /c.jpg.
      int index = (photoIndex + count + i * step) % count;

      if (!hiddenFiles.contains(photoFiles[index])) {
        photoIndex = index;
        photo = photoFiles[index];
      }
    }

    // With no photos, or all of them hidden, photo stays null and photoIndex is unchanged;
    // consumers then get null with imagesAvailable false.
    for (IImageCastConsumer consumer : mConsumers)
      consumer.switchPhoto(photo, mustSwitch, photo != null);

    if (photo != null && isConnected()) {
      final String file = photo;

      // Dropbox makes the link, off the main thread
      new Thread() {
        @Override
        public void run() {
          sendMessage("img:>" + mDropBoxApi.media(file));
        }
      }.start();
    }
  }

  public void next(boolean mustSwitch) {
    move(1, mustSwitch);
  }

  public void previous(boolean mustSwitch) {
    move(-1, mustSwitch);
  }

  private void move(int step, boolean mustSwitch) {
    // Steps one place with wrap, e.g. from index 3 of 4 to 0, and switchPhoto then searches on in
    // the same direction; the guard avoids a modulo by zero.
    if (photoFiles.length > 0)
      photoIndex = (photoIndex + photoFiles.length + step) % photoFiles.length;

    switchPhoto(step, mustSwitch);
  }

  // The interval is read at each step, so a changed setting applies from the next one.
  public void play() {
    play = true;
    // Clearing first keeps repeated play calls from stacking two timers.
    mHandler.removeCallbacks(mPlayRunnable);
    // The interval preference holds seconds as a string; the default "10" gives 10000 ms.
    mHandler.postDelayed(mPlayRunnable, Integer.parseInt(mPreferences.getString("interval", "10")) * 1000L);
  }

  public void pause() {
    play = false;
    // Removing the pending step stops the slideshow at once; play then restarts a full interval.
    mHandler.removeCallbacks(mPlayRunnable);
  }

  public void startNotificationService() {
    // Without a show extra, the service cancels its notification.
    mContext.startService(new Intent(mContext, NotificationService.class));
  }

  public void stopNotificationService() {
    // Stopping the service cancels the notification in its onDestroy.
    mContext.stopService(new Intent(mContext, NotificationService.class));
  }

  public void showNotification(boolean show) {
    // The service shows the current photo's name when show is true and removes it when false.
    mContext.startService(new Intent(mContext, NotificationService.class).putExtra("show", show));
  }
}
