/*
 * Stand-in for the Facebook SDK's AppLinkData. Facebook's app-link service is not rebuilt here and
 * no Facebook app hands links over on this device, so there is never any app-link data: an
 * activity has none, and a deferred fetch answers null at once.
 */
package com.facebook.applinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private String iRef;
    private Uri iTargetUri;
    private Bundle iArgumentBundle;
    private Bundle iRefererData;

    private AppLinkData() {
    }

    public static AppLinkData createFromActivity(Activity aActivity) {
        return null;
    }

    public static void fetchDeferredAppLinkData(Context aContext, CompletionHandler aHandler) {
        aHandler.onDeferredAppLinkDataFetched(null);
    }

    public static void fetchDeferredAppLinkData(Context aContext, String aApplicationId, CompletionHandler aHandler) {
        aHandler.onDeferredAppLinkDataFetched(null);
    }

    public String getRef() {
        return iRef;
    }

    public Uri getTargetUri() {
        return iTargetUri;
    }

    public Bundle getArgumentBundle() {
        return iArgumentBundle;
    }

    public Bundle getRefererData() {
        return iRefererData;
    }
}
