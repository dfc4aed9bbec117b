/*
 * Stores small app settings in an Android SharedPreferences file opened in private mode under a
 * name the caller passes in. Setters share one lazily created Editor kept in iEditor: each calls
 * preparePreferenceEditor, puts one value, then commitEditor writes it. Getters read straight from
 * iPreference and return a default when the key is absent, mostly 0 or false. The referrer user
 * IDs live in one string set that saveUserID and removeUserID read through getUserIDsToSend, copy,
 * change and write back whole.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solmera.picpal.solmeraCommon.Logger;

import java.util.HashSet;
import java.util.Set;

public class solmeraSharedPreference {

    /**
     * Opened once in the constructor; every getter reads from it and every setter writes through
     * iEditor, which is obtained from it.
     */
    private SharedPreferences       iPreference;
    /**
     * Null until the first setter runs; after that the same Editor is reused for every later write
     * from this instance.
     */
    private SharedPreferences.Editor iEditor;
    private Context                 iContext;

    /**
     * Key strings saved on the device; changing one means values already written under the old
     * text are no longer found by these methods.
     */
    private static String LETS_KNOW_FRIEND              = "LetsKnowFriend";
    private static String SHOULD_SHOW_SUGGESTED_FRIENDS = "ShouldShowSuggestedFriends";
    private static String IS_SUGGESTION_CARD_SHOWN      = "IsSuggestionCardShown";
    private static String LAST_SUGGESTION_CARD_SHOWN    = "LastSuggestionCardShown";
    private static String CAMERA_FLASH_STATUS              = "CameraFlashStatus";
    private static String GALLERY_SHOWN_STATUS             = "GalleryShownStatus";
    private static String SHOULD_SHOW_GALLERY_TIPS       =  "ShouldShowGalleryTips";
    private static String REFERRERS_LIST = "ReferrersList";

    private static String TAG = "solmeraSharedPreference";


    /**
     * Public keys for the registration ID and app version; saveGCMID, removeGCMID,
     * saveAppVersionID and removeAppVersionID use them.
     */
    public static final String PROPERTY_REG_ID    = "registration_id";
    public static final String PROPERTY_APP_VERSION    = "appVersion";

    /**
     * aSharedPreferenceType is the preferences file name, so instances built with the same name
     * read and write the same stored values.
     */
    public solmeraSharedPreference(Context aContext, String aSharedPreferenceType){

        iContext = aContext;
        iPreference = aContext.getSharedPreferences(aSharedPreferenceType,
                                                    Context.MODE_PRIVATE);

    }

    /**
     * Returns the stored int count under LETS_KNOW_FRIEND, not a yes or no; 0 is also what a
     * never-set key gives.
     */
    public int didLetFriendsKnow(){

        Logger.d(TAG, "didLetKnowFriends()++");

        int lServerSentCount = iPreference.getInt(LETS_KNOW_FRIEND, 0);

        Logger.d(TAG, "didLetKnowFriends()--");

        return lServerSentCount;
    }

    /**
     * Overwrites the count rather than adding to it: calling with 3 and then with 1 leaves 1
     * stored.
     */
    public void setFriendsLetKnow(int aFriendsLetKnowCount){

        Logger.d(TAG, "setFriendsLetKnow()++");

        preparePreferenceEditor();

        Logger.d(TAG, "setFriendsLetKnow: aFriendsLetKnowCount: " + aFriendsLetKnowCount);

        iEditor.putInt(LETS_KNOW_FRIEND, aFriendsLetKnowCount);

        commitEditor();

        Logger.d(TAG, "setFriendsLetKnow()--");
    }

    public void setShouldShowSuggestedFriends(boolean aShouldShowSuggestedFriends){

        Logger.d(TAG, "setShouldShowSuggestedFriends()++");

        preparePreferenceEditor();

        Logger.d(TAG, "setShouldShowSuggestedFriends: aShouldShowSuggestedFriends: " + aShouldShowSuggestedFriends);

        iEditor.putBoolean(SHOULD_SHOW_SUGGESTED_FRIENDS, aShouldShowSuggestedFriends);

        commitEditor();

        Logger.d(TAG, "setShouldShowSuggestedFriends()--");
    }

    public boolean shouldShowSuggestedFriends(){

        Logger.d(TAG, "shouldShowSuggestedFriends()++");

        boolean lShouldShowSuggestedFriends = iPreference.getBoolean(SHOULD_SHOW_SUGGESTED_FRIENDS, false);

        Logger.d(TAG, "lShouldShowSuggestedFriends: " + lShouldShowSuggestedFriends);
        Logger.d(TAG, "shouldShowSuggestedFriends()--");

        return lShouldShowSuggestedFriends;
    }

    /**
     * Writes the IS_SUGGESTION_CARD_SHOWN flag that isSuggestionCardShown reads, not the
     * SHOULD_SHOW_SUGGESTED_FRIENDS flag.
     */
    public void setIsSuggestedCardShown(boolean aShouldShowSuggestedFriends){

        Logger.d(TAG, "setShouldShowSuggestedFriends()++");

        preparePreferenceEditor();

        Logger.d(TAG, "setShouldShowSuggestedFriends: aShouldShowSuggestedFriends: " + aShouldShowSuggestedFriends);

        iEditor.putBoolean(IS_SUGGESTION_CARD_SHOWN, aShouldShowSuggestedFriends);

        commitEditor();

        Logger.d(TAG, "setShouldShowSuggestedFriends()--");
    }

    public boolean isSuggestionCardShown(){

        Logger.d(TAG, "isSuggestionCardShown()++");

        boolean lShouldShowSuggestedFriends = iPreference.getBoolean(IS_SUGGESTION_CARD_SHOWN, false);

        Logger.d(TAG, "isSuggestionCardShown: " + lShouldShowSuggestedFriends);
        Logger.d(TAG, "isSuggestionCardShown()--");

        return lShouldShowSuggestedFriends;
    }

    public void setLastSuggestionCardShown(long aLastSuggestionCardShown){

        Logger.d(TAG, "setLastSuggestionCardShown()++");

        Logger.d(TAG, "setLastSuggestionCardShown: aLastSuggestionCardShown: " + aLastSuggestionCardShown);

        preparePreferenceEditor();

        iEditor.putLong(LAST_SUGGESTION_CARD_SHOWN, aLastSuggestionCardShown);

        commitEditor();

        Logger.d(TAG, "setLastSuggestionCardShown()--");
    }

    /**
     * Returns whatever long setLastSuggestionCardShown stored, or 0 if nothing has been saved yet.
     */
    public long getLastSugestionCardShown(){

        Logger.d(TAG, "getLastSugestionCardShown()++");

        long lLastSugestionCardShown = iPreference.getLong(LAST_SUGGESTION_CARD_SHOWN, 0);

        Logger.d(TAG, "lLastSugestionCardShown: " + lLastSugestionCardShown);
        Logger.d(TAG, "getLastSugestionCardShown()--");

        return lLastSugestionCardShown;
    }

    /**
     * Setters must call this before any put, since iEditor starts null; it creates the Editor only
     * on the first call and reuses it afterward.
     */
    private void preparePreferenceEditor(){
        if(iEditor == null){
            iEditor = iPreference.edit();
        }
    }

    /**
     * commit writes synchronously on the calling thread; its boolean result is not passed back to
     * the setters' callers.
     */
    private void commitEditor(){
        if(iEditor != null){
            iEditor.commit();
        }
    }

    public void setCameraFlashStatus(boolean aIsFlashEnabled){

        Logger.d(TAG, "setCameraFlashStatus()++");

        Logger.d(TAG, "setCameraFlashStatus: aIsFlashEnabled: " + aIsFlashEnabled);

        preparePreferenceEditor();

        iEditor.putBoolean(CAMERA_FLASH_STATUS, aIsFlashEnabled);

        commitEditor();

        Logger.d(TAG, "setCameraFlashStatus()--");
    }

    public boolean isCameraFlashEnabled(){

        Logger.d(TAG, "isCameraFlashEnabled()++");

        boolean lIsCameraFlashEnabled = iPreference.getBoolean(CAMERA_FLASH_STATUS, false);
        Logger.d(TAG, "isCameraFlashEnabled: " + lIsCameraFlashEnabled);

        Logger.d(TAG, "isCameraFlashEnabled()--");
        return lIsCameraFlashEnabled;
    }

    public void setIsGalleryShown(boolean aIsGalleryShown){

        Logger.d(TAG, "setIsGalleryShown()++");

        Logger.d(TAG, "setIsGalleryShown: aIsGalleryShown: " + aIsGalleryShown);

        preparePreferenceEditor();

        iEditor.putBoolean(GALLERY_SHOWN_STATUS, aIsGalleryShown);

        commitEditor();

        Logger.d(TAG, "setIsGalleryShown()--");
    }

    /**
     * Defaults to true, unlike the other flags here: until setIsGalleryShown stores a value, this
     * reports the gallery as shown.
     */
    public boolean isGalleryShown(){

        Logger.d(TAG, "isGalleryShown()++");

        boolean lIsGalleryShown = iPreference.getBoolean(GALLERY_SHOWN_STATUS, true);
        Logger.d(TAG, "isGalleryShown: " + lIsGalleryShown);

        Logger.d(TAG, "isGalleryShown()--");
        return lIsGalleryShown;
    }

    /**
     * Stores an int count under SHOULD_SHOW_GALLERY_TIPS; shouldShowGalleryTips returns that same
     * count, or 0 if never set.
     */
    public void setShouldShowHelpTips(int aShownCount){

        Logger.d(TAG, "setShouldShowHelpTips()++");

        Logger.d(TAG, "setShouldShowHelpTips: aIsFlashEnabled: " + aShownCount);

        preparePreferenceEditor();

        iEditor.putInt(SHOULD_SHOW_GALLERY_TIPS, aShownCount);

        commitEditor();

        Logger.d(TAG, "setShouldShowHelpTips()--");
    }

    public int shouldShowGalleryTips(){

        Logger.d(TAG, "shouldShowGalleryTips()++");

        int lGalleryTipsShownCount = iPreference.getInt(SHOULD_SHOW_GALLERY_TIPS, 0);
        Logger.d(TAG, "shouldShowGalleryTips: lGalleryTipsShownCount: " + lGalleryTipsShownCount);

        Logger.d(TAG, "shouldShowGalleryTips()--");

        return lGalleryTipsShownCount;
    }



    public void saveUserID(String aUserID){

        Logger.d(TAG, "saveUserID()++");

        Logger.d(TAG, "saveUserID: aUserID: " + aUserID);

        // Null or empty IDs are rejected before the set is read, so nothing is written for them.
        if(aUserID == null || aUserID.isEmpty()){
            Logger.e(TAG, "aUserID is either null or empty. Return");
            return;
        }
        Logger.d(TAG, "adding userID to set");

        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> lUsersSet = new HashSet<String>(getUserIDsToSend());

        try{
            // Set semantics make a repeated ID a no-op: with {a} stored, saving a again writes
            // back {a}, while saving b writes {a, b}.
            lUsersSet.add(aUserID);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        preparePreferenceEditor();
        iEditor.putStringSet(REFERRERS_LIST, lUsersSet);
        commitEditor();

        Logger.d(TAG, "saveUserID()--");

    }

    public void removeUserID(String aUserID){

        Logger.d(TAG, "removeUserID()++");

        Logger.d(TAG, "removeUserID: aUserID: " + aUserID);

        if(aUserID == null || aUserID.isEmpty()){
            Logger.e(TAG, "removeUserID: aUserID is either null or empty. Return");
            return;
        }
        Logger.d(TAG, "removeUserID: removing userID from set");

        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> lUsersSet = new HashSet<String>(getUserIDsToSend());

        try{
            // Removing an ID that is not in the set leaves it unchanged, yet the set is still
            // written back and committed.
            lUsersSet.remove(aUserID);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        preparePreferenceEditor();
        iEditor.putStringSet(REFERRERS_LIST, lUsersSet);
        commitEditor();

        Logger.d(TAG, "removeUserID()--");
    }

    public void saveGCMID(String aGCMID){

        Logger.d(TAG, "saveGCMID()++");

        Logger.d(TAG, "saveGCMID: aGCMID: " + aGCMID);

        // Null or empty IDs leave any previously saved registration ID in place.
        if(aGCMID == null || aGCMID.isEmpty()){
            Logger.e(TAG, "aGCMID is either null or empty. Return");
            return;
        }

        preparePreferenceEditor();
        iEditor.putString(PROPERTY_REG_ID, aGCMID);
        commitEditor();

        Logger.d(TAG, "saveGCMID()--");

    }

    public void removeGCMID(){

        Logger.d(TAG, "removeGCMID()++");

        preparePreferenceEditor();
        // Deletes the key instead of writing an empty string, so later reads see the key as
        // absent.
        iEditor.remove(PROPERTY_REG_ID);
        commitEditor();

        Logger.d(TAG, "removeGCMID()--");
    }

    public void saveAppVersionID(String aAppVersionID){

        Logger.d(TAG, "saveAppVersionID()++");

        Logger.d(TAG, "saveAppVersionID: aAppVersionID: " + aAppVersionID);

        // Null or empty values leave any previously saved app version in place.
        if(aAppVersionID == null || aAppVersionID.isEmpty()){
            Logger.e(TAG, "aGCMID is either null or empty. Return");
            return;
        }

        preparePreferenceEditor();
        iEditor.putString(PROPERTY_APP_VERSION, aAppVersionID);
        commitEditor();

        Logger.d(TAG, "saveAppVersionID()--");

    }

    public void removeAppVersionID(){

        Logger.d(TAG, "removeAppVersionID()++");

        preparePreferenceEditor();
        iEditor.remove(PROPERTY_APP_VERSION);
        commitEditor();

        Logger.d(TAG, "removeAppVersionID()--");
    }

    /**
     * Returns the set held by SharedPreferences when the key exists, otherwise the new empty
     * HashSet passed as the default, so callers get an empty set rather than null when nothing is
     * saved.
     */
    public Set<String> getUserIDsToSend(){

        Set<String> lUsersSet = iPreference.getStringSet(REFERRERS_LIST,
                                                         new HashSet<String>());

        return lUsersSet;
    }


}
