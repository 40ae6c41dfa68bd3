/*
 * Shows an image from the "path" extra at screen width with a crop frame, and on OK saves the crop
 * and returns. The crop is saved twice to savePath: first from the screen-sized bitmap at JPEG
 * quality 50, then cut from a decode of up to 3000x4000 at quality 100, with the frame scaled by
 * the width ratio of the two decodes. The frame's aspect ratio is fixed only when both ratio
 * extras are positive, and cancel finishes without setting a result.
 */
package com.obvetro.scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.widget.cropper.CropImageView;

import java.util.ArrayList;

public class CropActivity extends Activity
{
	private String savePath;
	/**
	 * Read from the "width" and "height" extras, each 300 when the extra is absent.
	 */
	private int outputWidth;
	private int outputHeight;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_crop);

		final CropImageView cropImageView = (CropImageView) findViewById(R.id.cropImageView);
		Intent data = getIntent();
		
		// An absent or empty path closes the screen before any result is set, so the caller gets
		// the default RESULT_CANCELED.
		final String path = getIntent().getStringExtra("path");
		if (TextUtils.isEmpty(path))
		{
			finish();
			return;
		}

		int screenWidth = DeviceUtils.getScreenWidth();
		int screenHeight = DeviceUtils.getScreenHeight();

		// The image is decoded sampled against the screen size, and the OK handler relies on this
		// same bitmap as the unit for the crop range; an undecodable file also finishes here.
		final Bitmap sourceBitmap = DrawableUtil.decodeSampledBitmap(path, screenWidth, screenHeight);
		if (sourceBitmap == null)
		{
			finish();
			return;
		}
		cropImageView.setImageBitmap(sourceBitmap);

		//重设置原图容器的宽高
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
		lp.width = screenWidth;
		int bh = sourceBitmap.getHeight();
		int bw = sourceBitmap.getWidth();
		// The view's height keeps the bitmap's aspect at full screen width, e.g. screen 1080 and
		// bitmap 540x720 give 1080/540*720 = 1440.
		lp.height=(int)(screenWidth*1.f/bw*bh);

		float aspectRx = data.getFloatExtra("aspectRatioX", -1);
		float aspectRy = data.getFloatExtra("aspectRatioY", -1);
		// The extras default to -1, so the frame stays free unless both ratio extras are above
		// zero.
		if (aspectRx > 0 && aspectRy > 0) {
			cropImageView.setAspectRatio(aspectRx, aspectRy);
			cropImageView.setFixedAspectRatio(true);
		}

		outputWidth = data.getIntExtra("width", 300);
		outputHeight = data.getIntExtra("height", 300);
		savePath = data.getStringExtra("savePath");

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		Button btnCancle = (Button) findViewById(R.id.btn_cancel);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//生成小图
				Bitmap crop = cropImageView.getCroppedImage();
				FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 50, crop, savePath);
				
				//生成原图尺寸的抠图
				ArrayList<Float>  scales=new ArrayList<Float>();
				Bitmap originBmp = DrawableUtil.decodeWithScale(path, 3000, 4000, scales);
				
				RectF r = cropImageView.getCroppedRange();
				// The crop rectangle is multiplied by this to map it onto the larger decode, e.g.
				// source 1000 wide and origin 3000 wide give 3, so left 100 becomes 300.
				float ratio = 1.f * originBmp.getWidth() / sourceBitmap.getWidth();
			
				Bitmap bigBmp = DrawableUtil.cropBitmap(originBmp, 
						(int) (r.left * ratio), (int) (r.top * ratio),
						(int) (r.width() * ratio), (int) (r.height() * ratio), true);
				FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 100, bigBmp, savePath);
				
				// The launching intent is handed back with savePath set.
				Intent intent = getIntent();
				intent.putExtra("savePath", savePath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btnCancle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
