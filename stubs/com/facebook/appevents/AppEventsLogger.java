/*
 * Stand-in for the Facebook SDK's AppEventsLogger. Facebook's analytics service is not rebuilt
 * here: this plain stand-in accepts the app's calls and sends nothing.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context aContext) {
    }

    public static void deactivateApp(Context aContext) {
    }

    public static AppEventsLogger newLogger(Context aContext) {
        return new AppEventsLogger();
    }

    public void logEvent(String aEventName) {
    }

    public void logEvent(String aEventName, Bundle aParameters) {
    }
}
