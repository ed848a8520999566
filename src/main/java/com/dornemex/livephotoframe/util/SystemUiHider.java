/*
 * Hides the status bar, the navigation bar or both, as chosen by flags, together with the action
 * bar, and show restores them. setup must be called once so the code learns when the system brings
 * its bars back, as after a touch. The action bar then returns and the listener is told the UI is
 * visible. Only the return to visible is reported.
 */
package com.dornemex.livephotoframe.util;

import android.app.Activity;
import android.view.View;

/** Hides the system bars and the action bar; when the system shows its bars again, so does this. */
public class SystemUiHider {
  public interface OnVisibilityChangeListener {
    void onVisibilityChange(boolean visible);
  }

  private final Activity mActivity;
  private final View mAnchorView;
  private final int mHideFlags;
  private OnVisibilityChangeListener mListener;

  /** flags: 2 hides the status bar (full screen), 4 the navigation. */
  public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
    return new SystemUiHider(activity, anchorView, ((flags & 2) != 0 ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0)
        | ((flags & 4) != 0 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0));
  }

  private SystemUiHider(Activity activity, View anchorView, int hideFlags) {
    mActivity = activity;
    mAnchorView = anchorView;
    mHideFlags = hideFlags;
  }

  public void setup() {
    mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        // Fires only when none of the hidden flags remain: with both bars hidden and only the
        // navigation back, FULLSCREEN is still set and nothing happens.
        if ((visibility & mHideFlags) == 0) {
          mActivity.getActionBar().show();

          if (mListener != null)
            mListener.onVisibilityChange(true);
        }
      }
    });
  }

  public void hide() {
    mAnchorView.setSystemUiVisibility(mHideFlags);
    mActivity.getActionBar().hide();
  }

  public void show() {
    // SYSTEM_UI_FLAG_VISIBLE is 0, which clears every flag.
    mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    mActivity.getActionBar().show();
  }

  public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
    mListener = listener;
  }
}
