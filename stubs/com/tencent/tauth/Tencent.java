/*
 * Stand-in for com.tencent.tauth.Tencent (QQ Open SDK, not on Maven Central). QQ is not installed
 * here, so every share ends in IUiListener.onError.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point of QQ sharing for one app id.
 */
public class Tencent {

    /** errorCode reported when QQ is not installed. */
    public static final int ERROR_QQ_NOT_INSTALLED = -1;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Shares to a QQ friend: reports at once, through onError, that QQ is not installed. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "未安装QQ", null));
    }

    /** Shares to Qzone: the same not-installed answer as shareToQQ. */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        shareToQQ(activity, params, listener);
    }

    /** Passes an activity result to listener; QQ never starts here, so it returns false. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
