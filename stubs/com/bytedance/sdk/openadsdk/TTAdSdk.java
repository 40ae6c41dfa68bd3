/*
 * Stand-in for com.bytedance.sdk.openadsdk.TTAdSdk
 * (Pangle / Toutiao ad SDK, not on Maven Central). Ads stand-in: there is never an ad.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Entry point of the ad SDK. Every splash ad request fails at once with onError, so the caller
 * goes on without an ad.
 */
public class TTAdSdk {

    /** onError code of a request that found no ad. */
    public static final int ERROR_NO_AD = -1;

    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return NO_AD;
        }
    };

    private static final TTAdNative NO_AD = new TTAdNative() {
        @Override
        public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
            listener.onError(ERROR_NO_AD, "无广告");
        }
    };

    private TTAdSdk() {
    }

    /** Initialises the SDK; nothing to set up here. Returns the same manager as getAdManager. */
    public static TTAdManager init(Context context, TTAdConfig config) {
        return MANAGER;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
