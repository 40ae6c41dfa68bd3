/*
 * Holds one sticker's bitmap and the geometry used to draw and hit-test it: a Matrix that maps the
 * bitmap onto the view, an unrotated frame, a border frame and two corner handle rectangles. setup
 * must run before the item is drawn or touched, because it creates the matrix and every rectangle;
 * the view then moves, scales and rotates these fields in place. The delete and rotate icons are
 * decoded once and shared by all items through static fields. rotateRect turns a rectangle's
 * centre about a point, so the hit areas follow the rotation while the drawn handles stay
 * unrotated.
 */
package com.obvetro.scanner.widget.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.DeviceUtils;

public final class StickerItem {

    /**
     * Half the side length of each square handle, in pixels; each handle is centred on a frame
     * corner.
     */
    static final int handleOffset = DeviceUtils.dpToPx(12.0F);

    /**
     * Shared by every item, loaded by the first constructor call and reused afterwards, so drawing
     * code relies on a constructor having run.
     */
    static Bitmap deleteIcon;
    static Bitmap rotateIcon;
    public Bitmap bitmap;
    public String sourcePath;
    public Rect sourceBounds;
    /**
     * Axis-aligned bounds of the sticker before rotation; the rotation lives only in the matrix.
     */
    public RectF frame;
    public Matrix matrix;
    public RectF baseFrame;
    public float rotation = 0;
    public RectF deleteHandle;
    public RectF rotateHandle;
    /**
     * Hit areas are the handle rectangles moved to their rotated positions, while the handle
     * rectangles themselves are drawn on a rotated canvas.
     */
    public RectF rotateHit;
    public RectF deleteHit;
    Rect deleteIconBounds;
    boolean selected = false;
    /**
     * Frame width at setup, used as the reference for the minimum scale during scale-rotate.
     */
    float initialWidth;
    private Paint redPaint = new Paint();
    private Paint fillPaint = new Paint();
    Paint borderPaint = new Paint();
    private Paint greenPaint = new Paint();
    Path outlinePath = new Path();

    public StickerItem(Context context) {
        borderPaint.setColor(0xFFFBBF2D);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(DeviceUtils.dpToPx(2.0F));
        redPaint = new Paint();
        redPaint.setColor(0xFFFF0000);
        redPaint.setAlpha(120);
        greenPaint = new Paint();
        greenPaint.setColor(0xFF00FF00);
        greenPaint.setAlpha(120);
        if (deleteIcon == null)
            deleteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_sticker_delete);
        if (rotateIcon == null)
            rotateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_sticker_rotate);
    }

    public final void setup(Bitmap bitmap, String source, View view, double[] bounds, float degree) {

        this.bitmap = bitmap;
        sourcePath = source;
        this.rotation = degree;
        sourceBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // When bounds is given it is {x, y, width, height}; otherwise the width is the bitmap
        // width capped at half the view width, and the height keeps the bitmap's aspect ratio.
        // E.g. a 2000x1000 bitmap in a 1080x1920 view gives 540x270, centred at (270, 825).
        int width = bounds != null ? (int) bounds[2] : Math.min(bitmap.getWidth(), view.getWidth() >> 1);
        int height = bounds != null ? (int) bounds[3] : bitmap.getHeight() * width / bitmap.getWidth();
        int x = bounds != null ? (int) bounds[0] : (view.getWidth() >> 1) - (width >> 1);
        int y = bounds != null ? (int) bounds[1] : (view.getHeight() >> 1) - (height >> 1);
        frame = new RectF(x, y, x + width, y + height);

        matrix = new Matrix();
        // Translate and then scale about the frame's top-left corner, so bitmap pixel (0,0) lands
        // on frame.left/top and the bitmap fills the frame.
        matrix.postTranslate(frame.left, frame.top);
        matrix.postScale((float) width / (float) (bitmap.getWidth()),
                (float) height / (float) (bitmap.getHeight()),
                frame.left, frame.top);

        initialWidth = frame.width();

        selected = true;
        baseFrame = new RectF(frame);
        adjustBaseFrame();

        deleteIconBounds = new Rect(0, 0, deleteIcon.getWidth(), deleteIcon.getHeight());
        deleteHandle = new RectF(baseFrame.left - handleOffset, baseFrame.top - handleOffset, baseFrame.left + handleOffset, baseFrame.top + handleOffset);
        rotateHandle = new RectF(baseFrame.right - handleOffset, baseFrame.bottom - handleOffset, baseFrame.right + handleOffset, baseFrame.bottom + handleOffset);
        rotateHit = new RectF(rotateHandle);
        deleteHit = new RectF(deleteHandle);

        // A rotation passed in is applied about the frame centre after the handles are built, so
        // the handles stay at the unrotated corners and only the hit areas are turned.
        if (degree != 0) {
            matrix.postRotate(degree, frame.centerX(), frame.centerY());
            StickerItem.rotateRect(rotateHit, frame.centerX(), frame.centerY(), rotation);
            StickerItem.rotateRect(deleteHit, frame.centerX(), frame.centerY(), rotation);
        }
    }

    final void adjustBaseFrame() {
        // Widens baseFrame by off on every side; with off at 0, baseFrame stays equal to frame.
        final int off = 0;
        baseFrame.left -= off;
        baseFrame.right += off;
        baseFrame.top -= off;
        baseFrame.bottom += off;
    }

    /**
     * Moves r so its centre turns degree degrees about (cx, cy), keeping its size and axis
     * alignment. E.g. a centre at (10,0) turned 90 degrees about (0,0) ends at (0,10).
     */
    static void rotateRect(RectF r, float cx, float cy, float degree) {
        float oldcx = r.centerX();
        float oldcy = r.centerY();
        float sin = (float) Math.sin(Math.toRadians(degree));
        float cos = (float) Math.cos(Math.toRadians(degree));
        float dx = oldcx - cx;
        float dy = oldcy - cy;
        float newCenterX = cx + dx * cos - dy * sin;
        float newCenterY = cy + dy * cos + dx * sin;
        r.offset(newCenterX - oldcx, newCenterY - oldcy);
    }
}
