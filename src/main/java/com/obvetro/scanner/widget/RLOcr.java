/*
 * Draws a scan-style overlay over its children, driven by a progress value. From 0 to 1, a
 * horizontal line sweeps down with a translucent shade below it; past 1, the whole view is shaded
 * with rounded top corners. createAnimator returns an unstarted animator that drives progress and
 * repaints on each frame.
 */
package com.obvetro.scanner.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;

public class RLOcr extends RelativeLayout {
    private Paint paint;
    /**
     * Starts at 0.5, so before any animation the line sits at mid-height.
     */
    private float progress = 0.5f;
    private RectF rect;
    private Path path;
    private float radius;

    public interface ProgressListener{
        void onProgress(float progress);
    }

    public RLOcr(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; this enables it.
        setWillNotDraw(false);
        paint=new Paint();
        paint.setAntiAlias(true);
        rect=new RectF();
        path=new Path();
    }

    public final ValueAnimator createAnimator(ProgressListener progressListener,float radius){
        this.radius=radius;
        progress=0;
        // Runs from 0.1 to 1 for the sweep, then from 1 to 2 for the full shade; the caller sets
        // the duration and starts it.
        ValueAnimator valueAnimator=ValueAnimator.ofFloat(0.1f,1,2);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress=(float) animation.getAnimatedValue();
                invalidate();
                if(progressListener!=null){
                    progressListener.onProgress(progress);
                }
            }
        });
        return valueAnimator;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: height 400 and progress 0.25 put the line at y = 100, and the shade runs from
        // half a stroke below it to the bottom.
        if(progress>=0&&progress<=1) {
            paint.setColor(CompatUtil.getColor2(R.color.themeSub));
            int width= DeviceUtils.dpToPx(2.0f);
            paint.setStrokeWidth(width);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(0,progress*getHeight(),getWidth(),progress*getHeight(),paint);
            paint.setColor(0x44000000);
            paint.setStyle(Paint.Style.FILL);
            rect.left=0;
            rect.top=progress*getHeight()+width/2f;
            rect.right=getWidth();
            rect.bottom=getHeight();
            canvas.drawRect(rect,paint);
        }else {
            // Builds a shape with rounded top corners of the given radius and square bottom
            // corners: an arc at the top-left, the top edge, an arc at the top-right, then down
            // and across the bottom.
            path.moveTo(0, radius);
            rect.left = 0;
            rect.top = 0 ;
            rect.right = radius * 2;
            rect.bottom = radius * 2;
            path.arcTo(rect, 180, 90);
            path.lineTo(getWidth() - radius, 0);
            rect.left = getWidth() - radius * 2;
            rect.top = 0;
            rect.right = getWidth();
            rect.bottom = radius * 2;
            path.arcTo(rect, 270, 90);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.lineTo(0, radius);
            paint.setColor(0x44000000);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }
    }
}
