package com.obvetro.scanner.widget.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * An ImageView whose android:src, when it is a GIF, is shown as an animated GifDrawable.
 */
public class GifImageView extends ImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int srcId = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (srcId != 0) {
            try {
                setImageDrawable(new GifDrawable(getResources(), srcId));
            } catch (IOException e) {
                // Not a GIF: the still image ImageView loaded stays.
                e.printStackTrace();
            }
        }
    }
}
