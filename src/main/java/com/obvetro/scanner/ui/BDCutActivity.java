/*
 * Lets the user adjust four crop corners on a scanned page and saves the cropped JPEG back to the
 * record. onCreate needs a serialized ScanProcess and a crop mode extra. A one-shot global layout
 * listener records the available size and starts CropLayoutThread, which decodes a scaled bitmap
 * and picks corners: stored, detected with OpenCV, or a default inset quad. It hands these to
 * IVCrop on the UI thread. The OK button runs SaveCropThread, which crops through ScanImageUtil,
 * writes the JPEG, saves the record, broadcasts CameraActivity.ACTION_REFRESH and, in BDCROP mode,
 * returns the record to the caller.
 */
package com.obvetro.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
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
 * 图片裁剪
 *
 */
public class BDCutActivity extends BaseActivity implements View.OnClickListener {
	static {
		// Loads the native OpenCV library when the class loads, ahead of the ScanImageUtil corner
		// detection used below.
		try {
			System.loadLibrary("opencv_java4");
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logException(AppLogger.errorTag, "", e);
		}
	}
	
	private ScanProcess scanProcess;
    private String cropType;//裁剪模式
	private LoadingDialog loadingDialog;//加载框
	private IVCrop cropView;//裁剪控件
	private ImageView okButton;
	/**
	 * Size the image is fitted into: parent height and screen width, both set in onGlobalLayout
	 * before CropLayoutThread starts.
	 */
	private int viewWidth;//显示区域的宽高
	private int viewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bd_cut);
		Intent startIntent = getIntent();
		scanProcess =(ScanProcess)startIntent.getSerializableExtra("EXTRA_SCANPROCESS");//获取扫描记录
		if (scanProcess == null) {
			finish();
			return;
		}

        // BDCROP is the only defined mode; SaveCropThread finishes the page only for that value.
        cropType = startIntent.getStringExtra("EXTRA_ENUM_TYPE");//裁剪模式
        if (TextUtils.isEmpty(cropType)) {
            finish();
            return;
        }
        
        loadingDialog = new LoadingDialog(this, true, true);//加载动画框
		cropView = (IVCrop)findViewById(R.id.cropIV);//裁剪控件

		//退出
		ImageView cancel = (ImageView)findViewById(R.id.iv_return);
		cancel.setImageDrawable(DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_return,
				R.drawable.handle_return));
		cancel.setOnClickListener(this);

		//完成
		okButton = (ImageView)findViewById(R.id.iv_ok);
		StateListDrawable okDrawable = DrawableUtil.createStateDrawable(0x88FFFFFF, R.drawable.handle_ok,
				R.drawable.handle_ok);
		okButton.setImageDrawable(okDrawable);
		okButton.setOnClickListener(this);
		
		//获取控件绘制完成的高度
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_parent);
        ViewTreeObserver vto = layout.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removed first so the listener runs once; otherwise each relayout would start
				// another CropLayoutThread.
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				viewHeight = layout.getHeight(); 
				viewWidth = DeviceUtils.getScreenWidth();
				new CropLayoutThread().start();
			}
		});
	}

	/**
	 * 控件布局完成后，找到原图，绘制4个点，放到控件上
	 */
	final class CropLayoutThread extends Thread {
		public CropLayoutThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			super.run();
			String path = scanProcess.originPath;//原图路径
			List<Float> ratioList = new ArrayList<>();//图标按比例缩放了，存这个比例
			// Decodes within 1700×2000; ratioList receives the scale factor used, which is read
			// below as scanScale.
			Bitmap bitmap = DrawableUtil.decodeBitmap(path, 1700, 2000, ratioList);//缩放找到
			float scanScale = ratioList.get(0);
			int bitWdith = bitmap.getWidth();
			int bitHeight = bitmap.getHeight();
			float viewScale = viewWidth*1.0f/viewHeight;
			float bitScale = bitWdith*1.0f/bitHeight;

			int imageWidth;
			int imageHeight;  //PhotoView显示的图片的宽高
			//图片按照宽度或者高度进行适配
			if(viewScale > bitScale) {
			    imageHeight=viewHeight;
			    imageWidth=(int)(imageHeight*bitScale);
            }else{
			    imageWidth=viewWidth;
			    imageHeight=(int)(imageWidth/bitScale);
            }

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Layout params are changed on the UI thread, since this thread may not touch
					// views.
					android.view.ViewGroup.LayoutParams layoutParams = cropView.getLayoutParams();
					layoutParams.width = imageWidth;
					layoutParams.height = imageHeight;
				}
			});
			
			double[][] recordPoints = scanProcess.getPoints();//已经记录的角点
			double[][] points = null;
			// Stored corners and bitmap corners differ by scanScale: detected bitmap points are
			// divided by it before being stored, and stored points are multiplied by it for
			// display. With scanScale 0.5, detected (400, 600) is stored as (800, 1200).
			if (recordPoints == null || recordPoints.length != 4) {//如果记录里没有角点
				new ScanImageUtil();
				points = ScanImageUtil.detectCorners(ScanImageUtil.bitmapToGrayMat(bitmap));//探测图片上得到的角点
				if (points != null && points.length == 4) {
					double[][] newpoints = new double[4][2];//除以缩放比例
					for(int i = 0; i< points.length; i++){
						newpoints[i][0] = points[i][0]/scanScale;
						newpoints[i][1] = points[i][1]/scanScale;
					}
					scanProcess.points = newpoints;

				}
			} else {
				points = new double[4][2];//记录里有角点，乘以xy的缩放比例
				for(int i = 0; i< points.length; i++){
					points[i][0] = recordPoints[i][0]*scanScale;
					points[i][1] = recordPoints[i][1]*scanScale;
				}
				
			}
			
			// Fallback quad inset by a quarter on each side, ordered top-left, bottom-left,
			// bottom-right, top-right; a 1000×800 bitmap gives (250,200), (250,600), (750,600),
			// (750,200).
			if (points == null) {//依旧没有角点
				points = new double[4][2];

				points[0] = new double[] { (float) bitWdith / 4.0f, (float) bitHeight / 4.0f };
				points[1] = new double[] { (float) bitWdith / 4.0f, (float) bitHeight * 3.0f / 4.0f };
				points[2] = new double[] { (float) bitWdith * 3.0f / 4.0f, (float) bitHeight * 3.0f / 4.0f };
				points[3] = new double[] { (float) bitWdith * 3.0f / 4.0f, (float) bitHeight / 4.0f };
			}

			final String finalPath = path;
			final Bitmap finalBitmap = bitmap;
			final double[][] finalPoints = points;
			runOnUiThread(new Runnable() {
				public void run() {
					cropView.setImageBitmap(finalBitmap);
					cropView.setPath(finalPath);
					// The second argument maps bitmap pixels to displayed pixels, e.g. 1080/1500 =
					// 0.72; scanScale is passed along as well.
					cropView.setCorners(finalPoints, 1.0 * imageWidth / finalBitmap.getWidth(), scanScale);
					loadingDialog.hide();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_ok: {//保存裁剪
			new SaveCropThread().start();
			break;
		}
		case R.id.iv_return: {
			// reset runs on a new thread while onBackPressed proceeds on the UI thread without
			// waiting for it.
			new Thread() {

				@Override
				public void run() {
					cropView.reset();
				}
			}.start();;
			onBackPressed();
			break;
		}
		}
	}

	/**
	 * 保存裁剪，如果不是第一次裁剪，将覆盖之前的裁剪图像
	 *
	 */
	public final class SaveCropThread extends Thread {
		/**
		 * Runs on the UI thread: shows the dialog and disables OK, so a second tap cannot start
		 * another save until the result is posted back.
		 */
		public SaveCropThread() {
			loadingDialog.show();
			okButton.setEnabled(false);
		}

		@Override
		public final void run() {
			// Holds TextUtil.SYN_ISOVER for the whole save, so other code locking that object
			// waits.
			synchronized (TextUtil.SYN_ISOVER) {
				// One-element array so the UI Runnable can read the flag set in the catch block.
				final boolean[] saved = { true };
				try {
					double[][] points = cropView.getCornerPoints();//裁剪矩形的角点
					if(points != null) {
						String cropPath = scanProcess.cropPath;
						scanProcess.points = points;
						ScanImageUtil utill = new ScanImageUtil();
						List<Float> scaleList = new ArrayList<>();
						scaleList.add(1f);
						// scaleList starts at 1 and is passed to loadScaledBitmap; its first
						// element afterward is stored with the crop path.
						Bitmap cropBitmap = utill.loadScaledBitmap(scanProcess, scaleList, false);//按角点裁剪好的位图
						if (TextUtils.isEmpty(cropPath)) {//裁剪图像还是空
							// A record without a crop path gets a new file under the .handle
							// directory, named by the current time in milliseconds.
							cropPath = new File(FileUtil.getSubDir(".handle"), System.currentTimeMillis() + ".jpg")
									.getAbsolutePath();
						}
						// A failed compression is printed and abandons the save, so the record is
						// not saved with this path.
						try {
							// Writes at JPEG quality 50.
							JpegUtil.native_Compress(cropBitmap, 50, cropPath);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						ScanDatabase scanDatabase = new ScanDatabase(BDCutActivity.this);
						scanDatabase.open();
						scanProcess.setCrop(cropPath, scaleList.get(0));
						scanDatabase.saveScanProcess(scanProcess);
						scanDatabase.close();

						// Lets receivers of ACTION_REFRESH reload the edited record.
						Intent intent = new Intent(CameraActivity.ACTION_REFRESH);
						sendBroadcast(intent);
					}
				} catch (Exception e) {
					saved[0] = false;
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					public void run() {
						loadingDialog.hide();
						okButton.setEnabled(true);
						// A failed save or a non-BDCROP mode leaves the page open with OK
						// re-enabled; otherwise the updated record goes back to the caller in the
						// starting intent.
						if (saved[0] && cropType.equals(CropMode.BDCROP.name())) {
							Intent startIntent = getIntent();
							startIntent.putExtra("EXTRA_SCANPROCESS", scanProcess);
							setResult(RESULT_OK, startIntent);
							cropView.reset();
							cropView.setImageBitmap(null);
							finish();
						}
					}
				});
			}
		}
	}
    /**
     * 裁剪模式
     *
     */
	public enum CropMode {
		/**
		 * Its name is compared with the EXTRA_ENUM_TYPE string.
		 */
		BDCROP
	}
}
