/*
 * Builds a bottom-anchored share dialog where the user picks an image quality preset and one share
 * option, then reports both to an OnOptionSelectedListener. The constructor does all the setup. It
 * configures the window and ties a broadcast receiver's lifetime to show and dismiss. It wires
 * four mutually exclusive quality buttons that write selectedConfig, then builds the watermark
 * hint and, through addMenuItems, the option rows. An option click dismisses the dialog, reads
 * selectedConfig, and may send non-members to MemberActivity instead of calling the listener.
 * ReduceConfig pairs a quality value with an area cap for each preset.
 */
package com.obvetro.scanner.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ShareDialog2 {
	/**
	 * The four preset instances are shared and compared by reference in this class, so code that
	 * must match a preset should pass one of these or go through sharedConfig.
	 */
	public static final ReduceConfig originConfig = new ReduceConfig(ReduceConfig.QualityPreset.Origin);
	public static final ReduceConfig hdConfig = new ReduceConfig(ReduceConfig.QualityPreset.HD);
	public static final ReduceConfig midConfig = new ReduceConfig(ReduceConfig.QualityPreset.Mid);
	public static final ReduceConfig standardConfig = new ReduceConfig(ReduceConfig.QualityPreset.Stand);

	/** The shared instance of config's quality, for the checks by reference; config when none has it. */
	public static ReduceConfig sharedConfig(ReduceConfig config) {
		for (ReduceConfig shared : new ReduceConfig[] { originConfig, hdConfig, midConfig, standardConfig }) {
			// Matching is by quality alone, so a config built from the int constructor with
			// quality 75 maps to midConfig, while the upload default of 20 matches none and comes
			// back unchanged.
			if (shared.quality == config.quality) {
				return shared;
			}
		}
		return config;
	}

	/**
	 * Package-visible and set in the constructor; option click handlers dismiss it before acting.
	 */
	Dialog dialog;
	private LinearLayout waterHintLayout;
	private boolean hintShown = false;
	/**
	 * Starts as hdConfig, so the HD button is the one drawn selected when the dialog opens; each
	 * quality button click overwrites it and each option click reads it.
	 */
	private ReduceConfig selectedConfig = hdConfig;

	/**
	 * Non-null only between onShow and onDismiss; the dismiss listener's null check makes it
	 * unregister at most once per registration.
	 */
	private WaterHintReceiver receiver;
	public OnOptionSelectedListener listener;

	/**
	 * Reads the ADR_UPLOAD_COMPRESS system parameter as the quality. It falls back to 20 when the
	 * map is null, the value is missing or unparsable (parseInt throws and q keeps 20), or the
	 * parsed value is zero or negative. So "-5" yields 20 and "60" yields 60, always with maxArea
	 * 12000000 and no preset.
	 */
	public static ReduceConfig getUploadConfig() {
		ArrayList<String> keys = new ArrayList<String>();
		HashMap<String, String> map = CloudApi.getInstance().loadSysParams(keys, false);
		int q = 20;
		try {
			if (map != null) {
				q = Integer.parseInt(map.get("ADR_UPLOAD_COMPRESS"));
				q = q > 0 ? q : 20;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ReduceConfig(q);
	}

	/**
	 * labelResIds and iconResIds are read as parallel lists by index, so iconResIds needs at least
	 * as many entries as labelResIds; isPDF only decides whether the watermark hint can appear.
	 */
	public ShareDialog2(final Activity activity, List<Integer> labelResIds, List<Integer> iconResIds, boolean isPDF) {
		dialog = new Dialog(activity, R.style.MyDialog);
		// Outside touches and the back key are both ignored, so the dialog closes only through an
		// option click.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setContentView(R.layout.popup_sharebysys);
		window.setWindowAnimations(R.style.DialogAnimFromBot);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		if (Build.VERSION.SDK_INT >= 19) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		WindowManager.LayoutParams winAttrs = window.getAttributes();
		// The window spans the full screen width, and dimAmount 0 leaves the activity behind it
		// undimmed.
		winAttrs.width = DeviceUtils.getScreenWidth();
		winAttrs.dimAmount = 0;
		window.setAttributes(winAttrs);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Registered on the application context, so the dismiss listener must unregister
				// with that same context.
				receiver = new WaterHintReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(MemberActivity.actionPaySuc);
				activity.getApplicationContext().registerReceiver(receiver, filter);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (receiver != null) {
					activity.getApplicationContext().unregisterReceiver(receiver);
					receiver = null;
				}
			}
		});

		LinearLayout ll_root = (LinearLayout) window.findViewById(R.id.ll_menu);

		final TextView tv_origin = (TextView) window.findViewById(R.id.tv_origin);
		final TextView tv_hd = (TextView) window.findViewById(R.id.tv_hd);
		final TextView tv_middle = (TextView) window.findViewById(R.id.tv_middle);
		final TextView tv_standard = (TextView) window.findViewById(R.id.tv_standard);

		Drawable backDraw = DrawableUtil.createSelector(0xffBFBFBF, 0xff2C343E, new float[]{DeviceUtils.dpToPx(12)}, android.R.attr.state_selected);
		CompatUtil.setViewBackground(tv_origin, backDraw);
		tv_origin.setSelected(selectedConfig == originConfig);
		tv_origin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing all four before selecting one keeps exactly one quality button
				// selected; the other three handlers follow the same pattern.
				tv_hd.setSelected(false);
				tv_middle.setSelected(false);
				tv_origin.setSelected(false);
				tv_standard.setSelected(false);
				selectedConfig = originConfig;
				tv_origin.setSelected(selectedConfig == originConfig);
			}
		});

		backDraw = DrawableUtil.createSelector(0xffBFBFBF, 0xff2C343E, new float[]{DeviceUtils.dpToPx(12)}, android.R.attr.state_selected);
		CompatUtil.setViewBackground(tv_hd, backDraw);
		tv_hd.setSelected(selectedConfig == hdConfig);
		tv_hd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_hd.setSelected(false);
				tv_middle.setSelected(false);
				tv_origin.setSelected(false);
				tv_standard.setSelected(false);
				selectedConfig = hdConfig;
				tv_hd.setSelected(selectedConfig == hdConfig);
			}
		});

		backDraw = DrawableUtil.createSelector(0xffBFBFBF, 0xff2C343E, new float[]{DeviceUtils.dpToPx(12)}, android.R.attr.state_selected);
		CompatUtil.setViewBackground(tv_middle, backDraw);
		tv_middle.setSelected(selectedConfig == midConfig);
		tv_middle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_hd.setSelected(false);
				tv_middle.setSelected(false);
				tv_origin.setSelected(false);
				tv_standard.setSelected(false);
				selectedConfig = midConfig;
				tv_middle.setSelected(selectedConfig == midConfig);
			}
		});

		backDraw = DrawableUtil.createSelector(0xffBFBFBF, 0xff2C343E, new float[]{DeviceUtils.dpToPx(12)}, android.R.attr.state_selected);
		CompatUtil.setViewBackground(tv_standard, backDraw);
		tv_standard.setSelected(selectedConfig == standardConfig);
		tv_standard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_hd.setSelected(false);
				tv_middle.setSelected(false);
				tv_origin.setSelected(false);
				tv_standard.setSelected(false);
				selectedConfig = standardConfig;
				tv_standard.setSelected(selectedConfig == standardConfig);
			}
		});

		waterHintLayout = (LinearLayout) window.findViewById(R.id.ll_waterHint);
		// The hint shows only for non-PDF shares by non-VIP users, and WaterHintReceiver hides it
		// if a payment success broadcast arrives while the dialog is open.
		boolean showhint = !isPDF && !AppUtils2.isVipUser();
		waterHintLayout.setVisibility(showhint ? View.VISIBLE : View.GONE);
		if (showhint) {
			backDraw = DrawableUtil.createRoundRect(0xffffffff, (float) DeviceUtils.dpToPx(5));
			CompatUtil.setViewBackground(waterHintLayout, backDraw);
			TextView tv_removeMark = (TextView) window.findViewById(R.id.tv_removeMark);
			int themeColor = ThemeColors.getThemeColor();
			int themeColor2 = ThemeColors.withAlpha(themeColor, 0.2f);
			backDraw = DrawableUtil.createSelector(themeColor, themeColor2, new float[]{DeviceUtils.dpToPx(5)}, android.R.attr.state_pressed);
			CompatUtil.setViewBackground(tv_removeMark, backDraw);
			tv_removeMark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the membership screen tagged with the watermark-removal feature; the
					// share dialog itself stays open.
					Intent intent = new Intent(activity, MemberActivity.class);
					intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.PHOTO_REMOVE_WATERMARK.name());
					activity.startActivity(intent);
				}
			});
		}

		ArrayList<String> accountKeys = new ArrayList<String>();
		UserProfile profile = CloudApi.getInstance().loadAccount(accountKeys, false);

		// System parameters are fetched only when a PDF option is listed, since only that row
		// reads them; otherwise addMenuItems gets null and the PDF VIP checks are skipped.
		if (labelResIds.contains(R.string.share_as_pdf)) {
			ArrayList<String> pdfOthKeys = new ArrayList<String>();
			HashMap<String, String> sysParams = CloudApi.getInstance().loadSysParams(pdfOthKeys, false);
			addMenuItems(activity, labelResIds, iconResIds, ll_root, sysParams, profile);
		} else {
			addMenuItems(activity, labelResIds, iconResIds, ll_root, null, profile);
		}
	}

	/**
	 * Inflates one row per label and appends the rows to ll_root in list order. Each row's click
	 * handler captures its index, so the listener later receives that row's label resource id.
	 */
	private void addMenuItems(final Activity activity, final List<Integer> labelResIds, final List<Integer> iconResIds, LinearLayout ll_root, final HashMap<String, String> sysParams, final UserProfile profile) {
		boolean xxhdpi = DeviceUtils.isXxhdpi();
		for (int i = 0; i < labelResIds.size(); i++) {
			final int index = i;
			View view = View.inflate(activity, R.layout.dialog_complete_menu, null);
			ll_root.addView(view);
			TextView tv = (TextView) view.findViewById(R.id.tv);
			tv.setText(labelResIds.get(i).intValue());
			tv.setTextSize(xxhdpi ? 13 : 14);
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
			// The first row keeps its layout margin, middle rows get 2dp and the last gets 4dp;
			// with a single row, index 0 is also the last, so it takes 4dp because that branch is
			// checked first.
			if (i == labelResIds.size() - 1) {
				lp.topMargin = DeviceUtils.dpToPx(4);
			} else if (i != 0) {
				lp.topMargin = DeviceUtils.dpToPx(2);
			}
			// -1 is MATCH_PARENT.
			lp.width = -1;
			lp.height = DeviceUtils.dpToPx(40);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);
			Integer iconResId = iconResIds.get(index);
			// A zero or negative icon id leaves the row without an image.
			if (iconResId.intValue() > 0) {
				iv.setImageDrawable(CompatUtil.getDrawable2(iconResId.intValue()));
			} else {
				iv.setImageDrawable(null);
			}
			ImageView iv_vip = (ImageView) view.findViewById(R.id.iv_vip);
			iv_vip.setVisibility(View.INVISIBLE);
			// The VIP badge appears only on the PDF row and only when ADR_PDF_IS_VIP is exactly
			// "1"; any other value, a missing key or null sysParams leave it invisible.
			if (labelResIds.get(index) == R.string.share_as_pdf) {
				if (sysParams != null) {
					String isVip = sysParams.get("ADR_PDF_IS_VIP");
					if (!TextUtils.isEmpty(isVip)) {
						iv_vip.setVisibility(isVip.equals("1") ? View.VISIBLE : View.INVISIBLE);
					}
				}
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing first fires the dismiss listener, so the receiver is unregistered
					// before any MemberActivity launch or listener call.
					if (dialog != null) {
						dialog.dismiss();
					}

					// The Origin preset is gated: a loaded profile with no valid VIP expiry date
					// sends the user to MemberActivity and skips the listener; a null profile
					// bypasses the gate.
					if (selectedConfig == ShareDialog2.originConfig) {
						if (profile != null && TextUtils.isEmpty(profile.getValidVipExpireDate())) {
							Intent intent = new Intent(activity, MemberActivity.class);
							intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.SUPER_QUALITY.name());
							activity.startActivity(intent);
							return;
						}
					}

					// The PDF option has the same gate when ADR_PDF_IS_VIP is "1", and it applies
					// only when both sysParams and profile were loaded.
					if (labelResIds.get(index).intValue() == R.string.share_as_pdf) {
						if (sysParams != null && profile != null) {
							String isVip = sysParams.get("ADR_PDF_IS_VIP");
							String expireDate = profile.getValidVipExpireDate();
							if (!TextUtils.isEmpty(isVip) && isVip.equals("1") && TextUtils.isEmpty(expireDate)) {
								Intent intent = new Intent(activity, MemberActivity.class);
								intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.SHARE_PDF.name());
								activity.startActivity(intent);
								return;
							}
						}
					}

					// Reached only when neither gate redirected; with no listener set, the click
					// just dismisses.
					if (listener != null) {
						listener.onOptionSelected(labelResIds.get(index).intValue(), selectedConfig);
					}
				}
			});
		}
	}

	/**
	 * Shows the dialog, then slides rl_parent up from one full own height below its place to its
	 * resting position over 100 ms; fillAfter holds the end position. Any exception is printed and
	 * swallowed.
	 */
	public final void show() {
		try {
			if (dialog != null) {
				dialog.show();
				TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				ta.setDuration(100);
				ta.setRepeatCount(0);
				ta.setFillAfter(true);
				ta.setInterpolator(new DecelerateInterpolator());
				RelativeLayout rl_parent = (RelativeLayout) dialog.getWindow().findViewById(R.id.rl_parent);
				rl_parent.startAnimation(ta);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * preset names the source preset and stays null for configs made by the int constructor.
	 */
	public static final class ReduceConfig {
		public int quality;
		public int maxArea;
		public QualityPreset preset;

		public ReduceConfig(QualityPreset preset) {
			this.preset = preset;
			// From Origin down to Stand both values shrink, as quality/maxArea pairs:
			// 100/12000000, 80/6000000, 75/2560000, 70/1440000.
			if (preset == QualityPreset.Origin) {
				quality = 100;
				maxArea = 12000000;
			} else if (preset == QualityPreset.HD) {
				quality = 80;
				maxArea = 6000000;
			} else if (preset == QualityPreset.Mid) {
				quality = 75;
				maxArea = 2560000;
			} else if (preset == QualityPreset.Stand) {
				quality = 70;
				maxArea = 1440000;
			}
		}

		/**
		 * Quality is taken as given with no range check, and maxArea matches Origin's 12000000.
		 */
		public ReduceConfig(int quality) {
			this.quality = quality;
			this.maxArea = 12000000;
		}

		@Override
		public String toString() {
			return "Reduce{" + "quality=" + quality + ", maxArea=" + maxArea + ", name=" + preset + '}';
		}

		public enum QualityPreset {
			Origin,
			HD,
			Mid,
			Stand
		}
	}

	/**
	 * requestID is the label resource id of the clicked row.
	 */
	public interface OnOptionSelectedListener {
		public void onOptionSelected(int requestID, ReduceConfig reduceConfig);
	}

	/**
	 * 添加系统广播，更新水印提示
	 */
	final class WaterHintReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents and empty actions are ignored; only the payment success action hides
			// the hint, which updates the open dialog because the receiver is registered only
			// while it shows.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			if (action.equals(MemberActivity.actionPaySuc)) {
				waterHintLayout.setVisibility(View.GONE);
			}
		}
	}
}
