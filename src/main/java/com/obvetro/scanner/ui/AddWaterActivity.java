/*
 * Shows a scanned page passed in the intent as a ScanProcess, lets the user type watermark text,
 * and saves the watermarked image as that page's processed file. Tapping add opens an input
 * dialog. A worker thread then renders the processed image with ScanImageUtil, tiles the text over
 * it with addWatermark and keeps the result in watermarkBitmap, which the UI thread then displays.
 * Tapping complete first checks a feature gate. Then, only if a watermark exists, it compresses
 * watermarkBitmap to the handle path, updates the database row, starts HandleService and finishes
 * with RESULT_OK.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.InputDialog;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ShareDialog2;

import java.io.File;

/**
 * 添水印
 */
public class AddWaterActivity extends BaseActivity implements View.OnClickListener {

	private ImageView picView;
	private ScanProcess scanProcess;
	private LoadingDialog loadingDialog;
	/**
	 * Null until a watermark has been rendered, and while it stays null the complete button does
	 * nothing; it is written on a worker thread and read on the UI thread.
	 */
	private Bitmap watermarkBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addwater);
		loadingDialog = new LoadingDialog(this, true, true);// 加载转圈

		scanProcess = (ScanProcess) getIntent().getSerializableExtra(
				"EXTRA_SCANPROCESS");
		// Without a ScanProcess the screen stays unwired: no listeners are set and no image is
		// loaded.
		if (scanProcess == null)
			return;

		// 标题
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		int themeColor = ThemeColors.getThemeColor();
		// The boolean from setStatusBarColor picks the title height, 35dp when true and 50dp
		// otherwise; that same height is subtracted below when sizing the picture area.
		boolean isSmallScreen = DeviceUtils.setStatusBarColor(this, themeColor);
		ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
		if (isSmallScreen) {
			layoutParams.height = DeviceUtils.dpToPx(35);
		} else {
			layoutParams.height = DeviceUtils.dpToPx(50);
		}

		TextView mid_tv = (TextView) findViewById(R.id.tv_title);

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView leftImg = (ImageView) findViewById(R.id.iv_back);

		LinearLayout completeLayout = (LinearLayout) findViewById(R.id.ll_complete);
		completeLayout.setOnClickListener(this);
		ImageView rightImg = (ImageView) findViewById(R.id.iv_complete);
		rightImg.setImageDrawable(DrawableUtil.createPressedDrawable(-1, -1996488705,
				R.drawable.handle_ok,
				R.drawable.handle_ok, android.R.attr.state_pressed));

		AppUtils2.applyToolbarStyle(titleLayout, mid_tv, leftImg);

		picView = (ImageView) findViewById(R.id.iv_pic);

		// 显示大小
		int picWidth = DeviceUtils.getScreenWidth();
		// The picture box is the full screen width by the screen height minus a fixed 80dp, the
		// title height and the status bar.
		int picHeight = DeviceUtils.getScreenHeight()
				- DeviceUtils.dpToPx(80) - layoutParams.height
				- DeviceUtils.getStatusBarHeight(this);

		Bitmap bitmap = scanProcess.loadBitmap(picWidth, picHeight);
		picView.setImageBitmap(bitmap);

		// 重新设置显示大小
		float picHoverWidth = bitmap.getWidth() * 1F / bitmap.getHeight();
		// If the box is relatively wider than the image, height limits and width shrinks;
		// otherwise width limits and height shrinks. Example: box 1080x1600 (0.675) with a
		// 1000x2000 bitmap (0.5) gives width 1600*0.5=800, so the view is 800x1600.
		if (picWidth * 1F / picHeight > bitmap.getWidth() * 1F
				/ bitmap.getHeight()) {
			picWidth = (int) (picHeight * picHoverWidth);
		} else {
			picHeight = (int) (picWidth / picHoverWidth);
		}

		ViewGroup.LayoutParams pLayoutParams = picView.getLayoutParams();
		pLayoutParams.width = picWidth;
		pLayoutParams.height = picHeight;

		// 底部
		RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
		bottomLayout.setBackgroundColor(themeColor);

		TextView addTv = (TextView) findViewById(R.id.tv_add);
		StateListDrawable addDrawable = DrawableUtil.createAlphaPressedDrawable(125, R.drawable.addsign_add);
		int width = DeviceUtils.dpToPx(20);
		int height = DeviceUtils.dpToPx(20);
		// Compound drawables are drawn only with explicit bounds; this gives a 20dp square above
		// the label.
		addDrawable.setBounds(0, 0, width, height);
		addTv.setCompoundDrawables(null, addDrawable, null, null);// 设置图片
		addTv.setOnClickListener(this);
		addTv.setTextColor(DrawableUtil.createPressedColors(-1, 587202559,
				android.R.attr.state_pressed));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:// 返回
			onBackPressed();
			break;

		case R.id.ll_complete:// 成功
			// When isAdAllowed returns false for this key the user is sent to MemberActivity with
			// an origin tag, and nothing is saved.
			if (!AppUtils2.isAdAllowed("ADR_WATER_IS_VIP")) {
				Intent intent = new Intent(this, MemberActivity.class);
				intent.putExtra("EXTRA_STRING_ORDER_FROM",
						CloudApi.VipFeature.OTHER.name());
				startActivity(intent);
				return;
			}

			if (watermarkBitmap != null) {
				ScanDatabase db = new ScanDatabase(this);

				// 写入文件
				String handlePath = scanProcess.handlePath;
				// A page without a handle path gets a new file in the ".handle" directory, named
				// by the current time in milliseconds; an existing path is overwritten in place.
				if (TextUtils.isEmpty(handlePath)) {
					File file = new File(FileUtil.getDirectory(".handle"),
							System.currentTimeMillis() + ".jpg");
					handlePath = file.getAbsolutePath();
				}
				JpegUtil.native_Compress(watermarkBitmap,
						ShareDialog2.originConfig.quality, handlePath);

				// 存数据库
				scanProcess.setHandlePath(handlePath, false,
						scanProcess.handleScale);
				db.open();
				db.updateScanProcess(scanProcess);
				db.close();

				// 云同步
				Intent intent = new Intent(this, HandleService.class);
				intent.putExtra("type", 3);
				startService(intent);

				// 返回
				setResult(RESULT_OK);
				finish();
			}

			break;
		case R.id.tv_add:// 添加
			final InputDialog dialog = new InputDialog(this, "",
					getString(R.string.input_watermark), "",
					getString(R.string.warning_cancel),
					getString(R.string.warning_ok));
			dialog.show();
			dialog.listener = new InputDialog.InputListener() {

				@Override
				public void onConfirm(final String input) {
					// Empty or null input closes the dialog without showing the spinner or
					// rendering anything.
					if (!TextUtils.isEmpty(input)) {
						loadingDialog.show();
						new Thread() {
							public void run() {
								// 获取handle处理后的图像
								ScanImageUtil imageUtil = new ScanImageUtil();
								// Rendering runs off the UI thread; the spinner stays up until the
								// runnable below hides it.
								final Bitmap bitmap = imageUtil.processAndSave(
										scanProcess, ShareDialog2.originConfig, true, null);
								// If the rendered bitmap is null, zero-width or recycled,
								// watermarkBitmap keeps its previous value, so the view then shows
								// the older watermark or nothing.
								if (bitmap != null && bitmap.getWidth() > 0
										&& !bitmap.isRecycled()) {
									watermarkBitmap = addWatermark(input,
											bitmap);
								}
								// The dialog and the ImageView may only be touched on the UI
								// thread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										loadingDialog.hide();
										picView.setImageBitmap(watermarkBitmap); // 显示
									}
								});
							};
						}.start();
					}
				}
			};
			break;

		}

	}

	/**
	 * 水印
	 * 
	 * @param markWord 水印文字
	 * @param src 原图
	 * @return 加了水印的新图
	 */
	private Bitmap addWatermark(String markWord, Bitmap src) {
		// Copies src onto a new ARGB_8888 bitmap of equal size and tiles the text over it at
		// 125px, rotated -30 degrees; src itself is not drawn on.
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		float param = 125;
		paint.setTextSize(param);
		paint.setAntiAlias(true);
		canvas.drawBitmap(src, 0, 0, paint);

		// Black with a low alpha, so the text shows faintly over the page.
		paint.setColor(Color.parseColor("#22000000"));

		canvas.save();
		// The canvas rotates about its top-left origin, so rows start at x = -w and run out to the
		// diagonal to cover the whole turned image.
		canvas.rotate(-30);

		float txtLen = paint.measureText(markWord); // 文字的长度

		// Image diagonal, e.g. 2236 for 1000x2000, used as the limit for both rows and columns.
		int maxwh = (int) Math.sqrt(w * w + h * h); // 截取最大的区域画水印; 勾股定理
		// Rows sit h/10 + 100 apart: for h=2000 the first is at y=200, then 500, 800 and so on up
		// to the diagonal.
		int stepV = h / 10; // 每隔一段距离画水印
		int distance = stepV + 100;

		int index = 0;

		for (int y = stepV; y <= maxwh; y += distance) {
			// Odd rows start one text length further right, and within a row words step by twice
			// their length, so each word has a gap of its own width and rows are staggered.
			float tempX = (-w) + (index++ % 2) * txtLen;

			while (tempX < maxwh) {
				canvas.drawText(markWord, tempX, y, paint);
				tempX += 2 * txtLen;

			}

		}

		// Undoes the rotation before returning; bm holds the copied image plus the text.
		canvas.restore();

		return bm;
	}
}
