/*
 * Names the keys and values of the JSON messages this app builds and parses. It holds an enum of
 * command kinds, plus string constants that mostly fall into object keys (KEY_…) and command or
 * type values (VALUE_…). The fields are public static but not final, so any assignment changes the
 * string for every reader. JSON keys are case-sensitive, and the spellings here mix camelCase,
 * lowercase, snake_case and an "i" prefix, so each field's exact string is what gets matched.
 * Several fields share one string, which lets a single key name serve more than one message shape.
 */
package com.solmera.picpal.solmeraCommon;

public class HuddleJSONInfo {
	/**
	 * There are 24 command kinds. Their names do not match the wire strings below
	 * (HuddleCommandStart vs "starthuddle"), and no field in this class pairs them. Inserting a
	 * constant shifts the ordinal of every constant after it.
	 */
	public enum CommandType{
		HuddleCommandStart,
		HuddleCommandJoinInfo,
		HuddleCommandJoinResult,
		HuddleCommandReject,
		HuddleCommandReceivedCollage,
		HuddleCommandSendImage,
		HuddleCommandStatus,
		HuddleCommandPreview,
		/**
		 * HuddleCommandNone sits among the real commands rather than first, so its ordinal is 8,
		 * not 0.
		 */
		HuddleCommandNone,
		HuddleCommandHuddleResult,
		HuddleError,
		HuddleCommandUpdate,
		HuddleCommandCurrentHuddle,
		HuddleCommandConfigResult,
		HuddleCommandResultStart,
		HuddleCommandResultEnd,
		HuddleCommandTextResult,
		HuddleCommandTextInfo,
		HuddleCommandDismissHuddle,
		HuddleCommandSocialNotification,
		HuddleCommandReminder,
		HuddleCommandLeaveResult,
		/**
		 * The last two use a Picpal prefix instead of Huddle; the trailing comma after the last
		 * constant is legal Java.
		 */
		PicpalCommandPreviewResult,
		PicpalCommandPreviewInfo,
	}
	
	public static String KEY_HUDDLE_TYPE = "type";
	public static String KEY_COMMAND = "command";
	public static String KEY_MOBILE = "mobile";
	public static String KEY_NAME = "name";
	public static String KEY_OWNER = "owner";
	public static String KEY_HUDDLE_ID = "huddleId";
	public static String KEY_USER_IDS = "userIds";
	public static String KEY_USER_ID = "userId";
	public static String KEY_REMAINING_TIME = "remainingTime";
	public static String KEY_IMAGE = "image";
	public static String KEY_ACCESS_TOKEN = "accessToken";
	public static String KEY_REFRESH_TOKEN = "refreshToken";
	/**
	 * The wire names differ from the field names here: KEY_PRESENT_EPOCH is "currentEpoch",
	 * KEY_ROOM_LOCK_EPOCH is "lockEpoch" and KEY_EPOCH_TIMEOUT is "endEpoch".
	 */
	public static String KEY_PRESENT_EPOCH = "currentEpoch";
	public static String KEY_BEGIN_EPOCH = "beginEpoch";
	public static String KEY_ROOM_LOCK_EPOCH = "lockEpoch";
	public static String KEY_EPOCH_TIMEOUT = "endEpoch";
	public static String KEY_JOINED_MEMBERS = "alreadyJoinedMembers";
	public static String KEY_CODE = "code";
	
	public static String VALUE_HUDDLE_CANDID = "candid";
	public static String VALUE_HUDDLE_MEMORY = "memory";
	
	public static String VALUE_COMMAND_START_HUDDLE = "starthuddle";
	public static String VALUE_HUDDLE_IMAGE = "huddleimage";
	public static String VALUE_COMMAND_JOIN_HUDDLE = "joinhuddle";
	public static String VALUE_COMMAND_JOIN_RESULT = "joinresult";
	public static String VALUE_COMMAND_JOIN_INFO = "joininfo";
	public static String VALUE_COMMAND_SEND_IMAGE = "sendimage";
	public static String VALUE_COMMAND_HUDDLE_STATUS = "huddlestatus";
	public static String VALUE_COMMAND_HUDDLE_RESULT = "huddleresult";
	/**
	 * Equals KEY_IMAGE ("image").
	 */
	public static String VALUE_HUDDLE_RESULT_IMAGE = "image";
	public static String VALUE_HUDDLE_PREVIEW = "huddlepreview";
	/**
	 * The only value in this group written in camelCase; "huddlereminder" would not equal it.
	 */
	public static String VALUE_HUDDLE_REMINDER = "huddleReminder";
	
	/**
	 * Same string "owner" as KEY_OWNER.
	 */
	public static String KEY_GCM_OWNER = "owner";
	public static String KEY_GCM_MEMBERS = "members";
	
	public static String KEY_INVITED_MEMBERS = "invitedMembers";
	public static String KEY_MESSAGE = "message";
	
