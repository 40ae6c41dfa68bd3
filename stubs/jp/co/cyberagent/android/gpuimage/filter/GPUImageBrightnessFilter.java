/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
 * (android-gpuimage): the brightness shift done on the CPU (the GL renderer cannot run here).
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.ColorMatrix;

/**
 * Adds brightness (-1..1 of full scale, 0 = unchanged) to the red, green and blue channels.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {

    private final float brightness;

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        float offset = brightness * 255f;
        applyColorMatrix(pixels, new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0}));
    }
}
