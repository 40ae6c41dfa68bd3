/*
 * Canvas view that places, draws and edits a set of stickers by touch. addSticker builds a
 * StickerItem, stores it under an increasing id in insertion order and makes it the only selected
 * item. onDraw paints each sticker through its matrix. For the selected sticker it also draws a
 * border and two handles on a canvas rotated by the sticker's rotation. onTouchEvent works as a
 * small state machine: ACTION_DOWN chooses delete, scale-rotate or drag from what was hit,
 * ACTION_MOVE applies the finger motion to the selected sticker, and ACTION_UP or CANCEL return to
 * idle, with lastX/lastY and selected carried between events.
 */
package com.obvetro.scanner.widget.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;

public class StickerView extends View {

    /**
     * Touch modes, held in mode from one event to the next.
     */
    private static int STATE_IDLE = 0;
    private static int STATE_DRAG = 1;
    private static int STATE_DELETE = 2;
    private static int STATE_SCALE_ROTATE = 3;

    private Context context;

    private int mode;
    private float lastX;
    private float lastY;
    /**
     * Pre-incremented on each add, so ids start at 1; the delete step needs ids above 0.
     */
    private int idCounter;
    private StickerItem selected;
    private Paint overlayPaint = new Paint();
    private Paint paint = new Paint();
    /**
     * Insertion order sets drawing order, so later stickers paint over earlier ones.
     */
    private LinkedHashMap<Integer, StickerItem> stickers = new LinkedHashMap<>();

    public StickerView(Context context) {
        super(context);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        mode = STATE_IDLE;
        overlayPaint.setColor(0xFFFF0000);
        overlayPaint.setAlpha(100);
    }

