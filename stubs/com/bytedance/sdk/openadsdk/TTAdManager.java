/*
 * Stand-in for com.bytedance.sdk.openadsdk.TTAdManager
 * (Pangle / Toutiao ad SDK, not on Maven Central). Ads stand-in: there is never an ad.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Makes ad loaders.
 */
public interface TTAdManager {

    TTAdNative createAdNative(Context context);
}
