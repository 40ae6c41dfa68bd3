/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
 * (android-gpuimage): a 3x3 sharpening kernel run on the CPU (the GL renderer cannot run here).
 */
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * sharpness 0 = unchanged; positive sharpens, negative softens. Each colour channel becomes
 * centre * (1 + 4 * sharpness) - sharpness * (sum of the 4 direct neighbours); edge pixels use
 * their nearest neighbour inside the image. Alpha is kept.
 */
public class GPUImageSharpenFilter extends GPUImageFilter {

    private final float sharpness;

    public GPUImageSharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        if (sharpness == 0f || width == 0 || height == 0) {
            return;
        }
        int[] src = pixels.clone();
        float centre = 1f + 4f * sharpness;
        for (int y = 0; y < height; y++) {
            int up = Math.max(y - 1, 0) * width;
            int down = Math.min(y + 1, height - 1) * width;
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int left = Math.max(x - 1, 0);
                int right = Math.min(x + 1, width - 1);
                int c = src[row + x];
                int n = src[up + x];
                int s = src[down + x];
                int w = src[row + left];
                int e = src[row + right];
                int result = c & 0xFF000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int sum = ((n >> shift) & 0xFF) + ((s >> shift) & 0xFF) + ((w >> shift) & 0xFF)
                            + ((e >> shift) & 0xFF);
                    result |= clamp(((c >> shift) & 0xFF) * centre - sharpness * sum) << shift;
                }
                pixels[row + x] = result;
            }
        }
    }
}
