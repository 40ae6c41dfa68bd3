/*
 * Stand-in for com.baidu.mobstat.StatService (Baidu Mobile Statistics). Plain stand-in: no
 * statistics are collected or sent; every call returns normally.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Usage statistics. Only recordException does anything: with debug on it logs the exception.
 */
public class StatService {

    private static volatile boolean debugOn;

    private StatService() {
    }

    public static void setDebugOn(boolean debugOn) {
        StatService.debugOn = debugOn;
    }

    public static void setAppKey(String appKey) {
    }

    public static void setStartType(boolean autoStart) {
    }

    /** Starts automatic page statistics; none are collected here. */
    public static void autoTrace(Context context) {
    }

    public static void setOaid(Context context, String oaid) {
    }

    /** Records a crash; logged (tag "StatService") only when debug is on. */
    public static void recordException(Context context, Throwable throwable) {
        if (debugOn) {
            Log.d("StatService", "recordException", throwable);
        }
    }
}
