package com.obvetro.scanner.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obvetro.scanner.ui.MyApplication;

import java.util.Locale;
import java.util.UUID;

/**
 * 屏幕、状态栏、语言与设备标识工具 (all static). The other-version names DeviceUtil, DisplayUtil,
 * ScreenUtil and com.obvetro.util.DisplayUtil/ScreenInfo are this class.
 */
public class DeviceUtils {

    /**
     * Status bar settings of a screen: the colour it is tinted with. {@link #current()} gives the
     * current theme colour.
     */
    public static final class ScreenInfo {
        public final int statusBarColor;

        public ScreenInfo(int statusBarColor) {
            this.statusBarColor = statusBarColor;
        }

        /** The settings for the current theme colour. */
        public static ScreenInfo current() {
            return new ScreenInfo(ThemeColors.getThemeColor());
        }
    }

    /** dp to px with ctx's display density, rounded to the nearest pixel. */
    public static int dpToPx(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5F);
    }

    /** dp to px with the application's display density. */
    public static int dpToPx(float dp) {
        return dpToPx(MyApplication.getInstance(), dp);
    }

    /** Same as {@link #dpToPx(float)}. */
    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    /** Same as {@link #dpToPx(Context, float)}. */
    public static int dip2px(Context ctx, int dp) {
        return dpToPx(ctx, dp);
    }

    /** Screen width in px. */
    public static int getScreenWidth() {
        return MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in px. */
    public static int getScreenHeight() {
        return MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    /** Height of the system status bar in px, 0 when the system does not define it. */
    public static int getStatusBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    /** True on xxhdpi and denser screens, where callers pick the smaller text sizes. */
    public static boolean isXxhdpi() {
        return MyApplication.getInstance().getResources().getDisplayMetrics().densityDpi
                >= DisplayMetrics.DENSITY_XXHIGH;
    }

    /** Same as {@link #isXxhdpi()}. */
    public static boolean isSmallScreen() {
        return isXxhdpi();
    }

    /** True when the UI language is Chinese (simplified or traditional). */
    public static boolean isChineseLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /** Same as {@link #isChineseLanguage()}. */
    public static boolean isChinese() {
        return isChineseLanguage();
    }

    /** True for traditional Chinese locales (Taiwan, Hong Kong, Macau or the Hant script). */
    public static boolean isTaiwanLocale() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        String country = locale.getCountry();
        return "TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                || "Hant".equals(locale.getScript());
    }

    /**
     * Tints the status bar with color and lets the content draw under it (API 21+), or makes it
     * translucent (API 19-20). Returns true when that was done: the caller then sizes its
     * status-bar spacer with {@link #getStatusBarHeight(Context)} and uses the 35 dp title bar.
     */
    public static boolean setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            return true;
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            return true;
        }
        return false;
    }

    /** Same as {@link ScreenInfo#current()}. */
    public static ScreenInfo getDeviceInfo() {
        return ScreenInfo.current();
    }

    /** Dark status bar icons, for light status bar colours (API 23+). */
    public static void setStatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * A random id made on first use and kept in pref KEY_STR_UUID, so it is stable for the life of
     * the installation.
     */
    public static synchronized String getDeviceUniqueId() {
        String uuid = AppPrefs.getInstance().getString("KEY_STR_UUID");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            AppPrefs.getInstance().putString("KEY_STR_UUID", uuid);
        }
        return uuid;
    }

    /** The advertising id (MSA OAID) kept in pref KEY_STR_OAID; "" when there is none. */
    public static String getOaid() {
        return AppPrefs.getInstance().getString("KEY_STR_OAID");
    }
}
