/*
 * Static helpers that read the JSON payloads a huddle (also called a picpal) carries and pull out
 * identifiers, member lists, command types and lock or grace epochs. They also build small JSON
 * objects for preview images and text overlays, and decide from SharedPreferences whether the
 * invitation or suggestion card may be shown. Most ID lookups use the same chain: the mobile key,
 * then the user ID key, then the Facebook user ID key. Parse failures are caught and logged, and
 * the caller gets a default (null, 0, an empty or partial collection, false or -1), so callers
 * must check for these values. The class keeps no state of its own: reassignOwner mutates the list
 * it is given, and the two card checks only read preferences.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solmera.picpal.fragment.GalleryActivityFragment;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class solmeraHuddleUtils {

    /**
     * Log tag used by most methods here; getInvitedHuddleType logs under the same literal string
     * directly.
     */
    private static final String TAG = "HuddleUtils";

    /**
     * Returns the huddle ID, or the wall item share ID when the huddle ID key is absent or empty.
     * Because optString yields "" for a missing key, a payload with neither key returns "", while
     * a payload that fails to parse returns null.
     */
    public static String getPayloadHuddleID(String JSONResult) {
        String lHuddleID = null;
        JSONObject lObject;

        try {
            lObject = new JSONObject(JSONResult);
            lHuddleID = lObject.optString(HuddleJSONInfo.KEY_HUDDLE_ID);
            // Fall back to the wall item share ID when no huddle ID is present
            if (lHuddleID.isEmpty()) {
                lHuddleID = lObject.optString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lHuddleID;
    }

    /**
     * Finds the owner object and applies the mobile, then user ID, then Facebook ID fallback. A
     * missing owner object makes getJSONObject throw, so the result stays null.
     */
    public static String getOwnerUserIDFromPayload(String JSONResult) {
        String lOwnerID = null;
        JSONObject object;
        JSONObject lOwnerObject;

        try {
            object = new JSONObject(JSONResult);
            lOwnerObject = object.getJSONObject(HuddleJSONInfo.KEY_OWNER);
            lOwnerID = lOwnerObject.optString(HuddleJSONInfo.KEY_MOBILE);
            if (lOwnerID == null || lOwnerID.isEmpty()) {
                lOwnerID = lOwnerObject.optString(HuddleJSONInfo.KEY_USER_ID);
            }
            // If the Facebook key is also missing, getString throws and the method returns the ""
            // left by the optString calls above, not null. For example, an owner of {"name":"A"}
            // gives "".
            if (lOwnerID == null || lOwnerID.isEmpty()) {
                lOwnerID = lOwnerObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lOwnerID;
    }

    /**
     * Same ID fallback as getOwnerUserIDFromPayload, but on an object the caller has already
     * parsed. On a JSONException it returns at once with whatever the optString steps produced,
     * usually "", and skips the exit log.
     */
    public static String extractUserIDFromJSONObject(JSONObject aJSONObject) {
        Logger.d(TAG, "extractUserIDFromJSONObject()++");
        String lUserID = null;

        try {
            lUserID = aJSONObject.optString(HuddleJSONInfo.KEY_MOBILE);
            if (lUserID == null || lUserID.isEmpty()) {
                lUserID = aJSONObject.optString(HuddleJSONInfo.KEY_USER_ID);
            }
            if (lUserID == null || lUserID.isEmpty()) {
                lUserID = aJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return lUserID;
        }

        Logger.d(TAG, "extractUserIDFromJSONObject()--");
        return lUserID;
    }

    /**
     * Same result as getOwnerUserIDFromPayload, except that the string passed in is the owner
     * object itself rather than the whole payload. The string from getCreatorJSONString is a
     * suitable input.
     */
    public static String getOwnerIDFromOwnerJSONString(String aOwnerJSONString) {
        String lOwnerID = null;
        JSONObject object;

        try {
            object = new JSONObject(aOwnerJSONString);
            lOwnerID = object.optString(HuddleJSONInfo.KEY_MOBILE);
            if (lOwnerID == null || lOwnerID.isEmpty()) {
                lOwnerID = object.optString(HuddleJSONInfo.KEY_USER_ID);
            }
            if (lOwnerID == null || lOwnerID.isEmpty()) {
                lOwnerID = object.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lOwnerID;
    }

    /**
     * Builds contacts from the user IDs array of a start-huddle payload. Each entry must have a
     * name, and its ID comes from the usual three-key fallback.
     */
    public static ArrayList<solmeraContact> getInvitedUsersContactDataOnStartHuddle(String result) {
        ArrayList<solmeraContact> usersList = new ArrayList<>();
        JSONArray usersListString;

        try {
            JSONObject object       = new JSONObject(result);
            usersListString         = object.getJSONArray(HuddleJSONInfo.KEY_USER_IDS);

            // Any failure inside the loop (missing name, missing IDs, non-object element) jumps to
            // the catch and ends the loop. The caller then gets the contacts built so far: with
            // three entries where the second lacks a name, the list holds only the first.
            for (int i = 0; i < usersListString.length(); i++) {
                solmeraContact      inviteeData;
                JSONObject          inviteeJsonObject;

                inviteeData = new solmeraContact();
                inviteeJsonObject = usersListString.getJSONObject(i);
                // getString throws when the name key is missing, so a nameless invitee ends
                // parsing here.
                inviteeData.setContactName(inviteeJsonObject.getString(HuddleJSONInfo.KEY_NAME));
                String lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_MOBILE);
                if (lUserID == null || lUserID.isEmpty()) {
                    lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_USER_ID);
                }
                if (lUserID == null || lUserID.isEmpty()) {
                    lUserID = inviteeJsonObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                }
                inviteeData.setContactUserID(lUserID);

                Logger.d(TAG, "Invitee user name is " + inviteeData.getContactName() +
                        " and ID is " + inviteeData.getContactUserID());

                usersList.add(inviteeData);
            }

            // A missing or malformed array key throws before the loop, giving an empty list rather
            // than null.
            Logger.d(TAG, "Users list string is " + usersListString.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }

        return usersList;
    }

    /**
     * Returns the owner as a contact, with the ID chosen by the mobile, user ID, Facebook ID
     * fallback. Both the ID and the name key are required.
     */
    public static solmeraContact getCreatorID(String result) {
        solmeraContact ownerContactData;
        String creatorID;
        String creatorName;

        ownerContactData = new solmeraContact();
        try {
            JSONObject object   = new JSONObject(result);
            JSONObject ownerObject = object.getJSONObject(HuddleJSONInfo.KEY_OWNER);
            creatorID   = ownerObject.optString(HuddleJSONInfo.KEY_MOBILE);
            if (creatorID == null || creatorID.isEmpty()) {
                creatorID = ownerObject.optString(HuddleJSONInfo.KEY_USER_ID);
            }
            if (creatorID == null || creatorID.isEmpty()) {
                creatorID = ownerObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
            }
            // The name is read after the ID, so an owner without a name fails here and the whole
            // method returns null rather than a partly filled contact.
            creatorName = ownerObject.getString(HuddleJSONInfo.KEY_NAME);
            ownerContactData.setContactName(creatorName);
            ownerContactData.setContactUserID(creatorID);
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
            // Callers must null-check: any parse failure discards the contact.
            ownerContactData = null;
        }

        return ownerContactData;
    }

    /**
     * Maps the command string of a payload to a CommandType. The string is compared against each
     * constant in turn and the first equal constant wins.
     */
    public static HuddleJSONInfo.CommandType getCommand(String jsonReturn) {
        String command = null;
        HuddleJSONInfo.CommandType commandType = HuddleJSONInfo.CommandType.HuddleCommandNone;

        //parse the string for the JSON return result
        try {
            JSONObject      JsonReturn = new JSONObject(jsonReturn);
            // getString throws when the command key is missing, which leaves command null. That
            // skips the chain and returns HuddleCommandNone.
            command = JsonReturn.getString(HuddleJSONInfo.KEY_COMMAND);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (command != null) {
            if (command.equals(HuddleJSONInfo.VALUE_COMMAND_START_HUDDLE)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandStart;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_JOIN_RESULT)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandJoinResult;
            } else if(command.equals(HuddleJSONInfo.VALUE_COMMAND_JOIN_INFO)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandJoinInfo;
            } else if(command.equals(HuddleJSONInfo.VALUE_HUDDLE_RESULT_IMAGE)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandReceivedCollage;
            } else if(command.equals(HuddleJSONInfo.VALUE_COMMAND_SEND_IMAGE)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandSendImage;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_HUDDLE_STATUS)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandStatus;
            } else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_HUDDLE_RESULT)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandHuddleResult;
            } else if (command.equals(HuddleJSONInfo.VALUE_ERROR)) {
                commandType = HuddleJSONInfo.CommandType.HuddleError;
            } else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_PREVIEW)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandPreview;
            } else if (command.equals(HuddleJSONInfo.KEY_CURRENT_HUDDLE_RESULT)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandCurrentHuddle;
            } else if (command.equals(HuddleJSONInfo.KEY_CONFIG_RESULT)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandConfigResult;
            } else if (command.equals(HuddleJSONInfo.KEY_SOCIAL_NOTIFICATION)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandSocialNotification;
            } else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_REMINDER)) {
                commandType = HuddleJSONInfo.CommandType.HuddleCommandReminder;
            } else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_LEAVE_RESULT)) {
                // A command string that matches none of the constants also falls through to
                // HuddleCommandNone.
                commandType = HuddleJSONInfo.CommandType.HuddleCommandLeaveResult;
            }
        }

        return commandType;
    }

    /**
     * Defaults to candid in every uncertain case: null input, bad JSON or a missing type key. Only
     * an exact match of the candid value gives candid; any other present value gives memories.
     */
    public static IndividualHuddleEngine.HuddleType getInvitedHuddleType(String jsonResult) {
        IndividualHuddleEngine.HuddleType type;
        String huddleType;

        if (jsonResult == null) {
            Logger.d("HuddleUtils", "jsonResult is null");
            type = IndividualHuddleEngine.HuddleType.HuddleTypeCandid;
        } else {
            Logger.d("HuddleUtils", "Getting huddle type");
            try {
                JSONObject json = new JSONObject(jsonResult);
                huddleType = json.getString(HuddleJSONInfo.KEY_HUDDLE_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
                // Returns early because huddleType would be unassigned past this point.
                return IndividualHuddleEngine.HuddleType.HuddleTypeCandid;
            }

            if (huddleType.equals(HuddleJSONInfo.VALUE_HUDDLE_CANDID)) {
                Logger.d("HuddleUtils", "Huddle type is candid");
                type = IndividualHuddleEngine.HuddleType.HuddleTypeCandid;
            } else {
                Logger.d("HuddleUtils", "Huddle type is memory");
                type = IndividualHuddleEngine.HuddleType.HuddleTypeMemories;
            }
        }

        return type;
    }

    /**
     * Returns the seconds left until the room lock epoch. The epoch is stored as a string of
     * seconds and compared against the current time in seconds. For example, a lock epoch 90
     * seconds ahead of now gives 90, and one 30 seconds past gives -30.
     */
    public static int getRoomLockRemaingTime(String jsonString) {
        String roomLockEpoch;
        long roomLockEpochTime;
        int roomLockTimeRemaining = 0;
        long presentEpochTime;

        try {
            JSONObject json = new JSONObject(jsonString);
            roomLockEpoch = json.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH);
            // currentTimeMillis is divided by 1000 so both sides are in seconds; comparing the
            // epoch against milliseconds would give a result off by a factor of about a thousand.
            presentEpochTime = System.currentTimeMillis()/1000;
            roomLockEpochTime = Long.parseLong(roomLockEpoch);
            // The long difference is narrowed to int; any failure leaves 0, which callers cannot
            // tell apart from a lock that falls exactly now.
            roomLockTimeRemaining = (int)(roomLockEpochTime - presentEpochTime);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return roomLockTimeRemaining;
    }

    /**
     * Like getRoomLockRemaingTime, but takes an epoch already in seconds and returns a long. An
     * input of 0 is treated as "no epoch" and yields 0; otherwise the result is negative once the
     * epoch has passed.
     */
    public static long getRoomLockPeriod(long aRoomLockEpoc) {
        long lPeriod = 0;
        Logger.d(TAG, "getRoomLockPeriod called");
        if (aRoomLockEpoc == 0) {
            Logger.e(TAG, "getRoomLockPeriod: aRoomLockEpoc is 0");
        } else {
            long lPresentEpochTime = System.currentTimeMillis()/1000;
            Logger.d(TAG, "presentEpoc: " + lPresentEpochTime + " aRoomlockepoc : " + aRoomLockEpoc);
            lPeriod = (aRoomLockEpoc - lPresentEpochTime);
        }
        return lPeriod;
    }

    /**
     * Same parsing as getInvitedUsersContactDataOnStartHuddle, but reads the invited members
     * array. On a failing element it likewise returns the list built so far.
     */
    public static ArrayList<solmeraContact> getInvitedUsersContactData(String result) {
        ArrayList<solmeraContact> usersList = new ArrayList<>();
        JSONArray usersListString;

        try {
            JSONObject object       = new JSONObject(result);
            usersListString         = object.getJSONArray(HuddleJSONInfo.KEY_INVITED_MEMBERS);

            for (int i = 0; i < usersListString.length(); i++) {
                solmeraContact      inviteeData;
                JSONObject          inviteeJsonObject;

                inviteeData = new solmeraContact();
                inviteeJsonObject = usersListString.getJSONObject(i);
                inviteeData.setContactName(inviteeJsonObject.getString(HuddleJSONInfo.KEY_NAME));
                String lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_MOBILE);
                if (lUserID == null || lUserID.isEmpty()) {
                    lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_USER_ID);
                }
                if (lUserID == null || lUserID.isEmpty()) {
                    lUserID = inviteeJsonObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                }
                inviteeData.setContactUserID(lUserID);

                Logger.d(TAG, "Invitee user name is " + inviteeData.getContactName() +
                        " and ID is " + inviteeData.getContactUserID());

                usersList.add(inviteeData);
            }

            Logger.d(TAG, "Users list string is " + usersListString.toString());
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }

        return usersList;
    }

    /**
     * Parses a JSON array of members (not a whole payload) into a map from user ID to contact.
     * Null or empty input gives null.
     */
    public static HashMap<String, solmeraFacebookContact> getInvitedMembersContactData(String aUsersListJSONString) {
        Logger.d(TAG, "getInvitedUsersContactData()++");
        HashMap<String, solmeraFacebookContact> lMembersContactData;
        JSONArray lMembersArray;

        if (aUsersListJSONString == null || aUsersListJSONString.isEmpty()) {
            Logger.e(TAG, "aUsersList is null or empty. Retun");
            Logger.d(TAG, "getInvitedUsersContactData()--");
            lMembersContactData = null;
        } else {
            Logger.d(TAG, "aUsersList: " + aUsersListJSONString);
            lMembersContactData = new HashMap<>();

            try {
                lMembersArray     = new JSONArray(aUsersListJSONString);

                for (int i = 0; i < lMembersArray.length(); i++) {
                    solmeraFacebookContact      inviteeData;
                    JSONObject          inviteeJsonObject;

                    inviteeData = new solmeraFacebookContact();
                    inviteeJsonObject = lMembersArray.getJSONObject(i);
                    // The ID uses the mobile, user ID, Facebook ID fallback. The display name
                    // falls back from the name key to the Facebook display name key and may end up
                    // "" since both reads use optString.
                    String lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_MOBILE);
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    }
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = inviteeJsonObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                    }
                    String lDisplayName = inviteeJsonObject.optString(HuddleJSONInfo.KEY_NAME);
                    if (lDisplayName == null || lDisplayName.isEmpty()) {
                        lDisplayName = inviteeJsonObject.optString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
                    }
                    inviteeData.setiDisplayName(lDisplayName);
                    inviteeData.setUserID(lUserID);

                    Logger.d(TAG, "Invitee user name is " + inviteeData.getNameToDisplay() +
                            " and ID is " + inviteeData.getUserID());

                    // Members with the same ID overwrite each other, so the map keeps the last
                    // one. HashMap also keeps no order; getOrderedInvitedMembersContactData
                    // preserves it.
                    lMembersContactData.put(lUserID, inviteeData);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error while getting users list");
                e.printStackTrace();
                // Unlike the list-returning parsers, any failure discards the partly filled map
                // and returns null.
                return null;
            }
            Logger.d(TAG, "getInvitedUsersContactData()--");
        }

        return lMembersContactData;
    }

    /**
     * Same as getInvitedMembersContactData, but also stores the Facebook image ID. It returns a
     * LinkedHashMap so iteration follows the array order.
     */
    public static LinkedHashMap<String, solmeraFacebookContact> getOrderedInvitedMembersContactData(String aUsersListJSONString) {
        Logger.d(TAG, "getInvitedUsersContactData()++");
        LinkedHashMap<String, solmeraFacebookContact> lMembersContactData;
        JSONArray lMembersArray;

        if (aUsersListJSONString == null || aUsersListJSONString.isEmpty()) {
            Logger.e(TAG, "aUsersList is null or empty. Retun");
            Logger.d(TAG, "getInvitedUsersContactData()--");
            lMembersContactData = null;
        } else {
            Logger.d(TAG, "aUsersList: " + aUsersListJSONString);
            lMembersContactData = new LinkedHashMap<>();

            try {
                lMembersArray     = new JSONArray(aUsersListJSONString);

                for (int i = 0; i < lMembersArray.length(); i++) {
                    solmeraFacebookContact      inviteeData;
                    JSONObject          inviteeJsonObject;

                    inviteeData = new solmeraFacebookContact();
                    inviteeJsonObject = lMembersArray.getJSONObject(i);
                    String lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_MOBILE);
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    }
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = inviteeJsonObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                    }
                    String lDisplayName = inviteeJsonObject.optString(HuddleJSONInfo.KEY_NAME);
                    if (lDisplayName == null || lDisplayName.isEmpty()) {
                        lDisplayName = inviteeJsonObject.optString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
                    }
                    String lImageID = inviteeJsonObject.optString(HuddleJSONInfo.KEY_FACEBOOK_IMAGEID);
                    inviteeData.setiDisplayName(lDisplayName);
                    inviteeData.setUserID(lUserID);
                    inviteeData.setUserImageID(lImageID);

                    Logger.d(TAG, "Invitee user name is " + inviteeData.getNameToDisplay() +
                            " and ID is " + inviteeData.getUserID());

                    // For a repeated ID, LinkedHashMap keeps the position of the first entry but
                    // stores the contact from the later one.
                    lMembersContactData.put(lUserID, inviteeData);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Error while getting users list");
                e.printStackTrace();
                return null;
            }
            Logger.d(TAG, "getInvitedUsersContactData()--");
        }

        return lMembersContactData;
    }

    /**
     * True only when the room lock epoch lies strictly in the future. Null input, bad JSON, a
     * missing lock key or a non-numeric epoch all give false.
     */
    public static boolean isHuddleActive(String payLoad) {
        String roomLockEpoch;
        int timeRemained;
        boolean isHuddleActive = false;

        if (payLoad == null) {
            Logger.d(TAG, "payload is null");
        } else {
            try {
                JSONObject object = new JSONObject(payLoad);
                roomLockEpoch = object.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH);
                timeRemained = getLockTimeRemained(roomLockEpoch);
                Logger.d(TAG, "Time remained to lock the room is " + timeRemained);

                // A remaining time of exactly 0 counts as expired.
                if (timeRemained <= 0) {
                    Logger.d(TAG, "huddle expired. Cannot start");
                } else {
                    Logger.d(TAG, "active huddle");
                    isHuddleActive = true;
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Exception while parsing JSON");
                e.printStackTrace();
            } catch (Exception e) {
                Logger.e(TAG, "Exception other than json parsing");
                e.printStackTrace();
            }
        }

        return isHuddleActive;
    }

    /**
     * Seconds from now until the given epoch string, narrowed to int. A non-numeric string throws
     * NumberFormatException, which isHuddleActive catches in its general handler.
     */
    private static int getLockTimeRemained(String roomLockEpoch) throws Exception {
        long systemTime;
        long epochTime;

        systemTime = System.currentTimeMillis() / 1000;
        epochTime = Long.parseLong(roomLockEpoch);

        return (int)(epochTime - systemTime);
    }

    /**
     * Reads the literal "type" key: "convo" gives PicpalTypeConvo and "memory" gives
     * HuddleTypeMemories. Null input, bad JSON, a missing key or any other value all default to
     * PicpalTypeConvo.
     */
    public static IndividualHuddleEngine.HuddleType getPicpalType(String aPayload) {
        Logger.d(TAG, "getPicpalType()++");
        IndividualHuddleEngine.HuddleType lPicpalType;
        JSONObject lPayloadObject;
        String lPicpalTypeString;

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null");
            lPicpalType = IndividualHuddleEngine.HuddleType.PicpalTypeConvo;
            Logger.d(TAG, "getPicpalType()--");
        } else {
            try {
                lPayloadObject = new JSONObject(aPayload);
                lPicpalTypeString = lPayloadObject.getString("type");
                // The matched cases return early and so skip the exit log below; only the
                // unmatched-value path reaches it.
                if (lPicpalTypeString.equals("convo")) {
                    return IndividualHuddleEngine.HuddleType.PicpalTypeConvo;
                } else if (lPicpalTypeString.equals("memory")) {
                    return IndividualHuddleEngine.HuddleType.HuddleTypeMemories;
                } else {
                    lPicpalType = IndividualHuddleEngine.HuddleType.PicpalTypeConvo;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                lPicpalType = IndividualHuddleEngine.HuddleType.PicpalTypeConvo;
                return lPicpalType;
            } catch (Exception e) {
                e.printStackTrace();
                lPicpalType = IndividualHuddleEngine.HuddleType.PicpalTypeConvo;
                return lPicpalType;
            }
            Logger.d(TAG, "getConvoPreviewSenderID()--");
        }

        return lPicpalType;
    }

    /**
     * Returns the begin epoch as a long, or 0 on any failure. getString turns a numeric JSON value
     * into its string form, so both "1500" and 1500 parse to 1500.
     */
    public static long getCreatedDate(String aPayload) {
        long receivedTimeout = 0;

        try {
            JSONObject json = new JSONObject(aPayload);

            receivedTimeout = Long.parseLong(json.getString(HuddleJSONInfo.KEY_BEGIN_EPOCH));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception other than json parsing");
            e.printStackTrace();
        }

        return receivedTimeout;
    }

    /**
     * Returns the huddle subject, or null when the input is null, does not parse or has no subject
     * key.
     */
    public static String getSubject(String aJSONResponse) {
        String subject = null;
        JSONObject jsonObject;

        if (aJSONResponse == null) {
            Logger.e(TAG, "aJSONResponse is null. Returning");
        } else {
            try {
                Logger.d(TAG, "Parsing aJSONResponse");
                jsonObject = new JSONObject(aJSONResponse);
                subject = jsonObject.getString(HuddleJSONInfo.KEY_HUDDLE_SUBJECT);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.e(TAG, "Exception while parsing");
            }
        }

        return subject;
    }

    /**
     * Returns the notification message or null. The exception is only logged with a short message,
     * without a stack trace.
     */
    public static String getNotificationMessage(String aPayload) {
        JSONObject object;
        String notificationMessage = null;

        try {
            object = new JSONObject(aPayload);
            notificationMessage = object.getString(HuddleJSONInfo.KEY_HUDDLE_NOTIFICATION_MESSAGE);
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while getting ");
        }

        return notificationMessage;
    }

    /**
     * Same pattern as getCreatedDate, but for the room lock epoch: a long in seconds, or 0 when it
     * is absent or not numeric.
     */
    public static long getHuddleLockTime(String aPayload) {
        long receivedTimeout = 0;

        try {
            JSONObject json = new JSONObject(aPayload);

            receivedTimeout = Long.parseLong(json.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception other than json parsing");
            e.printStackTrace();
        }

        return receivedTimeout;
    }
    /**
     * Grace epoch from the payload, parsed like the lock epoch; 0 means it was absent or
     * unreadable.
     */
    public static long getGraceEpoch(String jsonObject) {
        long graceEpoch = 0;

        try {
            JSONObject json = new JSONObject(jsonObject);
            graceEpoch = Long.parseLong(json.getString(HuddleJSONInfo.KEY_GRACE_EPOCH));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(TAG, "Exception other than json parsing");
            e.printStackTrace();
        }

        return graceEpoch;
    }

    /**
     * Guarded version of getOwnerIDFromOwnerJSONString: null or empty input returns null without
     * an attempt to parse.
     */
    public static String getOwnerIDFromString(String aOwnerString) {
        Logger.d(TAG, "getOwnerIDFromString() ++");
        String lOwnerID = null;
        JSONObject lOwnerObject;

        if (aOwnerString == null || aOwnerString.isEmpty()) {
            Logger.d(TAG, "Owner string is either null or empty. Return");
        } else {
            try {
                lOwnerObject = new JSONObject(aOwnerString);
                lOwnerID = lOwnerObject.optString(HuddleJSONInfo.KEY_MOBILE);
                if (lOwnerID == null || lOwnerID.isEmpty()) {
                    lOwnerID = lOwnerObject.optString(HuddleJSONInfo.KEY_USER_ID);
                }
                if (lOwnerID == null || lOwnerID.isEmpty()) {
                    lOwnerID = lOwnerObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                }
            } catch (JSONException e) {
                Logger.e(TAG, "JSONException while parsing");
                e.printStackTrace();
            }

            Logger.d(TAG, "getOwnerIDFromString() --");
        }

        return lOwnerID;
    }

    /**
     * Parses a JSON array of user objects into a list of IDs, using the three-key fallback. The
     * returned list is never null, even for null or empty input.
     */
    public static ArrayList<String> getInvitedUserIDsFromString(String aUserIDsString) {
        Logger.d(TAG, "getInvitedUserIDsFromString() ++");
        ArrayList<String> lInvitedUserIDsList = new ArrayList<>();
        JSONArray lUserObjectsList;

        if (aUserIDsString == null || aUserIDsString.isEmpty()) {
            Logger.d(TAG, "Owner string is either null or empty. Return");
        } else {
            try {
                lUserObjectsList = new JSONArray(aUserIDsString);
                for (int lUserIDsPosition = 0; lUserIDsPosition < lUserObjectsList.length(); lUserIDsPosition++) {
                    JSONObject lUserObject = lUserObjectsList.getJSONObject(lUserIDsPosition);
                    String lUserID = lUserObject.optString(HuddleJSONInfo.KEY_MOBILE);
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = lUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    }
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = lUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                    }
                    // Entries whose resolved ID is empty are skipped rather than added as "".
                    if (lUserID != null && !lUserID.isEmpty()) {
                        lInvitedUserIDsList.add(lUserID);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "JSONException while parsing");
                e.printStackTrace();
            }

            Logger.d(TAG, "getOwnerIDFromString() --");
        }

        return lInvitedUserIDsList;
    }

    /**
     * Parses a "::" separated preview header into a JSON object with the picpal ID, friend ID,
     * width, height, x and y. Any input that does not qualify (null, fewer than seven fields, or a
     * third field other than "huddlepreview") returns an empty object, not null, so callers should
     * test for keys rather than for null.
     */
    public static JSONObject getPreviewHeader(String aHeaderString) {
        JSONObject lPreviewDetails = new JSONObject();

        // Header layout: picpalID::friendID::huddlepreview::width::height::x::y
        if (aHeaderString == null) {
        } else {
            // String.split drops trailing empty fields, so "p::f::huddlepreview::640::480::10::"
            // has six fields and is rejected. "p::f::huddlepreview::640::480::10::20" gives
            // {picpal_id:p, friend_id:f, width:640, height:480, x:10, y:20}.
            String[] lHeaderDetails = aHeaderString.split("::");

            if (lHeaderDetails == null) {
            } else if (lHeaderDetails.length < 7) {
            } else if (lHeaderDetails[2].equals("huddlepreview") == false) {
            } else {
                try {
                    lPreviewDetails.put("picpal_id", lHeaderDetails[0]);
                    lPreviewDetails.put("friend_id", lHeaderDetails[1]);
                    // Integer.parseInt throws NumberFormatException for a non-numeric field. Only
                    // JSONException is caught here, so that exception reaches the caller.
                    lPreviewDetails.put("width", Integer.parseInt(lHeaderDetails[3]));
                    lPreviewDetails.put("height", Integer.parseInt(lHeaderDetails[4]));
                    lPreviewDetails.put("x", Integer.parseInt(lHeaderDetails[5]));
                    lPreviewDetails.put("y", Integer.parseInt(lHeaderDetails[6]));
                } catch (JSONException e) {
                    e.printStackTrace();
                    lPreviewDetails = null;
                }
            }
        }

        return lPreviewDetails;
    }

    /**
     * Parses a "::" separated conversation image header into picpal ID, image SHA, friend ID,
     * command and user text. Unlike getPreviewHeader, null input or a short header returns null.
     */
    public static JSONObject getConvoPreviewHeader(String aHeaderString) {
        Logger.d(TAG, "getConvoPreviewHeader()++");
        JSONObject lConvoImageDetail = null;

        if (aHeaderString == null) {
            Logger.e(TAG, "aHeaderString is null");
            Logger.d(TAG, "getConvoPreviewHeader()--");
        } else {
            String[] lHeaderDetails = aHeaderString.split("::");

            if (lHeaderDetails == null) {
                Logger.e(TAG, "lHeaderDetails is null");
                Logger.d(TAG, "getConvoPreviewHeader()--");
            } else if (lHeaderDetails.length < 6) {
                Logger.e(TAG, "lHeaderDetails length is less than 6");
                Logger.d(TAG, "getConvoPreviewHeader()--");
            }
            else {
                lConvoImageDetail = new JSONObject();
                Logger.d(TAG, "setPicpalID: " + lHeaderDetails[0] + " setImageSHA: " + lHeaderDetails[1] + " setiUserID: " +
                        lHeaderDetails[2] + " setCommand: " + lHeaderDetails[3] + " setUserTextInfo" + lHeaderDetails[4]);

                try {
                    lConvoImageDetail.put("picpal_id", lHeaderDetails[0]);
                    lConvoImageDetail.put("image_sha", lHeaderDetails[1]);
                    lConvoImageDetail.put("friend_id", lHeaderDetails[2]);
                    lConvoImageDetail.put("command", lHeaderDetails[3]);
                    // User text that itself contains "::" is split, so only the part before the
                    // first separator lands in user_textinfo.
                    lConvoImageDetail.put("user_textinfo", lHeaderDetails[4]);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                Logger.d(TAG, "getConvoPreviewHeader()--");
            }
        }

        return lConvoImageDetail;
    }

    /**
     * Builds the same object shape that getPreviewHeader produces, from values already in hand. A
     * null picpal ID or participant ID returns null.
     */
    public static JSONObject generatePreviewHeader(String aPicpalID, String aParticipantID, int aWidth, int aHeight, int aX, int aY) {
        Logger.d(TAG, "generatePreviewHeader()++");
        JSONObject lPreviewDetails;

        if (aPicpalID == null || aParticipantID == null) {
            Logger.e(TAG, "aPicpalID is null");
            lPreviewDetails = null;
            Logger.d(TAG, "generatePreviewHeader()--");
        } else {
            Logger.d(TAG, "generating preview header for ID" + aParticipantID);
            lPreviewDetails = new JSONObject();
            try {
                lPreviewDetails.put("picpal_id", aPicpalID);
                lPreviewDetails.put("friend_id", aParticipantID);
                lPreviewDetails.put("width", aWidth);
                lPreviewDetails.put("height", aHeight);
                lPreviewDetails.put("x", aX);
                lPreviewDetails.put("y", aY);
            } catch (JSONException e) {
                e.printStackTrace();
                lPreviewDetails = null;
            }

            Logger.d(TAG, "generatePreviewHeader()--");
        }

        return lPreviewDetails;
    }

    /**
     * Returns the invited members array re-serialised as a string. The string suits
     * getInvitedMembersContactData and getPicpalInvitedUserIDs, which expect a bare array. A
     * missing or non-array key gives null.
     */
    public static String getPicpalInviteesJSONString(String aPayload) {
        Logger.d(TAG, "getUserIDsJSONString called");
        String                  lInviteesJSONString = null;
        JSONObject              object;
        JSONArray               usersListJSONArray;

        try {
            object              = new JSONObject(aPayload);
            usersListJSONArray  = object.getJSONArray(HuddleJSONInfo.KEY_INVITED_MEMBERS);

            lInviteesJSONString = usersListJSONArray.toString();
            Logger.d(TAG, "Users list string is " + lInviteesJSONString);
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }

        return lInviteesJSONString;
    }

    /**
     * Takes a bare JSON array string of user objects, not a payload. Null input returns null;
     * otherwise a list is always returned, holding only non-empty IDs.
     */
    public static ArrayList<String> getPicpalInvitedUserIDs(String aUsersInfoString) {
        Logger.d(TAG, "getInvitedUserIDs()++");
        ArrayList<String> lInvitedUsersIDsList;

        if (aUsersInfoString == null) {
            Logger.e(TAG, "aPayload is null. return");
            lInvitedUsersIDsList = null;
            Logger.d(TAG, "getInvitedUserIDs()--");
        } else {
            JSONObject lIndividualUserObject;
            JSONArray lPayloadObject;
            int lUsersCount;
            String lUserID;

            Logger.d(TAG, "aPayload: " + aUsersInfoString);
            lInvitedUsersIDsList = new ArrayList<>();

            try {
                lPayloadObject = new JSONArray(aUsersInfoString);

                for (lUsersCount = 0; lUsersCount < lPayloadObject.length(); lUsersCount++) {
                    lIndividualUserObject = lPayloadObject.getJSONObject(lUsersCount);
                    // The mobile key is the literal "mobile" here rather than the shared constant,
                    // so renaming the constant would not change this lookup.
                    lUserID = lIndividualUserObject.optString("mobile");
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = lIndividualUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    }
                    if (lUserID == null || lUserID.isEmpty()) {
                        lUserID = lIndividualUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                    }
                    if (lUserID != null && !lUserID.isEmpty()) {
                        lInvitedUsersIDsList.add(lUserID);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger.d(TAG, "lInvitedUsersIDsList: " + lInvitedUsersIDsList.toString());
            Logger.d(TAG, "getInvitedUserIDs()--");
        }

        return lInvitedUsersIDsList;
    }

    /**
     * Copies each element of a JSON array string into a list of strings. getString converts
     * non-string elements to text, so [1,"a"] gives ["1","a"]. Null input gives null, and a parse
     * failure partway leaves the elements read so far.
     */
    public static ArrayList<String> convertJSONArrayToArrayList(String aJSONArrayString) {
        Logger.d(TAG, "getInvitedUserIDs()++");
        ArrayList<String> lInvitedUsersIDsList;

        if (aJSONArrayString == null) {
            Logger.e(TAG, "aPayload is null. return");
            lInvitedUsersIDsList = null;
            Logger.d(TAG, "getInvitedUserIDs()--");
        } else {
            JSONArray lPayloadObject;
            int lUsersCount;

            Logger.d(TAG, "aPayload: " + aJSONArrayString);
            lInvitedUsersIDsList = new ArrayList<>();

            try {
                lPayloadObject = new JSONArray(aJSONArrayString);

                for (lUsersCount = 0; lUsersCount < lPayloadObject.length(); lUsersCount++) {
                    lInvitedUsersIDsList.add(lPayloadObject.getString(lUsersCount));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger.d(TAG, "lInvitedUsersIDsList: " + lInvitedUsersIDsList.toString());
            Logger.d(TAG, "getInvitedUserIDs()--");
        }

        return lInvitedUsersIDsList;
    }

    /**
     * Same input as getPicpalInvitedUserIDs, with one difference: it has no non-empty check, so an
     * entry whose Facebook ID key holds "" adds an empty string to the list.
     */
    public static ArrayList<String> getInvitedUserIDs(String aPayload) {
        Logger.d(TAG, "getInvitedUserIDs()++");
        ArrayList<String> lInvitedUsersIDsList;

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. return");
            lInvitedUsersIDsList = null;
            Logger.d(TAG, "getInvitedUserIDs()--");
        } else {
            JSONObject lIndividualUserObject;
            JSONArray lPayloadObject;
            int lUsersCount;
            String lUserID;

            Logger.d(TAG, "aPayload: " + aPayload);
            lInvitedUsersIDsList = new ArrayList<>();

            try {
                lPayloadObject = new JSONArray(aPayload);

                for (lUsersCount = 0; lUsersCount < lPayloadObject.length(); lUsersCount++) {
                    lIndividualUserObject = lPayloadObject.getJSONObject(lUsersCount);
                    lUserID = lIndividualUserObject.optString("mobile");
                    if (lUserID == null || lUserID.isEmpty()) {
                        Logger.d(TAG, "getInvitedUserIDs: lUserID is either null or empty");
                        lUserID = lIndividualUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    }
                    if (lUserID == null || lUserID.isEmpty()) {
                        Logger.d(TAG, "getInvitedUserIDs: lUserID is either null or empty");
                        lUserID = lIndividualUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                    }
                    lInvitedUsersIDsList.add(lUserID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger.d(TAG, "lInvitedUsersIDsList: " + lInvitedUsersIDsList.toString());
            Logger.d(TAG, "getInvitedUserIDs()--");
        }

        return lInvitedUsersIDsList;
    }

    /**
     * Moves the first occurrence of the owner ID to the front of the given list, in place, and
     * keeps the order of the rest. For example, [a, b, owner, c] becomes [owner, a, b, c]. If the
     * owner is absent, or the list or owner ID is null or empty, the list is left unchanged.
     */
    public static void reassignOwner(ArrayList<String> aInvitedUsersList, String aOwnerID) {
        Logger.d(TAG, "reassignOwner()++");

        if (aInvitedUsersList == null || aInvitedUsersList.isEmpty() || aOwnerID == null) {
            Logger.e(TAG, "aInvitedUsersList is either null or empty");
            Logger.d(TAG, "reassignOwner()--");
        } else {
            String lUserID;

            Logger.d(TAG, "before reassigning aInvitedUsersList: " + aInvitedUsersList.toString());

            for (int i = 0; i < aInvitedUsersList.size(); i++) {
                lUserID = aInvitedUsersList.get(i);
                Logger.d(TAG, "lUserID: " + lUserID);
                // Null entries are skipped so equals is never called on null.
                if (lUserID == null) {
                    continue;
                }

                if (lUserID.equals(aOwnerID)) {
                    Logger.d(TAG, "owner found at position " + i);
                    // The remove must come before the insert at 0; inserting first would shift the
                    // owner to index i+1 and the removal would take the wrong element.
                    aInvitedUsersList.remove(i);
                    aInvitedUsersList.add(0, aOwnerID);
                    // The loop stops after the first move, so later duplicates of the owner keep
                    // their places.
                    break;
                }
            }

            Logger.d(TAG, "after assigning aInvitedUsersList: " + aInvitedUsersList.toString());
            Logger.d(TAG, "reassignOwner()--");
        }
    }

    /**
     * Builds the JSON object for a text overlay: the user and text, a background object, a
     * position object and a font object. A null message returns null, as does any JSONException
     * while building.
     */
    public static JSONObject generateTextInfoJSONObject(String aMessage, int aEditTextWidth,
                                                        int aEditTextHeight, int aEditTextX, int aEditTextY,
                                                        float aEditTextSize, String aEditTextBackgroundHex,
                                                        String aEditTextColorHex, String aCreatedHuddleUUID,
                                                        String aUserPhoneNumber, String aAccessToken, String aRefreshToken) {
        Logger.d(TAG, "generateTextInfoJSONObject()++");
        JSONObject lTextObject;

        if (aMessage == null) {
            Logger.e(TAG, "aMessage is null. Return");
            lTextObject = null;
            Logger.d(TAG, "generateTextInfoJSONObject()--");
        } else {
            Logger.d(TAG, "Sending entered text message to server");

            JSONObject lPositionObject;
            JSONObject lTextBackgroundObject;
            JSONObject lFontObject;

            try {
                lTextObject = new JSONObject();

                // The user key is left out entirely when no phone number is given.
                if (aUserPhoneNumber != null) {
                    lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER, aUserPhoneNumber);
                }

                if (aMessage != null) {
                    lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT, aMessage);
                }

                Logger.d(TAG, "Creating text background object");
                lTextBackgroundObject = new JSONObject();

                // Background opacity is fixed at 1. With org.json, putting a null colour removes
                // the key, so a null hex leaves the colour out instead of writing null.
                lTextBackgroundObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR, aEditTextBackgroundHex);
                lTextBackgroundObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY, 1);

                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND, lTextBackgroundObject);

                Logger.d(TAG, "Creating position object");
                lPositionObject = new JSONObject();
                // Position carries the edit box coordinates and size under the y, w, x and h keys.
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y, aEditTextY);
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W, aEditTextWidth);
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X, aEditTextX);
                lPositionObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H, aEditTextHeight);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION, lPositionObject);

                Logger.d(TAG, "Creating font object");
                lFontObject = new JSONObject();
                // The font object reuses the background opacity key (value 0) and the background
                // colour key (holding the text colour), so receivers must read these keys in the
                // font context. The font name and style are fixed values.
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_NAME, "HelveticaNeue-Medium");
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY, 0);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE, "normal");
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE, aEditTextSize);
                lFontObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR, aEditTextColorHex);
                lTextObject.put(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT, lFontObject);

                Logger.d(TAG, "lTextObject: " + lTextObject);
                Logger.d(TAG, "generateTextInfoJSONObject()--");
            } catch (JSONException e) {
                Logger.e(TAG, "JSONException in creating Text object");
                e.printStackTrace();
                lTextObject = null;
            }
        }

        return lTextObject;
    }

    /**
     * Produces a random UUID with its hyphens removed, 32 hex characters, used as a new picpal ID.
     */
    public static String generatePicpalID() {
        return(UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Returns the owner object re-serialised as a string, or null if the payload has no owner
     * object or does not parse. The result is suitable input for getOwnerIDFromOwnerJSONString.
     */
    public static String getCreatorJSONString(String aPayload) {
        Logger.d(TAG, "getCreatorJSONString is called");
        JSONObject  object;
        JSONObject  ownerObject;
        String      lOwnerJSONString = null;

        try {
            object              = new JSONObject(aPayload);
            ownerObject         = object.getJSONObject(HuddleJSONInfo.KEY_OWNER);
            lOwnerJSONString    = ownerObject.toString();
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list");
            e.printStackTrace();
        }

        return lOwnerJSONString;
    }

    /**
     * Like getPicpalInviteesJSONString, but reads the user IDs array with optJSONArray. A missing
     * or non-array key therefore gives null without going through the exception path.
     */
    public static String getUserIDsJSONString(String aPayload) {
        Logger.d(TAG, "getUserIDsJSONString called");
        String                  lInviteesJSONString = null;
        JSONObject              object;
        JSONArray               usersListJSONArray;

        try {
            object              = new JSONObject(aPayload);
            usersListJSONArray  = object.optJSONArray(HuddleJSONInfo.KEY_USER_IDS);
            if (usersListJSONArray != null) {
                lInviteesJSONString = usersListJSONArray.toString();
            }
            Logger.d(TAG, "Users list string is " + lInviteesJSONString);
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }

        return lInviteesJSONString;
    }

    /**
     * Decides whether the invitation card may be shown, from a shown flag in the UserProfile
     * preferences, a last-shown time in milliseconds and an interval in days in the HuddleConfig
     * preferences. The interval defaults to 14 days.
     */
    public static boolean canShowInvitationCard(Context aContext) {
        Logger.d(TAG, "canShowInvitationCard()++");
        boolean lCanShow;
        long lInvitationCardInterval;
        long lTimeDifference;
        long lLastTimeInvitationShownInMillis;
        boolean lIsInvitationCardShown;
        SharedPreferences lConfigPreference;
        SharedPreferences lUserProfilePreference;

        lConfigPreference = aContext.getSharedPreferences("HuddleConfig", Context.MODE_PRIVATE);
        lUserProfilePreference = aContext.getSharedPreferences("UserProfile", Context.MODE_PRIVATE);

        lIsInvitationCardShown = lUserProfilePreference.getBoolean("isInvitationCardShown", false);
        lInvitationCardInterval = lConfigPreference.getLong(HuddleJSONInfo.KEY_CONFIG_INVITATION_CARD_INTERVAL, 14);
        lLastTimeInvitationShownInMillis = lConfigPreference.getLong(GalleryActivityFragment.LAST_TIME_INVITATION_SHOWN, 0);
        Logger.d(TAG, "lIsInvitationCardShown: " + lIsInvitationCardShown + " lInvitationCardInterval: " + lInvitationCardInterval +
                " lLastTimeInvitationShownInMillis: " + lLastTimeInvitationShownInMillis);

        // With no recorded time and the card never shown, the answer is false even though the log
        // text says "Showing".
        if (lLastTimeInvitationShownInMillis == 0 && lIsInvitationCardShown == false) {
            Logger.e(TAG, "InvitationSHowMillis is 0 . Showing");
            lCanShow = false;
            Logger.d(TAG, "canShowInvitationCard()--");
        } else if (lIsInvitationCardShown == true && lLastTimeInvitationShownInMillis == 0) {
            Logger.d(TAG, "InvitationCard is already shown. Not hiding again.");
            lCanShow = true;
        } else {
            // Changing invitiationCardInterval from days to seconds
            lInvitationCardInterval = lInvitationCardInterval * 24 * 60 * 60;
            // The stored time is in milliseconds and is divided by 1000 before being passed. The
            // returned difference is compared with the interval in seconds: 14 days gives
            // 1,209,600 seconds.
            lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeInvitationShownInMillis/1000);
            Logger.d(TAG, "lInvitationCardInterval: " + lInvitationCardInterval + " lLastTimeInvitationShownInMillis: "
                    + lLastTimeInvitationShownInMillis + " lTimeDifference: " + lTimeDifference);

            // A difference equal to the interval already allows the card; only a strictly smaller
            // one hides it. This branch also covers an unset flag with a non-zero time.
            if (lTimeDifference < lInvitationCardInterval) {
                Logger.w(TAG, "lTimeDifference is less than cardInterval. Not showing");
                lCanShow = false;
                Logger.d(TAG, "canShowInvitationCard()--");
            } else {
                lCanShow = true;
                Logger.d(TAG, "canShowInvitationCard()--");
            }
        }

        return lCanShow;
    }

    /**
     * Like canShowInvitationCard, but for the suggestion card. The shown flag and last-shown time
     * come from solmeraSharedPreference wrappers, while the interval still comes from the
     * invitation card interval setting.
     */
    public static boolean canShowSuggestionCard(Context aContext) {
        Logger.d(TAG, "canShowSuggestionCard()++");
        boolean lCanShow;
        long lInvitationCardInterval;
        long lTimeDifference;
        long lLastTimeSuggestionCardShownInMillis;
        boolean lIsSuggestedCardShown;
        SharedPreferences lConfigPreference;
        solmeraSharedPreference lUserProfilePreference;
        solmeraSharedPreference lServerConfigPreference;

        lUserProfilePreference = new solmeraSharedPreference(aContext, "UserProfile");
        lServerConfigPreference = new solmeraSharedPreference(aContext, "HuddleConfig");
        lConfigPreference = aContext.getSharedPreferences("HuddleConfig", Context.MODE_PRIVATE);

        lIsSuggestedCardShown = lUserProfilePreference.isSuggestionCardShown();
        lInvitationCardInterval = lConfigPreference.getLong(HuddleJSONInfo.KEY_CONFIG_INVITATION_CARD_INTERVAL, 14);
        lLastTimeSuggestionCardShownInMillis = lServerConfigPreference.getLastSugestionCardShown();
        Logger.d(TAG, "canShowSuggestionCard: lIsSuggestedCardShown: " + lIsSuggestedCardShown + " lInvitationCardInterval: " + lInvitationCardInterval +
                " lLastTimeInvitationShownInMillis: " + lLastTimeSuggestionCardShownInMillis);

        // Unlike the invitation card, a card that has never been shown may always be shown.
        if (lIsSuggestedCardShown == false) {
            Logger.e(TAG, "canShowSuggestionCard: InvitationSHowMillis is 0 . Showing");
            lCanShow = true;
            Logger.d(TAG, "canShowInvitationCard()--");
        } else if (lIsSuggestedCardShown == true && lLastTimeSuggestionCardShownInMillis == 0) {
            lCanShow = true;
        } else {
            // Changing invitiationCardInterval from days to seconds
            lInvitationCardInterval = lInvitationCardInterval * 24 * 60 * 60;
            // Same millisecond-to-second conversion and comparison as the invitation card. Here,
            // with the flag set and a time recorded, the card appears only once at least the
            // interval has passed.
            lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeSuggestionCardShownInMillis/1000);
            Logger.d(TAG, "canShowSuggestionCard: " + lInvitationCardInterval + " lLastTimeInvitationShownInMillis: "
                    + lLastTimeSuggestionCardShownInMillis + " lTimeDifference: " + lTimeDifference);

            if (lTimeDifference < lInvitationCardInterval) {
                Logger.w(TAG, "canShowSuggestionCard: lTimeDifference is less than cardInterval. Not showing");
                lCanShow = false;
                Logger.d(TAG, "canShowSuggestionCard()--");
            } else {
                lCanShow = true;
                Logger.d(TAG, "canShowInvitationCard()--");
            }
        }

        return lCanShow;
    }

    /**
     * Returns the joined members array as a string, falling back to a literal "users" array when
     * that key is absent. If neither exists the result is null.
     */
    public static String getAlreadyJoinedJSONString(String aPayload) {
        Logger.d(TAG, "getUserIDsJSONString called");
        String                  lInviteesJSONString = null;
        JSONObject              object;
        JSONArray               usersListJSONArray;

        try {
            object              = new JSONObject(aPayload);
            usersListJSONArray  = object.optJSONArray(HuddleJSONInfo.KEY_JOINED_MEMBERS);
            if (usersListJSONArray == null) {
                usersListJSONArray = object.optJSONArray("users");
            }
            if (usersListJSONArray != null) {
                lInviteesJSONString = usersListJSONArray.toString();
            }
            Logger.d(TAG, "Users list string is " + lInviteesJSONString);
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting users list string");
            e.printStackTrace();
        }

        return lInviteesJSONString;
    }

    /**
     * Returns the already-left users value as a string. A missing key gives "" through optString,
     * while null input or a parse failure gives null.
     */
    public static String getAlreadyLeftUsersString(String aPayload) {
        Logger.d(TAG, "getAlreadyLeftUsersString()++");
        String                  lResult;
        JSONObject              lObject;

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null");
            lResult = null;
            Logger.d(TAG, "getAlreadyLeftUsersString()--");
        } else {
            lResult = null;
            try {
                lObject  = new JSONObject(aPayload);
                lResult  = lObject.optString(HuddleJSONInfo.KEY_ALREADY_LEFT_USERS);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger.d(TAG, "getAlreadyLeftUsersString()--");
        }

        return lResult;
    }

    /**
     * Returns the literal "alreadySentPicsMembers" array as a string. A missing key or bad JSON
     * returns null at once and skips the exit log.
     */
    public static String getImageSentMembers(String aPayload) {
        Logger.d(TAG, "getImageSentMembers()++");
        String                  lResult;
        JSONObject              lObject;
        JSONArray lImageSentMembersArray;

        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null");
            lResult = null;
            Logger.d(TAG, "getImageSentMembers()--");
        } else {
            Logger.d(TAG, "getImageSentMembers: " + aPayload.toString());

            try {
                lObject                 = new JSONObject(aPayload);
                lImageSentMembersArray  = lObject.getJSONArray("alreadySentPicsMembers");
                lResult      = lImageSentMembersArray.toString();
                Logger.d(TAG, "lImageSentMembersArray: " + lImageSentMembersArray);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            Logger.d(TAG, "getImageSentMembers()--");
        }

        return lResult;
    }

    /**
     * Reports whether the parsed payload has the given top-level key; nested keys are not
     * searched. Null or empty arguments and unparseable payloads all give false.
     */
    public static boolean doesPayloadContainKey(String aPaylod, String aKeyToSearch) {
        Logger.d(TAG, "doesPayloadContainKey()++");
        boolean lDoesKeyExists;

        if (aPaylod == null || aPaylod.isEmpty() || aKeyToSearch == null || aKeyToSearch.isEmpty()) {
            Logger.e(TAG, "doesPayloadContainKey: aPayload is either null or empty. Return");
            lDoesKeyExists = false;
            Logger.d(TAG, "doesPayloadContainKey()--");
        } else {
            JSONObject              lPayloadObject;

            lDoesKeyExists = false;
            Logger.d(TAG, "aKeyToSearch: " + aKeyToSearch + " aPaylod: " + aPaylod);

            try {
                lPayloadObject  = new JSONObject(aPaylod);
                lDoesKeyExists = lPayloadObject.has(aKeyToSearch);
            } catch (JSONException e) {
                e.printStackTrace();
                return lDoesKeyExists;
            }

            Logger.d(TAG, "doesPayloadContainKey()--: lDoesKeyExists: " + lDoesKeyExists);
        }

        return lDoesKeyExists;
    }

    /**
     * Returns a tri-state: 1 when the in-progress flag is true, 0 when it is false, and -1 when
     * the payload is null or empty, does not parse, or lacks a readable boolean under that key.
     */
    public static int isPicpalInProgress(String aPaylod) {
        int lResult = -1;
        Logger.d(TAG, "isPicpalInProgress()++");

        if (aPaylod == null || aPaylod.isEmpty()) {
            Logger.e(TAG, "isPicpalInProgress: aPayload is either null or empty. Return");
            Logger.d(TAG, "isPicpalInProgress()--");
        } else {
            JSONObject              lPayloadObject;
            boolean lIsPicpalInProgress;

            Logger.d(TAG, "isPicpalInProgress: aPaylod: " + aPaylod);

            try {
                lPayloadObject  = new JSONObject(aPaylod);
                lIsPicpalInProgress = lPayloadObject.getBoolean(HuddleJSONInfo.KEY_INPROGRESS);
                Logger.d(TAG, "isPicpalInProgress: lIsPicpalInProgress: " + lIsPicpalInProgress);
                // lResult is set only after getBoolean succeeds, so a failure leaves the initial
                // -1 in place.
                lResult = (lIsPicpalInProgress == true) ? 1 : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lResult;
    }
}
