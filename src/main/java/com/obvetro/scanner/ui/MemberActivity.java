/*
 * Runs the membership purchase screen: it shows a grid of member features and a horizontal list of
 * paid plans, lets the user pick a plan and a pay method, and starts an Alipay or WeChat payment.
 * Plans are fetched on MemberDataLoadThread and orders are placed on MemberPayThread. Both threads
 * report back to MemberMainHandler by message code, and WeChat results arrive as a broadcast that
 * MemberPayResultReceiver turns into the same codes. After a reported success the handler reloads
 * the account every 3 seconds for up to about a minute until a VIP expiry date appears, then shows
 * the outcome and broadcasts actionPaySuc. Server parameters from CloudApi.loadSysParams decide
 * the offered pay channels, a login-before-pay rule, the delay before the top-right button
 * appears, the discount display and the cancel prompts.
 */
package com.obvetro.scanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvetro.scanner.R;
import com.obvetro.scanner.model.Counter;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.util.AppException;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.NestRecyclerView;
import com.obvetro.scanner.widget.ProgressDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;
import com.obvetro.scanner.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both action names are built from this class's name, and other components listen for them
     * through these constants. actionPaySuc is sent when a paid account shows an expiry date.
     * actionPayFail is sent when the screen is destroyed while the loaded account has no expiry
     * date.
     */
    public static final String actionPaySuc = MemberActivity.class.getName() + ".ACTION_PAY_SUC";
    public static final String actionPayFail = MemberActivity.class.getName() + ".ACTION_PAY_FAIL";

    /**
     * Shown by MemberPayThread's constructor while an order is in progress. It is dismissed by
     * handler codes 1, 5, 6, 8 and 9, and by onResume once a WeChat request has been sent.
     */
    private ProgressDialog progressDialog;
    /**
     * Covers the plan list while MemberDataLoadThread runs; handler codes 2 and 3 hide it.
     */
    private LoadingDialog loadingView;
    /**
     * Registered on the application context in onCreate and unregistered from that same context in
     * onDestroy. onDestroy nulls the field, so the unregister happens at most once.
     */
    private MemberPayResultReceiver payReceiver;
    /**
     * Shared by the plan adapter, the pay thread and the handler. After the first load the handler
     * refills this same list object in place, so the adapter always sees the current plans.
     */
    private List<Counter> payPlans;
    /**
     * Stays null until the first plan list reaches the handler, which uses that null check to
     * choose between creating the adapter and refreshing it.
     */
    MemberPlanAdapter planAdapter;
    /**
     * Must exist before the ad adapter creates its views, because each cell's width is computed
     * from this decoration's padding and spacing.
     */
    private MemberGridItemDecoration adItemDecoration;
    private LinearLayout aliPayOption;
    private LinearLayout wxPayOption;
    private TextView continueButton;
    private NestRecyclerView adRecycler;
    NestRecyclerView planRecycler;
    /**
     * Created on the UI thread in onCreate, so its messages are handled there. Background threads
     * and the pay receiver post their results to it.
     */
    private MemberMainHandler handler;

    /**
     * Used only by the WeChat branch of MemberPayThread, to send the prepared PayReq.
     */
    private IWXAPI wxApi;
    /**
     * 从哪个地方进入付费界面
     */
    private MemberEntrySource source;

    /**
     * Read from the EXTRA_STRING_ORDER_FROM extra and passed unchanged to CloudApi.payOrder with
     * each order.
     */
    private String orderFrom;
    /**
     * Set by the WeChat branch of MemberPayThread before the request goes out. Nothing resets it,
     * so every later onResume re-enables the button and dismisses the progress dialog.
     */
    private boolean payReturned = false;
    /**
     * Index into payPlans, where -1 means no plan is chosen. The handler sets it to 0 when the
     * first non-empty list arrives, and a tap on a plan card changes it.
     */
    int selectedPlan = -1;
    /**
     * 0 selects Alipay and 1 selects WeChat. onCreate presets it from the channel list, and the
     * two option views switch it.
     */
    private int payMethod = 0;
    /**
     * Loaded in onCreate and refreshed after login and by the handler's polling. onClick,
     * onDestroy and the expiry-date label on the continue button all read it.
     */
    private UserProfile account;
    /**
     * Filled by the background thread at the end of onCreate. It stays null until that load
     * finishes, and until then onClick skips the login-before-pay check.
     */
    private HashMap<String, String> configMap;

    /**
     * Matched by name with valueOf against the EXTRA_STR_SOURCE extra. WelcomeActivity changes the
     * title bar, the cancel-prompt key and where the user goes after payment. OldRestoreActivity
     * makes a successful payment set RESULT_OK. The other two constants only make source non-null.
     */
    public static enum MemberEntrySource {
        WelcomeActivity, BDCropActivity,
        OldRestoreActivity, MotionActivity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        Intent intent = getIntent();
        // An empty or missing extra leaves source null. A name that matches no enum constant makes
        // valueOf throw an IllegalArgumentException.
        String fromStr = intent.getStringExtra("EXTRA_STR_SOURCE");
        if (!TextUtils.isEmpty(fromStr)) {
            source = MemberEntrySource.valueOf(fromStr);
        }
        orderFrom = intent.getStringExtra("EXTRA_STRING_ORDER_FROM");

        // The handler, the dialogs and the receiver must exist before the load thread starts near
        // the end of this method, since that thread's constructor shows loadingView and its result
        // goes to handler.
        handler = new MemberMainHandler(this);
        loadingView = new LoadingDialog(this, true, true);
        progressDialog = new ProgressDialog(this, getString(R.string.progress_hint), false);
        payReceiver = new MemberPayResultReceiver();
        IntentFilter payResultFilter = new IntentFilter();
        payResultFilter.addAction(WXPayEntryActivity.PAY_RESULT_ACTION);
        // 注册后才能接收到微信支付结果广播。
        getApplicationContext().registerReceiver(payReceiver, payResultFilter);

        // Orders start only from the continue button, so wxApi is ready before any WeChat order
        // can be placed.
        wxApi = WXAPIFactory.createWXAPI(this, "");

        View vAdjust = findViewById(R.id.v_adjust);
        int color = ThemeColors.getThemeColor();
        // The spacer view is grown to the status bar height only when the helper reports that it
        // could color the status bar; otherwise the content is not pushed down.
        if (DeviceUtils.setStatusBarColor(this, color)) {
            vAdjust.getLayoutParams().height = DeviceUtils.getStatusBarHeight(this);
        }

        RelativeLayout rlParent = (RelativeLayout) findViewById(R.id.rl_parent);
        rlParent.setBackgroundColor(color);

        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        // A user who enters from the welcome screen gets no back control. They leave through
        // iv_sub instead, which then shows a close icon and opens the camera.
        if (source != null && source == MemberEntrySource.WelcomeActivity) {
            llBack.setVisibility(View.GONE);
        }

        int padding;
        final ImageView ivSub = (ImageView) findViewById(R.id.iv_sub);
        Drawable drawable;
        // For the welcome entry, the close button starts hidden and is revealed by the delayed
        // task at the end of this method. For every other entry it shows a settings icon right
        // away.
        if (source != null && source == MemberEntrySource.WelcomeActivity) {
            ivSub.setVisibility(View.GONE);
            padding = DeviceUtils.dpToPx(19);
            int normal = 0x88ffffff;
            drawable = DrawableUtil.createStateDrawable(normal, 0xffffff,
                    R.drawable.warning_close, R.drawable.warning_close,
                    android.R.attr.state_pressed);
        } else {
            padding = DeviceUtils.dpToPx(16);
            drawable = DrawableUtil.createIconDrawable(0xaa, R.drawable.member_set);
        }
        ivSub.setPadding(padding, padding, padding, padding);
        ivSub.setImageDrawable(drawable);
        ivSub.setOnClickListener(this);

        AppUtils2.applyToolbarStyle(rlTitle, tvTitle, ivBack);

        // The grid decoration is created before the adapter because
        // MemberAdAdapter.onCreateViewHolder reads its padding and spacing to size each cell.
        adRecycler = (NestRecyclerView) findViewById(R.id.nrcv_ad);
        adRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        adItemDecoration = new MemberGridItemDecoration();
        adRecycler.addItemDecoration(adItemDecoration);
        MemberAdAdapter adAdapter = new MemberAdAdapter();
        adRecycler.setAdapter(adAdapter);

        // Plan cards scroll horizontally. The adapter is not attached here; the handler attaches
        // it when the plan list arrives.
        planRecycler = (NestRecyclerView) findViewById(R.id.nrcv);
        planRecycler.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        planRecycler.addItemDecoration(new MemberHorizontalItemDecoration());

        ArrayList<String> errorList = new ArrayList<String>();
        // This first parameter load decides which pay channels are offered. loadSysParams is
        // called again further down and by the adapters, each time with a fresh error list.
        HashMap<String, String> sysParams = CloudApi.getInstance().loadSysParams(errorList, false);
        String channel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
        String adrPayChannel = "alipay/wechat";
        // The server value ADR_PAY_CHANNEL replaces the default "alipay/wechat" only if three
        // things hold: the parameters loaded, the channel meta-data is not the literal "channel",
        // and the value is non-empty.
        if (sysParams != null && !channel.equals("channel")) {
            String temp = sysParams.get("ADR_PAY_CHANNEL");
            if (!TextUtils.isEmpty(temp)) {
                adrPayChannel = temp;
            }
        }
        // The first recognised entry in the slash-separated list picks the default method. For
        // example, "wechat/alipay" gives payMethod 1, "alipay" gives 0, and a list that names
        // neither leaves payMethod at 0.
        String[] channels = adrPayChannel.split("/");
        for (int i = 0; i < channels.length; i++) {
            String str = channels[i];
            if (str.equals("wechat")) {
                payMethod = 1;
                break;
            } else if (str.equals("alipay")) {
                payMethod = 0;
                break;
            }
        }
        // These are substring checks on the whole string, so the chooser row is shown only when
        // both names appear. With a single channel the row is hidden, and the payMethod set above
        // is the one used.
        boolean wechat = adrPayChannel.contains("wechat");
        boolean alipay = adrPayChannel.contains("alipay");
        LinearLayout llPayMenu = (LinearLayout) findViewById(R.id.ll_payMenu);
        llPayMenu.setVisibility(wechat && alipay ? View.VISIBLE : View.GONE);

        aliPayOption = (LinearLayout) findViewById(R.id.ll_ali);
        aliPayOption.setOnClickListener(this);
        RelativeLayout rlAliSelector = (RelativeLayout) findViewById(R.id.rl_aliSelector);
        View vAliSelector = findViewById(R.id.v_aliSelector);
        TextView tvZhifubao = (TextView) findViewById(R.id.tv_zhifubao);
        color = CompatUtil.getColor2(R.color.themeSub);
        CompatUtil.setViewBackground(rlAliSelector,
                DrawableUtil.createStrokeDrawable(color, DeviceUtils.dpToPx(1)));
        CompatUtil.setViewBackground(vAliSelector,
                DrawableUtil.createSelectorDrawable(0xffffff, color, android.R.attr.state_selected));
        // Selection state drives the selector backgrounds built above. Since payMethod is 0 or 1
        // here, exactly one of the two options appears selected after these lines.
        aliPayOption.setSelected(payMethod == 0);

        wxPayOption = (LinearLayout) findViewById(R.id.ll_wx);
        wxPayOption.setOnClickListener(this);
        RelativeLayout rlWxSelector = (RelativeLayout) findViewById(R.id.rl_wxSelector);
        View vWxSelector = findViewById(R.id.v_wxSelector);
        TextView tvWx = (TextView) findViewById(R.id.tv_wx);
        CompatUtil.setViewBackground(rlWxSelector,
                DrawableUtil.createStrokeDrawable(color, DeviceUtils.dpToPx(1)));
        CompatUtil.setViewBackground(vWxSelector,
                DrawableUtil.createSelectorDrawable(0xffffff, color, android.R.attr.state_selected));
        wxPayOption.setSelected(payMethod == 1);

        continueButton = (TextView) findViewById(R.id.tv_continue);
        color = CompatUtil.getColor2(R.color.themeSub);
        // The continue button is a rounded pill whose pressed state uses the theme color at half
        // alpha.
        drawable = DrawableUtil.createRoundRectStateDrawable(color,
                ThemeColors.withAlpha(color, 0.5f),
                new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed);
        CompatUtil.setViewBackground(continueButton, drawable);
        continueButton.setOnClickListener(this);

        errorList.clear();
        // If the account already has a valid VIP expiry date, the continue button shows that date
        // in bold instead of its default text.
        account = CloudApi.getInstance().loadAccount(errorList, false);
        if (account != null) {
            String temp = account.getValidVipExpireDate();
            if (!TextUtils.isEmpty(temp)) {
                continueButton.setText("" + temp);
                continueButton.getPaint().setFakeBoldText(true);
            }
        }

        errorList.clear();
        // Login-before-pay rule: if the account has no phone number and ADR_BIND_BEFORE_PAY
        // contains this build's channel meta-data value, the login screen opens at once with
        // request code 0. onClick repeats the same test with request code 1.
        sysParams = CloudApi.getInstance().loadSysParams(errorList, false);
        if (sysParams != null && account != null) {
            String userAccount = account.phoneNumber;
            String bindConfig = sysParams.get("ADR_BIND_BEFORE_PAY");
            if (TextUtils.isEmpty(userAccount) & !TextUtils.isEmpty(bindConfig)) {
                if (!TextUtils.isEmpty(channel) && bindConfig.contains(channel)) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        }

        TextView tvAgree = (TextView) findViewById(R.id.tv_agree);
        ColorStateList norm = DrawableUtil.createTextColorList(0x88ffffff,
                ThemeColors.withAlpha(0x88ffffff, 0.5f), android.R.attr.state_pressed);
        tvAgree.setTextColor(norm);
        tvAgree.setOnClickListener(this);
        tvAgree.getPaint().setUnderlineText(true);
        TextView tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
        ColorStateList normal = DrawableUtil.createTextColorList(0x88ffffff,
                ThemeColors.withAlpha(0x88ffffff, 0.5f), android.R.attr.state_pressed);
        tvPrivacy.setTextColor(normal);
        tvPrivacy.setOnClickListener(this);
        tvPrivacy.getPaint().setUnderlineText(true);

        // Started after every view and the handler exist. Its constructor shows loadingView on
        // this thread before the fetch begins.
        new MemberDataLoadThread().start();

        // Only the continue button's size depends on DeviceUtils.isXxhdpi: 13 when it returns
        // true, 14 otherwise.
        final boolean smallScreen = DeviceUtils.isXxhdpi();
        tvZhifubao.setTextSize(smallScreen ? 12 : 12);
        tvWx.setTextSize(smallScreen ? 12 : 12);
        continueButton.setTextSize(smallScreen ? 13 : 14);
        tvPrivacy.setTextSize(smallScreen ? 8 : 8);
        tvAgree.setTextSize(smallScreen ? 8 : 8);

        // Decides how long the top-right button waits before it becomes visible. The network read
        // runs off the UI thread, and the result is posted back through handler.
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> errorList = new ArrayList<String>();
                configMap = CloudApi.getInstance().loadSysParams(errorList, false);
                // -1 marks a delay not found yet. A channel-specific value from
                // ADR_PAYMENT_CLOSE_DELAY_SPECIAL is tried first, then the general
                // ADR_PAYMENT_CLOSE_DELAY, and a parse failure keeps -1 so the next source is
                // tried.
                int delay = -1;
                if (configMap != null) {
                    try {
                        String channel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
                        String temp = configMap.get("ADR_PAYMENT_CLOSE_DELAY_SPECIAL");
                        delay = Integer.parseInt(TextUtil.getPathSegmentValue(channel, temp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (delay < 0) {
                        try {
                            delay = Integer.parseInt(configMap.get("ADR_PAYMENT_CLOSE_DELAY"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Negative and zero values become 0, so the button appears at once. If
                    // configMap is null the delay stays -1, and postDelayed treats a negative
                    // delay as zero.
                    if (delay <= 0) {
                        delay = 0;
                    }
                }

                // The delay is in seconds; for example, a value of 5 posts the task 5000 ms later.
                // handler runs on the main looper, so the inner runOnUiThread executes its
                // runnable directly.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ivSub.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, delay * 1000);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            // From the welcome flow this button acts as a close: it moves on to the camera and
            // finishes this screen. Elsewhere it opens the about screen and keeps this one open.
            case R.id.iv_sub:
                if (source != null && source == MemberEntrySource.WelcomeActivity) {
                    intent = new Intent(this, CameraActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    intent = new Intent(this, AboutActivity.class);
                    startActivity(intent);
                }
                break;
            // The two pay options are mutually exclusive, and payMethod is what the continue
            // button reads.
            case R.id.ll_ali:
                payMethod = 0;
                aliPayOption.setSelected(true);
                wxPayOption.setSelected(false);
                break;
            case R.id.ll_wx:
                payMethod = 1;
                aliPayOption.setSelected(false);
                wxPayOption.setSelected(true);
                break;
            case R.id.tv_continue:
                // Same login-before-pay test as in onCreate, but with request code 1, and it
                // returns without paying. It runs only after configMap has loaded and an account
                // exists.
                if (configMap != null && account != null) {
                    String userAccount = account.phoneNumber;
                    String bindConfig = configMap.get("ADR_BIND_BEFORE_PAY");
                    String channel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
                    if (TextUtils.isEmpty(userAccount) & !TextUtils.isEmpty(bindConfig)) {
                        if (!TextUtils.isEmpty(channel) && bindConfig.contains(channel)) {
                            intent = new Intent(this, LoginActivity.class);
                            startActivityForResult(intent, 1);
                            return;
                        }
                    }
                }
                // Alipay goes through its SDK on MemberPayThread. WeChat first needs the WeChat
                // app installed, which is checked by looking up its package name.
                if (payMethod == 0) {
                    new MemberPayThread("ALIPAY").start();
                } else if (payMethod == 1) {
                    PackageManager packageManager = getPackageManager();
                    boolean installed = false;
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is absent,
                        // and that exception is the only way installed stays false.
                        packageManager.getPackageInfo("com.tencent.mm", 0);
                        installed = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        installed = false;
                    }
                    // Without the app, a warning dialog explains the problem and no order is
                    // created.
                    if (!installed) {
                        String msg = getString(R.string.warning_wx_app_not_installed);
                        WarningDialog dialog = new WarningDialog(this, "", msg,
                                getString(R.string.warning_i_know), "");
                        dialog.show();
                        return;
                    }
                    // The empty pay type selects the WeChat branch inside MemberPayThread.
                    new MemberPayThread("").start();
                }
                break;
            // Both links open AgreementActivity, and the type extra picks the document: 0 here, 1
            // for privacy, and 3 for the ad grid's more item.
            case R.id.tv_agree:
                intent = new Intent(this, AgreementActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.tv_privacy:
                intent = new Intent(this, AgreementActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 comes from onCreate and request 1 from the continue button. After a successful
        // login the account is reloaded so the button can show an expiry date; payment is not
        // restarted.
        if (requestCode == 0 || requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> errorList = new ArrayList<String>();
                account = CloudApi.getInstance().loadAccount(errorList, false);
                if (account != null) {
                    String temp = account.getValidVipExpireDate();
                    if (!TextUtils.isEmpty(temp)) {
                        continueButton.setText("" + temp);
                        continueButton.getPaint().setFakeBoldText(true);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the application context the receiver was registered on, so it does not
        // outlive the screen and keep posting to handler.
        if (payReceiver != null) {
            getApplicationContext().unregisterReceiver(payReceiver);
            payReceiver = null;
        }
        // Leaving while the loaded account has no valid VIP date is reported as actionPayFail. If
        // the account never loaded, no broadcast is sent.
        if (account != null && TextUtils.isEmpty(account.getValidVipExpireDate())) {
            sendBroadcast(new Intent(actionPayFail));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 微信支付返回后，恢复按钮状态并关闭进度框
        if (payReturned) {
            continueButton.setEnabled(true);
            progressDialog.dismiss();
        }
    }

    /**
     * Static and holding only a weak reference, so the 3-second polling messages it schedules for
     * itself do not keep a finished activity alive. Codes: 1 pay error, 2 plans loaded, 3 load
     * error, 4 poll the account, 5 and 6 poll result, 7 payment reported successful, 8 payment
     * failed, 9 payment cancelled.
     */
    public static final class MemberMainHandler extends Handler {

        private WeakReference<MemberActivity> activityRef;
        /**
         * Time of the latest code 7. Account polling stops once one minute has passed since then.
         */
        private long lastPayTime;

        private MemberMainHandler(MemberActivity activityRef) {
            this.activityRef = new WeakReference<MemberActivity>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity is destroyed are dropped without touching
            // any views.
            final MemberActivity activity = activityRef.get();
            boolean destroyed = CompatUtil.isActivityDestroyed(activity);
            if (destroyed) {
                return;
            }
            String msgstr = null;
            String validExpireDate = "";
            switch (msg.what) {
                // Sent by MemberPayThread when the account load or the order fails. obj holds an
                // error text that this case does not display.
                case 1:
                    activity.continueButton.setEnabled(true);
                    activity.progressDialog.dismiss();
                    break;
                // A null list from the server is treated as empty, so the adapter is still
                // attached and shows no cards.
                case 2:
                    activity.loadingView.hide();
                    List<Counter> counters = (List<Counter>) msg.obj;
                    if (counters == null) {
                        counters = new ArrayList<Counter>();
                    }
                    // On the first list, the adapter takes this list object and the first plan is
                    // preselected. Later lists are copied into that same object before the adapter
                    // is notified.
                    if (activity.planAdapter == null) {
                        activity.payPlans = counters;
                        activity.planAdapter = activity.new MemberPlanAdapter();
                        activity.planRecycler.setAdapter(activity.planAdapter);
                        if (counters.size() > 0) {
                            activity.selectedPlan = 0;
                        }
                    } else {
                        activity.payPlans.clear();
                        activity.payPlans.addAll(counters);
                        activity.planAdapter.notifyDataSetChanged();
                    }
                    break;
                // Plan loading failed; obj is the exception message, shown in a dialog.
                case 3:
                    activity.loadingView.hide();
                    msgstr = (String) msg.obj;
                    WarningDialog dialog3 = new WarningDialog(activity,
                            "", msgstr, activity.getString(R.string.warning_ok), "");
                    dialog3.show();
                    break;
                // Reloads the account on the main thread after setting the KEY_BOL_ACC_LOADED
                // preference to false. While no expiry date is present and less than 60 seconds
                // have passed since lastPayTime, the check is rescheduled every 3 seconds. For
                // example, a success at time 0 gives checks at about 3, 6 and 9 seconds, and so on
                // until 60.
                case 4:
                    ArrayList<String> errorList = new ArrayList<String>();
                    AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                    UserProfile account = CloudApi.getInstance().loadAccount(errorList, false);
                    boolean dateNotNull = account != null;
                    if (account != null) {
                        validExpireDate = account.getValidVipExpireDate();
                        dateNotNull = !TextUtils.isEmpty(validExpireDate);
                    }
                    if (!dateNotNull && System.currentTimeMillis() - lastPayTime < 60 * 1000) {
                        sendEmptyMessageDelayed(4, 3000);
                        return;
                    }
                    Message message = obtainMessage();
                    // Once polling stops, a load error becomes code 6 with the error text.
                    // Anything else becomes code 5 with the account, which is also stored on the
                    // activity.
                    if (errorList.size() > 0) {
                        message.what = 6;
                        message.obj = errorList.get(0);
                    } else {
                        message.what = 5;
                        message.obj = account;
                        activity.account = account;
                    }
                    sendMessage(message);
                    break;
                case 5:
                case 6:
                    try {
                        // For code 6, obj is an error string, so the cast throws. The catch keeps
                        // validExpireDate at its empty starting value, and the charge-failure
                        // dialog below is shown.
                        UserProfile userProfile = (UserProfile) msg.obj;
                        validExpireDate = userProfile == null ? "" : userProfile.getValidVipExpireDate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    activity.continueButton.setEnabled(true);
                    activity.progressDialog.dismiss();
                    // A non-empty expiry date is taken as a completed purchase. An empty one means
                    // the payment was reported but the account shows no membership.
                    if (!TextUtils.isEmpty(validExpireDate)) {
                        activity.continueButton.setText("" + validExpireDate);
                        activity.continueButton.getPaint().setFakeBoldText(true);

                        // Broadcasts actionPaySuc before the dialog is shown.
                        Intent intent = new Intent(actionPaySuc);
                        activity.sendBroadcast(intent);
                        msgstr = activity.getString(R.string.warning_pay_suc, validExpireDate);
                        WarningDialog warningDialog = new WarningDialog(activity, "^_^", msgstr,
                                activity.getString(R.string.warning_i_know),
                                "");
                        warningDialog.setCloseVisible(false);
                        warningDialog.show();
                        // The dialog has no close button, so confirming is the way out. Welcome
                        // entries continue to the camera, OldRestoreActivity entries get
                        // RESULT_OK, and the screen finishes in every case.
                        warningDialog.listener = new WarningDialog.ButtonCallback() {
                            @Override
                            public void onConfirm() {
                                if (activity.source != null) {
                                    if (activity.source == MemberEntrySource.WelcomeActivity) {
                                        Intent intent = new Intent(activity, CameraActivity.class);
                                        activity.startActivity(intent);
                                    } else if (activity.source == MemberEntrySource.OldRestoreActivity) {
                                        activity.setResult(RESULT_OK);
                                    }
                                }
                                activity.finish();
                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                    } else {
                        // The charge-failure dialog offers a contact button. It launches the
                        // WeChat app, calls copyToClipboard and shows a toast, and the screen
                        // stays open.
                        msgstr = activity.getString(R.string.warning_pay_suc_charge_fail);
                        WarningDialog warningDialog = new WarningDialog(activity,
                                "", msgstr,
                                activity.getString(R.string.warning_contact_us),
                                "");
                        warningDialog.setCloseVisible(true);
                        warningDialog.show();
                        warningDialog.listener = new WarningDialog.ButtonCallback() {
                            @Override
                            public void onConfirm() {
                                AppUtils2.launchApp(activity,
                                        "com.tencent.mm",
                                        activity.getString(R.string.middlemenu_wechat));
                                CompatUtil.copyToClipboard(activity, "");
                                ToastUtils.showToast(
                                        activity.getString(R.string.customtoast_copied_user_service_wechat));
                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                    }
                    break;
                case 7:
                    // Records the success time and waits 3 seconds before the first account check,
                    // which is code 4.
                    lastPayTime = System.currentTimeMillis();
                    sendEmptyMessageDelayed(4, 3000);
                    break;
                // Payment failed: the button is re-enabled and the failure text from obj is shown.
                case 8:
                    activity.continueButton.setEnabled(true);
                    activity.progressDialog.dismiss();
                    msgstr = (String) msg.obj;
                    WarningDialog warningDialog = new WarningDialog(activity,
                            "", msgstr, activity.getString(R.string.warning_i_know), "");
                    warningDialog.show();
                    break;
                // The cancel prompt is configurable per entry. The JSON under the chosen key is
                // used only when its status is 1. Otherwise, including missing or unparsable JSON,
                // the plain cancel text from obj is shown.
                case 9:
                    activity.continueButton.setEnabled(true);
                    activity.progressDialog.dismiss();
                    errorList = new ArrayList<String>();
                    HashMap<String, String> sysParams = CloudApi.getInstance().loadSysParams(errorList, false);
                    String key = activity.source == MemberEntrySource.WelcomeActivity ?
                            "ADR_WELCOME_PAY_FAIL_PROMPT" : "ADR_APP_PAY_FAIL_PROMPT";
                    String temp = sysParams.get(key);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    boolean visible = jsonObject != null && jsonObject.optInt("status", -1) == 1;
                    if (!visible) {
                        msgstr = (String) msg.obj;
                        warningDialog = new WarningDialog(activity,
                                "", msgstr, activity.getString(R.string.warning_i_know), "");
                        warningDialog.show();
                        return;
                    }
                    // The dialog text is read from the JSON's "content" field by
                    // TextUtil.getLocalizedText, with an empty fallback.
                    String content = TextUtil.getLocalizedText(jsonObject, "content", "");
                    warningDialog = new WarningDialog(activity,
                            "", content, activity.getString(R.string.warning_continue_pay),
                            activity.getString(R.string.warning_close));
                    warningDialog.show();
                    warningDialog.listener = new WarningDialog.ButtonCallback() {
                        @Override
                        public void onConfirm() {
                            // Continue re-runs the continue button's click handler, so the current
                            // method and plan start a new order. Then a welcome entry moves to the
                            // camera and the screen finishes. Close only finishes the screen.
                            activity.continueButton.performClick();
                            if (activity.source != null &&
                                    activity.source == MemberEntrySource.WelcomeActivity) {
                                Intent intent = new Intent(activity, CameraActivity.class);
                                activity.startActivity(intent);
                            }
                            activity.finish();
                        }

                        @Override
                        public void onCancel() {
                            activity.finish();
                        }
                    };
                    break;
            }
        }
    }

    /**
     * Converts the payresult extra of WeChat pay broadcasts into handler codes, so both pay
     * methods share one result path.
     */
    final class MemberPayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals(WXPayEntryActivity.PAY_RESULT_ACTION)) {
                        Message message = handler.obtainMessage();
                        // A missing extra reads as -1, so it is handled like an explicit -1.
                        int result = intent.getIntExtra("payresult", -1);
                        String payFail = getString(R.string.member_pay_failure, String.valueOf(result));
                        // 0 starts account polling (code 7) and -2 leads to the cancel prompt
                        // (code 9). -1 fails with "unknown reason", and any other value fails with
                        // that number in the message; for example, 3 gives the failure text
                        // formatted with "3".
                        if (result == 0) {
                            message.what = 7;
                        } else if (result == -2) {
                            message.what = 9;
                            message.obj = getString(R.string.customtoast_pay_cancel);
                        } else if (result == -1) {
                            message.what = 8;
                            message.obj = getString(R.string.member_pay_failure, "unknown reason");
                        } else {
                            message.what = 8;
                            message.obj = payFail;
                        }
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Fixed feature grid. titleResIds and iconResIds are parallel arrays and must keep the same
     * length, because positions index both and the item count comes from the titles.
     */
    final class MemberAdAdapter extends RecyclerView.Adapter {

        private int[] titleResIds = new int[]{R.string.member_ocr, R.string.member_restore,
                R.string.member_gif, R.string.member_idphoto,
                R.string.member_translate, R.string.member_sign,
                R.string.member_water, R.string.member_excel,
                R.string.member_puzzle, R.string.member_noad,
                R.string.member_hd, R.string.member_more};
        private int[] iconResIds = new int[]{R.drawable.member_ocr, R.drawable.member_restore,
                R.drawable.member_gif, R.drawable.member_idphoto,
                R.drawable.member_translate, R.drawable.member_sign,
                R.drawable.member_water, R.drawable.member_excel,
                R.drawable.member_puzzle, R.drawable.member_noad,
                R.drawable.member_hd, R.drawable.member_more};
        /**
         * Read once, when the adapter is built, and used to derive the cell widths.
         */
        private int screenWidth = DeviceUtils.getScreenWidth();
        /**
         * True only when the server gives a non-empty "more" URL for the current locale. The key
         * is PAYMENT_MORE_URL_ZHHANT for Chinese in Taiwan, PAYMENT_MORE_URL_ZHCN for other
         * Chinese and PAYMENT_MORE_URL_EN otherwise. Missing parameters leave it false.
         */
        private boolean hasMoreItem = false;

        public MemberAdAdapter() {
            boolean chinese = DeviceUtils.isChineseLanguage();
            boolean taiwan = DeviceUtils.isTaiwanLocale();
            ArrayList<String> errorList = new ArrayList<String>();
            HashMap<String, String> sysParams = CloudApi.getInstance().loadSysParams(errorList, false);
            if (sysParams != null) {
                if (chinese) {
                    if (taiwan) {
                        hasMoreItem = TextUtils.isEmpty(sysParams.get("PAYMENT_MORE_URL_ZHHANT")) ? false : true;
                    } else {
                        hasMoreItem = TextUtils.isEmpty(sysParams.get("PAYMENT_MORE_URL_ZHCN")) ? false : true;
                    }
                } else {
                    hasMoreItem = TextUtils.isEmpty(sysParams.get("PAYMENT_MORE_URL_EN")) ? false : true;
                }
            } else {
                hasMoreItem = false;
            }
        }

        @Override
        public int getItemCount() {
            return titleResIds.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MemberAdViewHolder holder = (MemberAdViewHolder) viewHolder;
            Drawable drawable;
            int iconId = iconResIds[position];
            // Only the last cell, and only when hasMoreItem is set, gets the drawable from
            // createIconDrawable and a click that opens AgreementActivity with type 3.
            if (position == titleResIds.length - 1 && hasMoreItem) {
                drawable = DrawableUtil.createIconDrawable(0x00, iconId);
                holder.iconView.setImageDrawable(drawable);
            } else {
                drawable = CompatUtil.getDrawable2(iconId);
                holder.iconView.setImageDrawable(drawable);
            }
            int resId = titleResIds[position];
            holder.titleView.setText(resId);
            if (position == titleResIds.length - 1 && hasMoreItem) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MemberActivity.this, AgreementActivity.class);
                        intent.putExtra("type", 3);
                        startActivity(intent);
                    }
                });
            } else {
                // Holders are recycled, so the listener must be cleared here. Otherwise a holder
                // that once showed the last cell would keep its click.
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_member_ad, parent, false);
            MemberAdViewHolder holder = new MemberAdViewHolder(v);
            GradientDrawable drawable;
            int color = 0x0dffffff;
            drawable = DrawableUtil.createRoundRectDrawable(color, DeviceUtils.dpToPx(10));
            CompatUtil.setViewBackground(holder.itemView, drawable);
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Four equal cells: the screen width, minus leftPadding on both sides and three
            // spacings, divided by 4. For example, a 1080 px screen with 24 px spacing and no
            // recycler padding gives leftPadding 12 and (1080 - 24 - 72) / 4 = 246 px. With the
            // decoration's half spacing on each side, four cells fill the width exactly, assuming
            // equal left and right padding.
            layoutParams.width = (int) ((screenWidth - adItemDecoration.leftPadding * 2 - adItemDecoration.itemSpacing * 3f) / 4f);

            ColorStateList norm = DrawableUtil.createTextColorList(0xffffffff, 0xffffff, android.R.attr.state_pressed);
            holder.titleView.setTextColor(norm);

            final boolean smallScreen = DeviceUtils.isXxhdpi();
            holder.titleView.setTextSize(smallScreen ? 12 : 12);
            return holder;
        }

        final class MemberAdViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;
            private TextView titleView;

            public MemberAdViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.tv_txt);
                iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            }
        }
    }

    public final class MemberHorizontalItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int spacing = DeviceUtils.dpToPx(10);
            int pos = parent.getChildAdapterPosition(view);
            // Every card except the one at position 0 gets a 10 dp gap on its left; no other
            // offsets are set.
            int left = pos == 0 ? 0 : spacing;
            outRect.set(left, 0, 0, 0);
        }
    }

    /**
     * Builds the plan cards from payPlans, where Counter.count is the number of months and
     * Counter.status is the price. The selection lives in the activity's selectedPlan.
     */
    final class MemberPlanAdapter extends RecyclerView.Adapter {

        /**
         * Display-only divisors for the struck-through original price; for example, a monthly
         * price of 24 with 0.8 shows an original price of 30.
         */
        private float monthDiscount = 0.8f;
        private float yearDiscount = 0.6f;
        private boolean showYearDiscount;

        /**
         * Each server value replaces its default only if it parses. A missing map or key throws
         * inside the try and keeps the default, and showYearDiscount is true only for the exact
         * string "1".
         */
        public MemberPlanAdapter() {
            ArrayList<String> errorList = new ArrayList<String>();
            HashMap<String, String> string2String =
                    CloudApi.getInstance().loadSysParams(errorList, false);
            try {
                String temp = string2String.get("ADR_MONTH_DISPLAY_DISCOUNT");
                monthDiscount = Float.valueOf(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String temp = string2String.get("ADR_YEAR_DISPLAY_DISCOUNT");
                yearDiscount = Float.valueOf(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String temp = string2String.get("ADR_SHOW_YEAR_DISACCOUNT");
                showYearDiscount = !TextUtils.isEmpty(temp) && temp.equals("1") ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return payPlans.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final MemberPlanViewHolder holder = (MemberPlanViewHolder) viewHolder;
            Counter counter = payPlans.get(position);
            int months = counter.count;
            int price = counter.status;
            // Plans of 12 months or more are year plans, shown in one of two layouts chosen by
            // showYearDiscount.
            boolean yearPlan = months >= 12;
            float discount = 1f;
            String curCost = "";
            String zhehe = "";
            String period = "";
            String oriCost = "";
            if (yearPlan) {
                if (showYearDiscount) {
                    discount = yearDiscount;
                    // Years are rounded to one decimal: 24 months gives 2.0, 18 gives 1.5 and 12
                    // gives 1.0. A value of 1.0 is shown without a number, so the period reads as
                    // just per year.
                    float year = Math.round(months * 1f * 10 / 12) / 10f;
                    String strYear = (year - 1f) == 0 ? "" : String.valueOf(year);
                    curCost = String.valueOf(price);
                    period = "/" + strYear + getString(R.string.member_year);
                } else {
                    // Without the year discount, the card shows a prefix label followed by the
                    // rounded monthly equivalent; for example, a price of 120 over 12 months shows
                    // 10 per month.
                    zhehe = getString(R.string.member_zhehe);
                    zhehe += "";
                    curCost = String.valueOf(Math.round(price * 1f / months));
                    period = "/" + getString(R.string.member_month);
                }
            } else {
                // Monthly plans show the price as is. A one-month plan shows only the month unit,
                // and a 3-month plan shows "/3" followed by the unit.
                curCost = String.valueOf(price);
                String strMonth = (months - 1) == 0 ? "" : String.valueOf(months);
                period = "/" + strMonth + getString(R.string.member_month);
            }
            // The price text is prefix, then amount, then period. The span enlarges only the
            // amount, by 1.5x, starting after the prefix. The prefix is empty except in the
            // monthly-equivalent layout.
            String ori = zhehe + curCost + period;
            SpannableStringBuilder ssb = new SpannableStringBuilder(ori);
            RelativeSizeSpan span = new RelativeSizeSpan(1.5f);
            ssb.setSpan(span, zhehe.length(), zhehe.length() + curCost.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.priceText.setText(ssb);
            holder.priceText.setSelected(selectedPlan == position);

            if (yearPlan) {
                if (showYearDiscount) {
                    float year = Math.round(months * 1f * 10 / 12) / 10f;
                    String strYear = (year - 1f) == 0 ? "" : String.valueOf(year);
                    // Second line for discounted year plans: the price divided by yearDiscount,
                    // rounded and struck through. For example, 60 with 0.6 shows 100 per year.
                    oriCost = getString(R.string.member_origin_cost) + "" + String.valueOf(Math.round(price / discount)) + "/" + strYear + getString(R.string.member_year);
                    StrikethroughSpan delLine = new StrikethroughSpan();
                    ssb = new SpannableStringBuilder(oriCost);
                    ssb.setSpan(delLine, 0, oriCost.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.originPriceText.setText(ssb);
                } else {
                    // Non-discounted year plans show the full price per year count on the second
                    // line, without a strike, using the same one-decimal year rounding.
                    float year = Math.round(months * 10f / 12) / 10f;
                    String strYear = (year - 1f) == 0 ? "" : String.valueOf(year);
                    oriCost = getString(R.string.member_total) + "" + String.valueOf(price) + "/" + strYear + getString(R.string.member_year);
                    holder.originPriceText.setText(oriCost);
                }
            } else {
                // Monthly plans get a struck-through original price of price divided by
                // monthDiscount, rounded; a 3-month plan priced 60 shows 75 per 3 months.
                oriCost = getString(R.string.member_origin_cost) + "" + String.valueOf(Math.round(price / monthDiscount)) + "/" + (months - 1 == 0 ? "" : months) + getString(R.string.member_month);
                StrikethroughSpan delLine = new StrikethroughSpan();
                ssb = new SpannableStringBuilder(oriCost);
                ssb.setSpan(delLine, 0, oriCost.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.originPriceText.setText(ssb);
            }

            // All three selected states come from comparing selectedPlan with this position, so a
            // full rebind is enough to move the highlight.
            holder.checkIcon.setSelected(selectedPlan == position);
            holder.contentLayout.setSelected(selectedPlan == position);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click lands on contentLayout, so its parent is used as the item view
                    // when looking up the adapter position. This relies on contentLayout being a
                    // direct child of the item root. A position of -1, for a view no longer bound,
                    // is ignored.
                    View parent = (View) v.getParent();
                    int adapterPosition = planRecycler.getChildAdapterPosition(parent);
                    if (adapterPosition >= 0) {
                        selectedPlan = adapterPosition;
                        // notifyDataSetChanged rebinds every card, so both the old and the new
                        // selection update.
                        planAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the layout root's layout parameters are not applied and
            // RecyclerView supplies default ones.
            View v = View.inflate(MemberActivity.this,
                    R.layout.recycler_member_sellpck, null);
            MemberPlanViewHolder holder = new MemberPlanViewHolder(v);
            StateListDrawable stateDrawable;
            int norm = 0x88ffffff;
            int selected = 0xfff5b901;
            // The card background switches between the two colors by state; bind applies the
            // selection to contentLayout.
            stateDrawable = DrawableUtil.createCardDrawable(
                    norm, selected, DeviceUtils.dpToPx(50), 1);
            CompatUtil.setViewBackground(holder.contentLayout, stateDrawable);
            int color;

            holder.priceText.getPaint().setFakeBoldText(true);
            norm = 0xffffffff;
            color = CompatUtil.getColor2(R.color.themeSub);
            ColorStateList colorList = DrawableUtil.createTextColorList(norm,
                    color, android.R.attr.state_selected);
            holder.priceText.setTextColor(colorList);

            // The selected state must be added before the empty state set. A StateListDrawable
            // uses the first entry that matches, and the empty set matches any state.
            StateListDrawable stateDrawable2 = new StateListDrawable();
            Drawable norm2;
            BitmapDrawable selected2;
            norm2 = DrawableUtil.createBorderDrawable(0x88ffffff, 1, 0xffffff);
            Bitmap srcBmp = DrawableUtil.createTintedBitmap(R.drawable.member_gou,
                    CompatUtil.getColor2(R.color.themeSub));
            selected2 = new BitmapDrawable(MyApplication.getInstance().getResources(), srcBmp);
            stateDrawable2.addState(new int[]{android.R.attr.state_selected}, selected2);
            stateDrawable2.addState(new int[]{}, norm2);

            holder.checkIcon.setImageDrawable(stateDrawable2);

            final boolean smallScreen = DeviceUtils.isXxhdpi();
            holder.priceText.setTextSize(smallScreen ? 12 : 12);
            holder.originPriceText.setTextSize(smallScreen ? 10 : 10);
            return holder;
        }

        final class MemberPlanViewHolder extends RecyclerView.ViewHolder {
            private TextView priceText;
            private TextView originPriceText;
            private LinearLayout contentLayout;
            private ImageView checkIcon;

            public MemberPlanViewHolder(View itemView) {
                super(itemView);
                priceText = (TextView) itemView.findViewById(R.id.tv_value1);
                originPriceText = (TextView) itemView.findViewById(R.id.tv_value2);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_content);
                checkIcon = (ImageView) itemView.findViewById(R.id.iv_gou);
            }
        }
    }

    /**
     * Splits the spacing evenly. Each cell gets half the spacing on its left and right, and half
     * above and below except on the first and last rows. That outer half spacing is why
     * leftPadding includes itemSpacing / 2.
     */
    public final class MemberGridItemDecoration extends RecyclerView.ItemDecoration {
        private int itemSpacing = DeviceUtils.dpToPx(8);
        /**
         * Computed when the decoration is constructed, so adRecycler must already be assigned at
         * that point, as it is in onCreate.
         */
        private int leftPadding = (int) (adRecycler.getPaddingLeft() + itemSpacing / 2f);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            GridLayoutManager layoutManager =
                    (GridLayoutManager) parent.getLayoutManager();
            int spanCount = layoutManager.getSpanCount();
            int childPos = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            int colCount = spanCount;

            // The first spanCount positions form the top row and get no top offset.
            boolean headItem = childPos < colCount;

            // Last-row test: with 12 items in 4 columns the remainder is 0, so positions 8 to 11
            // qualify. With 10 items the remainder is 2, so positions 8 and 9 qualify.
            int rem = itemCount % colCount;
            boolean tailItem = false;
            if (rem == 0) {
                tailItem = itemCount - childPos <= colCount;
            } else {
                tailItem = childPos >= (itemCount / colCount) * colCount;
            }
            int above = 0;
            if (headItem) {
                above = 0;
            } else {
                above = (int) (itemSpacing / 2f);
            }
            int below = 0;
            if (tailItem) {
                below = 0;
            } else {
                below = (int) (itemSpacing / 2f);
            }
            int left = (int) (itemSpacing / 2f);
            int right = (int) (itemSpacing / 2f);
            // Each column branch sets the same offsets. A position whose remainder is not 0 to 3,
            // such as -1 for an unbound view, leaves outRect untouched.
            int type = childPos % colCount;
            if (type == 0) {
                outRect.set(left, above, right, below);
            } else if (type == 1) {
                outRect.set(left, above, right, below);
            } else if (type == 2) {
                outRect.set(left, above, right, below);
            } else if (type == 3) {
                outRect.set(left, above, right, below);
            }
        }
    }

    /**
     * Fetches the plan list off the UI thread. It reports code 2 with the list, or code 3 with the
     * error message.
     */
    final class MemberDataLoadThread extends Thread {
        /**
         * The constructor runs on the creating thread, here the UI thread in onCreate, so the
         * loading dialog is showing before start() is called.
         */
        public MemberDataLoadThread() {
            loadingView.show();
        }

        @Override
        public void run() {
            List<Counter> counters = null;
            Message msg = handler.obtainMessage();
            try {
                counters = CloudApi.getInstance().fetchSellPackages();
                ArrayList<String> errorList = new ArrayList<String>();
                // Parameters are loaded again here, but the returned map is not used.
                CloudApi.getInstance().loadSysParams(errorList, false);
                msg.what = 2;
                msg.obj = counters;
            } catch (AppException e) {
                // Only AppException is caught here; it becomes code 3 so the loading view is
                // hidden and the message is shown.
                e.printStackTrace();
                msg.what = 3;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Places an order for the selected plan through CloudApi.payOrder and hands it to the matching
     * pay SDK. payType "ALIPAY" selects Alipay and "" selects WeChat.
     */
    final class MemberPayThread extends Thread {

        private String payType;

        /**
         * Runs on the UI thread from onClick. The progress dialog and the disabled button block a
         * second order until a handler message or onResume restores them.
         */
        public MemberPayThread(String payType) {
            this.payType = payType;
            progressDialog.show();
            continueButton.setEnabled(false);
        }

        @Override
        public void run() {
            Message message = null;
            try {
                Counter counter = payPlans.get(selectedPlan);
                ArrayList<String> errorList = new ArrayList<String>();
                UserProfile account = CloudApi.getInstance().loadAccount(errorList, false);
                // An account load error ends the attempt with code 1, which re-enables the button.
                if (errorList.size() > 0) {
                    message = handler.obtainMessage();
                    message.what = 1;
                    message.obj = errorList.get(0);
                    handler.sendMessage(message);
                    return;
                }
                String userId = account.userId;
                // The selected Counter's timestamp, the user id and orderFrom make up the order
                // request; the raw response is parsed by the pay branch below.
                String rawResult = CloudApi.getInstance().payOrder(payType,
                        counter.timestamp, userId, orderFrom);

                Map<String, String> payResult = null;
                String resultStatus = null;
                if (payType.equals("ALIPAY")) {
                    PayTask alipay = new PayTask(MemberActivity.this);
                    // PayTask.payV2 is a blocking call that must not run on the UI thread. It
                    // returns a result map whose resultStatus decides the outcome.
                    payResult = alipay.payV2(rawResult, true);
                    payResult.get("result");
                    resultStatus = payResult.get("resultStatus");
                    // "9000" leads to the success path and account polling, and "6001" leads to
                    // the cancel prompt. Any other status, including a missing one, leads to a
                    // generic failure.
                    if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "9000")) {
                        handler.sendEmptyMessage(7);
                    } else if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "6001")) {
                        message = handler.obtainMessage();
                        message.what = 9;
                        message.obj = getString(R.string.customtoast_pay_cancel);
                        handler.sendMessage(message);
                    } else {
                        message = handler.obtainMessage();
                        message.what = 8;
                        message.obj = getString(R.string.customtoast_pay_fail);
                        handler.sendMessage(message);
                    }
                } else if (payType.equals("")) {
                    // Set before sending, so the onResume that runs when the user comes back from
                    // WeChat restores the button and dismisses the progress dialog.
                    payReturned = true;

                    // The order response is a JSON object whose fields are copied one to one into
                    // the PayReq. A missing field makes getString throw, which ends in the catch
                    // below.
                    JSONObject jsonObject = new JSONObject(rawResult);

                    PayReq request = new PayReq();
                    request.appId = jsonObject.getString("appid");
                    request.partnerId = jsonObject.getString("partnerid");
                    request.prepayId = jsonObject.getString("prepayid");
                    request.nonceStr = jsonObject.getString("noncestr");
                    request.timeStamp = jsonObject.getString("timestamp");
                    request.packageValue = jsonObject.getString("package");
                    request.sign = jsonObject.getString("sign");

                    // The outcome is not returned here. It arrives later as a PAY_RESULT_ACTION
                    // broadcast, handled by MemberPayResultReceiver.
                    wxApi.sendReq(request);
                }
            } catch (Exception e) {
                // Any exception in the body, including one from the plan lookup, becomes code 1. A
                // non-AppException is first turned into a message by CloudApi.errorMessage.
                e.printStackTrace();
                AppException exception;
                if (e instanceof AppException) {
                    exception = (AppException) e;
                } else {
                    String errmsg = CloudApi.getInstance().errorMessage(e, "");
                    exception = new AppException(errmsg);
                }
                message = handler.obtainMessage();
                message.what = 1;
                message.obj = exception.getMessage();
                handler.sendMessage(message);
            }
        }
    }
}
