// Stand-in for the cast library's manager and the TV, which can't be had here. Tapping the route
// menu item connects to the receiver, or disconnects; the receiver logs each message it gets.
package com.google.android.gms.cast;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseCastManager {
  private volatile boolean mConnected;

  public boolean isConnected() {
    return mConnected;
  }

  // the stand-in keeps no session beyond the process
  public void reconnectSessionIfPossible(Context context, boolean showDialog) {
  }

  public void addMediaRouterButton(Menu menu, int menuResourceId) {
    menu.findItem(menuResourceId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Each tap flips the connection, where the library shows a device chooser.
        mConnected = !mConnected;

        if (mConnected)
          onApplicationConnected(new ApplicationMetadata(), "ready", "session", true);
        else
          onApplicationDisconnected(0);

        return true;
      }
    });
  }

  // the library looks for devices while a screen shows; the stand-in's TV is always there
  public void incrementUiCounter() {
  }

  public void decrementUiCounter() {
  }

  protected void sendDataMessage(String message) {
    Log.i("CastReceiver", message);
  }

  public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
      String sessionId, boolean wasLaunched) {
  }

  public void onApplicationDisconnected(int errorCode) {
  }
}
