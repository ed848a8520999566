package com.dornemex.livephotoframe.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds the touches to a gesture detector. A touch no gesture consumes is left to the view, so a
 * pager still swipes.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
  private final GestureDetector mGestureDetector;

  public OnSwipeTouchListener(Context context) {
    mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    return mGestureDetector.onTouchEvent(event);
  }
}
