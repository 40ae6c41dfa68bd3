/*
 * Shows one image file full-screen. It decodes the "path" extra bounded by the screen size and
 * closes with a toast when no bitmap results. Otherwise it shows the bitmap centered inside a
 * zoomable PhotoView in preview mode, and the close icon acts as Back.
 */
package com.obvetro.scanner.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.zoom.PhotoScale;
import com.obvetro.scanner.widget.zoom.PhotoView;

public class PicPreviewActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_preview);
        final String path = getIntent().getStringExtra("path");
        final int width = DeviceUtils.getScreenWidth();
        final int height = DeviceUtils.getScreenHeight();
        // Decoding is bounded by the screen's width and height. A null result is reported to the
        // user as a missing picture.
        Bitmap mBitmap = DrawableUtil.decodeBitmap(path, width, height);
        if (mBitmap == null) {
            ToastUtils.showToast(getString(R.string.customtoast_pic_not_exist));
            finish();
            return;
        }
        PhotoView mPhotoView = (PhotoView) findViewById(R.id.photoView);
        ViewGroup.LayoutParams layoutParams = mPhotoView.getLayoutParams();
        // The size is set in onCreate, before the first layout pass, so it takes effect without a
        // setLayoutParams call.
        layoutParams.width = width;
        layoutParams.height = height;
        mPhotoView.setImageDrawable(new BitmapDrawable(getResources(), mBitmap));
        mPhotoView.setScaleType(PhotoScale.ScaleMode.CENTER_INSIDE);
        mPhotoView.previewMode = true;

        ImageView iv_close = (ImageView)findViewById(R.id.iv_close);
        // The same drawable is used for both states, so only the given colour argument can vary
        // the appearance.
        iv_close.setImageDrawable(DrawableUtil.createStateDrawable(-1996488705, R.drawable.camera_close, R.drawable.camera_close));
        iv_close.setOnClickListener(this);
    }
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.iv_close:
                onBackPressed();
                break;
        }
    }
}
