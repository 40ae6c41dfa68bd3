/*
 * Draws the top part of a bitmap, scaled down to fit and centered horizontally, with the shown
 * height set by ratio as a fraction of the image height.
 */
package com.obvetro.scanner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.scanner.util.DrawableUtil;

public class VOcrTable extends View {
    private Bitmap image;
    private Paint paint;
    private float ratio;

    public VOcrTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        ratio=0;
        paint=new Paint();
        paint.setAntiAlias(true);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) {
            return;
        }
        // An oversized image is scaled to the width that fits the view's aspect, and the result
        // replaces the stored bitmap.
        if(image.getWidth()>getWidth()||image.getHeight()>getHeight()){
            float ratio= (image.getWidth()*1f/image.getHeight());
            float width;
            if(ratio>getWidth()*1f/getHeight()){
                width=getWidth();
            }else {
                width=getHeight()*ratio;
            }
            image= DrawableUtil.scaleBitmap(image,(int) width);
        }
        float left=0;
        // When the image is relatively narrower than the view, half the spare width becomes the
        // left offset, which centers it.
        if(image.getWidth()*1f/image.getHeight()<getWidth()*1f/getHeight()){
            left=getWidth()-image.getWidth();
        }
        if (image!=null&&image.getWidth()>0&&ratio>0) {
            // Example: a 200 x 400 image with ratio 0.25 shows its top 100 px. Nothing is drawn
            // while ratio is 0, and at least 10 px are drawn otherwise.
            int cropHeight=(int)(image.getHeight()*ratio);
            if(cropHeight<10){
                cropHeight=10;
            }
            canvas.drawBitmap(DrawableUtil.cropBitmap(image,0,0,image.getWidth(),cropHeight,false),(int)(left/2),0,paint);
        }
    }
}
