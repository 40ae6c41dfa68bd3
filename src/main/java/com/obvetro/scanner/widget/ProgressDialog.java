/*
 * Shows a dialog with a hint text on a white rounded panel; touches outside it never close it. The
 * constructor builds it fully, setHintView changes the text while it is up, and show and dismiss
 * silently ignore any exception.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;

public final class ProgressDialog {
    private Dialog dialog;

    private TextView hintView;

    private boolean showing = false;

    /**
     * cancelable controls only whether the back key closes the dialog; touches outside it never
     * do.
     */
    public ProgressDialog(Context context, String hintText, boolean cancelable) {
        dialog = new Dialog(context, R.style.MyDialog);
        Window win = dialog.getWindow();
        // The full-screen flag hides the status bar while the dialog is up.
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        WindowManager.LayoutParams wl = win.getAttributes();
        wl.gravity = Gravity.CENTER;

        LinearLayout ll = (LinearLayout) win.findViewById(R.id.ll_parent);
        CompatUtil.setViewBackground(ll, DrawableUtil.createRoundRect(Color.WHITE, DeviceUtils.dpToPx(5)));

        hintView = (TextView) win.findViewById(R.id.tv_hint);
        hintView.setText(hintText);


        boolean isXxhdpi = DeviceUtils.isXxhdpi();

        hintView.setTextSize(isXxhdpi ? 14 : 14);
    }

    /**
     * Replaces the hint text, for example to report progress stages while the dialog is shown.
     */
    public void setHintView(String text) {
        hintView.setText(text);
    }

    /**
     * Exceptions are caught and ignored, so the showing flag keeps its old value when show fails.
     */
    public void show() {
        try {
            dialog.show();
            showing = true;
        } catch (Exception e) {

        }
    }

    public void dismiss() {
        try {
            dialog.dismiss();
            showing = false;
        } catch (Exception e) {

        }
    }
}
