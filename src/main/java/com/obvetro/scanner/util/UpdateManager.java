/*
 * Shows app-update prompts and download progress for an activity. Each instance registers a
 * receiver on the application context for BaseService's need-update, check-fail and no-need-update
 * broadcasts. It also joins a static list guarded by TextUtil.SYN_UPDATE, which the static
 * progress and redownload methods walk, so one call reaches every live instance. checkUpdate shows
 * a stored prompt when preferences ask for one and, unless a check already ran, starts BaseService
 * with load type 3. Confirming a dialog starts load type 5 with the download URL. release
 * unregisters the receiver and leaves the list, and must follow the constructor.
 */
package com.obvetro.scanner.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.scanner.R;
import com.obvetro.scanner.service.BaseService;
import com.obvetro.scanner.ui.AboutActivity;
import com.obvetro.scanner.widget.LoadingDialog;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.util.ArrayList;

public final class UpdateManager {
    /**
     * Every constructed and not yet released manager; null when there are none. Read and written
     * only inside synchronized(TextUtil.SYN_UPDATE).
     */
    private static ArrayList<UpdateManager> instances;
    WarningDialog updateDialog;
    Activity activity;
    private PopupWindow popupWindow;
    private TextView progressText;
    private LoadingDialog progressDialog;
    private UpdateReceiver receiver;

    /**
     * Builds the popup on first use, so the result is non-null.
     */
    private PopupWindow getPopupWindow() {
        initPopupWindow();

        return popupWindow;
    }

