/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (Play services are not rebuilt here).
 * The stand-in push registration (GoogleCloudMessaging) is always there, so Play services answer
 * as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context aContext) {
        return ConnectionResult.SUCCESS;
    }

    /** No error can be mended by the user here. */
    public static boolean isUserRecoverableError(int aErrorCode) {
        return false;
    }
}
