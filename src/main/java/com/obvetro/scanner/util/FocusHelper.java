package com.obvetro.scanner.util;

import android.graphics.Rect;
import android.view.View;

/**
 * Turns a tap on the camera preview into a focus / metering area for android.hardware.Camera,
 * whose areas use -1000..1000 on both axes over the whole preview.
 */
public final class FocusHelper {

    /** Side of the area at coefficient 1, in camera units (a tenth of the preview width). */
    private static final int AREA_SIZE = 200;

    /**
     * A square of AREA_SIZE x coefficient centred on the tap at (x, y) in view pixels, moved
     * inside -1000..1000 where it would stick out.
     */
    public Rect calculateTapArea(View view, float x, float y, float coefficient) {
        int size = (int) (AREA_SIZE * coefficient);
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        int centerX = (int) (x / width * 2000 - 1000);
        int centerY = (int) (y / height * 2000 - 1000);
        int left = clamp(centerX - size / 2, -1000, 1000 - size);
        int top = clamp(centerY - size / 2, -1000, 1000 - size);
        return new Rect(left, top, left + size, top + size);
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }
}
