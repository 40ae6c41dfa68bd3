/*
 * Displays two bitmaps split at a vertical divider: columns left of the divider come from the
 * before bitmap and the rest from the after bitmap, with the split set by progress as a fraction
 * of width. setBitmaps must be called first, because onMeasure sizes the view only from the width
 * and height it stores. onDraw derives the handle position from progress, and onTouchEvent drags
 * that handle and turns its x back into progress, clamped to minProgress..maxProgress. The
 * constructor widens that range to 0..1 only when the loaded profile has a non-empty
 * getValidVipExpireDate, and otherwise narrows it to 0.1..0.9.
 */
package com.obvetro.scanner.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;

import java.util.ArrayList;

public class IVPicConstract extends View {
    private Bitmap beforeBitmap;
    private Bitmap afterBitmap;
    /**
     * Share of the bitmap width shown from beforeBitmap, so 0.5 splits a 1000 px bitmap at column
     * 500.
     */
    public float progress = 0.5F;
    /**
     * A down event counts as grabbing the handle only within this many pixels of handlePos.
     */
    private float touchRadius = DeviceUtils.dpToPx(24.0F);
    private boolean dragging;
    private float lastTouchX;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Only onTouchEvent clamps to these bounds, so animateProgress can still sweep the full 0..1.
     */
    public float minProgress = 0.0F;
    public float maxProgress = 1.0F;
    private boolean hasResult = false;
    /**
     * SRC mode makes the bitmap pixels replace what is under them instead of blending with it.
     */
    private PorterDuffXfermode clearMode;
    private Paint paint;
    /**
     * Centre of the handle in pixels, [0] = x and [1] = y; onDraw writes it and the touch code
     * both tests and moves it.
     */
    private double[] handlePos;
    private RectF handleRect;
    private Path arrowPath;
    private AnimationCallback callback;

