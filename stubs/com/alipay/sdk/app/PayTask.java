/*
 * Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK, not on Maven Central). Billing stand-in:
 * no payment is ever made; every payment answers as cancelled by the user.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay payment of one order.
 */
public class PayTask {

    /** resultStatus of a payment the user cancelled. */
    public static final String STATUS_CANCELLED = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Pays orderInfo and returns the outcome: "resultStatus" (here always "6001", cancelled) and
     * "result" (empty).
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_CANCELLED);
        result.put("result", "");
        return result;
    }
}
