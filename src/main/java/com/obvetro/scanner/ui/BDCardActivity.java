/*
 * Shows a card photo with its recognized text, lets the user edit or share the text, and asks
 * before leaving whether to keep any edits. onCreate checks the intent extras and loads the scan
 * record from ScanDatabase. It then builds the views and starts RecognizeThread, which calls
 * CloudApi off the UI thread and posts either text (what 0) or an error message (what 1) to
 * CardResultHandler. The handler fills the edit box and the record's extension field, and
 * onBackPressed later compares that field with the edit box to decide whether to prompt for
 * saving. Tapping the hint bar runs one of two ValueAnimators that push the result area down to
 * reveal the photo or pull it back up.
 */
package com.obvetro.scanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.CardResult;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.zoom.PhotoScale;
import com.obvetro.scanner.widget.zoom.PhotoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 卡片识别页面
 */
public class BDCardActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra holding a CardResult.CardKind constant name; onCreate resolves it with valueOf
	 * and closes the page when the name is missing or unknown.
	 */
	public static final String enumTypeExtraKey = BDCardActivity.class.getName() + ".EXTRA_ENUM_TYPE";
	private LoadingDialog loadingDialog;//加载动画框
	private CardResultHandler resultHandler;//消息Handler
	/**
	 * Record loaded by cardId; its extension field holds the recognized text and is the baseline
	 * onBackPressed compares the edit box against.
	 */
	private ScanProcess scanRecord;
	private CardResult.CardKind cardType;
	private String imagePath;//图片地址
	/**
	 * Database id of the record; -1, the default when the extra is absent, makes onCreate finish.
	 */
	private int cardId;

	private RelativeLayout titleLayout;//标题栏布局
	private LinearLayout hintLayout;//提示区域布局
	private LinearLayout contentLayout;//结果区域布局
	private EditText contentEdit;//结果编辑框
	private RelativeLayout photoLayout;//图片预览区域布局
	/**
	 * Set to true only by a successful recognition in this session, and it alone decides whether
	 * leaving reports RESULT_OK.
	 */
	private boolean resultChanged;//结果是否发生了变化
	/**
	 * Used both as the photo area height and as the top margin the result area slides to when
	 * expanded.
	 */
	private int photoHeight = DeviceUtils.dpToPx(200);//展开时图片显示的高度
	private ValueAnimator expandAnimator;//展开动画
	private ValueAnimator collapseAnimator;//收起动画

	/**
	 * 结果处理Handler
	 */
	public static final class CardResultHandler extends Handler {
		/**
		 * Weak reference so a pending message does not keep a closed activity alive; handleMessage
		 * drops messages once the activity is gone or destroyed.
		 */
		private WeakReference<BDCardActivity> activityRef;

		private CardResultHandler(BDCardActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			BDCardActivity activityInner = activityRef.get();
			if (CompatUtil.isActivityDestroyed(activityInner)) return;
			switch (msg.what) {
				case 0: {// 识别正确，显示结果
					activityInner.loadingDialog.hide();
					String text = (String) msg.obj;
					activityInner.contentEdit.setText(text);
					// Makes the new text the baseline, so leaving without edits finishes with no
					// save prompt.
					activityInner.scanRecord.extension = text;
					break;
				}
				case 1: {// 识别异常
					activityInner.loadingDialog.hide();
					String errMsg = (String) msg.obj;
					WarningDialog warningDialog = new WarningDialog(activityInner, "", errMsg,
							activityInner.getString(R.string.warning_i_know), "");
					warningDialog.show();
					break;
				}
			}
		}
	}

	/**
	 * 识别图片上的文字，并且填充
	 */
	final class RecognizeThread extends Thread {
		/**
		 * The constructor runs on the caller's thread, the UI thread here, so the dialog is shown
		 * before the background work starts.
		 */
		public RecognizeThread() {
			loadingDialog.show();
		}

		@Override
		public final void run() {
			super.run();
			// Obtaining the message from resultHandler targets it at that handler, so sendMessage
			// needs no further setup.
			Message msg = resultHandler.obtainMessage();
			try {
				// Blocking call kept off the UI thread; an AppException becomes an error message
				// sent as what 1.
				String recognizeText = CloudApi.getInstance().recognizeCard(cardType, imagePath, scanRecord);
				// Set before the message is sent, so the flag is already true when the text
				// appears.
				resultChanged = true;
				msg.what = 0;
				msg.obj = recognizeText;
			} catch (AppException e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = e.getMessage();
			}
			resultHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bd_card);
		Intent intent = getIntent();
		cardId = intent.getIntExtra("EXTRA_INT_ID", -1);
		imagePath = intent.getStringExtra("EXTRA_STR_PATH");
		String cardTyeString = intent.getStringExtra(enumTypeExtraKey);
		try {
			// valueOf throws on a null or unknown name; the exception is swallowed and cardType
			// stays null, which the check below catches.
			cardType = CardResult.CardKind.valueOf(cardTyeString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Finishes if the id is absent, the image path does not resolve through
		// DrawableUtil.getImagePath, or the card type is unknown.
		if (cardId == -1 || TextUtils.isEmpty(DrawableUtil.getImagePath(imagePath)) || cardType == null) {//参数格式有问题
			finish();
			return;
		}

		// The database is opened only for this read and closed at once; a missing record also
		// closes the page.
		ScanDatabase scanDatabase = new ScanDatabase(this);
		scanDatabase.open();
		scanRecord = scanDatabase.getScanProcess(cardId);
		scanDatabase.close();
		if (scanRecord == null) {
			finish();
			return;
		}
		loadingDialog = new LoadingDialog(this, false, false);//加载动画框
		resultHandler = new CardResultHandler(this);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);//标题栏布局
		// A 35 dp bar is used when the status bar color could be set, otherwise 50 dp.
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35);
		} else {
			titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}
		TextView title = (TextView) findViewById(R.id.tv_title);//标题
		//返回按钮
		LinearLayout back = (LinearLayout) findViewById(R.id.ll_back);
		back.setOnClickListener(this);
		ImageView imgBack = (ImageView) findViewById(R.id.iv_back);
		//分享按钮
		LinearLayout share = (LinearLayout) findViewById(R.id.ll_menu);
		share.setOnClickListener(this);
		ImageView imgShare = (ImageView) findViewById(R.id.iv_menu);
		imgShare.setImageDrawable(DrawableUtil.createStateDrawable(Color.WHITE, 0x88FFFFFF, R.drawable.complete_share,
				R.drawable.complete_share, android.R.attr.state_pressed));
		AppUtils2.applyToolbarStyle(titleLayout, title, imgBack);
		hintLayout = (LinearLayout) findViewById(R.id.ll_hint);//提示区域布局
		hintLayout.setOnClickListener(this);//点击提示区域
		TextView hintText = (TextView) findViewById(R.id.tv_hint);//提示文字
		ImageView hintImg = (ImageView) findViewById(R.id.iv_hint);//提示图标

		PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
		photoView.zoomEnabled = true;
		photoView.setScaleType(PhotoScale.ScaleMode.FIT_WIDTH);
		int screenWidth = DeviceUtils.getScreenWidth();
		Bitmap bitmap = DrawableUtil.decodeBitmap(imagePath);//图片
		android.view.ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
		layoutParams.width = screenWidth;
		// The box is screen width by photoHeight; FIT_WIDTH scaling fits the image into it, and
		// zoom lets the user inspect details.
		layoutParams.height = photoHeight;
		photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));  //加载原图到PhotoView里面

		photoLayout = (RelativeLayout) findViewById(R.id.rl_photoView);//图片预览布局
		photoLayout.getLayoutParams().height = photoHeight;
		photoLayout.setVisibility(View.GONE);//一开始是隐藏的
		//点击提示区域按钮，旋转动画
		RotateAnimation rotateTo180 = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateTo180.setDuration(200);
		rotateTo180.setRepeatCount(0);
		// setFillAfter keeps the arrow at its end angle, so the pair works as a toggle: 0 to 180
		// on expand, then back to 0 on collapse.
		rotateTo180.setFillAfter(true);
		RotateAnimation rotateTo0 = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateTo0.setDuration(200);
		rotateTo0.setRepeatCount(0);
		rotateTo0.setFillAfter(true);
		// ofFloat(1) gives a single value, so only getAnimatedFraction (0 to 1 over 200 ms) is
		// used. The top margin is fraction × photoHeight; with photoHeight 600 px, halfway gives
		// 300 px.
		expandAnimator = ValueAnimator.ofFloat(1);
		expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {// 展开时，各部分版面布局变化
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float currentFraction = animation.getAnimatedFraction();
				// contentLayout is assigned later in onCreate; these callbacks only run after a
				// tap, by which time it is set.
				RelativeLayout.LayoutParams resultLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				resultLayoutParams.topMargin = (int) (currentFraction * photoHeight);
				contentLayout.setLayoutParams(resultLayoutParams);

			}
		});
		expandAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				//提示图标旋转动画
				hintImg.startAnimation(rotateTo180);
				//图片预览框展开
				photoLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				//结果区域跟在图片预览区域后面
				RelativeLayout.LayoutParams resultLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				// Sets the final margin explicitly rather than relying on the last update frame.
				resultLayoutParams.topMargin = photoHeight;
				contentLayout.setLayoutParams(resultLayoutParams);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		expandAnimator.setDuration(200);

		collapseAnimator = ValueAnimator.ofFloat(1);
		collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//合拢动画
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float currentFraction = animation.getAnimatedFraction();
				RelativeLayout.LayoutParams resultLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				// Mirrors the expand formula, with the margin going from photoHeight down to 0;
				// 600 px at fraction 0.25 gives 450 px.
				resultLayoutParams.topMargin = (int) (photoHeight * (1.0f - currentFraction));
				contentLayout.setLayoutParams(resultLayoutParams);
			}
		});
		collapseAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				//提示图标反方向旋转
				hintImg.startAnimation(rotateTo0);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The photo is hidden only after the result area has slid back, so it stays
				// visible under the moving area during the animation.
				photoLayout.setVisibility(View.GONE);
				RelativeLayout.LayoutParams resultLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
				resultLayoutParams.topMargin = 0;
				contentLayout.setLayoutParams(resultLayoutParams);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		collapseAnimator.setDuration(200);
		//结果区域
		contentLayout = (LinearLayout) findViewById(R.id.ll_content);//结果布局
		contentEdit = (EditText) findViewById(R.id.et_content);//结果编辑框
		// Text selection in the result box is enabled only for VIP users.
		AppUtils2.setSelectionDisabled(contentEdit, !AppUtils2.isVipUser());
		String content = scanRecord.extension;//已有的识别结果
		// When an earlier result exists, it is shown first. Recognition reruns only through the
		// dialog's onCancel callback, while onConfirm keeps the stored text.
		if (!TextUtils.isEmpty(content)) {// 已有结果，询问是否重新识别
			contentEdit.setText(content);
			final WarningDialog warningDialog = new WarningDialog(this, "",
					getString(R.string.warning_ocr_again), getString(R.string.warning_cancel),
					getString(R.string.warning_ok));
			warningDialog.show();
			warningDialog.listener = new WarningDialog.ButtonCallback() {
				@Override
				public void onCancel() {
					new RecognizeThread().start();
				}

				@Override
				public void onConfirm() {

				}
			};
		} else {// 开始识别
			new RecognizeThread().start();
		}
		//键盘收起时，显示标题栏
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_parent);
		layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// Full screen height is taken as the visible bottom when no keyboard is shown.
			private int noKeyboard = DeviceUtils.getScreenHeight();

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oBLeft, int oBTop,
									   int oBRight, int oBBottom) {
				Rect rect = new Rect();
				layout.getWindowVisibleDisplayFrame(rect);
				// A visible frame bottom equal to that height means there is no keyboard, so the
				// title is shown. A smaller bottom means the keyboard covers part of the window,
				// so the title is hidden after 500 ms.
				if (rect.bottom == noKeyboard) {
					titleLayout.setVisibility(View.VISIBLE);
				} else if (rect.bottom < noKeyboard) {
					titleLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							titleLayout.setVisibility(View.GONE);
						}
					}, 500);
				}
			}
		});

		// Hint text is 13 sp on xxhdpi screens and 14 sp otherwise.
		int paddingVal = DeviceUtils.isXxhdpi() ? 13 : 14;
		hintText.setTextSize(paddingVal);
	}

	@Override
	public void onBackPressed() {
		//判断是否有改动
		String originStr = scanRecord.extension;//记录里的识别结果
		// Null and empty both become "", so a record with no text and an empty box count as
		// unchanged.
		if (TextUtils.isEmpty(originStr)) {
			originStr = "";
		}
		String curContentStr;//界面上的编辑框文字
		if (contentEdit.getText() != null) {
			curContentStr = contentEdit.getText().toString();
		} else {
			curContentStr = "";
		}
		if (originStr.equals(curContentStr)) {//没有改变
			// RESULT_OK tells the caller a new recognition happened, even when nothing is saved
			// here.
			if (resultChanged) setResult(RESULT_OK);
			finish();
		} else {//提示是否保存
			WarningDialog warningDialog = new WarningDialog(this, "", //提示文本
					getString(R.string.warning_save_edit), getString(R.string.warning_ok),
					getString(R.string.warning_cancel));
			warningDialog.show();
			warningDialog.listener = new WarningDialog.ButtonCallback() {
				@Override
				public void onCancel() {
					if (resultChanged) setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onConfirm() {
					// Only this path writes to the database: the record's extension takes the
					// box's text before updateScanProcess.
					ScanDatabase scanDatabase = new ScanDatabase(MyApplication.getInstance());
					scanDatabase.open();
					scanRecord.extension = contentEdit.getText().toString();//修改结果
					scanDatabase.updateScanProcess(scanRecord);
					scanDatabase.close();
					if (resultChanged) setResult(RESULT_OK);
					finish();
				}
			};
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back://返回时跟返回键一样
				onBackPressed();
				break;
			case R.id.ll_hint://点击提示区域，有展开和收起两种动画
				// Visibility of photoLayout serves as the expanded state: expand sets it VISIBLE
				// at start, and collapse sets it GONE at the end.
				if (photoLayout.getVisibility() == View.VISIBLE) {//当前展开了
					collapseAnimator.start();
				} else {
					expandAnimator.start();
				}
				break;
			case R.id.ll_menu:// 点击分享，不是vip，跳转到会员页
				ArrayList<String> subscribedAppIds = new ArrayList<>();
				// Only a loaded profile whose valid VIP expiry date is empty goes to the
				// membership page, tagged with CARDRECOGNITION as its source. Any other case, a
				// null profile included, shares the edit box text through a chooser.
				UserProfile userProfile = CloudApi.getInstance().loadAccount(subscribedAppIds,
						false);
				if (userProfile != null && TextUtils.isEmpty(userProfile.getValidVipExpireDate())) {
					Intent intent = new Intent(this, MemberActivity.class);
					intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.CARDRECOGNITION.name());
					startActivity(intent);
				} else {
					String str;
					if (contentEdit.getText() == null) {
						str = "";
					} else {
						str = contentEdit.getText().toString();
					}
					Intent shareIntent = AppUtils2.createShareTextIntent(str);
					Intent chooseIntent = Intent.createChooser(shareIntent, getString(//选择一个应用进行分享
							R.string.other_select_a_method_for_share));
					startActivity(chooseIntent);
				}
				break;
			default:
				break;
		}
	}
}
