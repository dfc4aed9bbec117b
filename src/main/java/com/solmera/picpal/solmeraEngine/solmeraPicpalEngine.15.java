package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import com.solmera.picpal.gcm.GCMManager;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import java.util.Set;

public class solmeraPicpalEngine {

    // The context used by the engine.
    private Context iContext;

    // iUserProfile will store the reference to the current profile.
    private solmeraProfile iUserProfile;

    // iDeepLinkUsersCount is the number of deep linked users that the logged in user
    // is trying to send a request to.
    private int iDeepLinkUsersCount = 0;




    /**
     * This method checks if the user (logged in user) has any cached deep link userIDs. If present,
     * it will send a friend request automatically to these userIDs. This is useful for the scenario
     * where a user is anonymous, clicks on deepLink and is not logged in. Later when the user registers,
     * we will allow him to send a request to the deep linked user. This way, the user will not have to manually send
     * friend request.
     *
     * @param aListener - The listener which will be called by the engine with the result of each request.
     */
    synchronized public void checkAndBecomeFriend(solmeraPicpalEngineCallbacks.OnAutoFriendListener aListener){
        // The lock covers the checks and the sending loop; the response callbacks are not
        // synchronized methods and do not take it.
        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend()++");

        // Reset iDeepLinkUsersCount since we do not know the number of deep link users yet.
        iDeepLinkUsersCount = 0;

        solmeraProfile lUserProfile = solmeraProfile.getCurrentProfile(iContext);
        String lRegistered = lUserProfile.isiIsRegistered();

        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: lRegistered: " + lRegistered );

        // Only the exact string "true" counts as registered; any other value reports "Not
        // Registered" and sends nothing.
        if(!lRegistered.equals("true")){
            Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: lRegistered is not true. Return");
            if(aListener != null)
                aListener.onAutoFriendComplete("Not Registered", null);
            return;
        }

        // Check if the network connection is present or not
        Boolean lIsNetworkPresent = solmeraNetworkUtils.checkInternetConnection(iContext);

        if(lIsNetworkPresent == false) {
            // ToDo : Put this error in strings.xml
            Logger.e("solmeraPicpalEngine", "Internet is not present. Return");
            if (aListener != null) {
                aListener.onAutoFriendComplete("No Internet connection", null);
            }
            return;
        }

        // Get the sharedPreference with name as UserProfile
        solmeraSharedPreference lPreference = new solmeraSharedPreference(iContext, "UserProfile");

        // Get the userIDs from the sharedPreference.
        final Set<String> lUserIDsList = lPreference.getUserIDsToSend();

        // A missing set and an empty set are treated alike, as nothing to send.
        if(lUserIDsList == null || lUserIDsList.isEmpty()){
            Logger.e("solmeraPicpalEngine", "checkAndBecomeFriend: lUserIDsList is empty. Return");

            if(aListener != null) {
                aListener.onAutoFriendComplete("List is empty", null);
            }
            return;
        }

        // User IDs are present in the list. Send a friend request for each of the userIDs.
        for(String lUserID : lUserIDsList) {
            Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: Making friend with userID: " + lUserID );

            // Check if lUserID == this userID
            if(lUserID.equals(iUserProfile.getmUserID())){
                Logger.w("solmeraPicpalEngine", "checkAndBecomeFriend: lUserID belongs to this userID. Continue");
                if(aListener != null)
                    aListener.onAutoFriendComplete( "Same user", null);

                continue;
            }

            // The listener can be called once per cached ID, for skips as well as results, so a
            // caller must not treat the first call as the end of the whole batch.
            sendFriendRequest(lUserID, "auto", new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {
                @Override
                public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails) {

                    if(aError != null) {
                        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: onFriendResponse: aError: " + aError);
                        if(aListener != null)
                            aListener.onAutoFriendComplete(aError, null);
                    }
                    else {

                        // Only IDs whose request succeeded are removed, so failed IDs stay cached
                        // and are tried again on the next call.
                        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend: Removing user from sharedPreference with userID: " + aUserID);

                        // Now that we have received the data, remove the userID from the sharedPreference
                        lPreference.removeUserID(aUserID);

                        if(aListener != null)
                            aListener.onAutoFriendComplete(null, aSavedFriendDetails);
                    }
                }
            });
        }

        Logger.d("solmeraPicpalEngine", "checkAndBecomeFriend()--");
    }

    /**
     * Each call builds a new GCMManager and starts a new registration; the outcome reaches
     * aListener only through the manager's callback.
     */
    synchronized public void checkAndSendGCMRegistration(final solmeraPicpalEngineCallbacks.OnGCMListener aListener){
        Logger.d("solmeraPicpalEngine", "checkAndSendGCMRegistration()++");

        GCMManager lGCMManager = new GCMManager(iContext);

        lGCMManager.setGCMListener(new GCMManager.GCMRegistrationListener() {
            @Override
            public void onGCMRegistrationComplete(String aError, String aResult) {
                Logger.d("solmeraPicpalEngine", "onGCMRegistrationComplete: aError: "+ aError + " aResult: "+ aResult);
                if(aListener!=null) {
                    Logger.d("solmeraPicpalEngine", "aListener is not null. Calling listener");
                    aListener.onGCMComplete(aError, aResult);
                }
            }
        });

        lGCMManager.register();

        Logger.d("solmeraPicpalEngine", "checkAndSendGCMRegistration()--");
    }

    public class HuddleEventTimer implements solmeraEventsTimer.solmeraTimerEvent{

        // iGraceTime is the time upto which the grace timer will run.
        private long iGraceTime;

        // iHuddleID is the ID of the huddle
        private String iHuddleID;

        public HuddleEventTimer(String aHuddleID, long aGraceTime){
            iGraceTime = aGraceTime;
            iHuddleID = aHuddleID;
        }

        /**
         * aGraceTime is returned here as the expiry, so the constructor must get an absolute UTC
         * time, not a duration.
         */
        @Override
        public long getExpiryTimeInUTC() {
            return iGraceTime;
        }

        public String getHuddleID(){
            return iHuddleID;
        }
    }

    public class PicpalTimerEvent implements solmeraEventsTimer.solmeraTimerEvent{

        private long iRoomLockEpoc;
        private String iHuddleID;

        public PicpalTimerEvent(String aHuddleID, long aRoomLockEpoc){
            iRoomLockEpoc = aRoomLockEpoc;
            iHuddleID = aHuddleID;
        }

        /**
         * The room lock epoch is returned as the expiry, so this timer fires when the room locks.
         */
        @Override
        public long getExpiryTimeInUTC() {
            return iRoomLockEpoc;
        }

        public String getHuddleID(){
            return iHuddleID;
        }
    }

    /**
     * aError and aResponse are plain strings; how they are filled depends on the caller that uses
     * this listener.
     */
    public interface onPicpalFriendResponseListener{
        void onResponse(String aError, String aResponse);
    }

}
