/*
 * Stand-in for the Facebook SDK's FacebookSdk entry point. The Facebook sign-in service is not
 * rebuilt here: this plain stand-in only remembers the application context and restores the
 * stand-in sign-in (token and profile) that an earlier stand-in login saved in the app's
 * preferences, so a signed-in user stays signed in across restarts until logOut.
 * The sign-in itself answers from system properties: see com.facebook.login.LoginManager.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {

    private static final String PREFERENCES = "com.facebook.standin";

    private static Context sContext;

    private FacebookSdk() {
    }

    /**
     * Binds the stand-in to the application and loads the saved sign-in. Calling it again with the
     * same application does nothing; a new application (a new process or test) reloads.
     */
    public static void sdkInitialize(Context aContext) {
        Context lContext = aContext.getApplicationContext() != null ? aContext.getApplicationContext() : aContext;
        synchronized (FacebookSdk.class) {
            if (lContext == sContext) {
                return;
            }
            sContext = lContext;
        }
        SharedPreferences lPreferences = preferences();
        AccessToken.load(lPreferences);
        Profile.load(lPreferences);
    }

    /** The stand-in's saved sign-in, or null before sdkInitialize. */
    static SharedPreferences preferences() {
        Context lContext;
        synchronized (FacebookSdk.class) {
            lContext = sContext;
        }
        return lContext == null ? null : lContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
