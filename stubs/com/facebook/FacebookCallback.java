/*
 * Stand-in for the Facebook SDK's FacebookCallback (the sign-in service is not rebuilt here): what
 * a stand-in login or share answers to, on the main thread.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
