/*
 * Resolves the app's theme color from a resource array and a stored index, and derives translucent
 * variants of a color.
 */
package com.obvetro.scanner.util;

import android.graphics.Color;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MyApplication;

public final class ThemeColors {
	
	
	
	/**
	 * Uses the array entry at the stored index. An index out of range, such as -1 or the array
	 * length, keeps the built-in default.
	 */
	public static int getThemeColor() {
		
		final int[] colors = MyApplication.getInstance().getResources().getIntArray(
				R.array.colors);
		int colorRGB = -14911143;
		final int colorIndex = AppPrefs.getInstance().getInt("KEY_INT_THEME_COLOR_INDEX");
		if (colorIndex >= 0 && colorIndex <= colors.length - 1) {
			colorRGB = colors[colorIndex];
		}
		
		return colorRGB;
	}
	
	/**
	 * Scales the color's existing alpha by the factor and keeps the RGB channels. Alpha is capped
	 * at 255 for factors above 1; for example, an opaque color with 0.5 gives alpha 127.
	 */
	public static int withAlpha(final int baseColor,final float aplha){
		final int r = Color.red(baseColor)   > 0xFF ? 0xFF : Color.red(baseColor);
        final int g = Color.green(baseColor) > 0xFF ? 0xFF : Color.green(baseColor);
        final int b = Color.blue(baseColor)  > 0xFF ? 0xFF : Color.blue(baseColor);
        int a = (int)(Color.alpha(baseColor) * aplha);
        a = a > 0xFF ? 0xFF : a;
        return Color.argb(a, r, g, b);
	}
}
