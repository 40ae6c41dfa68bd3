/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageBeautyFilter, a skin-smoothing
 * filter the app expects beside android-gpuimage (the library itself has none). Written for this
 * build as a CPU filter: the GL renderer cannot run here.
 */
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Smooths skin: each skin-toned pixel is blended towards a box blur of its neighbourhood. The
 * blend fades out where the pixel differs strongly from the blur, so edges (eyes, hair, outline)
 * stay sharp. Other pixels and alpha are left unchanged.
 */
public class GPUImageBeautyFilter extends GPUImageFilter {

    /** Share of the blur given to a skin pixel that matches its neighbourhood exactly. */
    private static final float STRENGTH = 0.7f;
    /** Channel difference from the blur at which the blend has faded to nothing. */
    private static final float EDGE = 40f;

    public GPUImageBeautyFilter() {
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        // About 1 % of the shorter side, so the smoothing looks alike at any image size.
        int radius = Math.max(2, Math.min(width, height) / 100);
        int[] tmp = new int[pixels.length];
        int[] blur = new int[pixels.length];
        boxPass(pixels, tmp, width, height, radius, 1, width);
        boxPass(tmp, blur, height, width, radius, width, 1);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            if (!isSkin(r, g, b)) {
                continue;
            }
            int bl = blur[i];
            int br = (bl >> 16) & 0xFF;
            int bg = (bl >> 8) & 0xFF;
            int bb = bl & 0xFF;
            int diff = Math.max(Math.abs(br - r), Math.max(Math.abs(bg - g), Math.abs(bb - b)));
            float weight = STRENGTH * (1f - diff / EDGE);
            if (weight <= 0f) {
                continue;
            }
            pixels[i] = (c & 0xFF000000)
                    | (clamp(r + (br - r) * weight) << 16)
                    | (clamp(g + (bg - g) * weight) << 8)
                    | clamp(b + (bb - b) * weight);
        }
    }

    /** A common RGB skin rule: reddish, not too dark, red clearly above green and blue. */
    private static boolean isSkin(int r, int g, int b) {
        return r > 95 && g > 40 && b > 20 && r > g && r > b
                && r - Math.min(g, b) > 15 && r - g > 15;
    }

    /**
     * One pass of a box blur of the colour channels along lines of length len. Element i of line
     * l is at l * lineStep + i * step; samples beyond the ends repeat the end pixel.
     */
    private static void boxPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            int sr = 0;
            int sg = 0;
            int sb = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = in[base + Math.min(Math.max(k, 0), len - 1) * step];
                sr += (c >> 16) & 0xFF;
                sg += (c >> 8) & 0xFF;
                sb += c & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (in[base + i * step] & 0xFF000000)
                        | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
                int add = in[base + Math.min(i + radius + 1, len - 1) * step];
                int drop = in[base + Math.max(i - radius, 0) * step];
                sr += ((add >> 16) & 0xFF) - ((drop >> 16) & 0xFF);
                sg += ((add >> 8) & 0xFF) - ((drop >> 8) & 0xFF);
                sb += (add & 0xFF) - (drop & 0xFF);
            }
        }
    }
}
