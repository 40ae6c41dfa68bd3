package com.obvetro.scanner.util;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

/**
 * Builds the GPUImage filter for one adjustment of the adjust popup. The type is the row of the
 * popup (Adjust.type); the value is the slider position 0..100, where 50 leaves the image
 * unchanged.
 */
public final class FilterFactory {

    /** 亮度: brightness. */
    public static final int TYPE_BRIGHTNESS = 0;
    /** 对比度: contrast. */
    public static final int TYPE_CONTRAST = 1;
    /** 饱和度: saturation. */
    public static final int TYPE_SATURATION = 2;
    /** 锐化: sharpness. */
    public static final int TYPE_SHARPNESS = 3;
    /** 曝光: exposure. */
    public static final int TYPE_EXPOSURE = 4;
    /** 去雾: haze removal. */
    public static final int TYPE_DEHAZE = 5;

    /**
     * Returns the filter for type at slider value (0..100, 50 = neutral). Below 50 lowers the
     * quality named by the type and above 50 raises it, to at most:
     * brightness -0.5..0.5, contrast 0.5..1.5, saturation 0..2, sharpness -2..2,
     * exposure -1..1 stop, haze removal -0.3..0.3 (below 50 adds haze). An unknown type gives a
     * filter that leaves the image unchanged.
     */
    public static GPUImageFilter createFilter(int type, float value) {
        float offset = (value - 50f) / 50f;
        switch (type) {
            case TYPE_BRIGHTNESS:
                return new GPUImageBrightnessFilter(offset * 0.5f);
            case TYPE_CONTRAST:
                return new GPUImageContrastFilter(1f + offset * 0.5f);
            case TYPE_SATURATION:
                return new GPUImageSaturationFilter(1f + offset);
            case TYPE_SHARPNESS:
                return new GPUImageSharpenFilter(offset * 2f);
            case TYPE_EXPOSURE:
                return new GPUImageExposureFilter(offset);
            case TYPE_DEHAZE:
                return new GPUImageHazeFilter(offset * 0.3f, 0f);
            default:
                return new GPUImageFilter();
        }
    }
}
