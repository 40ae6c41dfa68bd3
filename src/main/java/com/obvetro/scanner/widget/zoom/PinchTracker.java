/*
 * Reads the positions of the first two pointers of a touch event and returns the slope of the line
 * between them.
 */
package com.obvetro.scanner.widget.zoom;

import android.view.MotionEvent;

public final class PinchTracker {

    ScaleListener listener;
    float startX;
    float startY;
    float x0;
    float y0;
    float x1;
    float y1;

    public PinchTracker(ScaleListener listener) {
        this.listener = listener;
    }

    /**
     * Needs at least two pointers; equal x values divide by zero and give an infinite or NaN
     * slope.
     */
    final float computeSlope(MotionEvent event) {

        // expects at least two pointers
        x0 = event.getX(0);
        y0 = event.getY(0);
        x1 = event.getX(1);
        y1 = event.getY(1);

        return (y1 - y0) / (x1 - x0);
    }
}
