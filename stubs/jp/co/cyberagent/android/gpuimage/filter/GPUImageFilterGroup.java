/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup (android-gpuimage):
 * a CPU version of the library's filter chain (the GL renderer cannot run here).
 */
package jp.co.cyberagent.android.gpuimage.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies its filters one after the other, in the order they were added. An empty group leaves
 * the image unchanged.
 */
public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters = new ArrayList<>();

    public GPUImageFilterGroup() {
    }

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    @Override
    public void filterPixels(int[] pixels, int width, int height) {
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).filterPixels(pixels, width, height);
        }
    }
}
