/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter (android-gpuimage):
 * haze removal or addition done on the CPU (the GL renderer cannot run here).
 */
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Removes (positive amount) or adds (negative amount) a white haze: each colour channel becomes
 * (c - amount * 255) / (1 - amount), so a positive amount darkens and adds contrast, a negative
 * one lightens and flattens. The amount is distance at the top row and changes by slope down to
 * the bottom row; both 0 leave the image unchanged. Amounts within -0.3..0.3 suit best, and the
 * amount must stay below 1. Alpha is kept.
 */
public class GPUImageHazeFilter extends GPUImageFilter {

    private final float distance;
    private final float slope;

    public GPUImageHazeFilter(float distance, float slope) {
        this.distance = distance;
        this.slope = slope;
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            float amount = distance + slope * y / height;
            float scale = 1f / (1f - amount);
            float offset = -amount * 255f * scale;
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int c = pixels[row + x];
                pixels[row + x] = (c & 0xFF000000)
                        | (clamp(((c >> 16) & 0xFF) * scale + offset) << 16)
                        | (clamp(((c >> 8) & 0xFF) * scale + offset) << 8)
                        | clamp((c & 0xFF) * scale + offset);
            }
        }
    }
}
