package com.obvetro.scanner.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.ShareContent;
import com.obvetro.scanner.model.SharePlatform;
import com.obvetro.scanner.ui.QQShareActivity;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Social share sheet for one ShareContent, shown over the bottom of the screen. Type 0 offers QQ,
 * Qzone, WeChat, Moments, Copy, Email and Message; type 1 (share to earn a free use) offers only
 * the four social targets. QQ and WeChat targets go through QQShareActivity, the others use plain
 * intents. A tap outside the menu or the back key cancels.
 */
public final class ShareDialog {

    /**
     * The first four indexes are QQShareActivity's shareType values. NAMES go to onSuccess,
     * LABELS are what the user reads; the index is each target's platformId and its priority.
     */
    private static final int COPY = 4, EMAIL = 5, MESSAGE = 6;
    private static final String[] NAMES = {"QQ", "QZone", "Wechat", "WechatMoments", "Copy", "Email", "Message"};
    private static final int[] LABELS = {R.string.share_qq, R.string.share_qzone, R.string.share_wechat,
            R.string.share_moments, R.string.share_copy, R.string.share_email, R.string.share_message};

    private final Activity activity;
    private final ShareContent content;
    private final PopupWindow popup;
    private final View menuLayout;
    /** Set once a target is tapped, so the dismiss that follows is not reported as a cancel. */
    private boolean chosen = false;

    public ShareListener listener;

    public ShareDialog(Activity activity, int type, ShareContent content) {
        this.activity = activity;
        this.content = content;
        View root = View.inflate(activity, R.layout.dialog_complete, null);
        popup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background lets the back key dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setAnimationStyle(R.style.DialogAnimFromBot);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!chosen && listener != null) {
                    listener.onCancel();
                }
            }
        });
        root.findViewById(R.id.rl_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        LinearLayout menu = (LinearLayout) root.findViewById(R.id.ll_menu);
        menuLayout = menu;
        int count = type == 1 ? 4 : NAMES.length;
        List<SharePlatform> platforms = new ArrayList<SharePlatform>();
        for (int i = 0; i < count; i++) {
            SharePlatform platform = new SharePlatform();
            platform.name = NAMES[i];
            platform.platformId = i;
            platform.priority = i;
            platforms.add(platform);
        }
        Collections.sort(platforms);
        boolean xxhdpi = DeviceUtils.isXxhdpi();
        for (final SharePlatform platform : platforms) {
            View item = View.inflate(activity, R.layout.dialog_complete_menu, null);
            menu.addView(item);
            TextView tv = (TextView) item.findViewById(R.id.tv);
            tv.setText(LABELS[platform.platformId]);
            tv.setTextSize(xxhdpi ? 13 : 14);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = DeviceUtils.dpToPx(50);
            if (menu.getChildCount() > 1) {
                lp.topMargin = DeviceUtils.dpToPx(1);
            }
            ((ImageView) item.findViewById(R.id.iv)).setImageDrawable(null);
            item.findViewById(R.id.rl_icon).setVisibility(View.GONE);
            item.findViewById(R.id.iv_vip).setVisibility(View.INVISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chosen = true;
                    popup.dismiss();
                    share(platform);
                }
            });
        }
    }

    /** Shows the sheet over the window that holds parent, sliding the menu up from the bottom. */
    public final void show(View parent) {
        try {
            popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            ta.setDuration(100);
            ta.setFillAfter(true);
            ta.setInterpolator(new DecelerateInterpolator());
            menuLayout.startAnimation(ta);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showFrom(View parent) {
        show(parent);
    }

    /**
     * Sends the content to one target. Social targets report later through QQShareActivity's
     * callback; Copy, Email and Message report success as soon as they are handed over.
     */
    private void share(SharePlatform platform) {
        final int target = platform.platformId;
        final String name = platform.name;
        final String label = activity.getString(LABELS[target]);
        String body = TextUtils.isEmpty(content.text) ? content.titleUrl
                : (TextUtils.isEmpty(content.titleUrl) ? content.text : content.text + " " + content.titleUrl);
        try {
            if (target == COPY) {
                CompatUtil.copyToClipboard(activity, body);
            } else if (target == EMAIL) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, content.title);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                activity.startActivity(intent);
            } else if (target == MESSAGE) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", body);
                activity.startActivity(intent);
            } else {
                // WeChat sends nothing back when it is missing, so that case fails here at once.
                if (target >= 2 && !WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", false).isWXAppInstalled()) {
                    if (listener != null) {
                        listener.onFailure(label);
                    }
                    return;
                }
                QQShareActivity.setCallback(new QQShareActivity.ShareCallback() {
                    @Override
                    public void onSuccess() {
                        if (listener != null) {
                            listener.onSuccess(name);
                        }
                    }

                    @Override
                    public void onError2(String errorMsg) {
                        if (listener != null) {
                            listener.onFailure(label);
                        }
                    }

                    @Override
                    public void onCancel2() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
                Intent intent = new Intent(activity, QQShareActivity.class);
                intent.putExtra("shareType", target);
                intent.putExtra("shareContent", content);
                activity.startActivity(intent);
                return;
            }
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onFailure(label);
            }
            return;
        }
        if (listener != null) {
            listener.onSuccess(name);
        }
    }

    /**
     * onSuccess gets the target's name ("QQ", "QZone", "Wechat", "WechatMoments", "Copy", "Email",
     * "Message"); onFailure gets its label as the user reads it, for the share_failure text.
     */
    public interface ShareListener {
        void onSuccess(String platform);

        void onFailure(String platform);

        void onCancel();
    }
}
