/*
 * Each start command either posts or removes one notification with a fixed id. With the show extra
 * true, it reads the shared cast manager's photo list and index and shows the current file name;
 * tapping it opens PhotoActivity. Any other intent, including none, cancels it.
 */
package com.dornemex.livephotoframe.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dornemex.livephotoframe.PhotoActivity;
import com.dornemex.livephotoframe.R;

import java.io.File;

/** Runs with a cast session; shows the current photo while the app's screens are away. */
public class NotificationService extends Service {
  private static final int NOTIFICATION_ID = 1;

  @Override
  public IBinder onBind(Intent intent) {
    // Started only, never bound.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (intent != null && intent.getBooleanExtra("show", false)) {
      ImageCastManager castManager = CastApplication.getCastManager(this);
      // An empty list gives empty text; otherwise only the file name is shown, so /b.jpg appears
      // as b.jpg.
      String[] photos = castManager.photoFiles;

      manager.notify(NOTIFICATION_ID, new Notification.Builder(this)
          .setSmallIcon(R.drawable.play)
          .setContentTitle(getString(R.string.app_name))
          .setContentText(photos.length > 0 ? new File(photos[castManager.photoIndex]).getName() : "")
          .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, PhotoActivity.class), 0))
          .build());

    } else
      manager.cancel(NOTIFICATION_ID);

    // Not restarted by the system if killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    super.onDestroy();
  }
}
