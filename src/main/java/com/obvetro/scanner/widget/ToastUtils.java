/*
 * Shows one custom toast at a time: any earlier toast is cancelled, then a new one is built with a
 * white, rounded, thinly outlined background, centered on screen, and shown.
 */
package com.obvetro.scanner.widget;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;

public final class ToastUtils {
	/**
	 * Holds the last toast so the next call can cancel it first.
	 */
	private static Toast toast;

	public static void showToast(String string) {
		MyApplication application = MyApplication.getInstance();
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = new Toast(application);
		View view = View.inflate(application, R.layout.toast_custom, null);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.WHITE);
		drawable.setStroke(DeviceUtils.dpToPx(1), 0xfff5f0f0);
		drawable.setCornerRadius(DeviceUtils.dpToPx(10));
		LinearLayout ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
		CompatUtil.setViewBackground(ll_bg, drawable);
		TextView tv = (TextView) view.findViewById(R.id.tv_message);
		tv.setText(string);
		tv.setTextSize(DeviceUtils.isXxhdpi() ? 13 : 15);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(view);
		try {
			// Swap the toast's window animation through its private TN params
			Object mTN = AppUtils2.getPrivateField(toast, "mTN");
			if (mTN != null) {
				Object mParams = AppUtils2.getPrivateField(mTN, "mParams");
				// If either private field is missing or of another type, the toast keeps its
				// default animation; reflection errors are printed and ignored.
				if (mParams != null && mParams instanceof WindowManager.LayoutParams) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
					params.windowAnimations = R.style.ToastAnim;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Text over 10 characters gets the long duration, so "Saved" (5) is short.
		toast.setDuration(string.length() > 10 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}
}
