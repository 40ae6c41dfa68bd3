/*
 * Stand-in for com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack (xUtils 2, not on
 * Maven Central), part of the small BitmapUtils replacement.
 */
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * Hears the end of one BitmapUtils.display on the main thread and, by default, puts the result in
 * the container: as the image of an ImageView, or as the background of any other view.
 */
public class DefaultBitmapLoadCallBack<T extends View> {

    public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                                BitmapLoadFrom from) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageBitmap(bitmap);
        } else {
            container.setBackground(new BitmapDrawable(container.getResources(), bitmap));
        }
    }

    /** loadFailureDrawable may be null, which clears the image or background. */
    public void onLoadFailed(T container, String uri, Drawable loadFailureDrawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(loadFailureDrawable);
        } else {
            container.setBackground(loadFailureDrawable);
        }
    }
}
