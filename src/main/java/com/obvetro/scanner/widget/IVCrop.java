package com.obvetro.scanner.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.ThemeColors;

/**
 * Shows a page with a four-corner crop frame whose corners the user drags. The view is sized by
 * its caller to the bitmap's aspect and draws it stretched over its whole area. Corners come in
 * and go out in the order top-left, bottom-left, bottom-right, top-right.
 */
public class IVCrop extends ImageView {

    /** Corners in view pixels, or null when none are set. Touched from background threads too. */
    private volatile double[][] corners;
    /** View pixels per bitmap pixel. */
    private double viewScale;
    /** Decoded bitmap pixels per original image pixel. */
    private float decodeRatio;
    /** The image file the corners belong to. */
    private String path;
    private int dragIndex = -1;
    private float handleRadius = DeviceUtils.dpToPx(8.0F);
    private float touchRadius = DeviceUtils.dpToPx(30.0F);
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Path outlinePath = new Path();

    public IVCrop(Context context) {
        this(context, null);
    }

    public IVCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        fillPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Sets the corners from bitmap pixels. viewScale maps bitmap pixels to view pixels and
     * decodeRatio is the decoded bitmap's size over the original's; getCornerPoints undoes both.
     * Null corners clear the frame.
     */
    public void setCorners(double[][] bitmapCorners, double viewScale, float decodeRatio) {
        this.viewScale = viewScale;
        this.decodeRatio = decodeRatio;
        if (bitmapCorners == null) {
            corners = null;
        } else {
            double[][] c = new double[4][2];
            for (int i = 0; i < 4; i++) {
                c[i][0] = bitmapCorners[i][0] * viewScale;
                c[i][1] = bitmapCorners[i][1] * viewScale;
            }
            corners = c;
        }
        dragIndex = -1;
        invalidate();
    }

    public void setCropPoints(double[][] bitmapCorners, double viewScale, float decodeRatio) {
        setCorners(bitmapCorners, viewScale, decodeRatio);
    }

    /**
     * Returns the current corners in original-image pixels, or null when no frame is set.
     */
    public double[][] getCornerPoints() {
        double[][] c = corners;
        if (c == null || viewScale == 0 || decodeRatio == 0) {
            return null;
        }
        double[][] out = new double[4][2];
        for (int i = 0; i < 4; i++) {
            out[i][0] = c[i][0] / viewScale / decodeRatio;
            out[i][1] = c[i][1] / viewScale / decodeRatio;
        }
        return out;
    }

    /** Drops the frame. Safe on any thread. */
    public void clearCorners() {
        corners = null;
        dragIndex = -1;
        postInvalidate();
    }

    /** Forgets the page: the frame and its file. Safe on any thread. */
    public void release() {
        path = null;
        clearCorners();
    }

    public void reset() {
        release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double[][] c = corners;
        if (c == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest corner within reach of the finger is picked up.
                dragIndex = -1;
                double best = touchRadius * touchRadius;
                for (int i = 0; i < 4; i++) {
                    double dx = c[i][0] - x, dy = c[i][1] - y;
                    double d = dx * dx + dy * dy;
                    if (d <= best) {
                        best = d;
                        dragIndex = i;
                    }
                }
                if (dragIndex >= 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex >= 0) {
                    c[dragIndex][0] = Math.max(0, Math.min(getWidth(), x));
                    c[dragIndex][1] = Math.max(0, Math.min(getHeight(), y));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragIndex = -1;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double[][] c = corners;
        if (c == null) {
            return;
        }
        int color = CompatUtil.getColor2(R.color.themeSub);
        outlinePath.reset();
        outlinePath.moveTo((float) c[0][0], (float) c[0][1]);
        for (int i = 1; i < 4; i++) {
            outlinePath.lineTo((float) c[i][0], (float) c[i][1]);
        }
        outlinePath.close();
        fillPaint.setColor(ThemeColors.withAlpha(color, 0.2F));
        canvas.drawPath(outlinePath, fillPaint);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(DeviceUtils.dpToPx(2.0F));
        canvas.drawPath(outlinePath, strokePaint);
        for (int i = 0; i < 4; i++) {
            // The dragged corner is drawn larger so it stays visible under the finger.
            float r = i == dragIndex ? handleRadius * 1.5F : handleRadius;
            fillPaint.setColor(color);
            canvas.drawCircle((float) c[i][0], (float) c[i][1], r, fillPaint);
            strokePaint.setColor(Color.WHITE);
            canvas.drawCircle((float) c[i][0], (float) c[i][1], r, strokePaint);
        }
    }
}
