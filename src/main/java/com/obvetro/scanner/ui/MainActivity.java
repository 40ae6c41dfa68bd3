/*
 * Shows a grayscale copy of the app icon made by a native routine and offers buttons to pick an
 * image from the gallery, open the result screen or open the camera. A picked image's file path is
 * resolved in onActivityResult, from the media store for content URIs or from the URI path
 * otherwise.
 */
package com.obvetro.scanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obvetro.scanner.R;

public class MainActivity  extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The request does not wait for an answer, so the screen builds at once whether or not the
		// permissions are granted.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},1);

		Button btSelect= (Button) findViewById(R.id.btn_select);
		Button btShow = (Button) findViewById(R.id.btn_showResult);
		Button btcamera = (Button) findViewById(R.id.btn_camera);

		btSelect.setOnClickListener(this);
		btShow.setOnClickListener(this);
		btcamera.setOnClickListener(this);

		Bitmap img1 = ((BitmapDrawable)getResources().getDrawable(R.drawable.app_icon)).getBitmap();
		int w = img1.getWidth(),h = img1.getHeight();
		// The buffer holds one ARGB int per pixel in row order, for example 9216 ints for a 96×96
		// icon.
		int[] pix = new int[w * h];
		img1.getPixels(pix, 0, w, 0, 0, w, h);
		int[] resultPixes = gray(pix, w, h);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		result.setPixels(resultPixes, 0, w, 0, 0, w, h);
		ImageView img2 = (ImageView) this.findViewById(R.id.img2);
		img2.setImageBitmap(result);



	}

	@Override
	public void onClick(View v)
	{
			switch (v.getId())
			{
				case R.id.btn_select:
					// Request code 0 marks the gallery pick that onActivityResult handles.
					Intent picture = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(picture,0);
					break;
				case R.id.btn_showResult:
					Intent intent2 = new Intent(this, ResultActivity.class);
					startActivity(intent2);
					break;
				case R.id.btn_camera:
					Intent intent1 = new Intent(this, CameraActivity.class);
					startActivity(intent1);
					break;
				default:
					break;

			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			Uri uri = data.getData();
			String  path = "";
			if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			{
				// The query selects only the data column, so index 0 on the first row holds the
				// file path.
				Cursor cursor = this.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
				cursor.moveToFirst();
				path = cursor.getString(0);
				cursor.close();
			} else if (uri != null)
				{
				// A URI with another scheme, such as file, gives its path directly.
				path = uri.getPath();
			}
			new Thread(){
				@Override
				public void run()
				{
					super.run();

				}
			}.start();

		}
	}

	/**
	 * A native method that is implemented by the 'native-lib' native library.
	 */
	public native int[] gray(int[] pixels,int w,int h);

	// Used to load the 'native-lib' library.
	static {
		// The static block loads the native library when the class is loaded, so gray() can
		// already be called in onCreate.
		System.loadLibrary("native-lib");
	}
}
