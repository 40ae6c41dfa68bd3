/*
 * Builds a bottom-anchored Dialog whose rows sit in a ScrollView, all in the constructor: it moves
 * ll_menu out of rl_parent into the scroll view, gathers the items (the extra one, then each
 * PackageManager match), and inflates one row per item. show then slides those rows up, and
 * dismiss closes the dialog. A row tap calls dismiss before listener, which is read only at tap
 * time, so it may be set after construction.
 */
package com.obvetro.scanner.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.ShareItem;
import com.obvetro.scanner.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom menu of share targets for a file: the caller's own item first (PdfActivity's "save to
 * Download", marked by an empty packageName), then every app that takes an ACTION_SEND of any
 * file type, as AppUtils2.createShareAnyIntent builds it. A tap closes the menu and hands the item
 * to listener; a tap beside the rows or the back key closes it without a choice.
 */
public final class ShareTargetDialog {

    private final Dialog dialog;
    /**
     * When null, a row tap just closes the dialog.
     */
    public OnItemClickListener listener;

    public ShareTargetDialog(Activity activity, ShareItem extra) {
        dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        View root = View.inflate(activity, R.layout.dialog_complete, null);
        RelativeLayout parent = (RelativeLayout) root.findViewById(R.id.rl_parent);
        LinearLayout menuLayout = (LinearLayout) root.findViewById(R.id.ll_menu);
        // Many apps take a file, so the rows scroll inside the dialog.
        parent.removeView(menuLayout);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(menuLayout);
        // WRAP_CONTENT with ALIGN_PARENT_BOTTOM keeps short lists at the bottom of rl_parent,
        // while long ones fill it and scroll.
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        parent.addView(scrollView, scrollParams);
        window.setContentView(root);
        window.setWindowAnimations(R.style.DialogAnimFromBot);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Screen width in pixels, so the rows span edge to edge whatever width the dialog style
        // gives.
        windowParams.width = DeviceUtils.getScreenWidth();
        window.setAttributes(windowParams);
        // Taps on a row reach that row's listener; taps on the rest of rl_parent land here and
        // close without a choice.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final List<ShareItem> items = new ArrayList<ShareItem>();
        // With no extra item only the apps are listed; with no matching apps either, the menu is
        // empty.
        if (extra != null) {
            items.add(extra);
        }
        PackageManager pm = activity.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("*/*");
        // Rows follow PackageManager's order; flags 0 adds no match filtering.
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            ShareItem item = new ShareItem();
            // Label, icon, package name and activity class name of each matching activity, so the
            // listener can address that exact component.
            item.set(String.valueOf(info.loadLabel(pm)), info.loadIcon(pm),
                    info.activityInfo.packageName, info.activityInfo.name);
            items.add(item);
        }

        boolean xxhdpi = DeviceUtils.isXxhdpi();
        for (int i = 0; i < items.size(); i++) {
            final ShareItem item = items.get(i);
            View row = View.inflate(activity, R.layout.dialog_complete_menu, null);
            menuLayout.addView(row);
            TextView textView = (TextView) row.findViewById(R.id.tv);
            textView.setText(item.label);
            textView.setTextSize(xxhdpi ? 13F : 14F);
            LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) row.getLayoutParams();
            rowParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            rowParams.height = DeviceUtils.dpToPx(55);
            // A 1dp gap goes above every row but the first; for three rows, rows 1 and 2 get a
            // gap.
            if (i != 0) {
                rowParams.topMargin = DeviceUtils.dpToPx(1);
            }
            ((ImageView) row.findViewById(R.id.iv)).setImageDrawable(item.icon);
            // An item without an icon loses its icon box, and its label takes the space.
            row.findViewById(R.id.rl_icon).setVisibility(item.icon != null ? View.VISIBLE : View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closed first, so the listener may open another dialog.
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
        }
    }

    public void show() {
        try {
            dialog.show();
            // Slides the rows up from one full height of themselves below over 100ms.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setDuration(100L);
            anim.setFillAfter(true);
            anim.setInterpolator(new DecelerateInterpolator());
            // ll_menu is looked up through the window because it now sits inside the ScrollView;
            // the animation moves the rows and fillAfter keeps them at their end place.
            dialog.getWindow().findViewById(R.id.ll_menu).startAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            // Any exception from closing is printed instead of thrown, so a row tap still reaches
            // the listener.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ShareItem item);
    }
}
