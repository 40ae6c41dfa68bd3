/*
 * Offers a membership upgrade to remove a watermark, and closes itself when a payment-success
 * broadcast arrives. A receiver is registered when the dialog shows and removed when it is
 * dismissed, so it listens only while the dialog is on screen. The OK button opens the membership
 * screen. The close area and the cancel button dismiss the dialog and call onClose, while a
 * success broadcast dismisses it and calls onMemberUpgrade.
 */
package com.obvetro.scanner.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.ThemeColors;

public final class RemoveWatermarkDialog {
    /**
     * onMemberUpgrade fires after a payment-success broadcast; onClose fires from the close area
     * or the cancel button.
     */
    public interface RemoveWatermarkListener {
        void onMemberUpgrade();

        void onClose();
    }

    private Dialog dialog;

    public RemoveWatermarkListener listener;

    /**
     * Non-null only between show and dismiss; the dismiss listener checks it to decide whether to
     * unregister.
     */
    RemoveWatermarkReceiver receiver;

    /**
     * Reacts to MemberActivity's payment actions, and ignores a null intent or an empty action.
     */
    final class RemoveWatermarkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            // dismiss triggers the dismiss listener, which unregisters this receiver before the
            // listener is told of the upgrade.
            if (action.equals(MemberActivity.actionPaySuc)) {
                dismiss();
                if (listener != null) {
                    listener.onMemberUpgrade();
                }
            } else if (action.equals(MemberActivity.actionPayFail)) {

            }
        }

    }

    /**
     * The context starts the membership activity and supplies the application context used for the
     * receiver.
     */
    public RemoveWatermarkDialog(final Context context) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // A fresh receiver is registered on the application context each time the dialog
                // shows.
                receiver = new RemoveWatermarkReceiver();
                IntentFilter f = new IntentFilter();
                f.addAction(MemberActivity.actionPaySuc);
                f.addAction(MemberActivity.actionPayFail);
                // From API 33, the not-exported flag keeps broadcasts from other apps from
                // reaching the receiver.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.getApplicationContext().registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(receiver, f);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Unregistering a receiver that is not registered throws, so the null check and
                // reset keep a second dismiss harmless.
                if (receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });

        Window win = dialog.getWindow();
        win.setContentView(R.layout.dialog_removewater);

        win.setWindowAnimations(R.style.DialogWindowAnim);

        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (Build.VERSION.SDK_INT >= 19) {//  设置状态栏透明
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        WindowManager.LayoutParams lp = win.getAttributes();

        // Width leaves 80 dp of the screen uncovered; if dpToPx(80) gives 240 px on a 1080 px wide
        // screen, the width is 840 px.
        int delta = DeviceUtils.dpToPx(80);
        lp.width = DeviceUtils.getScreenWidth() - delta;
        TextView title_tv = (TextView) win.findViewById(R.id.tv_title);

        boolean isXxhdpi = DeviceUtils.isXxhdpi();

        RelativeLayout rl_close = (RelativeLayout) win.findViewById(R.id.rl_close);
        int color = Color.parseColor("#b7b7b7");

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        // An alpha of 179 out of 255 makes the grey circle about 70 percent opaque.
        gd.setAlpha(179);

        CompatUtil.setViewBackground(rl_close, gd);

        ImageView iv_close = (ImageView) win.findViewById(R.id.iv_close);

        // The same close icon is used for both states; only the tint arguments differ.
        iv_close.setImageDrawable(DrawableUtil.createImageStateDrawable(Color.WHITE, 0xffffff, R.drawable.warning_close, R.drawable.warning_close, android.R.attr.state_pressed));

        RelativeLayout rl_close_click = (RelativeLayout) win.findViewById(R.id.rl_close_click);
        rl_close_click.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        TextView tv_message = (TextView) win.findViewById(R.id.tv_message);
        tv_message.setGravity(Gravity.CENTER);

        Button btn_ok = (Button) win.findViewById(R.id.btn_ok);

        // OK does not dismiss the dialog; it stays up until the payment-success broadcast arrives
        // or the user closes it.
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MemberActivity.class);
                // Tells the membership screen which feature started the order, using the enum
                // constant's name.
                intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.PHOTO_REMOVE_WATERMARK.name());
                context.startActivity(intent);
            }
        });
        int r_20 = DeviceUtils.dpToPx(20);
        int sep_color = ThemeColors.getThemeColor();
        // A single 20 dp radius value; the theme color is paired with its half-alpha variant on
        // the pressed state.
        StateListDrawable bg = DrawableUtil.createStateListDrawable(sep_color, ThemeColors.withAlpha(sep_color, 0.5f), new float[] {r_20}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(btn_ok, bg);

        Button btn_cancel = (Button) win.findViewById(R.id.btn_cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        StateListDrawable cancel_drawable = DrawableUtil.createStateListDrawable(
                Color.LTGRAY, 0x22cccccc, new float[] {r_20}, android.R.attr.state_pressed);
        // Same 179-of-255 opacity as the close circle.
        cancel_drawable.setAlpha(179);
        CompatUtil.setViewBackground(btn_cancel, cancel_drawable);
        // All text is 13 sp on xxhdpi screens and 14 sp otherwise.
        title_tv.setTextSize(isXxhdpi ? 13 : 14);
        tv_message.setTextSize(isXxhdpi ? 13 : 14);
        btn_ok.setTextSize(isXxhdpi ? 13 : 14);
        btn_cancel.setTextSize(isXxhdpi ? 13 : 14);

        LinearLayout ll = (LinearLayout) win.findViewById(R.id.ll_parent);
        CompatUtil.setViewBackground(ll, DrawableUtil.createRoundRect(Color.WHITE, DeviceUtils.dpToPx(10)));

    }

    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike show, this lets exceptions from Dialog.dismiss propagate.
     */
    public void dismiss() {

        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
