/*
 * Wraps the Adjust attribution SDK in static calls. InitAdjustSession builds an AdjustConfig for
 * the production or sandbox environment and attaches listeners that only log what Adjust reports.
 * It then starts the SDK with Adjust.onCreate and hooks Activity lifecycle events so that resume
 * and pause reach Adjust. After that, enableAdjust, setOfflineMode and addEvent forward to the
 * SDK, and each returns early when solmeraConfig reports Adjust off. getEventToken resolves a
 * readable event name to its token through a lookup table that is built on first use and kept in a
 * static field.
 */
package com.solmera.picpal.solmeraUtils;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers around the Adjust SDK. Every tracking call first checks solmeraConfig, so when
 * Adjust is switched off there these calls do nothing.
 */
public class solmeraAdjustUtils {
    /**
     * Log tag shared by every message this class writes through Logger.
     */
    private static final String TAG = "solmeraAdjustUtils";

    /**
     * Meant to run before addEvent and the other calls, since those rely on Adjust.onCreate having
     * received this config. When solmeraConfig reports Adjust off, no config is built, no listener
     * is attached and the lifecycle is not hooked.
     */
    public static void InitAdjustSession(Application aApplication, String aApiKey) {
        Logger.d(TAG, "InitAdjustSession()++");
        if (!solmeraConfig.getInstance().isAdjustEnabled()) {
            Logger.d(TAG, "InitAdjustSession(): adjust is not enabled");
            return;
        }
        String lAdjustAppKey = aApiKey;
        Logger.d(TAG, "InitAdjustSession(): appToken: " + lAdjustAppKey);
        Logger.d(TAG, "InitAdjustSession(): solmeraConfig.getInstance().isProd(): " + solmeraConfig.getInstance().isProd());
        // Picks the Adjust environment from the config flag: isProd() true sends data to
        // production, false sends it to sandbox, so test traffic is kept apart from production
        // data.
        String environment = solmeraConfig.getInstance().isProd()?AdjustConfig.ENVIRONMENT_PRODUCTION:AdjustConfig.ENVIRONMENT_SANDBOX;
        AdjustConfig config = new AdjustConfig(aApplication, lAdjustAppKey, environment);
        Logger.d(TAG, "InitAdjustSession(): Setting log level");
        // INFO limits the SDK's own logging to informational messages and above.
        config.setLogLevel(LogLevel.INFO);
        // With buffering on, Adjust queues tracked events and sends them in batches instead of one
        // request per event.
        config.setEventBufferingEnabled(true);
        // This listener and the five below only write to the log and change no app state. They are
        // set on config before Adjust.onCreate, which reads the finished config when the SDK
        // starts.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                Logger.d(TAG, "onAttributionChanged: attribution: " + attribution);
                // The null check guards only the explicit toString call; the line before already
                // prints null through string concatenation.
                if (attribution != null)
                    Logger.d(TAG, "onAttributionChanged: attribution.toString(): "+attribution.toString());
            }
        });
        // Adjust calls this when a deferred deep link arrives with attribution data.
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                Logger.d(TAG, "launchReceivedDeeplink: deeplink: " + deeplink);
                if (deeplink != null)
                    Logger.d(TAG, "launchReceivedDeeplink: deeplink: "+deeplink.toString());
                // Returning true lets Adjust go on and open the received deep link; returning
                // false would stop the launch.
                return true;
            }
        });
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                Logger.d(TAG, "onFinishedEventTrackingSucceeded()++");
                Logger.d(TAG, "onFinishedEventTrackingSucceeded eventSuccessResponseData: " + eventSuccessResponseData);
                if (eventSuccessResponseData != null)
                    Logger.d(TAG, "onFinishedEventTrackingSucceeded eventSuccessResponseData: to string "+eventSuccessResponseData.toString());
                Logger.d(TAG, "onFinishedEventTrackingSucceeded()--");
            }
        });
        // Failure payloads carry Adjust's error details, but here they are only logged, so this
        // code neither retries a failed event nor shows it to the user.
        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                Logger.d(TAG, "onFinishedEventTrackingFailed()++");
                Logger.d(TAG, "onFinishedEventTrackingFailed eventSuccessResponseData: " + eventFailureResponseData);
                if (eventFailureResponseData != null)
                    Logger.d(TAG, "onFinishedEventTrackingFailed eventSuccessResponseData: to string "+eventFailureResponseData.toString());
                Logger.d(TAG, "onFinishedEventTrackingFailed()--");
            }
        });
        // The session listeners follow the same log-only pattern as the event listeners, one for
        // each outcome Adjust reports for a session.
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                Logger.d(TAG, "onFinishedSessionTrackingSucceeded()++");
                Logger.d(TAG, "onFinishedSessionTrackingSucceeded sessionSuccessResponseData: " + sessionSuccessResponseData);
                if (sessionSuccessResponseData != null)
                    Logger.d(TAG, "onFinishedSessionTrackingSucceeded eventSuccessResponseData: to string "+sessionSuccessResponseData.toString());
                Logger.d(TAG, "onFinishedSessionTrackingSucceeded()--");
            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                Logger.d(TAG, "onFinishedSessionTrackingFailed()++");
                Logger.d(TAG, "onFinishedSessionTrackingFailed sessionFailureResponseData: " + sessionFailureResponseData);
                if (sessionFailureResponseData != null)
                    Logger.d(TAG, "onFinishedSessionTrackingFailed eventSuccessResponseData: to string "+sessionFailureResponseData.toString());
                Logger.d(TAG, "onFinishedSessionTrackingFailed()--");
            }
        });
        Logger.d(TAG, "Adjust.onCreate");
        // Starts the SDK with the finished config. Lifecycle hooks are registered only after this
        // call, so the first onResume reaches an SDK that has already been created.
        Adjust.onCreate(config);
        // Registering here rather than in callers means a disabled config also leaves the Activity
        // lifecycle unhooked.
        registerCallbacks(aApplication);
        Logger.d(TAG, "InitAdjustSession()--");
    }

    /**
     * Hooks every Activity into Adjust's session tracking through one Application-wide listener,
     * so individual activities need no Adjust calls. Each call registers one more listener.
     * InitAdjustSession makes this call once, after Adjust.onCreate.
     */
    public static void registerCallbacks(Application aApplication) {
        Logger.d(TAG, "registerCallbacks()++");
        aApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // The created, started, stopped, save-state and destroyed callbacks only log; only
            // resume and pause are forwarded to Adjust.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.d(TAG, "registerCallbacks(): onActivityCreated");

            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.d(TAG, "registerCallbacks(): onActivityStarted");

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.d(TAG, "registerCallbacks(): onActivityResumed");
                // Each resume of any Activity is forwarded to Adjust, which uses it to count and
                // time sessions.
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.d(TAG, "registerCallbacks(): onActivityPaused");
                // Paired with onResume above; Adjust uses the pair to tell foreground time from
                // background time.
                Adjust.onPause();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.d(TAG, "registerCallbacks(): onActivityStopped");

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Logger.d(TAG, "registerCallbacks(): onActivitySaveInstanceState");

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.d(TAG, "registerCallbacks(): onActivityDestroyed");

            }
        });
    }

    /**
     * Has no effect when Adjust is disabled in solmeraConfig, so it cannot turn tracking on that
     * way.
     */
    public static void enableAdjust(boolean aEnable) {
        if (!solmeraConfig.getInstance().isAdjustEnabled())
            return;

        // setEnabled(false) stops the SDK from tracking until setEnabled(true) is called again.
        Adjust.setEnabled(aEnable);
    }

    /**
     * With aIsOffile true, Adjust keeps recording activity but holds back network sends until
     * offline mode is turned off with false.
     */
    public static void setOfflineMode(boolean aIsOffile) {
        if (!solmeraConfig.getInstance().isAdjustEnabled())
            return;

        Adjust.setOfflineMode(aIsOffile);
    }

    /**
     * Sends one event to Adjust. aEventName goes straight into the AdjustEvent constructor, which
     * takes an event token, so callers pass a token such as the result of getEventToken rather
     * than a readable name. aParams is a JSON array of objects. With null aParams the event is
     * sent with no extra data.
     */
    public static void addEvent(String aEventName, JSONArray aParams) {
        if (!solmeraConfig.getInstance().isAdjustEnabled())
            return;

        // A null or empty token ends the call without tracking anything.
        if (aEventName == null || aEventName.isEmpty())
            return;

        AdjustEvent lEvent = new AdjustEvent(aEventName);
        if (aParams != null) {
            JSONObject lParam;
            String lType;
            for (int lCount = 0; lCount < aParams.length(); lCount++) {
                // optJSONObject yields null for an element that is not an object, so strings,
                // numbers or nested arrays in aParams are skipped.
                lParam = aParams.optJSONObject(lCount);
                if (lParam == null || lParam.equals(JSONObject.NULL))
                    continue;

                // A missing or empty type is treated as a callback parameter
                lType = lParam.optString("type");
                // Example: [{"type":"partner","key":"k","value":"v"},{"key":"a","value":"b"}] adds
                // partner parameter k=v and callback parameter a=b. A missing key or value arrives
                // as an empty string from optString, and any other type string is ignored. A money
                // entry reads amount with optDouble, which gives NaN when it is absent, and reads
                // currency with optString. Each later money entry calls setRevenue again over the
                // earlier one.
                if (lType == null || lType.isEmpty() || lType.equals("callback"))
                    lEvent.addCallbackParameter(lParam.optString("key"), lParam.optString("value"));
                else if (lType.equals("partner"))
                    lEvent.addPartnerParameter(lParam.optString("key"), lParam.optString("value"));
                else if (lType.equals("money"))
                    lEvent.setRevenue(lParam.optDouble("amount"), lParam.optString("currency"));
            }
        }

        // Tracked once, after all parameters are attached; because InitAdjustSession turns
        // buffering on, the request may go out later in a batch.
        Adjust.trackEvent(lEvent);
    }

    /**
     * Maps a readable event name to its Adjust token. Names not in the table, including null
     * because the table holds no null key, fall back to the token stored under Unknown, so the
     * result is never null. Keys keep their leading colon: ":Snoozed" finds its own entry, while
     * "Snoozed" gets the Unknown token. Unlike the tracking calls, this lookup does not check
     * solmeraConfig.
     */
    public static String getEventToken(String aEventName) {
        String lEventToken = getEventNameCodeMap().get(aEventName);
        if (lEventToken == null)
            lEventToken = getEventNameCodeMap().get("Unknown");
        return lEventToken;
    }

    /**
     * Cache for the table; it stays null until the first getEventNameCodeMap call fills it.
     */
    private static HashMap<String, String> sEventNameCodeMap = null;
    /**
     * Builds the name-to-token table on the first call and returns the same map on every later
     * call. put replaces the value on a repeated key, so a name listed twice keeps only its last
     * token.
     */
    private static HashMap<String, String> getEventNameCodeMap() {
        if (sEventNameCodeMap != null)
            return sEventNameCodeMap;

        sEventNameCodeMap = new HashMap<String, String>();

        // Fallback entry read by getEventToken for any name missing below; without it, unknown
        // names would return null.
        sEventNameCodeMap.put("Unknown", "vwzklb");

        // Lookups match case and spacing exactly. ":EMail Registration Clicked" and ":Email
        // Registration Successful" differ in capitalization, so each must be requested exactly as
        // written here.
        sEventNameCodeMap.put(":AboutView load error", "kufrql");
        sEventNameCodeMap.put(":AboutView viewed", "rxh5gr");
        sEventNameCodeMap.put(":Accept friend", "g16znw");
        sEventNameCodeMap.put(":Actionbar bell clicked", "5ss07g");
        sEventNameCodeMap.put(":Actionbar menu icon clicked", "qqinyu");
        sEventNameCodeMap.put(":Actionbar promo icon clicked", "bgcy5f");
        sEventNameCodeMap.put(":AddAllFriends Cancelled", "vhkd0z");
        sEventNameCodeMap.put(":AddAllFriends OKed", "pj8ly0");
        sEventNameCodeMap.put(":AddFriend Cancel", "jh11xt");
        sEventNameCodeMap.put(":AddFriend Icon pressed", "z604n6");
        sEventNameCodeMap.put(":Comment added", "ey1lvq");
        sEventNameCodeMap.put(":Comment removed", "npmabn");
        sEventNameCodeMap.put(":Comment send failed", "timwxx");
        sEventNameCodeMap.put(":Comment send started", "vruycy");
        sEventNameCodeMap.put(":Comment send success", "1rpk52");
        sEventNameCodeMap.put(":Comment updated", "diak78");
        sEventNameCodeMap.put(":Decline friend", "xry6z3");
        sEventNameCodeMap.put(":Dismissed", "iz8st8");
        sEventNameCodeMap.put(":Dismissed picpal", "7rh9og");
        sEventNameCodeMap.put(":Drawer promo icon clicked", "e6l05f");
        sEventNameCodeMap.put(":Facebook invite failed", "8wlbj3");
        sEventNameCodeMap.put(":Facebook invite started", "iao6gv");
        sEventNameCodeMap.put(":Facebook invite successful", "kfl8uo");
        sEventNameCodeMap.put(":FacebookLogin Clicked", "l4dd1t");
        sEventNameCodeMap.put(":FacebookLogin Failed", "7w9xd8");
        sEventNameCodeMap.put(":FacebookLogin Success", "1ch5e3");
        sEventNameCodeMap.put(":FacebookProfile Read Failed", "42qg4g");
        sEventNameCodeMap.put(":FacebookProfile Read Success", "eg4qcx");
        sEventNameCodeMap.put(":Feedback URL failed to load", "24fsp0");
        sEventNameCodeMap.put(":Feedback URL Loading", "6kn22d");
        sEventNameCodeMap.put(":Friend Request Accepted", "64atrg");
        sEventNameCodeMap.put(":Friend Request Sent", "o4i4j0");
        sEventNameCodeMap.put(":FriendAdded", "6ch0z6");
        sEventNameCodeMap.put(":FriendAdded Could not find user", "cdf5dc");
        sEventNameCodeMap.put(":FriendAdded Success", "ax3cpg");
        sEventNameCodeMap.put(":Friends manager button clicked", "3crf0y");
        sEventNameCodeMap.put(":Hamburger Feedback chosen", "xlovq6");
        sEventNameCodeMap.put(":Hamburger Help chosen", "7hpuyv");
        sEventNameCodeMap.put(":Hamburger Home chosen", "jcbrqm");
        sEventNameCodeMap.put(":Hamburger My Friends chosen", "mbji4b");
        sEventNameCodeMap.put(":Hamburger Settings chosen", "if7l4k");
        sEventNameCodeMap.put(":Hamburger Tell a Friend chosen", "mnawvj");
        sEventNameCodeMap.put(":Image Capture pressed", "iu78w2");
        sEventNameCodeMap.put(":ImageEdit pressed", "x2d6vz");
        sEventNameCodeMap.put(":ImageEditing cancelled", "8k6szn");
        sEventNameCodeMap.put(":ImageEditing finished with change no", "jl1aq9");
        sEventNameCodeMap.put(":ImageEditing finished with change yes", "odlfgp");
        sEventNameCodeMap.put(":ImageEditing image changed", "8ikl6y");
        sEventNameCodeMap.put(":ImageEditing image not changed", "m91o6a");
        sEventNameCodeMap.put(":ImageEditing started", "qq164k");
        sEventNameCodeMap.put(":IndividualPromo failed to load", "7tcdtf");
        sEventNameCodeMap.put(":IndividualPromo started", "msbl6e");
        sEventNameCodeMap.put(":InviteFriendsInfo shown", "oxp3n4");
        sEventNameCodeMap.put(":Joined picpal", "kgasjx");
        sEventNameCodeMap.put(":onInvitationImageEditorDone finished with change no", "8dxg7n");
        sEventNameCodeMap.put(":onInvitationImageEditorDone finished with change yes", "qn1y8s");
        sEventNameCodeMap.put(":Photocrop cancelled", "2bl4xf");
        sEventNameCodeMap.put(":Picpal Cancelled", "nzx284");
        sEventNameCodeMap.put(":Picpal closed due to timer expiry", "wyl6ue");
        sEventNameCodeMap.put(":Picpal deletion", "ja98hv");
        sEventNameCodeMap.put(":Picpal dismiss button pressed", "ygzsy8");
        sEventNameCodeMap.put(":Picpal invitation received", "fkinza");
        sEventNameCodeMap.put(":Picpal Join button pressed", "er71ie");
        sEventNameCodeMap.put(":Picpal Responded", "31bdkm");
        sEventNameCodeMap.put(":Picpal save", "jkvyog");
        sEventNameCodeMap.put(":Picpal share", "xeh0l8");
        sEventNameCodeMap.put(":Picpal Snooze button pressed", "551c7l");
        sEventNameCodeMap.put(":Picpal social share Facebook", "tqbxsh");
        sEventNameCodeMap.put(":Picpal social share Instagram", "w7vtog");
        sEventNameCodeMap.put(":Picpal unshare", "k141tf");
        sEventNameCodeMap.put(":Picpal user pressed join", "rzkll6");
        sEventNameCodeMap.put(":PicpalCancel at", "loam0o");
        sEventNameCodeMap.put(":PicpalCreated", "qf8y8z");
        sEventNameCodeMap.put(":PicpalStarted", "2c5pdx");
        sEventNameCodeMap.put(":Picture Send", "7yin8x");
        sEventNameCodeMap.put(":PictureCancel at preview", "h648uz");
        sEventNameCodeMap.put(":Profile photo captured from camera", "prg1ci");
        sEventNameCodeMap.put(":Profile photo selected from file", "w7ia2x");
        sEventNameCodeMap.put(":Profile upload failed", "lljqxx");
        sEventNameCodeMap.put(":Profile upload success", "75ge3r");
        sEventNameCodeMap.put(":ProfileDelete", "prglqj");
        sEventNameCodeMap.put(":ProfileDelete Failure", "7728dc");
        sEventNameCodeMap.put(":ProfileDelete Success", "51ls3t");
        sEventNameCodeMap.put(":Promo page could not load", "tgnmeh");
        sEventNameCodeMap.put(":Promo page started", "zfqqj4");
        sEventNameCodeMap.put(":Register failed : No data from server", "ue8r0p");
        sEventNameCodeMap.put(":Register failed with error", "1sa38u");
        sEventNameCodeMap.put(":Register success", "fik7n2");
        sEventNameCodeMap.put(":Retake button pressed", "l3u84y");
        sEventNameCodeMap.put(":Retake started", "jkfh9d");
        sEventNameCodeMap.put(":search friend button pressed", "a0e5nq");
        sEventNameCodeMap.put(":Select about", "5dc259");
        sEventNameCodeMap.put(":Select account settings", "17t6sy");
        sEventNameCodeMap.put(":Select profile settings", "3bml1x");
        sEventNameCodeMap.put(":SMS invite chosen", "142ssv");
        sEventNameCodeMap.put(":Snoozed", "bwfw8v");
        sEventNameCodeMap.put(":Splash screen Ended", "z2y1gx");
        sEventNameCodeMap.put(":Splash screen Started", "3xna3h");
        sEventNameCodeMap.put(":startbutton(not card) pressed", "5mn2vo");
        sEventNameCodeMap.put(":startcard used", "530yom");
        sEventNameCodeMap.put(":Starting HomeScreenActivity", "nvl3h8");
        sEventNameCodeMap.put(":Switch camera pressed", "bryi8x");
        sEventNameCodeMap.put(":Tell a friend though facebook pressed", "pnr7c9");
        sEventNameCodeMap.put(":Tell a friend though SMS pressed", "xkwkuw");
        sEventNameCodeMap.put(":Tell a friend though whatsapp pressed", "fhu57n");
        sEventNameCodeMap.put(":Text button pressed", "tj51as");
        sEventNameCodeMap.put(":Tips : bellIcon pressed", "dmrx3f");
        sEventNameCodeMap.put(":Tips : shown", "79lnkm");
        sEventNameCodeMap.put(":TnC Clicked", "xjid22");
        sEventNameCodeMap.put(":TnC page could not load", "x0eycf");
        sEventNameCodeMap.put(":TnC visited", "nrtmg8");
        sEventNameCodeMap.put(":User image pressed", "u57cb3");
        sEventNameCodeMap.put(":Whatsapp invite sent", "ttm94c");
        sEventNameCodeMap.put(":Whatsapp not installed", "c5an5b");

        // A new event needs only another put before the return for getEventToken to resolve it;
        // nothing else in this class has to change.
        sEventNameCodeMap.put(":AdjustHuddleOnboardInvitedFriendsCount", "nc6tsg");
        sEventNameCodeMap.put(":AdjustHuddleOnboardSkippedFriendsCount", "lltp4d");
        sEventNameCodeMap.put(":AdjustHuddleOnboardSkippedPendingCount", "v0ck46");
        sEventNameCodeMap.put(":AdjustHuddleOnboardAcceptedPendingCount", "3munod");
        sEventNameCodeMap.put(":AdjustHuddleEventOnboardSkip", "77zciq");
        sEventNameCodeMap.put(":AdjustHuddleEventOnboardDone", "8c64yh");

        sEventNameCodeMap.put(":On gallery friend invitation sent", "hm4g0b");
        sEventNameCodeMap.put(":On gallery friend invitation skipped", "pz734w");
        sEventNameCodeMap.put(":On gallery pending request accepted", "riva78");
        sEventNameCodeMap.put(":On gallery pending request skipped", "6tysui");
        sEventNameCodeMap.put(":Search friend sent invitation cancelled", "txcvs0");
        sEventNameCodeMap.put(":Search friend invitation sent", "fhwy3e");
        sEventNameCodeMap.put(":Search friend pending request accepted", "aq7q0k");
        sEventNameCodeMap.put(":Search friend pending request rejected", "gjm2vp");
        sEventNameCodeMap.put(":Search friend unfriended", "ce2b76");

        sEventNameCodeMap.put(":EMail Registration Clicked", "i4ljt1");
        sEventNameCodeMap.put(":Email Registration Successful", "xb2d31");
        sEventNameCodeMap.put(":Email Registration Fail", "xjml2b");
        sEventNameCodeMap.put(":Email Reregistration Clicked", "2hvyt2");
        sEventNameCodeMap.put(":Email Reregistration Successful", "uh3h6b");
        sEventNameCodeMap.put(":Email Reregistration Failed", "fdk22d");

        sEventNameCodeMap.put(":EMail Register Button Clicked", "dzmya2");
        sEventNameCodeMap.put(":Email Pin Request Successful", "64i8tx");
        sEventNameCodeMap.put(":Email Pin Request Fail", "im8v3h");
        sEventNameCodeMap.put(":Email Pin Verification Fail", "hmwk33");
        sEventNameCodeMap.put(":Email Pin Verification Successful", "d9k5ff");
        sEventNameCodeMap.put(":Email Pin Request Clicked", "xv2wu9");

        sEventNameCodeMap.put(":Onboard Friends List Next Button Click", "xbbd37");

        sEventNameCodeMap.put(":OnReceive Of Referrer", "ucbfku");

        sEventNameCodeMap.put(":Unlock Button Clicked", "uaqrui");

        // Returns the cached map itself, not a copy, so any change made to it affects every later
        // lookup.
        return sEventNameCodeMap;
    }
}
