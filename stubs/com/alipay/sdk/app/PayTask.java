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

    private static volatile String testResultStatus = STATUS_CANCELLED;

    public PayTask(Activity activity) {
    }

    /**
     * Pays orderInfo and returns the outcome: "resultStatus" (here always "6001", cancelled,
     * unless a test set another) and "result" (empty).
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", testResultStatus);
        result.put("result", "");
        return result;
    }

    /** For tests only (the app never calls it): sets the resultStatus that payV2 answers. */
    public static void setResultStatusForTest(String resultStatus) {
        testResultStatus = resultStatus;
    }
}
