/*
 * Builds an ID photo from a portrait by chaining several screens and worker threads. A picked or
 * captured picture is cropped to the chosen size's aspect ratio and uploaded for body
 * segmentation. The returned score map and person crop are saved as files whose paths go into
 * AppPrefs, and IdPhotoThread then beautifies the crop and composes it over the chosen background
 * colour with native OpenCV code. A second mode, "change background", recolours a whole album
 * image in BeautyBgThread instead. Worker threads report through ActivityHandler (what 0–3) or
 * runOnUiThread, and whichever of resultBitmap and changedBgBitmap is shown recycles the other, so
 * save and share write the one that exists.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.IdPhotoType;
import com.obvetro.scanner.model.ImageItem;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.OCVUtil;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.CompleteDialog;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.SizeDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBeautyFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class IDPhotoActivity extends BaseActivity implements View.OnClickListener {
	private LoadingDialog loadingDialog;
	private TextView sizeNameView;
	private TextView sizeValueView;

	/**
	 * Size spec index from the intent or SizeDialog: 1 and 2 pick their own pixel sizes in
	 * getSpecWidth/getSpecHeight, and any other value falls back to 500x700.
	 */
	private int photoType;

	private ImageView photoView;
	/**
	 * Output file handed to the camera app; kept in the "saveFile" state key so request code 1 can
	 * still find it after the activity is recreated.
	 */
	private String savePath;

	/**
	 * Receives the worker threads' result messages on the UI thread.
	 */
	private ActivityHandler handler;

	private Button selectButton;
	private Button changeBgButton;
	private Button saveButton;

	private LinearLayout menuLayout;

	private RelativeLayout redLayout;
	private RelativeLayout blueLayout;
	private RelativeLayout whiteLayout;

	/**
	 * Background colour choice: 0 red, 1 blue, 2 white; the threads map any other value to white
	 * as well.
	 */
	private int selectedColorIndex = 0;
	private ScaleAnimation scaleAnimation;
	/**
	 * Non-null means change-background mode is active: the size button is ignored and colour taps
	 * rerun BeautyBgThread instead of IdPhotoThread.
	 */
	private Bitmap changedBgBitmap;
	/**
	 * Album image used in change-background mode; kept so a later colour tap can recolour the same
	 * source.
	 */
	private String sourcePath;
	/**
	 * Composed ID photo; written from IdPhotoThread's worker thread and recycled when
	 * change-background output replaces it.
	 */
	private Bitmap resultBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idphoto);
		// Restores the camera output path when the activity is recreated.
		if ( savedInstanceState != null ) {
			savePath = savedInstanceState.getString("saveFile");
		}

		loadingDialog = new LoadingDialog(this, true, true);

		handler = new ActivityHandler(this);

		Intent intent = getIntent();
		// Without the extra, the default spec 0 gives the 500x700 size.
		photoType = intent.getIntExtra("EXTRA_INT_TYPE", 0);

		RelativeLayout titleView = (RelativeLayout) findViewById(R.id.rl_title); // 标题
		boolean isSetStatusBar = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
		ViewGroup.LayoutParams layoutParams1 = titleView.getLayoutParams();
		// When the status bar was tinted, the title bar is made 35dp tall instead of 50dp.
		if (isSetStatusBar) {
			layoutParams1.height = DeviceUtils.dpToPx(35);
		}
		else {
			layoutParams1.height = DeviceUtils.dpToPx(50);
		}
		TextView title = (TextView) findViewById(R.id.tv_title); // 标题

		LinearLayout backButton = (LinearLayout) findViewById(R.id.ll_back); // 返回
		backButton.setOnClickListener(this);
		ImageView backImage = (ImageView) findViewById(R.id.iv_back);

		LinearLayout shareButton = (LinearLayout) findViewById(R.id.ll_share); // 分享
		shareButton.setOnClickListener(this);
		ImageView shareImage = (ImageView) findViewById(R.id.iv_share);
		StateListDrawable shareDrawable = DrawableUtil.createImageSelector(0xFFFFFFFF, 0x88FFFFFF, R.drawable.handle_share, R.drawable.handle_share, android.R.attr.state_pressed);
		shareImage.setImageDrawable(shareDrawable);

		LinearLayout detailButton = (LinearLayout) findViewById(R.id.ll_detail); // 说明
		detailButton.setOnClickListener(this);
		ImageView moreImage = (ImageView) findViewById(R.id.iv_detail);
		shareDrawable = DrawableUtil.createImageSelector(0xFFFFFFFF, 0x88FFFFFF, R.drawable.bdcrop_detail, R.drawable.bdcrop_detail, android.R.attr.state_pressed);
		moreImage.setImageDrawable(shareDrawable);

		AppUtils2.applyToolbarStyle(titleView, title, backImage);


		LinearLayout sizeButton = (LinearLayout) findViewById(R.id.ll_size); // 大小规格
		sizeButton.setOnClickListener(this);
		sizeNameView = (TextView) findViewById(R.id.tv_sizeName);
		sizeValueView = (TextView) findViewById(R.id.tv_sizeValue);

		// The size labels are filled from the spec object built for the current photoType.
		IdPhotoType type = new IdPhotoType(photoType);
		sizeNameView.setText(type.name);
		sizeValueView.setText(type.value);

		// Right after this view is found, an IdPhotoThread is started that rebuilds the photo from
		// the cut and score-map paths saved by an earlier run; if none are saved it only hides the
		// loading dialog.
		photoView = (ImageView) findViewById(R.id.iv_pic);

		// 用已保存的人像和scoremap生成证件照
		new IdPhotoThread().start();
		// 选择头像
		selectButton = (Button) findViewById(R.id.btn_select);
		selectButton.setOnClickListener(this);
		int color = ThemeColors.getThemeColor();
		int radius = DeviceUtils.dpToPx(20);
		Drawable drawable = DrawableUtil.createColorSelector(color, ThemeColors.withAlpha(color, 0.5f), new float[]{ radius }, android.R.attr.state_pressed);
		CompatUtil.setViewBackground(selectButton, drawable);
		// 更改背景
		changeBgButton = (Button) findViewById(R.id.btn_changeBg);
		changeBgButton.setOnClickListener(this);
		color = ThemeColors.getThemeColor();
		radius = DeviceUtils.dpToPx(20);
		drawable = DrawableUtil.createColorSelector(color, ThemeColors.withAlpha(color, 0.5f), new float[]{ radius }, android.R.attr.state_pressed);
		CompatUtil.setViewBackground(changeBgButton, drawable);
		// 保存
		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
		drawable = DrawableUtil.createColorSelector(color, ThemeColors.withAlpha(color, 0.5f), new float[]{ radius }, android.R.attr.state_pressed);
		CompatUtil.setViewBackground(saveButton, drawable);
		// Save and the colour menu stay hidden until the first photo is produced; the threads
		// reveal them on success.
		saveButton.setVisibility(View.GONE);

		menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
		menuLayout.setVisibility(View.GONE);

		TextView selectColorTextView = (TextView) findViewById(R.id.tv_selectColor);

		View v_red = findViewById(R.id.v_red);
		View v_blue = findViewById(R.id.v_blue);
		View v_white = findViewById(R.id.v_white);

		drawable = DrawableUtil.createColorDrawable(0xFFFD0100);
		CompatUtil.setViewBackground(v_red, drawable);
		drawable = DrawableUtil.createColorDrawable(0xFF0071BC);
		CompatUtil.setViewBackground(v_blue, drawable);
		drawable = DrawableUtil.createColorDrawable(Color.WHITE);
		CompatUtil.setViewBackground(v_white, drawable);

		redLayout = (RelativeLayout) findViewById(R.id.rl_red);
		blueLayout = (RelativeLayout) findViewById(R.id.rl_blue);
		whiteLayout = (RelativeLayout) findViewById(R.id.rl_white);

		// One border drawable instance is shared as the background of all three swatch layouts.
		GradientDrawable gradientDrawable = DrawableUtil.createBorderDrawable(0x00FFFFFF, 0x44000000, DeviceUtils.dpToPx(1));
		CompatUtil.setViewBackground(redLayout, gradientDrawable);
		CompatUtil.setViewBackground(blueLayout, gradientDrawable);
		CompatUtil.setViewBackground(whiteLayout, gradientDrawable);

		// Only the initial selection state is set here; later colour taps signal the choice with
		// the scale animation instead.
		v_red.setSelected(selectedColorIndex == 0);
		v_blue.setSelected(selectedColorIndex == 1);
		v_white.setSelected(selectedColorIndex == 2);

		v_red.setOnClickListener(this);
		v_blue.setOnClickListener(this);
		v_white.setOnClickListener(this);

		// Grows a swatch from half to full size around its centre; fillAfter keeps the tapped
		// swatch at its end state until another tap clears it.
		scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(200);
		scaleAnimation.setRepeatCount(0);
		scaleAnimation.setFillAfter(true);

		// Denser xxhdpi screens get 13sp text, the rest 14sp.
		boolean isXxhdpi = DeviceUtils.isXxhdpi();
		sizeNameView.setTextSize(isXxhdpi ? 13 : 14);
		sizeValueView.setTextSize(isXxhdpi ? 13 : 14);
		selectButton.setTextSize(isXxhdpi ? 13 : 14);
		changeBgButton.setTextSize(isXxhdpi ? 13 : 14);
		saveButton.setTextSize(isXxhdpi ? 13 : 14);
		selectColorTextView.setTextSize(isXxhdpi ? 13 : 14);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				onBackPressed();
				break;
			case R.id.ll_detail:
				new WarningDialog(this, "", getString(R.string.guide_idphoto_desc), getString(R.string.warning_i_know), "").show();
				break;
			case R.id.ll_size: {
				// A size change only applies to the segmented ID photo, so it is ignored while a
				// recoloured album image is shown.
				if ( changedBgBitmap != null ) {
					return;
				}
				final SizeDialog dialog = new SizeDialog(this);
				try {
					if (dialog.dialog != null) {
						dialog.dialog.show();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				// Picking a size updates the spec and labels, then regenerates the photo at the
				// new aspect ratio from the same saved cut.
				dialog.listener = new SizeDialog.SizeSelectListener() {
					@Override
					public void onSelect(IdPhotoType type) {
						IDPhotoActivity.this.photoType = type.type;
						IDPhotoActivity.this.sizeNameView.setText(type.name);
						IDPhotoActivity.this.sizeValueView.setText(type.value);
						new IdPhotoThread().start();
					}
				};
				break;
			}
			case R.id.btn_save:
			case R.id.ll_share:
				// Share goes straight to saveOrShare; save first asks for storage permissions
				// under request code 4, which onActivityResult and onRequestPermissionsResult
				// route back to PermissionHelper.
				if (v.getId() == R.id.ll_share) {
					saveOrShare(v);
				}
				else {
					final String[] permissions = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
					PermissionHelper.requestPermissions(this, 4, new Runnable() {
						@Override
						public void run() {
							saveOrShare(v);
						}
					}, null, permissions);
				}
				break;
			case R.id.btn_select: {
				// Menu labels are string resource ids; the listener matches the clicked id, so
				// only the album and camera entries start anything.
				List<Integer> names = new ArrayList<>();
				names.add(R.string.complete_takepic);
				names.add(R.string.complete_album);
				names.add(R.string.warning_cancel);
				List<Integer> images = new ArrayList<>();
				images.add(R.drawable.complete_camera);
				images.add(R.drawable.share_photo);

				CompleteDialog completeDialog = new CompleteDialog(this, names, images);
				completeDialog.show();
				completeDialog.listener = new CompleteDialog.MenuItemClickListener() {
					@Override
					public void onItemClick(int resId) {
						switch (resId){
							case R.string.complete_album: {
								Intent intent = new Intent(IDPhotoActivity.this, AlbumActivity.class);
								intent.putExtra("selectCount", 0);
								// Request code 0: album result is cropped in onActivityResult.
								startActivityForResult(intent, 0);
								break;
							}
							case R.string.complete_takepic: {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes into a timestamp-named file in the "pic"
								// directory.
								File file = new File(FileUtil.getDirectory("pic"), System.currentTimeMillis() + ".jpg");
								if (Build.VERSION.SDK_INT >= 24) {
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									Uri uri = FileProvider.getUriForFile(IDPhotoActivity.this, getPackageName() + ".fileProvider", file);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								}
								else {
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
								}
								// Remembered so request code 1 can locate the captured image,
								// which is not returned in the result intent.
								savePath = file.getAbsolutePath();
								startActivityForResult(intent, 1);
								break;
							}
						}
					}
				};
				break;
			}
			case R.id.v_blue: {
				// Each colour tap stores its index, clears the other two swatch animations,
				// animates its own swatch, then reruns whichever pipeline is active so the new
				// colour is applied.
				selectedColorIndex = 1;
				redLayout.clearAnimation();
				whiteLayout.clearAnimation();
				blueLayout.startAnimation(scaleAnimation);
				if ( changedBgBitmap != null ) {
					new BeautyBgThread(sourcePath).start();
				}
				else {
					new IdPhotoThread().start();
				}
				break;
			}
			case R.id.v_red: {
				selectedColorIndex = 0;
				blueLayout.clearAnimation();
				whiteLayout.clearAnimation();
				redLayout.startAnimation(scaleAnimation);
				if ( changedBgBitmap != null ) {
					new BeautyBgThread(sourcePath).start();
				}
				else {
					new IdPhotoThread().start();
				}
				break;
			}
			case R.id.v_white: {
				selectedColorIndex = 2;
				blueLayout.clearAnimation();
				redLayout.clearAnimation();
				whiteLayout.startAnimation(scaleAnimation);
				if ( changedBgBitmap != null ) {
					new BeautyBgThread(sourcePath).start();
				}
				else {
					new IdPhotoThread().start();
				}
				break;
			}
			case R.id.btn_changeBg:
				Intent intent = new Intent(this, AlbumActivity.class);
				intent.putExtra("selectCount", 0);
				// Request code 3 marks an album pick for change-background mode.
				startActivityForResult(intent, 3);
				break;
		}
	}

	private void saveOrShare(View v) {
		// Nothing has been produced yet, so the user is told to select a portrait.
		if ( resultBitmap == null && changedBgBitmap == null ) {
			ToastUtils.showToast(getString(R.string.customtoast_select_potrait));
			return;
		}
		// The ID photo wins when both exist, though the threads normally keep only one of them
		// alive.
		Bitmap bitmap = resultBitmap != null ? resultBitmap : changedBgBitmap;
		// Without the feature allowed, the member screen opens with the ID-photo feature name as
		// the order source and nothing is written.
		if (!AppUtils2.isAdAllowed("ADR_IDPHOTO_IS_VIP")) {
			Intent intent = new Intent(this, MemberActivity.class).putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.IDPHOTO.name());
			startActivity(intent);
			return;
		}
		// Written into the temporary ".idphoto" directory, which onBackPressed deletes.
		File file = new File(FileUtil.getDirectory(".idphoto"), System.currentTimeMillis() + ".jpg");
		FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, bitmap, file.getAbsolutePath());
		if (v.getId() == R.id.ll_share) {
			Intent intent = AppUtils2.createShareImageIntent(file);
			startActivity(Intent.createChooser(intent, getString(R.string.other_select_a_method_for_share)));
		}
		else {
			// Saving copies the temporary file into the album directory under a new timestamp name
			// and then tells the media scanner about it.
			String srcFilePath = file.getAbsolutePath();
			String destFilePath = new File(FileUtil.getAlbumDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
			FileUtil.copyFile(srcFilePath, destFilePath);
			// API 19+ scans the single new file; older versions broadcast a media-mounted event
			// for the whole external storage.
			if (Build.VERSION.SDK_INT >= 19) {
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(new File(destFilePath)));
				sendBroadcast(scanIntent);
			}
			else {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}
			ToastUtils.showToast(getString(R.string.customtoast_save_suc));
		}
	}

	@Override
	public void onBackPressed() {
		// Removes the temporary crop and share files before leaving, and recycles the ID photo
		// bitmap.
		FileUtil.deleteFile(FileUtil.getDirectory(".idphoto"), true);
		if ( resultBitmap != null && ! resultBitmap.isRecycled() ) {
			resultBitmap.recycle();
		}
		finish();
	}

	/**
	 * Spec 1 gives 700 px wide, spec 2 gives 520, anything else 500; paired with getSpecHeight to
	 * form the aspect ratio.
	 */
	private int getSpecWidth() {
		int width = 500;
		if (photoType == 1)
			width = 700;
		else if (photoType == 2)
			width = 520;
		return width;
	}

	/**
	 * Spec 1 gives 980 px tall, spec 2 gives 640, anything else 700; for example spec 2 has ratio
	 * 520/640 = 0.8125.
	 */
	private int getSpecHeight() {
		int height = 700;
		if (photoType == 1)
			height = 980;
		else if (photoType == 2)
			height = 640;
		return height;
	}

	/**
	 * Composes the ID photo from the saved cut and score-map files; the constructor shows the
	 * loading dialog on the creating thread, and the UI runnable at the end always hides it.
	 */
	final class IdPhotoThread extends Thread {
		private IdPhotoThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			ScanImageUtil util = new ScanImageUtil();
			// Target width/height ratio passed to the native composer, for example 500/700 ≈ 0.714
			// for spec 0.
			float ratio = getSpecWidth() * 1f / getSpecHeight();
			int bgColor = 0xFFFFFFFF;
			if (selectedColorIndex == 0) {
				bgColor = 0xFFFD0100;
			}
			else if (selectedColorIndex == 1) {
				bgColor = 0xFF0071BC;
			}
			// Paths written by ScoreMapThread on success; if either is empty, resultBitmap stays
			// null and only the dialog is hidden.
			String cutPath = AppPrefs.getInstance().getString("KEY_STR_IDP_CUT_PATH");
			String scorePath = AppPrefs.getInstance().getString("KEY_STR_IDP_SCORE_PATH");
			Bitmap resultBitmap = null;
			if (!TextUtils.isEmpty(cutPath) && !TextUtils.isEmpty(scorePath)) {
				Bitmap scoreBitmap = DrawableUtil.decodeFile(scorePath);
				if (scoreBitmap != null && scoreBitmap.getWidth() > 0) {
					Bitmap cutBitmap = DrawableUtil.decodeFile(cutPath);
					Bitmap filterBitmap = null;
					// The person crop is smoothed by the GPU beauty filter before composition.
					GPUImageBeautyFilter beautyFilter = new GPUImageBeautyFilter();
					List<GPUImageFilter> filters = new ArrayList<>();
					filters.add(beautyFilter);
					filterBitmap = ScanImageUtil.applyGpuFilters(filters, cutBitmap);
					if (filterBitmap != null && filterBitmap.getWidth() > 0) {
						Mat scoreMat = new Mat();
						Utils.bitmapToMat(scoreBitmap, scoreMat);
						Mat cutMat = new Mat();
						Utils.bitmapToMat(filterBitmap, cutMat);
						Mat idPhotoMat = new Mat();
						int red = Color.red(bgColor);
						int green = Color.green(bgColor);
						int blue = Color.blue(bgColor);
						OCVUtil ocvUtil = new OCVUtil();
						// The native helper handle is created, used for one call and cleaned
						// immediately; the input Mats are released after it.
						long nativeOCVUtil = ocvUtil.createOCVUtil();
						ocvUtil.getIDPhoto(nativeOCVUtil, cutMat.nativeObj, scoreMat.nativeObj, idPhotoMat.nativeObj, red, green, blue, ratio, false);
						ocvUtil.cleanOCVUtil(nativeOCVUtil);
						scoreMat.release();
						cutMat.release();
						// An empty output Mat leaves resultBitmap null, so the UI keeps whatever
						// it showed before.
						if (idPhotoMat.width() > 0) {
							ScanImageUtil imageUtil = new ScanImageUtil();
							resultBitmap = imageUtil.matToBitmap(idPhotoMat, true);
							idPhotoMat.release();
						}
					}
				}
			}
			// Set from the worker thread; the UI runnable reads it through the field.
			IDPhotoActivity.this.resultBitmap = resultBitmap;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (IDPhotoActivity.this.resultBitmap != null) {
						final ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
						// The view keeps its layout height and takes its width from the spec
						// ratio; for example height 700 px with spec 0 gives width 500.
						final float ratio = getSpecWidth() * 1f / getSpecHeight();
						layoutParams.width = (int) (layoutParams.height * ratio);
						// A bitmap narrower than the view is scaled up to the view width before
						// display.
						if (IDPhotoActivity.this.resultBitmap.getWidth() < layoutParams.width) {
							Bitmap result = DrawableUtil.scaleToWidth(IDPhotoActivity.this.resultBitmap, layoutParams.width);
							photoView.setImageBitmap(result);
						}
						else {
							photoView.setImageBitmap(IDPhotoActivity.this.resultBitmap);
						}
						// Showing an ID photo leaves change-background mode, so the recoloured
						// bitmap is released and size changes work again.
						if (changedBgBitmap != null) {
							changedBgBitmap.recycle();
							changedBgBitmap = null;
						}
						// The first success relabels the select button, reveals save and the
						// colour menu, and slides the menu up from one parent height below.
						if ( saveButton.getVisibility() == View.GONE ) {
							selectButton.setText(R.string.idphoto_reselect_pic);
							saveButton.setVisibility(View.VISIBLE);
							menuLayout.setVisibility(View.VISIBLE);
							TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0);
							translateAnimation.setDuration(100);
							menuLayout.startAnimation(translateAnimation);
						}
					}
					loadingDialog.hide();
				}
			});
		}
	}

	/**
	 * Uploads the cropped portrait for segmentation, crops the returned score map and the uploaded
	 * image to the first person's box, and saves both paths; what 0 makes the handler start
	 * IdPhotoThread, what 1 shows the error message.
	 */
	final class ScoreMapThread extends Thread {
		private String imagePath;

		private ScoreMapThread(String imagePath) {
			this.imagePath = imagePath;
			loadingDialog.show();
		}
		@Override
		public void run() {
			Bitmap bitmap2;
			Message msg = handler.obtainMessage();
			try {
				CloudApi api = CloudApi.getInstance();
				String imagePath = this.imagePath;
				try {
					// A fresh access token is fetched for each upload and appended to the request
					// URL.
					String token = api.fetchBaiduToken("1");
					String url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/body_seg?access_token=" + token;
					Map<String, String> headers = new HashMap<>();
					headers.put("Content-Type", "application/x-www-form-urlencoded");
					// The image is decoded within the size limits passed to decodeSampledBitmap to
					// bound the upload.
					Bitmap bitmap = DrawableUtil.decodeSampledBitmap(imagePath, 4096, 3686400);
					String savePath = new File(FileUtil.getDirectory(".idphoto"), System.currentTimeMillis() + ".png").getAbsolutePath();
					// The bitmap is compressed to a temporary file and decoded again; that decoded
					// copy is both uploaded and cropped, so the box coordinates refer to the same
					// pixels.
					JpegUtil.native_Compress(bitmap, 100, savePath);
					Bitmap compressedBitmap = DrawableUtil.decodeFile(savePath);
					FileUtil.deleteFile(new File(savePath), true);
					String bmpString = DrawableUtil.bitmapToBase64(compressedBitmap);
					// Form-encoded body: URL-encoded base64 image plus the request for a score
					// map.
					String body = "image=" + URLEncoder.encode(bmpString, "utf-8");
					body += "&type=scoremap";
					String responseData = api.httpPost(url, body, headers, "utf-8");
					JSONObject obj = new JSONObject(responseData);
					// Service errors become AppExceptions; the code matched below gets the no-face
					// message, any other code gets the generic failure with code and message
					// appended.
					if (obj.has("error_code") || obj.has("error_msg")) {
						String code = obj.optString("error_code");
						String message = obj.optString("error_msg");
						if (code.equals("216630")) {
							throw new AppException(MyApplication.getInstance().getString(R.string.connect_no_face_detect));
						}
						else {
							throw new AppException(MyApplication.getInstance().getString(R.string.connect_reg_fail) + "<br>" + code + ", " + message);
						}
					}
					// A "-1" resultCode carries its own reason text, which is shown as is.
					if ( obj.optString("resultCode").equals("-1") ) {
						String reason = obj.optString("reason");
						throw new AppException(reason);
					}
					String scoremapData = obj.optString("scoremap");
					if (TextUtils.isEmpty(scoremapData)) {
						throw new AppException("no scoremap");
					}
					JSONArray personInfo = obj.optJSONArray("person_info");
					if (personInfo == null || personInfo.length() <= 0) {
						throw new AppException(MyApplication.getInstance().getString(R.string.connect_reg_fail));
					}
					// Only the first person's box is used; a missing field defaults to -1 and is
					// rejected below.
					JSONObject result = personInfo.optJSONObject(0);
					double left = result.optDouble("left", -1);
					double top = result.optDouble("top", -1);
					double width = result.optDouble("width", -1);
					double height = result.optDouble("height", -1);
					// Negative origin or zero-sized box is refused before any cropping.
					if (left < 0 || top < 0 || width <= 0 || height <= 0) {
						throw new AppException("can not smaller than zero");
					}
					Bitmap bitmap1 = DrawableUtil.base64ToBitmap(scoremapData);
					if (bitmap1 == null || bitmap1.getWidth() <= 0) {
						throw new AppException("generate error~");
					}
					// Both the score map and the uploaded image are cropped to the same box so
					// they line up pixel for pixel.
					bitmap1 = DrawableUtil.cropBitmap(bitmap1, (int) left, (int) top, (int) width, (int) height, true);
					if (bitmap1 == null || bitmap1.getWidth() <= 0) {
						throw new AppException("cut scoremap error~");
					}
					bitmap2 = DrawableUtil.cropBitmap(compressedBitmap, (int) left, (int) top, (int) width, (int) height, false);
					if (bitmap2 == null || bitmap2.getWidth() <= 0) {
						throw new AppException("cut origin error~");
					}
					// Both crops are stored as PNG files with timestamp names.
					String path1 = FileUtil.createFile("baidu", System.currentTimeMillis() + "score", "png", false).getAbsolutePath();
					String path2 = FileUtil.createFile("baidu", System.currentTimeMillis() + "cut", "png", false).getAbsolutePath();
					FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, bitmap1, path1);
					FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, bitmap2, path2);
					// Old files are deleted before the prefs point at the new pair, so only the
					// latest cut and score map stay on disk.
					String oldPath = AppPrefs.getInstance().getString("KEY_STR_IDP_CUT_PATH");
					if (!TextUtils.isEmpty(oldPath)) {
						FileUtil.deleteFile(new File(oldPath), true);
					}
					oldPath = AppPrefs.getInstance().getString("KEY_STR_IDP_SCORE_PATH");
					if (!TextUtils.isEmpty(oldPath)) {
						FileUtil.deleteFile(new File(oldPath), true);
					}
					AppPrefs.getInstance().putString("KEY_STR_IDP_CUT_PATH", path2);
					AppPrefs.getInstance().putString("KEY_STR_IDP_SCORE_PATH", path1);
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof AppException) {
						throw (AppException) e;
					}
					else {
						throw new AppException(CloudApi.errorMessage(e, null));
					}
				}
				// Reached only when no exception was thrown, marking success for the handler.
				msg.what = 0;
			} catch (AppException e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = e.getMessage();
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Recolours the background of a whole album image in change-background mode: the native call
	 * gets the original and beauty-filtered Mats plus the target RGB colour; what 2 just hides the
	 * dialog, what 3 shows the error.
	 */
	final class BeautyBgThread extends Thread {
		private String imagePath;

		private BeautyBgThread(String imagePath) {
			this.imagePath = imagePath;
			loadingDialog.show();
		}
		@Override
		public void run() {
			Message message = handler.obtainMessage();
			int color = 0xFFFFFFFF;
			// Same colour mapping as IdPhotoThread: 0 red, 1 blue, anything else white.
			if ( selectedColorIndex == 0 ) {
				color = 0xFFFD0100;
			}
			else if ( selectedColorIndex == 1 ) {
				color = 0xFF0071BC;
			}
			try {
				ScanImageUtil scanImageUtil = new ScanImageUtil();
				Bitmap bitmap = DrawableUtil.decodeFile(imagePath);
				Bitmap filterBitmap = null;
				Mat beforeMat = null;
				Mat afterMat = null;
				if ( bitmap != null ) {
					GPUImageBeautyFilter beautyFilter = new GPUImageBeautyFilter();
					List<GPUImageFilter> filters = new ArrayList<>();
					filters.add(beautyFilter);
					beforeMat = scanImageUtil.bitmapToMat(bitmap);
					filterBitmap = ScanImageUtil.applyGpuFilters(filters, bitmap);
					if ( filterBitmap != null ) {
						afterMat = scanImageUtil.bitmapToMat(filterBitmap);
					}
				}
				Mat resultMat = new Mat();
				OCVUtil ocvUtil = new OCVUtil();
				long nativeOCVUtil = ocvUtil.createOCVUtil();
				ocvUtil.changeBGColor(nativeOCVUtil, false, beforeMat.nativeObj, afterMat.nativeObj, resultMat.nativeObj, Color.red(color), Color.green(color), Color.blue(color));
				ocvUtil.cleanOCVUtil(nativeOCVUtil);
				// Assigned on the worker thread; the UI runnable reads the field, and its non-null
				// value turns on change-background mode.
				changedBgBitmap = scanImageUtil.matToBitmap(resultMat, true);
				beforeMat.release();
				afterMat.release();
				resultMat.release();
				if ( changedBgBitmap != null ) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = changedBgBitmap;
							ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
							// The view width follows the bitmap's own aspect ratio, for example
							// height 700 px and a 1000x1400 bitmap give width 500.
							layoutParams.width = (int) (layoutParams.height * bitmap.getWidth() * 1f / bitmap.getHeight());
							photoView.setImageBitmap(bitmap);
							// Recycling the ID photo makes saveOrShare fall back to the recoloured
							// bitmap.
							if ( resultBitmap != null ) {
								resultBitmap.recycle();
								resultBitmap = null;
							}
							// Reveals save and the colour menu with the same slide-up as
							// IdPhotoThread, but only when the menu is not already shown.
							if ( menuLayout.getVisibility() != View.VISIBLE ) {
								saveButton.setVisibility(View.VISIBLE);
								menuLayout.setVisibility(View.VISIBLE);
								TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0);
								translateAnimation.setDuration(100);
								menuLayout.startAnimation(translateAnimation);
							}
						}
					});
				}
				// what 2 only hides the dialog; the display update is already posted through
				// runOnUiThread.
				message.what = 2;
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 3;
				message.obj = CloudApi.getInstance().errorMessage(e, "");
			}
			handler.sendMessage(message);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		// Same key that onSaveInstanceState writes and onCreate reads.
		savePath = savedInstanceState.getString("saveFile");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("saveFile", savePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 album pick and 1 camera capture both lead to a crop (2), whose output goes to
		// ScoreMapThread; 3 is the change-background pick; 4 is the return from permission
		// settings.
		switch (requestCode){
			case 0:
				if (resultCode == RESULT_OK){
					if ( data != null ) {
						List<ImageItem> list = (List<ImageItem>) data.getSerializableExtra("selections");
						if (list != null && (list == null || list.size() > 0)) {
							// Only the first selected image is used.
							String path = list.get(0).path;
							// Crop output goes into the temporary ".idphoto" directory, removed on
							// back.
							String tmpSavePath = new File(FileUtil.getDirectory(".idphoto"), System.currentTimeMillis() + ".png").getAbsolutePath();
							Intent intent = new Intent(this, CropActivity.class);
							intent.putExtra("path", path);
							intent.putExtra("savePath", tmpSavePath);
							// Crop ratio is the spec width over 0.9491 of its height; for spec 0
							// that is 500/(700 × 0.9491) ≈ 0.753.
							intent.putExtra("aspectRatioX", 1f * getSpecWidth() / (getSpecHeight() * 0.9491f));
							intent.putExtra("aspectRatioY", 1f);
							startActivityForResult(intent, 2);
						}
					}
				}
				break;
			case 1: {
				File file = new File(savePath);
				// No resultCode check here; a crop starts only when the camera output file exists
				// and is non-empty.
				if (file.exists() && file.length() > 0) {
					String tmpSavePath = new File(FileUtil.getDirectory(".idphoto"), System.currentTimeMillis() + ".png").getAbsolutePath();
					Intent intent = new Intent(this, CropActivity.class);
					intent.putExtra("path", savePath);
					intent.putExtra("savePath", tmpSavePath);
					intent.putExtra("aspectRatioX", 1f * getSpecWidth() / (getSpecHeight() * 0.9491f));
					intent.putExtra("aspectRatioY", 1f);
					startActivityForResult(intent, 2);
				}
				break;
			}
			case 2: {
				if (data != null) {
					// The crop screen returns its output path; an empty path starts nothing.
					String savePath = data.getStringExtra("savePath");
					if ( !TextUtils.isEmpty(savePath) ) {
						new ScoreMapThread(savePath).start();
					}
				}
				break;
			}
			case 3: {
				// -1 is RESULT_OK; the picked path is kept in sourcePath so later colour taps can
				// recolour it again.
				if ( resultCode == -1 && data != null ) {
					List<ImageItem> list = (List<ImageItem>) data.getSerializableExtra("selections");
					if (list == null || list.size() <= 0 ) {
						return;
					}
					sourcePath = list.get(0).path;
					new BeautyBgThread(sourcePath).start();
				}
				break;
			}
			case 4:
				PermissionHelper.onSettingsResult(this, requestCode);
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the storage request made by the save button is forwarded to PermissionHelper.
		if (requestCode == 4) {
			PermissionHelper.onPermissionsResult(this, requestCode, permissions);
		}
	}

	/**
	 * Static with a weak reference so queued messages don't hold the activity; messages arriving
	 * after it is destroyed are dropped.
	 */
	public static final class ActivityHandler extends Handler {
		private WeakReference<IDPhotoActivity> activityRef;

		private ActivityHandler(IDPhotoActivity activity) {
			activityRef = new WeakReference<IDPhotoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			IDPhotoActivity activity = activityRef.get();
			if (CompatUtil.isActivityDestroyed(activity)) {
				return;
			}
			switch (msg.what) {
				// Segmentation succeeded and the new paths are in AppPrefs, so the photo is
				// composed from them.
				case 0:
					activity.loadingDialog.hide();
					activity.new IdPhotoThread().start();
					break;
				case 1:
				case 3: {
					activity.loadingDialog.hide();
					String message = (String) msg.obj;
					new WarningDialog(activity, "", message, activity.getString(R.string.warning_i_know), "").show();
					break;
				}
				case 2:
					activity.loadingDialog.hide();
					break;
			}
		}
	}

	static {
		// Loads the OpenCV native library when the class is loaded, before any Mat is created; a
		// failure is logged and not rethrown.
		try {
			System.loadLibrary("opencv_java4");
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logException(AppLogger.errorTag, "", e);
		}
	}
}
