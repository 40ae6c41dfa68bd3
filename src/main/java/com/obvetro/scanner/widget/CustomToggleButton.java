/*
 * Switch-style toggle drawn by hand: a rounded track, a circular thumb with a shadow, and an inner
 * light rectangle that shrinks away as the thumb moves to the checked end. A click flips checked
 * and calls setChecked with sliding, which starts a 250 ms Scroller run. ToggleHandler then polls
 * the scroller every 50 ms, copies its x into thumbX and invalidates, and onDraw derives
 * everything it paints from thumbX. setChecked without sliding jumps thumbX straight to one end.
 */
package com.obvetro.scanner.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.DeviceUtils;

import java.lang.ref.WeakReference;

/**
 * 自定义开关按钮.
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomToggleButton extends View implements View.OnClickListener{
	/**
	 * Initial value only; the constructor replaces it with attribute 6, which also defaults to
	 * true.
	 */
	public boolean checked = true;
	private OnCheckChangedListener checkListener;
	public float width;
	public float height;
	public float padding;
	/**
	 * Thumb centre x in px, between startX (off) and endX (on).
	 */
	public float thumbX;
	
	public float startX;
	public float endX;
	
	@SuppressWarnings("deprecation")
	public CustomToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// Numeric indices pick entries of R.styleable.CustomToggleButton by position: 0 height, 1
		// off colour, 2 on colour, 3 width, 4 padding, 5 thumb colour, 6 checked.
		TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.CustomToggleButton);
		checked = a.getBoolean(6, true);
		onColor = a.getInt(2, 0xFF45CD89);
		thumbColor = a.getInt(5, 0xFFFFFFFF);
		offColor = a.getInt(1, 0xFFEAEAEA);
		width = a.getFloat(3, 50f);
		height = a.getFloat(0, 28f);
		padding = a.getFloat(4, 1);
		shadowColor = 0xFFD3D1D1;
		trackColor = 0xFFFDFDFD;

		// Sizes are read as dp and converted to px here; every later computation works in px.
		width = DeviceUtils.dpToPx(context, width);
		height = DeviceUtils.dpToPx(context, height);
		padding = DeviceUtils.dpToPx(context, padding);

		a.recycle();

		// The thumb centre travels from one radius in from the left to one radius in from the
		// right: at 50 by 28 dp and density 2 (100 by 56 px), startX is 28 and endX is 72.
		endX = width - height / 2;
		startX = height / 2;
		thumbX = checked ? endX : startX;

		// 跟踪背景
		trackPaint = new Paint();
		trackPaint.setColor(checked ? onColor : offColor);
		trackPaint.setAntiAlias(true);

		// 背景
		backgroundPaint = new Paint();
		backgroundPaint.setColor(trackColor);
		backgroundPaint.setAntiAlias(true);

		// 轨道矩形
		trackRect = new RectF(0, 0, width, height);

		// 内部矩形
		innerRect = new RectF(padding, padding, width - padding, height - padding);

		// 滑块
		thumbPaint = new Paint();
		thumbPaint.setStyle(Paint.Style.FILL);
		thumbPaint.setColor(thumbColor);
		thumbPaint.setAntiAlias(true);
		// Shadow layers on non-text shapes are drawn only in software rendering, so hardware
		// acceleration is turned off for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 使阴影有效
		}
		// Shadow blur and offset both equal padding, which is why onMeasure adds padding to the
		// measured size.
		thumbPaint.setShadowLayer(padding, padding, padding, shadowColor);

		setOnClickListener(this);

		scroller = new Scroller(context, new DecelerateInterpolator());
		handler = new ToggleHandler(this);
	}

	/**
	 * 定义监听接口
	 */
	public interface OnCheckChangedListener {
	}

	/**
	 * 设置监听
	 *
	 * @param checkListener
	 */
	public void setOnButtonCheckChangedListener(OnCheckChangedListener checkListener) {
		this.checkListener = checkListener;
	}

	public RectF trackRect;
	public RectF innerRect;

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the measure specs and sizes the view to the track plus padding, for example 100
		// + 2 px wide.
		setMeasuredDimension((int)(width + padding),(int)(height + padding));
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 轨道矩形
		canvas.drawRoundRect(trackRect, height / 2, height / 2, trackPaint);

		// 滑块
		float delt = (endX - thumbX) / (endX - startX);
		// At delt 0 the scaling is skipped, which also keeps 1 / delt from dividing by zero; the
		// inverse scale restores the canvas before the thumb is drawn.
		if (delt != 0) {
			canvas.scale(delt, delt, width / 2, height / 2);// 缩放中心点
			// 轨道背景
			canvas.drawRoundRect(innerRect, height / 2, height / 2, backgroundPaint);
			canvas.scale(1 / delt, 1 / delt, width / 2, height / 2);
		}
		// Thumb radius is half the height less padding, leaving a padding-wide rim of track around
		// it.
		canvas.drawCircle(thumbX, height / 2, height / 2 - padding, thumbPaint);
	}

	@Override
	public void onClick(View v) {
		if (checked) {
			checked = false;
			setChecked(checked, true);
		} else {
			checked = true;
			setChecked(checked, true);
		}
	}

	/**
	 * With slide true the track colour changes at once and the thumb animates, and checked is
	 * stored before the animation ends. Each sliding call posts a new poll message.
	 */
	public void setChecked(boolean checked, boolean slide) {

		if (slide) {
			this.checked = checked;

			if (checked) {
				trackPaint.setColor(onColor);
				// Scroller x runs from startX to endX over 250 ms; the casts truncate the px
				// values to int.
				scroller.startScroll((int) startX, 0, (int) (endX - startX), 0, 250);
			} else {
				trackPaint.setColor(offColor);
				scroller.startScroll((int) endX, 0, (int) (startX - endX), 0, 250);
			}

			handler.sendEmptyMessageDelayed(MSG_ID, 50);
		} else {
			this.checked = checked;
			if (checked) {
				thumbX = endX;
				trackPaint.setColor(onColor);
			} else {
				thumbX = startX;
				trackPaint.setColor(offColor);
			}
			invalidate();
		}
	}

	/**
	 * 设置背景颜色
	 *
	 * @param color
	 */
	public void setBgOnColor(int color) {
		onColor = color;
		trackPaint.setColor(onColor);
		invalidate();
	}
	
	private static final int MSG_ID = 1;

	private Scroller scroller;
	private ToggleHandler handler;

	/**
	 * Holds the button through a WeakReference so a pending delayed message does not keep a
	 * detached view alive; once the button has been collected, the message is dropped.
	 */
	static final class ToggleHandler extends Handler {
        private WeakReference<CustomToggleButton> buttonRef;

        ToggleHandler(CustomToggleButton button) {
            buttonRef = new WeakReference<CustomToggleButton>(button);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            final CustomToggleButton button = buttonRef.get();
            if (button == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ID:
                    // computeScrollOffset returns true while the scroll is running and updates
                    // getCurrX. The handler reposts itself every 50 ms until it returns false,
                    // then snaps thumbX to the final x.
                    if (button.scroller.computeScrollOffset()) {
                        button.thumbX = button.scroller.getCurrX();
                        button.invalidate();
                        button.handler.sendEmptyMessageDelayed(MSG_ID, 50);
                    } else {
                        button.thumbX = button.scroller.getFinalX();
                        button.invalidate();
                    }
                    break;
            }
        }
    }
	
	public Context context;
	private Paint trackPaint;
	private Paint backgroundPaint;
	private Paint thumbPaint;
	
	/**
	 * checked状态颜色
	 */
	private int onColor;
	/**
	 * 滑块颜色
	 */
	private int thumbColor;
	/**
	 * 阴影颜色
	 */
	private int shadowColor;
	/**
	 * 背景颜色
	 */
	private int trackColor;
	/**
	 * 非checked状态颜色
	 */
	private int offColor;
}
