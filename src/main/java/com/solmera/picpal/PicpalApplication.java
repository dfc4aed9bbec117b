/*
 * Application subclass that sets app-wide feature flags and analytics sessions at startup, opens
 * the ActiveAndroid database and keeps process-wide caches in static fields: contacts, Facebook
 * contacts, collages and notification ids. onCreate loads the current profile, sets flags on the
 * solmeraConfig and solmeraParams singletons and starts Flurry, Adjust and Branch. It then
 * initializes the database and fills the registered-contact list and the Facebook-contact map from
 * model queries. Other components reach the caches through getters that return the live shared
 * collections, not copies, and reload them with refreshDatabase and refreshFacebookContact. It
 * also supplies the client credentials that initializeAviary passes to AdobeAuthManager, and keeps
 * a counter-based background flag.
 */
package com.solmera.picpal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;

import com.activeandroid.ActiveAndroid;
import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.aviary.android.feather.sdk.IAviaryClientCredentials;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraCommon.solmeraParams;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;

import io.branch.referral.Branch;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.NoSuchPaddingException;

/**
 * The IAviaryClientCredentials methods near the end supply the client id and secret that
 * initializeAviary passes to AdobeAuthManager.
 */
public class PicpalApplication extends MultiDexApplication implements  IAviaryClientCredentials
{

    /**
     * Loaded once in onCreate; setProfileUser changes this object in place, while getProfileUser
     * ignores it and reloads on each call.
     */
    solmeraProfile profileUser = null;
    private boolean isVerficationInBack = false;
    private boolean isPhotoCreateActivityInBack = false;
    /**
     * Static, so shared by every instance; ConcurrentHashMap rejects null keys and values, so a
     * put with a null id throws NullPointerException.
     */
    private static ConcurrentHashMap<String, solmeraContact> mContacts = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, solmeraFacebookContact> mFacebookContacts = new ConcurrentHashMap<>();

    /**
     * Exposed only through getCollageHashmap, which returns it as a raw type.
     */
    private static ConcurrentHashMap<String, solmeraPicpal> mCollageHashMap = new ConcurrentHashMap<>();

    /**
     * Used as a set of notification ids: key and value are the same id, so only the presence of a
     * key matters.
     */
    private static ConcurrentHashMap<String, String> iNotificationsHashMap = new ConcurrentHashMap<>();

    /**
     * Starts as a CopyOnWriteArrayList, but onCreate and refreshDatabase replace it with whatever
     * list solmeraContact.getInContacts returns.
     */
    private static List<solmeraContact> mRegisteredContacts  = new CopyOnWriteArrayList<>();
    private static boolean mIsAppBackground = false;
    public static boolean mIsHuddleRunning = false;
    public static boolean mIsDisplayingInvitation = false;
    private static String TAG = "GroupieApplication";

    /**
     * Null until onCreate assigns it; getiFacebookContacts returns null if called earlier.
     */
    private static List<solmeraFacebookContact> iFacebookContacts;

    /**
     * Counter moved by setIsAppInBackground; isAppInBackground reports true only while it is zero.
     */
    private static int isAppInBg=0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The profile is read before any configuration flag below is set.
        profileUser = solmeraProfile.getCurrentProfile(this);

        AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        /** -----------------------------------------------------------------------   **/
        /** ---------------------- CONFIGURATION SETTINGS -----------------------------   **/
        /** -----------------------------------------------------------------------   **/

        // set production or sandbox
        solmeraConfig.getInstance().setProd(true);

        // enable logs
        solmeraConfig.getInstance().enableLog(false);
        solmeraConfig.getInstance().enablePicasso(true);

        solmeraConfig.getInstance().setShouldReverseImage(false);

        // Flag to decide displays tips for first time users
        solmeraConfig.getInstance().setShowTipsTool(true);

        solmeraConfig.getInstance().setShouldShowNewInvitationCard(true);

        solmeraConfig.getInstance().setConsiderNewUserFormat(true);
        solmeraConfig.getInstance().setPoke(false);
        solmeraConfig.getInstance().setShowPendingPicpalFlag(false);

