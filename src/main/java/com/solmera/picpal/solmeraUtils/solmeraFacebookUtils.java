package com.solmera.picpal.solmeraUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * It is the main interface to Facbook APIs.  It is a wrapper to Facebook to login and post to a wall and share media.
 * This class uses Facebook Android SDK.
 */
public class solmeraFacebookUtils {

    private static final String TAG = "solmeraFacebookUtil";
    /**
     * Login and share dialogs use this one manager. Their results reach the registered callbacks
     * only when the host forwards them through onActivityResult.
     */
    private CallbackManager iCallbackManager;
    private Context iContext = null;


    /**
     * This interface is useful to know about the status of shares of link, video image content status.
     */
    public interface shareLinkListener
    {
        /**
         * aError is null on success and aPostId is set; on failure aError holds the message and
         * aPostId is null.
         */
        void onLinkSharedComplete(String aError, String aPostId);
    }

    /**
     * This interface is useful to know about the status of profile read.
     */
    public interface ProfileListener
    {
        /**
         * aError is null and aProfile holds the JSON text, or aError is "Parameters null" and
         * aProfile is null.
         */
        void onProfileReadComplete(String aError, String aProfile);
    }

    /**
     * This interface is useful to know whether the profile is tracked or not.
     */
    public interface UserProfileTrackerListener
    {
        void onUserProfileChanged(Profile aOldUserProfile, Profile aNewUserProfile);
    }

    /**
     * This interface is useful to know about the status of facebook access allowed a particular user.
     */
    public interface AccessTokenTrackerListener
    {
        void onAccessTokenChanged(AccessToken aOldToken, AccessToken aNewToken);
    }

    /**
     * This interface is useful to know about the status of facebook login.
     *<ul>
     *<li>onLoginComplete - It is called when the login is complete</li>
     *</ul>
     */
    public interface LoginListener
    {
        void onLoginComplete(String aError);
    }


    /**
     * This interface is useful to get the list of friends from Facebook.  The list of friends returned by Facebook is array of JSONOBject.
     */
    public interface FriendListListener
    {
        /**
         * aError is null on every call made here; aFriendList can be null.
         */
        void onFriendListAvailable(String aError, JSONArray aFriendList);
    }

    /**
     * Filled from the last successful login result; null until then.
     */
    private Set<String> iRecentlyDeniedPermissions = null;
    private Set<String> iRecentlyGrantedPermissions = null;


    /**
     * Add FacebookSDK to solmera app whenever the application starts up.
     * @param aContext
     */
    public void initFacebookSDK(Context aContext)
    {
        iContext = aContext.getApplicationContext();
        FacebookSdk.sdkInitialize(aContext);
    }

