/*
 * Draws a fixed four-corner frame over the image: an outline inset by the handle radius, a round
 * handle at each corner, a dot at the midpoint of each edge, and a light tint over the enclosed
 * area. The corner positions depend only on the view size, are stored between draws, and are
 * recomputed only when the width or height changes. Both paints are shared by every shape, so each
 * drawing step sets the colour and stroke width it needs before drawing.
 */
package com.obvetro.scanner.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.ThemeColors;

import org.opencv.core.Point;

public class IVSingleShot extends ImageView {

    /**
     * The corners are inset by this radius, so the corner handles fit inside the view.
     */
    private float handleRadius = DeviceUtils.dpToPx(8.0F);
    private Paint fillPaint = new Paint();
    private Paint strokePaint;
    private Path outlinePath;
    /**
     * Order is top-left, top-right, bottom-right, bottom-left, which the outline and edge loops
     * depend on; x and y are doubles.
     */
    private Point[] corners;
    /**
     * Both start at 0, so the first draw at a non-zero size fills in the corners.
     */
    private int lastWidth;
    private int lastHeight;


    public IVSingleShot(Context context) {
        this(context, null);
    }

    public IVSingleShot(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(CompatUtil.getColor2(R.color.themeSub));
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.STROKE);
        outlinePath = new Path();
        corners = new Point[4];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point();
        }
    }



    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: at 400 x 300 with an 8 px radius, the corners are (8,8), (392,8), (392,292) and
        // (8,292).
        if (lastWidth != getWidth() || lastHeight != getHeight()) {
            lastWidth = getWidth();
            lastHeight = getHeight();
            corners[0].x = handleRadius;
            corners[0].y = handleRadius;
            corners[1].x = getWidth() - handleRadius;
            corners[1].y = handleRadius;
            corners[2].x = getWidth() - handleRadius;
            corners[2].y = getHeight() - handleRadius;
            corners[3].x = handleRadius;
            corners[3].y = getHeight() - handleRadius;
        }

        int pointColor = CompatUtil.getColor2(R.color.themeSub);
        outlinePath.reset();
        outlinePath.moveTo((float)corners[0].x, (float)corners[0].y);
        outlinePath.lineTo((float)corners[1].x, (float)corners[1].y);
        outlinePath.lineTo((float)corners[2].x, (float)corners[2].y);
        outlinePath.lineTo((float)corners[3].x, (float)corners[3].y);
        // Going back to corner 0 closes the outline, so the stroke and the final fill both cover
        // all four sides.
        outlinePath.lineTo((float)corners[0].x, (float)corners[0].y);
        strokePaint.setColor(pointColor);
        // The stroke width is reset here on every draw because the handle loops below change it.
        strokePaint.setStrokeWidth(DeviceUtils.dpToPx(2.0F));
        canvas.drawPath(outlinePath, strokePaint);

        int offset;
        for (int i = 0; i < corners.length; i++) {
            fillPaint.setColor(pointColor);
            offset = DeviceUtils.dpToPx(2.0F);
             // Each handle is pushed 2 dp toward the inside: corners 0 and 3 move right, corners 0
             // and 1 move down, so corner 2 at (392,292) with a 2 px offset is drawn at (390,290).
             canvas.drawCircle((int) corners[i].x + (i == 0 || i == 3 ? offset : -offset), (int) corners[i].y + (i == 0 || i == 1 ? offset : -offset), handleRadius, fillPaint);
            strokePaint.setColor(Color.WHITE);
            // The white ring around each handle is as wide as the inward offset.
            strokePaint.setStrokeWidth(offset);
             canvas.drawCircle((int) corners[i].x + (i == 0 || i == 3 ? offset : -offset), (int) corners[i].y + (i == 0 || i == 1 ? offset : -offset), handleRadius, strokePaint);
        }

        int centerX, centerY;
        int index2;
        for (int i = 0; i < corners.length; ++i) {
            // The index wraps, so the fourth edge runs from corner 3 back to corner 0; for
            // example, (8,8) and (392,8) give a midpoint of (200,8).
            index2 = i == corners.length - 1 ? 0 : i + 1;
            centerX = (int) ((corners[i].x + corners[index2].x) / 2.0D);
            centerY = (int) ((corners[i].y + corners[index2].y) / 2.0D);
            fillPaint.setColor(pointColor);
            // Edge dots have a 4 dp radius with a 1 dp white ring, smaller than the corner
            // handles.
            offset = DeviceUtils.dpToPx(4.0F);
            canvas.drawCircle(centerX, centerY, offset, fillPaint);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(DeviceUtils.dpToPx(1.0F));
            canvas.drawCircle(centerX, centerY, offset, strokePaint);
        }

        // The tint, from withAlpha with 0.2, is drawn last, so it lies over the outline and the
        // parts of the handles inside the path.
        fillPaint.setColor(ThemeColors.withAlpha(pointColor, 0.2F));
        canvas.drawPath(outlinePath, fillPaint);
    }
}
