/*
 * Holds app-wide constant values in one class with no methods: activity request and result codes,
 * numeric error codes, delays, preference and bundle key names, broadcast extra names, invitation
 * type and channel strings, and image format names. Code that uses a field reads it directly, so
 * changing a value changes it for every reader at once. A sender and a receiver of the same extra
 * or preference stay matched only while both refer to the same field or to equal strings. Only
 * FACEBOOK_PERMISSION and HELP_PAGER_DELAY are not final, so only those two can be reassigned at
 * run time.
 */
package com.solmera.picpal.solmeraCommon;

public class Constants {
	public static String[] FACEBOOK_PERMISSION = new String[]{"public_profile", "user_friends"};				//For permissions

// Activity request code
	public static final int START_PICPAL_REQUEST_CODE = 522;
	/**
	 * Request codes 501, 520–523 and 530 and result codes 531–532 share one int space with the
	 * error codes below (510–519 plus 5131, 5181 and 5191). No value repeats within the class, and
	 * keeping any new code unique stops one number from carrying two meanings.
	 */
	public static final int JOIN_PICPAL_REQUEST_CODE = 523;



//Tutorial
	public static long HELP_PAGER_DELAY = 3200;

	public static final String CONTACTSVERIFIER_BROADCAST_PACK_NAME = "com.groupie.contactsVerifierService";

	public static final String USER_ID ="UserID";
	public static final String QUERY="query";

	public static final String CONFIG_SHARED_PREFERENCE = "HuddleConfig";

	/**
	 * 12 * 60 * 60 is 43200, computed in int and widened to long; read as seconds this is twelve
	 * hours.
	 */
	public static final long PENDING_PICPAL_WAITING = 12 * 60 * 60;

	public static final String CUSTOM_DATA = "CustomData";	
	/**
	 * Same string as BROADCAST_DROPDOWN_NOTIFICAITON_INFO, so a bundle entry written under either
	 * field is read back under the other.
	 */
	public static final String DROPDOWN_NOTIFICAITON_BUNDLE_NAME = "NotificationInfo";
	
	public static final String BROADCAST_SUGGESTION_START = "SuggestionStartSession";
	
	public static final String BROADCAST_DROPDOWN_PICPAL_ID = "shareid";
	public static final String BROADCAST_DROPDOWN_NOTIFICAITON_INFO = "NotificationInfo";
	public static final String BROADCAST_DROPDOWN_NOTIFICAITON_MESSAGE = "message";
	public static final String BROADCAST_DROPDOWN_NOTIFICAITON_CATEGORY = "category";

	public static final String BROADCAST_NEW_USER_ID = "newuserid";
	public static final String BROADCAST_NEW_USER_NAME = "newusername";

	
//Notification delays
	public static final int DROPDOWN_NOTIFICATION_DELAY = 3000;
	public static final int DROPDOWN_NOTIFICATION_BROADCAST_DELAY = 500;
	
	
	// Request COde friend invitation
	public static final int FRIEND_INVITATION_REQUEST_CODE = 501;
	public static final int COMMENT_REQUEST_CODE = 530;
	public static final int FRIEND_INVITATION_WHATSAPP_REQUEST_CODE = 520;	
	public static final int FRIEND_INVITATION_FACEBOOK_REQUEST_CODE = 521;	
	
	/**
	 * 531 and 532 directly follow COMMENT_REQUEST_CODE 530, giving the two outcomes of the comment
	 * screen their own values.
	 */
	public static final int COMMENT_RESULT_USER_COMMENTED = 531;
	public static final int COMMENT_RESULT_USER_CANCELED = 532;
	
//Error Code
	public static final int CAMERA_IMAGE_PATH_NULL_ERRROR = 5181;
	public static final int CAMERA_FINAL_DATA_RESULT_ERRROR= 510;
	public static final int CAMERA_IMAGE_SAVE_ERRROR = 511;
	public static final int TEXT_INFO_GENERATION_ERRROR = 512;
	
	public static final int EDIT_IMAGE_NOT_FOUNT_ERRROR = 513;
	/**
	 * 5131 is the edit error 513 with a digit appended; 5181 and 5191 follow the same pattern for
	 * 518 and 519.
	 */
	public static final int EDIT_IMAGE_SAVE_FAILED = 5131;
	
	public static final int CAMERA_LAUNCH_ERRROR = 514;
	public static final int CAMERA_TIME_OVER_ERRROR = 515;
	public static final int EDIT_COPY_FILE_ERRROR = 516;
	public static final int CAMERA_PICPAL_ID_ERRROR = 517;
	public static final int CAMERA_USERS_LIST_NULL_ERRROR = 518;
	public static final int FRIENDS_ACTIVITY_PARAMETER_ERROR = 519;
	public static final int FRIENDS_ACTIVITY_INTENT_ERROR = 5191;
	
	
	public static final long CLICK_DIABLE_DURATION_MILLIS = 500;			//Duration after which new click event is handled	
	
	/**
	 * These type names differ from the channel names below only by case ("SMS" vs "sms",
	 * "WhatsApp" vs "whatsapp", "Facebook" vs "facebook"), so String.equals between the two
	 * families is false for every pair.
	 */
	public static final String INVITATION_TYPE_SMS = "SMS";
	public static final String INVITATION_TYPE_WHATSAPP= "WhatsApp";
	public static final String INVITATION_TYPE_FACEBOOK = "Facebook";
	
	public static final String FRIEND_INVITATION_CHANNEL_SMS = "sms";
	public static final String FRIEND_INVITATION_CHANNEL_WHATSAPP = "whatsapp";
	public static final String FRIEND_INVITATION_CHANNEL_FACEBOOK = "facebook";
	
	
	public static final int FRIENDS_INVITATION_PROGRESS_DELAY = 4000;
//Friend types	
	public static final String FRIEND_DUMMY = "dummy";
	
	public static final long GCM_TIMER_DELAY = 10000;
	public static final long PREVIEW_BORDER_DISPLAY_TIME = 5000;

	public static final String IMAGE_FORMAT_JPG = "jpg";
	public static final String IMAGE_FORMAT_PNG = "png";

	
//Profile image dimension
	public static final int USER_PROFILE_IMAGE_DIMENSION = 300;					//Resolution of the Image when uploaded to server
	
	public static final String PREF_REGISTER_MOBILE = "Mobile";					//Three ways in which application can be registered
	public static final String PREF_REGISTER_MAIL = "Mail";
	/**
	 * Same string "Facebook" as INVITATION_TYPE_FACEBOOK, so the two compare equal.
	 */
	public static final String PREF_REGISTER_FACEBOOK = "Facebook";

	public static final String LAST_SYNC_TIME = "last_sync";
	/**
	 * Compared with a millisecond timestamp, 14 days is 14 * 86,400,000 = 1,209,600,000 ms.
	 */
	public static final long INVITATION_CARD_INTERVAL_IN_DAYS = 14;					//After the last invitation card was closed, duration to wait
	public static final String SERVER_CONTACTS_LAST_SYNC = "ServerContactsLastSync";
	public static final String PICPAL_ID = "PicpalID";
	public static final String REFERRER_NAME = "ReferrerName";
	public static final String PREF_REGISTER_MEAN = "RegisterMean";
	public static final String PREF_FILE_NAME = "UserProfile";
	public static final String USER_STATUS = "UserStatus";



//Comment listing
	public static final String COMMENT_USERID =  "userid";
	public static final String COMMENT_USERNAME = "username";
	public static final String COMMENT_COMMENT = "comment";
}