    /**
     * Created once per manager and reused; the receiver hides it when a check ends.
     */
    public final LoadingDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity, true, true);
        }

        return progressDialog;
    }

    public UpdateManager(final Activity mainActivity) {
        activity = mainActivity;
        receiver = new UpdateReceiver();

        final IntentFilter filter = new IntentFilter(BaseService.ACTION_NEED_UPDATE);// 注册广播监听更新检查结果
        filter.addAction(BaseService.ACTION_CHECK_UPDATE_FAIL);
        filter.addAction(BaseService.ACTION_NONEED_UPDATE);
        // A receiver with higher priority runs first for an ordered broadcast, so the About screen
        // (100) comes before other screens (50).
        if (mainActivity instanceof AboutActivity) {
            filter.setPriority(100);
        }
        else {
            filter.setPriority(50);
        }
        // From API 33 runtime receivers need an export flag; NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            // Registered on the application context, so it stays active until release unregisters
            // it on the same context.
            mainActivity.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mainActivity.getApplicationContext().registerReceiver(receiver, filter);
        }
        synchronized (TextUtil.SYN_UPDATE) {
            if (instances == null) {
                instances = new ArrayList<>();
            }
            instances.add(this);
        }
    }

    /**
     * Creates the label and popup once, keyed on progressText being null: white text at 14sp on
     * xxhdpi and 16sp otherwise, 8dp sides and 3dp top and bottom padding, and a rounded
     * translucent black background with an 8dp radius. The popup neither takes focus nor closes on
     * outside touch.
     */
    private void initPopupWindow() {
        if (progressText == null) {
            progressText = new TextView(activity);
            progressText.setGravity(Gravity.CENTER);
            int textSize;
            final boolean pix = DeviceUtils.isXxhdpi();
            textSize = pix ? 14 : 16;
            progressText.setTextSize(textSize);
            textSize = DeviceUtils.dpToPx(8);
            final int leftPadding = textSize, topPadding = DeviceUtils.dpToPx(3),
                      rightPadding = textSize, bottomPadding = topPadding;
            progressText.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            progressText.setTextColor(Color.WHITE);
            // Alpha 0x44 over black gives about 27% opaque shading.
            final int color = 0x44000000;
            final GradientDrawable draw = DrawableUtil.createRoundRect(color, (float)DeviceUtils.dpToPx(8));
            CompatUtil.setViewBackground(progressText, draw);
            popupWindow = new PopupWindow(progressText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Prompts from the update data stored in preferences when needRemind or updateForce is 1, then
     * asks BaseService for a fresh check unless KEY_UPDATE_BOL_HASCHECKED is set.
     */
    public final void checkUpdate() {
        final int needRemind = AppPrefs.getInstance().getInt("needRemind");
        final int updateForce = AppPrefs.getInstance().getInt("updateForce");
        AppLogger.logMessage("scanner", "needRemind:" + needRemind + ",forceUpdate:" + updateForce);
        if (needRemind == 1 || updateForce == 1) { // 强制更新或者提醒
            // showUpdateDialog replaces the dismissed dialog with one built from the current
            // update data.
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
            updateDialog = showUpdateDialog(activity, null);
        }

        // 获取后台更新消息
        if (!AppPrefs.getInstance().getBoolean("KEY_UPDATE_BOL_HASCHECKED")) {
            Intent registerServiceIntent = new Intent(activity, BaseService.class);
            ArrayList<Integer> typeList = new ArrayList<>();
            typeList.add(3);
            registerServiceIntent.putExtra("loadType", typeList);

            // From API 26 a background app must use startForegroundService; in the foreground a
            // plain startService is used.
            final boolean background = !AppUtils.isAppInForeground();
            if (Build.VERSION.SDK_INT >= 26 && background) {
                activity.startForegroundService(registerServiceIntent);
            }
            else {
                activity.startService(registerServiceIntent);
            }
        }
    }

    /**
     * receiver is nulled after unregistering, so a second call does not unregister again.
     */
    public final void release() {
        if (null != receiver) {
            activity.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        synchronized (TextUtil.SYN_UPDATE) {
            instances.remove(this);
            // Dropping the empty list makes the static methods see null and do nothing.
            if (instances.size() == 0) {
                instances = null;
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
    }

    /**
     * Reads version, URL, notes and force flag from the broadcast intent if one is given, else
     * from preferences. Returns null without showing anything when the version or URL is empty, or
     * when the user chose to skip this version and the update is not forced.
     */
    final WarningDialog showUpdateDialog(final Context context, final Intent getupdate) {
        final String clientVersion, downloadUrl, content;
        final int forceUpdate;
        if (getupdate != null) {
            clientVersion = getupdate.getStringExtra("updateVersion");
            downloadUrl = getupdate.getStringExtra("updateUrl");
            content = getupdate.getStringExtra("updateContent");
            forceUpdate = getupdate.getIntExtra("updateForce", 0);
        }
        else {
            clientVersion = AppPrefs.getInstance().getString("updateVersion");
            downloadUrl = AppPrefs.getInstance().getString("updateUrl");
            content = AppPrefs.getInstance().getString("updateContent");
            forceUpdate = AppPrefs.getInstance().getInt("updateForce");
        }

        if (TextUtils.isEmpty(clientVersion) || TextUtils.isEmpty(downloadUrl)) {
            return null;
        }
        final String notHintVersion = AppPrefs.getInstance().getString("KEY_UPDATE_STR_NOT_HINT");
        AppLogger.logMessage("scanner", "notHintVersion:" + notHintVersion + ",clientVersion:" + clientVersion + ",downloadUrl:" + downloadUrl + "," + content);
        // E.g. with KEY_UPDATE_STR_NOT_HINT "2.1" and an offered "2.1" with updateForce 0, no
        // dialog appears; with updateForce 1 it is shown anyway.
        if (notHintVersion.equals(clientVersion) && forceUpdate != 1) { // 如果是强制升级则忽略不再提示逻辑
            return null;
        }

        // Clearing needRemind keeps checkUpdate from showing the same prompt again until the flag
        // is set once more.
        AppPrefs.getInstance().putInt("needRemind", 0);
        final String title = clientVersion + context.getString(R.string.warning_update_hint);
        // CRLF line breaks in the notes become <br/> tags.
        final String message = content.replace("\r\n", "<br/>");
        final String confirm = forceUpdate == 1 ?
                               context.getString(R.string.warning_update_now) : context.getString(R.string.warning_update_back);// 消息框左按钮功能由强制更新
        // or 取消更新变化
        final String cancel = forceUpdate == 1 ? "" : context.getString(R.string.warning_update_next);
        AppLogger.logMessage("scanner", "forceUpdate:" + forceUpdate + ",clientVersion:" + clientVersion + ",downloadUrl:" + downloadUrl);

        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (updateDialog == null) {
            updateDialog = new WarningDialog(context, title, message, confirm, cancel);
            // A forced update hides the close button and passes an empty cancel label.
            updateDialog.setCloseVisible(forceUpdate == 1 ? false : true);
            updateDialog.listener = new WarningDialog.ButtonCallback() {
                @Override
                public final void onCancel() {
                    // Cancel stores this version as skipped and clears the stored update data, so
                    // neither checkUpdate nor a later offer of the same version prompts again
                    // unless it is forced.
                    AppPrefs.getInstance().putString("KEY_UPDATE_STR_NOT_HINT", clientVersion);
                    AppPrefs.getInstance().putString("updateVersion", "");
                    AppPrefs.getInstance().putString("updateUrl", "");
                    AppPrefs.getInstance().putString("updateContent", "");
                    AppPrefs.getInstance().putInt("updateForce", 0);
                }

                @Override
                public final void onConfirm() {
                    // Confirm asks BaseService to download with load type 5 and the URL and
                    // version, then clears the stored update data so the prompt is not rebuilt
                    // from preferences.
                    Intent registerServiceIntent = new Intent(context, BaseService.class);
                    ArrayList<Integer> typeList = new ArrayList<>();
                    typeList.add(5);
                    registerServiceIntent.putExtra("loadType", typeList);
                    registerServiceIntent.putExtra("updateUrl", downloadUrl);
                    registerServiceIntent.putExtra("updateVersion", clientVersion);

                    final boolean background = !AppUtils.isAppInForeground();
                    if (Build.VERSION.SDK_INT >= 26 && background) {
                        context.startForegroundService(registerServiceIntent);
                    }
                    else {
                        context.startService(registerServiceIntent);
                    }

                    AppPrefs.getInstance().putString("updateVersion", "");
                    AppPrefs.getInstance().putString("updateUrl", "");
                    AppPrefs.getInstance().putString("updateContent", "");
                    AppPrefs.getInstance().putInt("updateForce", 0);
                }
            };
            updateDialog.alignMessageLeft();
        }
        else {
            updateDialog.setMessage(message);
        }

        AppLogger.logMessage("scanner", activity + ",show");
        updateDialog.show();

        return updateDialog;
    }

    /**
     * percent is a fraction: 0.456f shows as "46%" through Math.round(45.6). The popup is placed
     * at the top-left of each registered activity's decor view, and any exception is caught and
     * printed so the remaining work of the call is skipped without throwing.
     */
    public static void showDownloadProgress(final float percent) {
        try {
            synchronized (TextUtil.SYN_UPDATE) {
                if (instances != null) {
                    for (int i = 0; i < instances.size(); i++) {
                        final UpdateManager upadte = instances.get(i);
                        upadte.getPopupWindow().showAtLocation(upadte.activity.getWindow().getDecorView(),
                                                               Gravity.LEFT | Gravity.TOP, 0, 0);
                        final String text = Math.round(percent * 100) + "%";
                        // getPopupWindow has already built the label, so this call changes nothing
                        // before the text is set.
                        upadte.initPopupWindow();
                        upadte.progressText.setText(text);
                    }
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress popup of every registered manager, building one first for any manager
     * that never had one.
     */
    public static void dismissDownloadProgress() {
        synchronized (TextUtil.SYN_UPDATE) {
            if (instances != null) {
                for (int i = 0; i < instances.size(); i++) {
                    instances.get(i).getPopupWindow().dismiss();
                }
            }
        }
    }

    /**
     * For each registered manager, closes the progress popup and shows a one-button dialog with
     * title as its message. Confirming sends BaseService the same load type 5 request as the
     * update dialog, with name as the version; cancelling does nothing.
     */
    public static void showRedownloadDialog(final String title, final String url, final String name) {
        synchronized (TextUtil.SYN_UPDATE) {
            if (null != instances) {
                for (int i = 0; i < instances.size(); i++) {
                    final UpdateManager update = instances.get(i);
                    update.getPopupWindow().dismiss();
                    WarningDialog dialog = new WarningDialog(update.activity, "", title, update.activity.getString(R.string.warning_redownload_hint), "");
                    dialog.show();
                    dialog.listener = new WarningDialog.ButtonCallback() {
                        @Override
                        public final void onCancel() {

                        }

                        @Override
                        public final void onConfirm() {
                            Intent registerServiceIntent = new Intent(update.activity, BaseService.class);
                            ArrayList<Integer> typeList = new ArrayList<>();
                            typeList.add(5);
                            registerServiceIntent.putExtra("loadType", typeList);
                            registerServiceIntent.putExtra("updateUrl", url);
                            registerServiceIntent.putExtra("updateVersion", name);

                            final boolean background = !AppUtils.isAppInForeground();
                            if (Build.VERSION.SDK_INT >= 26 && background) {
                                update.activity.startForegroundService(registerServiceIntent);
                            }
                            else {
                                update.activity.startService(registerServiceIntent);
                            }
                        }
                    };
                }
            }
        }
    }

    /**
     * Handles the three registered actions. Need-update shows the dialog built from the intent's
     * extras when preferences ask for a reminder or a forced update. It hides the loading dialog
     * only for a user-started check: autoCheck false, while a missing extra counts as automatic. A
     * failed check hides the loading dialog and shows failReason in a dialog; no-need hides it and
     * shows a toast.
     */
    final class UpdateReceiver extends BroadcastReceiver {
        private UpdateReceiver() {
        }

        @Override
        public final void onReceive(final Context context, final Intent getupdate) {
            if (getupdate == null) {
                return;
            }
            final String action = getupdate.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals(BaseService.ACTION_NEED_UPDATE)) { // 获取到新版本信息

                // Whether to prompt depends on the flags in preferences, while the dialog content
                // comes from the intent.
                final int needRemind = AppPrefs.getInstance().getInt("needRemind");
                final int updateForce = AppPrefs.getInstance().getInt("updateForce");
                AppLogger.logMessage("scanner", "ACTION_NEED_UPDATE--needRemind:" + needRemind + ",forceUpdate:" + updateForce);
                if (needRemind == 1 || updateForce == 1) {
                    if (updateDialog != null) {
                        updateDialog.dismiss();
                    }
                    updateDialog = showUpdateDialog(activity, getupdate);
                }

                // 主动检测时隐藏加载条
                if (!getupdate.getBooleanExtra("autoCheck", true)) {
                    getProgressDialog().hide();
                }


            }
            else if (action.equals(BaseService.ACTION_CHECK_UPDATE_FAIL)) {
                getProgressDialog().hide();

                String reason = getupdate.getStringExtra("failReason");
                WarningDialog errorDialog = new WarningDialog(activity, "", reason, activity.getString(R.string.warning_i_know), "");
                errorDialog.show();
            }
            else if (action.equals(BaseService.ACTION_NONEED_UPDATE)) { // 已是最新版本提示
                getProgressDialog().hide();

                ToastUtils.showToast(activity.getString(R.string.customtoast_already_the_newest));
            }
        }
    }
}