    public final void addSticker(Bitmap bitmap, String name, double[] bounds, float degree) {
        StickerItem stickerItem = new StickerItem(getContext());
        stickerItem.setup(bitmap, name, this, bounds, degree);
        // Only one item keeps selected set, so the previous selection is cleared before the new
        // item takes over; setup has already marked the new item selected.
        if (selected != null) selected.selected = false;
        stickers.put(++idCounter, stickerItem);
        selected = stickerItem;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Integer id : stickers.keySet()) {
            StickerItem ic = stickers.get(id);
            // Recycled bitmaps, such as those left by clearStickers, are skipped rather than
            // drawn.
            if (!ic.bitmap.isRecycled()) {
                canvas.drawBitmap(ic.bitmap, ic.matrix, null);
                if (ic.selected) {
                    canvas.save();
                    // Frame and handles are stored unrotated, so the canvas is turned about the
                    // frame centre to draw them at the sticker's angle; save/restore keeps that
                    // rotation from reaching later stickers.
                    canvas.rotate(ic.rotation, ic.baseFrame.centerX(), ic.baseFrame.centerY());
                    canvas.drawRoundRect(ic.baseFrame, 0, 0, ic.borderPaint);
                    canvas.drawBitmap(StickerItem.deleteIcon, ic.deleteIconBounds, ic.deleteHandle, null);
                    // The delete icon's bounds also serve as the source rectangle for the rotate
                    // icon.
                    canvas.drawBitmap(StickerItem.rotateIcon, ic.deleteIconBounds, ic.rotateHandle, null);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // handled starts as the base View's result and becomes true when a sticker's body or
        // rotate handle is hit.
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                int toRemoveId = -1;
                // Every sticker is tested, so where several overlap the last one in map order
                // wins. The delete handle counts only on a selected sticker, while the rotate
                // handle and the body can select any sticker.
                for (Integer id : stickers.keySet()) {
                    StickerItem sticker = stickers.get(id);
                    // if it is deleting
                    if (sticker.selected && sticker.deleteHit.contains(x, y)) {
                        toRemoveId = id;
                        mode = STATE_DELETE;
                    } else if (sticker.rotateHit.contains(x, y)) {
                        handled = true;
                        if (selected != null) selected.selected = false;
                        selected = sticker;
                        selected.selected = true;
                        mode = STATE_SCALE_ROTATE;
                        lastX = x;
                        lastY = y;
                    } else if (sticker.frame.contains(x, y)) {
                        handled = true;
                        if (selected != null) selected.selected = false;
                        selected = sticker;
                        selected.selected = true;
                        mode = STATE_DRAG;
                        lastX = x;
                        lastY = y;
                    }
                }
                // A touch that hits nothing clears the current selection, but only while mode is
                // idle.
                if (!handled && selected != null && mode == STATE_IDLE) {
                    selected.selected = false;
                    selected = null;
                    invalidate();
                }
                // Removal waits until after the loop, because removing from the map while
                // iterating its key set would throw ConcurrentModificationException.
                if (toRemoveId > 0 && mode == STATE_DELETE) {
                    stickers.remove(toRemoveId);
                    mode = STATE_IDLE;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // drag one object
                if (mode == STATE_DRAG) {
                    // Everything kept in view coordinates moves by the same delta, so the matrix,
                    // frames, handles and hit areas stay aligned.
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if (selected != null) {
                        selected.matrix.postTranslate(dx, dy);
                        selected.frame.offset(dx, dy);
                        selected.baseFrame.offset(dx, dy);
                        selected.deleteHandle.offset(dx, dy);
                        selected.rotateHandle.offset(dx, dy);
                        selected.rotateHit.offset(dx, dy);
                        selected.deleteHit.offset(dx, dy);
                        invalidate();
                    }
                    lastX = x;
                    lastY = y;
                } else if (mode == STATE_SCALE_ROTATE) {
                    // Scale and rotation come from the rotate handle's vector from the frame
                    // centre before the move (v) and after adding the finger delta (t). E.g. with
                    // v=(100,0), a move of (0,100) gives t=(100,100): the scale is about 1.414 and
                    // the angle is +45 degrees.
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if (selected != null) {
                        float cx = selected.frame.centerX();
                        float cy = selected.frame.centerY();
                        float hx = selected.rotateHit.centerX();
                        float hy = selected.rotateHit.centerY();
                        float vx = hx - cx;
                        float vy = hy - cy;
                        float ta = dx + hx - cx;
                        float tb = dy + hy - cy;
                        final float oldLength = (float) Math.sqrt(vx * vx + vy * vy);
                        final float newLength = (float) Math.sqrt(ta * ta + tb * tb);
                        float scale = newLength / oldLength;
                        float width = selected.frame.width();
                        float deltaLimit = 0.15f;
                        // skip scaling and rotation once the sticker would shrink below the limit
                        if (!(width * scale / selected.initialWidth < deltaLimit)) {
                            selected.matrix.postScale(scale, scale, selected.frame.centerX(), selected.frame.centerY());
                            // frame grows by the same factor about its centre, so it stays the
                            // unrotated bounds of the scaled bitmap.
                            RectF rect = selected.frame;
                            float w = rect.width();
                            float h = rect.height();
                            float rw = w * scale - w;
                            float rh = h * scale - h;
                            rect.left -= rw / 2;
                            rect.top -= rh / 2;
                            rect.right += rw / 2;
                            rect.bottom += rh / 2;
                            selected.baseFrame.set(selected.frame);
                            selected.adjustBaseFrame();
                            // Handles and hit areas go back to the unrotated corners; the hit
                            // areas are then rotated again below by the total rotation.
                            selected.rotateHandle.offsetTo(selected.baseFrame.right - StickerItem.handleOffset, selected.baseFrame.bottom - StickerItem.handleOffset);
                            selected.deleteHandle.offsetTo(selected.baseFrame.left - StickerItem.handleOffset, selected.baseFrame.top - StickerItem.handleOffset);
                            selected.rotateHit.offsetTo(selected.baseFrame.right - StickerItem.handleOffset, selected.baseFrame.bottom - StickerItem.handleOffset);
                            selected.deleteHit.offsetTo(selected.baseFrame.left - StickerItem.handleOffset, selected.baseFrame.top - StickerItem.handleOffset);

                            // rotate
                            double cosB = (vx * ta + vy * tb) / (oldLength * newLength);
                            if (!(cosB > 1) && !(cosB < -1)) {
                                float degree = (float) (vx * tb - ta * vy > 0 ? 1 : -1) * (float) Math.toDegrees(Math.acos(cosB));
                                selected.rotation += degree;
                                // The matrix takes only this step's degree, while the hit areas
                                // are rebuilt from the corners using the accumulated rotation.
                                selected.matrix.postRotate(degree, selected.frame.centerX(), selected.frame.centerY());
                                StickerItem.rotateRect(selected.rotateHit, selected.frame.centerX(), selected.frame.centerY(), selected.rotation);
                                StickerItem.rotateRect(selected.deleteHit, selected.frame.centerX(), selected.frame.centerY(), selected.rotation);
                            }
                        }
                        invalidate();
                    }
                    lastX = x;
                    lastY = y;
                }
                // Move events are always consumed, so the rest of the gesture keeps arriving here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Going back to idle ends the gesture; the selected sticker stays selected.
                mode = STATE_IDLE;
                // release
                handled = false;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Returns the view's own map, so changes made through it affect what is drawn after the next
     * invalidate.
     */
    public LinkedHashMap<Integer, StickerItem> getBank() {
        return stickers;
    }

    /**
     * Recycles each sticker bitmap that is not yet recycled and then empties the map, so bitmaps
     * passed to addSticker can no longer be drawn afterwards.
     */
    public final void clearStickers() {
        for (int id : stickers.keySet()) {
            StickerItem item = stickers.get(id);
            if (item != null && item.bitmap != null && !item.bitmap.isRecycled())
                item.bitmap.recycle();
        }
        stickers.clear();
        invalidate();
    }
}
