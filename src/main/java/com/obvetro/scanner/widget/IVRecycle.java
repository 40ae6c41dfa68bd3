/*
 * An ImageView whose drawing catches any Exception thrown by the normal image drawing and prints
 * its stack trace, so the failure does not leave onDraw.
 */
package com.obvetro.scanner.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class IVRecycle extends ImageView
{
    public IVRecycle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas)
    {
        try {
            super.onDraw(canvas);// drawing errors are logged instead of crashing
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
