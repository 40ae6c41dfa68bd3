/*
 * Lets the user choose a region of a scanned page, rotate or cut the page first, then crops the
 * full processed image to that region and passes the result to a follow-up screen chosen by Mode.
 * onCreate checks the launch extras and takes the ScanProcess from the database, or from the
 * intent in RESTORE and GIF mode. It styles the bars, works out the largest area the image may
 * fill and calls loadBitmap. loadBitmap decodes a display-sized bitmap and, in GIF mode, places a
 * square crop around the largest detected face. Rotation, OCR-quota lookup and cropping run on
 * worker threads that post back with runOnUiThread. Results from child screens update handleOver,
 * needRefresh and scanProcess, which onBackPressed returns to the caller.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.OCVUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ShareDialog2;
import com.obvetro.scanner.widget.ShareDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.widget.cropper.CropImageView;
import com.obvetro.scanner.widget.cropper.edge.Edge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.opencv.core.Mat;

public class BDCropActivity extends BaseActivity implements View.OnClickListener {
	static {
		try {
			System.loadLibrary("opencv_java4");
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logException(AppLogger.errorTag, "", e);
		}
	}

	/**
	 * The record being cropped. Child screens may replace it, and onBackPressed always returns its
	 * latest value to the caller.
	 */
	private ScanProcess scanProcess;
	private Mode  mode;
	private CropImageView cropImageView;
	/**
	 * This bitmap is decoded or scaled to fit the crop area, so crop coordinates are in its
	 * pixels, not the file's.
	 */
	private Bitmap         bitmap;			// 当前裁切的图片
	/**
	 * -1 means no id was passed, which onCreate only accepts for RESTORE and GIF.
	 */
	private int scanProcessId;
	/**
	 * needRefresh is set after a rotate or a successful cut; handleOver is set when a follow-up
	 * screen reports it finished. Both are returned by onBackPressed.
	 */
	private boolean needRefresh, handleOver;
	private LoadingDialog loadingDialog;
	private TextView       ocrCountView;
	private ImageView      vipOcrView;
	/**
	 * bitmapWidth keeps the displayed width so OcrThread can scale the crop rectangle up to the
	 * processed image.
	 */
	private int cropMaxHeight, cropMaxWidth, bitmapWidth;

	/**
	 * Parsed by name from the EXTRA_ENUM_TYPE extra; it selects the title, icon, hint, crop shape,
	 * VIP gate and target screen.
	 */
	public static enum Mode {
		OCR, TABLE, OBJECT, CARD, RECEIPT, RESTORE, GIF
	};

	// 表示跳到旧照修复之后有没有再回来
	private boolean jumpedToRestore = false;
	/**
	 * Path of the last cropped JPEG; OcrThread reuses it while the crop range is unchanged, and
	 * onBackPressed deletes it unless GIF handling finished.
	 */
	private String  ocrCropPath;
    /**
     * Compared by toString to skip re-cropping; loadBitmap clears it so a new or rotated image
     * always forces a fresh crop.
     */
    private RectF   lastCroppedRange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bdcrop);
		Intent intent = getIntent();
		scanProcessId = intent.getIntExtra("EXTRA_INT_SCANPROCESS_ID",
				-1);
		String type = intent.getStringExtra("EXTRA_ENUM_TYPE");
		scanProcess = (ScanProcess) intent
				.getSerializableExtra("scanProcess");
		// Leaving through onBackPressed still returns RESULT_OK, carrying the current flags.
		if (TextUtils.isEmpty(type)) {
			onBackPressed();
			return;
		}
		mode = Mode.valueOf(type);
		if (mode == null) {
			onBackPressed();
			return;
		}
		// Every mode except RESTORE and GIF needs a database id, because those two receive the
		// whole record as an extra.
		if (scanProcessId == -1
				&& !type.equals(Mode.RESTORE.name())
				&& !type.equals(Mode.GIF.name())) {
			onBackPressed();
			return;
		}
		// 如果是旧图修复或者GIF合成则不需要从数据库读取数据
		if (mode != Mode.RESTORE && mode != Mode.GIF) {
			// A record read here replaces any scanProcess extra; the database is opened and closed
			// around this single read.
			ScanDatabase dbScan = new ScanDatabase(this);
			dbScan.open();
			scanProcess = dbScan
					.getScanProcess(scanProcessId);
			dbScan.close();
		}
		// Covers both a missing database row and a missing extra.
		if (scanProcess == null) {
			onBackPressed();
			return;
		}
		loadingDialog = new LoadingDialog(this, true, true);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
		int color = ThemeColors
				.getThemeColor();
		// The returned flag says whether the status bar was tinted; the title bar is then 35dp
		// instead of 50dp, and this height is subtracted in cropMaxHeight below.
		boolean isModified = DeviceUtils
				.setStatusBarColor(this, color);
		ViewGroup.LayoutParams params = rlTitle.getLayoutParams();
		if (isModified) {
			params.height = DeviceUtils.dp2px(35);
		} else {
			params.height = DeviceUtils.dp2px(50);
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		int drawableResId = 0;
		int stringResId = 0;
		// Each mode sets both an icon and a title; the icon is tinted below for the action button.
		if (mode.name().equals(Mode.OCR.name())) {
			drawableResId = R.drawable.dialog_complete_ocr;
			stringResId = R.string.complete_recog_txt;
		} else if (mode.name().equals(Mode.TABLE.name())) {
			drawableResId = R.drawable.dialog_complete_excel;
			stringResId = R.string.complete_recog_table;
		} else if (mode.name().equals(Mode.OBJECT.name())) {
			drawableResId = R.drawable.dialog_complete_image;
			stringResId = R.string.complete_recog_pic;
		} else if (mode.name().equals(Mode.CARD.name())) {
			drawableResId = R.drawable.dialog_complete_card;
			stringResId = R.string.complete_recog_card;
		} else if (mode.name().equals(Mode.RECEIPT.name())) {
			drawableResId = R.drawable.dialog_complete_receipt;
			stringResId = R.string.complete_recog_receipt;
		} else if (mode.name().equals(Mode.RESTORE.name())) {
			drawableResId = R.drawable.oldrestore_repair;
			stringResId = R.string.pagerslider_restore;
		} else if (mode.name().equals(Mode.GIF.name())) {
			drawableResId = R.drawable.bdcrop_gif;
			stringResId = R.string.pagerslider_gif;
		}
		tvTitle.setText(stringResId);
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
        AppUtils2.applyToolbarStyle(rlTitle, tvTitle, (ImageView) findViewById(R.id.iv_back));
		TextView tvHint = (TextView) findViewById(R.id.tv_hint);
		tvHint.setTextSize(DeviceUtils.isSmallScreen() ? 13 : 14);
		// The OCR hint is the default; GIF and RESTORE overwrite it.
		tvHint.setText(R.string.ocrcrop_hint_ocr);
		if (mode == Mode.GIF) {
			tvHint.setText(R.string.bdcrop_hint_gif);
		} else if (mode == Mode.RESTORE) {
			tvHint.setText(R.string.bdcrop_hint_old_restore);
		}
		LinearLayout llMenu = (LinearLayout) findViewById(R.id.ll_menu);
		llMenu.setBackgroundColor(color);
		ImageView ivOcr = (ImageView) findViewById(R.id.iv_ocr);
		ivOcr.setImageDrawable(DrawableUtil.tintStateDrawable(
				0x88FFFFFF, drawableResId, drawableResId));
		ocrCountView = (TextView) findViewById(R.id.tv_ocrCount);
		vipOcrView = (ImageView) findViewById(R.id.iv_vipocr);
		// The count badge stays hidden until OcrCountThread decides whether a quota applies.
		ocrCountView.setVisibility(View.GONE);
		vipOcrView.setVisibility(View.VISIBLE);
		TextView tvOcr = (TextView) findViewById(R.id.tv_ocr);
		tvOcr.setTextSize(12);
		tvOcr.setTextColor(DrawableUtil.createColorStateList(
				0xEEFFFFFF, 0x88FFFFFF,
				android.R.attr.state_pressed));
		if (mode == Mode.RESTORE) {
			tvOcr.setText(R.string.bdcrop_restore);
		} else if (mode == Mode.GIF) {
			tvOcr.setText(R.string.bdcrop_generate);
		}
		LinearLayout llOcr = (LinearLayout) findViewById(R.id.ll_ocr);
		llOcr.setOnClickListener(this);
		// 更新OCR次数
		OcrCountThread mOcrCountThread = new OcrCountThread();
		// Runs off the UI thread; every view change it makes is posted back with runOnUiThread.
		mOcrCountThread.start();
		ImageView ivRotate = (ImageView) findViewById(R.id.iv_rotate);
		ivRotate.setImageDrawable(DrawableUtil.tintStateDrawable(0x88FFFFFF,
				R.drawable.handle_rotate, R.drawable.handle_rotate));
		TextView tvRotate = (TextView) findViewById(R.id.tv_rotate);
		tvRotate.setTextSize(12);
		tvRotate.setTextColor(DrawableUtil.createColorStateList(
				0xEEFFFFFF, 0x88FFFFFF,
				android.R.attr.state_pressed));
		LinearLayout llRotate = (LinearLayout) findViewById(R.id.ll_rotate);
		llRotate.setOnClickListener(this);
		ImageView ivCut = (ImageView) findViewById(R.id.iv_cut);
		ivCut.setImageDrawable(DrawableUtil.tintStateDrawable(0x88FFFFFF,
				R.drawable.handle_cut, R.drawable.handle_cut));
		TextView tvCut = (TextView) findViewById(R.id.tv_cut);
		tvCut.setTextSize(12);
		tvCut.setTextColor(DrawableUtil.createColorStateList(
				0xEEFFFFFF, 0x88FFFFFF,
				android.R.attr.state_pressed));
		LinearLayout llCut = (LinearLayout) findViewById(R.id.ll_cut);
		llCut.setOnClickListener(this);
		// 剪切图片
		cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		// GIF mode locks the crop to a 1:1 square, which loadBitmap then fits around a face; the
		// other modes allow free cropping.
		if (mode == Mode.GIF) {
			cropImageView.setFixedAspectRatio(true);
			cropImageView.setAspectRatio(1f, 1f);
		} else {
			cropImageView.freeCrop = true;
		}
		// 剪切图片最大宽高
		tvHint.measure(0, 0);
		// measure(0, 0) passes UNSPECIFIED specs, giving the text's natural height before any
		// layout pass.
		int hintMeasuredHeight = tvHint.getMeasuredHeight();
		tvOcr.measure(0, 0);
		int ocrMeasuredHeight = tvOcr.getMeasuredHeight();
		// Space left for the image: screen height minus status bar, hint, a fixed 55dp, title bar
		// and action label. Example: 2000 - 60 - 40 - 165 (at density 3) - 150 - 40 gives 1545 px.
		cropMaxHeight = DeviceUtils.getScreenHeight()
				- DeviceUtils.getStatusBarHeight(this)
				- hintMeasuredHeight
				- DeviceUtils.dp2px(44 + 11)
				- params.height
				- ocrMeasuredHeight;
		cropMaxWidth = DeviceUtils.getScreenWidth();
		// A null argument makes loadBitmap decode the current file from disk.
		loadBitmap(null);
	}

	/**
	 * Installs either a given bitmap, as RotateThread passes, or one decoded from the record's
	 * best path when null. It then resizes the view to match the bitmap and, in GIF mode,
	 * pre-positions the crop edges.
	 */
	private void loadBitmap(Bitmap newBitmap) {
		if (newBitmap == null) {
			String path = null;
			// Prefers the handled image when it is current, then the cropped one, then the
			// original.
			if (!TextUtils.isEmpty(scanProcess.handlePath)
					&& scanProcess.isHandleProcessCurrent()) {
				path = scanProcess.handlePath;
			} else if (!TextUtils.isEmpty(scanProcess.cropPath)) {
				path = scanProcess.cropPath;
			} else {
				path = scanProcess.originPath;
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropImageView
					.getLayoutParams();
			// Bounds subtract margin and padding on both sides. Example: 1080 width, 20 margin and
			// 10 padding give at most 1080 - 40 - 20 = 1020 px wide.
			newBitmap = DrawableUtil
					.decodeBitmap(
							path,
							cropMaxWidth - 2 * params.leftMargin
									- 2 * cropImageView.getPaddingLeft(),
							cropMaxHeight - 2 * cropImageView.getPaddingTop());
		}
		// On a failed decode the previous bitmap and view size stay as they were.
		if (newBitmap == null)
			return;
		bitmap = newBitmap;
		lastCroppedRange = null;
		cropImageView.setImageBitmap(bitmap);
		bitmapWidth = bitmap.getWidth();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropImageView
				.getLayoutParams();
		// The view is the bitmap plus padding on each side, so the image fills the area inside the
		// padding.
		params.width = bitmap.getWidth() + 2 * cropImageView.getPaddingLeft();
		params.height = bitmap.getHeight() + 2 * cropImageView.getPaddingTop();

		if (mode == Mode.GIF) {
			ScanImageUtil dai = new ScanImageUtil();
			Mat matImgSrc = dai.bitmapToMat(bitmap);

			OCVUtil mDetectorName = new OCVUtil();
			// init
			long ptr = mDetectorName.createOCVUtil();
			File hasCascaseFile = FileUtil.getFile("opencv", "frontalface.xml", "", false);
			// The cascade is copied from the raw resource when the file is missing, empty or not
			// the expected length. Copy errors are only printed, and detection then uses whatever
			// file exists.
			if (!hasCascaseFile.exists() || hasCascaseFile.length() <= 0
					|| hasCascaseFile.length() != 930127) {
				try {
					InputStream ins = getResources().openRawResource(
							R.raw.haarcascade_frontalface_default);
					FileOutputStream os = new FileOutputStream(hasCascaseFile);

					byte[] buffer = new byte[4096];
					int bytesRead;
					while ((bytesRead = ins.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
					}
					ins.close();
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Object[] objects = mDetectorName.detectFace(ptr,
					matImgSrc.nativeObj, hasCascaseFile.getAbsolutePath());
			mDetectorName.cleanOCVUtil(ptr);
			if (objects != null && objects.length > 0) {
				// Keeps the face with the largest area; on a tie the earlier one stays. Example:
				// 100x120 (12000) beats 80x80 (6400).
				Object max = objects[0];
				for (int i = 0; i < objects.length; i++) {
					// 每个人脸为 {x, y, width, height}
					double[] current = (double[]) objects[i];
					float currentLeft = (float) (current[0] + 0);
					float currentTop = (float) (current[1] + 0);
					float currentArea = ((float) (currentTop + current[3]) - currentTop)
							* ((float) (currentLeft + current[2]) - currentLeft);
					double[] maxRect = (double[]) max;
					float maxLeft = (float) (maxRect[0] + 0);
					float maxTop = (float) (maxRect[1] + 0);
					float currentMax = ((float) (maxTop + maxRect[3]) - maxTop)
							* ((float) (maxLeft + maxRect[2]) - maxLeft);
					if (currentArea > currentMax) {
						max = objects[i];
					}
					AppLogger.logMessage("scanner", "area:" + currentArea
							+ ",currentMax:" + currentMax + ","
							+ hasCascaseFile.length());
				}
				AppLogger.logMessage("scanner", "faces:" + objects.length);
				final double[] faceRect = (double[]) max;
				// Edge coordinates can only be set once the view has been laid out, so this runs
				// on the next layout pass and removes itself to run once.
				cropImageView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								cropImageView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
								float faceLeft = (float) (faceRect[0] + 0);
								float faceTop = (float) (faceRect[1] + 0);
								float faceRight = (float) (faceLeft
										+ faceRect[2]);
								float faceBottom = (float) (faceTop
										+ faceRect[3]);
								float bitmapW = bitmap.getWidth();
								float bottomExtra = bitmap.getHeight() - faceBottom;
								float rightExtra = bitmapW - faceRight;
								// Despite its name, faceW holds the face box height, which sets
								// how much margin is added.
								float faceW = faceBottom - faceTop;
								// 人脸上边和下边的多余
								float topExtra = Math.min(faceW / 2.5f,
										faceTop);
								float bottom1Extra = Math.min(faceW / 5,
										bottomExtra);
								// Shrinks the vertical margins while their sum exceeds the
								// horizontal room (faceLeft + rightExtra), because the same total
								// is added across the width; either margin reaching zero ends the
								// loop.
								while (topExtra + bottom1Extra > faceLeft
										+ rightExtra) {
									topExtra -= 0.1f;
									bottom1Extra -= 1;
									if (topExtra < 0) {
										topExtra = 0;
										break;
									}
									if (bottom1Extra < 0) {
										bottom1Extra = 0;
										break;
									}
								}
								// 左右共扩展与上下相同的量
								float expandLeft;
								float expandRight;
								// Gives the narrower side at most half, and the other side the
								// rest. Example: total 150, 40 px right of the face, more on the
								// left: right 40, left 110.
								if (faceLeft > rightExtra) {
									float total = topExtra + bottom1Extra;
									expandRight = Math.min(rightExtra,
											total / 2f);
									expandLeft = total - expandRight;
								} else {
									float total = topExtra + bottom1Extra;
									expandLeft = Math.min(faceLeft,
											total / 2f);
									expandRight = total - expandLeft;
								}
								faceTop = faceTop - topExtra;
								faceBottom = faceBottom + bottom1Extra;
								faceLeft = faceLeft - expandLeft;
								faceRight = faceRight + expandRight;
								CropImageView view = cropImageView;
								// The crop frame reads these static Edge coordinates; invalidate
								// redraws it at the new position.
								Edge.LEFT.coordinate = faceLeft;
								Edge.TOP.coordinate = faceTop;
								Edge.RIGHT.coordinate = faceRight;
								Edge.BOTTOM.coordinate = faceBottom;
								view.invalidate();
							}
						});
			} else {
				// Without a face the crop frame keeps its default position and only a warning is
				// shown.
				new WarningDialog(this, "",
						getString(R.string.warning_no_face_detected),
						getString(R.string.warning_i_know), "").show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The temporary crop file is kept only when GIF handling finished; otherwise it is
		// deleted, and any exception, including one from a null path, is printed.
		if (mode != Mode.GIF || !handleOver) {
			try {
				FileUtil.delete(new File(ocrCropPath), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The launching intent is reused as the result, and the code is RESULT_OK on every exit
		// path.
		Intent intent = getIntent();
		intent.putExtra("needRefresh", needRefresh);
		intent.putExtra("handleOver", handleOver);
		intent.putExtra("scanProcess", scanProcess);
		intent.putExtra("jumpedToRestore", jumpedToRestore);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_ocr:
			// The thread's constructor shows the loading dialog on the UI thread before work
			// starts.
			new OcrThread().start();
			break;
		case R.id.ll_rotate:
			if (bitmap == null || bitmap.getWidth() <= 0) {
				ToastUtils.showToast(getString(R.string.customtoast_pic_not_exist));
			} else {
				needRefresh = true;
				new RotateThread().start();
			}
			break;
		case R.id.ll_cut:
			// Request code 1 is handled in onActivityResult, which reloads the image from the
			// returned record.
			Intent intent = new Intent(this, BDCutActivity.class);
			intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
			intent.putExtra("EXTRA_ENUM_TYPE",
					BDCutActivity.CropMode.BDCROP.name());
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * The constructor runs on the calling UI thread to show the dialog. run() rotates the
	 * displayed bitmap, rewrites the EXIF orientation of each stored file so later decodes come
	 * out rotated too, saves the record and reloads the view.
	 */
	final class RotateThread extends Thread {
		public RotateThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			// 旋转90度
			float scaledRate = 1;
			// Scales the current bitmap to fit the crop area, taking the smaller of the width and
			// height ratios, before turning it by -90 degrees. Example: a 1200-high bitmap, which
			// turns 1200 wide, in a 1080-wide area gives 0.9.
			if (bitmap.getHeight() > cropMaxWidth) {
				scaledRate = cropMaxWidth * 1f / bitmap.getHeight();
			}
			if (bitmap.getWidth() > cropMaxHeight) {
				float scaledRateH = cropMaxHeight * 1f / bitmap.getWidth();
				if (scaledRateH < scaledRate) {
					scaledRate = scaledRateH;
				}
			}
			// Replaces the field off the UI thread; the view only sees the new bitmap through the
			// posted loadBitmap call.
			bitmap = DrawableUtil.scaleAndRotate(bitmap, scaledRate, -90);
			String[] paths = new String[] { scanProcess.originPath,
					scanProcess.cropPath, scanProcess.handlePath };
			for (String path : paths) {
				if (!TextUtils.isEmpty(path)) {
					try {
						ExifInterface exif = new ExifInterface(path);
						int preAngle = DrawableUtil.getExifDegree(path);
						// Turns the stored angle back 90 degrees and wraps it into 0..359.
						// Example: 0 becomes -90, then 270; 90 becomes 0.
						int currentAngle = preAngle - 90;
						while (currentAngle < 0) {
							currentAngle = currentAngle + 360;
						}
						exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""
								+ DrawableUtil.degreeToOrientation(currentAngle % 360));
						exif.saveAttributes();
					} catch (Throwable e) {

					}
				}
			}
			AppUtils2.applyDocumentChanges(scanProcess);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Passing the rotated bitmap skips decoding and clears lastCroppedRange, so
					// the next action crops again.
					loadBitmap(bitmap);
					loadingDialog.hide();
				}
			});
		}
	}

	/**
	 * Only OCR mode shows a count. Integer.MAX_VALUE from getRemainingOcrCount means no limit and
	 * keeps the VIP icon; any other value is shown on a red badge.
	 */
	final class OcrCountThread extends Thread {
		@Override
		public void run() {
			if (mode.name().equals(Mode.OCR.name())) {
				final int remainingOCRCount = AppUtils2.getRemainingOcrCount();
				if (remainingOCRCount != Integer.MAX_VALUE) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ocrCountView.setVisibility(View.VISIBLE);
							vipOcrView.setVisibility(View.GONE);
							GradientDrawable backgroundDrawable = DrawableUtil
									.createColorDrawable(0xFFFF0000);
							CompatUtil.setViewBackground(ocrCountView,
									backgroundDrawable);
							ocrCountView.setText(String
									.valueOf(remainingOCRCount));
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ocrCountView.setVisibility(View.GONE);
							vipOcrView.setVisibility(View.VISIBLE);
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ocrCountView.setVisibility(View.GONE);
						vipOcrView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	/**
	 * Loads server parameters, decides whether the user must go to the membership page, checks the
	 * OCR quota with a share-to-unlock offer, and otherwise crops the processed image and opens
	 * the screen for the mode.
	 */
	final class OcrThread extends Thread {
		public OcrThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			final ArrayList<String> array = new ArrayList<String>();
			CloudApi mCloudApi = CloudApi.getInstance();
			HashMap<String, String> map = mCloudApi.loadSysParams(array, false);
			boolean directEnterVip = false;
			boolean vip = AppUtils2.isVipUser();
			// directEnterVip can only become true for TABLE, CARD, RECEIPT and OBJECT, for a
			// non-VIP user, when the DIRECT_ENTER_VIP parameter is "1".
			if (!mode.name().equals(Mode.RESTORE.name())
					&& !mode.name().equals(Mode.GIF.name())) {
				if (mode.name().equals(Mode.OCR.name()) || vip) {
					directEnterVip = false;
				} else if (map != null && map.containsKey("DIRECT_ENTER_VIP")) {
					String str = map.get("DIRECT_ENTER_VIP");
					if (str != null) {
						directEnterVip = str.equals("1");
					}
				}
			}
			// OBJECT always needs VIP. OCR never reaches this branch, so the four cases below
			// cover every mode that can.
			if (directEnterVip
					|| (!vip && mode.name().equals(Mode.OBJECT.name()))) {
				// 跳转会员页
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.hide();
						if (mode.name().equals(Mode.TABLE.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									MemberActivity.class);
							intent.putExtra("EXTRA_STRING_ORDER_FROM",
									CloudApi.VipFeature.TABLE.name());
							startActivity(intent);
						} else if (mode.name().equals(Mode.CARD.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									MemberActivity.class);
							intent.putExtra("EXTRA_STRING_ORDER_FROM",
									CloudApi.VipFeature.CARDRECOGNITION.name());
							startActivity(intent);
						} else if (mode.name().equals(Mode.RECEIPT.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									MemberActivity.class);
							intent.putExtra("EXTRA_STRING_ORDER_FROM",
									CloudApi.VipFeature.BILLRECOGNITION.name());
							startActivity(intent);
						} else if (mode.name().equals(Mode.OBJECT.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									MemberActivity.class);
							intent.putExtra("EXTRA_STRING_ORDER_FROM",
									CloudApi.VipFeature.IMAGERECOGNITION.name());
							startActivity(intent);
						}
					}
				});
			} else {
				// The quota gate applies only to non-VIP OCR with no count left and no OCR text
				// already stored on the record.
				if (!vip && mode.name().equals(Mode.OCR.name())
						&& AppUtils2.getRemainingOcrCount() <= 0
						&& TextUtils.isEmpty(scanProcess.getOcrText())) {
					final int shareCount = AppPrefs
							.getInstance().getInt(
									"KEY_INT_SHARE_COUNT_FOR_OCR");
					final String firstShare = map.get("ADR_FIRST_SHARE");
					final int share4Ocr = AppUtils2
							.isFeatureEnabled(firstShare);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingDialog.hide();
							// While the stored share count is below the allowed number, sharing is
							// offered; otherwise the user goes straight to the membership page.
							if (shareCount < share4Ocr) {
								WarningDialog warningDialog = new WarningDialog(
										BDCropActivity.this,
										"",
										getString(R.string.warning_share_to_ocr_hint),
										getString(R.string.warning_share_right_now),
										getString(R.string.warning_charge));
								warningDialog.show();
								warningDialog.listener = new WarningDialog.ButtonCallback() {
									@Override
									public void onConfirm() {
										ShareDialog shareDialog = AppUtils2
												.showShareDialog(
														ocrCountView, firstShare,
														BDCropActivity.this);
										shareDialog.listener = new ShareDialog.ShareListener() {
											@Override
											public void onSuccess(String 分享的地方) {
												ToastUtils.showToast(getString(R.string.share_suc));
												AppPrefs appPrefs = AppPrefs
														.getInstance();
												int shareCount = appPrefs
														.getInt("KEY_INT_SHARE_COUNT_FOR_OCR");
												// Records the share, then restarts the whole
												// OcrThread, which checks the gate again before
												// cropping.
												shareCount = shareCount + 1;
												appPrefs.putInt(
														"KEY_INT_SHARE_COUNT_FOR_OCR",
														shareCount);
												ocrCountView.setText("1");
												new OcrThread().start();
											}

											@Override
											public void onFailure(String 分享的地方) {
												new WarningDialog(
														BDCropActivity.this,
														"",
														getString(R.string.share_failure,
																分享的地方),
														getString(R.string.warning_i_know),
														"").show();
											}

											@Override
											public void onCancel() {
												ToastUtils.showToast(getString(R.string.share_cancel));
												Intent intent = new Intent(
														BDCropActivity.this,
														MemberActivity.class);
												intent.putExtra(
														"EXTRA_STRING_ORDER_FROM",
														CloudApi.VipFeature.OCR.name());
												startActivity(intent);
											}
										};
									}

									@Override
									public void onCancel() {
										Intent intent = new Intent(
												BDCropActivity.this,
												MemberActivity.class);
										intent.putExtra(
												"EXTRA_STRING_ORDER_FROM",
												CloudApi.VipFeature.OCR.name());
										startActivity(intent);
									}
								};

							} else {
								Intent intent = new Intent(BDCropActivity.this,
										MemberActivity.class);
								intent.putExtra("EXTRA_STRING_ORDER_FROM",
										CloudApi.VipFeature.OCR.name());
								startActivity(intent);
							}
						}
					});
					// Returns without cropping; the dialog was hidden in the posted runnable.
					return;
				}
				// The range is in displayed-bitmap pixels; rate below converts it to the processed
				// image.
				RectF croppedRange = cropImageView.getCroppedRange();
				if (lastCroppedRange == null
						|| !lastCroppedRange.toString().equals(
								croppedRange.toString())) {
					lastCroppedRange = croppedRange;
					ScanImageUtil dai = new ScanImageUtil();
					// This local shadows the bitmap field; it is the full processed image, not the
					// displayed one.
					Bitmap bitmap = dai.processAndSave(
							scanProcess, ShareDialog2.originConfig, true, null);
					if (bitmap == null || bitmap.getWidth() <= 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingDialog.hide();
								ToastUtils
										.showToast(getString(R.string.customtoast_pic_not_exist));
							}
						});
						return;
					} else {
						// Example: processed width 3000, displayed 1000, rate 3; a range starting
						// at left 100 crops from x 300.
						float rate = bitmap.getWidth() * 1f / bitmapWidth;
						int cropX = (int) (croppedRange.left * rate);
						int cropY = (int) (croppedRange.top * rate);
						int cropW = (int) (croppedRange.width() * rate);
						int cropH = (int) (croppedRange.height() * rate);
						Bitmap newBitmap = DrawableUtil.cropBitmap(bitmap,
								cropX, cropY, cropW, cropH, true);
						// Named from the current time in milliseconds, and saved below as JPEG at
						// quality 50.
						File cropFile = new File(FileUtil.getDir(".ocrCrop"),
								System.currentTimeMillis() + ".png");
						FileUtil.saveBitmap(
								Bitmap.CompressFormat.JPEG,
								50, newBitmap, cropFile.getPath());
						ocrCropPath = cropFile.getAbsolutePath();
					}
				}
				// Each mode opens its own screen with its own request code, and onActivityResult
				// handles results by these codes.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.hide();
						if (mode.name().equals(Mode.OCR.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									OcrResultActivity.class);
							intent.putExtra("EXTRA_STR_PATH", ocrCropPath);
							intent.putExtra("EXTRA_INT_ID", scanProcessId);
							startActivityForResult(intent, 0);
						} else if (mode.name().equals(Mode.TABLE.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									BDExcelActivity.class);
							intent.putExtra("EXTRA_STR_PATH", ocrCropPath);
							intent.putExtra("EXTRA_INT_ID", scanProcessId);
							startActivityForResult(intent, 2);
						} else if (mode.name().equals(Mode.CARD.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									BDCardActivity.class);
							intent.putExtra("EXTRA_STR_PATH", ocrCropPath);
							intent.putExtra("EXTRA_INT_ID", scanProcessId);
							intent.putExtra(BDCardActivity.enumTypeExtraKey,
									getIntent()
											.getStringExtra(
													BDCardActivity.enumTypeExtraKey));
							startActivityForResult(intent, 3);
						} else if (mode.name().equals(Mode.RECEIPT.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									BDReceiptActivity.class);
							intent.putExtra("EXTRA_STR_PATH", ocrCropPath);
							intent.putExtra("EXTRA_INT_ID", scanProcessId);
							intent.putExtra(BDReceiptActivity.extraEnumType,
									getIntent().getStringExtra(
											BDReceiptActivity.extraEnumType));
							startActivityForResult(intent, 4);
						} else if (mode.name().equals(Mode.OBJECT.name())) {
							Intent intent = new Intent(BDCropActivity.this,
									BDRecognizeActivity.class);
							intent.putExtra("EXTRA_STR_PATH", ocrCropPath);
							intent.putExtra("EXTRA_INT_ID", scanProcessId);
							intent.putExtra(
									BDRecognizeActivity.EXTRA_ENUM_TYPE,
									getIntent().getStringExtra(
											BDRecognizeActivity.EXTRA_ENUM_TYPE));
							startActivityForResult(intent, 5);
						} else if (mode.name().equals(Mode.RESTORE.name())) {
							// 老照修复
							Intent intent = new Intent(BDCropActivity.this,
									OldRestoreActivity.class);
							intent.putExtra("path", ocrCropPath);
							intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
							startActivityForResult(intent, 6);
						} else if (mode.name().equals(Mode.GIF.name())) {
							// GIF合成
							Intent intent = new Intent(BDCropActivity.this,
									MotionActivity.class);
							intent.putExtra("path", ocrCropPath);
							intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
							startActivityForResult(intent, 7);
						}
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// OCR result: only RESULT_OK takes the returned record and closes this screen.
		case 0:
			if (resultCode != RESULT_OK)
				break;
			handleOver = true;
			scanProcess = (ScanProcess) data
					.getSerializableExtra("scanProcess");
			onBackPressed();
			break;
		case 1:
			// Cut result: the returned record replaces the current one and the image is reloaded
			// from disk.
			if (data == null)
				return;
			if (resultCode == RESULT_OK) {
				// 抠图
				scanProcess = (ScanProcess) data
						.getSerializableExtra("EXTRA_SCANPROCESS");
				loadBitmap(null);
				needRefresh = true;
			}
			break;
		// Table, card, receipt and object screens just mark handling done and close on RESULT_OK.
		case 2:
		case 3:
		case 4:
		case 5:
			if (resultCode == RESULT_OK) {
				handleOver = true;
				onBackPressed();
			}
			break;
		case 6:
			// 老照修复
			boolean shouldFinish = data.getBooleanExtra("shouldFinish", false);
			scanProcess = (ScanProcess) data
					.getSerializableExtra("scanProcess");
			jumpedToRestore = data.getBooleanExtra("jumpedToRestore", false);
			if (shouldFinish) {
				onBackPressed();
			}
			break;
		case 7:
			// GIF result: either handleOver or shouldFinish closes this screen, and handleOver
			// also keeps the crop file on exit.
			handleOver = data.getBooleanExtra("handleOver", false);
			scanProcess = (ScanProcess) data
					.getSerializableExtra("scanProcess");
			boolean shouldFinish1 = data.getBooleanExtra("shouldFinish", false);
			jumpedToRestore = data.getBooleanExtra("jumpedToRestore", false);
			if (shouldFinish1 || handleOver) {
				onBackPressed();
			}
			break;
		}
	}

}
