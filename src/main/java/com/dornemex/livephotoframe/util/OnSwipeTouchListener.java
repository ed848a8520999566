package com.dornemex.livephotoframe.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Feeds touches to a gesture detector; a touch no gesture consumes is left to the view (the pager). */
public class OnSwipeTouchListener implements View.OnTouchListener {
  private final GestureDetector mGestureDetector;

  public OnSwipeTouchListener(Context context) {
    // SimpleOnGestureListener answers false to every gesture, so touches pass on to the view.
    mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    return mGestureDetector.onTouchEvent(event);
  }
}
