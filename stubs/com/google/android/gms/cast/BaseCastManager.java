// Stand-in for the cast library's manager and the TV receiver, neither of which can be had here.
// Tapping the route menu item connects to the receiver, or disconnects when connected; the
// receiver writes each message it gets to the log under RECEIVER_TAG.
package com.google.android.gms.cast;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseCastManager {
  public static final String RECEIVER_TAG = "CastReceiver";
  private volatile boolean mConnected;
  private int mUiCounter;

  public boolean isConnected() {
    return mConnected;
  }

  // The stand-in receiver keeps no session beyond the process, so there is none to join again.
  public void reconnectSessionIfPossible(Context context, boolean showDialog) {
  }

  public void addMediaRouterButton(Menu menu, int menuResourceId) {
    menu.findItem(menuResourceId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        mConnected = !mConnected;

        if (mConnected)
          onApplicationConnected(new ApplicationMetadata(), "ready", "session", true);
        else
          onApplicationDisconnected(0);

        return true;
      }
    });
  }

  // The library counts the visible screens to know when to look for devices; there is no search here.
  public void incrementUiCounter() {
    mUiCounter++;
  }

  public void decrementUiCounter() {
    mUiCounter--;
  }

  protected void sendDataMessage(String message) {
    Log.i(RECEIVER_TAG, message);
  }

  public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
      String sessionId, boolean wasLaunched) {
  }

  public void onApplicationDisconnected(int errorCode) {
  }
}
