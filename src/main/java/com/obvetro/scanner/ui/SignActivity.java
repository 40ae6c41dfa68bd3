/*
 * Lets the user draw a signature on a GestureSignatureView and then clear it or save it. Saving
 * passes the view's cached bitmap through GestureSignatureView.getSignatureBitmap and writes it as
 * a PNG named by timestamp in the sign directory. It then returns the file's absolute path as the
 * "path" extra with RESULT_OK; an exception while saving returns RESULT_CANCELED instead. Either
 * way the screen closes after a save.
 */
package com.obvetro.scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.GestureSignatureView;

import java.io.File;

public class SignActivity extends BaseActivity implements OnClickListener {

    private GestureSignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp when setStatusBarColor returns true and 50dp otherwise.
        boolean hasNotch = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
        if (hasNotch) {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35.0F);
        } else {
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50.0F);
        }

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        AppUtils2.applyToolbarStyle(titleLayout, tvTitle, ivBack);

        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        Drawable drawable9 = DrawableUtil.createStateDrawable(0xFF000000, 0x88000000, R.drawable.camera_close, R.drawable.camera_close, android.R.attr.state_pressed);
        ivClose.setImageDrawable(drawable9);
        ivClose.setOnClickListener(this);

        ImageView ivOk = (ImageView) findViewById(R.id.iv_ok);
        Drawable drawable10 = DrawableUtil.createStateDrawable(0xFF000000, 0x22000000, R.drawable.sign_ok, R.drawable.sign_ok, android.R.attr.state_pressed);
        ivOk.setImageDrawable(drawable10);
        ivOk.setOnClickListener(this);

        signatureView = (GestureSignatureView) findViewById(R.id.gestureSignatureView);
        GradientDrawable drawable11 = DrawableUtil.createRoundedDrawable(0xffefeff4, DeviceUtils.dpToPx(5.0F));
        CompatUtil.setViewBackground(signatureView, drawable11);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // 清空签名
                if (signatureView.canvas != null) {
                    signatureView.isSigned = false;
                    signatureView.path.reset();
                    signatureView.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    signatureView.invalidate();
                }
                break;

            case R.id.iv_ok:
                File signDir = FileUtil.getSignDir(".sign");
                // The file name is the current time in milliseconds, so saves made in different
                // milliseconds never share a name.
                File file = new File(signDir, System.currentTimeMillis() + ".png");
                try {
                    String path = file.getAbsolutePath();
                    Bitmap bitmap = GestureSignatureView.getSignatureBitmap(signatureView.cacheBitmap);
                    // PNG is lossless, so Bitmap.compress ignores the quality value 50.
                    FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 50, bitmap, path);
                    // The launching Intent is reused as the result, so any extras the caller sent
                    // come back alongside "path".
                    Intent data = getIntent();
                    data.putExtra("path", file.getAbsolutePath());
                    setResult(Activity.RESULT_OK, data);
                } catch (Exception e) {
                    setResult(Activity.RESULT_CANCELED);
                    e.printStackTrace();
                }
                // finish runs after both success and failure, so the caller always gets the result
                // set just above.
                finish();
                break;

            case R.id.ll_back:
                onBackPressed();
                break;
        }
    }
}
