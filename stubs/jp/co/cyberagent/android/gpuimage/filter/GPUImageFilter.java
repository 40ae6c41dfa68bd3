/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter (android-gpuimage).
 * The library renders with OpenGL ES, which cannot run here, so this stand-in applies each
 * filter's colour math on the CPU to ARGB pixel arrays.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.ColorMatrix;

/**
 * Base filter. On its own it leaves the image unchanged; subclasses override filterPixels.
 */
public class GPUImageFilter {

    public GPUImageFilter() {
    }

    /**
     * Filters pixels in place. pixels holds non-premultiplied ARGB colours, row by row, width x
     * height. The base filter leaves them unchanged.
     */
    public void filterPixels(int[] pixels, int width, int height) {
    }

    /**
     * Applies a 4x5 ColorMatrix (channels 0..255, offsets in the fifth column) to every pixel,
     * clamping each result to 0..255.
     */
    protected static void applyColorMatrix(int[] pixels, ColorMatrix colorMatrix) {
        float[] m = colorMatrix.getArray();
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
            int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
            int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
            int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
    }

    /** Rounds v and clamps it to 0..255. */
    protected static int clamp(float v) {
        if (v <= 0f) {
            return 0;
        }
        if (v >= 255f) {
            return 255;
        }
        return (int) (v + 0.5f);
    }
}
