/*
 * Static helpers that hide Android API-level differences: most methods compare
 * Build.VERSION.SDK_INT with a version code and call either the newer framework method or its
 * older equivalent. getColor2 and getDrawable2 take resources from MyApplication.getInstance()
 * rather than from a passed Context, so they depend on that application instance being available.
 * The get...Permission methods return AppOpsManager operation-name strings on API 23 and above and
 * an empty string below it. No state is kept between calls.
 */
package com.obvetro.scanner.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obvetro.scanner.ui.MyApplication;

/**
 * Android版本兼容辅助类
 */
public final class CompatUtil {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Removing the listener stops further onGlobalLayout callbacks for it; a listener left
            // registered runs again on every layout pass of the view tree.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            // Below API 16 only the deprecated removeGlobalOnLayoutListener spelling exists; it
            // takes the same listener.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void copyToClipboard(Context context, String text) {
        // The check is strictly greater than HONEYCOMB, so API 11 itself takes the
        // android.text.ClipboardManager branch; from API 12 the text is stored as a plain-text
        // ClipData labelled "msg".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("msg", text);
            cm.setPrimaryClip(clip);
        } else {
            // The same system service is cast to the legacy android.text.ClipboardManager, whose
            // setText replaces the clipboard content.
            android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.M)
    public static int getColor2(int colorId) {
        // The deprecated single-argument getColor is used on every API level, so colorId is
        // resolved from the application's resources without an activity theme; the M target only
        // silences lint.
        int color = MyApplication.getInstance().getResources().getColor(colorId);

        return color;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint("RtlHardcoded")
    public static int getTextStartGravity() {
        int gravity;

        // Gravity.START follows the layout direction from API 14; LEFT is the fixed fallback for
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            gravity = Gravity.START;
        } else {
            gravity = Gravity.LEFT;
        }

        return gravity;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtmlText(String sourceText) {
        Spanned result = null;

        // Null or empty input yields null rather than an empty Spanned, so callers must handle a
        // null result.
        if (TextUtils.isEmpty(sourceText)) {
            return result;
        }

        // The single-argument fromHtml is called on every API level, including N and above where
        // it is deprecated.
        result = Html.fromHtml(sourceText);

        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityDestroyed(Activity activity) {
        // A null activity is reported as destroyed so callers can skip UI work with a single
        // check.
        if (null == activity) {
            return true;
        }

        // A finishing activity counts as destroyed even before onDestroy has run.
        if (activity.isFinishing()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {  // isDestroyed() 仅在 API 17 及以上可用
            if (activity.isDestroyed()) {
                return true;
            }
        }

        return false; // < 17 时无法判断，视为未销毁
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawable2(int vectorDrawableId) {
        // Resolved against the application context, not an activity, so no activity theme applies.
        Context context   = MyApplication.getInstance();
        Drawable  drawale = null;

        // Strictly greater than LOLLIPOP: API 21 itself uses the deprecated Resources.getDrawable,
        // and Context.getDrawable is called from API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            drawale = context.getDrawable(vectorDrawableId);
        } else {
            drawale = context.getResources().getDrawable(vectorDrawableId);
        }

        return drawale;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setViewBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);  //API 16 及以上使用setBackground
        } else {
            // Below API 16 the deprecated setBackgroundDrawable does the same job; a null drawable
            // removes the background on both paths.
            view.setBackgroundDrawable(drawable);
        }
    }

    @TargetApi(23)
    public static String getCameraPermission() {
        // Returns an AppOpsManager operation name (the OPSTR_ form), not a Manifest.permission
        // string; below API 23 the result stays empty, so callers must treat an empty string as
        // nothing to check.
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_CAMERA;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getCallPhonePermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_CALL_PHONE;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getReadCallLogPermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_READ_CALL_LOG;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getWriteCallLogPermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_WRITE_CALL_LOG;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getReadSmsPermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_READ_SMS;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getReadContactsPermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_READ_CONTACTS;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getWriteContactsPermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_WRITE_CONTACTS;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getReadPhoneStatePermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_READ_PHONE_STATE;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getWriteExternalStoragePermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same pattern as the getters above: the op name for writing external storage on API
            // 23+, otherwise empty.
            permission = AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getReadExternalStoragePermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getRecordAudioPermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = AppOpsManager.OPSTR_RECORD_AUDIO;
        }

        return permission;
    }

    @TargetApi(23)
    public static String getUseSipPermission() {
        String permission = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Like every getter here, it reads a constant and keeps no state.
            permission = AppOpsManager.OPSTR_USE_SIP;
        }

        return permission;
    }
}
