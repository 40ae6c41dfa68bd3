package com.obvetro.scanner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvetro.scanner.util.DeviceUtils;

/**
 * Handwriting pad. The stroke being drawn lives in path; a finished stroke is painted through
 * canvas into cacheBitmap, a transparent bitmap of the view's size. Clearing the pad means
 * resetting path and clearing canvas.
 */
public class GestureSignatureView extends View {

    public Canvas canvas;
    public boolean isSigned = false;
    public Path path = new Path();
    public Bitmap cacheBitmap;
    private Paint paint;
    private float lastX;
    private float lastY;

    public GestureSignatureView(Context context) {
        this(context, null);
    }

    public GestureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(DeviceUtils.dpToPx(3.0F));
    }

    /**
     * Makes a new cache bitmap for the new size and keeps what was already signed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = cacheBitmap;
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(cacheBitmap);
        if (old != null) {
            canvas.drawBitmap(old, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the stroke through the midpoints of successive touch points.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                isSigned = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                if (canvas != null) {
                    canvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (cacheBitmap != null) {
            c.drawBitmap(cacheBitmap, 0, 0, null);
        }
        c.drawPath(path, paint);
    }

    /**
     * Returns the signed part of pad: the smallest rectangle holding every non-transparent pixel,
     * with a small margin. A blank pad has no such rectangle and throws IllegalStateException.
     */
    public static Bitmap getSignatureBitmap(Bitmap pad) {
        int w = pad.getWidth();
        int h = pad.getHeight();
        int[] pixels = new int[w * h];
        pad.getPixels(pixels, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Color.alpha(pixels[y * w + x]) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        if (right < 0) {
            throw new IllegalStateException("nothing signed");
        }
        int margin = DeviceUtils.dpToPx(4.0F);
        left = Math.max(0, left - margin);
        top = Math.max(0, top - margin);
        right = Math.min(w - 1, right + margin);
        bottom = Math.min(h - 1, bottom + margin);
        return Bitmap.createBitmap(pad, left, top, right - left + 1, bottom - top + 1);
    }
}
