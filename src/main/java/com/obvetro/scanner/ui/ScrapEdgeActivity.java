/*
 * Lets the user adjust the four corners of a scanned page. onCreate requires a ScanProcess extra,
 * then LoadCropThread decodes a downscaled copy of its origin image off the UI thread, sizes the
 * crop view to fit the screen and places corners from saved points, from edge detection or as a
 * default rectangle. Confirming starts SaveCropThread, which writes the cropped image, records it
 * on the ScanProcess and opens FilterActivity; an OK result from there is passed back and closes
 * this screen.
 */
package com.obvetro.scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.JpegUtil;
import com.obvetro.scanner.util.ScanImageUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.widget.IVCrop;
import com.obvetro.scanner.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 裁边
 */
public class ScrapEdgeActivity extends BaseActivity implements View.OnClickListener {
	private IVCrop cropView;
	private LoadingDialog loadingDialog;
	private ScanProcess scanProcess;

	static {
		try {
			System.loadLibrary("opencv_java4");
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logException(AppLogger.errorTag, "", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scrap_edge);

		scanProcess = (ScanProcess) getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
		// Without the extra there is nothing to crop, so the activity closes before any view is
		// set up.
		if (scanProcess == null) {
			finish();
			return;
		}

		loadingDialog = new LoadingDialog(this, true, true);

		cropView = findViewById(R.id.cropIV);

		ImageView ivReturn = findViewById(R.id.iv_return);
		ivReturn.setImageDrawable(DrawableUtil.createPressedDrawable(0x88ffffff, R.drawable.handle_return, R.drawable.handle_return));
		ivReturn.setOnClickListener(this);


		ImageView ivOk = findViewById(R.id.iv_ok);
		ivOk.setImageDrawable(DrawableUtil.createPressedDrawable(0x88ffffff, R.drawable.handle_ok, R.drawable.handle_ok));
		ivOk.setOnClickListener(this);

		new LoadCropThread().start();

	}

	final class LoadCropThread extends Thread {
		/**
		 * The dialog is shown in the constructor, which runs on the UI thread; run() hides it
		 * later from a posted runnable.
		 */
		public LoadCropThread() {
			loadingDialog.show();
		}

		@Override
		public final void run() {
			super.run();
			int screenWidth = DeviceUtils.getScreenWidth();
			int screenHeight = DeviceUtils.getScreenHeight();

			String path = scanProcess.originPath;
			List<Float> ratios = new ArrayList<>();
			Bitmap output = DrawableUtil.decodeScaledBitmap(path, 1700, 2000, ratios);
			// decodeScaledBitmap must put at least one ratio into the list, since index 0 is read
			// unconditionally.
			final float ratio = ratios.get(0);

			int w = output.getWidth(), h = output.getHeight();
			float aspectRatio = 1.0f * w / h;
			final int viewWidth, viewHeight;
			// Fits the image inside the screen: a 1080x1920 screen (0.5625) and a 1700x2000 bitmap
			// (0.85) take the else branch, giving 1080 wide by 1080 / 0.85 = 1270 high.
			if (1.0f * screenWidth / screenHeight > aspectRatio) {
				viewWidth = (int) (screenHeight * aspectRatio);
				viewHeight = screenHeight;
			} else {
				viewWidth = screenWidth;
				viewHeight = (int) (screenWidth / aspectRatio);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup.LayoutParams params = cropView.getLayoutParams();
					params.width = viewWidth;
					params.height = viewHeight;
				}
			});

			double[][] points = scanProcess.getPoints();
			double[][] finalPoints;
			if (points != null && points.length == 4) {
				finalPoints = new double[4][2];
				for (int i = 0; i < points.length; i++) {
					// Saved points are turned into bitmap coordinates; with a ratio of 0.5 a
					// stored corner at (800, 1200) becomes (400, 600).
					finalPoints[i][0] = points[i][0] * ratio;
					finalPoints[i][1] = points[i][1] * ratio;
				}
			} else {
				new ScanImageUtil();
				finalPoints = ScanImageUtil.detectCorners(ScanImageUtil.bitmapToGrayMat(output));
				if (finalPoints != null && finalPoints.length == 4) {
					// stored points are kept in the original image's scale
					double[][] scaledPoints = new double[4][2];
					for (int i = 0; i < finalPoints.length; i++) {
						scaledPoints[i][0] = finalPoints[i][0] / ratio;
						scaledPoints[i][1] = finalPoints[i][1] / ratio;
					}
					scanProcess.points = scaledPoints;
				}
			}
			if (finalPoints == null) {
				// With no corners found, the middle half of the bitmap is used in the bitmap's own
				// scale: a 1600x2000 bitmap gives (400,500), (400,1500), (1200,1500) and
				// (1200,500). These are not written back to scanProcess.points.
				float margin_x = w / 4.0f, margin_y = h / 4.0f;
				points = new double[4][2];
				points[0] = new double[] { margin_x, margin_y };
				points[1] = new double[] { margin_x, 3 * margin_y };
				points[2] = new double[] { 3 * margin_x, 3 * margin_y };
				points[3] = new double[] { 3 * margin_x, margin_y };
				finalPoints = points;
			}

			final double[][] cropPoints = finalPoints;
			final String cropPath = path;
			final Bitmap finalBitmap = output;
			final float finalRatio = ratio;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cropView.setImageBitmap(finalBitmap);
					cropView.setPath(cropPath);
					// The second argument scales bitmap pixels to view pixels, for example 1080 /
					// 1700 ≈ 0.635 for the sizes above; the decode ratio is handed over as well.
					cropView.setCropPoints(cropPoints, 1.0 * viewWidth / finalBitmap.getWidth(), finalRatio);
					loadingDialog.hide();
				}
			});
		}
	}

	public final class SaveCropThread extends Thread {
		public SaveCropThread() {
			loadingDialog.show();
		}

		@Override
		public final void run() {
			// Holding this lock makes the save wait for, and exclude, any other code synchronizing
			// on the same object, including a second tap on OK.
			synchronized (TextUtil.SYN_ISOVER) {
				ScanProcess process = scanProcess;
				double[][] points = cropView.getCornerPoints();
				// With no corner points nothing is written, but FilterActivity is still opened
				// with the unchanged process.
				if (points != null) {
					String path = scanProcess.cropPath;
					scanProcess.points = points;
					Bitmap bitmap;
					ScanImageUtil scanImageUtil = new ScanImageUtil();
					final List<Float> ratios = new ArrayList<>();
					// Seeding index 0 with 1.0 means ratios.get(0) below has a value even if
					// loadScaledBitmap adds none.
					ratios.add(1.0f);
					bitmap = scanImageUtil.loadScaledBitmap(scanProcess, ratios, false);
					if (TextUtils.isEmpty(path)) {
						// A process without a crop path gets a new file in the .handle folder,
						// named by the current time in milliseconds.
						path = new File(FileUtil.getOrCreateFolder(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
					}
					// A compression failure is printed and the save stops without recording the path.
					try {
						JpegUtil.native_Compress(bitmap, 50, path);
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingDialog.hide();
							}
						});
						return;
					}
					scanProcess.points = points;
					scanProcess.setCrop(path, ratios.get(0));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingDialog.hide();
						Intent intent = new Intent(ScrapEdgeActivity.this, FilterActivity.class);
						intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
						startActivityForResult(intent, 0);
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_return:
				// Releasing the crop view and deleting the origin file run on a separate thread
				// while onBackPressed is called at once, so the deletion can finish after the
				// activity has gone.
				new Thread() {
					@Override
					public final void run() {
						cropView.release();
						String path = scanProcess.originPath;
						File file = new File(path);
						FileUtil.delete(file, true);
					}
				}.start();
				onBackPressed();
				break;
			case R.id.iv_ok:
				new SaveCropThread().start();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 0 is relayed; otherwise the user stays here and can
		// adjust the corners again.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			cropView.release();
			cropView.setImageBitmap(null);
			finish();
		}
	}
}