	public static String VALUE_ERROR = "error";
	/**
	 * VALUE_ERROR and KEY_ERROR are both "error" and compare equal.
	 */
	public static String KEY_ERROR = "error";
	public static String KEY_ERROR_NUMBER = "number";
	
	public static String KEY_HUDDLE_SUBJECT = "subject";
	
	public static String KEY_HUDDLE_PREVIEW_USER = "user";
	
	public static String VALUE_HUDDLE_UPDATE = "huddleupdate";
	
	public static String KEY_CURRENT_HUDDLE = "currenthuddles";
	public static String KEY_CURRENT_HUDDLE_RESULT = "currenthuddlesresult";
	public static String KEY_CURRENT_HUDDLE_RESULT_ACTIVE = "active";
	public static String KEY_CURRENT_HUDDLE_RESULT_PENDING = "pending";
	public static String KEY_CURRENT_HUDDLE_RESULT_EXPIRED = "expired";
	public static String KEY_CURRENT_HUDDLE_RESULT_COMPLETED = "completed";
	public static String KEY_HUDDLE_NOTIFICATION_MESSAGE = "notificationMessage";
	
	public static String KEY_COUTRY = "country";
	/**
	 * Same string "code" as KEY_CODE. KEY_COUTRY holds "country".
	 */
	public static String KEY_COUNTRY_CODE = "code";

	
//Huddle config
	public static String KEY_HUDDLE_DURATION = "huddleDuration";
	public static String KEY_GRACE_EPOCH = "graceEpoch";
	
	public static String VALUE_HUDDLE_CONFIG = "huddleconfig";
	public static String KEY_CONFIG_RESULT = "huddleconfigresult";
	public static String KEY_REALTIME_INVITE_ACCEPT_PERIOD = "realtimeInviteAcceptPeriod";
	public static String KEY_ASYNC_ACCEPT_PERIOD = "asyncInviteAcceptPeriod";
	public static String KEY_PHOTO_CLICK_PERIOD = "photoClickPeriod";
	public static String KEY_UPLOAD_GRACE_PERIOD = "uploadGracePeriod";
	public static String KEY_TEXT_ENTER_PERIOD = "textEnterPeriod";
	public static String KEY_TEXT_COUNTDOWN_PERIOD = "textCountdownPeriod";
	public static String KEY_MAX_OBSELETE_VERSION = "maxObsoleteVersion";
	public static String KEY_MAX_DEPRECATED_VERSION = "maxDeprecatedVersion";
	/**
	 * The field name says GET, but the wire key is "sendLocation".
	 */
	public static String KEY_GET_USER_LOCATION = "sendLocation";
	public static String KEY_CAMERA_PERMISSION_DIALOG = "showCameraPermissionDialog";
	public static String KEY_CONTACT_PERMISSION_DIALOG = "showContactPermissionDialog";
	public static String KEY_NOTIFICATION_PERMISSION_DIALOG = "showNotificationPermissionDialog";
	public static String KEY_IMAGE_QUALITY = "imageQuality";
	
	public static String KEY_HUDDLE_JOIN_SOURCE = "source";		// Join invitation type	

//Register and login related
	public static String KEY_SERVER_RESULT = "iResult";
	public static String KEY_REGISTER_ACCESS_TOKEN = "iAccessToken";
	public static String KEY_REGISTER_REFRESH_TOKEN = "iRefreshToken";
	/**
	 * Both expiry key strings end in "InMinutes", so the numbers under them are minute counts.
	 */
	public static String KEY_ACCESS_EXPIRE = "iAccessExpiresInMinutes";
	public static String KEY_REFRESH_EXPIRE = "iRefreshExpiresInMinutes";

//Facebook related
	public static String KEY_FACEBOOK_ID = "id";
	/**
	 * Equals KEY_NAME and KEY_HUDDLE_TEXT_FONT_NAME ("name"); which meaning applies depends on the
	 * object being read.
	 */
	public static String KEY_FACEBOOK_NAME = "name";
	/**
	 * Same "iResult" string as KEY_SERVER_RESULT, so register and Facebook replies use one key
	 * name for their result.
	 */
	public static String KEY_FACEBOOK_RESULT = "iResult";
	public static String KEY_FACEBOOK_USERID = "iUserID";
	public static String KEY_FACEBOOK_USERNAME = "iUsername";
	public static String KEY_FACEBOOK_STATUS = "connectionStatus";
	public static String KEY_FACEBOOK_USER_VERSION = "version";
	public static String KEY_FACEBOOK_IMAGEID = "iProfileImageID";
	public static String KEY_FACEBOOK_DISPLAY_NAME = "iDisplayName";
	/**
	 * Same "newuserid" string as Constants.BROADCAST_NEW_USER_ID. KEY_FACEBOOK_NEW_USERID below is
	 * "userId", equal to KEY_USER_ID.
	 */
	public static String KEY_FACEBOOK_GCM_USERID = "newuserid";
	public static String KEY_FACEBOOK_NEW_USERID= "userId";
	public static String KEY_FACEBOOK_SOURCE= "source";
	
