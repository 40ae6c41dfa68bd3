/*
 * Holds the current activity and the ad SDK manager and loader as public static fields, with no
 * synchronization.
 */
package com.obvetro.scanner.util;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;

public final class AdState {
    public static Activity currentActivity;
    public static TTAdManager adManager;
    public static TTAdNative adNative;
}
