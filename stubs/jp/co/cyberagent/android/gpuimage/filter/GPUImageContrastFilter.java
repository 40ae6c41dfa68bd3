/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
 * (android-gpuimage): the contrast stretch done on the CPU (the GL renderer cannot run here).
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.ColorMatrix;

/**
 * Scales each colour channel's distance from mid grey by contrast (1 = unchanged, below 1 flatter,
 * above 1 stronger).
 */
public class GPUImageContrastFilter extends GPUImageFilter {

    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        float offset = 127.5f * (1f - contrast);
        applyColorMatrix(pixels, new ColorMatrix(new float[]{
                contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset,
                0, 0, 0, 1, 0}));
    }
}
