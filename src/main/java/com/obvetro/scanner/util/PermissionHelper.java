/*
 * Runs Android runtime permission requests and routes their outcome to caller-supplied callbacks.
 * requestPermissions either posts the granted callback at once when everything is already held, or
 * stores the callbacks, activity and permission list in four static tables keyed by request code
 * and asks the system. The activity forwards its permission result to onPermissionsResult, which
 * posts the granted callback or, on refusal, opens the app's system details screen with the same
 * request code. The activity then forwards that screen's result to onSettingsResult, which checks
 * again, posts the matching callback and drops the entries.
 */
package com.obvetro.scanner.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.obvetro.scanner.R;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.widget.ToastUtils;
import com.obvetro.scanner.widget.WarningDialog;

import java.util.Hashtable;
import java.util.Map;

public final class PermissionHelper {
    /**
     * Per-request state keyed by request code; a later request reusing a code overwrites the
     * earlier entries. Hashtable methods are synchronized, and the writes in requestPermissions
     * also hold TextUtil.SYN_PERMIT.
     */
    private static Map<Integer, Runnable> grantedCallbacks = new Hashtable<>();
    private static Map<Integer, Runnable> deniedCallbacks = new Hashtable<>();
    private static Map<Integer, Activity> requestActivities = new Hashtable<>();
    private static Map<Integer, String[]> requestedPermissions = new Hashtable<>();

