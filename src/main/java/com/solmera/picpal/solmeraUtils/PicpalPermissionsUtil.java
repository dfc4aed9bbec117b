/*
 * Holds the Activity that permission checks would run against; no checks are written here yet.
 */
package com.solmera.picpal.solmeraUtils;

import android.app.Activity;

public class PicpalPermissionsUtil {

    private Activity iActivity;
    private static final String TAG = "PicpalPermissionsUtil";

    public PicpalPermissionsUtil(Activity aActivity) {
        iActivity = aActivity;
    }

}
