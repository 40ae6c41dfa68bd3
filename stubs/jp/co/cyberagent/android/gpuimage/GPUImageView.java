/*
 * Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageView (android-gpuimage). The library
 * draws on a GLSurfaceView, which cannot run here; this stand-in is a FrameLayout that shows the
 * CPU-filtered bitmap in an ImageView.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Shows its GPUImage's image with the current filter applied. The picture is redrawn on
 * setBitmap and requestRender; setFilter alone does not redraw.
 */
public class GPUImageView extends FrameLayout {

    private final GPUImage gpuImage;
    private final ImageView imageView;

    /** The constructor used when the view is inflated from a layout. */
    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the image (not modified) and shows it with the current filter. */
    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
        requestRender();
    }

    /** CENTER_INSIDE: the whole image is shown, scaled to fit, with its aspect ratio kept. */
    public void setScaleType(GPUImage.ScaleType scaleType) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** Sets the filter; call requestRender to show its result. */
    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    /** Filters the image again and shows the result (nothing when the image was deleted). */
    public void requestRender() {
        imageView.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }
}
