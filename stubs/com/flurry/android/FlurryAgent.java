/*
 * Stand-in for Flurry's FlurryAgent. The Flurry analytics service is not rebuilt here: this plain
 * stand-in accepts the app's calls and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context aContext, String aApiKey) {
    }

    public static void setLogEnabled(boolean aIsEnabled) {
    }

    public static void setLogEvents(boolean aAreEnabled) {
    }

    public static void onStartSession(Context aContext) {
    }

    public static void onEndSession(Context aContext) {
    }

    public static void logEvent(String aEvent) {
    }

    public static void logEvent(String aEvent, Map<String, String> aParameters) {
    }

    public static void logEvent(String aEvent, Map<String, String> aParameters, boolean aIsTimed) {
    }

    public static void endTimedEvent(String aEvent) {
    }

    public static void setUserId(String aUserId) {
    }

    public static void setAge(int aAge) {
    }
}
