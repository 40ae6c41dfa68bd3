/*
 * Runs the launch screen: it optionally shows a sized launch image, decides on a background thread
 * whether to show a splash ad, then moves through a fixed chain of handler messages. Message 2
 * checks the camera and phone-state permissions, message 0 starts a cleanup thread, and message 1,
 * sent when cleanup ends, opens the next screen and closes this one. Both splash ad branches
 * eventually send message 2, from an ad callback or from code that receives the handler.
 * Permission results and returns from the settings screen are forwarded to PermissionHelper, which
 * runs the callbacks registered by message 2.
 */
package com.obvetro.scanner.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.util.AdConfig;
import com.obvetro.scanner.util.AdDownloadListener;
import com.obvetro.scanner.util.AdState;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.AppUtils;
import com.obvetro.scanner.util.AppUtils2;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.CompatUtil;
import com.obvetro.scanner.util.CrashHandler;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.OCVUtil;
import com.obvetro.scanner.util.PermissionHelper;
import com.obvetro.scanner.util.TextUtil;
import com.obvetro.scanner.util.ThemeColors;
import com.obvetro.scanner.widget.AgreementLinkSpan;
import com.obvetro.scanner.widget.PrivacyLinkSpan;
import com.obvetro.scanner.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class LauncherActivity extends BaseActivity {
    /**
     * Stays null when the "source" extra is missing or names no constant, because valueOf then
     * throws and the exception is swallowed; only LaunchSource.Other changes the navigation in
     * message 1.
     */
    private LaunchSource source;
    private ImageView shoufaView;
    private TextView copyRightView;
    /**
     * Created before the splash thread starts, because every path of that thread posts to it.
     */
    private LauncherHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        OCVUtil.decode("");

        handler = new LauncherHandler(this);
        
        // valueOf throws for a null or unknown name; the catch below turns that into a null source
        // instead of a failed launch.
        String strSource = getIntent().getStringExtra("source");
        try{
            source = LaunchSource.valueOf(strSource);
        }catch (Exception e){
            e.printStackTrace();
        }

        // These flags are reset on every launch so later screens run their update check and their
        // system and account loading again in this session.
        AppPrefs.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false);
        AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);

        RelativeLayout rlParent = (RelativeLayout)findViewById(R.id.rl_parent);
        rlParent.setBackgroundColor(ThemeColors.getThemeColor());
        shoufaView = (ImageView)findViewById(R.id.iv_shoufa);

        // The launch image shows only when the "BaiduMobAd_CHANNEL" and "SFChannel" meta values
        // are both non-empty and equal, and the "SFTime" date lies in the future. For example,
        // channel "a" in both and an "SFTime" one day ahead shows it; a past date hides it.
        boolean shouFa = false;
        String channel = AppUtils.getMetaDataString("SFChannel");
        String time = AppUtils.getMetaDataString("SFTime");
        long timestamp = DateFormatUtils.parseTimeMillis(time, "yyyy-MM-dd");
        String channel2 = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
        if(!TextUtils.isEmpty(channel2) && !TextUtils.isEmpty(channel)) {
            if(channel2.equals(channel) && timestamp > System.currentTimeMillis()) {
                shouFa = true;
            }
        }

        if (shouFa) {
            // Width and height come from meta-data in dp and are converted to pixels, so the image
            // keeps the same physical size on every screen density.
            int width = AppUtils.getMetaDataInt("SFWidth");
            int height = AppUtils.getMetaDataInt("SFHeight");

            ViewGroup.LayoutParams layoutParams = shoufaView.getLayoutParams();
            layoutParams.width = DeviceUtils.dpToPx(width);
            layoutParams.height = DeviceUtils.dpToPx(height);

            shoufaView.setVisibility(View.VISIBLE);
        } else {
            shoufaView.setVisibility(View.GONE);
        }

        copyRightView = (TextView)findViewById(R.id.tv_copyRight);

        // Network and preference work runs off the main thread; the thread only reports back
        // through handler messages.
        SplashLoaderThread thread = new SplashLoaderThread();
        thread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Decides whether a splash ad is due and from which platform, then either loads it or sends
     * message 2 at once. Any exception in this run is logged to the crash log and also ends in
     * message 2, so the launch always continues.
     */
    final class SplashLoaderThread extends Thread{
        @Override
        public void run() {
            boolean enterWelcome = true;
            boolean showAd = false;
            String platform = "";
            try{
                boolean entered = AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED");
                entered = AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED");
                String version = AppPrefs.getInstance().getString("KEY_STR_WELCOME_ENTERED_VERSION");
                // The welcome screen is due if it was never entered or its stored version sorts
                // below "1.0" as a string, for example "0.9".
                if(!entered || version.compareTo("1.0") < 0) {
                    enterWelcome = true;
                } else {
                    enterWelcome = false;
                }

                int interval = 0;
                long lastTime = 0;
                long currentTime = 0;
                String config = "";
                String selfChannel = "";
                boolean grantPermission = false;

                // The parameters are fetched in both cases, but the ad decision below reads them
                // only for a user who skips the welcome screen.
                HashMap<String, String> params = CloudApi.getInstance().loadSysParams(new ArrayList(), enterWelcome);
                if(!enterWelcome && params != null){
                    try {
                        AppPrefs prefs = AppPrefs.getInstance();
                        // Without a registered default, lastTime is -1, so the elapsed time equals
                        // the current time and the interval check passes.
                        if (AppPrefs.longDefaults.containsKey("KEY_LON_SPLASH_LOAD_TIME")) {
                            lastTime = prefs.prefs.getLong("KEY_LON_SPLASH_LOAD_TIME",
                                    AppPrefs.longDefaults.get("KEY_LON_SPLASH_LOAD_TIME").longValue());
                        } else {
                            lastTime = -1L;
                        }
                        currentTime = System.currentTimeMillis();
                        interval = Integer.parseInt(params.get("ADR_SplashAd_Time_Interval"));
                        config = params.get("ADR_AD_SPLASH_CONFIG");
                        // The interval is in seconds. With an interval of "30", an ad shown 20 s
                        // ago gives 20000 ms, which is not above 30000, so no ad is shown this
                        // time.
                        if((currentTime - lastTime) > interval * 1000){
                            if (!TextUtils.isEmpty(config)) {
                                // The config is split on "+", so "a+b+1" gives the platform list
                                // "a", the excluded channel list "b" and the permission flag "1";
                                // fewer than three parts means no ad.
                                String[] splits = config.split("\\+");
                                if (splits.length >= 3){
                                    String platforms = splits[0];
                                    String selfChannels = splits[1];
                                    String permissionChannels = splits[2];
                                    boolean isVip = false;
                                    // Only with flag "1" is the account loaded to check VIP
                                    // status; a non-empty VIP expiry date counts as VIP and
                                    // suppresses the ad.
                                    if (permissionChannels.equals("1")) {
                                        grantPermission = AppUtils2.hasPermissions(LauncherActivity.this,
                                                new String[]{Manifest.permission.READ_PHONE_STATE});
                                        UserProfile user = CloudApi.getInstance().loadAccount(new ArrayList(), !grantPermission);
                                        String validVipExpireDate = user != null ? user.getValidVipExpireDate() : null;
                                        isVip = !TextUtils.isEmpty(validVipExpireDate);
                                    }
                                    selfChannel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
                                    // No platform is picked when this build's channel is listed
                                    // among the excluded channels, when the user is VIP, or when
                                    // the channel is "google" or ends in "Foreign".
                                    if(!AppUtils2.containsPathSegment(selfChannel, selfChannels) && !isVip) {
                                        String channel = AppUtils.getMetaDataString("BaiduMobAd_CHANNEL");
                                        if (!(channel.equals("google") || channel.endsWith("Foreign"))) {
                                            platform = AppUtils2.pickAdPlatform(platforms, TextUtil.AD_PLATFORMS);
                                        }
                                    }
                                    if(!TextUtils.isEmpty(platform)){
                                        showAd = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AppLogger.logMessage("scanner", "needEnterWelcome:" + enterWelcome + ",interval:"
                                + interval + ",current-last:" + (currentTime - lastTime) + ",last:"
                                + lastTime + ",current:" + currentTime + ",config:" + config
                                + ",channel:" + selfChannel + ",platform:" + platform
                                + ",grant:" + grantPermission + ",showAd:" + showAd);
                }

                boolean hideCopyRight = shoufaView.getVisibility() != View.VISIBLE && showAd;

                if(!showAd){
                    handler.sendEmptyMessage(2);
                } else{
                    // The load time is stored before the ad loads, so the interval counts from
                    // this attempt even if the ad then fails.
                    AppPrefs prefs = AppPrefs.getInstance();
                    SharedPreferences.Editor editor = prefs.prefs.edit();
                    editor.putLong("KEY_LON_SPLASH_LOAD_TIME", System.currentTimeMillis());
                    editor.commit();
                    final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.rlAdContainer);
                    
                    // The handler is passed on so that the "gdt" ad code can send the message that
                    // continues the launch.
                    if(platform.equals("gdt")){
                        AdConfig.loadGdtSplash(LauncherActivity.this, hideCopyRight, copyRightView, handler, adContainer);
                    } else if(platform.equals("toutiao")){
                        LauncherActivity activity = LauncherActivity.this;
                        // The SDK is initialised again only when it was set up for a different
                        // activity instance or has no manager yet; otherwise the stored ad manager
                        // and ad native object are reused.
                        if(AdState.currentActivity != activity || AdState.adManager == null) {
                            AdState.currentActivity = activity;
                            AdState.adManager = TTAdSdk.getAdManager();
                            TTAdSdk.init(activity, new TTAdConfig.Builder()
                                    .appId("TT_APP_ID")
                                    .useTextureView(true) //使用TextureView控件播放视频
                                    .appName("北瓜电话")
                                    .titleBarTheme(1)
                                    .allowShowNotify(true) //是否允许sdk展示通知栏提示
                                    .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                                    .debug(true) //可以通过日志排查问题
                                    .directDownloadNetworkType(4, 3)
                                    .supportMultiProcess(false) //是否支持多进程
                                    .build());
                            AdState.adNative = AdState.adManager.createAdNative(activity);
                        }
                        AdSlot adSlot = new AdSlot.Builder()
                                .setCodeId("TT_SPLASH_CODE_ID") //广告位id
                                .setSupportDeepLink(true)
                                .setImageAcceptedSize(1080, 1920)
                                .build();
                        // The last argument, 3000, is the load timeout in milliseconds; an error,
                        // a timeout or a null ad each send message 2 so the launch is never stuck
                        // on the splash.
                        AdState.adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                            @Override
                            public void onError(int i, String s) {
                                AppLogger.logMessage("scanner", "onError:" + i + "," + s);
                                handler.sendEmptyMessage(2);
                            }

                            @Override
                            public void onTimeout() {
                                AppLogger.logMessage("scanner", "onTimeout");
                                handler.sendEmptyMessage(2);
                            }

                            @Override
                            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                                AppLogger.logMessage("scanner", "onSplashAdLoad,"+ Thread.currentThread().getName());
                                if(ttSplashAd == null) {
                                    handler.sendEmptyMessage(2);
                                    return;
                                }
                                if(hideCopyRight){
                                    copyRightView.setVisibility(View.GONE);
                                }
                                //获取SplashView
                                View view = ttSplashAd.getSplashView();
                                //把SplashView 添加到ViewGroup中
                                adContainer.addView(view);
                                //设置广告交互监听回调
                                ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                                    @Override
                                    public void onAdClicked(View view, int i) {
                                        AppLogger.logMessage("scanner", "onAdClicked,view:" + view + ",type:" + i);
                                    }

                                    @Override
                                    public void onAdShow(View view, int i) {
                                        AppLogger.logMessage("scanner", "onAdShow,view:" + view + ",type:" + i);
                                    }

                                    // Skipping the ad and letting its countdown end both continue
                                    // the launch; a click or a show alone does not.
                                    @Override
                                    public void onAdSkip() {
                                        AppLogger.logMessage("scanner", "onAdSkip");
                                        handler.sendEmptyMessage(2);
                                    }

                                    @Override
                                    public void onAdTimeOver() {
                                        AppLogger.logMessage("scanner", "onAdTimeOver");
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                                // A download listener is attached only for interaction type 4.
                                if(ttSplashAd.getInteractionType() == 4) {
                                    ttSplashAd.setDownloadListener(new AdDownloadListener());
                                }
                            }
                        }, 3000);
                    } else {
                        // A platform name other than "gdt" or "toutiao" shows no ad.
                        handler.sendEmptyMessage(2);
                    }
                }
            }catch (Exception e){
                // The report is built from this activity and the exception, then saved before the
                // launch continues through message 2.
                CrashHandler crashHandler = CrashHandler.getInstance();
                String crashLog = crashHandler.buildCrashReport(LauncherActivity.this, e);
                crashHandler = CrashHandler.getInstance();
                crashHandler.saveCrashLog(crashLog);

                e.printStackTrace();
                handler.sendEmptyMessage(2);
            }
        }

    }

    /**
     * Normal opens the camera in message 1; Other closes the launch screen without opening a new
     * screen.
     */
    public enum LaunchSource {
        Normal,
        Other
    }

    /**
     * Refreshes the account, prepares the database, starts two service tasks and empties the
     * temporary folders, then sends message 1. It runs only after message 0, so after the needed
     * permissions are held.
     */
    final class CleanupThread extends Thread{
        @Override
        public void run() {
            CloudApi.getInstance().loadAccount(new ArrayList(), false);

            // Tables are created and then upgraded before invalid records are cleared, so clearing
            // runs against the current schema.
            final ScanDatabase database = new ScanDatabase(MyApplication.getInstance());
            database.createTables();
            database.upgradeTables();

            database.clearInvalidRecords();

            try {
                // Starting the service can throw; catching it here means the folder cleanup and
                // message 1 still happen.
                Intent service = new Intent(LauncherActivity.this, HandleService.class);
                service.putExtra("type", 1);
                startService(service);

                Intent service1 = new Intent(LauncherActivity.this, HandleService.class);
                service1.putExtra("type", 4);
                startService(service1);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Each folder name is resolved to a storage path and its contents deleted, with the
            // second argument set to true.
            String folderPath = FileUtil.getStoragePath(".zip");
            FileUtil.deleteFiles(folderPath, true);

            folderPath = FileUtil.getStoragePath(".pdf");
            FileUtil.deleteFiles(folderPath, true);
            
            folderPath = FileUtil.getStoragePath(".puzzle");
            FileUtil.deleteFiles(folderPath, true);

            folderPath = FileUtil.getStoragePath("temp");
            FileUtil.deleteFiles(folderPath, true);

            handler.sendEmptyMessage(1);
        }

    }

    /**
     * Drives the launch in three steps: 2 checks permissions, 0 starts cleanup, 1 navigates. It
     * holds the activity only weakly, so queued messages do not keep a closed activity in memory.
     */
    static final class LauncherHandler extends Handler {
        private WeakReference<LauncherActivity> activityRef;

        private LauncherHandler(LauncherActivity activity) {
            activityRef = new WeakReference<LauncherActivity>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            final LauncherActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or destroyed are dropped.
            if(CompatUtil.isActivityDestroyed(activity)) {
                return;
            }

            Intent intent;
            switch (message.what) {
                case 0:
                    // The device identifier is handed to the statistics service only when it is
                    // non-empty.
                    String oaid = DeviceUtils.getOaid();
                    if(!TextUtils.isEmpty(oaid)) {
                        StatService.setOaid(activity, oaid);
                    }

                    CleanupThread thread = activity.new CleanupThread();
                    thread.start();
                    break;
                case 1:
                    // This repeats the welcome check from the splash thread, so navigation matches
                    // the same decision.
                    boolean entered = AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED");
                    String version = AppPrefs.getInstance().getString("KEY_STR_WELCOME_ENTERED_VERSION");

                    if (entered && version.compareTo("1.0") >= 0) {

                        String pswLock = AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK");

                        // A stored lock password sends the user to the password screen with type 0
                        // before any other screen.
                        if (!TextUtils.isEmpty(pswLock)) {
                            // 加密
                            intent = new Intent(activity, PSWActivity.class);
                            intent.putExtra("EXTRA_INT_TYPE", 0);
                            activity.startActivity(intent);

                        } else {
                            boolean enabled = AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST");
                            // With the folder-first setting on, the root folder (parent id 0)
                            // opens; otherwise an Other launch just closes, and any other launch
                            // opens the camera.
                            if (enabled) {
                                intent = new Intent(activity, FolderActivity.class);
                                intent.putExtra("EXTRA_INT_PARENTID", 0);
                                activity.startActivity(intent);
                                
                            } else if(activity.source != null && activity.source == LaunchSource.Other) {
                                activity.finish();

                            } else {
                                intent = new Intent(activity, CameraActivity.class);
                                activity.startActivity(intent);
                            }
                        }

                        activity.finish();

                    } else {
                        // First launches and old welcome versions always go to the welcome screen.
                        intent = new Intent(activity, WelcomeActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    break;
                case 2:
                    // The same array is passed to the permission request below, so the check and
                    // the request always cover the same two permissions.
                    final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
                    if(AppUtils2.hasPermissions(activity, permissions)) {
                        // With both permissions held, no dialog appears and cleanup starts at
                        // once.
                        sendEmptyMessage(0);
                    } else{
                        WarningDialog warningDialog = new WarningDialog(activity,
                                activity.getString(R.string.warning_privacy_hint),
                                "",
                                activity.getString(R.string.warning_agree),
                                activity.getString(R.string.warning_not_use_now));
                        warningDialog.setCloseVisible(false);
                        TextView textView;
                        if(warningDialog.dialog != null){
                            textView = (TextView) warningDialog.dialog.getWindow().findViewById(R.id.tv_message);
                            textView.setMovementMethod(LinkMovementMethod.getInstance());//如果想要点击事件起效。

                            // The message is limited to 0.618 of the screen height, for example
                            // 1186 px on a 1920 px screen, with the fraction dropped.
                            double maxHeight = (double) DeviceUtils.getScreenHeight() * 0.618;
                            textView.setMaxHeight((int) maxHeight);

                            String msg1 = warningDialog.dialog.getContext().getString(R.string.warning_privacy_msg1);
                            String msg2 = warningDialog.dialog.getContext().getString(R.string.warning_privacy_msg2);
                            String msg = warningDialog.dialog.getContext().getString(R.string.warning_privacy_msg,
                                    warningDialog.dialog.getContext().getString(R.string.app_name), msg1, msg2);
                            // Both link texts are located inside the formatted message, so their
                            // positions follow whatever the translated string contains.
                            int start1 = msg.indexOf(msg1);
                            int start2 = msg.indexOf(msg2);
                            //为了让ClickableSpan起作用，必须传Spannable对象
                            SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
                            int color = CompatUtil.getColor2(R.color.theme);
                            ssb.setSpan(new ForegroundColorSpan(color), start1, start1 + msg1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            ssb.setSpan(new ForegroundColorSpan(color), start2, start2 + msg2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            // Color spans cover the whole link text, but clickable spans leave out
                            // leading "《" and trailing "》". For "《A》" at index 10, the color runs
                            // from 10 to 13 and the link from 11 to 12.
                            ssb.setSpan(new AgreementLinkSpan(activity, color), msg1.startsWith("《") ? start1 + 1 : start1, msg1.endsWith("》") ? start1 + msg1.length() - 1 : start1 + msg1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            ssb.setSpan(new PrivacyLinkSpan(activity, color), msg2.startsWith("《") ? start2 + 1 : start2, msg2.endsWith("》") ? start2 + msg2.length() - 1 : start2 + msg2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            textView.setText(ssb);
                            textView.setGravity(Gravity.LEFT);
                        }
                        warningDialog.setMessageCentered(false);
                        warningDialog.show();

                        // The listener is set after show(), so the buttons act only through this
                        // callback.
                        warningDialog.listener = new WarningDialog.ButtonCallback() {
                            @Override
                            public void onConfirm(){
                                // Agreeing asks for both permissions with request code 1; on
                                // success cleanup starts through message 0, and on refusal the
                                // launch screen closes.
                                PermissionHelper.requestPermissions(activity, 1, new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.handler.sendEmptyMessage(0);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.finish();
                                    }
                                },permissions);
                            }

                            @Override
                            public void onCancel(){
                                activity.finish();
                            }
                        };
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Returns from the settings screen go to PermissionHelper so it can check the permissions
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionHelper.onSettingsResult(this, requestCode);
    }

    /**
     * Results go to PermissionHelper, which decides which callback registered in message 2 to run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.onPermissionsResult(this, requestCode, permissions);
    }
}
