/*
 * Turns raw touches into swipe and double-tap callbacks. onTouch hands each event to a
 * GestureDetector, whose listener sorts a fling by its larger axis and then calls one of five
 * empty hook methods that subclasses override. A fling counts only if it covers at least 100
 * pixels and moves at least 100 pixels per second along that axis. Weaker flings are reported as
 * not handled.
 */
package com.dalribex.racingslips;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// Tells swipes up, down, left and right and a double tap apart; subclasses override what they handle.
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here claims the gesture from its first event. If it returned
                // false, onTouch would report ACTION_DOWN as unhandled, the view would stop
                // sending the rest of the gesture, and no fling or double tap would be seen.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTapDetected();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // The larger movement picks the axis, and a tie goes to the vertical branch. For
                // example, dx=150 and dy=-40 is horizontal, so it is a right swipe if the
                // horizontal speed is at least 100.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // A value of 99 is rejected and exactly 100 is accepted, because the test is
                    // strictly less than.
                    if (Math.abs(diffX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                } else {
                    if (Math.abs(diffY) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passes the detector's answer back so the view knows whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onDoubleTapDetected() {
    }
}
