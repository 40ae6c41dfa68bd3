/*
 * Clips a RelativeLayout and its children to a rounded rectangle inset by padding, with per-corner
 * radii and an optional inner stroke. The outline is rebuilt into clipPath on size changes and
 * before each draw. dispatchDraw paints the children, then applies the stroke and mask with
 * Porter-Duff modes; when clipEnabled is set, the whole draw, background included, is also clipped
 * by the canvas.
 */
package com.obvetro.scanner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obvetro.scanner.R;

public class RLRoundCorner extends RelativeLayout {
    public float[] radii = new float[8];
    public int strokeColor, strokeWidth;
    public boolean clipEnabled;
    private int defaultRadius;
    public Paint paint;
    public Path clipPath;

    public RLRoundCorner(Context context) {
        this(context, null);
    }

    public RLRoundCorner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RLRoundCorner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by raw index into the styleable array, so these numbers must follow
        // that array's order. Stroke color defaults to -1 (opaque white) and the radius to 4 px.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RLRoundCorner);
        strokeColor = typedArray.getColor(6, -1);
        strokeWidth = typedArray.getDimensionPixelSize(7, 0);
        clipEnabled = typedArray.getBoolean(0, false);
        if (defaultRadius == 0) {
            defaultRadius = typedArray.getDimensionPixelSize(1, 4);
        }
        int radiusTopLeft = typedArray.getDimensionPixelSize(4, defaultRadius);
        int radiusTopRight = typedArray.getDimensionPixelSize(5, defaultRadius);
        int radiusBottomLeft = typedArray.getDimensionPixelSize(2, defaultRadius);
        int radiusBottomRight = typedArray.getDimensionPixelSize(3, defaultRadius);
        typedArray.recycle();
        // addRoundRect expects x/y pairs clockwise from the top-left: top-left, top-right,
        // bottom-right, bottom-left.
        radii[1] = radii[0] = radiusTopLeft;
        radii[3] = radii[2] = radiusTopRight;
        radii[5] = radii[4] = radiusBottomRight;
        radii[7] = radii[6] = radiusBottomLeft;
        clipPath = new Path();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // An offscreen layer makes the DST_OUT and DST_IN modes below erase only this view's own
        // pixels.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        super.dispatchDraw(canvas);
        if (strokeWidth > 0) {
            // The stroke is centered on the outline at double width. The band is erased, then
            // painted in strokeColor, and the mask then removes the outer half, leaving
            // strokeWidth visible inside.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth*2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Both branches keep only the inside of the rounded rectangle: up to API 27 by keeping
        // pixels under the filled path, and later by erasing the full rectangle minus that path.
        if (Build.VERSION.SDK_INT <= 27) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawPath(clipPath, paint);
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            Path combinePath = new Path();
            combinePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            combinePath.op(clipPath, Path.Op.DIFFERENCE);
            canvas.drawPath(combinePath, paint);
        }
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        // The path is rebuilt on every draw, so radii changed through setRadii take effect.
        updatePath(this);
        if (clipEnabled) {
            canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }

    }

    /**
     * Expects eight values in the pair order above; nothing repaints until the next draw.
     */
    public void setRadii(float[] radii) {
        this.radii = radii;
    }

    private void updatePath(View view) {
        RectF rectF = new RectF();
        rectF.left = view.getPaddingLeft();
        rectF.top = view.getPaddingTop();
        rectF.right = getWidth() - view.getPaddingRight();
        rectF.bottom = getHeight() - view.getPaddingBottom();
        clipPath.reset();
        clipPath.addRoundRect(rectF, radii, Path.Direction.CW);
    }

}
