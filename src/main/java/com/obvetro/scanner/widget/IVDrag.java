package com.obvetro.scanner.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.obvetro.scanner.util.DeviceUtils;

/**
 * Image preview that the user zooms with two fingers (1x to 4x) and, once zoomed, drags with one.
 * Zoom and drag move the whole view, which the caller centres on the screen; a zoomed image can
 * be dragged until its edge meets the screen edge below the status bar.
 */
public class IVDrag extends ImageView {

    private static final float MAX_SCALE = 4.0F;

    private Activity mActivity;
    private int screen_W;
    private int screen_H;
    private ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public IVDrag(Context context) {
        this(context, null);
    }

    public IVDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1.0F, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                moveBy(0, 0);
                return true;
            }
        });
    }

    /** The hosting activity; its status bar is kept clear of the dragged image. */
    public void setmActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setScreen_W(int screenWidth) {
        this.screen_W = screenWidth;
    }

    public void setScreen_H(int screenHeight) {
        this.screen_H = screenHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector measures spans in the parent's coordinates, which do not scale with the view.
        MotionEvent parentEvent = MotionEvent.obtain(event);
        parentEvent.transform(getMatrix());
        scaleDetector.onTouchEvent(parentEvent);
        parentEvent.recycle();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                // Raw coordinates, because the view itself moves under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single finger drags; a pinch only zooms.
                if (event.getPointerCount() == 1 && event.getPointerId(0) == activePointerId && !scaleDetector.isInProgress()) {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    moveBy(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Dragging stops until all fingers are lifted and one goes down again.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * Moves the view by (dx, dy) and keeps it within bounds: at 1x it stays centred; zoomed, it
     * moves at most half of the part that is larger than the screen on each side.
     */
    private void moveBy(float dx, float dy) {
        int statusBar = mActivity != null ? DeviceUtils.getStatusBarHeight(mActivity) : 0;
        float maxX = Math.max(0, (getWidth() * getScaleX() - screen_W) / 2);
        float maxY = Math.max(0, (getHeight() * getScaleY() - (screen_H - statusBar)) / 2);
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }
}
