package com.obvetro.scanner.widget.cutmask;

import android.animation.TypeEvaluator;

import org.opencv.core.Point;

/**
 * Animates CutMask's control points: each point moves in a straight line from its place in the
 * start set to the same index in the end set.
 */
public class CutMaskListener implements TypeEvaluator<Point[]> {

    @Override
    public Point[] evaluate(float fraction, Point[] startValue, Point[] endValue) {
        Point[] points = new Point[endValue.length];
        for (int i = 0; i < endValue.length; i++) {
            points[i] = new Point(startValue[i].x + (endValue[i].x - startValue[i].x) * fraction,
                    startValue[i].y + (endValue[i].y - startValue[i].y) * fraction);
        }
        return points;
    }
}
