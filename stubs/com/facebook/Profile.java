/*
 * Stand-in for the Facebook SDK's Profile (the sign-in service is not rebuilt here). It holds the
 * signed-in user that a stand-in login answered with: system properties facebook.user.id,
 * facebook.user.name and facebook.user.picture (see com.facebook.login.LoginManager). The current
 * profile is kept for the process and saved in the app's preferences once
 * FacebookSdk.sdkInitialize has run.
 */
package com.facebook;

import android.content.SharedPreferences;
import android.net.Uri;

public final class Profile {

    private static final String KEY_ID = "profile.id";
    private static final String KEY_FIRST_NAME = "profile.first_name";
    private static final String KEY_LAST_NAME = "profile.last_name";
    private static final String KEY_NAME = "profile.name";
    private static final String KEY_PICTURE = "profile.picture";

    private static volatile Profile sCurrent;

    private final String iId;
    private final String iFirstName;
    private final String iLastName;
    private final String iName;
    private final String iPicture;

    /** aPicture is the text of the picture's URI, or null when the user has none. */
    public Profile(String aId, String aFirstName, String aLastName, String aName, String aPicture) {
        iId = aId;
        iFirstName = aFirstName;
        iLastName = aLastName;
        iName = aName;
        iPicture = aPicture;
    }

    public String getId() {
        return iId;
    }

    public String getFirstName() {
        return iFirstName;
    }

    public String getLastName() {
        return iLastName;
    }

    public String getName() {
        return iName;
    }

    /**
     * The picture set for the user (facebook.user.picture), or null. There is one picture, so the
     * asked size is not applied.
     */
    public Uri getProfilePictureUri(int aWidth, int aHeight) {
        return iPicture == null ? null : Uri.parse(iPicture);
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    /** Replaces the current profile, saves it and tells the tracking ProfileTrackers. */
    public static void setCurrentProfile(Profile aProfile) {
        Profile lOld;
        synchronized (Profile.class) {
            lOld = sCurrent;
            sCurrent = aProfile;
        }
        SharedPreferences lPreferences = FacebookSdk.preferences();
        if (lPreferences != null) {
            SharedPreferences.Editor lEditor = lPreferences.edit();
            if (aProfile == null) {
                lEditor.remove(KEY_ID).remove(KEY_FIRST_NAME).remove(KEY_LAST_NAME).remove(KEY_NAME).remove(KEY_PICTURE);
            } else {
                lEditor.putString(KEY_ID, aProfile.iId).putString(KEY_FIRST_NAME, aProfile.iFirstName)
                        .putString(KEY_LAST_NAME, aProfile.iLastName).putString(KEY_NAME, aProfile.iName)
                        .putString(KEY_PICTURE, aProfile.iPicture);
            }
            lEditor.apply();
        }
        if (lOld != aProfile) {
            ProfileTracker.notifyTrackers(lOld, aProfile);
        }
    }

    static void load(SharedPreferences aPreferences) {
        String lId = aPreferences.getString(KEY_ID, null);
        sCurrent = lId == null ? null : new Profile(lId, aPreferences.getString(KEY_FIRST_NAME, null),
                aPreferences.getString(KEY_LAST_NAME, null), aPreferences.getString(KEY_NAME, null),
                aPreferences.getString(KEY_PICTURE, null));
    }
}
