/*
 * Password field that draws a row of circles in place of its text: for each of four cells, an
 * outlined ring and a small dot. The dot and ring of each cell switch to the filled colour once
 * that many characters have been typed. onDraw recomputes the cell width from the current view
 * width on every draw, then draws rings, empty dots and filled dots in that order, so later layers
 * cover earlier ones. super.onDraw is never called, so EditText's own text and hint do not appear.
 */
package com.obvetro.scanner.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.ThemeColors;

public class EditTextPWD extends EditText {
	/**
	 * 每一个输入框的宽度
	 */
	private int cellWidth;
	/**
	 * 密码的个数
	 */
	private int digitCount = 4;
	/**
	 * 边框颜色
	 */
	private int borderColor = Color.parseColor("#d1d2d6");
	/**
	 * 边框宽度
	 */
	private int borderWidth = 1;
	/**
	 * 密码圆点到输入框边界的距离
	 */
	private int dotSpacing = 0;
	/**
	 * 未输入的时候密码圆点的颜色
	 */
	private int emptyColor = borderColor;
	/**
	 * 每一个输入块之间的宽度
	 */
	private int cellGap = 1;
	/**
	 * 输入密码以后，密码圆点的填充颜色
	 */
	private int filledColor = ThemeColors.getThemeColor();
	/**
	 * 密码圆点的半径
	 */
	private int dotRadius = 6;

    /**
     * 密码圆圈的半径
     */
    private int strokeRadius = 25;
	/**
	 * 画笔
	 */
	private Paint paint = new Paint();
	
	public EditTextPWD(Context context) {
		this(context, null);
	}

	public EditTextPWD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		paint.setAntiAlias(true);
		paint.setDither(true);

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PasswordView);

		// Numeric indices address R.styleable.PasswordView by position. Dimension defaults are
		// given in dp and converted to px: 1 dp for the gap and border, 6 dp for the dot radius.
		cellGap = (int) array.getDimension(4, dpToPx(cellGap));
		dotRadius = (int) array.getDimension(7, dpToPx(dotRadius));
		borderWidth = (int) array.getDimension(2, dpToPx(borderWidth));
		dotSpacing = (int) array.getDimension(1, 0);
		borderColor = array.getColor(0, borderColor);
		// emptyColor falls back to its initial field value, the #d1d2d6 default, not to a
		// borderColor set through attributes.
		emptyColor = array.getColor(3, emptyColor);
		// The filledColor default was read from ThemeColors when the field was initialised, so a
		// later theme change does not reach an existing view.
		filledColor = array.getColor(5, filledColor);
		array.recycle();

		// Marks the input as a text password, and the cursor is hidden because onDraw never draws
		// the text it would sit in.
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setCursorVisible(false);
	}
	
	/**
	 * Converts dp to px with the current display metrics, truncating toward zero.
	 */
	private int dpToPx(int dp) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		// Width less three gaps, divided by four with integer division: 400 px wide with 3 px gaps
		// gives (400 - 9) / 4 = 97.
		cellWidth = (width - (digitCount - 1) * cellGap) / digitCount;

		paint.setColor(borderColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidth);
		final RectF rect = new RectF(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);
        //画圆圈
        for (int i = 0; i < digitCount; i++) {
        	// The centre of cell i is i * (cellWidth + cellGap) + cellWidth / 2, shifted by
        	// borderWidth; with the numbers above, cell 0 sits at 48 + borderWidth and cell 1 at
        	// 148 + borderWidth.
        	int x = i * cellGap + i * cellWidth + cellWidth / 2 + borderWidth;
        	int y = getHeight() / 2;
        	// The ring radius strokeRadius is used as 25 px directly, not converted from dp.
        	canvas.drawCircle(x, y, strokeRadius, paint);
        }
        drawEmptyDots(canvas);
        drawFilledDots(canvas);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
	}
	
	/**
	 * 画已输入的圆点
	 * @param canvas
	 */
	private void drawFilledDots(Canvas canvas) {
		//已经输入的文本的长度
		int length = getText().length();
		//最多绘制6个
		if (length > 6)
			length = 6;
		// Dots for typed characters are drawn over the empty ones at the same centres, one per
		// character, from the left.
		paint.setColor(filledColor);
		paint.setStyle(Paint.Style.FILL);
		//画密码的圆点
		for (int i = 0; i < length; i++) {
			int x = i * cellWidth + i * cellGap + cellWidth / 2 + borderWidth;
			int y = getHeight() / 2;
			canvas.drawCircle(x, y, dotRadius, paint);
		}
		// Then redraws the rings of the typed cells in filledColor, over the border-coloured rings
		// drawn first.
		paint.setColor(filledColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        final RectF rect = new RectF(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);
        //画圆圈
        for (int i = 0; i < length; i++) {
			int x = i * cellWidth + i * cellGap + cellWidth / 2 + borderWidth;
			int y = getHeight() / 2;
        	canvas.drawCircle(x, y, strokeRadius, paint);
        }
	}

	/**
	 * 画未输入时的圆点
	 * @param canvas
	 */
	private void drawEmptyDots(Canvas canvas) {
		paint.setColor(emptyColor);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < digitCount; i++) {
			int x = i * cellWidth + i * cellGap + cellWidth / 2 + borderWidth;
			int y = getHeight() / 2;
			canvas.drawCircle(x, y, dotRadius, paint);
		}
	}
	
	
}
