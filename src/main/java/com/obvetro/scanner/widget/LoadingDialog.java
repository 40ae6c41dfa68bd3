/*
 * Shows a spinning-circle layout in a dialog while work is in progress. The constructor builds and
 * styles the window once, and show and hide open and close it and keep a showing flag. Both calls
 * swallow any exception from the window system, so a failed show or dismiss never reaches the
 * caller.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obvetro.scanner.R;

/**
 * 转圈显示耐心等待
 */
public final class LoadingDialog {

    private Dialog dialog;
    private boolean showing = false;

    public LoadingDialog(Context activity, boolean touchOutHide, boolean canBackHide) {

        dialog = new Dialog(activity, R.style.MyDialog);
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_spinning_circle);
        dialog.setCanceledOnTouchOutside(touchOutHide);
        dialog.setCancelable(canBackHide);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Darkens the content behind the dialog to 75% of full dimming.
        lp.dimAmount = 0.75f;
    }

    public void show() {
        try {
            dialog.show();
            // The flag is set only after show returns, so a show that throws leaves it false.
            showing = true;
        } catch (Exception e) {
            // 显示失败时忽略
        }
    }

    public void hide() {
        try {
            dialog.dismiss();
            // The flag is cleared only after dismiss returns, so a dismiss that throws leaves it
            // unchanged.
            showing = false;
        } catch (Exception e) {
            // 关闭失败时忽略
        }
    }
}
