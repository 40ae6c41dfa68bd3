/*
 * Shows a scanned page's recognized text for editing, with a collapsible preview of the page
 * image, a language picker that reruns cloud recognition, and actions to share, copy, translate or
 * read the text aloud. onCreate loads the ScanProcess record whose id comes in the intent, and
 * closes the screen at once if the id, the image path or the record is missing. Recognition runs
 * on RecognizeThread and posts its result or error to ResultHandler, which writes the text into
 * the editor and the in-memory record on the UI thread. Read-aloud splits the text at punctuation
 * and speaks one segment at a time through the shared TtsManager, starting each next segment from
 * the utterance listener's onDone. On back, the editor is compared with the record's text, and the
 * record is handed back to the caller only when recognition has run.
 */
package com.obvetro.scanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.MediaLoader;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.util.TtsManager;
import com.obvetro.scanner.widget.LanguageDialog;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ProgressDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.zoom.PhotoScale;
import com.obvetro.scanner.widget.zoom.PhotoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class OcrResultActivity extends BaseActivity implements View.OnClickListener {
	private ImageView audioIcon;
	private TextView readText;
	private LinearLayout hintLayout;
	private RelativeLayout photoLayout, titleLayout;
	private LinearLayout contentLayout;
	private EditText contentEdit;
	private TextView languageText;
	/**
	 * Database id of the ScanProcess shown here; -1 means the intent carried none, and onCreate
	 * then finishes.
	 */
	private int recordId;
	private ScanProcess scanProcess;

	private ResultHandler handler;
	/**
	 * Built lazily by ResultHandler on the first TTSISREADLY message and reused for later reads.
	 */
	private AnimationDrawable audioAnimation;
	private Drawable audioIdleDrawable;
	/**
	 * Parallel to languageCodes: languageNames.get(i) is the display name for
	 * languageCodes.get(i), so the name arrays and the code array must keep the same order and
	 * length.
	 */
	private List<String> languageNames;
	private List<String> languageCodes;

	private LoadingDialog ttsLoadingDialog;
	private ProgressDialog ttsProgressDialog;

	/**
	 * Current recognition language code. It comes from the record, then from the saved preference,
	 * and falls back to languageCodes.get(0) when it is not in the list.
	 */
	private String language;
	private String imagePath;
	/**
	 * Set only by RecognizeThread after a successful recognition; only then does leaving the
	 * screen return the record with RESULT_OK.
	 */
	private boolean edited;
	/**
	 * Height of the image preview, and also the top margin the content slides down to when the
	 * preview opens.
	 */
	private int photoHeight = DeviceUtils.dpToPx(200);
	private ValueAnimator showAnimator;
	private ValueAnimator hideAnimator;
	/**
	 * -1 means the remaining recognition quota has not been read yet. RecognizeThread fetches it
	 * on its first run, and later runs reuse the stored value.
	 */
	private int remainingCount = -1;
	/**
	 * Holds the listener this activity last installed on TtsManager; onDestroy stops speech only
	 * while TtsManager still holds this same listener.
	 */
	private UtteranceProgressListener ttsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ocr_result);

		Intent intent = getIntent();
		recordId = intent.getIntExtra("EXTRA_INT_ID", -1);
		imagePath = intent.getStringExtra("EXTRA_STR_PATH");
		// Requires both a valid record id and an image path that DrawableUtil accepts; otherwise
		// the screen closes before any view is set up.
		if (recordId == -1 || TextUtils.isEmpty(DrawableUtil.getValidPath(imagePath))) {
			finish();
			return;
		}

		// The record is read synchronously on the main thread, and the database is closed again
		// right away.
		ScanDatabase db = new ScanDatabase(OcrResultActivity.this);
		db.open();
		scanProcess = db.getProcess(recordId);
		db.close();
		if (scanProcess == null) {
			finish();
			return;
		}

		ttsLoadingDialog = new LoadingDialog(this, true, true);
		ttsProgressDialog = new ProgressDialog(this, getString(R.string.ocrres_ttl_yuyinhint), true);
		handler = new ResultHandler(this);
		// Display names follow the device locale, while the codes come from one shared array, so
		// every name array must line up with lan_code index by index.
		if (DeviceUtils.isTaiwanLocale()) {
			languageNames = Arrays.asList(getResources().getStringArray(R.array.lan_tw));
		} else if (DeviceUtils.isChineseLanguage()) {
			languageNames = Arrays.asList(getResources().getStringArray(R.array.lan_zh));
		} else {
			languageNames = Arrays.asList(getResources().getStringArray(R.array.lan_en));
		}
		languageCodes = Arrays.asList(getResources().getStringArray(R.array.lan_code));
		language = scanProcess.getOcrLanguage();
		// A record that was never recognized has no language, so the last language the user picked
		// is used.
		if (TextUtils.isEmpty(language)) {
			language = AppPrefs.getInstance().getString("KEY_STR_LANGUAGE");
		}

		// title layout
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		int bgColor = ThemeColors.getThemeColor();
		// The title bar is 35dp tall when the status bar could be tinted with the theme color, and
		// 50dp otherwise.
		if (DeviceUtils.setStatusBarColor(this, bgColor)) {
			titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35);
		} else {
			titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		LinearLayout llMenu = (LinearLayout) findViewById(R.id.ll_menu);
		llMenu.setOnClickListener(this);
		ImageView ivMenu = (ImageView) findViewById(R.id.iv_menu);
		StateListDrawable stateList2 = DrawableUtil.createStateDrawable(Color.WHITE, 0x88ffffff, R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed);
		ivMenu.setImageDrawable(stateList2);
		AppUtils2.applyToolbarStyle(titleLayout, tvTitle, ivBack);

		// hint layout
		hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
		hintLayout.setOnClickListener(this);
		TextView hintText = (TextView) findViewById(R.id.tv_hint);
		final ImageView hintIcon = (ImageView) findViewById(R.id.iv_hint);

		PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
		// The preview is zoomable, fits the screen width, has a fixed photoHeight, and starts
		// hidden until the hint row is tapped.
		photoView.zoomEnabled = true;
		photoView.setScaleType(PhotoScale.ScaleMode.FIT_WIDTH);
		int screenWidth = DeviceUtils.getScreenWidth();
		Bitmap bitmap = DrawableUtil.decodeBitmap(imagePath);
		ViewGroup.LayoutParams params = photoView.getLayoutParams();
		params.width = screenWidth;
		bitmap.getWidth();
		bitmap.getHeight();
		params.height = photoHeight;
		photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
		photoLayout = (RelativeLayout) findViewById(R.id.rl_photoView);
		photoLayout.getLayoutParams().height = photoHeight;
		photoLayout.setVisibility(View.GONE);

		// Turns the hint arrow 180 degrees on open and back on close. setFillAfter keeps the arrow
		// in its end position between taps.
		final RotateAnimation rotateOpen = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateOpen.setDuration(200);
		rotateOpen.setRepeatCount(0);
		rotateOpen.setFillAfter(true);
		final RotateAnimation rotateClose = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateClose.setDuration(200);
		rotateClose.setRepeatCount(0);
		rotateClose.setFillAfter(true);
		// ofFloat(1f) is used only for its 0-to-1 animated fraction over 200 ms. The content's top
		// margin grows from 0 to photoHeight; at fraction 0.5 with a 600px preview, the margin is
		// 300px.
		showAnimator = ValueAnimator.ofFloat(1f);
		showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				lp.topMargin = (int) (photoHeight * fraction);
				contentLayout.setLayoutParams(lp);
			}
		});
		showAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				hintIcon.startAnimation(rotateOpen);
				// The preview becomes visible at the start, so the content uncovers it as it
				// slides down.
				photoLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				lp.topMargin = photoHeight;
				contentLayout.setLayoutParams(lp);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		showAnimator.setDuration(200);

		// Mirror of showAnimator: the margin shrinks from photoHeight back to 0 as the fraction
		// goes from 0 to 1.
		hideAnimator = ValueAnimator.ofFloat(1f);
		hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				lp.topMargin = (int) (photoHeight * (1f - fraction));
				contentLayout.setLayoutParams(lp);
			}
		});
		hideAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				hintIcon.startAnimation(rotateClose);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The preview is hidden only after the content has slid back over it. This is also
				// the change that onClick reads to choose which animator to run.
				photoLayout.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				lp.topMargin = 0;
				contentLayout.setLayoutParams(lp);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		hideAnimator.setDuration(200);

		// lang layout
		contentLayout = (LinearLayout) findViewById(R.id.ll_content);
		final LinearLayout languageLayout = (LinearLayout) findViewById(R.id.ll_lang);
		languageLayout.setOnClickListener(this);
		TextView languageLabel = (TextView) findViewById(R.id.tv_language);
		ColorStateList stateList = DrawableUtil.createColorStateList(Color.BLACK, 0x22000000, android.R.attr.state_pressed);
		languageLabel.setTextColor(stateList);
		languageText = (TextView) findViewById(R.id.tv_language_select);
		StateListDrawable stateList5 = DrawableUtil.createRoundedStateDrawable(0xffeeeeee, 0xff666666, new float[] { DeviceUtils.dpToPx(3) }, android.R.attr.state_pressed);
		CompatUtil.setViewBackground(languageText, stateList5);
		// A code that is not in lan_code falls back to the first entry, so both language and the
		// label stay valid.
		int index = languageCodes.indexOf(language);
		if (index < 0) {
			language = languageCodes.get(0);
			index = 0;
		}
		languageText.setText(languageNames.get(index));
		StateListDrawable rightArrow = DrawableUtil.createIconDrawable(50, R.drawable.ocrresult_arrow_right);
		int intrinsicWidth = DeviceUtils.dpToPx(6);
		// The arrow height keeps the icon's 34:62 width-to-height ratio. For example, if 6dp is
		// 18px, the height is 18 / 34 * 62 = 32.8, truncated to 32px.
		int intrinsicHeight = (int) (1f * intrinsicWidth / 34 * 62);
		rightArrow.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
		languageText.setCompoundDrawables(null, null, rightArrow, null);

		contentEdit = (EditText) findViewById(R.id.et_content);
		// If the record already has text, it is shown and a dialog asks about recognizing again.
		// The dialog's onCancel opens the language picker, which leads to recognition; onConfirm
		// keeps the current text. With no text, the picker opens at once.
		String ocrText2 = scanProcess.getOcrText();
		if (!TextUtils.isEmpty(ocrText2)) {
			contentEdit.setText(ocrText2);
			WarningDialog dialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again), getString(R.string.warning_cancel), getString(R.string.warning_ok));
			dialog.show();
			dialog.listener = new WarningDialog.ButtonCallback() {

				@Override
				public void onConfirm() {
				}

				@Override
				public void onCancel() {
					languageLayout.performClick();
				}
			};
		} else {
			languageLayout.performClick();
		}

		final LinearLayout menuBottomLayout = (LinearLayout) findViewById(R.id.ll_menuBottom);
		menuBottomLayout.setBackgroundColor(bgColor);

		RelativeLayout copyRelative = (RelativeLayout) findViewById(R.id.rl_copy);
		copyRelative.setOnClickListener(this);
		TextView copyText = (TextView) findViewById(R.id.tv_copy);
		ColorStateList stateList4 = DrawableUtil.createColorStateList(0xeeffffff, 0x66ffffff, android.R.attr.state_pressed);
		copyText.setTextColor(stateList4);
		ImageView copyIcon = (ImageView) findViewById(R.id.iv_copy);
		StateListDrawable stateList3 = DrawableUtil.createIconDrawable(125, R.drawable.ocrresult_copy);
		copyIcon.setImageDrawable(stateList3);
		RelativeLayout translateRelative = (RelativeLayout) findViewById(R.id.rl_translate);
		translateRelative.setOnClickListener(this);
		TextView translateText = (TextView) findViewById(R.id.tv_translate);
		translateText.setTextColor(DrawableUtil.createColorStateList(0xeeffffff, 0x66ffffff, android.R.attr.state_pressed));
		ImageView translateIcon = (ImageView) findViewById(R.id.iv_translate);
		translateIcon.setImageDrawable(DrawableUtil.createIconDrawable(125, R.drawable.ocrresult_translate));
		RelativeLayout readRelative = (RelativeLayout) findViewById(R.id.rl_read);
		readRelative.setOnClickListener(this);
		readText = (TextView) findViewById(R.id.tv_read);
		ColorStateList readColors = DrawableUtil.createColorStateList(0xeeffffff, 0x66ffffff, android.R.attr.state_pressed);
		readText.setTextColor(readColors);
		readText.setText(R.string.ocrresult_read);
		audioIcon = (ImageView) findViewById(R.id.iv_read);
		audioIdleDrawable = CompatUtil.getDrawable2(R.drawable.ocrresult_audio_three);
		audioIcon.setImageDrawable(audioIdleDrawable);

		final RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		// Detects the soft keyboard from the visible frame's bottom edge. The first value seen is
		// taken as the full height. An equal bottom restores the bars, and a smaller one hides the
		// title, the language row and the bottom menu 500 ms later. For example, if the first
		// bottom is 1920 and the keyboard shrinks it to 1100, the bars are hidden.
		parentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			private int[] bottoms = new int[2];

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Rect rect = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(rect);
				if (bottoms[0] == 0) {
					bottoms[0] = rect.bottom;
				} else if (bottoms[1] == 0 && rect.bottom < bottoms[0]) {
					bottoms[1] = rect.bottom;
				}

				if (rect.bottom == bottoms[0]) {
					// 键盘隐藏
					menuBottomLayout.setVisibility(View.VISIBLE);
					titleLayout.setVisibility(View.VISIBLE);
					languageLayout.setVisibility(View.VISIBLE);
				} else if (rect.bottom < bottoms[0]) {
					// 键盘显示
					titleLayout.postDelayed(new Runnable() {

						@Override
						public void run() {
							menuBottomLayout.setVisibility(View.GONE);
							titleLayout.setVisibility(View.GONE);
							languageLayout.setVisibility(View.GONE);
						}
					}, 500);
				}
			}
		});

		// On xxhdpi screens every label here is one sp smaller.
		boolean isXxhdpi = DeviceUtils.isXxhdpi();
		hintText.setTextSize(isXxhdpi ? 13 : 14);
		languageLabel.setTextSize(isXxhdpi ? 13 : 14);
		copyText.setTextSize(isXxhdpi ? 12 : 13);
		translateText.setTextSize(isXxhdpi ? 12 : 13);
		readText.setTextSize(isXxhdpi ? 12 : 13);
	}

	@Override
	public void onBackPressed() {
		// A null stored text counts as empty, so an empty, untouched editor leaves without a
		// prompt.
		String ocr = scanProcess.getOcrText();
		if (TextUtils.isEmpty(ocr)) {
			ocr = "";
		}
		String string = contentEdit.getText() != null ? contentEdit.getText().toString() : "";
		// Any difference from the record's text asks whether to save. Both answers finish the
		// screen; saving writes the editor text with the current language to the database.
		if (!ocr.equals(string)) {
			WarningDialog warningDialog = new WarningDialog(OcrResultActivity.this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
			warningDialog.show();
			warningDialog.listener = new WarningDialog.ButtonCallback() {

				@Override
				public void onConfirm() {
					ScanDatabase db = new ScanDatabase(MyApplication.getInstance());
					db.open();
					scanProcess.setOcr(contentEdit.getText().toString(), language);
					db.updateProcess(scanProcess);
					db.close();

					// The record goes back to the caller only when recognition ran during this
					// visit. A saved edit without recognition still finishes with no result set.
					if (edited) {
						Intent intent = getIntent();
						intent.putExtra("scanProcess", scanProcess);
						setResult(RESULT_OK, intent);
					}
					finish();
				}

				@Override
				public void onCancel() {
					if (edited) {
						Intent intent = getIntent();
						intent.putExtra("scanProcess", scanProcess);
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			};
		} else {
			if (edited) {
				Intent intent = getIntent();
				intent.putExtra("scanProcess", scanProcess);
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TtsManager ttsManager = TtsManager.InstanceHolder.INSTANCE;
		// Tears down speech only if it was started by this activity. If another screen has since
		// replaced the TtsManager listener, its speech is left alone. Clearing the listener stops
		// onDone from starting the next segment.
		if (ttsListener != null && ttsManager.listener == ttsListener) {
			paused = true;
			reading = false;
			ttsManager.listener = null;
			ttsManager.stopSpeaking();
		}
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ll_hint:
			// The visibility check works because visibility changes only at showAnimator's start
			// and at hideAnimator's end.
			if (photoLayout.getVisibility() == View.VISIBLE) {
				hideAnimator.start();
			} else {
				showAnimator.start();
			}
			break;
		case R.id.ll_lang:
			// The current code is the dialog's only preselected entry; onConfirm reads the first
			// element of the returned list.
			List<String> selectedLanguage = new ArrayList<String>();
			selectedLanguage.add(language);
			LanguageDialog langDialog = new LanguageDialog(OcrResultActivity.this, selectedLanguage, languageNames, languageCodes, getString(R.string.language_title));
			try {
				if (langDialog.dialog != null) {
					langDialog.dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			langDialog.listener = new LanguageDialog.LanguageConfirmListener() {

				@Override
				public void onConfirm(List<String> selectedLanguage) {
					String lan = selectedLanguage.get(0);
					int index = languageCodes.indexOf(lan);
					languageText.setText(languageNames.get(index));

					// 保存默认语言
					AppPrefs.getInstance().putString("KEY_STR_LANGUAGE", lan);

					language = lan;
					// Integer.MAX_VALUE from getRemainingOcrCount means there is no limit. A count
					// of zero or less opens MemberActivity instead of recognizing.
					int remainingOcrCount = AppUtils2.getRemainingOcrCount();
					if (remainingOcrCount != Integer.MAX_VALUE && remainingOcrCount <= 0) {
						Intent intent = new Intent(OcrResultActivity.this, MemberActivity.class);
						intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OCR.name());
						startActivity(intent);
					} else {
						// RecognizeThread's constructor shows the loading dialog on this UI thread
						// before the background work starts.
						new RecognizeThread().start();
					}
				}
			};
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.ll_menu:
			ArrayList<String> tokens = new ArrayList<String>();
			UserProfile profile = CloudApi.getInstance().loadAccount(tokens, false);
			// Sharing is allowed when no account profile loads or when the profile has a valid VIP
			// expiry date. A loaded profile without one is sent to MemberActivity. Copy below uses
			// the same rule.
			if (profile == null || !TextUtils.isEmpty(profile.getValidVipExpireDate())) {
				String stringExtra = contentEdit.getText() != null ? contentEdit.getText().toString() : "";
				startActivity(Intent.createChooser(AppUtils2.createShareTextIntent(stringExtra), getString(R.string.other_select_a_method_for_share)));
			} else {
				Intent intent = new Intent(this, MemberActivity.class);
				intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OCR.name());
				startActivity(intent);
			}
			break;
		case R.id.rl_copy:
			ArrayList<String> tokens2 = new ArrayList<String>();
			UserProfile profile2 = CloudApi.getInstance().loadAccount(tokens2, false);
			if (profile2 == null || !TextUtils.isEmpty(profile2.getValidVipExpireDate())) {
				CompatUtil.copyToClipboard(OcrResultActivity.this, contentEdit.getText().toString());
				ToastUtils.showToast(getString(R.string.translate_copied));
			} else {
				Intent intent = new Intent(this, MemberActivity.class);
				intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OCR.name());
				startActivity(intent);
			}
			break;
		case R.id.rl_translate:
			String stringExtra = "";
			try {
				stringExtra = contentEdit.getText().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The translate screen receives the text and the record. Request code 0 links its
			// RESULT_OK back to onActivityResult.
			if (!TextUtils.isEmpty(stringExtra)) {
				Intent intent = new Intent(this, TranslateActivity.class);
				intent.putExtra("toTranslate", stringExtra);
				intent.putExtra("scanProcess", scanProcess);
				startActivityForResult(intent, 0);
			} else {
				ToastUtils.showToast(getString(R.string.ocrresult_none_for_translate));
			}
			break;
		case R.id.rl_read:
			// Reading requires API 21 or later, no TTS download in progress, and the TTS engine
			// package installed. If the package is missing, the user is offered a download, with
			// progress shown through TtsDownloadCallback.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				ToastUtils.showToast(getString(R.string.ocrresult_system_version_too_small));
				break;
			}
			if (downloading) {
				ToastUtils.showToast(getString(R.string.ocrresult_downloding_tts));
				break;
			}
			boolean sucess = false;
			try {
				getPackageManager().getPackageInfo("com.google.android.tts", 0);
				sucess = true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (!sucess) {
				WarningDialog dialog = new WarningDialog(this, "", getString(R.string.ocrresult_need_to_install_tts), getString(R.string.warning_download_now), getString(R.string.warning_cancel));
				dialog.show();
				dialog.listener = new WarningDialog.ButtonCallback() {

					@Override
					public void onConfirm() {
						String destPath = new File(FileUtil.getDir("app"), "GoogleTextToSpeech.apk").getAbsolutePath();
						NotificationManager manager = (NotificationManager) OcrResultActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
						// On Android 8.0 and later, the channel must exist before a notification
						// can be posted to it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							NotificationChannel notificationChannel = new NotificationChannel("update", "消息推送", NotificationManager.IMPORTANCE_DEFAULT);
							manager.createNotificationChannel(notificationChannel);
						}
						final NotificationCompat.Builder builder = new NotificationCompat.Builder(OcrResultActivity.this.getApplicationContext(), "update");
						builder.setSmallIcon(R.drawable.appicon_small);
						builder.setTicker(OcrResultActivity.this.getString(R.string.notimana_update_ticker));
						builder.setContentTitle(OcrResultActivity.this.getString(R.string.notimana_update_title));
						builder.setContentText(OcrResultActivity.this.getString(R.string.notimana_update_tts_content));
						builder.setNumber(0);
						builder.setAutoCancel(true);
						// The same notification id is reused by TtsDownloadCallback, so progress
						// and completion update this one entry.
						manager.notify(0x00010000, builder.build());
						MediaLoader.getInstance().download(destPath, "https://downloads.example/apk/GoogleTextToSpeech.apk", new TtsDownloadCallback(OcrResultActivity.this, builder, manager));
					}

					@Override
					public void onCancel() {
					}
				};
				break;
			}
			String stringExtra2 = contentEdit.getText().toString();
			if (TextUtils.isEmpty(stringExtra2)) {
				ToastUtils.showToast(getString(R.string.ocrresult_no_text_for_read));
				break;
			}

			// A second press while reading acts as pause. paused stops onDone from starting the
			// next segment, and ttsIndex stays on, or is put back to, the interrupted segment, so
			// the next press resumes there.
			if (reading) {
				paused = true;
				reading = false;
				TtsManager.InstanceHolder.INSTANCE.stopSpeaking();
				readText.setText(R.string.ocrresult_read);
				audioIcon.setImageDrawable(audioIdleDrawable);
				return;
			}
			ttsProgressDialog.show();
			// For CHN_ENG only, line breaks are removed before the text is split.
			if (language.equals("CHN_ENG")) {
				stringExtra2 = stringExtra2.replace("\n", "");
			}
			// Cuts at full-width and ASCII punctuation. For example, "Hi, there." splits into "Hi"
			// and " there". Empty pieces between adjacent marks are skipped in readSegments.
			final String[] segments = stringExtra2.split("[？！。，；（）?!.,;()~]");
			// Resumes from ttsIndex only when the same text is read again and the index is still
			// in range; new text starts at segment 0.
			if (!lastText.equals(stringExtra2) || ttsIndex >= segments.length) {
				ttsIndex = 0;
			}
			lastText = stringExtra2;
			reading = true;
			paused = false;
			readSegments(segments);
			break;
		}
	}

	/**
	 * 是否正常在读
	 */
	private boolean reading = false;
	/** 分段索引 */
	private int ttsIndex = 0;
	/** 是否暂停 */
	private boolean paused = false;
	/** 上一次要朗读的文本 */
	private String lastText = "";

	/**
	 * 使用系统TTS从ttsIndex开始朗读分段文本
	 */
	private void readSegments(final String[] segments) {
		// Each call speaks at most one segment. The loop only moves past empty segments, and it
		// returns once a non-empty segment is handed to the engine, once the end is reached, or
		// when paused. The following segment is started from the listener's onDone.
		while (true) {
			if (ttsIndex < 0 || ttsIndex >= segments.length) {
				ttsProgressDialog.dismiss();
				reading = false;
				readText.setText(R.string.ocrresult_read);
				audioIcon.setImageDrawable(audioIdleDrawable);
				return;
			}
			// Skips an empty piece. If a pause arrived meanwhile, the index is stepped back so
			// resuming starts at the same place.
			if (TextUtils.isEmpty(segments[ttsIndex])) {
				ttsIndex++;
				if (ttsIndex > segments.length - 1) {
					ttsProgressDialog.dismiss();
					reading = false;
					audioIcon.setImageDrawable(audioIdleDrawable);
					readText.setText(R.string.ocrresult_read);
					return;
				}
				if (paused) {
					ttsIndex--;
					return;
				}
			} else {
				// Maps language codes to speech locales. CHN_ENG is read with the Chinese locale,
				// and any code not listed here leaves locale null.
				Locale locale = null;
				if (language.equals("CHN_ENG")) {
					locale = Locale.CHINA;
				} else if (language.equals("CHN")) {
					locale = Locale.CHINA;
				} else if (language.equals("ENG")) {
					locale = Locale.ENGLISH;
				} else if (language.equals("JAP")) {
					locale = Locale.JAPAN;
				} else if (language.equals("KOR")) {
					locale = Locale.KOREA;
				} else if (language.equals("FRE")) {
					locale = Locale.FRENCH;
				} else if (language.equals("SPA")) {
					locale = new Locale("es", "ES");
				} else if (language.equals("POR")) {
					locale = new Locale("pt", "PT");
				} else if (language.equals("GER")) {
					locale = new Locale("de", "DE");
				} else if (language.equals("ITA")) {
					locale = Locale.ITALY;
				} else if (language.equals("RUS")) {
					locale = new Locale("ru", "RU");
				}

				boolean read = true;
				TtsManager ttsManager = TtsManager.InstanceHolder.INSTANCE;
				String text = segments[ttsIndex];
				// If the engine is not ready, initialization starts and this press ends. The user
				// must press read again once the engine is up.
				if (!ttsManager.ready) {
					ttsManager.initTts();
					AppLogger.logException(AppLogger.errorTag, "正在初始化", null);
					ToastUtils.showToast(MyApplication.getInstance().getString(R.string.ocrresult_tts_initting));
					read = false;
				} else {
					int result = ttsManager.tts.setLanguage(locale);
					// Missing voice data or an unsupported locale ends reading with a toast.
					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						AppLogger.logException(AppLogger.errorTag, "locale:" + locale + ",result:" + result, null);
						ToastUtils.showToast(MyApplication.getInstance().getString(R.string.ocrresult_tts_not_support));
						read = false;
					} else {
						// Speech already in progress is stopped first, and QUEUE_FLUSH drops
						// anything pending. The four-argument speak used from API 21 passes the
						// same utterance id for every segment.
						ttsManager.stopSpeaking();
						if (ttsManager.tts == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ttsManager.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "1") : ttsManager.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null)) != TextToSpeech.SUCCESS) {
							read = false;
						}
					}
				}
				if (!read) {
					ttsProgressDialog.dismiss();

					reading = false;
					audioIcon.setImageDrawable(audioIdleDrawable);
					readText.setText(R.string.ocrresult_read);
					return;
				}
				// A new listener is installed for each segment. ttsListener keeps the latest one,
				// so onDestroy can tell whether TtsManager still points to this activity.
				TtsManager.InstanceHolder.INSTANCE.listener = ttsListener = new UtteranceProgressListener() {

					@Override
					public void onStart(String utteranceId) {
						ttsProgressDialog.dismiss();
						// These callbacks may arrive off the UI thread, so the icon and label
						// change goes through the handler.
						handler.sendEmptyMessage(ResultHandler.TTSISREADLY);
					}

					@Override
					public void onDone(String utteranceId) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// ttsIndex and the views are updated on the UI thread. Reaching
								// past the last segment resets the button to its idle state.
								ttsIndex++;
								if (ttsIndex > segments.length - 1) {
									reading = false;
									audioIcon.setImageDrawable(audioIdleDrawable);
									readText.setText(R.string.ocrresult_read);
								} else if (!paused) {
									readSegments(segments);
								} else {// 暂停朗读
									ttsIndex--;
								}
							}
						});
					}

					@Override
					public void onError(String utteranceId) {
						reading = false;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ttsProgressDialog.dismiss();
								audioIcon.setImageDrawable(audioIdleDrawable);
								readText.setText(R.string.ocrresult_read);
								ToastUtils.showToast(getString(R.string.ocrresult_downloading_voices));
							}
						});
					}
				};
				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After translation, only the record's uploadTag is reloaded from the database. Other
		// in-memory changes, such as recognized text not yet saved, are kept.
		if (requestCode == 0 && resultCode == RESULT_OK) {// 翻译完成
			ScanDatabase db = new ScanDatabase(this);
			db.open();
			ScanProcess process = db.getProcess(scanProcess.id);
			scanProcess.uploadTag = process.uploadTag;
			db.close();
		}
	}

	/**
	 * Holds the activity weakly, so a queued message does not keep a finished activity alive.
	 * Messages are dropped once the activity is destroyed.
	 */
	public static final class ResultHandler extends Handler {

		private WeakReference<OcrResultActivity> activityRef;

		ResultHandler(OcrResultActivity activity) {
			// The no-argument Handler binds to the looper of the creating thread. It is created in
			// onCreate, so every message is handled on the main thread.
			super();
			activityRef = new WeakReference<OcrResultActivity>(activity);
		}

		private static final int RECODEFINISHED = 0;
		private static final int RECODTTSERROR = 1;
		private static final int TTSISREADLY = 2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final OcrResultActivity activity = activityRef.get();
			if (CompatUtil.isActivityDestroyed(activity)) {
				return;
			}

			switch (msg.what) {
			// Puts the recognized text and the language used into the editor and the in-memory
			// record; the database is not written here.
			case RECODEFINISHED: {
				activity.ttsLoadingDialog.hide();
				final String contentText = (String) msg.obj;
				activity.contentEdit.setText(contentText);

				activity.scanProcess.setOcr(contentText, activity.language);
			}
				break;
			case RECODTTSERROR: {
				activity.ttsLoadingDialog.hide();
				final String errorText = (String) msg.obj;
				WarningDialog dialog = new WarningDialog(activity, "", errorText, activity.getString(R.string.warning_i_know), "");
				dialog.show();
			}
				break;
			// Starts a looping three-frame icon at 300 ms per frame and switches the label to
			// pause.
			case TTSISREADLY:
				if (activity.audioAnimation == null) {
					AnimationDrawable animationDrawable = new AnimationDrawable();
					animationDrawable.addFrame(activity.getResources().getDrawable(R.drawable.ocrresult_audio_one), 300);
					animationDrawable.addFrame(activity.getResources().getDrawable(R.drawable.ocrresult_audio_two), 300);
					animationDrawable.addFrame(activity.getResources().getDrawable(R.drawable.ocrresult_audio_three), 300);
					animationDrawable.setOneShot(false);
					activity.audioAnimation = animationDrawable;
				}
				activity.audioIcon.setImageDrawable(activity.audioAnimation);
				if (activity.audioAnimation != null && !activity.audioAnimation.isRunning()) {
					activity.audioAnimation.start();
				}
				activity.readText.setText(R.string.ocrresult_pause);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Constructed on the UI thread, so its constructor can show the loading dialog. run() calls
	 * the cloud API off the main thread and reports back through handler.
	 */
	final class RecognizeThread extends Thread {

		public RecognizeThread() {
			super();
			ttsLoadingDialog.show();
		}

		@Override
		public void run() {
			super.run();
			// The quota is checked once per activity: the first run stores it in remainingCount,
			// and later runs skip the check. Zero or below opens MemberActivity and closes this
			// screen.
			if (remainingCount == -1) {
				remainingCount = AppUtils2.getRemainingOcrCount();
				if (remainingCount <= 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ttsLoadingDialog.hide();
							Intent intent = new Intent(OcrResultActivity.this, MemberActivity.class);
							intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.OCR.name());
							startActivity(intent);
							finish();
						}
					});
					return;
				}
			}

			Message message = handler.obtainMessage();
			try {
				String result = "";
				// The handWrite code selects handwriting recognition; any other code is passed as
				// the language for general text recognition.
				if (language.equals("handWrite")) {
					result = CloudApi.getInstance().recognizeHandwriting(scanProcess.id, imagePath);
				} else {
					result = CloudApi.getInstance().recognizeGeneralText(scanProcess.id, imagePath, language);
				}
				// edited is set before the message is sent, so onBackPressed already sees it by
				// the time the result reaches the editor.
				edited = true;
				message.what = ResultHandler.RECODEFINISHED;
				message.obj = result;
			} catch (AppException e) {
				e.printStackTrace();

				message.what = ResultHandler.RECODTTSERROR;
				message.obj = e.getMessage();
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Set by TtsDownloadCallback while progress arrives and cleared on success or failure. While
	 * it is true, the read button only shows a toast.
	 */
	boolean downloading = false;
}
