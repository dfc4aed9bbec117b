/*
 * Stand-in for the Facebook SDK's AccessToken (the sign-in service is not rebuilt here). It holds
 * the token that a stand-in login answered with (system property facebook.token, see
 * com.facebook.login.LoginManager) for the user it belongs to. The current token is kept for the
 * process and saved in the app's preferences once FacebookSdk.sdkInitialize has run.
 */
package com.facebook;

import android.content.SharedPreferences;

public final class AccessToken {

    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "token.user_id";

    private static volatile AccessToken sCurrent;

    private final String iToken;
    private final String iUserId;

    public AccessToken(String aToken, String aUserId) {
        iToken = aToken;
        iUserId = aUserId;
    }

    public String getToken() {
        return iToken;
    }

    String getUserId() {
        return iUserId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Replaces the current token, saves it and tells the tracking AccessTokenTrackers. */
    public static void setCurrentAccessToken(AccessToken aToken) {
        AccessToken lOld;
        synchronized (AccessToken.class) {
            lOld = sCurrent;
            sCurrent = aToken;
        }
        SharedPreferences lPreferences = FacebookSdk.preferences();
        if (lPreferences != null) {
            SharedPreferences.Editor lEditor = lPreferences.edit();
            if (aToken == null) {
                lEditor.remove(KEY_TOKEN).remove(KEY_USER_ID);
            } else {
                lEditor.putString(KEY_TOKEN, aToken.iToken).putString(KEY_USER_ID, aToken.iUserId);
            }
            lEditor.apply();
        }
        if (lOld != aToken) {
            AccessTokenTracker.notifyTrackers(lOld, aToken);
        }
    }

    static void load(SharedPreferences aPreferences) {
        String lToken = aPreferences.getString(KEY_TOKEN, null);
        sCurrent = lToken == null ? null : new AccessToken(lToken, aPreferences.getString(KEY_USER_ID, null));
    }
}