    /**
     * Perform login to FacebookSDK by getting the permission from the user from the particular activity.  All other permissions that solmera requires to interact with Facebook APIs.
     * @param aActivity
     * @param aLoginListener
     */
    public void prepareForLogin(Activity aActivity, final LoginListener aLoginListener)
    {
        // Any existing access token counts as logged in. The listener hears success at once, and
        // no callback or login request is made.
        if (AccessToken.getCurrentAccessToken() != null) {

            aLoginListener.onLoginComplete(null);
            return;
        }

        // A fresh manager replaces any earlier one, so earlier registrations no longer receive
        // results.
        iCallbackManager = CallbackManager.Factory.create();

        final solmeraFacebookUtils utils = this;
        LoginManager.getInstance().registerCallback(iCallbackManager,
                new FacebookCallback<LoginResult>() {
                    solmeraFacebookUtils iParent = utils;

                    // The listener gets null on success, "Cancelled" on cancel and "Error" on
                    // failure.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Logger.d(TAG,
                                "onSuccess of LoginManager is called");
                        iParent.iRecentlyDeniedPermissions = loginResult
                                .getRecentlyDeniedPermissions();
                        iParent.iRecentlyGrantedPermissions
                                = loginResult
                                .getRecentlyGrantedPermissions();
                        aLoginListener.onLoginComplete(null);
                    }

                    @Override
                    public void onCancel() {
                        Logger.w(TAG,
                                "onCancel of LoginManager is called");
                        aLoginListener.onLoginComplete("Cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Logger.e(TAG,
                                "onError of LoginManager is called");
                        aLoginListener.onLoginComplete("Error");
                        exception.printStackTrace();
                    }
                });

        // With a null activity only the callback is registered. The login itself must then be
        // started with performLoginInActivity or performLoginInFragment.
        if(aActivity != null){
            final List<String> permissionNeeds = Arrays.asList(
                    "public_profile", "user_friends");
            LoginManager.getInstance().logInWithReadPermissions(aActivity, permissionNeeds);
        }
    }

    /**
     * Performs the Facebook login inside the given activity.
     * @param aActivity
     * @param aPermissions
     */
    public void performLoginInActivity(Activity aActivity, String[] aPermissions)
    {
        // The outcome reaches the callback from prepareForLogin only if that method ran and
        // onActivityResult is forwarded to this instance.
        LoginManager.getInstance().logInWithReadPermissions(aActivity, Arrays.asList(aPermissions));
    }

    /**
     * Performs the Facebook login inside the given fragment.
     * @param aFragment
     * @param aPermissions
     */
    public void performLoginInFragment(Fragment aFragment, String[] aPermissions)
    {
        LoginManager.getInstance().logInWithReadPermissions(aFragment, Arrays.asList(aPermissions));
    }



    /**
     * Call this from the host activity's or fragment's onActivityResult so login and share
     * callbacks run. A manager created here has no callbacks registered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG,"onActivityResult is called");
        if ( iCallbackManager == null )
        {
            Logger.d(TAG,"iCallbackManager is not null. Calling onActivityResult function");
            iCallbackManager = CallbackManager.Factory.create();
        }
        iCallbackManager.onActivityResult(requestCode, resultCode, data);
    }



    private AccessTokenTracker iAccessTokenTracker = null;

    /**
     * Tracking token to Facebook
     * @param aAccessTokenTrackerListener
     */
    public void trackAccessToken(final AccessTokenTrackerListener aAccessTokenTrackerListener)
    {
        // A tracker that is already running is kept, and the new listener is ignored.
        if (iAccessTokenTracker != null) {
            if (iAccessTokenTracker.isTracking()) {
                return;
            }
            iAccessTokenTracker.startTracking();
        }
         // Any stopped tracker is replaced by a new one bound to this listener.
         iAccessTokenTracker = new AccessTokenTracker() {

            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                aAccessTokenTrackerListener.onAccessTokenChanged(oldAccessToken, currentAccessToken);

            }
        };
        iAccessTokenTracker.startTracking();
    }

    /**
     * Stops tracking token to Facebook
     */
    public void stopTrackingTheAccessToken()
    {
        // The reference is cleared in both branches, so the next trackAccessToken call builds a
        // new tracker.
        if (iAccessTokenTracker != null
                && iAccessTokenTracker.isTracking()) {
            iAccessTokenTracker.stopTracking();
            iAccessTokenTracker = null;
        } else {
            iAccessTokenTracker = null;
        }
    }

    private ProfileTracker iProfileTracker = null;


    /**
     * Track the user profile from Facebook
     * @param aUserProfileTrackerListener
     */
    public void trackUserProfile(final UserProfileTrackerListener aUserProfileTrackerListener)
    {
        // A tracker that is already running is kept, and the new listener is ignored.
        if (iProfileTracker != null) {
            if (iProfileTracker.isTracking()) {
                return;
            }
            iProfileTracker.startTracking();
        }

        iProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile aOldProfile,
                                                   Profile aNewProfile) {
                aUserProfileTrackerListener.onUserProfileChanged(aOldProfile, aNewProfile);

            }

        };

        iProfileTracker.startTracking();

    }

    /**
     * Stop tracking the user profile from Facebook
     */
    public void stopTrackingTheUserProfile()
    {
        // The reference is cleared in both branches, so the next trackUserProfile call builds a
        // new tracker.
        if (iProfileTracker != null
                && iProfileTracker.isTracking()) {
            iProfileTracker.stopTracking();
            iProfileTracker = null;
        } else {
            iProfileTracker = null;
        }
    }

    /**
     * Checks whether a given user is already logged in to Facebook or not.
     * @return whether the user is logged in or not
     */
    public boolean isLoggedIn()
    {
        // Only the presence of a token is checked, not its expiry or permissions.
        if (AccessToken.getCurrentAccessToken() == null) {
            return false;
        }

        return true;
    }

    /**
     * Logout the user from Facebook from the currently logged in
     */
    public void logout()
    {
        LoginManager.getInstance().logOut();
    }

    /**
     * Logs each signing certificate of the package as a Base64 SHA digest. If the package lookup
     * or the digest fails, nothing is logged.
     */
    public void PrintKeyHash() {

        PackageInfo info;
        try {
            info = iContext.getPackageManager().getPackageInfo(
                    "com.solmera.picpal", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = new String(Base64.encodeToString(
                        md.digest(), 0));
                Log.d("KeyHash:", something);
            }
        } catch (PackageManager.NameNotFoundException e1) {
        } catch (NoSuchAlgorithmException e) {
        }

    }

    /**
     * Read the profile from Facebook in an asynchronous fashion
     * @param aProfileListener
     */
    public void readProfile(final ProfileListener aProfileListener) {

        // The current token is passed as is; the reply arrives on the SDK callback, not to the
        // caller.
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {

                // With a null listener the request still runs, but no result is delivered.
                if (aProfileListener != null && jsonObject != null) {
                    aProfileListener.onProfileReadComplete(null, jsonObject.toString());
                } else if (aProfileListener != null) {
                    aProfileListener.onProfileReadComplete("Parameters null", null);
                }
            }
        }).executeAsync();

    }

    /**
     * Read the contacts who are already using picpal
     * @param aFriendListListener
     */
    public void friendsList(final FriendListListener aFriendListListener) {
        Logger.d(TAG, "friendsList is called");
        final String lAccessToken = AccessToken.getCurrentAccessToken() != null
                ? AccessToken.getCurrentAccessToken().getToken() : null;
        if (lAccessToken != null) {
            Logger.d(TAG, "lAccessToken is available");
            GraphRequest.newMyFriendsRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray jsonArray,
                                                GraphResponse graphResponse) {
                            Logger.d(TAG,
                                    "onCompleted of friedslist is called");
                            // The array and the raw response are only logged. The listener always
                            // gets a null error with the array as received.
                            if (jsonArray != null) {
                                Logger.d(TAG, "jsonArray value is "
                                        + jsonArray.toString());
                            }
                            if (graphResponse != null) {
                                try {

                                    JSONObject lFriendsListObject = graphResponse
                                            .getJSONObject();
                                    if (lFriendsListObject != null) {
                                        Logger.d(TAG, "lFriendsListObject is "
                                                + lFriendsListObject.toString());
                                    }
                                } catch (Exception e) {
                                    Logger.e(TAG,
                                            "Exception while getting JSONObject from response");
                                    e.printStackTrace();
                                }

                            }

                            aFriendListListener.onFriendListAvailable(null, jsonArray);
                        }
                    }).executeAsync();

        }
    }

    /**
     * It returns the current profile of the user.
     * @return current profile
     */
    public Profile currentProfile()
    {
        return Profile.getCurrentProfile();
    }

    /**
     * It returns the current Facebook access token of the user.
     * @return access token
     */
    public String getAccessToken()
    {
        AccessToken lToken = AccessToken.getCurrentAccessToken();
        return lToken != null ? lToken.getToken() : null;
    }

    /**
     * Allows users to share the media link, video or image, on Facebook and choose the destination.
     * With this,  the user only gives permission to publish to the destination they "share to".
     * @param aActivity
     * @param aSharedLinkContent
     * @param aShareLinkListener
     */
    public void shareLink(Activity aActivity, ShareLinkContent aSharedLinkContent, shareLinkListener aShareLinkListener) {
        Logger.d(TAG, "shareLink called");
        // Null content is only logged; the listener is never called.
        if (aSharedLinkContent == null) {
            Logger.e(TAG, "aSharedLinkContent is null. Return");
        } else {
            Logger.d(TAG, "Sharing content");

            // The dialog's result reaches the callback below only through onActivityResult
            // forwarding into this manager.
            if (iCallbackManager == null) {
                Logger.d(TAG, "shareLink: iCallbackManager is null. creating new one ");
                iCallbackManager = CallbackManager.Factory.create();
            }

            ShareDialog shareDialog = new ShareDialog(aActivity);
            shareDialog.registerCallback(iCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Logger.d(TAG,
                            "onSuccess of share is called");
                    aShareLinkListener.onLinkSharedComplete(null,
                            result.getPostId());
                }

                // A cancelled link share is only logged and does not notify the listener, unlike
                // image sharing, which reports "Share Cancelled".
                @Override
                public void onCancel() {
                    Logger.d(TAG,
                            "onCancel of share is called");
                }

                @Override
                public void onError(FacebookException e) {
                    Logger.d(TAG,
                            "onError of share is called");
                    aShareLinkListener.onLinkSharedComplete(e
                            .toString(), null);

                }
            });

            shareDialog.show(aSharedLinkContent);
        }
    }

    /**
     * Allows users to share the media image, on Facebook and choose the destination.
     * @param aActivity
     * @param aSharePhotoContent
     * @param aShareLinkListener
     */
    public void shareImage(Activity aActivity, SharePhotoContent aSharePhotoContent, shareLinkListener aShareLinkListener) {
        Logger.d(TAG, "shareImage called");
        if (aSharePhotoContent == null) {
            Logger.e(TAG, "shareImage is null. Return");
        } else {
            showDilaog(aActivity, aSharePhotoContent, aShareLinkListener);
        }
    }

    private void showDilaog(final Activity aActivity, final ShareContent aSharedContent, final shareLinkListener aShareListener) {
        Logger.d(TAG, "showDialog called");
        if (aSharedContent == null) {
            Logger.e(TAG, "aSharedLinkContent is null. Return");
        } else {

            if (iCallbackManager == null) {
                Logger.d(TAG, "iCallbackManager is null. Creating new");
                iCallbackManager = CallbackManager.Factory.create();
            }
            Logger.d(TAG, "Sharing content");

            // The login request and the dialog are started on the main thread, so shareImage may
            // be called from any thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    final List<String> permissionNeeds = Arrays.asList("publish_actions");

                    LoginManager manager = LoginManager.getInstance();

                    // Publish permission is requested before the dialog is shown. Both results
                    // come back through the same callback manager via onActivityResult.
                    manager.logInWithPublishPermissions(aActivity, permissionNeeds);

                    ShareDialog shareDialog = new ShareDialog(aActivity);
                    shareDialog.registerCallback(iCallbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            Logger.d(TAG,
                                    "onSuccess of share is called");
                            aShareListener.onLinkSharedComplete(null,
                                    result.getPostId());
                        }

                        @Override
                        public void onCancel() {
                            Logger.d(TAG,
                                    "onCancel of share is called");
                            aShareListener.onLinkSharedComplete("Share Cancelled",
                                    null);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Logger.d(TAG,
                                    "onError of share is called");
                            aShareListener.onLinkSharedComplete(e
                                    .toString(), null);

                        }
                    });

                    shareDialog.show(aSharedContent);

                }
            });
        }

    }

    /**
     * Activate the FacebookAnalytics app
     * @param aContext
     */
    public static void activateApp(Context aContext)
    {
        // Analytics calls do nothing unless solmeraConfig enables Facebook analytics.
        if ( solmeraConfig.getInstance().isFacebookAnalyticsEnabled() ) {
            AppEventsLogger.activateApp(aContext);
        }
    }

    /**
     * Deactivate the FacebookAnalytics app
     * @param aContext
     */
    public static void deactivateApp(Context aContext)
    {
        if ( solmeraConfig.getInstance().isFacebookAnalyticsEnabled() ) {
            AppEventsLogger.deactivateApp(aContext);
        }
    }


    public static final String CONTENT_TYPE_LINK = "Link";
    public static final String CONTENT_TYPE_IMAGE = "Image";
    public static final String CONTENT_TYPE_VIDEO = "Video";

    /**
     * Registration complete function
     * @param aContext
     */
    public static void registrationComplete(Context aContext)
    {
        if ( solmeraConfig.getInstance().isFacebookAnalyticsEnabled() ) {

            AppEventsLogger lLogger = AppEventsLogger.newLogger(aContext);
            if ( lLogger != null ) {
                Bundle params = new Bundle();
                // These are the app-event names that the Facebook app events API defines for a
                // completed registration and its method parameter.
                params.putString("fb_registration_method", "Facebook");
                lLogger.logEvent("fb_mobile_complete_registration", params);
            }
        }
    }

    public static void appLaunched(Context aContext)
    {
        if ( solmeraConfig.getInstance().isFacebookAnalyticsEnabled() ) {

            AppEventsLogger lLogger = AppEventsLogger.newLogger(aContext);
            if ( lLogger != null ) {
                // Logged as an explicit event, in addition to the automatic logging done by
                // activateApp.
                lLogger.logEvent("fb_mobile_activate_app");
            }
        }
    }

}
