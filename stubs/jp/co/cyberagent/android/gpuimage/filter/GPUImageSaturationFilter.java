/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
 * (android-gpuimage): the saturation change done on the CPU (the GL renderer cannot run here).
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.ColorMatrix;

/**
 * Mixes each pixel with its grey luminance: saturation 0 = grey, 1 = unchanged, 2 = twice as
 * vivid.
 */
public class GPUImageSaturationFilter extends GPUImageFilter {

    private final float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturation);
        applyColorMatrix(pixels, colorMatrix);
    }
}
