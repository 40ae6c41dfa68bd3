package com.obvetro.scanner.widget.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.widget.cropper.edge.Edge;

/**
 * Shows a bitmap with a rectangular crop window on top. The user drags a side or a corner to
 * resize the window and drags inside it to move it. The window is kept in the Edge constants, in
 * pixels of the shown bitmap, and is reset whenever a bitmap or a crop option is set.
 */
public class CropImageView extends ImageView {

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    /** The window starts over the whole bitmap instead of 10% in from each side. */
    public boolean freeCrop = false;
    /** Neither side of the window may exceed the other by more than the max ratio. */
    public boolean ratioLimited = false;
    private float maxRatio = 1.0F;
    private boolean fixedAspectRatio = false;
    private float aspectRatioX = 1.0F;
    private float aspectRatioY = 1.0F;
    private Bitmap bitmap;
    /** The handle being dragged, as LEFT/TOP/RIGHT/BOTTOM flags or MOVE; 0 when none. */
    private int pressed = 0;
    private float lastX;
    private float lastY;
    /** Where the bitmap is drawn, in view pixels. */
    private final RectF imageRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint cornerPaint = new Paint();
    private final float touchRadius = DeviceUtils.dpToPx(24.0F);
    private final float minSize = DeviceUtils.dpToPx(40.0F);
    private final float cornerLength = DeviceUtils.dpToPx(16.0F);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(DeviceUtils.dpToPx(1.0F));
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(DeviceUtils.dpToPx(3.0F));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        initCropWindow();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        initCropWindow();
    }

    /** Width to height of the window while the aspect ratio is fixed, e.g. (1, 1) for a square. */
    public void setAspectRatio(float aspectRatioX, float aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        initCropWindow();
    }

    /** The longest the window's long side may be, as a multiple of its short side. */
    public void setMaxRatio(float maxRatio) {
        this.maxRatio = maxRatio;
        initCropWindow();
    }

    /** The window in bitmap pixels. */
    public RectF getCroppedRange() {
        return new RectF(Edge.LEFT.coordinate, Edge.TOP.coordinate, Edge.RIGHT.coordinate, Edge.BOTTOM.coordinate);
    }

    /** The part of the bitmap under the window. */
    public Bitmap getCroppedImage() {
        int x = Math.max(0, Math.round(Edge.LEFT.coordinate));
        int y = Math.max(0, Math.round(Edge.TOP.coordinate));
        int w = Math.min(bitmap.getWidth() - x, Math.round(Edge.RIGHT.coordinate - Edge.LEFT.coordinate));
        int h = Math.min(bitmap.getHeight() - y, Math.round(Edge.BOTTOM.coordinate - Edge.TOP.coordinate));
        return Bitmap.createBitmap(bitmap, x, y, Math.max(1, w), Math.max(1, h));
    }

    /**
     * Places the window: the whole bitmap for freeCrop, else 10% in from each side; then the
     * largest centred part of that with the fixed aspect ratio or within the max ratio.
     */
    private void initCropWindow() {
        if (bitmap == null) {
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float margin = freeCrop ? 0 : 0.1F;
        float l = bw * margin, t = bh * margin, r = bw - l, b = bh - t;
        float w = r - l, h = b - t;
        if (fixedAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            float aspect = aspectRatioX / aspectRatioY;
            if (w / h > aspect) {
                w = h * aspect;
            } else {
                h = w / aspect;
            }
        } else if (ratioLimited && maxRatio > 0) {
            if (w / h > maxRatio) {
                w = h * maxRatio;
            } else if (h / w > maxRatio) {
                h = w * maxRatio;
            }
        }
        Edge.LEFT.coordinate = (bw - w) / 2;
        Edge.RIGHT.coordinate = (bw + w) / 2;
        Edge.TOP.coordinate = (bh - h) / 2;
        Edge.BOTTOM.coordinate = (bh + h) / 2;
        invalidate();
    }

    /** Updates imageRect and returns false when there is nothing to crop. */
    private boolean updateImageRect() {
        Drawable d = getDrawable();
        if (bitmap == null || d == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return false;
        }
        imageRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!updateImageRect()) {
            return super.onTouchEvent(event);
        }
        float sx = imageRect.width() / bitmap.getWidth();
        float sy = imageRect.height() / bitmap.getHeight();
        // Touches are handled in bitmap pixels.
        float x = (event.getX() - imageRect.left) / sx;
        float y = (event.getY() - imageRect.top) / sy;
        float l = Edge.LEFT.coordinate, t = Edge.TOP.coordinate, r = Edge.RIGHT.coordinate, b = Edge.BOTTOM.coordinate;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float rx = touchRadius / sx, ry = touchRadius / sy;
                boolean inside = x > l && x < r && y > t && y < b;
                int h = 0;
                if (y > t - ry && y < b + ry) {
                    if (Math.abs(x - l) < rx) {
                        h |= LEFT;
                    } else if (Math.abs(x - r) < rx) {
                        h |= RIGHT;
                    }
                }
                if (x > l - rx && x < r + rx) {
                    if (Math.abs(y - t) < ry) {
                        h |= TOP;
                    } else if (Math.abs(y - b) < ry) {
                        h |= BOTTOM;
                    }
                }
                // With a fixed aspect ratio only the corners resize.
                boolean corner = (h & (LEFT | RIGHT)) != 0 && (h & (TOP | BOTTOM)) != 0;
                if (h == 0 || (fixedAspectRatio && !corner)) {
                    h = inside ? MOVE : 0;
                }
                pressed = h;
                lastX = x;
                lastY = y;
                if (pressed != 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (pressed != 0) {
                    drag(x, y, Math.min(minSize / sx, bitmap.getWidth()), Math.min(minSize / sy, bitmap.getHeight()));
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Applies one drag step to the pressed handle, keeping the window inside the bitmap and at
     * least minW x minH. A step that would break the max ratio is dropped.
     */
    private void drag(float x, float y, float minW, float minH) {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float l = Edge.LEFT.coordinate, t = Edge.TOP.coordinate, r = Edge.RIGHT.coordinate, b = Edge.BOTTOM.coordinate;
        if (pressed == MOVE) {
            float dx = Math.max(-l, Math.min(bw - r, x - lastX));
            float dy = Math.max(-t, Math.min(bh - b, y - lastY));
            l += dx;
            r += dx;
            t += dy;
            b += dy;
        } else if (fixedAspectRatio) {
            // The opposite corner stays put; the window grows to the farther of the two finger
            // coordinates and stops at the bitmap's edges.
            float aspect = aspectRatioX / aspectRatioY;
            boolean left = (pressed & LEFT) != 0, top = (pressed & TOP) != 0;
            float ax = left ? r : l, ay = top ? b : t;
            float w = Math.max(Math.abs(x - ax), Math.abs(y - ay) * aspect);
            float limit = Math.min(left ? ax : bw - ax, (top ? ay : bh - ay) * aspect);
            w = Math.min(Math.max(w, Math.max(minW, minH * aspect)), limit);
            float h = w / aspect;
            l = left ? ax - w : ax;
            r = left ? ax : ax + w;
            t = top ? ay - h : ay;
            b = top ? ay : ay + h;
        } else {
            if ((pressed & LEFT) != 0) l = Math.max(0, Math.min(x, r - minW));
            if ((pressed & RIGHT) != 0) r = Math.min(bw, Math.max(x, l + minW));
            if ((pressed & TOP) != 0) t = Math.max(0, Math.min(y, b - minH));
            if ((pressed & BOTTOM) != 0) b = Math.min(bh, Math.max(y, t + minH));
        }
        if (ratioLimited && maxRatio > 0 && pressed != MOVE) {
            float w = r - l, h = b - t;
            if (w / h > maxRatio || h / w > maxRatio) {
                return;
            }
        }
        Edge.LEFT.coordinate = l;
        Edge.TOP.coordinate = t;
        Edge.RIGHT.coordinate = r;
        Edge.BOTTOM.coordinate = b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updateImageRect()) {
            return;
        }
        float sx = imageRect.width() / bitmap.getWidth();
        float sy = imageRect.height() / bitmap.getHeight();
        float l = imageRect.left + Edge.LEFT.coordinate * sx;
        float t = imageRect.top + Edge.TOP.coordinate * sy;
        float r = imageRect.left + Edge.RIGHT.coordinate * sx;
        float b = imageRect.top + Edge.BOTTOM.coordinate * sy;
        // Dims the bitmap outside the window.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, t, dimPaint);
        canvas.drawRect(imageRect.left, b, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, t, l, b, dimPaint);
        canvas.drawRect(r, t, imageRect.right, b, dimPaint);
        canvas.drawRect(l, t, r, b, borderPaint);
        cornerPaint.setColor(CompatUtil.getColor2(R.color.themeSub));
        float len = Math.min(cornerLength, Math.min(r - l, b - t) / 2);
        canvas.drawLine(l, t, l + len, t, cornerPaint);
        canvas.drawLine(l, t, l, t + len, cornerPaint);
        canvas.drawLine(r, t, r - len, t, cornerPaint);
        canvas.drawLine(r, t, r, t + len, cornerPaint);
        canvas.drawLine(l, b, l + len, b, cornerPaint);
        canvas.drawLine(l, b, l, b - len, cornerPaint);
        canvas.drawLine(r, b, r - len, b, cornerPaint);
        canvas.drawLine(r, b, r, b - len, cornerPaint);
    }
}
