/*
 * Shows a text prompt in a 260dp-wide, white, rounded dialog: an optional title, an EditText
 * filled with the given hint and text, and cancel and OK buttons with the given labels. show()
 * opens it and raises the keyboard on the field; dismiss() hides the keyboard and closes it. OK
 * dismisses and then passes the field's text to the public listener. Cancel, an outside tap or
 * back closes the dialog without any callback.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

/**
 * 弹出输入框对话框
 */
public final class InputDialog {
    private Dialog dialog;
    public InputListener listener;
    /**
     * Shared by show(), dismiss() and the OK handler, which all act on this one field.
     */
    EditText editText;

    public InputDialog(final Context context, String title, String hint, String text, String cancelText, String okText) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_input);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams lp = window.getAttributes();
        // A fixed 260dp width whatever the screen size, unlike the screen-width menu dialogs.
        lp.width = DeviceUtils.dpToPx(260);
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        LinearLayout parent = window.findViewById(R.id.ll_parent);
        CompatUtil.setViewBackground(parent, DrawableUtil.createRoundedDrawable(0xffffffff, DeviceUtils.dpToPx(10)));
        TextView tvTitle = window.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        // An empty or null title hides the title view with GONE, so no blank space is left above
        // the input.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        editText = window.findViewById(R.id.et_input);
        editText.setHint(hint);
        editText.setText(text);
        TextView tvCancel = window.findViewById(R.id.tv_cancel);
        tvCancel.setText(cancelText);
        int roundRadius = DeviceUtils.dpToPx(10);
        int pressColor = ThemeColors.withAlpha(0xffafafaf, 0.5f);
        // Each button gets a state drawable keyed on state_pressed, built from its base color and
        // the same color at half alpha, with all eight corner radius values set to 10dp. The
        // cancel button uses the gray and OK uses the theme color.
        Drawable grayStateDrawable = DrawableUtil.createStateDrawable(
                0xffafafaf, pressColor, new float[]{roundRadius, roundRadius, roundRadius, roundRadius, roundRadius,
                        roundRadius, roundRadius, roundRadius}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(tvCancel, grayStateDrawable);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tvOk = window.findViewById(R.id.tv_ok);
        tvOk.setText(okText);
        int themeColor = ThemeColors.getThemeColor();
        int themeColor2 = ThemeColors.withAlpha(themeColor, 0.5f);
        Drawable themeStateDrawable = DrawableUtil.createStateDrawable(
                themeColor, themeColor2, new float[]{roundRadius, roundRadius, roundRadius, roundRadius, roundRadius,
                        roundRadius, roundRadius, roundRadius}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(tvOk, themeStateDrawable);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first and the text is read afterwards; the EditText keeps its
                // content after dismissal, so the listener still gets what was typed.
                dismiss();
                if (listener != null) {
                    listener.onConfirm(editText.getText().toString());
                }
            }
        });

        boolean xxhdpi = DeviceUtils.isXxhdpi();
        // setTextSize takes sp: 13.5 for the field and 14 for the rest on xxhdpi screens, 15.5 and
        // 16 otherwise.
        editText.setTextSize(xxhdpi ? 13.5f : 15.5f);
        tvTitle.setTextSize(xxhdpi ? 14f : 16f);
        tvCancel.setTextSize(xxhdpi ? 14f : 16f);
        tvOk.setTextSize(xxhdpi ? 14f : 16f);
    }

    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
                // The keyboard is requested only after show(), once the EditText is in a visible
                // window.
                AppUtils2.showKeyboard(editText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                InputMethodManager imm = (InputMethodManager) MyApplication.getInstance().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the EditText's window token while the dialog window
                // still exists, then dismisses the dialog.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface InputListener {
        void onConfirm(String text);
    }
}
