package com.solmera.picpal.solmeraEngine;

import android.graphics.Bitmap;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraContact;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses server JSON into contacts, user IDs, timing values and command types,
 * and notifies registered huddle listeners.
 */
public class IndividualHuddleEngine implements SocketImageLoader.onSocketEngineListener,
		MediaDownloadEngine.onCollageDownloadListener {

	/**
	 * This is static, so every engine instance matches user positions against the same number.
	 */
	private static String mUserPhoneNumber;
	private static String TAG = "IndividualHuddleEngine";

	private String iOwnersJSONString;
	private String iInviteesJSONString;
	private ArrayList<String> mMemebersUserIDList;

	private boolean mIsSendImageCommandReceived = false;
	/**
	 * Copy-on-write lets listeners be registered from another thread while a dispatch loop walks
	 * the list.
	 */
	private CopyOnWriteArrayList<HuddleListener> mHuddleCallback = new CopyOnWriteArrayList<HuddleListener>();

	public String mCreatedHuddleUUID;

	public static enum HuddleType {
		HuddleTypeCandid, HuddleTypeMemories, PicpalTypeConvo
	}

	/**
	 * Maps the payload's command string to a CommandType by exact, case-sensitive match. The first
	 * matching branch wins. A missing command, invalid JSON or an unknown value gives
	 * HuddleCommandNone.
	 */
	private HuddleJSONInfo.CommandType getCommand(String jsonReturn) {
		String command = null;
		HuddleJSONInfo.CommandType commandType = HuddleJSONInfo.CommandType.HuddleCommandNone;
		try {
			JSONObject JsonReturn = new JSONObject(jsonReturn);
			command = JsonReturn.getString(HuddleJSONInfo.KEY_COMMAND);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (command != null) {
			if (command.equals(HuddleJSONInfo.VALUE_COMMAND_START_HUDDLE)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandStart;
			} else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_JOIN_RESULT)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandJoinResult;
			} else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_JOIN_INFO)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandJoinInfo;
			} else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_RESULT_IMAGE)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandReceivedCollage;
			} else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_SEND_IMAGE)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandSendImage;
			} else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_HUDDLE_STATUS)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandStatus;
			} else if (command.equals(HuddleJSONInfo.VALUE_COMMAND_HUDDLE_RESULT)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandHuddleResult;
			} else if (command.equals(HuddleJSONInfo.VALUE_ERROR)) {
				commandType = HuddleJSONInfo.CommandType.HuddleError;
			} else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_PREVIEW)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandPreview;
			} else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_UPDATE)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandUpdate;
			} else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_RESULT_START)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandResultStart;
			} else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_RESULT_END)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandResultEnd;
			} else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_TEXT_INFO)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandTextInfo;
			} else if (command.equals(HuddleJSONInfo.VALUE_COMMEND_LEAVE_INFO)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandDismissHuddle;
			} else if (command.equals(HuddleJSONInfo.VALUE_HUDDLE_REMINDER)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandReminder;
			} else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_REJECT)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandReject;
			} else if (command.equals(HuddleJSONInfo.KEY_HUDDLE_TEXT_RESULT)) {
				commandType = HuddleJSONInfo.CommandType.HuddleCommandTextResult;
			} else if (command.equals(HuddleJSONInfo.VALUE_PICPAL_PREVIEW_INFO)) {
				commandType = HuddleJSONInfo.CommandType.PicpalCommandPreviewInfo;
			} else if (command.equals(HuddleJSONInfo.VALUE_PICPAL_PREVIEW_RESULT)) {
				commandType = HuddleJSONInfo.CommandType.PicpalCommandPreviewResult;
			}
		}
		return commandType;
	}

	/**
	 * Each invitee's ID is chosen in order: mobile, then user ID, then Facebook user ID. optString
	 * yields "" for a missing key, which the empty checks catch. The last step uses getString, so
	 * an entry with none of the three throws and stops the loop. Invitees parsed before that entry
	 * are still returned.
	 */
	private ArrayList<solmeraFacebookContact> getInvitedUsersContactData(
			String result) {
		ArrayList<solmeraFacebookContact> usersList = new ArrayList<solmeraFacebookContact>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_INVITED_MEMBERS);
			for (int i = 0; i < usersListString.length(); i++) {
				solmeraFacebookContact inviteeData = new solmeraFacebookContact();
				JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				String lUserID = inviteeJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				inviteeData.setUserID(lUserID);
				Logger.d(TAG, "Invitee user name is "
						+ inviteeData.getiDisplayName() + " and ID is "
						+ inviteeData.getUserID());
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
	 * Same parsing and fallback as getInvitedUsersContactData, but this reads the KEY_USER_IDS
	 * array instead of KEY_INVITED_MEMBERS.
	 */
	private ArrayList<solmeraFacebookContact> getInvitedFacebookUsersContactData(
			String result) {
		ArrayList<solmeraFacebookContact> usersList = new ArrayList<solmeraFacebookContact>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_USER_IDS);
			for (int i = 0; i < usersListString.length(); i++) {
				solmeraFacebookContact inviteeData = new solmeraFacebookContact();
				JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				String lUserID = inviteeJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				inviteeData.setiDisplayName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				inviteeData.setUserID(lUserID);
				Logger.d(TAG, "Invitee user name is "
						+ inviteeData.getiDisplayName() + " and ID is "
						+ inviteeData.getUserID());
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
	 * Same ID fallback as the invitee parsers, but this builds solmeraContact objects from
	 * KEY_USER_IDS. A failure part way through returns the entries parsed so far.
	 */
	private ArrayList<solmeraContact> getInvitedUsersContactDataOnStartHuddle(
			String result) {
		ArrayList<solmeraContact> usersList = new ArrayList<solmeraContact>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_USER_IDS);
			for (int i = 0; i < usersListString.length(); i++) {
				solmeraContact inviteeData = new solmeraContact();
				JSONObject inviteeJsonObject = usersListString.getJSONObject(i);
				inviteeData.setContactName(inviteeJsonObject
						.getString(HuddleJSONInfo.KEY_NAME));
				String lUserID = inviteeJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (lUserID == null || (lUserID.isEmpty())) {
					lUserID = inviteeJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				inviteeData.setContactUserID(lUserID);
				Logger.d(TAG, "Invitee user name is "
						+ inviteeData.getContactName() + " and ID is "
						+ inviteeData.getContactUserID());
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
	 * Uses the same mobile, user ID, Facebook ID fallback for the owner object. Unlike the list
	 * parsers, any failure here returns null rather than a partial result.
	 */
	private solmeraFacebookContact getCreatorID(String result) {
		solmeraFacebookContact ownerContactData = new solmeraFacebookContact();
		try {
			JSONObject object = new JSONObject(result);
			JSONObject ownerObject = object
					.getJSONObject(HuddleJSONInfo.KEY_OWNER);
			String creatorID = ownerObject
					.optString(HuddleJSONInfo.KEY_MOBILE);
			if (creatorID == null || (creatorID.isEmpty())) {
				creatorID = ownerObject.optString(HuddleJSONInfo.KEY_USER_ID);
			}
			if (creatorID == null || (creatorID.isEmpty())) {
				creatorID = ownerObject
						.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
			}
			String creatorName = ownerObject.getString(HuddleJSONInfo.KEY_NAME);
			ownerContactData.setiDisplayName(creatorName);
			ownerContactData.setUserID(creatorID);
		} catch (Exception e) {
			Logger.e(TAG, "Error while getting users list");
			e.printStackTrace();
			ownerContactData = null;
		}
		return ownerContactData;
	}

	/**
	 * Returns only the IDs of joined members, using the same fallback order. A bad entry ends
	 * parsing and keeps the IDs already collected.
	 */
	private ArrayList<String> getFinalMembers(String result) {
		ArrayList<String> usersList = new ArrayList<String>();
		try {
			JSONObject object = new JSONObject(result);
			JSONArray usersListString = object
					.getJSONArray(HuddleJSONInfo.KEY_JOINED_MEMBERS);
			Logger.d(TAG, "Users list string is " + usersListString.toString());
			for (int i = 0; i < usersListString.length(); i++) {
				JSONObject joinedJsonObject = usersListString.getJSONObject(i);
				String joinedUserID = joinedJsonObject
						.optString(HuddleJSONInfo.KEY_MOBILE);
				if (joinedUserID == null || joinedUserID.isEmpty()) {
					joinedUserID = joinedJsonObject
							.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				if (joinedUserID == null || joinedUserID.isEmpty()) {
					joinedUserID = joinedJsonObject
							.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
				Logger.d(TAG, "Joined user ID is " + joinedUserID);
				usersList.add(joinedUserID);
			}
		} catch (Exception e) {
			Logger.e(TAG, "Error while getting users list");
			e.printStackTrace();
		}
		return usersList;
	}

	// Returns the 1-based position of this user among the invitees, or 0 if not found.
	private int getUserPosition(String result) {
		int userPosition = 0;
		if (result == null) {
			Logger.e(TAG, "result is null");
		} else {
			ArrayList<String> usersIDList = new ArrayList<String>();

			String lOwnerID = solmeraHuddleUtils
					.getOwnerIDFromString(iOwnersJSONString);
			Logger.d(TAG, "lOwnerID :" + lOwnerID);
			usersIDList.addAll(solmeraHuddleUtils
					.getInvitedUserIDsFromString(iInviteesJSONString));
			Logger.d(TAG, "getUserPosition before adding owner: usersIDList: "
					+ usersIDList);

			Logger.d(TAG, "getUserPosition after adding owner: usersIDList: "
					+ usersIDList);

			if (!usersIDList.isEmpty()) {
				Logger.d(TAG, "getUserPosition: mUserPhoneNumber: "
						+ mUserPhoneNumber);
				for (int i = 0; i < usersIDList.size(); i++) {
					String userID = usersIDList.get(i);
					if (userID != null && userID.equals(mUserPhoneNumber)) {
						Logger.d(TAG, "Found user number at position " + i);
						userPosition = i + 1;
						break;
					}
				}
				if (userPosition == 0) {
					Logger.d(TAG, "Couldn't find user position");
				}
			} else {
				Logger.e(TAG, "members list is empty");
			}
		}
		return userPosition;
	}

	/**
	 * Returns null when the huddle ID key is missing or the JSON is invalid.
	 */
	private String getPayloadHuddleID(String JSONResult) {
		String huddleID = null;
		try {
			JSONObject object = new JSONObject(JSONResult);
			huddleID = object.getString(HuddleJSONInfo.KEY_HUDDLE_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return huddleID;
	}

	/**
	 * Returns timeout minus present as read from the payload, so present 1000 and timeout 1060
	 * give 60. If either value is 0, meaning missing or unparseable, the result is 0. A timeout
	 * already passed gives a negative value. The int cast truncates very large gaps.
	 */
	private int getTimeDifference(String jsonObject) {
		int remainedTime = 0;
		if (jsonObject == null) {
			Logger.d(TAG, "time out jsonObject is null");
		} else {
			long presentEpoch = getCurrentEpoch(jsonObject);
			long timeoutEpoch = getTimeOutEpoch(jsonObject);
			if (!(presentEpoch == 0) && !(timeoutEpoch == 0)) {
				remainedTime = (int) (timeoutEpoch - presentEpoch);
			}
		}
		return remainedTime;
	}

	/**
	 * Returns 0 when the key is missing, the JSON is invalid, or the value is not a whole number.
	 * getTimeDifference treats that 0 as absent.
	 */
	private long getTimeOutEpoch(String jsonObject) {
		long receivedTimeout = 0;
		try {
			JSONObject json = new JSONObject(jsonObject);
			receivedTimeout = Long.parseLong(json
					.getString(HuddleJSONInfo.KEY_EPOCH_TIMEOUT));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Logger.e(TAG, "Exception other than json parsing");
			e.printStackTrace();
		}
		return receivedTimeout;
	}

	/**
	 * Returns 0 when the grace epoch is missing or not a whole number.
	 */
	private long getGraceEpoch(String jsonObject) {
		long graceEpoch = 0;
		try {
			JSONObject json = new JSONObject(jsonObject);
			graceEpoch = Long.parseLong(json
					.getString(HuddleJSONInfo.KEY_GRACE_EPOCH));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Logger.e(TAG, "Exception other than json parsing");
			e.printStackTrace();
		}
		return graceEpoch;
	}

	/**
	 * Returns 0 on any parse failure. getTimeDifference then skips the subtraction.
	 */
	private long getCurrentEpoch(String jsonObject) {
		long receivedTimeout = 0;
		try {
			JSONObject json = new JSONObject(jsonObject);
			receivedTimeout = Long.parseLong(json
					.getString(HuddleJSONInfo.KEY_PRESENT_EPOCH));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Logger.e(TAG, "Exception other than json parsing");
			e.printStackTrace();
		}
		return receivedTimeout;
	}

	public HuddleType mHuddleType;

	public HuddleType getHuddleType() {
		return mHuddleType;
	}

	/**
	 * Unlike getTimeDifference, there is no zero guard here. Both epochs must parse or the result
	 * is 0. Lock 1090 and present 1000 give 90, and a past lock gives a negative value.
	 */
	private int getRoomLockRemaingTime(String jsonString) {
		int roomLockTimeRemaining = 0;
		try {
			JSONObject json = new JSONObject(jsonString);
			String presentEpoch = json
					.getString(HuddleJSONInfo.KEY_PRESENT_EPOCH);
			String roomLockEpoch = json
					.getString(HuddleJSONInfo.KEY_ROOM_LOCK_EPOCH);

			long presentEpochTime = Long.parseLong(presentEpoch);
			long roomLockEpochTime = Long.parseLong(roomLockEpoch);

			roomLockTimeRemaining = (int) (roomLockEpochTime - presentEpochTime);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roomLockTimeRemaining;
	}

	/**
	 * The status is set before any listener runs.
	 */
	private void sendStartHuddleRequest(String payload) {
		setmHuddleStatus("Started");
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onStartHuddle(payload);
		}
	}

	private void sendHuddleJoinResult(int remainingTime) {
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onJoinedHuddle(remainingTime);
		}
	}

	/**
	 * The status becomes "Joined" before listeners receive the joined IDs.
	 */
	private void sendUserJoinResult(ArrayList<String> joinedUsers) {
		setmHuddleStatus("Joined");
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onUserJoin(joinedUsers);
		}
	}

	/**
	 * This fires listeners only on the first SEND_IMAGE command for this engine. Later ones are
	 * dropped while mIsSendImageCommandReceived stays true.
	 */
	private void sendImageRequest(ArrayList<String> usersList, int position,
			int remainedTime) {
		if (mIsSendImageCommandReceived == false) {
			Logger.d(TAG, "Send image command received for first time");
			for (int i = 0; i < mHuddleCallback.size(); i++) {
				mHuddleCallback.get(i).onSendImageRequest(usersList, position,
						remainedTime);
			}
			mIsSendImageCommandReceived = true;
		}
	}

	private void sendCollageImageResult() {
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onReceivedImage();
		}
	}

	private void sendServerError(int errorNumber, String error) {
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onServerErrorOccured(errorNumber, error);
		}
	}

	private void sendProcessError(String error) {
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onProcessErrorOccured(error);
		}
	}

	private void sendPreviewImage(String userID, Bitmap previewBitmap) {
		Logger.d(TAG, "Sending preview received callback");
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).onPreviewReceived(userID, previewBitmap);
		}
	}

	private void sendOnImageSent() {
		Logger.d(TAG, "Sending image sent to server info callback");
		for (int i = 0; i < mHuddleCallback.size(); i++) {
			mHuddleCallback.get(i).sentImageSentToServer();
		}
	}

	public String getHuddleID() {
		return mCreatedHuddleUUID;
	}

	/**
	 * Returns null in every case. The argument is only checked so a null can be logged.
	 */
	private ArrayList<solmeraContact> getHuddleMembersContactDataList(
			String JSONResult) {
		ArrayList<solmeraContact> membersContactDataList = null;
		if (JSONResult == null) {
			Logger.e(TAG, "Json result is null");
		}
		return membersContactDataList;
	}

	/**
	 * Keeps the input order. A null or empty input gives an empty list, not null. Null user IDs
	 * are copied as they are.
	 */
	private ArrayList<String> getHuddleMemebersUserIDList(
			ArrayList<solmeraFacebookContact> aMembersContactDataList) {
		ArrayList<String> huddleMembersUserIDlist = new ArrayList<String>();

		if (aMembersContactDataList == null) {
			Logger.e(TAG, "aMembers list is null");
		} else {
			if (aMembersContactDataList.isEmpty()) {
				Logger.e(TAG, "aMembers list is empty");
			} else {
				for (solmeraFacebookContact contactData : aMembersContactDataList) {
					huddleMembersUserIDlist.add(contactData.getUserID());
				}
			}
		}

		return huddleMembersUserIDlist;
	}

	/**
	 * The server count is parsed and one is added to it, so "3" gives 4. The cast back to byte
	 * wraps, so a count of 127 gives -128. A missing key or invalid JSON leaves 0. A non-numeric
	 * value throws NumberFormatException, which this catch does not handle, so it reaches the
	 * caller.
	 */
	public static byte getMembersSizeFromGCM(String jsonObject) {
		byte membersSize = 0;

		if (jsonObject == null) {
			Logger.e(TAG, "jsonObject is null");
		} else {
			try {
				JSONObject object = new JSONObject(jsonObject);
				String size = object.getString(HuddleJSONInfo.KEY_GCM_MEMBERS);
				membersSize = (byte) (Byte.parseByte(size) + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.d(TAG, "members size from GCM is " + membersSize);
		}
		return membersSize;
	}

	public ArrayList<String> getMembersUserIDList() {
		return mMemebersUserIDList;
	}

	/**
	 * The device clock is taken in whole seconds, so endEpoch must be in seconds too. An endEpoch
	 * 90 seconds ahead of the clock returns 90. Because this uses the local clock rather than the
	 * server's present epoch, clock skew shifts the result.
	 */
	private int getTimeRemained(long endEpoch) throws Exception {
		long systemTime = System.currentTimeMillis() / 1000;
		long epochTime = (long) (endEpoch);
		int remainedTime = (int) (epochTime - systemTime);
		return remainedTime;
	}

	/**
	 * Returns null if the error object or its message is missing.
	 */
	private String getErrorMessage(String payload) {
		String message = null;
		try {
			JSONObject object = new JSONObject(payload);
			JSONObject errorMessage = object
					.getJSONObject(HuddleJSONInfo.KEY_ERROR);
			message = errorMessage.getString(HuddleJSONInfo.KEY_MESSAGE);
		} catch (JSONException e) {
			Logger.e(TAG, "JSONexception while parsing");
			e.printStackTrace();
		}
		return message;
	}
}