    /** 检查权限 */
    public static void requestPermissions(final Activity activity, final int requestCode,
                                          final Runnable onGranted, final Runnable onDenied,
                                          final String[] permissions) {
        // When every permission is already held, no state is stored and onGranted runs later on
        // the main thread rather than before this method returns.
        if (AppUtils2.hasPermissions(activity, permissions)) {
            new Handler(Looper.getMainLooper()).post(onGranted);
            return;
        }
        // The rest runs on the activity's UI thread, which both the dialog and the system request
        // need.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                String[] messages = new String[0];
                String deniedMessage = "";
                if (messages == null || permissions == null) {
                    // doNothing
                } else {
                    // Joins with <br> each non-empty text whose permission is not yet held,
                    // skipping texts already included; the loop stops at the shorter of the two
                    // arrays.
                    for (int i = 0; i < Math.min(permissions.length,
                            messages.length); i++) {
                        String msg = messages[i];
                        if (TextUtils.isEmpty(msg)
                                || deniedMessage.contains(msg)
                                || AppUtils2.hasPermissions(activity,
                                new String[] { permissions[i] })) {
                            continue;
                        } else {
                            deniedMessage += (deniedMessage == "" ? "" : "<br>")
                                    + msg;
                        }
                    }
                }
                // With nothing to explain, the callbacks are recorded before the system request is
                // made so the result handlers can find them; onDenied is optional and only stored
                // when given.
                if (TextUtils.isEmpty(deniedMessage)) {
                    synchronized (TextUtil.SYN_PERMIT) {
                        if (onGranted != null) {
                            grantedCallbacks.put(requestCode, onGranted);
                        }
                        if (onDenied != null) {
                            deniedCallbacks.put(requestCode, onDenied);
                        }
                        requestActivities.put(requestCode, activity);
                        requestedPermissions.put(requestCode, permissions);
                        ActivityCompat.requestPermissions(activity,
                                permissions, requestCode);
                    }
                } else {
                    // Otherwise the explanation is shown first, and the system request is only
                    // made if the user confirms.
                    WarningDialog dlg = new WarningDialog(activity, "",
                            deniedMessage, activity
                            .getString(R.string.warning_open),
                            activity.getString(R.string.warning_cancel));
                    dlg.setMessageCentered(messages.length == 1);
                    dlg.show();
                    dlg.setCloseVisible(false);
                    dlg.listener = new WarningDialog.ButtonCallback() {
                        @Override
                        public final void onConfirm() {
                            synchronized (TextUtil.SYN_PERMIT) {
                                if (onGranted != null) {
                                    grantedCallbacks.put(requestCode, onGranted);
                                }
                                if (onDenied != null) {
                                    deniedCallbacks.put(requestCode, onDenied);
                                }
                                requestActivities.put(requestCode, activity);
                                requestedPermissions
                                        .put(requestCode, permissions);
                                ActivityCompat.requestPermissions(activity,
                                        permissions, requestCode);
                            }
                        }

                        @Override
                        public final void onCancel() {
                            // Cancelling stores nothing and only posts onDenied, so no result for
                            // this request code is expected afterwards.
                            if (onDenied != null) {
                                new Handler(Looper.getMainLooper())
                                        .post(onDenied);
                            }
                        }
                    };
                }
            }
        });
    }

    /** 申请权限结果回调 */
    public static void onPermissionsResult(Activity activity,
                                           int requestCode, String[] permissions) {
        // Only requests that registered onGranted and came from this same activity instance are
        // handled; the reference comparison sends a result delivered to another instance of the
        // activity to the else branch.
        if (grantedCallbacks.containsKey(requestCode)
                && requestActivities.get(requestCode) == activity) {
            // Checks the current permission state rather than the grant results, so every listed
            // permission must be held; on success the granted callback is posted, then all four
            // entries are removed.
            if (AppUtils2.hasPermissions(activity, permissions)) {
                if (grantedCallbacks.containsKey(requestCode)) {
                    new Handler(Looper.getMainLooper())
                            .post(grantedCallbacks.get(requestCode));
                }
                if (grantedCallbacks.containsKey(requestCode)) {
                    grantedCallbacks.remove(requestCode);
                }
                if (deniedCallbacks.containsKey(requestCode)) {
                    deniedCallbacks.remove(requestCode);
                }
                requestActivities.remove(requestCode);
                requestedPermissions.remove(requestCode);
            } else {
                // On refusal nothing is posted yet and the entries stay stored, because the
                // outcome is decided in onSettingsResult after the user returns from the settings
                // screen.
                String packageName = MyApplication.getInstance()
                        .getPackageName();
                String appName = MyApplication.getInstance().getString(
                        R.string.app_name);
                try {
                    Intent intent = new Intent();
                    // API 9 and later open the app details screen through its settings action with
                    // a package: URI; older versions target the settings component directly,
                    // passing the package under an extra whose key differs on API 8.
                    if (Build.VERSION.SDK_INT >= 9) {
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", packageName,
                                null));
                    } else {
                        final String appPkgName = (Build.VERSION.SDK_INT == 8 ? "pkg"
                                : "com.android.settings.ApplicationPkgName");
                        intent.setAction("android.intent.action.VIEW");
                        intent.setClassName(
                                "com.android.settings",
                                "com.android.settings.InstalledAppDetails");
                        intent.putExtra(appPkgName, packageName);
                    }
                    // Reusing requestCode lets the activity's onActivityResult pass the same code
                    // on to onSettingsResult.
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    // If no screen can handle the intent, the user is told by a toast naming the
                    // app.
                    e.printStackTrace();
                    ToastUtils.showToast(activity.getString(
                            R.string.apiutil_cannot_open_app_detail, appName));
                }
            }
        } else {
            // A result that is not handled here still ends the request, so its state is dropped.
            clearRequest(requestCode);
        }
    }

    /** 设置页面返回结果 */
    public static void onSettingsResult(Activity activity, int requestCode) {
        if (grantedCallbacks.containsKey(requestCode)
                && requestActivities.get(requestCode) == activity) {
            // Rechecks the permissions saved at request time against the saved activity, since the
            // user may have changed them in settings.
            if (AppUtils2.hasPermissions(
                            requestActivities.get(requestCode),
                            requestedPermissions.get(requestCode))) {
                if (grantedCallbacks.containsKey(requestCode)) {
                    new Handler(Looper.getMainLooper())
                            .post(grantedCallbacks.get(requestCode));
                }
            } else {
                if (deniedCallbacks.containsKey(requestCode)) {
                    new Handler(Looper.getMainLooper())
                            .post(deniedCallbacks.get(requestCode));
                }
            }
            // Entries are removed whether granted or denied, so each request code gets at most one
            // callback from this path.
            if (grantedCallbacks.containsKey(requestCode)) {
                grantedCallbacks.remove(requestCode);
            }
            if (deniedCallbacks.containsKey(requestCode)) {
                deniedCallbacks.remove(requestCode);
            }
            requestActivities.remove(requestCode);
            requestedPermissions.remove(requestCode);
        } else {
            clearRequest(requestCode);
        }
    }

    /**
     * Drops every stored entry for the code; removing a missing key does nothing, so it can be
     * called for codes that were never stored.
     */
    private static void clearRequest(int requestCode) {
        grantedCallbacks.remove(requestCode);
        deniedCallbacks.remove(requestCode);
        requestActivities.remove(requestCode);
        requestedPermissions.remove(requestCode);
    }
}
