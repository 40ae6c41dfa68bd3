/*
 * Stand-in for com.bytedance.sdk.openadsdk.TTAppDownloadListener
 * (Pangle / Toutiao ad SDK, not on Maven Central). Ads stand-in: there is never an ad.
 */
package com.bytedance.sdk.openadsdk;

/**
 * Hears the state of an app download started from an ad.
 */
public interface TTAppDownloadListener {

    void onIdle();

    void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName);

    void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName);

    void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName);

    void onDownloadFinished(long totalBytes, String fileName, String appName);

    void onInstalled(String fileName, String appName);
}
