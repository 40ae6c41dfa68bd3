/*
 * Stand-in for com.lidroid.xutils.http.callback.RequestCallBack (xUtils 2, not on Maven
 * Central), part of the small HttpUtils replacement.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Hears one request on the main thread: any number of onLoading calls, then exactly one of
 * onSuccess or onFailure.
 */
public abstract class RequestCallBack<T> {

    /** Progress in bytes; total is -1 when unknown. Does nothing unless overridden. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    /** msg is the same as error.getMessage() and never null. */
    public abstract void onFailure(HttpException error, String msg);
}