    public IVPicConstract(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.clearMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.handlePos = new double[2];
        this.handleRect = new RectF();
        this.arrowPath = new Path();
        ArrayList<String> pkgList = new ArrayList<>();
        // The range rule depends on this lookup, so a null profile or an empty expire date leaves
        // the narrower range.
        UserProfile profile = CloudApi.getInstance().loadAccount(pkgList, false);
        this.hasResult = profile != null && !TextUtils.isEmpty(profile.getValidVipExpireDate());
        if(this.hasResult) {
            this.minProgress = 0.0F;
            this.maxProgress = 1.0F;
        } else {
            // Example: min 0.1 gives max 0.9, so on a 1000 px view the divider stays between 100
            // and 900.
            this.minProgress = 0.1F;
            this.maxProgress = 1.0F - this.minProgress;
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored, so the size stays 0 x 0 until setBitmaps supplies one.
        this.setMeasuredDimension(this.measuredWidth, this.measuredHeight);
        this.invalidate();
    }

    /**
     * The after bitmap comes first in the parameters, and requestLayout leads to onMeasure, which
     * applies the new size and redraws.
     */
    public final void setBitmaps(Bitmap afterBitmap, Bitmap beforeBitmap, int measuredWidth, int measuredHeight) {
        this.afterBitmap = afterBitmap;
        this.beforeBitmap = beforeBitmap;
        this.measuredWidth = measuredWidth;
        this.measuredHeight = measuredHeight;
        this.requestLayout();
    }

    /**
     * Resets progress to 0 and returns an animator running from 0 to 1 that is not yet started, so
     * the caller must start it; each frame stores the value and redraws.
     */
    public final ValueAnimator animateProgress(final AnimationCallback callback) {
        this.callback = callback;
        this.progress = 0.0F;
        ValueAnimator va = ValueAnimator.ofFloat(0.0F, 1.0F);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animation) {
                progress = ((Float)animation.getAnimatedValue()).floatValue();
                invalidate();
                if(callback != null) {
                    float current = progress;
                }

            }
        });
        return va;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.afterBitmap != null && this.beforeBitmap != null) {
            this.paint.setColor(-16777216);
            this.paint.setXfermode(this.clearMode);
            // Example: width 1000 and progress 0.5 give x = 500, so columns 0..499 of the before
            // bitmap are drawn at the origin; at x = 0 the crop would have no width, so it is
            // skipped.
            int x = (int)((float)this.beforeBitmap.getWidth() * this.progress);
            Bitmap bitmap;
            if(x != 0) {
                bitmap = this.beforeBitmap;
                bitmap = DrawableUtil.cropBitmap(bitmap, 0, 0, x, bitmap.getHeight(), false);
                canvas.drawBitmap(bitmap, 0.0F, 0.0F, this.paint);
            }

            // The after bitmap supplies columns x..width-1, drawn starting at x, and nothing is
            // drawn when progress 1 makes x equal the width.
            x = (int)((float)this.afterBitmap.getWidth() * this.progress);
            if(x < this.afterBitmap.getWidth()) {
                bitmap = this.afterBitmap;
                bitmap = DrawableUtil.cropBitmap(bitmap, x, 0, bitmap.getWidth() - x, this.afterBitmap.getHeight(), false);
                canvas.drawBitmap(bitmap, (float)x, 0.0F, this.paint);
            }

            // The overlay must blend normally, so the SRC mode is removed before drawing it.
            this.paint.setXfermode(null);
            this.paint.setColor(CompatUtil.getColor2(R.color.themeSub));
            this.paint.setStrokeWidth(DeviceUtils.dpToPx(2.0F));
            this.paint.setStyle(Paint.Style.STROKE);
            // The divider uses the same truncated x as the crop, so it lies exactly on the seam.
            canvas.drawLine((float)((int)((float)this.beforeBitmap.getWidth() * this.progress)), 0.0F, (float)((int)((float)this.beforeBitmap.getWidth() * this.progress)), (float)this.beforeBitmap.getHeight(), this.paint);
            // The handle is a 40 x 20 dp rectangle centred on the divider, with its centre half
            // its height plus 5 dp above the bottom edge; this overwrites the x that touch moved.
            this.handlePos[0] = (float)this.afterBitmap.getWidth() * this.progress;
            x = DeviceUtils.dpToPx(40.0F);
            int y = DeviceUtils.dpToPx(20.0F);
            this.handlePos[1] = (float)this.afterBitmap.getHeight() - (float)y / 2.0F - DeviceUtils.dpToPx(5.0F);
            this.handleRect.left = (float)(this.handlePos[0] - (double)((float)x / 2.0F));
            this.handleRect.top = (float)(this.handlePos[1] - (double)((float)y / 2.0F));
            this.handleRect.right = this.handleRect.left + (float)x;
            this.handleRect.bottom = this.handleRect.top + (float)y;
            x = DeviceUtils.dpToPx(20.0F);
            // An outline in one ARGB colour, then a translucent fill over the same rectangle and
            // corner radius.
            this.paint.setColor(-1996488705);
            this.paint.setStrokeWidth(1.0F);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(this.handleRect, (float)x, (float)x, this.paint);
            this.paint.setColor(1140850688);
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(this.handleRect, (float)x, (float)x, this.paint);
            this.arrowPath.reset();
            // With a 40 x 20 dp rectangle, width/8 and height/4 both give 5 dp; the two chevrons
            // sit width/3.5 (about 11.4 dp) either side of the centre and point outward.
            float arrowSize = Math.min(this.handleRect.width() / 8.0F, this.handleRect.height() / 4.0F);
            this.arrowPath.moveTo(this.handleRect.centerX() - this.handleRect.width() / 3.5F + arrowSize, this.handleRect.centerY() - arrowSize);
            this.arrowPath.lineTo(this.handleRect.centerX() - this.handleRect.width() / 3.5F, this.handleRect.centerY());
            this.arrowPath.lineTo(this.handleRect.centerX() - this.handleRect.width() / 3.5F + arrowSize, this.handleRect.centerY() + arrowSize);
            this.arrowPath.moveTo(this.handleRect.centerX() + this.handleRect.width() / 3.5F - arrowSize, this.handleRect.centerY() - arrowSize);
            this.arrowPath.lineTo(this.handleRect.centerX() + this.handleRect.width() / 3.5F, this.handleRect.centerY());
            this.arrowPath.lineTo(this.handleRect.centerX() + this.handleRect.width() / 3.5F - arrowSize, this.handleRect.centerY() + arrowSize);
            this.paint.setColor(-1);
            this.paint.setStrokeWidth((float)DeviceUtils.dpToPx(1.0F));
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(this.arrowPath, this.paint);
        }

    }

    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            // Action 0 is ACTION_DOWN. Example: with the handle at (500, 300) and a touch at (515,
            // 310), the distance is about 18 px, so a touchRadius of at least 18 px starts a drag.
            case 0:
                float x = event.getX();
                float y = event.getY();
                float r = this.touchRadius;
                double dx = (double)x - this.handlePos[0];
                double dy = (double)y - this.handlePos[1];
                this.dragging = Math.sqrt(dx * dx + dy * dy) <= (double)r;
                if(this.dragging) {
                    this.lastTouchX = x;
                }
                break;
            // Actions 1 and 3 (up and cancel) end the drag, and 2 (move) applies it.
            case 1:
                this.dragging = false;
                break;
            case 2:
                x = event.getX();
                if(this.dragging) {
                    // The handle moves by the change since the last move, not to the finger;
                    // progress is its x over the view width.
                    double deltaX = (double)x - (double)this.lastTouchX;
                    this.lastTouchX = x;
                    this.handlePos[0] += deltaX;
                    this.progress = (float)(this.handlePos[0] / (double)this.getWidth());
                    // Example: a 1000 px view with max 0.9 and the handle at 950 gives 0.95, which
                    // is clamped to 0.9, and the handle snaps back to 900.
                    if(this.progress > this.maxProgress) {
                        this.progress = this.maxProgress;
                        this.handlePos[0] = (double)(this.progress * (float)this.getWidth());
                    }

                    if(this.progress < this.minProgress) {
                        this.progress = this.minProgress;
                        this.handlePos[0] = (double)(this.progress * (float)this.getWidth());
                    }

                    this.invalidate();
                }
                break;
            case 3:
                this.dragging = false;
        }

        // Returning false on a down that misses the handle means Android sends this view no
        // further events of that gesture.
        return this.dragging;
    }

    public interface AnimationCallback {
    }
}
