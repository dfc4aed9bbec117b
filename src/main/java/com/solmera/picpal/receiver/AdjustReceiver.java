/*
 * Handles the install referrer broadcast: each intent is first handed to Adjust's referrer
 * receiver and Branch's InstallListener, then, when a "referrer" extra is present, a Branch
 * session is opened and the referrer is URL-decoded and split on "=" to pull out a user id. That
 * id is stored in the "UserProfile" preferences, logged to Flurry, sent as an Adjust event and
 * followed by the engine's friend check. The Branch session callback can run the same steps
 * through saveUserIDAndBecomeFriend and also broadcast the referrer's name. iContext and
 * iImmediateRetryTimer are instance state shared between onReceive, the Facebook deferred-link
 * helper and the timer start/stop pair.
 */
package com.solmera.picpal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import bolts.AppLinks;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.facebook.applinks.AppLinkData;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.InstallListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdjustReceiver extends BroadcastReceiver
{

    private static final String TAG = "AdjustReceiver";
    /**
     * Prepended to the log messages of the Branch and timer paths.
     */
    private static final String VERSION = "41: ";

    /**
     * Set on every onReceive call and read by setTargetUrlListenerFromFacebook, so that method
     * needs onReceive to have run first on this instance or it works with a null context.
     */
    private Context iContext;

    solmeraFacebookUtils iFacebookUtil;
    /**
     * Created by startTimer, then stopped and cleared by stopRetryTimer; null before the first
     * start and after each stop.
     */
    private solmeraTimer iImmediateRetryTimer;

    @Override
    public void onReceive(Context aContext, Intent intent)
    {
        Logger.d(TAG, "onReceive()++");

        iContext = aContext;

        // A new Adjust receiver is built per broadcast and given the same context and intent; its
        // IllegalArgumentException on a bad referrer is caught so the Branch forwarding and the
        // parsing below still run.
        AdjustReferrerReceiver lAdjustReferrerReceiver = new AdjustReferrerReceiver();
        try
        {
            lAdjustReferrerReceiver.onReceive(aContext, intent);
        }
        catch (IllegalArgumentException e)
        {
            Logger.e(TAG, "Malformed referrer not sent to Adjust");
        }

        // Forward the install intent to Branch.io
        Logger.d(TAG, VERSION + "Sending info to branch io server");
        InstallListener listener = new InstallListener();
        listener.onReceive(aContext, intent);


        String lReferrer = intent.getStringExtra("referrer");
        Uri lData = intent.getData();
        String lDataString = intent.getDataString();
        Bundle lBundle = intent.getExtras();

        // Everything below depends on the "referrer" extra; without it the intent has only been
        // forwarded to Adjust and Branch, and the closing log line is not written.
        if (lReferrer != null)
        {
            Logger.d(TAG, VERSION + "Getting branch info for parsing");
            // The session starts asynchronously, and its callback may later save a user id from
            // Branch's params independently of the "=" parsing done here, so both paths can store
            // an id for the same broadcast.
            initBranchSession(aContext, intent);

            // Stays "malformed" if decoding throws; splitting that string on "=" yields a single
            // token, so reading lToken[3] below throws ArrayIndexOutOfBoundsException, which the
            // final catch logs, and no user id is saved.
            String lValue = "malformed";
            try
            {
                lValue = URLDecoder.decode(lReferrer, "UTF-8");
            }
            catch (UnsupportedEncodingException e1)
            {
            }
            catch (IllegalArgumentException e1)
            {
            }

            Logger.d(TAG, "referrer: " + lValue);
            Logger.d(TAG, "lData: " + lData);
            Logger.d(TAG, "lDataString: " + lDataString);

            if (lData != null)
            {
                Logger.d(TAG, "lData value: " + lData.toString());
            }
            Logger.d(TAG, "lBundle: " + lBundle);

            // The applink bundle values read in this block are only logged; none of them feeds the
            // user id.
            if (lBundle != null)
            {
                Logger.d(TAG, "lBundle is not null. Extracting information");
                Bundle lOtherBundle = lBundle.getBundle("al_applink_data");
                Logger.d(TAG, "lOtherBundle: " + lOtherBundle);

                if (lOtherBundle != null)
                {
                    Logger.d(TAG, "lOtherBundle not null. Extracting information");
                    String lTargetUrl = lOtherBundle.getString("target_url");
                    String lUserAgent = lOtherBundle.getString("user_agent");
                    String lVersion = lOtherBundle.getString("version");

                    Logger.d(TAG, "lTargetUrl: " + lTargetUrl);
                    Logger.d(TAG, "lUserAgent: " + lUserAgent);
                    Logger.d(TAG, "lVersion: " + lVersion);

                    Bundle lOtherExtraBundle = lOtherBundle.getBundle("extras");
                    Logger.d(TAG, "lOtherExtraBundle: " + lOtherExtraBundle);

                    if (lOtherExtraBundle != null)
                    {
                        Logger.d(TAG, "lOtherExtraBundle is not null. Extracting information");
                        String lToken = lOtherExtraBundle.getString("myapp_token");
                        Logger.d(TAG, "lToken: " + lToken);
                    }
                }
            }
            try
            {
                // Example: a decoded referrer "a=b=c=42" splits into ["a", "b", "c", "42"], giving
                // user id "42"; a referrer yielding fewer than four tokens (split drops trailing
                // empty strings, so "a=b=c=" gives three) has no fourth token and lands in the
                // generic catch below.
                String[] lToken = lValue.split("=");
                int i=0;
                for(i=0;i<lToken.length;i++)

                {
                    Logger.d(TAG, "lToken for position: " + i + " : " + lToken[i]);

                }
                // The user id is the fourth token of the decoded referrer
                String lUserIDToken = lToken[3];
                Logger.d(TAG, "lUserIDToken: " + lUserIDToken);
                String lUserID = lUserIDToken;

                Logger.d(TAG, "lUserID: " + lUserID);

                //Save lUserID locally and become frnds with server
                solmeraSharedPreference lPreference = new solmeraSharedPreference(aContext, "UserProfile");
                // The id is stored in the "UserProfile" preferences before the Flurry, Adjust and
                // engine calls that follow, so the engine's friend check at the end of this block
                // runs after the save.
                lPreference.saveUserID(lUserID);

                //Log lUserID in flurry
                HashMap<String, String> lPicaplParams = new HashMap<String, String>();
                lPicaplParams.put("lUserID", lUserID);
                solmeraFlurryUtils.logEvent(getClass().getSimpleName() + ":lUserID", lPicaplParams);

                //Trigger Adjust event
                JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lPicaplParams);
                Logger.d(TAG, "lEventArray: " + lEventArray.toString());
                // The Adjust token is looked up by the ":OnReceive Of Referrer" key, and the event
                // carries the array built from the one-entry map holding the user id.
                String lAdjustToken = solmeraAdjustUtils.getEventToken(":OnReceive Of Referrer");
                solmeraAdjustUtils.addEvent(lAdjustToken, lEventArray);

                //Become Friend
                solmeraPicpalEngine lEngine = solmeraPicpalEngine.getInstance(aContext);
                lEngine.checkAndBecomeFriend(null);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                Logger.e(TAG, "NullPointerException while splitting");
            }
            catch (PatternSyntaxException e)
            {
                e.printStackTrace();
                Logger.e(TAG, "PatternSyntaxException while splitting");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.e(TAG, "Exception while splitting");
            }

            Logger.d(TAG, "onReceive()--");
        }

    }

    /**
     * Initialises the Facebook SDK with iContext, then asks Facebook for deferred app link data;
     * the handler runs when that fetch completes and only logs the ref and target URI. Afterwards
     * it reads a target URL from an Intent built here with no data and logs it.
     */
    private void setTargetUrlListenerFromFacebook()
    {
        iFacebookUtil = new solmeraFacebookUtils();

        iFacebookUtil.initFacebookSDK(iContext);

        AppLinkData.fetchDeferredAppLinkData(iContext,
                new AppLinkData.CompletionHandler()
                {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
                    {
                        // Process app link data
                        Logger.d(TAG, "onDeferredAppLinkDataFetched()++");
                        // A null appLinkData means no deferred link came back, and nothing is
                        // logged past the entry line.
                        if (appLinkData != null)
                        {
                            Logger.d(TAG, "appLinkData is not null. Extracting information");
                            String lReferrer = appLinkData.getRef();

                            Uri lTargetUri = appLinkData.getTargetUri();

                            Logger.d(TAG, "onDeferredAppLinkDataFetched(): lReferrer: " + lReferrer);

                            if (lTargetUri != null)
                            {
                                Logger.d(TAG, "onDeferredAppLinkDataFetched(): lTargetUri: " + lTargetUri.toString());
                            }


                            Logger.d(TAG, "onDeferredAppLinkDataFetched()--");
                        }

                    }
                });


        Intent lIntent = new Intent();
        Uri lBoundUri = AppLinks.getTargetUrlFromInboundIntent(iContext, lIntent);

        Logger.d(TAG, "lBoundUri: " + lBoundUri);

        if (lBoundUri != null)
        {
            Logger.d(TAG, "lBoundUri string: " + lBoundUri.toString());
        }
    }

    /**
     * Polls branch.io every second for the first referring params.
     */
    private void startTimer(final Context aContext)
    {
        Logger.d(TAG, VERSION + "startTimer()++");
        // On each tick the callback re-reads Branch's first referring params; it stops the timer
        // only when those params exist but lack a non-empty "userid", and otherwise lets the timer
        // keep firing.
        iImmediateRetryTimer = new solmeraTimer()
        {
            @Override
            public void onTimerCallback()
            {
                Logger.d(TAG, "onTimerCallback immediate retry timer task called");

                Branch lBranch = Branch.getInstance(aContext.getApplicationContext());
                JSONObject aParams = lBranch.getFirstReferringParams();

                Logger.d(TAG, VERSION + "onTimerCallback aParams: " + aParams);
                if (aParams != null)
                {
                    Logger.d(TAG, VERSION + "onTimerCallback aParams to string: " + aParams.toString());

                    // optString gives "" for a missing key, so the empty check below also covers
                    // an absent "userid".
                    String lUserID = aParams.optString("userid");
                    String lUserName = aParams.optString("username");

                    Logger.d(TAG, VERSION + "onTimerCallback lUserID: " + lUserID + " lUserName: " + lUserName);
                    if (lUserID == null || lUserID.isEmpty())
                    {
                        Logger.e(TAG, VERSION + "onTimerCallback lUserId is either null oempty. Return");
                        stopRetryTimer();
                    }
                }

            }
        };

        Logger.d(TAG, VERSION + "startring retry timer");
        iImmediateRetryTimer.scheduleAtFixedRate(1000, 1000);
        iImmediateRetryTimer.start();
        Logger.d(TAG, VERSION + "startTimer()--");
    }

    /**
     * The null check lets this run when no timer exists or one was already stopped; clearing the
     * field records that no timer is running.
     */
    private void stopRetryTimer()
    {
        Logger.d(TAG, VERSION + "stopRetryTimer()++");
        if (iImmediateRetryTimer != null)
        {
            Logger.d(TAG, VERSION + "iImmediateRetryTimer not nul. Stoppring");
            iImmediateRetryTimer.stop();
            iImmediateRetryTimer = null;
        }
        Logger.d(TAG, VERSION + "stopRetryTimer()--");
    }

    /**
     * Starts a branch.io session and reads the referrer's user id and name from the first referring params.
     */
    private void initBranchSession(final Context aContext, Intent aIntent)
    {
        Logger.d(TAG, VERSION + "initBranchSession()++");
        Logger.d(TAG, VERSION + "initBranchSession: aIntent: " + aIntent);
        // A null intent returns before any Branch call, so no session is started.
        if (aIntent == null)
        {
            Logger.e(TAG, VERSION + "initBranchSession: aIntent is null. Return");
            return;
        }

        Logger.d(TAG, VERSION + "initBranchSession: Creating branch instance");
        final Branch lBranch = Branch.getInstance(aContext.getApplicationContext());

        Logger.d(TAG, VERSION + "initBranchSession: initiating branch initSession");
        // The listener runs once the session finishes; it reads getFirstReferringParams() from the
        // Branch instance, while the referringParams argument is only logged. On error only the
        // message is logged.
        lBranch.initSession(new Branch.BranchReferralInitListener()
        {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error)
            {
                Logger.d(TAG, VERSION + "initBranchSession: onInitFinished: referringParams: " + referringParams + " error: " + error);
                if (error == null)
                {
                    JSONObject aParams = lBranch.getFirstReferringParams();
                    Logger.d(TAG, VERSION + "initBranchSession: onInitFinished: aParams: " + aParams);
                    // An empty JSON object is treated like null: no user id is read and nothing is
                    // saved.
                    if (aParams != null && aParams.length() > 0)
                    {
                        Logger.d(TAG, VERSION + "aParams to string: " + aParams.toString());

                        String lUserID = aParams.optString("userid");
                        String lUserName = aParams.optString("username");

                        Logger.d(TAG, VERSION + "initBranchSession: onInitFinished: lUserID: " + lUserID + " lUserName: " + lUserName);
                        // With a non-empty "userid", the id is stored and reported, then
                        // "username" is broadcast; broadcastReferrerName skips an empty name, so a
                        // missing "username" sends nothing.
                        if (lUserID != null && !lUserID.isEmpty())
                        {
                            Logger.e(TAG, VERSION + "initBranchSession: onInitFinished: lUserId is either null oempty. Return");
                            saveUserIDAndBecomeFriend(aContext, lUserID);
                            broadcastReferrerName(aContext, lUserName);
                            return;
                        }
                    }
                    else
                    {
                        Logger.d(TAG, VERSION + "initBranchSession: onInitFinished: aParams is null or emtpry. Starting timer");
                    }

                }
                else
                {
                    Logger.d(TAG, VERSION + "initBranchSession: onInitFinished: initBranchSession: onInitFinished: error.getMessage(): " + error.getMessage());
                    Logger.i(TAG, VERSION + "initBranchSession: onInitFinished: " + error.getMessage());
                }
            }
        }, aIntent.getData());

        Logger.d(TAG, VERSION + "initBranchSession: initBranchSession()--");
    }


    /**
     * Repeats the store, Flurry, Adjust and friend-check steps of onReceive's parsing path for an
     * id taken from Branch; a null or empty id returns before any of them.
     */
    private void saveUserIDAndBecomeFriend(Context aContext, String aUserID)
    {
        Logger.d(TAG, "saveUserIDAndBecomeFriend()++");
        Logger.d(TAG, "aUserID: " + aUserID);
        if (aUserID == null || aUserID.isEmpty())
        {
            Logger.e(TAG, "aUserID is either null or empty. Return");
            return;
        }

        //Save aUserID locally and become frnds with server
        Logger.d(TAG, "Saving aUserID is in Shared preference aUserID: " + aUserID);
        solmeraSharedPreference lPreference = new solmeraSharedPreference(aContext, "UserProfile");
        lPreference.saveUserID(aUserID);

        //Log aUserID in flurry
        HashMap<String, String> lPicaplParams = new HashMap<String, String>();
        lPicaplParams.put("lUserID", aUserID);
        solmeraFlurryUtils.logEvent(getClass().getSimpleName() + ":lUserID", lPicaplParams);

        //Trigger Adjust event
        JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lPicaplParams);
        Logger.d(TAG, "lEventArray: " + lEventArray.toString());
        // The same event key as in onReceive is used, so ids from both paths are reported as the
        // same Adjust event.
        String lAdjustToken = solmeraAdjustUtils.getEventToken(":OnReceive Of Referrer");
        solmeraAdjustUtils.addEvent(lAdjustToken, lEventArray);

        solmeraPicpalEngine lEngine = solmeraPicpalEngine.getInstance(aContext);
        lEngine.checkAndBecomeFriend(null);

        Logger.d(TAG, "saveUserIDAndBecomeFriend()--");
    }


    /**
     * Sends the referrer's name through solmeraBroadcastUtils.broadcastInstallReferrer; a null or
     * empty name is dropped without a broadcast.
     */
    private void broadcastReferrerName(Context aContext, String aReferrerName)
    {
        Logger.d(TAG, VERSION + "broadcastReferrerName()++");
        Logger.d(TAG, VERSION + "broadcastReferrerName: aReferrerName: " + aReferrerName);

        if (aReferrerName == null || aReferrerName.isEmpty())
        {
            Logger.e(TAG, VERSION + "broadcastReferrerName: aReferrerName is either null or empty. Return");
            return;
        }

        solmeraBroadcastUtils.broadcastInstallReferrer(aContext, aReferrerName);

        Logger.d(TAG, VERSION + "broadcastReferrerName()--");
    }
}
