/*
 * Creates one ImageCastManager when the application starts. getCastManager reaches it from any
 * context, which requires the app's Application class to be CastApplication.
 */
package com.dornemex.livephotoframe.util;

import android.app.Application;
import android.content.Context;

/** Holds the cast manager that all screens share. */
public class CastApplication extends Application {
  private ImageCastManager mCastManager;

  @Override
  public void onCreate() {
    super.onCreate();

    mCastManager = new ImageCastManager(this);
  }

  public static ImageCastManager getCastManager(Context context) {
    return ((CastApplication) context.getApplicationContext()).mCastManager;
  }
}
