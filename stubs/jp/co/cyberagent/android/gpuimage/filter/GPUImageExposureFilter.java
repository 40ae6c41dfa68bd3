/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
 * (android-gpuimage): the exposure gain done on the CPU (the GL renderer cannot run here).
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.ColorMatrix;

/**
 * Multiplies the colour channels by 2 to the power exposure (in stops, 0 = unchanged).
 */
public class GPUImageExposureFilter extends GPUImageFilter {

    private final float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        float gain = (float) Math.pow(2.0, exposure);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(gain, gain, gain, 1f);
        applyColorMatrix(pixels, colorMatrix);
    }
}