	/**
	 * These wall-item keys use snake_case, unlike most keys here; "share_id" also appears in the
	 * query of FeedConfig.getCollageImageLoadWallShareUrl.
	 */
	public static String KEY_WALL_ITEM_TIMESTAMP  = "timestamp";
	public static String KEY_WALL_ITEM_SHARE_ID = "share_id";
	public static String KEY_WALL_ITEM_USER_ID = "user_id";
	public static String KEY_WALL_ITEM_SHARE_TYPE = "share_type";
	public static String KEY_WALL_ITEM_WIDTH = "width";
	public static String KEY_WALL_ITEM_HEIGHT = "height";
			
//HuddleInProgress text
	public static String KEY_HUDDLE_RESULT_START = "huddleresultstart";
	/**
	 * Despite the KEY_ prefix, the first three strings here are lowercase command words in the
	 * style of the VALUE_COMMAND_ fields.
	 */
	public static String KEY_HUDDLE_RESULT_END = "huddleresultend";
	public static String KEY_HUDDLE_TEXT_COMMAND = "huddletext";
	public static String KEY_HUDDLE_TEXT = "text";
	public static String KEY_HUDDLE_TEXTS = "texts";
	/**
	 * Same string "user" as KEY_HUDDLE_PREVIEW_USER.
	 */
	public static String KEY_HUDDLE_TEXT_USER = "user";
	public static String KEY_HUDDLE_TEXT_BACKGROUND = "background";
	public static String KEY_HUDDLE_TEXT_BACKGROUND_COLOR = "color";
	public static String KEY_HUDDLE_TEXT_BACKGROUND_OPACITY = "opacity";
	public static String KEY_HUDDLE_TEXT_POSITION = "position";
	/**
	 * Single-letter keys x, y, w and h; the longer "width" and "height" used by the wall-item keys
	 * do not match them.
	 */
	public static String KEY_HUDDLE_TEXT_POSITION_X = "x";
	public static String KEY_HUDDLE_TEXT_POSITION_Y = "y";
	public static String KEY_HUDDLE_TEXT_POSITION_W = "w";
	public static String KEY_HUDDLE_TEXT_POSITION_H = "h";
	public static String KEY_HUDDLE_TEXT_FONT = "font";
	public static String KEY_HUDDLE_TEXT_FONT_NAME = "name";
	public static String KEY_HUDDLE_TEXT_FONT_STYLE = "style";
	public static String KEY_HUDDLE_TEXT_FONT_SIZE = "size";
	
	
// HuddleTEXT device info
	public static String VALUE_HUDDLE_TEXT_INFO = "huddletextinfo";	
	
	/**
	 * "previewinfo" differs only by case from KEY_PREVIEWINFO ("previewInfo") below, so the two
	 * never compare equal.
	 */
	public static String VALUE_PICPAL_PREVIEW_INFO = "previewinfo";
	public static String VALUE_PICPAL_PREVIEW_RESULT = "previewresult";		
	
// Fronted text result
	public static String KEY_HUDDLE_TEXT_RESULT = "huddletextresult";
	public static String KEY_SERVER_MEDIA = "media";
	
// Commend Leave Info device
	public static String VALUE_COMMEND_LEAVE_INFO = "leaveinfo";
	
//Social notification
	public static String KEY_SOCIAL_NOTIFICATION = "socialnotification";
	
//Huddle reject info
	public static String KEY_HUDDLE_REJECT = "rejectinfo";
	/**
	 * Kept with the reject key, but the value "leaveresult" follows the lowercase style of
	 * VALUE_COMMEND_LEAVE_INFO ("leaveinfo").
	 */
	public static String VALUE_HUDDLE_LEAVE_RESULT = "leaveresult";
	
	public static String KEY_CONFIG_INVITATION_CARD_INTERVAL = "tellAFriendCloseDuration";
	
	public static String KEY_ALREADY_LEFT_USERS = "alreadyLeftMembers";
	
	/**
	 * This is the third field holding "source", alongside KEY_HUDDLE_JOIN_SOURCE and
	 * KEY_FACEBOOK_SOURCE.
	 */
	public static String KEY_SOURCE = "source";
	public static String KEY_INPROGRESS = "inProgress";
	public static String KEY_PREVIEWINFO = "previewInfo";
	public static String KEY_MEMBERS_FROZEN = "membersFrozen";
	
	/**
	 * "friend_id" is snake_case like the wall-item keys, while "orderBy" beside it is camelCase.
	 */
	public static String KEY_FRIEND_ID = "friend_id";
	public static String KEY_ORDER_BY = "orderBy";
	
	/**
	 * Follows the "already…Members" pattern of KEY_JOINED_MEMBERS and KEY_ALREADY_LEFT_USERS.
	 */
	public static String KEY_SENT_PICS_MEMBERS = "alreadySentPicsMembers";		
}