        // disable the feature that opens camera from invitations screen
        solmeraConfig.getInstance().setShowCameraForInvitation(false);

        solmeraConfig.getInstance().setConsiderCurrentUsers(false);

        solmeraConfig.getInstance().setShouldAllowRunningPicpalShare(true);
        solmeraConfig.getInstance().setShouldShowPicpalLoadingText(true);
        solmeraConfig.getInstance().setShouldShowDebugToast(false);


        // Flag to enable/disable Flurry logging
        solmeraConfig.getInstance().enableFlurryAnalytics(true);

        solmeraFlurryUtils.enableLogEvents(true);
        solmeraFlurryUtils.enableLogs(false);

        // enableLogEvents and enableLogs are set on solmeraFlurryUtils before the session starts
        // with the production API key from solmeraParams.
        solmeraFlurryUtils.InitFlurrySession(getApplicationContext(), solmeraParams.flurryProdAPIKey());

        // Adjust integration
        solmeraConfig.getInstance().enableAdjustAnalytics(true);
        solmeraAdjustUtils.InitAdjustSession(this, solmeraParams.adjustAppToken());

        // Branch
        Branch.getAutoInstance(this);

        solmeraConfig.getInstance().enableFacebookAnalytics(true);
        solmeraParams.getInstance().enablePicpalNotifications(true);
        solmeraParams.getInstance().enableCommentNotifications(true);
        solmeraParams.getInstance().enableFriendNotifications(true);
        solmeraParams.getInstance().enableLikeNotifications(true);

        // The database is opened after all flags and analytics setup, and before the model queries
        // and deleteEmptyStatusPicpal that follow.
        ActiveAndroid.initialize(this);

        mRegisteredContacts = solmeraContact.getInContacts();
        iFacebookContacts = solmeraFacebookContact.getRegisteredContacts();

        // Keyed by user id; if an id appears twice in the list, the later contact wins. A null
        // user id would throw at put.
        for(solmeraFacebookContact iFacebookContact:iFacebookContacts){
            mFacebookContacts.put(iFacebookContact.getUserID(), iFacebookContact);
        }

