/*
 * Builds a bottom-anchored, screen-width menu dialog whose rows come from a list of string
 * resource ids, with optional icons taken from a parallel list by index. The constructor inflates
 * one row per id and sets its margins, icon and badge. Each row is wired to dismiss the dialog and
 * then report its id to the public listener, which callers assign after construction. show()
 * displays the dialog and slides the menu up. dismiss() closes it and is also reached by tapping
 * the rl_parent backdrop; both catch and print any exception.
 */
package com.obvetro.scanner.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;

import java.util.List;

/**
 * 处理完成时的菜单列表弹窗
 */
public final class CompleteDialog {

    private boolean showing = false;
    private Dialog dialog;
    /**
     * Read at click time, so it may be assigned any time before a row is tapped; when it is null,
     * a tap only dismisses the dialog.
     */
    public MenuItemClickListener listener;

    public CompleteDialog(Activity context, final List<Integer> menuItems, List<Integer> iconItems) {
        this.dialog = new Dialog(context, R.style.MyDialog);
        // Outside touches and the back key do not close this dialog; it closes only through
        // dismiss(), from a row tap or a tap on rl_parent.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        Window window = this.dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.dialog_complete);
        window.setWindowAnimations(R.style.DialogAnimFromBot);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params2 = window.getAttributes();
        // Forces the full screen width, and dimAmount 0 leaves the content behind the dialog
        // undimmed.
        params2.width = DeviceUtils.getScreenWidth();
        params2.dimAmount = 0f;
        window.setAttributes(params2);
        RelativeLayout parent = window.findViewById(R.id.rl_parent);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout menuLayout = window.findViewById(R.id.ll_menu);
        boolean xxhdpi = DeviceUtils.isXxhdpi();
        for (int i = 0; i < menuItems.size(); ++i) {
            View mItem = View.inflate(context, R.layout.dialog_complete_menu, null);
            menuLayout.addView(mItem);
            TextView textView = mItem.findViewById(R.id.tv);
            Integer itemName = menuItems.get(i);
            textView.setText(itemName.intValue());
            textView.setTextSize(xxhdpi ? 13F : 14F);
            final LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mItem.getLayoutParams();
            // The last-row test runs first, so the last row gets 6dp, middle rows get 1dp and the
            // first row keeps its layout margin. For three items the margins are unchanged, 1dp
            // and 6dp. A single item is both first and last, so it gets 6dp.
            if (i == menuItems.size() - 1) {
                params1.topMargin = DeviceUtils.dpToPx(6);
            } else if (i != 0) {
                params1.topMargin = DeviceUtils.dpToPx(1);
            }
            params1.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params1.height = DeviceUtils.dpToPx(55);
            final ImageView ivIcon = mItem.findViewById(R.id.iv);
            final RelativeLayout rlIcon = mItem.findViewById(R.id.rl_icon);
            // The icon shows only when iconItems is non-null, has an entry at this index and that
            // entry is positive. A null list, a shorter list or a value of 0 clears the image and
            // hides the icon container with GONE, so the row leaves no gap.
            if (iconItems != null && i <= iconItems.size() - 1 && iconItems.get(i) > 0) {
                int bgResId = iconItems.get(i);
                ivIcon.setImageDrawable(CompatUtil.getDrawable2(bgResId));
                rlIcon.setVisibility(View.VISIBLE);
            } else {
                ivIcon.setImageDrawable(null);
                rlIcon.setVisibility(View.GONE);
            }
            // Rows for these six string ids also reveal the iv_vip badge; other rows keep the
            // badge's visibility from the layout.
            if (itemName == R.string.complete_jigsaw
                    || itemName == R.string.complete_recog_txt
                    || itemName == R.string.complete_recog_table
                    || itemName == R.string.complete_recog_card
                    || itemName == R.string.complete_recog_pic
                    || itemName == R.string.complete_recog_receipt) {
                mItem.findViewById(R.id.iv_vip).setVisibility(View.VISIBLE);
            }
            // Captures the loop counter for the click handler, which dismisses first and then
            // passes the string resource id stored at this index.
            final int index = i;
            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(menuItems.get(index));
                    }
                }
            });
        }
    }

    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
                // Slides ll_menu from one full height of itself below its place up to its laid-out
                // position over 100 ms, decelerating.
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
                anim.setDuration(100L);//动画时间
                anim.setRepeatCount(0);//设置循环
                anim.setFillAfter(true);//保持结束的位置
                anim.setInterpolator(new DecelerateInterpolator());
                Window window = dialog.getWindow();
                LinearLayout layoutContent = window.findViewById(R.id.ll_menu);
                layoutContent.startAnimation(anim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MenuItemClickListener {
        void onItemClick(int type);
    }
}
