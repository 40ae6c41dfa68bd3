package com.obvetro.scanner.util;

import android.app.Activity;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Tencent GDT splash ads. The GDT SDK is not part of this build, so the platform stays off
 * (AppUtils2 never picks "gdt") and the splash goes straight on.
 */
public final class AdConfig {

    public static boolean gdtEnabled = false;

    /**
     * Shows no ad and sends message 2 ("go on") to the launcher's handler.
     */
    public static void loadGdtSplash(Activity activity, boolean hideCopyRight, TextView copyRightView, Handler handler,
            RelativeLayout adContainer) {
        handler.sendEmptyMessage(2);
    }
}
