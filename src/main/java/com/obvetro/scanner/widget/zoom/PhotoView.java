package com.obvetro.scanner.widget.zoom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image the user can zoom (pinch or double tap, 1x to 4x of the fitted size) and pan. The fit
 * comes from setScaleType(PhotoScale.ScaleMode); zoom and pan are kept so the image never leaves
 * a gap it could fill. While the image can still pan sideways the view keeps the finger from its
 * parent, so a pager around it pages only at the image's edges.
 */
public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 4.0F;
    private static final float DOUBLE_TAP_SCALE = 2.5F;

    /** Gestures zoom and pan the image. */
    public boolean zoomEnabled = false;
    /** Full-screen preview: zoomable, and a single tap closes the hosting activity. */
    public boolean previewMode = false;
    /** The page's image has been loaded: from then on it is zoomable. */
    public boolean imageReady = false;

    private PhotoScale.ScaleMode scaleMode = PhotoScale.ScaleMode.CENTER_INSIDE;
    /** The fit of the image in the view. Null while ImageView's constructor runs. */
    private Matrix baseMatrix;
    /** The user's zoom and pan, applied after the fit. */
    private Matrix userMatrix;
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        userMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = userScale();
                float target = Math.max(1.0F, Math.min(MAX_SCALE, current * detector.getScaleFactor()));
                userMatrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                userMatrix.postTranslate(-distanceX, -distanceY);
                boolean atEdge = keepInBounds();
                // At the image's edge the parent may take over, e.g. to turn the page.
                ViewParent parent = getParent();
                if (parent != null && atEdge && Math.abs(distanceX) > Math.abs(distanceY)) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (userScale() > 1.01F) {
                    userMatrix.reset();
                } else {
                    userMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                keepInBounds();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (previewMode && getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                    return true;
                }
                return performClick();
            }
        });
    }

    public void setScaleType(PhotoScale.ScaleMode mode) {
        this.scaleMode = mode;
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private boolean zoomable() {
        return zoomEnabled || previewMode || imageReady;
    }

    private float userScale() {
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Fits the image by the scale mode and drops the user's zoom. */
    private void resetZoom() {
        if (baseMatrix == null) {
            return;
        }
        userMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float scale;
            if (scaleMode == PhotoScale.ScaleMode.FIT_WIDTH) {
                scale = vw / dw;
            } else {
                scale = Math.min(1.0F, Math.min(vw / dw, vh / dh));
            }
            baseMatrix.setScale(scale, scale);
            float dy = dh * scale < vh || scaleMode != PhotoScale.ScaleMode.FIT_WIDTH ? (vh - dh * scale) / 2 : 0;
            baseMatrix.postTranslate((vw - dw * scale) / 2, dy);
        }
        applyMatrix();
    }

    /**
     * Centres the image along an axis where it is smaller than the view and otherwise closes any
     * gap at its sides. Returns true when it stopped a sideways move at the image's edge.
     */
    private boolean keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return true;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0, dy = 0;
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        userMatrix.postTranslate(dx, dy);
        applyMatrix();
        return rect.width() <= vw || dx != 0;
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable() || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getPointerCount() > 1) {
            // Keeps the finger from the parent; a pan at the image's edge hands it back.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || userScale() > 1.01F);
            }
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
