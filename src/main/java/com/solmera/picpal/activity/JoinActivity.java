/*
 * Decides what a launch shows: an already registered user is sent straight on to a later screen,
 * and anyone else gets a join screen with a looping background video, a Facebook sign-in button,
 * an email option and a terms link. Facebook sign-in runs as a chain of callbacks: login, profile
 * read, a one-second delay, a form POST of the Facebook identity, storing the returned tokens,
 * then downloading, cropping and uploading the profile picture. The shared flags iIsImageSent and
 * iInvitationActivityStarted let checkAndClose open the friend invitation screen at most once,
 * whichever branch of that chain finishes first. Most steps also record an analytics event with
 * both Flurry and Adjust.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.Profile;
import com.facebook.applinks.AppLinkData;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraCommon.solmeraParams;
import com.solmera.picpal.solmeraEngine.ContactManager;
import com.solmera.picpal.solmeraEngine.ImageUploader;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraAnimationUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Joinactivity which checks if the user is already registered or not. If the user is
 * not registered, this will display the registration screen.
 * Once the user has clicked the Facebook button, this will send a
 * request to the server for registration. This will launch friendInvitation activity once
 * the user is registered with the server and the profile pic from
 * the user's Facebook account has been processed.
 **/

public class JoinActivity extends FragmentActivity implements SurfaceHolder.Callback,
        View.OnClickListener,ViewPager.OnPageChangeListener,MediaPlayer.OnPreparedListener{

    /**
     * Constants
     */
    private static final String TAG="JoinActivity";//Tag Name for JoinActivity
    private static final String            VERSION               = "test";

    /**
     * UI Reference
     */
    TextView   iTermText,
               iMailLogin, //TermText contains term and condition text and MailLogin contains no facebook login
               mJoinButton;
    /**
     * Starts Facebook sign-in. Each click disables it for 500 ms, and once a profile has been read
     * its text is cleared and it turns into a rotating spinner while registration runs.
     */
    Button     mFacebookButton; //This is the Facebook button

    /**
     * Hosts the background video. onResume re-reads its holder each time, and
     * setFitToFillAspectRatio resizes it to match the video's aspect ratio.
     */
    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;
    /**
     * Released and replaced on every onResume and after a failed login. surfaceCreated gives it
     * the bundled raw video, and onPrepared starts playback.
     */
    private MediaPlayer mVideoPlayer;

    ImageUploader mImageUploader;
    /**
     * Random ID generated in showLogo and attached as "uuid" to the analytics events of one join
     * attempt. It stays null when onCreate takes the already-registered route, because showLogo
     * does not run there.
     */
    public String iUniqueID;

    /**
     * Shown while the registration request is in flight. Its click listener is this activity, and
     * onClick has no case for the overlay's ID, so taps on it fall to the default branch and do
     * nothing instead of reaching the views below.
     */
    private View iOverlay;
    /**
     * Dismissed, when showing, by onDestroy, by the registration error listener and by
     * checkAndClose.
     */
    private ProgressDialog iProgress;
    //  JoinActivity refernce
    JoinActivity myThis;

    /**
     * Data Member
     */
    Profile iProfile;
    PicpalApplication mGlobalContext; //Globalobject Refrence
    /**
     * The cropped profile picture, at most 200 by 200 pixels. ImageDownloadAsync sets it on its
     * worker thread, and the upload callbacks recycle and clear it once the local copy has been
     * saved or has failed to save.
     */
    Bitmap iCroppedImage;
    solmeraSharedPreference iUserPreference;
    solmeraFacebookUtils        iFacebookUtil;
    /**
     * Read under a lock by the posted runnables so they skip toasts and dialog work after
     * onDestroy has run.
     */
    private Boolean             iIsDestroyed = false;

    /**
     * Completion flags for the steps after registration. Only iIsImageSent gates checkAndClose.
     */
    boolean iIsImageSent         =  false,
            iIsDisplayNameSet    =  false,
            iIsUserNameSet       =  false;

    /**
     * iUserName holds the generated username, sent as the "username" form field. For first name
     * Sam and last name Reed it becomes "reed.sam".
     */
    String  iAccessToken,iUserID,iUserName;
    String  iProfilePicPath;
    /**
     * Splash start time in whole seconds since the epoch, set by showLogo. The Facebook click
     * subtracts it from the current second to report how long the splash lasted.
     */
    public long iTimeSplashScreenStarted;

    /**
     * Set by checkAndClose just before it starts the invitation screen. Later calls, for example
     * from both an upload callback and ImageDownloadAsync.onPostExecute, then find it true and
     * start nothing.
     */
    boolean iInvitationActivityStarted = false;

    /**
     * This will get called when the activity starts and this will display the
     * home screen, restore screen, friend invitation screen or registration screen
     * depending on the registration status.
     *
     * @param pSavedInstanceState The previous saved state of the activity
     */

    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);

        myThis = this;
        Logger.d(TAG, "Checking adjust intent");
        // The launching intent may carry a deep link. Its data URI is handed to Adjust before the
        // task-root check, so the link is reported even when this instance finishes at once.
        final Intent lAdjustIntent = getIntent();
        Logger.d(TAG, "Checking adjust intent: " + lAdjustIntent);

        // Registered before the task-root check, so even an instance that finishes straight away
        // holds the receiver until onDestroy unregisters it.
        registerBroadcastReceiver();

        if (lAdjustIntent != null) {
            Logger.d(TAG,"ajust intent is not null. Trying to extract data");
            final Uri data = lAdjustIntent.getData();
            Logger.d(TAG, "data: " + data);

            if (data != null) {
                Logger.d(TAG, "data is not null. data: " + data.toString());
                Adjust.appWillOpenUrl(data);
            }
        }


        /**
         * If the Activity is not task root, finish it to avoid multiple instances of this activity
         * */

        if (!isTaskRoot()) {
            // A launch into a task that already has a root would stack a second join screen.
            // Finishing here keeps the existing one.
            finish();
        } else {

            Logger.d(TAG, "Checking for intent");

            // The Facebook SDK is initialised first because the app-link lookup and the app event
            // calls that follow go through it.
            iFacebookUtil = new solmeraFacebookUtils();
            iFacebookUtil.initFacebookSDK(getApplicationContext());
            setTargetUrlListenerFromFacebook();
            solmeraFacebookUtils.appLaunched(this);

            // Starts the analytics session; onDestroy logs ":ended" and closes it.
            solmeraFlurryUtils.startSession(this);
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

            iIsDestroyed = false;

            // The application object holds the in-memory profile that later screens read. Each
            // route that leaves this screen stores the profile there first.
            mGlobalContext = (PicpalApplication) getApplicationContext();
            solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(myThis);
            iUserPreference = new solmeraSharedPreference(myThis, "UserProfile");

            //if the user is registered sends to either home screen or invitation screen
            if (lUserProfile.isiIsRegistered().equals("true")) {
                Logger.d(TAG, "User is registered. Checking registered mean");
                final String lRegisterMean = lUserProfile.getiRegisteredMean();
                if (lRegisterMean != null) {
                    Logger.d(TAG, "lRegistered mean is not null");
                    // "Mobile" means the user registered with a phone number. That user first goes
                    // through RestoreActivity unless the restoration flag is already set. Any
                    // other non-null value is handled as a Facebook registration.
                    if (lRegisterMean.equals("Mobile")) {
                        Logger.d(TAG, "Registered through mobile number");
                        mGlobalContext.setProfileUser(lUserProfile);
                        final boolean isRestoreDone =
                                solmeraGenericUtils.getRestorationFlag(getApplicationContext());
                        if (isRestoreDone) {
                            startHomeScreenActivity();
                        }
                        else {
                            final Intent intent = new Intent(this, RestoreActivity.class);
                            startActivity(intent);
                        }

                        // Calling finish() inside onCreate skips onStart and onResume, so the
                        // video setup in onResume, which needs the join layout's surface view,
                        // does not run on this route.
                        finish();

                    } else {
                        //if the user is registered in FB
                        Logger.d(TAG, "Registered through Facebook");
                        mGlobalContext.setProfileUser(lUserProfile);

                        // The gallery flag chooses between the home screen and the friend
                        // invitation screen. In this class, isAnyFriendPresent and
                        // ImagePathLoaderAsync are the places that can set it.
                        if (iUserPreference.isGalleryShown()) {
                            startHomeScreenActivity();
                        } else {
                            startFriendInvitationActivity();
                        }

                        finish();
                    }
                }
            } else {
                //if the user is not registered,setting all UI  component for JoinActivity
                Logger.d(TAG, "Not registered. Starting registration");

                // Only unregistered users get the join layout. onResume and onClick rely on the
                // views looked up below.
                setContentView(R.layout.activity_join);

                final RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.splash_layout_parent);
                iOverlay = (View)findViewById(R.id.join_overlay);

                // Besides showing the splash, this starts the splash timer and generates iUniqueID
                // for the analytics events that follow.
                showLogo(splashLayout);

                mSurfaceView = (SurfaceView) findViewById(R.id.video_surface);

                iTermText = (TextView) findViewById(R.id.termsTextView); //TermsText
                iMailLogin = (TextView) findViewById(R.id.no_facebook_post_text);//MailText
                iMailLogin.setOnClickListener(this);
                mFacebookButton = (Button) findViewById(R.id.fb_login_button);//Button
                // All three clickable views share this activity as their listener, and onClick
                // tells them apart by view ID.
                mFacebookButton.setOnClickListener(this);
                iTermText.setOnClickListener(this);

                //setting indicator to zero
                setIndicator(0);
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with deactivateApp in onPause, so the Facebook SDK sees each foreground period.
        solmeraFacebookUtils.activateApp(this);

        // A fresh MediaPlayer is made on every resume. The previous one is released here or in
        // surfaceDestroyed.
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(JoinActivity.this);

        Logger.d(TAG,"Preparing MediaPlayer()");
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
        }
        mVideoPlayer = new MediaPlayer();
        // Each time the player reports the video's size, the surface view is resized to keep the
        // video's proportions.
        mVideoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                setFitToFillAspectRatio(mp, width, height);
            }
        });
        // surfaceCreated prepares the player synchronously, and this listener then starts
        // playback.
        mVideoPlayer.setOnPreparedListener(this);
        // A surface that survived the pause gets no new surfaceCreated callback.
        surfaceCreated(mSurfaceHolder);

        Logger.d(TAG, "Enabling facebook install tracker");
    }



    @Override
    protected void onPause() {
        super.onPause();

        solmeraFacebookUtils.deactivateApp(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG,"Surface created");
        final Surface surface = holder.getSurface();
        // The video is set up only when the surface exists and is valid. If it is not valid yet,
        // the system's own surfaceCreated callback arrives once it is.
        if(surface != null && !surface.isValid()==false) {
            // Posted to the main looper so the player is configured after the current callback
            // returns. prepare() blocks until the bundled video is ready, and the onPrepared
            // listener then starts it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        // Set the path of video
                        final Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_main);
                        Logger.d(TAG, "path of video is " + path.toString());
                        mVideoPlayer.setDisplay(mSurfaceHolder);
                        mVideoPlayer.setDataSource(JoinActivity.this, path);
                        mVideoPlayer.prepare();
                        // Looping is switched on after preparing, so the background video repeats
                        // until the player is released.
                        mVideoPlayer.setLooping(true);
                    } catch (IllegalArgumentException e) {
                        // Any failure here leaves the join screen without video but still usable.
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(TAG,"Surface changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG,"Surface destroyed");
        // Detaches the display and releases the player on the main thread. The field still refers
        // to the released object afterwards; onResume replaces it with a fresh player.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (mVideoPlayer != null) {
                        mVideoPlayer.setDisplay(null);
                        mVideoPlayer.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    @Override
    public void onClick(View v) {

        // Dispatches on view ID. The overlay also uses this listener and lands in the default
        // branch.
        switch (v.getId()) {

            case R.id.fb_login_button:
                /*
                 * This will handle the registration using Facebook
                 * through the solmeraFacebookUtils class which uses Facebook SDK API
                 */

                disableClickForView(mFacebookButton, 500);

                // Common analytics parameters, plus this attempt's uuid and the splash duration,
                // go to Flurry as a timed event and to Adjust as a JSON array.
                HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                lParams.put("uuid", myThis.iUniqueID);

                String lDuration = "-1";
                try {
                    // Duration in whole seconds. For example, a splash started at 1,000,000 s and
                    // a click at 1,000,012 s gives "12". "-1" remains only if this computation
                    // throws.
                    lDuration = String.valueOf(System.currentTimeMillis() / 1000 - myThis.iTimeSplashScreenStarted);
                } catch (Exception e) {

                }
                lParams.put("dur", lDuration);
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Splash screen Ended", lParams, true);
                JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Splash screen Ended"), lEventArray);

                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":FacebookLogin Clicked");
                // A second event marks the click itself; the Adjust copy of it carries no
                // parameters.
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FacebookLogin Clicked"), null);

                Logger.d(TAG, "Facebook button is called");
                // Login starts only when the helper reports no current login. If a login already
                // exists, the click records the events above and does nothing more.
                if (iFacebookUtil != null && !iFacebookUtil.isLoggedIn()) {
                    iFacebookUtil.prepareForLogin(this, new solmeraFacebookUtils.LoginListener() {
                        @Override
                        public void onLoginComplete(final String aError) {

                            Logger.d(TAG, "onLoginComplete is called");
                            // A null error means the login succeeded. The Facebook profile is then
                            // read through the same helper before registration starts.
                            if (aError == null) {

                                Logger.d(TAG, "Login success");

                                HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                                lParams.put("uuid", myThis.iUniqueID);
                                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":FacebookLogin Success", lParams);
                                JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                                Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FacebookLogin Success"), lEventArray);

                                iFacebookUtil.readProfile(new solmeraFacebookUtils.ProfileListener() {
                                    @Override
                                    public void onProfileReadComplete(String aError, String aProfile) {
                                        if (aError == null) {

                                            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":FacebookProfile Read Success");
                                            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FacebookProfile Read Success"), null);

                                            if (aProfile != null) {
                                                Logger.d(TAG,
                                                        "onProfileReadComplete Successfully with aProfile " + aProfile);

                                                // If the device is offline once the profile has been
                                                // read, a toast is posted to the main thread and
                                                // this flow stops. The button is enabled again after
                                                // its 500 ms lock.
                                                if (!solmeraNetworkUtils.checkInternetConnection(JoinActivity.this)) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        public void run() {
                                                            solmeraNetworkUtils.showNoInternetToast(JoinActivity.this);
                                                        }
                                                    });
                                                } else {

                                                    try {
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            public void run() {
                                                                synchronized (iIsDestroyed) {
                                                                    if (!iIsDestroyed) {
                                                                    }
                                                                }
                                                            }
                                                        });
                                                        Logger.d(
                                                                TAG,
                                                                "aProfile is "
                                                                        + aProfile);

                                                        // After one second, the SDK's current profile is
                                                        // read into iProfile. registerFacebook and the
                                                        // success listener take the name, ID and picture URI
                                                        // from that field.
                                                        new Handler().postDelayed(
                                                                new Runnable() {
                                                                    public void run() {

                                                                        iProfile = iFacebookUtil.currentProfile();

                                                                        // With no current profile, a processing error is
                                                                        // shown unless the activity is destroyed. The helper
                                                                        // logs out in either case, so the next click passes
                                                                        // the login check in onClick and starts a fresh
                                                                        // login.
                                                                        if (iProfile == null) {

                                                                            Logger.d(TAG,
                                                                                    "lCurrent profile is null");
                                                                            new Handler(Looper.getMainLooper())
                                                                                    .post(new Runnable() {
                                                                                        public void run() {
                                                                                            synchronized (iIsDestroyed) {
                                                                                                if (!iIsDestroyed) {
                                                                                                    Toast.makeText(
                                                                                                            getApplicationContext(),
                                                                                                            R.string.error_while_processing,
                                                                                                            Toast.LENGTH_SHORT)
                                                                                                            .show();
                                                                                                }
                                                                                                iFacebookUtil
                                                                                                        .logout();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        } else {
                                                                            Logger.d(TAG,
                                                                                    "Got profile. Registering");
                                                                            // The animation helper gets the button's height as
                                                                            // its width target. The text is cleared when the 500
                                                                            // ms change starts, and when it ends the background
                                                                            // becomes the spinner drawable.
                                                                            Animation lAnim = solmeraAnimationUtils.createChangeWidthAnimation(mFacebookButton, mFacebookButton.getHeight());
                                                                            lAnim.setDuration(500);
                                                                            lAnim.setAnimationListener(new Animation.AnimationListener() {
                                                                                @Override
                                                                                public void onAnimationStart(Animation animation) {
                                                                                    mFacebookButton.setText("");
                                                                                }

                                                                                @Override
                                                                                public void onAnimationEnd(Animation animation) {
                                                                                    Drawable drawable = getResources().getDrawable(R.drawable.spinner_circle);
                                                                                    mFacebookButton.setBackground(drawable);

                                                                                    // Spins from 360 to 0 degrees around the button's
                                                                                    // centre, one full turn per second, with a linear
                                                                                    // speed and no repeat limit.
                                                                                    Animation lRotateAnimation = new RotateAnimation(360f, 0f, mFacebookButton.getWidth() / 2, mFacebookButton.getHeight() / 2);
                                                                                    lRotateAnimation.setInterpolator(new LinearInterpolator());
                                                                                    lRotateAnimation.setDuration(1000);
                                                                                    lRotateAnimation.setRepeatCount(Animation.INFINITE);
                                                                                    mFacebookButton.setAnimation(lRotateAnimation);
                                                                                }

                                                                                @Override
                                                                                public void onAnimationRepeat(Animation animation) {

                                                                                }
                                                                            });
                                                                            mFacebookButton.startAnimation(lAnim);
                                                                            // Registration starts at once, in parallel with the
                                                                            // animation, not after the animation ends.
                                                                            registerFacebook();
                                                                        }
                                                                    }
                                                                }, 1000);

                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }

                                        } else {

                                            // The profile could not be read. The failure is
                                            // recorded, the user is told the server could not be
                                            // reached, and the helper logs out so a later click
                                            // logs in again.
                                            HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                                            lParams.put("uuid", myThis.iUniqueID);
                                            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":FacebookProfile Read Failed", lParams);
                                            JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                                            Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                                            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FacebookProfile Read Failed"), lEventArray);

                                            Logger.e(TAG, "Error in Facebook " + aError);
                                            Toast.makeText(
                                                    JoinActivity.this, R.string.unable_to_reach_server, Toast.LENGTH_SHORT)
                                                    .show();
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    iFacebookUtil.logout();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {

                                Logger.e(TAG, "Login failed");

                                // A cancelled login stays silent. Any other error records a
                                // failure event and shows a toast.
                                if (!aError.equals("Cancelled")) {
                                    HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                                    lParams.put("uuid", myThis.iUniqueID);
                                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":FacebookLogin Failed", lParams);
                                    JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                                    Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FacebookLogin Failed"), lEventArray);

                                    Toast.makeText(JoinActivity.this,
                                            R.string.failed_to_login,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    // Releases the current player and installs a new, unprepared
                                    // one with the same prepared listener. It gets a display and a
                                    // data source only when surfaceCreated runs again.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            try {
                                                if (mVideoPlayer != null) {
                                                    mVideoPlayer.setDisplay(null);
                                                    mVideoPlayer.release();
                                                }
                                                mVideoPlayer = new MediaPlayer();
                                                mVideoPlayer.setOnPreparedListener(JoinActivity.this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                break;

            case R.id.no_facebook_post_text:
                /**
                 * Once the user clicks mailLogin button, this will send the users to mail registration screen
                 *
                 */

                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":EMail Registration Clicked");
                // The email route only records the click and opens MailLoginActivity; the join
                // screen stays underneath.
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":EMail Registration Clicked"), null);

                startMailLoginActivity();

                break;





            case R.id.termsTextView: //Once the user clicks this, it will open the terms and conditions link
                Logger.d(TAG,"terms and condition button clicked. Starting TnC activity");

                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":TnC Clicked");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":TnC Clicked"), null);

                // The terms URL defined in TnCActivity is opened in an external browser app, not
                // inside TnCActivity.
                openLinkInExternalBrowser(TnCActivity.term_url);

                break;

            default:

                break;
        }
    }


    private void startTnCActivity() {

        final Intent tncActivityIntent = new Intent(this,TnCActivity.class);
        startActivity(tncActivityIntent);

    }

    /**
     * Unlike the other start helpers, this one also finishes the join screen, so pressing back
     * will not return here.
     */
    private void startLoginActivity()
    {
        final Intent loginActivityIntent = new Intent(this,LoginActivity.class);
        startActivity(loginActivityIntent);
        finish();

    }

    private void startMailLoginActivity(){

        final Intent mailLoginActivityIntent = new Intent(this,MailLoginActivity.class);
        // The join screen is not finished, so pressing back in the mail login returns here.
        startActivity(mailLoginActivityIntent);
    }




    private void setIndicator(int position) {
    }

    /**
     * Updating active indicator
     * @param view the indicator view
     */
    private void ActivateView(View view){
        // Recolours the indicator's existing shape to the app's teal. The view's background must
        // be a GradientDrawable, or the cast throws ClassCastException.
        GradientDrawable bgShape = (GradientDrawable) view.getBackground();
        bgShape.setColor(getResources().getColor(R.color.app_teal_color));
    }

    /**
     * Deactivating the apperance of inactive indicators
     * @param view the indicator view
     */
    private void DeactivateView(View view){
        GradientDrawable bgShape = (GradientDrawable) view.getBackground();
        // Same cast requirement as ActivateView. This resets an inactive indicator to white.
        bgShape.setColor(Color.WHITE);
    }


    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // A page change is only forwarded to setIndicator.
        setIndicator(position);
    }

    private void showLogo(final RelativeLayout splashLayout) {
        HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
        // Each call starts a new join attempt: a fresh uuid, the splash start time in seconds, and
        // a timed "Splash screen Started" event. The Facebook click later pairs it with an "Ended"
        // event that carries the duration.
        myThis.iUniqueID = solmeraHuddleUtils.generatePicpalID();
        lParams.put("uuid", myThis.iUniqueID);
        myThis.iTimeSplashScreenStarted = System.currentTimeMillis()/1000;
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Splash screen Started", lParams, true);
        JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
        Logger.d(TAG, "lEventArray: " + lEventArray.toString());
        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Splash screen Started"), lEventArray);


        Logger.d(TAG, "Hiding actionbar and showing splash");
        // The splash layer covers the join screen for LoginActivity.SPLASH_DELAY milliseconds. It
        // then becomes INVISIBLE, which hides it but keeps its layout space.
        splashLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Logger.d(TAG,"delaying");
                splashLayout.setVisibility(View.INVISIBLE);
            }
        }, LoginActivity.SPLASH_DELAY);
    }

    private void playVideo(){
        try {
            // start() throws IllegalStateException on a released or unprepared player. Every
            // exception is printed here, and playback simply does not begin.
            mVideoPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    private void startInvitationListActivity() {

        // Opens the same screen as startFriendInvitationActivity. Neither helper finishes this
        // activity; callers do that themselves.
        final Intent lInvitationIntent = new Intent(this,FriendsInvitationActivity.class);
        startActivity(lInvitationIntent);
    }


    private void startHomeScreenActivity() {

        final Intent homescreenIntent = new Intent(this,HomeScreenActivity.class);
        startActivity(homescreenIntent);
    }



    private void startFriendInvitationActivity() {
        final Intent lFriendInvitationIntent = new Intent(this,FriendsInvitationActivity.class);
        startActivity(lFriendInvitationIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to the Facebook helper so it can complete the login started in
        // onClick. iFacebookUtil is set only on the task-root path of onCreate.
        iFacebookUtil.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Set under the same lock that the posted runnables use before they show a toast or touch
        // dialogs.
        synchronized(iIsDestroyed) {
            iIsDestroyed = true;
        }

        try {
            // Balances registerBroadcastReceiver in onCreate. Any exception from unregistering is
            // ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(iMessageReceiver);
        }catch (Exception e){}

        if (iProgress != null && iProgress.isShowing()) {

            iProgress.dismiss();
        }

        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        // Ends the analytics session that onCreate started.
        solmeraFlurryUtils.endSession(this);
    }


    private void startHomeScreenActivity(final Profile aProfile) {

        // Stores the Facebook names and a 200 by 200 picture URI in the "UserFacebookData"
        // preferences, then opens ProfilePhotoCreateActivity and finishes. It does nothing but log
        // when the profile is null.
        Logger.d(TAG, "startProfileActivity called");
        if (aProfile == null) {

            Logger.e(TAG,
                    "aProfile is null. Cannot start activity");
        } else {

            Logger.d(TAG, "Getting information to pass");
            final String lFBName = aProfile.getName();
            final String lFBFirstName = aProfile.getFirstName();
            final String lFBLastName = aProfile.getLastName();
            final Uri lProfileUri = aProfile.getProfilePictureUri(200, 200);


            Logger.d(TAG, "lFBName is " + lFBName);
            Logger.d(TAG, "lFBFirstName is " + lFBFirstName);
            Logger.d(TAG, "lFBLastName is " + lFBLastName);

            final Intent lProfileActivityIntent = new Intent(
                    this,
                    ProfilePhotoCreateActivity.class);

            final SharedPreferences lUserPreferences = getSharedPreferences("UserFacebookData", MODE_PRIVATE);
            final SharedPreferences.Editor lUserPrefereceEditor = lUserPreferences.edit();
            lUserPrefereceEditor.putString("FBName", lFBName);
            lUserPrefereceEditor.putString("FBFirstName", lFBFirstName);
            lUserPrefereceEditor.putString("FBLastName", lFBLastName);
            // The picture URI is optional; when it is missing, that key is left unwritten.
            if (lProfileUri != null) {
                final String lProfileUriString = lProfileUri.toString();
                Logger.d(TAG, "lProfileUri is " + lProfileUriString);
                lUserPrefereceEditor.putString("FBProfileImageUri",
                        lProfileUriString);
            }
            Logger.d(TAG,
                    "Saving Facebook data in sharedPreference");
            // commit() writes synchronously, so the activity started next can read the values
            // immediately.
            lUserPrefereceEditor.commit();
            startActivity(lProfileActivityIntent);
            finish();
        }
    }


    /**
     * Sends the Facebook identity to the register endpoint as a form POST. The listeners from
     * createMyReqSuccessListener and createMyReqErrorListener carry the flow on from there. With
     * no iProfile, it only shows a failure toast.
     */
    private void registerFacebook() {

        Logger.d(TAG, "registerFacebook ++");
        if (iProfile == null) {

            Logger.e(TAG, "aProfile is null. Cannot register. Returning");
            Toast.makeText(
                    this,
                    R.string.failed_to_register,
                    Toast.LENGTH_SHORT)
                    .show();
        } else {

            // Blocks taps on the rest of the screen until a response or an error listener hides it
            // again.
            iOverlay.setVisibility(View.VISIBLE);
            iOverlay.setOnClickListener(this);

           final String lUserID = iProfile.getId();
            final String lAccessToken = iFacebookUtil.getAccessToken();
            final String lDisplayName = iProfile.getName();
            final String lFirstName = iProfile.getFirstName();
            final String lLastName = iProfile.getLastName();
            HashMap<String, String> lProfileRegisterMap = new HashMap<>();
            lProfileRegisterMap.put("DisplayName", lDisplayName);
            // In this analytics map, "UserName" is the first and last name joined by a space. It
            // differs from the dotted username sent to the server.
            lProfileRegisterMap.put("UserName", lFirstName + " " + lLastName);
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":FacebookProfile Begin register", lProfileRegisterMap);

            JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lProfileRegisterMap);
            Logger.d(TAG, "lEventArray: " + lEventArray.toString());
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FacebookLogin Failed"), lEventArray);

            // The username rule needs a non-empty last name: first Sam, last Reed gives
            // "reed.sam". Otherwise iUserName keeps whatever value it already had.
            if (lLastName != null && lLastName.isEmpty() == false) {
                Logger.d(TAG, "lFirstName: " + lFirstName + " lLastName: " + lLastName + " creating username");
                iUserName = lLastName.toLowerCase() + "." + lFirstName.toLowerCase();
                Logger.d(TAG, "username: " + iUserName);
            }

            if (solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {

                Logger.d(TAG, "Internet connection is present. Sending info to server");

                Logger.d(TAG, "UserID is " + lUserID + " lDisplayName: " + lDisplayName + " iUserName: " + iUserName);
                final RequestQueue lQueue = solmeraVolleySingleton
                        .getInstance(getApplicationContext()).getRequestQueue();
                Logger.d(TAG, "Just forming a request");
                // Volley delivers the response body as a string, and by default it does so on the
                // main thread, where the listeners update views.
                final StringRequest lRegisterRequest = new StringRequest(
                        Request.Method.POST,
                        FeedConfig.getRegisterFacebookUrl(),
                        createMyReqSuccessListener(),
                        createMyReqErrorListener()) {

                    @Override
                    public Map<String, String> getParams()
                            throws AuthFailureError {

                        // Volley calls getParams while building the POST body, after the request
                        // has been queued. The values are captured from the final locals above.
                        // Spaces are removed from the OS version and the model, so "Pixel 4"
                        // becomes "Pixel4".
                        final Rect lScreenRes = solmeraImageUtils.getScreenRect(JoinActivity.this);
                        String lBuild = Build.VERSION.RELEASE;
                        if (null != lBuild) {
                            lBuild = lBuild.replace(" ", "");
                        }
                        String lModel = Build.MODEL;

                        if (null != lModel) {
                            lModel = lModel.replace(" ", "");
                        }

                        final Map<String, String> params = new HashMap<>();
                        params.put("user_id", lUserID);
                        params.put("access_token",lAccessToken);
                        params.put("display_name", lDisplayName);
                        params.put("username", iUserName);
                        params.put("OSVersion", lBuild);
                        params.put("deviceModel", lModel);
                        params.put("platform", "Android");

                        // The resolution is sent only when the screen size is known, for example
                        // "1080,1920".
                        if (lScreenRes != null) {
                            params.put("resolution", lScreenRes.width() + "," + lScreenRes.height());
                        }

                        return params;
                    }
                };
                Logger.d(TAG, "Adding the request to Verifyqueue");
                // A 20 s timeout, one retry and a multiplier of 1.0. Volley grows the timeout by
                // the timeout times the multiplier, so the retry waits 40 s.
                lRegisterRequest
                        .setRetryPolicy(new DefaultRetryPolicy(
                                20000,
                                1,
                                1.0f));
                lQueue.add(lRegisterRequest);

            } else {
                // Offline, nothing is sent and only a toast is shown.
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
            Logger.d(TAG, "registerFacebook --");
        }
    }

    /**
     * Listener when server reply with a successful message
     */

    public Response.Listener<String> createMyReqSuccessListener() {

        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {

                Logger.d(TAG,
                        "Response from server received");
                // The overlay is hidden first, so the screen responds to taps again whatever the
                // outcome.
                iOverlay.setVisibility(View.GONE);
                iOverlay.setOnClickListener(null);

                // A null body counts as a failure. iIsImageSent is still set, so checkAndClose
                // moves on to the invitation screen.
                if (response == null) {
                    HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                    lParams.put("uuid", myThis.iUniqueID);
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Register failed : No data from server", lParams);
                    JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                    Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Register failed : No data from server"), lEventArray);

                    Logger.e(TAG, "response is null");
                    Toast.makeText(getApplicationContext(), R.string.error_while_processing,
                            Toast.LENGTH_SHORT).show();


                    iIsImageSent=true;
                    Logger.e(TAG,"Error from server while registering. calling checkandclose");
                    checkAndClose();

                } else {

                    HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                    lParams.put("uuid", myThis.iUniqueID);
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Register success", lParams);
                    JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                    Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Register success"), lEventArray);

                    // Tells the Facebook helper that registration has finished, before the
                    // response is parsed.
                    solmeraFacebookUtils.registrationComplete(myThis);
                    Logger.d(TAG, "Parsing response");
                    try {
                        // The body must contain a result object holding an access token and a
                        // refresh token. A missing key throws JSONException and takes the catch
                        // below. The username is optional; optString returns an empty string when
                        // it is absent.
                        final JSONObject lResponseJSONObject = new JSONObject(response);
                        final JSONObject lResultJSONObject = lResponseJSONObject.getJSONObject(HuddleJSONInfo.KEY_SERVER_RESULT);
                        final String lAccessToken = lResultJSONObject
                                .getString(HuddleJSONInfo.KEY_REGISTER_ACCESS_TOKEN);
                        final String lRefreshToken = lResultJSONObject
                                .getString(HuddleJSONInfo.KEY_REGISTER_REFRESH_TOKEN);
                        final String lUserName = lResultJSONObject.optString("iUsername");

                        Logger.d(TAG,
                                "UserID: " + iProfile.getId() + " lUserName is " + lUserName);

                        Logger.d(TAG,
                                "Saving in sharedpreference");

                        // The Facebook ID is stored both as the user ID and as the phone number.
                        // Setting the means to "Facebook" with registered "true" sends the next
                        // launch down the Facebook route in onCreate.
                        final solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(myThis);
                        lUserProfile.setName(iProfile.getName());
                        lUserProfile.setiRegisteredMean("Facebook");
                        lUserProfile.setiIsRegistered("true");
                        lUserProfile.setAccessToken(lAccessToken);
                        lUserProfile.setRefreshToken(lRefreshToken);
                        lUserProfile.setmUserID(iProfile.getId());
                        lUserProfile.setPhoneNumber(iProfile.getId());
                        lUserProfile.setmUserName(lUserName);
                        lUserProfile.save(myThis);

                        final Branch branch = Branch.getInstance(getApplicationContext());
                        // Ties the Branch session to the Facebook ID, so later Branch events
                        // belong to this user.
                        branch.setIdentity(iProfile.getId());

                        Logger.d(TAG, "Updating user info in application level");
                        mGlobalContext.setProfileUser(lUserProfile);

                        // The picture is requested at 300 dp square, for example 600 by 600 pixels
                        // at a density of 2.0. ImageDownloadAsync later crops it and reduces it to
                        // 200 by 200.
                        final Uri imageUri = iProfile.getProfilePictureUri(
                                (int) solmeraGenericUtils.convertDpToPixel(300.0f, JoinActivity.this),
                                (int) solmeraGenericUtils.convertDpToPixel(300.0f, JoinActivity.this));
                        if (imageUri != null && !imageUri.toString().isEmpty()) {
                            Logger.d(TAG, "imageUri is not null. photo image data is " + imageUri.toString());
                            new ImageDownloadAsync().execute(imageUri.toString());

                        } else {
                            // With no picture URI, the stored image ID and path are cleared in
                            // both the stored and the in-memory profile, and the flow moves on.
                            Toast.makeText(JoinActivity.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
                            Logger.d(TAG, "Saving in shared preference about default pic");
                            lUserProfile.setProfileImageID("");
                            lUserProfile.setProfilePic("");
                            lUserProfile.save(myThis);

                            Logger.d(TAG, "Saving in global context");
                            mGlobalContext.getProfileUser().setProfilePic("");

                            iIsImageSent = true;
                            Logger.e(TAG,"Imageuri from Facebook has error. calling checkandclose");
                            checkAndClose();
                            solmeraPicpalEngine.getInstance(JoinActivity.this).checkAndBecomeFriend(null);
                        }
                    } catch (JSONException aJsonException) {

                        // Malformed JSON also marks the image step done, so the user still reaches
                        // the invitation screen.
                        Logger.e(TAG, "Exception while parsing");
                        aJsonException.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.error_while_processing,
                                Toast.LENGTH_SHORT).show();
                        iIsImageSent = true;
                        Logger.e(TAG,"JSONException while Parsing register response. calling checkandclose");
                        checkAndClose();
                    }
                }
            }
        };
    }

    /**
     * Listener when server reply with an unsuccessful message
     */

    public Response.ErrorListener createMyReqErrorListener() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The overlay is released as on success. Nothing here calls checkAndClose, so the
                // join screen stays and the user can try again.
                iOverlay.setVisibility(View.GONE);
                iOverlay.setOnClickListener(null);

                HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
                lParams.put("uuid", myThis.iUniqueID);
                // A Volley error may carry no message; "Unknown error" is sent in its place.
                lParams.put("error",error.getMessage() == null ? "Unknown error" : error.getMessage());
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Register failed with error", lParams);
                JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
                Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Register failed with error"), lEventArray);


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (iIsDestroyed) {
                            if (!iIsDestroyed) {
                                if (iProgress != null && iProgress.isShowing()) {
                                    iProgress.dismiss();
                                }
                            }

                        }
                    }
                });
                Logger.d(TAG, error.toString());
                Logger.d(TAG,"Response with Error");
                Toast.makeText(getApplicationContext(),
                        R.string.unable_to_reach_server, Toast.LENGTH_SHORT)
                        .show();
            }
        };
    }

    /**
     * Called when the video is prepared; starts playing it
     */
    @Override
    public void onPrepared(final MediaPlayer mp) {

        Logger.d(TAG,"onPrepared()++");

        // Playback starts from a posted task on the main looper rather than inside the player
        // callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                playVideo();
            }});

        Logger.d(TAG,"onPrepared()--");
    }

    /**
     * This function is used to upload image to server
     * @param aProfileBitmap the profile bitmap to upload
     */
    private void updateImageToServer(final Bitmap aProfileBitmap) {
        // Two server steps: first the bitmap is uploaded to get an image ID, then that ID is sent
        // with the user's name and user ID. Only after both succeed is the bitmap written to
        // internal storage.
        Logger.i(TAG, "updateImageToServer called");

        if(aProfileBitmap!=null)
        {
            Logger.d(TAG,"aProfileBitmap is not null. Uploading to server");
            mImageUploader = new ImageUploader(this,true); //ImageUploader calling
            mImageUploader.uploadProfileImage(aProfileBitmap);//calling uploadProfileImage fuction in ImageUploader to store image in server
            mImageUploader.setListener(new ImageUploader.serverResponseListener() {
                @Override
                public void onSuccess(String aUploadedImageId) {

                    Logger.d(TAG,"Image Update success");
                    ContactManager profileManager = new ContactManager(getApplicationContext());
                    final solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(myThis);
                    // The new image ID goes into both the stored profile and the in-memory profile
                    // that other screens read.
                    lUserProfile.setProfileImageID(aUploadedImageId);
                    lUserProfile.save(myThis);
                    ((PicpalApplication) getApplicationContext()).getProfileUser().setProfileImageID(aUploadedImageId);
                    // An empty stored name is sent as null.
                    profileManager.uploadProfileImageIDToServer(aUploadedImageId,lUserProfile.getName().isEmpty() ? null : lUserProfile.getName(),lUserProfile.getmUserID());
                    profileManager.setListener(new ContactManager.ServerResponseListener() {
                        @Override
                        public void onSuccess() {
                            Logger.i(TAG, "Image ID uploaded Successfully. Saving to memory");
                            // The local copy is saved only once the server has the ID. Its file
                            // path then becomes the profile picture in the in-memory profile,
                            // which is also saved.
                            String lImagePath = solmeraFileUtils.saveToInternalStorage(JoinActivity.this,aProfileBitmap);
                            if(lImagePath != null){
                                Logger.d(TAG,"Saving image Profile user. Image path is " + lImagePath);
                                final solmeraProfile lUserProfile = ((PicpalApplication) getApplicationContext()).getProfileUser();
                                lUserProfile.setProfilePic(lImagePath);
                                Logger.d(TAG, "Saving in shared preference");
                                lUserProfile.setProfilePic(lImagePath);
                                lUserProfile.save(myThis);
                                iIsImageSent = true;


                                // The pixel memory is freed right away with recycle, instead of
                                // waiting for garbage collection, before the field is cleared.
                                if(iCroppedImage!=null && iCroppedImage.isRecycled()==false) {
                                    Logger.d(TAG,"Recycling cropped image");
                                    iCroppedImage.recycle();
                                }
                                Logger.e(TAG,"lImagePath is not null. calling checkandclose");
                                checkAndClose();

                                Logger.d(TAG,"Destroying cropped image");
                                iCroppedImage = null;
                            }
                            else {
                                // A failed local save still marks the image step done, frees the
                                // bitmap and moves on.
                                Toast.makeText(JoinActivity.this,R.string.failed_to_store_image,Toast.LENGTH_SHORT).show();

                                iIsImageSent = true;
                                if(iCroppedImage!=null && iCroppedImage.isRecycled()==false) {
                                    Logger.d(TAG,"Recycling cropped image");
                                    iCroppedImage.recycle();
                                }

                                Logger.d(TAG,"Destroying cropped image");
                                iCroppedImage = null;

                                Logger.e(TAG,"lImagePath is null. calling checkandclose");
                                checkAndClose();
                            }
                        }

                        @Override
                        public void onFailure() {
                            // If sending the image ID fails, the user is told and the flow still
                            // moves on to the invitation screen.
                            Logger.e("ImageUploader","Image ID upload failed");
                            showUpdateFailureToast();
                            iIsImageSent = true;
                            Logger.e(TAG,"update image to server failed. calling checkandclose");
                            checkAndClose();
                        }
                    });

                }

                @Override
                public void onFailure() {
                    // An upload failure only shows a toast; iIsImageSent is not set on this path.
                    showUpdateFailureToast();
                }
            });
        }
        else
        {
            // With no bitmap, the image step counts as done right away, so checkAndClose proceeds.
            iIsImageSent = true;
            Logger.e(TAG,"profile bitmap null. calling checkandclose");
            checkAndClose();
            showUpdateFailureToast();
        }
    }

    private void showUpdateFailureToast(){
        Toast.makeText(getApplicationContext(), R.string.failed_update_server, Toast.LENGTH_SHORT).show();
    }


    /**
     * This function is used to update user DisplayName
     */
    private void updateDisplayName(){

        // Sends only the display name, reusing the image-ID call with a null image ID and a null
        // user ID. Both outcomes set iIsDisplayNameSet and call checkAndClose, which still waits
        // on iIsImageSent.
        Logger.d(TAG, "Updating user DisplayName");

        if(solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
            ContactManager updateManager=new ContactManager(this);
            updateManager.uploadProfileImageIDToServer(null, iProfile.getName(), null);
            updateManager.setListener(new ContactManager.ServerResponseListener() {
                @Override
                public void onSuccess() {
                    Logger.d(TAG,"Contact name succesfully updated in server");
                    iIsDisplayNameSet = true;
                    checkAndClose();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(JoinActivity.this,R.string.failed_update_name,Toast.LENGTH_SHORT).show();
                    iIsDisplayNameSet = true;
                    checkAndClose();
                }
            });
        }
        else
            Toast.makeText(this,R.string.no_network,Toast.LENGTH_SHORT).show();
    }

    /**
     * This function is used to Update username and send to server
     *@param aUserProfile represent the Facebook profile of User
     */
    private void updateUsername(final Profile aUserProfile){

        // The parameter is only checked for null; the names and the ID are read from iProfile.
        Logger.d(TAG,"updateUsername called");

        if(aUserProfile==null)
        {
            Logger.e(TAG,"aUserProfile is null. Returing");
        }
        else
        {
            Logger.d(TAG,"Uploading username to server");
            Logger.d(TAG,"getting username");
            final String lFirstName = iProfile.getFirstName();
            final String lLastName = iProfile.getLastName();
            if (lLastName!= null && (lLastName.isEmpty() == false)) {
                Logger.d(TAG,
                        "lFirstName: " + lFirstName + " lLastName: " + lLastName
                                + " creating username");
                // With a last name, the username is last and first name in lowercase, joined by a
                // dot, for example "reed.sam".
                iUserName = lLastName.toLowerCase() + "."
                        + lFirstName.toLowerCase();
                Logger.d(TAG,
                        "username: " + iUserName);
            } else {
                Logger.w(TAG,"lLast name not present");
                // Without a last name, it is the lowercase first name plus the last four
                // characters of the Facebook ID, for example Sam with ID 123456789 gives
                // "sam6789".
                final String lUserID = iProfile.getId();
                iUserName = lFirstName.toLowerCase()
                        + lUserID.substring(lUserID.length() - 4);
                Logger.d(TAG,
                        "username " + iUserName);
            }
            // Offline, no username is sent, and only a toast appears.
            if (solmeraNetworkUtils.checkInternetConnection(this)) {

                sendUsernameToServer(iProfile.getId(), iUserName);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * This function is used to send Username to the server. On success the username is saved
     * in the user profile, on error it is retried with a random number appended
     *@param aUserID represent the UserID of user
     *@param aUsername represent the username of User
     */
    private void sendUsernameToServer(final String aUserID, final String aUsername) {

        Logger.d(TAG,"sendUsernametoserver called");
        // With a null ID or name, nothing is sent and no listener is registered.
        if (aUserID == null || aUsername == null)
            Logger.e(TAG,
                    "Either aUserID or aUsername is null. Cannot send to server");
        else {
            Logger.d(TAG,
                    "sending username to server with user name "
                            + aUsername);
            // Each attempt gets a new ContactManager, so each retry has its own listener.
            final ContactManager lContactManager = new ContactManager(this);
            lContactManager.uploadProfileUsenameToServer(aUserID, aUsername);
            lContactManager.setUserNameListener(new ContactManager.ServerUserNameListener() {

                @Override
                public void serverResponse(final String aError,
                                           final String aResponse) {
                    Logger.d(TAG, "server response from username called");
                    if (aError == null) {
                        Logger.d(TAG, "Username updated successfully");
                        // A success with a null response body saves nothing and does not call
                        // checkAndClose.
                        if (aResponse != null) {
                            Logger.d(TAG,
                                    "server response is "
                                            + aResponse
                                            + ". saving username in shared preference");
                            final solmeraProfile lUserProfile = solmeraProfile
                                    .getCurrentProfile(myThis);
                            // The name saved is the one this attempt sent, which may carry a retry
                            // suffix.
                            lUserProfile.setmUserName(aUsername);
                            lUserProfile.save(myThis);

                            Logger.d(TAG, "Storing in user profile");

                            iIsUserNameSet = true;
                            Logger.e(TAG,"sendusername to server error. calling checkandclose");
                            checkAndClose();
                        }
                    } else {

                        Logger.e(TAG,
                                "error from server. " + aError + " .Trying with other name");
                        // On any error, the request is retried with iUserName plus a random number
                        // from 0 to 99,999,999, for example "reed.sam4821". The suffix is added to
                        // iUserName, not to the name just tried, so each retry carries a single
                        // suffix.
                        final Random random = new Random();
                        final String s = iUserName + String.valueOf(random.nextInt(100000000));
                        sendUsernameToServer(aUserID, "" + s);
                    }

                }
            });
        }
    }

    /**
     * Once the profile image has been handled, starts the friend invitation activity and finishes this one
     */

    private void checkAndClose() {
        Logger.d(TAG, "checkAndClose called");
        // The check runs on the main looper, so any callback may call this.
        // iInvitationActivityStarted ensures only the first call that finds iIsImageSent set
        // starts the next screen.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!iInvitationActivityStarted && iIsImageSent) {
                    try{
                        // Dismissing can throw if the dialog's window is already gone; that is
                        // logged and the flow goes on.
                        if(iProgress != null && iProgress.isShowing())
                            iProgress.dismiss();
                    }
                    catch (Exception e){
                        Logger.e(TAG,"Exception while dismissing");
                    }

                    Logger.d(TAG,"all things done. Starting homescreen");
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Starting HomeScreenActivity");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Starting HomeScreenActivity"), null);

                    iInvitationActivityStarted = true;
                    // The screen started here is FriendsInvitationActivity, the same one
                    // startFriendInvitationActivity opens.
                    startInvitationListActivity();
                    finish();
                }
            }
        });
    }



    /**
     * Downloads the Facebook profile picture from the URL passed to execute, crops and shrinks it,
     * and hands it to updateImageToServer. onPostExecute calls checkAndClose only if a step has
     * already set iIsImageSent.
     */
    class ImageDownloadAsync extends
            AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            boolean lIsImageSaved = false;

            // Only the first URL passed to execute is used.
            final String lImageUrl = params[0];
            if (lImageUrl == null) {

                Logger.e(TAG, "lImageUrl is null. Cannot decode");
            } else {

                Logger.d(TAG, "Imagepath is " + lImageUrl);
                try {

                    final URL lImageURL = new URL(lImageUrl);
                    // Runs on the AsyncTask worker thread because the picture is fetched over the
                    // network. If decoding fails, any exception is caught below and iIsImageSent
                    // is set, so onPostExecute moves on.
                    final InputStream lStream = lImageURL
                                    .openConnection()
                                    .getInputStream();
                    final Bitmap lImage;
                    try {
                        lImage = BitmapFactory.decodeStream(lStream);
                    } finally {
                        lStream.close();
                    }

                    // The cropping helper receives the full-size download. The crop is kept in the
                    // field the upload callbacks later recycle.
                    iCroppedImage = solmeraImageUtils.getCroppedBitmap(lImage);
                    Bitmap lScaledBitmap = null;
                    // When either side exceeds 200 pixels the crop is scaled to exactly 200 by
                    // 200; for example 600 by 600 becomes 200 by 200. A 150 by 150 crop is left as
                    // it is.
                    if (iCroppedImage.getHeight() > 200 ||
                            iCroppedImage.getWidth() > 200) {

                        lScaledBitmap = Bitmap.createScaledBitmap(iCroppedImage, 200, 200, true);
                    }
                    // createScaledBitmap can return its source when no scaling is needed, so the
                    // old crop is recycled only when a different bitmap came back.
                    if (lScaledBitmap != null && lScaledBitmap != iCroppedImage) {
                        iCroppedImage.recycle();
                        iCroppedImage = null;

                        iCroppedImage = lScaledBitmap;
                    }

                    Logger.d(TAG, "Sending image to server");
                    if (solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
                        Logger.i(TAG,"Internet present. Uploading image to server");
                        updateImageToServer(iCroppedImage);
                    } else {
                        Logger.i(TAG,"Internet not present. Cannot upload to server");

                        Toast.makeText(JoinActivity.this, R.string.no_network, Toast.LENGTH_SHORT);
                        // Offline, the image step is marked done so onPostExecute moves on without
                        // a picture.
                        iIsImageSent = true;
                        Logger.e(TAG,"ImageDownloadAsync no internet. calling checkandclose");
                    }

                    if (lImage.isRecycled() == false) {

                        Logger.d(TAG, "Recycling lImage");
                        // Frees the full-size download; only the crop in iCroppedImage is kept.
                        lImage.recycle();
                    }

                    Logger.d(TAG, "Destroying lImage");

                } catch (Exception e) {

                    Logger.e(TAG, "Exception while processing");
                    e.printStackTrace();
                    // Any failure in downloading, decoding or cropping marks the image step done,
                    // so onPostExecute still moves on.
                    iIsImageSent = true;
                }
            }
            return lIsImageSaved;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Runs on the main thread. When the upload is still in progress the flag is false
            // here, and the upload callbacks call checkAndClose themselves later.
            if (iIsImageSent == true) {
                checkAndClose();
            }
        }
    }

    /**
     * This function is used to open the link in external browser
     * @param aUrlLink is the URL which needs to be opened in external browser
     */

    private void openLinkInExternalBrowser(String aUrlLink) {
        Logger.d(TAG, "openLinkInExternalBrowser()++");

        // A null or empty URL is only logged.
        if (aUrlLink == null || aUrlLink.isEmpty() == true) {
            Logger.e(TAG, "aUrlLink is either null or empty");
        } else {
            Logger.d(TAG, "Opening link in browser: aUrlLink: " + aUrlLink);
            try {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrlLink));
                // If no installed app can view the URL, ActivityNotFoundException is caught and
                // the click does nothing.
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {

                e.printStackTrace();
            }
        }

        Logger.d(TAG, "openLinkInExternalBrowser()--");
    }

    /**
     * This function will help to disable the clickable option for view
     * @param aView is the view which needs to be disabled
     * @param aDurationInMillis is the duration for which the click needs to be disabled
     */
    private void disableClickForView(View aView, long aDurationInMillis) {

        Logger.d(TAG, "disableClickForView()++");
        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
        } else {
            Logger.d(TAG, "Disabling click for view for duration: " + aDurationInMillis);
            // Stops double taps: the view ignores clicks until the main looper runs the re-enable
            // task. For the Facebook button that is 500 ms later.
            aView.setEnabled(false);
            final View lViewToModify = aView;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    lViewToModify.setEnabled(true);
                }
            }, aDurationInMillis);
        }

        Logger.d(TAG, "disableClickForView()--");
    }

    /**
     * This function set the height and widdth of video according to screen size
     * @param mp is the media player
     * @param videoWidth holds the width of video
     * @param videoHeight holds the height of video
     */

    private void setFitToFillAspectRatio(MediaPlayer mp, int videoWidth, int videoHeight)
    {
        // Landscape video fills the screen width and other video the screen height, using integer
        // arithmetic. On a 1080 by 1920 screen, a 1280 by 720 video gets 1080 by 607 (1080 × 720 /
        // 1280). A 720 by 1280 video gets 1080 by 1920. A square video takes the second branch.
        if (mp != null) {

            final Rect lScreenSize = solmeraImageUtils.getScreenRect(this);
            final Integer screenWidth = lScreenSize.width();
            final Integer screenHeight = lScreenSize.height();

            ViewGroup.LayoutParams videoParams = mSurfaceView.getLayoutParams();

            if (videoWidth > videoHeight) {

                videoParams.width = screenWidth;
                videoParams.height = screenWidth * videoHeight / videoWidth;
            } else {

                videoParams.width = screenHeight * videoWidth / videoHeight;
                videoParams.height = screenHeight;
            }
            mSurfaceView.setLayoutParams(videoParams);
        }
    }


    private boolean isAnyFriendPresent()
    {
        // Reports whether the user has a mutual friend among the loaded Facebook contacts. An
        // earlier gallery flag short-circuits the check.
        Logger.d(TAG, "isAnyFriendPresent()++");

        boolean lIsAnyFriendPresent = false;

        if (iUserPreference.isGalleryShown()) {
            Logger.w(TAG, "Gallery is already shown. No need to check");
            lIsAnyFriendPresent = true;
        } else {
            final ConcurrentHashMap<String, solmeraFacebookContact> lContactsList = ((PicpalApplication) getApplicationContext()).getFacebookContacts();

            if (lContactsList == null || lContactsList.isEmpty()) {
                Logger.d(TAG, "lContactsList is either null or empty");
            } else {
                Logger.d(TAG, "isAnyFriendPresent: Iterating through all contacts for users");
                for (final solmeraFacebookContact lContact : lContactsList.values()) {

                    final String lUserID = lContact.getUserID();
                    Logger.d(TAG, "isAnyFriendPresent: lUserID: " + lUserID);
                    // Only contacts with a user ID of at least four characters and the status
                    // "both" count. One match sets the gallery flag persistently, though the loop
                    // still visits every contact.
                    if (lUserID != null && lUserID.length() >= 4) {

                        final String lStatus = lContact.getUserStatus();
                        Logger.d(TAG, "isAnyFriendPresent: lStatus: " + lStatus);
                        if (lStatus != null && lStatus.equals("both")) {

                            Logger.d(TAG, "isAnyFriendPresent: Picpal friend is present");
                            lIsAnyFriendPresent = true;
                            iUserPreference.setIsGalleryShown(true);
                        }
                    }
                }

                Logger.d(TAG, "isAnyFriendPresent: lIsAnyFriendPresent: " + lIsAnyFriendPresent);
                Logger.d(TAG, "isAnyFriendPresent()--");
            }
        }
        return lIsAnyFriendPresent;
    }

    private void setAdjustListener() {

            Logger.d(TAG, "setAdjustListener()++");
            Logger.d(TAG, "setAdjustListener(): solmeraConfig.getInstance().isProd(): " + solmeraConfig.getInstance().isProd());

            String environment;
            // The config's isProd flag selects the production or the sandbox Adjust environment.
            if (solmeraConfig.getInstance().isProd()) {
                environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            } else {
                environment = AdjustConfig.ENVIRONMENT_SANDBOX;
            }
            Logger.d(TAG, "setAdjustListener: environment: " + environment);

            final AdjustConfig config = new AdjustConfig(this, solmeraParams.adjustAppToken(), environment);

            // Attribution changes are only logged.
            final OnAttributionChangedListener attributionChangedListener = new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(final AdjustAttribution attribution) {
                    Logger.d(TAG, "setAdjustListener: onAttributionChanged: attribution: " + attribution);
                    if (attribution != null) {
                        Logger.d(TAG, "setAdjustListener: onAttributionChanged: attribution.toString(): " + attribution.toString());
                    }
                }
            };
            config.setOnAttributionChangedListener(attributionChangedListener);

            final OnDeeplinkResponseListener deeplinkResponseListener = new OnDeeplinkResponseListener() {
                @Override
                public boolean launchReceivedDeeplink(final Uri deeplink) {
                    Logger.d(TAG, "setAdjustListener: launchReceivedDeeplink: deeplink: " + deeplink);
                    if (deeplink != null) {
                        Logger.d(TAG, "setAdjustListener: launchReceivedDeeplink: deeplink: " + deeplink.toString());
                    }
                    // Returning false tells Adjust not to open the received deep link itself; here
                    // it is only logged.
                    return false;
                }
            };
            config.setOnDeeplinkResponseListener(deeplinkResponseListener);

            // Starts the Adjust SDK with the listeners attached above.
            Adjust.onCreate(config);

        Logger.d(TAG, "setAdjustListener()--");
    }

    /**
     * The function to read the intent data coming from Facebook
     */
    private void setTargetUrlListenerFromFacebook() {
        // Logs the app-link target URL carried by the launching intent, if there is one.
        final Uri lBoundUri = AppLinks.getTargetUrlFromInboundIntent(this,
                getIntent());

        Logger.d(TAG, "lBoundUri: " + lBoundUri);
        if (lBoundUri != null) {
            Logger.d(TAG, "lBoundUri string: " + lBoundUri.toString());
        }

        AppLinkData.createFromActivity(this);

        // The deferred app-link lookup runs asynchronously. Its callback only logs the referrer,
        // the argument and referrer bundles, and the target URI.
        AppLinkData.fetchDeferredAppLinkData(this, "YOUR_FACEBOOK_APP_ID", new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(final AppLinkData appLinkData) {
                Logger.d(TAG, "onDeferredAppLinkDataFetched()++" + appLinkData);
                if (appLinkData != null) {
                    Logger.d(TAG, "appLinkData is not null. Extracting information");
                    final String lReferrer = appLinkData.getRef();
                    final Bundle lArgumentBundle = appLinkData.getArgumentBundle();
                    final Bundle lReferrerBundle = appLinkData.getRefererData();
                    final Uri lTargetUri = appLinkData.getTargetUri();

                    Logger.d(TAG, "onDeferredAppLinkDataFetched(): lReferrer: " + lReferrer + "lArgumentBundle: " + lArgumentBundle + "lReferrerBundle: " + lReferrerBundle + "lTargetUri: " + lTargetUri);
                    if (lTargetUri != null) {
                        Logger.d(TAG, "onDeferredAppLinkDataFetched(): lTargetUri: " + lTargetUri.toString());
                    }
                    if (lArgumentBundle != null) {
                        Logger.d(TAG, "lArgumentBundle: " + lArgumentBundle.toString());
                    }
                    if (lReferrerBundle != null) {
                        Logger.d(TAG, "lReferrerBundle: " + lReferrerBundle.toString());
                    }

                    Logger.d(TAG, "onDeferredAppLinkDataFetched()--");
                }
            }
        });
    }

    /**
     * This function used to initiate the branch session and logs the referring parameters
     * the app was launched with.
     */
    private void initBranchSession() {
        Logger.d(TAG, "testinitBranchSession()++");
        Logger.d(TAG,"testinitBranchSession: Creating branch instance");
        // Starts a Branch session with the launching intent's data and logs the referring
        // parameters the callback receives.
        final Branch branch = Branch.getInstance(getApplicationContext());
        Logger.d(TAG, "testinitBranchSession: initiating branch initSession");
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                Logger.d(TAG, "testinitBranchSession: onInitFinished: referringParams: " + referringParams + " error: " + error);
                if (error == null) {
                    if (referringParams != null) {
                        Logger.d(TAG, "testinitBranchSession: onInitFinished: referringParams: " + referringParams.toString());
                    }

                    // The first referring parameters belong to the link behind the first session.
                    // The user ID and username read from them are only logged.
                    final JSONObject aParams = branch.getFirstReferringParams();
                    Logger.d(TAG, "testinitBranchSession: onInitFinished: aParams: " + aParams);

                    if (aParams != null && aParams.length() > 0) {
                        Logger.d(TAG, "testaParams to string: " + aParams.toString());
                        final String lUserID = aParams.optString("userid");
                        final String lUserName = aParams.optString("username");

                        Logger.d(TAG, "testinitBranchSession: onInitFinished: lUserID: " + lUserID + " lUserName: " + lUserName);
                        if (lUserID == null || lUserID.isEmpty() == true) {
                            Logger.e(TAG, "testinitBranchSession: onInitFinished: lUserId is either null oempty. Return");
                        }
                    } else {
                        Logger.d(TAG, "testinitBranchSession: onInitFinished: aParams is null or emtpry. Starting timer");
                    }
                } else {
                    Logger.d(TAG, "testinitBranchSession: onInitFinished: initBranchSession: onInitFinished: error.getMessage(): " + error.getMessage());
                    Logger.i(TAG, "testinitBranchSession: onInitFinished: " + error.getMessage());
                }
            }
        }, getIntent().getData(), myThis);
        Logger.d(TAG, "testinitBranchSession: initBranchSession()--");
    }

    private void registerBroadcastReceiver() {
        // A local broadcast with the action "InstallReferrer" is delivered only within this app's
        // process.
        final IntentFilter filter = new IntentFilter("InstallReferrer");
        LocalBroadcastManager.getInstance(this).registerReceiver(iMessageReceiver, filter);
    }


    /**
     * When an "InstallReferrer" broadcast carries a non-empty "ReferrerName" extra, shows a
     * one-button dialog saying who invited the user.
     */
    protected BroadcastReceiver iMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Broadcast message received");

            final String action = intent.getAction();

            if (action == null) {
                Logger.e(TAG,"action is null. return");
                return;
            }

            switch (action) {
                case "InstallReferrer":
                    final String lUserName = intent.getStringExtra("ReferrerName");
                    Logger.d(TAG, "lUserName: " + lUserName);
                    if(lUserName != null && lUserName.isEmpty() == false){
                        Logger.d(TAG,"Showing dialog for User referrer: " + lUserName);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                final solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
                                // The message is the referrer's name followed by the invitation
                                // string. The dialog has a single OK option.
                                lDialog.showDialogWithTitleAndOneOption(JoinActivity.this,JoinActivity.this.getResources().getString(R.string.gallery_help_info_one_title),lUserName+" "+JoinActivity.this.getResources().getString(R.string.has_invited_to_picpal),JoinActivity.this.getResources().getString(R.string.ok),false,null);
                            }
                        });
                    } else {
                        Logger.e(TAG, "lUserName is either null or empty. Return");
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Checks the stored picpals and starts either the home screen or the friend invitation screen
     */

    private class ImagePathLoaderAsync extends AsyncTask<Void, Void, Void>
    {
        /**
         * An empty progress dialog is shown while the lists are loaded and dismissed in
         * onPostExecute.
         */
        ProgressDialog progress = null;
        solmeraSharedPreference iPreference=new solmeraSharedPreference(myThis, "UserProfile");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = ProgressDialog.show(JoinActivity.this, "", "");
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Both the wall list and the user's pending list must be non-empty to mark the gallery
            // as shown. If either is null or empty, the earlier flag value stands.
            final List<solmeraPicpal> lCompletedPicpalsList = solmeraPicpal.getWallPicpals();

            final List<solmeraPicpal> lPendingPicpalList  = solmeraPicpal.getAllUserPendingPicpals(solmeraProfile.getCurrentProfile(myThis).getmUserID());

            if(lCompletedPicpalsList!= null && !lCompletedPicpalsList.isEmpty() && lPendingPicpalList!= null && !lPendingPicpalList.isEmpty()) {
                iPreference.setIsGalleryShown(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // Routes like the Facebook branch of onCreate: home screen when the gallery flag is
            // set, friend invitation otherwise. This activity is not finished here.
            if (iPreference.isGalleryShown()) {
                startHomeScreenActivity();
            } else {
                startFriendInvitationActivity();
            }

        }
    }

}
