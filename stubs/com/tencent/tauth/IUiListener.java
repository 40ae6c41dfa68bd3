/*
 * Stand-in for com.tencent.tauth.IUiListener (QQ Open SDK, not on Maven Central).
 */
package com.tencent.tauth;

/**
 * Hears the end of one QQ request.
 */
public interface IUiListener {

    void onComplete(Object result);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