        solmeraPicpal.deleteEmptyStatusPicpal();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on real devices, so this dispose cannot be relied on
        // to run.
        ActiveAndroid.dispose();
    }

    public solmeraProfile getProfileUser() {
        // Reads the profile fresh on every call, so the result can differ from the cached
        // profileUser field.
        return solmeraProfile.getCurrentProfile(this.getApplicationContext());
    }

    public void setProfileUser(solmeraProfile profileUser) {
        // Copies seven fields into the cached object instead of replacing the reference, so code
        // holding that object sees the new values. profileUser must already have been set by
        // onCreate.
        this.profileUser.setName(profileUser.getName());
        this.profileUser.setPhoneNumber(profileUser.getPhoneNumber());
        this.profileUser.setAccessToken(profileUser.getAccessToken());
        this.profileUser.setRefreshToken(profileUser.getRefreshToken());
        this.profileUser.setProfilePic(profileUser.getProfilePic());
        this.profileUser.setCountryCode(profileUser.getCountryCode());
        this.profileUser.setmUserID(profileUser.getmUserID());
    }
    public  ConcurrentHashMap<String, solmeraContact> getContactsList() {
        // Returns the shared static map itself; changes made by a caller are visible app-wide.
        return mContacts;
    }

    public List<solmeraContact> getRegisteredUsers(){
        return mRegisteredContacts;
    }

    public synchronized boolean isAppInBackground(){
        // Example: the counter starts at 0, so this returns true. After setIsAppInBackground(true)
        // it is 1 and returns false; after setIsAppInBackground(false) it is 0 again and returns
        // true. Extra false calls drive it negative, which also reads false.
        return isAppInBg==0;
    }
    public synchronized void setIsAppInBackground(boolean aflag){
        // Both methods synchronize on the instance while the counter is static, so the lock only
        // orders calls made through the same application object.
        if(aflag) {
            isAppInBg = (isAppInBg+1);
        }else{
            isAppInBg = (isAppInBg-1);
        }

    }

    public boolean isVerficationInBack() {
        return isVerficationInBack;
    }

    public void setVerficationInBack(boolean isVerficationInBack) {
        this.isVerficationInBack = isVerficationInBack;
    }

    public boolean isPhotoCreateActivityInBack() {
        return isPhotoCreateActivityInBack;
    }

    public void setPhotoCreateActivityInBack(boolean isPhotoCreateActivityInBack) {
        this.isPhotoCreateActivityInBack = isPhotoCreateActivityInBack;
    }

    public void resetDatabaseInitialization() {
        // Closes and reopens the ActiveAndroid database; the cached contact collections are not
        // reloaded here.
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(this);
    }

    public void refreshDatabase() {
        // Replaces the list reference, so a caller that kept the list from getRegisteredUsers
        // still sees the old contents.
        mRegisteredContacts  = solmeraContact.getInContacts();
    }

    public void refreshFacebookContact(){
        // Uses getFacebookContacts, whereas onCreate uses getRegisteredContacts. Entries are added
        // or overwritten by user id and none are removed, so ids missing from the new list stay in
        // the map.
        iFacebookContacts = solmeraFacebookContact.getFacebookContacts();
        for(solmeraFacebookContact iFacebookContact:iFacebookContacts){
            mFacebookContacts.put(iFacebookContact.getUserID(), iFacebookContact);
        }
    }

    /**
     * A plain static flag, separate from the isAppInBg counter and not synchronized.
     */
    public static boolean ismIsAppBackground() {
        return mIsAppBackground;
    }

    public static void setmIsAppBackground(boolean isAppBackground) {
        mIsAppBackground = isAppBackground;
    }

    /**
     * Raw return type: callers get an unchecked map that onCreate and refresh never fill.
     */
    public ConcurrentHashMap getCollageHashmap(){
        return mCollageHashMap;
    }

    public  ConcurrentHashMap<String, solmeraFacebookContact> getFacebookContacts(){
        return  mFacebookContacts;
    }

    public void setFacebookContacts(
            ConcurrentHashMap<String, solmeraFacebookContact> mFacebookContacts) {
        // Replaces the static map for every instance; later puts from refreshFacebookContact go
        // into the map passed here.
        PicpalApplication.mFacebookContacts = mFacebookContacts;
    }

    public void printHashKey() {
        // Print out the signing key hash
        try {
            // Looks up this package's signing certificates and logs a Base64 digest of each, under
            // the log label for Facebook.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.solmera.picpal",
                    PackageManager.GET_SIGNATURES);
            // One log line per signature; if the package lookup or the digest algorithm fails, the
            // exception is caught and nothing is logged.
            for (Signature signature : info.signatures) {
                // A new digest per signature, so each hash covers only that signature's bytes.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                Logger.d(TAG, "Hashkeyforfacebook is "+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

    }

    public static List<solmeraFacebookContact> getiFacebookContacts() {
        return iFacebookContacts;
    }

    public static void setiFacebookContacts(List<solmeraFacebookContact> iFacebookContacts) {
        PicpalApplication.iFacebookContacts = iFacebookContacts;
    }

    @Override
    public String getBillingKey() {
        return "";
    }

    @Override
    public String getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        return "YOUR_CLIENT_SECRET";
    }

    void  initializeAviary(){
        // The shared manager is given the application context before the authentication parameters
        // are set.
        AdobeAuthManager aviaryManager = AdobeAuthManager.sharedAuthManager();

        // initializing the sdk
        aviaryManager.initWithApplicationContext(this);

        try {
            // The credentials come from getClientID and getClientSecret; the third argument is
            // passed as null.
            aviaryManager.setAuthenticationParameters(getClientID(), getClientSecret(), null);
        }
        catch (NoSuchPaddingException e) {
            // Each of the three checked exceptions is logged and its stack trace printed, and the
            // method then returns normally.
            Logger.d(TAG, "noSuchPaddingException");
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            Logger.d(TAG, "NoSuchAlgorithmException");
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            Logger.d(TAG, "InvalidKeyException");
            e.printStackTrace();
        }

    }

    /**
     * Returns the live map used by the add, remove, clear and lookup methods below.
     */
    public static ConcurrentHashMap<String, String> getmNotificationsHashMap() {
        return iNotificationsHashMap;
    }

    public static void setmNotificationsHashMap(
            ConcurrentHashMap<String, String> mNotificationsHashMap) {
        // Not synchronized, unlike those methods; the new map replaces the one they all use from
        // then on.
        iNotificationsHashMap = mNotificationsHashMap;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Methods for iNotificationsHashMap CRUD operations
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *  @AddNotificationToHashMap
     * * Api used to Add Notification to iNotificationHashMap
	 * param  aNotificationID
	 *
	 * */

    public synchronized static void addNotificationToHashMap(String aNotificationID){
        Logger.d(TAG, "addNotificationToHashMap()++");
        // Null or empty ids are ignored; adding an id already present rewrites the same entry.
        if(aNotificationID == null || aNotificationID.isEmpty()){
            Logger.e(TAG, "aNotificationID is either null or empty. Return");
            Logger.d(TAG, "addNotificationToHashMap()--");
            return;
        }
        Logger.d(TAG, "adding aNotificationID : "+aNotificationID+" to iNotificationHashmap");
        iNotificationsHashMap.put(aNotificationID, aNotificationID);
        Logger.d(TAG, "addNotificationToHashMap()--");
    }

    // ---------------------------------------------------------------------------------------

    /*
     *  @RemoveNotificatiFromToHashMap
     * * Api used to Remove Notification from iNotificationHashMap
	 * param  aNotificationID
	 *
	 * */

    public synchronized static void removeNotificatiFromToHashMap(String aNotificationID){
        Logger.d(TAG, "removeNotificatiFromToHashMap()++");
        // Removing an id that is not in the map does nothing.
        if(aNotificationID == null || aNotificationID.isEmpty()){
            Logger.e(TAG, "aNotificationID is either null or empty. Return");
            Logger.d(TAG, "removeNotificatiFromToHashMap()--");
            return;
        }
        Logger.d(TAG, "remove aNotificationID : "+aNotificationID+" from iNotificationHashmap");
        iNotificationsHashMap.remove(aNotificationID);

        Logger.d(TAG, "removeNotificatiFromToHashMap()--");
    }

    // ---------------------------------------------------------------------------------------

    /*
     *  @ClearNotificationToHashMap
     * * Api used to Clear all Notifications from iNotificationHashMap
	 *
	 * */

    public synchronized static void clearNotificationHashMap(){
        Logger.d(TAG, "clearNotificationToHashMap()++");
        iNotificationsHashMap.clear();
        Logger.d(TAG, "clearNotificationToHashMap()--");
    }

    // ---------------------------------------------------------------------------------------

    /*
	 *  @IsrNotificationPresent
	 * * Api used to Check Notification present in iNotificationHashMap or not
	 * * A null or empty id is reported as present
	 * param  aNotificationID
	 *
	 * */

    public synchronized static boolean isNotificationPresent(String aNotificationID){
        Logger.d(TAG, "isNotificationPresent()++");
        if(aNotificationID == null || aNotificationID.isEmpty()){
            Logger.e(TAG, "aNotificationID is either null or empty. Return");
            Logger.d(TAG, "isNotificationPresent()--");
            return true;
        }
        Logger.d(TAG, "checking aNotificationID : "+aNotificationID+" in iNotificationHashmap");
        // Stored values are never null, since the same id is stored as key and value, so a null
        // result means the id was never added or has been removed.
        String lNotificationID = iNotificationsHashMap.get(aNotificationID);
        if(lNotificationID == null) {
            Logger.e(TAG, "lNotificationID is null. Not present");
            return false;
        }
        Logger.d(TAG, "isNotificationPresent()--");
        return true;
    }

    private void printDeviceID(){
        Logger.d(TAG, "printDeviceID()++");
        // The device id comes from solmeraGenericUtils and is only written to the log.
        String lDeviceID = solmeraGenericUtils.getDeviceID(this);
        Logger.d(TAG, "printDeviceID: lDeviceID: "+lDeviceID);
        Logger.d(TAG, "printDeviceID()--");
    }
}
