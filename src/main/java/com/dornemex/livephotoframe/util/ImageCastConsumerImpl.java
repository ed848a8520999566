/*
 * Empty bodies for all four IImageCastConsumer callbacks, so a class registered with
 * ImageCastManager can extend this and write only the callbacks it handles.
 */
package com.dornemex.livephotoframe.util;

import com.google.android.gms.cast.ApplicationMetadata;

/** Ignores every event: consumers override the ones they need. */
public class ImageCastConsumerImpl implements ImageCastManager.IImageCastConsumer {
  @Override
  public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
      String sessionId, boolean wasLaunched) {
  }

  @Override
  public void onApplicationDisconnected(int errorCode) {
  }

  @Override
  public void switchPhoto(String photo, boolean mustSwitch, boolean imagesAvailable) {
  }

  @Override
  public void filesLoaded() {
  }
}
