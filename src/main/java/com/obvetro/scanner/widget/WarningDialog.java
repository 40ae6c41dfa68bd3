/*
 * Builds a styled confirm/cancel dialog. The constructor inflates dialog_warning into a Dialog,
 * fills the title, an HTML message and two buttons, tints the close badge and the buttons with the
 * theme color, and sizes text, width and margins by whether DeviceUtils reports xxhdpi. The close
 * area, OK and Cancel all dismiss the dialog, and OK and Cancel then call the public listener,
 * which is read at tap time and so may be set after construction. An empty button label hides that
 * button and gives the other equal side margins. The setters look views up again by id in the
 * dialog window, and show or showImmersive displays it.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

public final class WarningDialog {
    /**
     * Assigned once in the constructor; the setters all reach their views through this dialog's
     * window.
     */
    public Dialog dialog;


    /**
     * title falls back to R.string.warning_hint when null or empty; message must not be null
     * because replace is called on it; a null or empty okBtn or cancelBtn hides that button. Back
     * press and outside taps close the dialog until setCloseVisible turns both off.
     */
    @SuppressWarnings("deprecation")
    public WarningDialog(final Context context, String title, String message, String okBtn, String cancelBtn) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_warning);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        // Lets the dialog window appear over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
        tvTitle.setText(TextUtils.isEmpty(title) ? context.getString(R.string.warning_hint) : title);

        // Read once here and used for every size choice below, so the two sets of text sizes,
        // widths and margins never mix.
        boolean isXxhdpi = DeviceUtils.isXxhdpi();


        //rl_close
        RelativeLayout rlClose = (RelativeLayout) window.findViewById(R.id.rl_close);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int themeColor = ThemeColors.getThemeColor();
        shape.setColor(themeColor);
        // Alpha is on a 0 to 255 scale, so 179 is about 70% opaque, matching the 0.7f used for the
        // close icon's second color.
        shape.setAlpha(179);
        CompatUtil.setViewBackground(rlClose, shape);

        ImageView imgClose = (ImageView) window.findViewById(R.id.iv_close);
        // The icon is the same in both states; only its tint changes while pressed.
        StateListDrawable sldCancel = DrawableUtil.createStateDrawable(Color.WHITE, ThemeColors.withAlpha(themeColor, 0.7f),
                R.drawable.warning_close, R.drawable.warning_close, android.R.attr.state_pressed);
        imgClose.setImageDrawable(sldCancel);

        // Taps are taken on rl_close_click rather than on the tinted rl_close. Closing this way
        // calls neither listener method.
        RelativeLayout rlCloseClick = (RelativeLayout) window.findViewById(R.id.rl_close_click);
        rlCloseClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });


        TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);
        // The message is parsed as HTML, where raw line breaks do not start new lines, so "a\nb"
        // becomes "a<br>b" and renders on two lines.
        tvMessage.setText(CompatUtil.fromHtmlText(message.replace("\n", "<br>")));
        tvMessage.setGravity(Gravity.CENTER);


        RelativeLayout rlOK = (RelativeLayout) window.findViewById(R.id.rl_ok);
        Button btnOK = (Button) window.findViewById(R.id.btn_ok);
        btnOK.setText(okBtn);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the callback, so the listener acts after this dialog has
                // started closing; a null listener means the tap only closes it.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        // Converted once and shared by the OK and Cancel backgrounds.
        int radius = DeviceUtils.dpToPx(5);
        StateListDrawable sld = DrawableUtil.createStateDrawable(themeColor, ThemeColors.withAlpha(themeColor, 0.5f), new float[]{radius},
                android.R.attr.state_pressed);
        CompatUtil.setViewBackground(btnOK, sld);
        // Visibility is set on the rl_ok wrapper, so an empty label removes the button together
        // with its margins.
        if (!TextUtils.isEmpty(okBtn)) {
            rlOK.setVisibility(View.VISIBLE);
        } else {
            rlOK.setVisibility(View.GONE);
        }

        final RelativeLayout rlCancel = (RelativeLayout) window.findViewById(R.id.rl_cancel);
        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        btnCancel.setText(cancelBtn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        StateListDrawable sldCancel2 = DrawableUtil.createStateDrawable(themeColor, ThemeColors.withAlpha(themeColor, 0.5f), new float[]{radius},
                android.R.attr.state_pressed);
        // Built with the same arguments as OK's background, then faded to alpha 179, so Cancel
        // differs from OK only in opacity.
        sldCancel2.setAlpha(179);
        CompatUtil.setViewBackground(btnCancel, sldCancel2);

        if (!TextUtils.isEmpty(cancelBtn)) {
            rlCancel.setVisibility(View.VISIBLE);
        } else {
            rlCancel.setVisibility(View.GONE);
        }

        // setTextSize(float) takes sp; the xxhdpi set is smaller, for example the title is 14sp
        // there and 17sp otherwise.
        tvTitle.setTextSize(isXxhdpi ? 14 : 17);
        tvMessage.setTextSize(isXxhdpi ? 13 : 15);
        btnOK.setTextSize(isXxhdpi ? 14 : 16);
        btnCancel.setTextSize(isXxhdpi ? 14 : 16);

        LinearLayout llParent = (LinearLayout) window.findViewById(R.id.ll_parent);
        CompatUtil.setViewBackground(llParent, DrawableUtil.createRoundDrawable(Color.WHITE,
                DeviceUtils.dpToPx(10)));
        // The params are changed in place without setLayoutParams; this works because the dialog
        // has not been laid out yet. Width is a share of screen width truncated to whole pixels:
        // on a 1080px screen, 1080 × 0.71 = 766.8 gives 766 on xxhdpi, and 1080 × 0.81 = 874.8
        // gives 874 otherwise.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llParent.getLayoutParams();
        int sw = DeviceUtils.getScreenWidth();
        if (isXxhdpi) {
            layoutParams.width = (int) (sw * 0.71);
        } else {
            layoutParams.width = (int) (sw * 0.81);
        }


        // The badge is 18dp with 6dp padding on xxhdpi, leaving 6dp for the icon, against 23dp
        // with 8dp padding (7dp for the icon) otherwise.
        if (isXxhdpi) {
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();
            rlParams.height = DeviceUtils.dpToPx(18);
            rlParams.width = DeviceUtils.dpToPx(18);
            rlParams.topMargin = DeviceUtils.dpToPx(13);
            rlParams.rightMargin = DeviceUtils.dpToPx(13);
            rlClose.setLayoutParams(rlParams);
            int p = DeviceUtils.dpToPx(6);
            rlClose.setPadding(p, p, p, p);
        } else {
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();
            rlParams.height = DeviceUtils.dpToPx(23);
            rlParams.width = DeviceUtils.dpToPx(23);
            rlParams.topMargin = DeviceUtils.dpToPx(10);
            rlParams.rightMargin = DeviceUtils.dpToPx(10);
            rlClose.setLayoutParams(rlParams);
            int p = DeviceUtils.dpToPx(8);
            rlClose.setPadding(p, p, p, p);
        }


        // Bottom margin under ll_notTitle: 10dp on xxhdpi, 15dp otherwise.
        final LinearLayout llNotTitle = (LinearLayout) window.findViewById(R.id.ll_notTitle);
        if (isXxhdpi) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llNotTitle.getLayoutParams();
            lp.bottomMargin = DeviceUtils.dpToPx(10);
            llNotTitle.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llNotTitle.getLayoutParams();
            lp.bottomMargin = DeviceUtils.dpToPx(15);
            llNotTitle.setLayoutParams(lp);
        }

        // Side margins of the message: 18dp on xxhdpi, 15dp otherwise; top and bottom stay 0.
        if (isXxhdpi) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvMessage.getLayoutParams();
            int margin = DeviceUtils.dpToPx(18);
            lp.setMargins(margin, 0, margin, 0);
            tvMessage.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvMessage.getLayoutParams();
            int margin = DeviceUtils.dpToPx(15);
            lp.setMargins(margin, 0, margin, 0);
            tvMessage.setLayoutParams(lp);
        }


        // Spacing above the buttons depends on how many lines the message takes
        tvMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This listener is never removed, so the margin is recomputed on every layout
                // pass, including after setMessage. It is set only when it changes: setting it
                // requests another layout pass.
                Window dialogWindow = dialog.getWindow();
                // Views are looked up fresh through the dialog window; the inner tvMessage shadows
                // the constructor's local but finds the same view.
                LinearLayout llButtons = (LinearLayout) dialogWindow.findViewById(R.id.ll_buttons);
                TextView tvMessage = (TextView) dialogWindow.findViewById(R.id.tv_message);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llButtons.getLayoutParams();
                int oldTopMargin = layoutParams.topMargin;
                int loutLineCount = tvMessage.getLayout().getLineCount();
                // One line gives 20dp, two give 25dp, and three or more give 18dp; a count of zero
                // also takes the first branch.
                if (loutLineCount <= 1) {
                    layoutParams.topMargin = DeviceUtils.dpToPx(20);
                } else if (loutLineCount <= 2) {
                    layoutParams.topMargin = DeviceUtils.dpToPx(25);
                } else {
                    layoutParams.topMargin = DeviceUtils.dpToPx(18);
                }
                if (layoutParams.topMargin != oldTopMargin) {
                    llButtons.setLayoutParams(layoutParams);
                }
            }
        });


        // OK's margins depend on whether Cancel is shown: 8dp/23dp on xxhdpi and 6dp/20dp
        // otherwise, or 53dp/53dp and 50dp/50dp when OK stands alone.
        if (isXxhdpi) {
            int l = 0;
            int r = 0;
            if (!TextUtils.isEmpty(cancelBtn)) {
                l = DeviceUtils.dpToPx(8);
                r = DeviceUtils.dpToPx(23);
            } else {
                l = DeviceUtils.dpToPx(53);
                r = DeviceUtils.dpToPx(53);
            }
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) rlOK.getLayoutParams();
            layoutParams2.setMargins(l, 0, r, 0);
            rlOK.setLayoutParams(layoutParams2);
        } else {
            int l = 0;
            int r = 0;
            if (!TextUtils.isEmpty(cancelBtn)) {
                l = DeviceUtils.dpToPx(6);
                r = DeviceUtils.dpToPx(20);
            } else {
                l = DeviceUtils.dpToPx(50);
                r = DeviceUtils.dpToPx(50);
            }
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) rlOK.getLayoutParams();
            layoutParams2.setMargins(l, 0, r, 0);
            rlOK.setLayoutParams(layoutParams2);
        }

        // Mirror of OK's margins: with both buttons shown, Cancel gets 23dp/8dp against OK's
        // 8dp/23dp, so each button has 31dp of side margin on xxhdpi and 26dp otherwise.
        if (isXxhdpi) {
            int l = 0;
            int r = 0;
            if (!TextUtils.isEmpty(okBtn)) {
                l = DeviceUtils.dpToPx(23);
                r = DeviceUtils.dpToPx(8);
            } else {
                l = DeviceUtils.dpToPx(53);
                r = DeviceUtils.dpToPx(53);
            }
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            layoutParams3.setMargins(l, 0, r, 0);
            rlCancel.setLayoutParams(layoutParams3);
        } else {
            int l = 0;
            int r = 0;
            if (!TextUtils.isEmpty(okBtn)) {
                l = DeviceUtils.dpToPx(20);
                r = DeviceUtils.dpToPx(6);
            } else {
                l = DeviceUtils.dpToPx(50);
                r = DeviceUtils.dpToPx(50);
            }
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            layoutParams3.setMargins(l, 0, r, 0);
            rlCancel.setLayoutParams(layoutParams3);
        }

    }

    /**
     * Passing false leaves the current gravity as it is; the constructor has already centered the
     * text, and alignMessageLeft is what moves it.
     */
    public void setMessageCentered(boolean centered) {
        TextView tvMessage = (TextView) dialog.getWindow().findViewById(R.id.tv_message);
        if (centered) {
            tvMessage.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Uses the same newline-to-<br> conversion as the constructor, and msg must not be null. The
     * layout listener added in the constructor recomputes the button spacing for the new line
     * count.
     */
    public void setMessage(String msg) {
        TextView tvMessage = (TextView) dialog.getWindow().findViewById(R.id.tv_message);
        tvMessage.setText(CompatUtil.fromHtmlText(msg.replace("\n", "<br>")));
    }

    public void alignMessageLeft() {
        TextView tvMessage = (TextView) dialog.getWindow().findViewById(R.id.tv_message);
        tvMessage.setGravity(Gravity.LEFT);
    }

    /**
     * Whatever the argument, back press and outside taps stop closing the dialog. With
     * closeVisible false, only OK or Cancel, when shown, let the user close it.
     */
    public void setCloseVisible(boolean closeVisible) {
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        RelativeLayout rlClose = (RelativeLayout) dialog.getWindow().findViewById(R.id.rl_close);
        if (closeVisible) {
            rlClose.setVisibility(View.VISIBLE);
        } else {
            rlClose.setVisibility(View.GONE);
        }
    }


    /**
     * Read when OK or Cancel is tapped; the close area, back press and outside taps never call it.
     */
    public ButtonCallback listener;

    /**
     * Any exception from dialog.show is caught and printed, for example a
     * WindowManager.BadTokenException when the context's activity window is gone, so callers never
     * see a failure.
     */
    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showImmersive() {
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            // From API 21 the translucent flag is cleared and the window lays out behind a
            // transparent status bar that it draws itself; on API 19 and 20 only the translucent
            // flag is available.
            if (Build.VERSION.SDK_INT >= 21) {
                dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                dialogWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialogWindow.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= 19) {
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 and requests dark status bar
            // icons. It is OR-ed into the existing value so the layout flags set above are kept.
            if (Build.VERSION.SDK_INT >= 23) {
                View view = dialogWindow.getDecorView();
                if (view != null) {
                    int oldSystemUiVisibility = view.getSystemUiVisibility();
                    int newSystemUiVisibility = oldSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    view.setSystemUiVisibility(newSystemUiVisibility);
                }
            }
        }

        // Called even when dialog is null; show then does nothing.
        show();
    }

    /**
     * Closes the dialog without calling either listener method.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * onConfirm is called for OK and onCancel for Cancel, each after the dialog has been
     * dismissed.
     */
    public interface ButtonCallback {
        void onConfirm();

        void onCancel();
    }

}
