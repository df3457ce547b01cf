/*
 * Checks how OnSwipeTouchListener tells gestures apart. Each swipe is a 100 ms finger move from
 * RunningApp. The larger axis decides the direction even with 40 px of drift against 200. Every
 * callback appends to one string, so a single comparison checks both the order and that no extra
 * callback fired.
 */
package com.dalribex.racingslips;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OnSwipeTouchListenerTest extends RunningApp {
    @Test
    public void tellsTheFourSwipesAndADoubleTapApart() {
        StringBuilder seen = new StringBuilder();
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(new OnSwipeTouchListener(view.getContext()) {
            public void onSwipeTop() {
                seen.append("top ");
            }

            public void onSwipeBottom() {
                seen.append("bottom ");
            }

            public void onSwipeLeft() {
                seen.append("left ");
            }

            public void onSwipeRight() {
                seen.append("right ");
            }

            public void onDoubleTapDetected() {
                seen.append("double");
            }
        });
        swipe(view, 0, -200);
        swipe(view, 40, 200);
        swipe(view, -200, 40);
        swipe(view, 200, 0);
        // A 50 by 30 px move fires no callback, which is why nothing appears between right and
        // double.
        swipe(view, 50, 30);
        doubleTap(view);
        assertEquals("top bottom left right double", seen.toString());
    }
}
