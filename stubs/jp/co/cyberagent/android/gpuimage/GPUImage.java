/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.GPUImage (android-gpuimage). The library
 * renders filters with OpenGL ES, which cannot run here; this stand-in runs the filters' colour
 * math on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Holds one image and one filter and produces filtered copies of the image.
 */
public class GPUImage {

    /** How GPUImageView fits the image into itself. */
    public enum ScaleType {
        /** The whole image fits inside the view, keeping its aspect ratio. */
        CENTER_INSIDE
    }

    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Sets the image to filter; the bitmap itself is never modified. */
    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    /** Drops the image; getBitmapWithFilterApplied then returns null until setImage is called. */
    public void deleteImage() {
        this.image = null;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the image's size with the filter applied, or null when no
     * image is set.
     */
    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        filter.filterPixels(pixels, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
