/*
 * Builds a fixed six-row account page: a VIP header card, a phone login row, a cloud space row,
 * and share, settings and help rows. On create, pull-to-refresh, the refresh icon and a successful
 * login result, a DataLoadThread fetches the account, the system parameters and the used storage
 * off the main thread into activity fields. It then stops the spinner and rebinds every row on the
 * main thread. A receiver on the application context reloads only the account through
 * RefreshHandler after payment success, and recolors the page on a theme change. WoAdapter binds
 * by position straight from userInfo, configMap and cloudSpaceUsed, so those fields must be set
 * before notifyDataSetChanged.
 */
package com.obvetro.scanner.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.model.ShareContent;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.ShareDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class WoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * System parameters from loadSysParams; null until the first load returns. Row 2 reads its
     * cloud space size keys from here.
     */
    private HashMap<String, String> configMap;
    /**
     * Null until an account load returns; written from worker threads and read while binding.
     * Binding treats null like an empty expire date and an empty phone number.
     */
    private UserProfile userInfo;
    private RefreshHandler handler;
    private WoAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private SkinChangeReceiver skinReceiver;
    private int themeColor;
    private LinearLayout parentLayout;
    private RelativeLayout titleLayout;
    /**
     * A value of -1 means unknown, and it stays -1 when fetchStorageSize throws. Row 2 then leaves
     * the used part of its subtitle empty.
     */
    private long cloudSpaceUsed = -1l;

    /**
     * Holds the activity weakly, so a queued message does not keep a finished activity alive. It
     * is built on the main thread in onCreate, so messages are handled there. Message 0 reloads
     * only the account, not the config or the storage size; other what values do nothing.
     */
    public static final class RefreshHandler extends Handler {
        private WeakReference<WoActivity> activityRef;

        private RefreshHandler(WoActivity activity) {
            this.activityRef = new WeakReference<WoActivity>(activity);
        }

        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            WoActivity activity = this.activityRef.get();
            if (CompatUtil.isActivityDestroyed(activity)) {
                return;
            }
            if (msg.what == 0) {
                final WoActivity act = activity;
                // The network call runs on a plain thread because handleMessage is on the main
                // thread.
                new Thread() {
                    public void run() {
                        ArrayList<String> nameValuePairs = new ArrayList<>();
                        final UserProfile info = CloudApi.getInstance().loadAccount(nameValuePairs, false);
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                // Checked again because the activity can be destroyed while the
                                // account request is still running.
                                if (CompatUtil.isActivityDestroyed(act)) {
                                    return;
                                }
                                // The field is assigned on the main thread just before the redraw,
                                // so the rebind sees the new account.
                                act.userInfo = info;
                                act.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * The constructor runs on the caller's thread, which is the main thread at every call site
     * here, and turns the spinner on. run() then performs three loads in sequence on the worker
     * thread and hands the finish back to the main thread.
     */
    public final class DataLoadThread extends Thread {
        public final void run() {
            ArrayList<String> nameValuePairs = new ArrayList<>();
            // The fields are assigned as each call returns, but the list is only redrawn once all
            // three loads are done.
            userInfo = CloudApi.getInstance().loadAccount(nameValuePairs, false);

            nameValuePairs = new ArrayList<>();
            configMap = CloudApi.getInstance().loadSysParams(nameValuePairs, false);

            // If the fetch throws, -1 survives into cloudSpaceUsed, so row 2 shows no used size
            // instead of a stale one.
            long usedSize = -1;
            try {
                usedSize = CloudApi.getInstance().fetchStorageSize();
            } catch (AppException e1) {
                e1.printStackTrace();
            }
            cloudSpaceUsed = usedSize;

            runOnUiThread(new Runnable() {
                public final void run() {
                    // Clears the spinner the constructor turned on, whichever trigger started this
                    // load.
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * This runs in whatever thread calls new, not in the worker. It must stay on the main
         * thread because it touches a view.
         */
        public DataLoadThread() {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wo);

        themeColor = ThemeColors.getThemeColor();

        // Must exist before the receiver is registered, since a payment broadcast posts to it.
        handler = new RefreshHandler(this);

        skinReceiver = new SkinChangeReceiver();
        // One receiver listens for both the payment-success action and the theme-change action.
        IntentFilter filter = new IntentFilter(MemberActivity.actionPaySuc);
        filter.addAction("ACTION_SKIN_CHANGE");
        // Registered on the application context, so onDestroy must unregister it through the same
        // context.
        getApplicationContext().registerReceiver(skinReceiver, filter);

        parentLayout = ((LinearLayout) findViewById(R.id.ll_parent));
        parentLayout.setBackgroundColor(themeColor);

        titleLayout = ((RelativeLayout) findViewById(R.id.rl_title));
        // The returned flag picks the title bar height: 35 dp when true, 50 dp otherwise.
        boolean isDark = DeviceUtils.setStatusBarColor(this, themeColor);
        ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
        layoutParams.height = DeviceUtils.dpToPx(isDark ? 35.0F : 50.0F);

        TextView titleView = (TextView) findViewById(R.id.tv_title);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);

        ImageView backImageView = (ImageView) findViewById(R.id.iv_back);

        ImageView refreshImageView = (ImageView) findViewById(R.id.iv_refresh);
        // Centers an 18 dp icon in a square as tall as the title bar. For example, with a 50 dp
        // bar at 2x density, the bar is 100 px and the icon 36 px, giving 32 px of padding on each
        // side.
        int padding = (int) ((layoutParams.height - DeviceUtils.dpToPx(18.0F)) / 2f);
        refreshImageView.setPadding(padding, padding, padding, padding);
        refreshImageView.setOnClickListener(this);

        refreshImageView.setImageDrawable(DrawableUtil.getDrawable(0, R.drawable.wo_refresh));

        AppUtils2.applyToolbarStyle(titleLayout, titleView, backImageView);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(CompatUtil.getColor2(R.color.theme));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public final void onRefresh() {
                // Pull-to-refresh, the refresh icon and onClick all clear the same two flags
                // before starting a load; keep the three paths in step.
                AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
                new DataLoadThread().start();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        recyclerView.addItemDecoration(new SpacingDecoration());
        // Valid because the adapter always reports six rows.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new WoAdapter();
        recyclerView.setAdapter(adapter);

        // Views, the adapter and swipeRefreshLayout must all be set up first. The thread's
        // constructor and its final UI step use them.
        new DataLoadThread().start();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.iv_refresh:
                // Same steps as pull-to-refresh.
                AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
                new DataLoadThread().start();
                break;
            default:
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 is the one the login row uses. Only an OK result triggers a full reload.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            new DataLoadThread().start();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field keeps a repeated call from unregistering twice. Late handler messages
        // are covered by the weak reference and the destroyed checks instead.
        if (skinReceiver != null) {
            getApplicationContext().unregisterReceiver(skinReceiver);
            skinReceiver = null;
        }
    }

    /**
     * Delivered on the main thread because it was registered without a handler, so it may touch
     * views directly.
     */
    final class SkinChangeReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Payment success goes through the handler. The handler was created in onCreate, so
            // it handles the message later on the main thread, loading the account in the
            // background and redrawing on the main thread.
            if (action.equals(MemberActivity.actionPaySuc)) {
                handler.sendEmptyMessage(0);
                return;
            }

            if (action.equals("ACTION_SKIN_CHANGE")) {
                // Only the page background, title bar and status bar are recolored here. List rows
                // keep the backgrounds they were created with.
                themeColor = ThemeColors.getThemeColor();
                parentLayout.setBackgroundColor(themeColor);
                titleLayout.setBackgroundColor(themeColor);
                DeviceUtils.setStatusBarColor(WoActivity.this, themeColor);
            }
        }
    }

    /**
     * There are six fixed rows with three view types. Position 0 uses the header layout, positions
     * 1 and 2 use the cloud layout, and positions 3 to 5 use the settings layout.
     * onCreateViewHolder styles each type once. onBindViewHolder switches on position and casts
     * the holder to the type getItemViewType gives for that position, so both switches must change
     * together.
     */
    final class WoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final class CloudViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView subtitleView;

            private CloudViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.tv_title);
                subtitleView = (TextView) view.findViewById(R.id.tv_subTitle);
            }
        }

        final class HeadViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout vipBackground;
            private ImageView vipIndicator;
            private TextView vipIndicatorText;
            private TextView becomeVipText;
            private TextView userIdText;
            private View bgView;
            private View maskView;
            private View bgView1;

            private HeadViewHolder(View view) {
                super(view);
                vipBackground = (LinearLayout) view.findViewById(R.id.ll_vipBG);
                vipIndicator = (ImageView) view.findViewById(R.id.iv_vipIndicater);
                vipIndicatorText = (TextView) view.findViewById(R.id.tv_vipIndicater);
                becomeVipText = (TextView) view.findViewById(R.id.tv_becomeVip);
                userIdText = (TextView) view.findViewById(R.id.tv_userId);
                bgView = view.findViewById(R.id.v_bg);
                maskView = view.findViewById(R.id.v_mask);
                bgView1 = view.findViewById(R.id.v_bg1);
            }
        }

        final class SettingViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageView arrowView;

            private SettingViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.tv_title);
                arrowView = (ImageView) view.findViewById(R.id.iv_next);
            }
        }

        /**
         * Computed once when the adapter is constructed; the header height is derived from it.
         */
        private int itemWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40.0F);

        public WoAdapter() {
        }

        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case 0:
                    HeadViewHolder headViewHolder = new HeadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_wo_head, parent, false));

                    holder = headViewHolder;

                    // Keep the header background's 977:619 aspect ratio, with a minimum height
                    ViewGroup.LayoutParams layoutParams = headViewHolder.vipBackground.getLayoutParams();
                    // For example, an itemWidth of 1000 px gives 1000 / 977 × 619 ≈ 633.6,
                    // truncated to 633 px. At 3x density the 180 dp minimum is 540 px, so 633 is
                    // kept.
                    layoutParams.height = (int) (((float) itemWidth * 1.0f / 977.0f) * 619);
                    int bgHeight = DeviceUtils.dpToPx(180.0F);
                    if (layoutParams.height < bgHeight) {
                        layoutParams.height = bgHeight;
                    }

                    ViewGroup.LayoutParams layoutParams1 = headViewHolder.itemView.getLayoutParams();
                    // The item is 8 dp taller than its background block.
                    layoutParams1.height = layoutParams.height + DeviceUtils.dpToPx(8.0F);

                    GradientDrawable bg = DrawableUtil.createRoundedDrawable(0x22000000, DeviceUtils.dpToPx(30.0F));
                    CompatUtil.setViewBackground(headViewHolder.bgView, bg);

                    GradientDrawable mask = DrawableUtil.createRoundedDrawable(0x44FFFFFF, DeviceUtils.dpToPx(19.5f));
                    CompatUtil.setViewBackground(headViewHolder.maskView, mask);

                    DeviceUtils.isXxhdpi();
                    headViewHolder.userIdText.setTextSize(14);
                    headViewHolder.vipIndicatorText.setTextSize(14);
                    headViewHolder.becomeVipText.setTextSize(14);
                    break;
                case 1:
                    CloudViewHolder cloudViewHolder = new CloudViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_wo_cloud_space, parent, false));
                    holder = cloudViewHolder;
                    GradientDrawable bg2 = DrawableUtil.createRoundedDrawable(0xEEFFFFFF, DeviceUtils.dpToPx(40.0F));
                    CompatUtil.setViewBackground(cloudViewHolder.itemView, bg2);

                    cloudViewHolder.subtitleView.getPaint().setFakeBoldText(true);

                    DeviceUtils.isXxhdpi();
                    cloudViewHolder.titleView.setTextSize(14);
                    cloudViewHolder.subtitleView.setTextSize(13);
                    break;
                case 2:
                    SettingViewHolder settingViewHolder = new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_wo_set, parent, false));
                    holder = settingViewHolder;
                    GradientDrawable bg3 = DrawableUtil.createRoundedDrawable(0xEEFFFFFF, DeviceUtils.dpToPx(40.0F));
                    CompatUtil.setViewBackground(settingViewHolder.itemView, bg3);
                    StateListDrawable drawable = DrawableUtil.getDrawable(175, R.drawable.next);
                    settingViewHolder.arrowView.setImageDrawable(drawable);

                    DeviceUtils.isXxhdpi();
                    settingViewHolder.titleView.setTextSize(14);
                    break;
                default:
                    break;
            }

            // getItemViewType only returns 0, 1 or 2, so the default branch is never reached for
            // the six rows.
            return holder;
        }

        /**
         * Listeners and texts are set again on every bind, which happens after each
         * notifyDataSetChanged.
         */
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            switch (position) {
                case 0:
                    HeadViewHolder headViewHolder = (HeadViewHolder) holder;
                    // An empty expire date selects all the non-VIP styling below. A null userInfo
                    // counts as empty.
                    String expireDate = userInfo != null ? userInfo.getValidVipExpireDate() : "";
                    Drawable drawable = CompatUtil.getDrawable2(TextUtils.isEmpty(expireDate) ? R.drawable.wo_notvip_bg : R.drawable.wo_vip_bg);
                    CompatUtil.setViewBackground(headViewHolder.bgView1, drawable);

                    if (userInfo != null) {
                        // When userInfo is null, the id text keeps whatever it showed before.
                        headViewHolder.userIdText.setText("518 " + userInfo.userId);
                    }

                    Drawable vipDrawable = CompatUtil.getDrawable2(TextUtils.isEmpty(expireDate) ? R.drawable.wo_not_vip : R.drawable.wo_vip);
                    headViewHolder.vipIndicator.setImageDrawable(vipDrawable);

                    int defaultBecomeVipRadius = DeviceUtils.dpToPx(20.0F);
                    if (TextUtils.isEmpty(expireDate)) {
                        headViewHolder.vipIndicatorText.setText(R.string.wo_not_vip);
                        headViewHolder.vipIndicatorText.setTextColor(Color.WHITE);

                        headViewHolder.becomeVipText.setText(R.string.wo_become_zip);
                        headViewHolder.becomeVipText.setTextColor(Color.BLACK);
                        headViewHolder.becomeVipText.getPaint().setFakeBoldText(false);

                        headViewHolder.userIdText.setTextColor(Color.WHITE);
                        headViewHolder.userIdText.setShadowLayer(DeviceUtils.dpToPx(1.0F), DeviceUtils.dpToPx(1.0F), DeviceUtils.dpToPx(1.0F), 0xFF000000);

                        // Non-VIP: a rounded, nearly opaque white pill whose pressed look comes
                        // from createStateDrawable.
                        StateListDrawable background1 = DrawableUtil.createStateDrawable(0xEEFFFFFF, 0xFFFFFF, new float[]{defaultBecomeVipRadius}, android.R.attr.state_pressed);
                        CompatUtil.setViewBackground(headViewHolder.becomeVipText, background1);
                    } else {
                        headViewHolder.vipIndicatorText.setText(R.string.wo_be_vip);
                        headViewHolder.vipIndicatorText.setTextColor(0xFF806019);

                        headViewHolder.becomeVipText.setText(expireDate);
                        headViewHolder.becomeVipText.setTextColor(Color.WHITE);
                        headViewHolder.becomeVipText.getPaint().setFakeBoldText(true);

                        headViewHolder.userIdText.setTextColor(Color.BLACK);
                        headViewHolder.userIdText.setShadowLayer(DeviceUtils.dpToPx(1.0F), DeviceUtils.dpToPx(1.0F), DeviceUtils.dpToPx(1.0F), 0xFFFFFFFF);

                        // VIP: a left-to-right gradient pill, with a semi-transparent variant
                        // while pressed.
                        StateListDrawable background2 = new StateListDrawable();
                        GradientDrawable defaultBgDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFC639, 0xFFFFA619});
                        defaultBgDrawable.setCornerRadius(defaultBecomeVipRadius);
                        defaultBgDrawable.setShape(GradientDrawable.RECTANGLE);
                        GradientDrawable pressBgDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x88FFC639, 0x88FFA619});
                        pressBgDrawable.setCornerRadius(defaultBecomeVipRadius);
                        pressBgDrawable.setShape(GradientDrawable.RECTANGLE);
                        // StateListDrawable picks the first matching entry, and the empty state
                        // set matches everything. The pressed entry must therefore be added before
                        // the default one.
                        background2.addState(new int[]{android.R.attr.state_pressed}, pressBgDrawable);
                        background2.addState(new int[]{}, defaultBgDrawable);

                        CompatUtil.setViewBackground(headViewHolder.becomeVipText, background2);
                    }

                    // Tapping anywhere on the header opens the member screen, tagged with the ME
                    // origin.
                    headViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            Intent intent = new Intent(WoActivity.this, MemberActivity.class);
                            intent.putExtra("EXTRA_STRING_ORDER_FROM", CloudApi.VipFeature.ME.name());
                            startActivity(intent);
                        }
                    });
                    break;

                case 1:
                    CloudViewHolder cloudViewHolder = (CloudViewHolder) holder;
                    String maskedPhone;

                    // A missing user or empty number falls back to "", which leads to the login
                    // prompt below.
                    String phoneNumber = userInfo != null && !TextUtils.isEmpty(userInfo.phoneNumber) ? userInfo.phoneNumber : "";
                    maskedPhone = TextUtil.normalizePhone(phoneNumber);
                    if (TextUtils.isEmpty(maskedPhone)) {
                        cloudViewHolder.titleView.setText(R.string.wo_login);
                        cloudViewHolder.subtitleView.setText("");
                    } else {
                        // A usable number shows masked first; tapping the subtitle toggles it.
                        cloudViewHolder.titleView.setText(R.string.wo_logined);
                        maskedPhone = TextUtil.maskPhone(maskedPhone);
                        cloudViewHolder.subtitleView.setText(maskedPhone);

                        ColorStateList colorStateList = DrawableUtil.createColorStateList(0xFF000000, 0x88FFFFFF, android.R.attr.state_pressed);
                        cloudViewHolder.subtitleView.setTextColor(colorStateList);

                        // Tapping the number toggles between the masked and the full form
                        cloudViewHolder.subtitleView.setOnClickListener(new View.OnClickListener() {
                            public final void onClick(View view) {
                                // Looks up the holder currently bound at position 1 rather than
                                // the captured one. The result is null when that row is off
                                // screen, and then the tap does nothing.
                                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(1);
                                if (viewHolder != null && viewHolder instanceof CloudViewHolder) {
                                    CloudViewHolder cloudViewHolder1 = (CloudViewHolder) viewHolder;

                                    String phoneNumber1 = userInfo != null && !TextUtils.isEmpty(userInfo.phoneNumber) ? userInfo.phoneNumber : "";

                                    String maskedPhone1 = TextUtil.normalizePhone(phoneNumber1);
                                    String oldText = "";
                                    if (cloudViewHolder1.subtitleView.getText() != null) {
                                        oldText = cloudViewHolder1.subtitleView.getText().toString();
                                    }

                                    // Text containing * is taken as masked, so it is replaced by
                                    // the full normalized number; otherwise the number is masked
                                    // again.
                                    if (oldText.contains("*")) {
                                        cloudViewHolder1.subtitleView.setText(maskedPhone1);
                                    } else {
                                        maskedPhone1 = TextUtil.maskPhone(maskedPhone1);
                                        cloudViewHolder1.subtitleView.setText(maskedPhone1);
                                    }
                                }
                            }
                        });
                    }

                    Drawable drawable2 = CompatUtil.getDrawable2(R.drawable.wo_phone);
                    int size = DeviceUtils.dpToPx(18.0F);
                    drawable2.setBounds(0, 0, size, size);
                    cloudViewHolder.titleView.setCompoundDrawables(drawable2, null, null, null);

                    // Opens login with request code 0. onActivityResult reloads everything when it
                    // returns OK.
                    cloudViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            Intent intent = new Intent(WoActivity.this, LoginActivity.class);
                            startActivityForResult(intent, 0);
                        }
                    });
                    break;

                case 2:
                    CloudViewHolder cloudViewHolder2 = (CloudViewHolder) holder;
                    cloudViewHolder2.titleView.setText(R.string.wo_cloud_space);

                    String total = "";

                    // A total is shown only once both the config and the account are loaded. The
                    // expire date picks the VIP or non-VIP size key.
                    if (configMap != null && userInfo != null) {
                        String expireDate1 = userInfo.getValidVipExpireDate();

                        try {
                            // A missing key passes null to parseLong and throws
                            // NumberFormatException, as does non-numeric text. Either way the
                            // catch leaves total empty.
                            long size2 = Long.parseLong(configMap.get(TextUtils.isEmpty(expireDate1) ? "ADR_CLOUD_SPACE_SIZE" : "ADR_CLOUD_SPACE_SIZE_VIP"));
                            // The config value is treated as MiB. For example, "1024" becomes 1024
                            // × 1024 × 1024 = 1073741824 bytes. The int factor 1048576 is widened
                            // to long when multiplied by size2.
                            size2 = 1024 * 1024 * size2;
                            total = FileUtil.formatFileSize(size2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String usedSize = "";
                    if (cloudSpaceUsed >= 0) {
                        usedSize = FileUtil.formatFileSize(cloudSpaceUsed);
                    }

                    Drawable drawable3 = CompatUtil.getDrawable2(R.drawable.wo_cloud);
                    int size3 = DeviceUtils.dpToPx(18.0F);
                    drawable3.setBounds(0, 0, size3, size3);
                    cloudViewHolder2.titleView.setCompoundDrawables(drawable3, null, null, null);
                    // Either side can be empty, for example " / " before any data has loaded.
                    cloudViewHolder2.subtitleView.setText(usedSize + " / " + total);
                    break;
                case 3:
                    SettingViewHolder settingViewHolder = (SettingViewHolder) holder;
                    settingViewHolder.titleView.setText(R.string.wo_share);
                    Drawable drawable4 = CompatUtil.getDrawable2(R.drawable.wo_share);

                    int size4 = DeviceUtils.dpToPx(18.0F);
                    drawable4.setBounds(0, 0, size4, size4);
                    settingViewHolder.titleView.setCompoundDrawables(drawable4, null, null, null);

                    settingViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            // Writes the bundled share image to share.png in the pic subdirectory,
                            // overwriting it on each tap. An IOException is only logged, and
                            // sharing goes on with that path.
                            final String shareContent = getString(R.string.share_content);
                            final File tmpFile = new File(FileUtil.getSubDir("pic"), "share.png");
                            try {
                                FileOutputStream out = new FileOutputStream(tmpFile);
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            final String shareTitle = getString(R.string.share_title);
                            // The system parameters are fetched again in the background just for
                            // SHARE_IMG_URL. A null map leaves shareUrl null.
                            new Thread() {
                                public void run() {
                                    ArrayList<String> nameValuePairs = new ArrayList<>();
                                    HashMap<String, String> map = CloudApi.getInstance().loadSysParams(nameValuePairs, false);
                                    final String shareUrl = map != null ? map.get("SHARE_IMG_URL") : null;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The dialog needs a live activity, which may have
                                            // finished while the request ran.
                                            if (CompatUtil.isActivityDestroyed(WoActivity.this)) {
                                                return;
                                            }
                                            ShareContent myShareContent = new ShareContent();
                                            myShareContent.title = shareTitle;
                                            myShareContent.titleUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obvetro.scanner&ckey=CK1485345102569";
                                            myShareContent.originTitleUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obvetro.scanner&ckey=CK1485345102569";
                                            myShareContent.text = shareContent;
                                            myShareContent.siteUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obvetro.scanner&ckey=CK1485345102569";
                                            myShareContent.imagePath = tmpFile.getAbsolutePath();
                                            myShareContent.shareUrl = shareUrl;
                                            ShareDialog dialog = new ShareDialog(WoActivity.this, 0, myShareContent);
                                            dialog.showFrom(view);
                                            // The listener is assigned after showFrom; share
                                            // results arrive later through these callbacks.
                                            dialog.listener = new ShareDialog.ShareListener() {
                                                public final void onSuccess(String target) {
                                                    // Copy shows the clipboard toast, Email and Message
                                                    // show nothing, and every other target shows the
                                                    // success toast.
                                                    if (target.equals("Copy")) {
                                                        ToastUtils.showToast(getString(R.string.customtoast_already_copied_to_clipboard));
                                                    } else if (!target.equals("Email") && !target.equals("Message")) {
                                                        ToastUtils.showToast(getString(R.string.share_suc));
                                                    }
                                                }

                                                public final void onFailure(String msg) {
                                                    // The failure message is inserted into the
                                                    // share_failure string and shown in a warning
                                                    // dialog.
                                                    new WarningDialog(WoActivity.this, "", getString(R.string.share_failure, msg), getString(R.string.warning_i_know), "").show();
                                                }

                                                public final void onCancel() {
                                                    ToastUtils.showToast(getString(R.string.share_cancel));
                                                }
                                            };
                                        }
                                    });
                                }
                            }.start();
                        }
                    });
                    break;
                case 4:
                    SettingViewHolder settingViewHolder2 = (SettingViewHolder) holder;
                    settingViewHolder2.titleView.setText(R.string.wo_setting);
                    Drawable drawable5 = CompatUtil.getDrawable2(R.drawable.wo_set);
                    int size5 = DeviceUtils.dpToPx(18.0F);
                    drawable5.setBounds(0, 0, size5, size5);
                    settingViewHolder2.titleView.setCompoundDrawables(drawable5, null, null, null);

                    // Opens the settings screen.
                    settingViewHolder2.itemView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            Intent intent = new Intent(WoActivity.this, SetActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;
                case 5:
                    SettingViewHolder settingViewHolder3 = (SettingViewHolder) holder;
                    settingViewHolder3.titleView.setText(R.string.wo_help);
                    Drawable drawable6 = CompatUtil.getDrawable2(R.drawable.wo_help);
                    int size6 = DeviceUtils.dpToPx(18.0F);
                    drawable6.setBounds(0, 0, size6, size6);
                    settingViewHolder3.titleView.setCompoundDrawables(drawable6, null, null, null);

                    settingViewHolder3.itemView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            Intent intent = new Intent(WoActivity.this, AgreementActivity.class);
                            // Opens AgreementActivity with a type extra of 2.
                            intent.putExtra("type", 2);
                            startActivity(intent);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        /**
         * Positions outside 0 to 5 fall through to type 0, the header type.
         */
        public final int getItemViewType(int position) {
            int viewType = 0;
            switch (position) {
                case 0:
                    viewType = 0;
                    break;
                case 1:
                case 2:
                    viewType = 1;
                    break;
                case 3:
                case 4:
                case 5:
                    viewType = 2;
                    break;
                default:
                    break;
            }
            return viewType;
        }

        /**
         * Fixed at six; both switches above handle exactly positions 0 to 5.
         */
        public final int getItemCount() {
            return 6;
        }
    }

    /**
     * The header gets 20 dp above and 25 dp below it, and every other row gets 15 dp below. A view
     * being removed reports NO_POSITION (-1) and so takes the 15 dp branch.
     */
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = parent.getAdapter().getItemCount();

            if (position == 0) {
                outRect.set(0, DeviceUtils.dpToPx(20.0F), 0, DeviceUtils.dpToPx(25.0F));
            } else {
                outRect.set(0, 0, 0, DeviceUtils.dpToPx(15.0F));
            }
        }
    }
}
