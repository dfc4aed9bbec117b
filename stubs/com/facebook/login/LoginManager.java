/*
 * Stand-in for the Facebook SDK's LoginManager. The Facebook sign-in service is not rebuilt here:
 * a login answers from these system properties instead of a Facebook screen.
 *   facebook.token         the access token the login answers with
 *   facebook.user.id       the Facebook id of the user who signs in
 *   facebook.user.name     that user's name, "First Last": the first word is the first name, the
 *                          rest the last name
 *   facebook.user.picture  optional: the URL of that user's profile picture (none when unset)
 *   facebook.friends       read by GraphRequest's "me/friends": comma-separated id=name pairs
 * With facebook.token, facebook.user.id and facebook.user.name all set, a login succeeds with that
 * token and profile, all asked permissions granted. With any of them unset, it fails with a
 * FacebookException that names what is missing.
 * As with the real screen, the answer comes back as an activity result (request code 64206, the
 * one the app's onActivityResult names) posted to the activity or fragment that asked, on the main
 * thread; the registered FacebookCallback hears it once the host forwards the result to its
 * CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    private static final int REQUEST_CODE = 64206;

    private static final String EXTRA_TOKEN = "facebook.token";
    private static final String EXTRA_USER_ID = "facebook.user.id";
    private static final String EXTRA_USER_NAME = "facebook.user.name";
    private static final String EXTRA_USER_PICTURE = "facebook.user.picture";
    private static final String EXTRA_PERMISSIONS = "facebook.permissions";
    private static final String EXTRA_ERROR = "facebook.error";

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The callback hears the login results that reach aCallbackManager. */
    public void registerCallback(CallbackManager aCallbackManager, final FacebookCallback<LoginResult> aCallback) {
        aCallbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int aResultCode, Intent aData) {
                if (aResultCode == Activity.RESULT_OK && aData != null && aData.hasExtra(EXTRA_TOKEN)) {
                    String lUserId = aData.getStringExtra(EXTRA_USER_ID);
                    String lName = aData.getStringExtra(EXTRA_USER_NAME);
                    int lSpace = lName.indexOf(' ');
                    String lFirstName = lSpace < 0 ? lName : lName.substring(0, lSpace);
                    String lLastName = lSpace < 0 ? "" : lName.substring(lSpace + 1).trim();
                    AccessToken lToken = new AccessToken(aData.getStringExtra(EXTRA_TOKEN), lUserId);
                    AccessToken.setCurrentAccessToken(lToken);
                    Profile.setCurrentProfile(new Profile(lUserId, lFirstName, lLastName, lName,
                            aData.getStringExtra(EXTRA_USER_PICTURE)));
                    aCallback.onSuccess(new LoginResult(
                            new HashSet<>(aData.getStringArrayListExtra(EXTRA_PERMISSIONS)), new HashSet<String>()));
                } else if (aData != null && aData.hasExtra(EXTRA_ERROR)) {
                    aCallback.onError(new FacebookException(aData.getStringExtra(EXTRA_ERROR)));
                } else {
                    aCallback.onCancel();
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity aActivity, Collection<String> aPermissions) {
        answer(aActivity, aPermissions);
    }

    public void logInWithReadPermissions(Fragment aFragment, Collection<String> aPermissions) {
        answer(aFragment, aPermissions);
    }

    public void logInWithPublishPermissions(Activity aActivity, Collection<String> aPermissions) {
        answer(aActivity, aPermissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static void answer(Object aHost, Collection<String> aPermissions) {
        Intent lData = new Intent();
        ArrayList<String> lMissing = new ArrayList<>();
        for (String lKey : Arrays.asList(EXTRA_TOKEN, EXTRA_USER_ID, EXTRA_USER_NAME)) {
            String lValue = System.getProperty(lKey, "").trim();
            if (lValue.isEmpty()) {
                lMissing.add(lKey);
            } else {
                lData.putExtra(lKey, lValue);
            }
        }
        if (!lMissing.isEmpty()) {
            Intent lError = new Intent().putExtra(EXTRA_ERROR,
                    "Facebook sign-in is not set up on this device: " + lMissing + " not set");
            CallbackManager.deliverResult(aHost, REQUEST_CODE, Activity.RESULT_CANCELED, lError);
            return;
        }
        String lPicture = System.getProperty(EXTRA_USER_PICTURE, "").trim();
        if (!lPicture.isEmpty()) {
            lData.putExtra(EXTRA_USER_PICTURE, lPicture);
        }
        lData.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(aPermissions));
        CallbackManager.deliverResult(aHost, REQUEST_CODE, Activity.RESULT_OK, lData);
    }
}
