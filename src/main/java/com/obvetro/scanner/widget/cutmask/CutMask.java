/*
 * Draws a closed four-sided outline from control points given in another coordinate space. Each
 * point is multiplied by scale, and the points are joined in order 0, 1, 2, 3 and back to 0. The
 * outline is stroked with an anti-aliased 5-pixel line. Setting the points, directly or through
 * CONTROL_POINTS, triggers a redraw.
 */
package com.obvetro.scanner.widget.cutmask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import android.util.Property;

import org.opencv.core.Point;

public class CutMask extends View {

    private Paint paint = null;
    private Path path = null;
    private int color;
    private Point[] controlPoints = null;
    /**
     * Factor applied to every point coordinate in onDraw, e.g. a point at x 400 with scale 0.5 is
     * drawn at x 200. Changing it alone does not invalidate the view.
     */
    public double scale = 1;
    /**
     * Exposes the points as an android.util.Property so property-based code such as ObjectAnimator
     * can read and write them. Writes go through setControlPoints, so each new value redraws.
     */
    public static final Property<CutMask, Point[]> CONTROL_POINTS = new Property<CutMask, Point[]>(Point[].class, "controlPoints") {
        @Override
        public Point[] get(CutMask object){
            return object.getControlPoints();
        }

        @Override
        public void set(CutMask object, Point[] value){
            object.setControlPoints(value);
        }
    };

    public CutMask(Context context) {
        super(context);
        // The color must be assigned before initPaint, which copies it into the Paint; each
        // constructor keeps this order.
        color = 0xffffc000;
        initPaint();
    }

    public CutMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = 0xffffc000;
        initPaint();
    }

    public CutMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = 0xffffc000;
        initPaint();
    }

    public Point[] getControlPoints() {
        return controlPoints;
    }

    public void setControlPoints(Point[] controlPoints) {
        // Stores the array reference as given; invalidate schedules onDraw to repaint with it.
        this.controlPoints = controlPoints;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null or empty arrays draw nothing. A non-empty array must hold at least four points,
        // because indices 0 to 3 are read.
        if (controlPoints == null) {
            return;
        }
        if (controlPoints.length <= 0 ){
            return;
        }
        // The single Path is reused, so reset clears the previous outline before the new one is
        // built.
        path.reset();
        path.moveTo((float) (controlPoints[0].x * scale), (float) (controlPoints[0].y * scale));
        path.lineTo((float) (controlPoints[1].x * scale), (float) (controlPoints[1].y * scale));
        path.lineTo((float) (controlPoints[2].x * scale), (float) (controlPoints[2].y * scale));
        path.lineTo((float) (controlPoints[3].x * scale), (float) (controlPoints[3].y * scale));
        path.lineTo((float) (controlPoints[0].x * scale), (float) (controlPoints[0].y * scale));
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        path = new Path();
    }
}
