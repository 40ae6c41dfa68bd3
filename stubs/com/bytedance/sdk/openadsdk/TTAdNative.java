/*
 * Stand-in for com.bytedance.sdk.openadsdk.TTAdNative
 * (Pangle / Toutiao ad SDK, not on Maven Central). Ads stand-in: there is never an ad.
 */
package com.bytedance.sdk.openadsdk;

/**
 * Loads ads.
 */
public interface TTAdNative {

    /** Hears one splash ad request: exactly one of the three methods is called. */
    interface SplashAdListener {

        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    /** Requests a splash ad for adSlot, giving up after timeout milliseconds. */
    void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout);
}
