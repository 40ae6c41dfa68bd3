/*
 * Stand-in for com.lidroid.xutils.http.ResponseInfo (xUtils 2, not on Maven Central), part of
 * the small HttpUtils replacement.
 */
package com.lidroid.xutils.http;

/**
 * The outcome of a successful request; for a download, result is the written file.
 */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
