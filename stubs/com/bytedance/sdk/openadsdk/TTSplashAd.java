/*
 * Stand-in for com.bytedance.sdk.openadsdk.TTSplashAd
 * (Pangle / Toutiao ad SDK, not on Maven Central). Ads stand-in: there is never an ad.
 * No instance is ever made; the type exists for SplashAdListener.onSplashAdLoad.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

/**
 * A loaded splash ad.
 */
public interface TTSplashAd {

    /** Hears what the user does with a shown splash ad. */
    interface AdInteractionListener {

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    View getSplashView();

    void setSplashInteractionListener(AdInteractionListener listener);

    int getInteractionType();

    void setDownloadListener(TTAppDownloadListener listener);
}
