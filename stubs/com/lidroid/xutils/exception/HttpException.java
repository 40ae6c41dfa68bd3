/*
 * Stand-in for com.lidroid.xutils.exception.HttpException (xUtils 2, not on Maven Central),
 * part of the small HttpUtils/BitmapUtils replacement.
 */
package com.lidroid.xutils.exception;

/**
 * A failed HTTP request; the message is never null.
 */
public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
