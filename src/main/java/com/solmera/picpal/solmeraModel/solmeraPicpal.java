/*
 * Persists one picpal per row of the ActiveAndroid table Picpal and wraps its columns in instance
 * accessors plus static helpers that load a row by MediaID through getMediaByMediaID, change one
 * field and save it. Instance setters only change the object; the table changes when save() runs.
 * Several String columns carry JSON text: per-user text entries, poke entries, current members
 * with their row layout, a user-to-hash map and recent comments. The methods owning that text
 * parse, rebuild and save it. Static queries pick rows by Status, collage type, IsMine and send
 * flags, while a preview-border map and download flags stay in memory.
 */
package com.solmera.picpal.solmeraModel;

import android.graphics.Point;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Picpal")
public class solmeraPicpal extends Model {

	/**
	 * Status strings stored in the Status column. The list queries below include or exclude rows
	 * by these exact texts, so changing a value changes which stored rows those queries return and
	 * leaves rows already saved under the old text unmatched.
	 */
	public final static String HUDDLE_STATUS_STARTED = "Started";
    public final static String HUDDLE_STATUS_DOWNLOADING = "Downloading";
    public final static String HUDDLE_STATUS_DONE = "Done";
    public final static String HUDDLE_STATUS_ERROR = "Error";
    public final static String HUDDLE_STATUS_PENDING = "Pending";
    public final static String HUDDLE_STATUS_DISMISSED = "HuddleDismissed";
    public final static String HUDDLE_STATUS_SNOOZED = "HuddleSnooze";
    public final static String HUDDLE_STATUS_DELETED = "HuddleDeleted";
    public final static String HUDDLE_STATUS_RESULT_START = "HuddleResultStart";
    public final static String HUDDLE_STATUS_RESULT_END = "HuddleResultEnd";
    public final static String HUDDLE_STATUS_JOINED = "Joined";
    public final static String HUDDLE_STATUS_IMAGE_SENT = "ImageSent";
    public final static String HUDDLE_STATUS_IMAGE_RECEIVED = "ImageReceived";
    public final static String HUDDLE_STATUS_INTERMEDIATE = "Intermediate";
    public final static String HUDDLE_STATUS_CONVO_DONE = "ConvoDone";
    public final static String HUDDLE_START_PICPAL_CARD = "StartPicpalCard";
    
    /**
     * Default for iPicpalType; getPicpalType returns it until something else is written.
     */
    public static final String PICPAL_TYPE_IMAGE = "image";

	/**
	 * Values of the PicpalCollageType column, compared by isOfTypeMemories, isOfTypeConvo,
	 * shouldRespond and the wall and pending queries; a row holding neither value drops out of
	 * those type-based filters.
	 */
	public static final String PICPAL_COLLAGE_TYPE_CONVO = "convo";
    public static final String PICPAL_COLLAGE_TYPE_MEMORY = "memory";
	
	/**
	 * Keys of the small JSON object stored per user in iPreviewBorderUserIDList;
	 * setPreviewBorderUserID writes both keys, while shouldShowPreviewBorderUserID reads back only
	 * the start key.
	 */
	private static final String CONVO_BORDER_START = "start";
	private static final String CONVO_BORDER_END = "end";
	/**
	 * Default for iImageSHA, also returned by the static getImageSHA when the ID is null or no row
	 * matches.
	 */
	private static final String INITIAL_IMAGE_SHA = "00000000000000000000000000000000";
	
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "MediaItem";
    
    /**
     * Default for iShareType.
     */
    public static final String SHARE_TYPE_IMAGE = "image";
    
	/**
	 * MediaID is unique with REPLACE on conflict, so saving a second object with an existing
	 * MediaID makes SQLite drop the old row and insert the new one, keeping one row per MediaID;
	 * getMediaByMediaID relies on that when it takes a single result.
	 */
	@Column(name = "MediaID", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	String mID = "";

	@Column(name = "Path")
	String mPath = "";

	/**
	 * Stored as a long as given by setmDateReceived; nothing in this class reads it back except
	 * the getter.
	 */
	@Column(name = "DateReceived")
	long mDateReceived = 0;
	
	/**
	 * Sort key for getMediaList and fetchIncompleteMediaList, both newest first;
	 * updateLastUpdateTime refuses a value of 0, so the static path cannot reset it.
	 */
	@Column(name = "LastUpdatedEpoch")
	long iLastUpdated = 0;
	
	/**
	 * Sort key for getStartedButNotReadPicpals, which returns the smallest value first.
	 */
	@Column(name = "RoomLockEpoch")
	long iRoomLockEpoc = 0;

	@Column(name = "EndEpoch")
	long mEndEpoch = 0;
	
	@Column(name = "GraceEpoch")
	long mGraceEpoch = 0;
	
	@Column(name = "Description")
	String mDescription = "";
	
	@Column(name = "Subject")
	String mSubject = "";

	/**
	 * New rows start as Started, which getMediaList and fetchIncompleteMediaList both leave out
	 * until the status moves on, while getStartedButNotReadPicpals includes it.
	 */
	@Column(name = "Status")
	String mStatus = HUDDLE_STATUS_STARTED;

	/**
	 * JSON array text of user objects; getUsersCount counts its entries and
	 * addUserToCurrentUsersList copies entries from it into iCurrentMembersList.
	 */
	@Column(name = "UsersList")
	String iUsersList = "";
	
	@Column(name = "Creator")
	String iCreator = "";

	/**
	 * JSON array text of per-user text objects, each carrying a user key; updateTextInfo rebuilds
	 * it one user at a time, while setTextInfo overwrites it whole.
	 */
	@Column(name = "TextInfo")
	String iTextInfo = "";
	
	/**
	 * A single JSON object, unlike the array in iTextInfo; it starts null, and
	 * getUserEnteredTextInfo reports both null and empty as null.
	 */
	@Column(name = "UserEnteredTextInfo")
	String iUserEnteredTextInfo;
	
	/**
	 * A single JSON object like iUserEnteredTextInfo, read by getUserEnteredPreviewTextInfoObject,
	 * which also looks for ImageWidth and ImageHeight keys.
	 */
	@Column(name = "PreviewTextInfo")
	String iPreviewTextInfo;
	
	@Column(name = "isShared")
	boolean iIsShared = false;
	
	@Column(name = "shareID")
	String iShareID = "";
	
	/**
	 * A Java byte, so values run from -128 to 127; setDownloadAttempt stores whatever byte it is
	 * given.
	 */
	@Column(name = "DownloadAttempt")
	byte iDownloadAttempt = 0;
	
	@Column(name = "ShareType")
	String iShareType = SHARE_TYPE_IMAGE;
	
	@Column(name = "Owner")
	String iOwner = "";
	
	@Column(name = "SelfLike")
	boolean iSelfLiked = false;
	
	@Column(name = "LikesCount")
	long iLikesCount;
	
	/**
	 * JSON array text of recent like entries, set whole through setiLastLikes.
	 */
	@Column(name = "LastLikes")
	String iLastLikes;
	
	@Column(name = "CommentCount")
	long iCommentCount;
	
	/**
	 * JSON array text holding at most two comment objects when written through updateComment; the
	 * first entry stays and the second is replaced by later comments.
	 */
	@Column(name = "LastComments")
	String iLastComments;
	
	@Column(name = "SharersList")
	String iSharersList;
	
	@Column(name = "SharedTimeStamp")
	long iSharedTimeStamp = 0;
	
	@Column(name = "IsMine")
	boolean iIsMine = false;
	
	@Column(name = "Read")
	boolean mRead = false;
	
	@Column(name = "IsReminderShown")
	boolean iIsReminderShown = false;
	
	@Column(name = "LastSelfieUpdatedTimestamp")
	long iLastSelfieUpdatedTimestamp;
	
	@Column(name = "ServerStatusMessage")
	String iServerStatusMessage = "";
	
	@Column(name = "NotificationMessage")
	String iNotificationMessage = "";
	
	@Column(name = "LikedTimeStamp")
	long iLikedTimeStamp = 0;
	
	@Column(name = "isLiked")
	boolean iIsLiked = false;
	
	@Column(name = "isFinalPicpalDownloaded")
	boolean iIsFinalPicpalDownloaded = false;
	
	@Column(name = "SelfCommentCount")
	int iSelfCommentCount = 0;
	
	@Column(name = "UsersCount")
	int iUsersCount = 0;
	
	@Column(name = "PicpalType")
	String iPicpalType = PICPAL_TYPE_IMAGE;
	
	@Column(name = "isTextSent")
	boolean iIsTextSent = false;

	@Column(name = "isImageSent")
	boolean iIsImageSent = false;
	
	/**
	 * Starts at 1, which the static getUserPosition also returns when no row is found; the static
	 * setter refuses values of 0 or below.
	 */
	@Column(name = "UserPosition")
	int iUserPosition = 1;

	@Column(name = "ImageWidth")
	int iImageWidth = 0;
	
	@Column(name = "ImageHeight")
	int iImageHeight = 0;
	
	/**
	 * Starts at -1, the same value the static getRetakeCount returns for a null ID or missing row,
	 * so callers can't tell those cases apart from an unset count.
	 */
	@Column(name = "RetakeCount")
	int iRetakeCount = -1;
	
	@Column(name = "CanSendText")
	boolean iCanSendText = false;

	@Column(name = "canSendImage")
	boolean iCanSendImage = false;
	
	@Column(name = "SentImageWidth")
	int iSentImageWidth = 0;
	
	@Column(name = "SentImageHeight")
	int iSentImageHeight = 0;
	
	@Column(name = "arePreviewsDeleted")
	boolean iArePreviewsDeleted = false;
	
	/**
	 * Not a column, so it is never stored; setPreviewBorderUserID creates it lazily and maps a
	 * user ID to a JSON object of start and end times in milliseconds.
	 */
	HashMap<String, JSONObject> iPreviewBorderUserIDList = null;

	/**
	 * JSON array text of poke objects keyed by their poked field; addPokeInfoForParticipant keeps
	 * at most one entry per poked ID when written through it.
	 */
	@Column(name = "pokeInfo")
	String iPokeInfo = "";
	
	@Column(name = "isPicpalCardShown")
	boolean iIsPicpalCardShown = false;
	
	@Column(name = "lastTimePicpalCardShown")
	long iLastTimePicpalCardShown = 0;
	
	@Column(name = "ImageSentMembersList")
	String iImageSentMembersList = "";
	
	@Column(name = "PicpalCompletedEpoch")
	long iPicpalCompletedEpoch = 0;
	
	@Column(name = "PicpalOrderByEpoch")
	long iPicpalOrderByEpoch = 0;
	
	@Column(name = "isPreviewReceived")
	boolean iIsPreviewReceived = false;
	
	@Column(name = "alreadyLeftMembers")
	String iAlreadyLeftMembers = "";

	@Column(name = "PicpalEntryCreatedEpoch")
	long iPicpalEntryCreatedEpoch = 0;
	
	@Column(name = "LastTimeImageSendTried")
	long iLastTimeImageSendTried = 0;
	
	@Column(name = "hasUserJoined")
	boolean iHasUserJoined = false;
	
	@Column(name = "isCompletionNotified")
	boolean iIsCompletionNotified = false;
	
	/**
	 * Starts empty, which matches neither collage type, so shouldRespond falls back to
	 * iShouldRespond and the wall and pending queries skip the row until a type is set.
	 */
	@Column(name = "PicpalCollageType")
	String iPicpalCollageType = "";
	
	@Column(name = "canSendImageAndText")
	boolean iCansendImageAndText = false;
	
	@Column(name = "isImageAndTextSent")
	boolean iIsImageAndTextSent = false;
	
	/**
	 * JSON object text mapping a user ID to an image hash; checkAndUpdateImageHash edits one key
	 * at a time, while setUsersImageHashesList replaces the whole object.
	 */
	@Column(name = "ImageHashesList")
	String iUsersImageHashesList = "";
	
	/**
	 * JSON array of per-row user counts; the users in iCurrentMembersList are laid out row by row
	 * in this order, so the counts must add up to at most that array's length.
	 */
	@Column(name = "PicpalLayout")
	String iPicpalLayout = "";
	
	/**
	 * JSON array text of user objects, ordered as the rows in iPicpalLayout consume them.
	 */
	@Column(name = "CurrentMembersList")
	String iCurrentMembersList = "";
	
	/**
	 * Starts true, so any row whose collage type is not memory answers true from shouldRespond
	 * until this is cleared.
	 */
	@Column(name = "ShouldRespond")
	boolean iShouldRespond = true;
	
	/**
	 * Read and written through getImageSHA and setImageSHA; incrementSHA reads it but leaves it
	 * unchanged.
	 */
	@Column(name = "ImageSHA")
	String iImageSHA = INITIAL_IMAGE_SHA;
	
	private boolean iDownloadInProgress = false;
	private long iLastTimeStatusDownloaded = 0;
	
	/**
	 * Public, not stored, and reachable both directly and through its accessors.
	 */
	public boolean iIsLikeUpdateInProgress = false;


	public String getiPokeInfo() {
		return iPokeInfo;
	}

	public void setiPokeInfo(String aPokeInfo) {
		iPokeInfo = aPokeInfo;
	}

	public boolean isiIsFinalPicpalDownloaded() {
		return iIsFinalPicpalDownloaded;
	}
	
	public boolean isiIsLikeUpdateInProgress() {
		return iIsLikeUpdateInProgress;
	}

	public void setiIsLikeUpdateInProgress(boolean iIsLikeUpdateInProgress) {
		this.iIsLikeUpdateInProgress = iIsLikeUpdateInProgress;
	}

	public void setIsFinalPicpalDownloaded(boolean aIsDownloaded) {
		iIsFinalPicpalDownloaded = aIsDownloaded;
	}

	/**
	 * Reads the stored flag for the row with this MediaID; a null ID or a missing row both yield
	 * false.
	 */
	public static boolean isFinalPicpalDownload(String aPicpalID) {
		boolean lIsDownloaded = false;

		if (aPicpalID == null) {
			Logger.e(TAG, "aUserEnteredTextInfo or ID is null");
			Logger.d(TAG, "setUserEnteredTextInfo(ID, String)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null");
				Logger.d(TAG, "setUserEnteredTextInfo(ID, String)--");
			} else {
				lIsDownloaded = lPicpal.isiIsFinalPicpalDownloaded();
			}
		}
		
		return lIsDownloaded;
	}

	/**
	 * Ignores null, so this setter cannot clear the field back to null, though an empty string is
	 * accepted and later read as null by getUserEnteredTextInfo.
	 */
	public void setUserEnteredTextInfo(String aUserEnteredTextInfo) {

		Logger.d(TAG, "setUserEnteredTextInfo(String)++");

		if (aUserEnteredTextInfo == null) {
			Logger.e(TAG, "aUserEnteredTextInfo is null");
			Logger.d(TAG, "setUserEnteredTextInfo(String)--");
		} else {

			iUserEnteredTextInfo = aUserEnteredTextInfo;
			Logger.d(TAG, "setUserEnteredTextInfo(String)--");
		}
	}

	/**
	 * Loads the row, applies the instance setter and saves; a null argument or a missing row
	 * leaves the table untouched.
	 */
	public static void setUserEnteredTextInfo(String aPicpalID,
			String aUserEnteredTextInfo) {

		Logger.d(TAG, "setUserEnteredTextInfo(ID, String)++");

		if ((aPicpalID == null) || (aUserEnteredTextInfo == null)) {
			Logger.e(TAG, "aUserEnteredTextInfo or ID is null");
			Logger.d(TAG, "setUserEnteredTextInfo(ID, String)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null");
				Logger.d(TAG, "setUserEnteredTextInfo(ID, String)--");
			} else {
				lPicpal.setUserEnteredTextInfo(aUserEnteredTextInfo);
				lPicpal.save();
				Logger.d(TAG, "setUserEnteredTextInfo(ID, String)--");
			}
		}
	}

	/**
	 * Empty text counts as absent, so callers only need to test for null.
	 */
	public String getUserEnteredTextInfo() {
		String lUserTextInfo = null;

		Logger.d(TAG, "getUserEnteredTextInfo()++");

		if ((iUserEnteredTextInfo != null) && (!iUserEnteredTextInfo.isEmpty())) {
			lUserTextInfo = iUserEnteredTextInfo;
		}

		Logger.d(TAG, "getUserEnteredTextInfo()--");
		return lUserTextInfo;
	}

	/**
	 * Returns null when the ID is null, no row matches, or the stored text is null or empty.
	 */
	public static String getUserEnteredTextInfo(String aPicpalID) {
		String lUserEnteredText = null;

		Logger.d(TAG, "getUserEnteredTextInfo(ID)++");

		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null");
			Logger.d(TAG, "getUserEnteredTextInfo(ID)--");
		} else {
			Logger.d(TAG, "getting pcipal for ID " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
			} else {
				Logger.d(TAG, "getUserEnteredTextInfo()--");
				lUserEnteredText = lPicpal.getUserEnteredTextInfo();
			}
		}

		return lUserEnteredText;
	}

	/**
	 * Same rule as setUserEnteredTextInfo: null is ignored, an empty string is stored.
	 */
	public void setPreviewTextInfo(String aUserEnteredPreviewTextInfo) {

		Logger.d(TAG, "setPreviewTextInfo(String)++");

		if (aUserEnteredPreviewTextInfo == null) {
			Logger.e(TAG, "aUserEnteredTextInfo is null");
			Logger.d(TAG, "setPreviewTextInfo(String)--");
		} else {

			iPreviewTextInfo = aUserEnteredPreviewTextInfo;
			Logger.d(TAG, "setPreviewTextInfo(String)--");
		}
	}

	/**
	 * Load, set and save, skipped when either argument is null or no row matches.
	 */
	public static void setPreviewTextInfo(String aPicpalID,
			String aUserEnteredPreviewTextInfo) {

		Logger.d(TAG, "setPreviewTextInfo(ID, String)++");

		if ((aPicpalID == null) || (aUserEnteredPreviewTextInfo == null)) {
			Logger.e(TAG, "aUserEnteredTextInfo or ID is null");
			Logger.d(TAG, "setPreviewTextInfo(ID, String)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null");
				Logger.d(TAG, "setPreviewTextInfo(ID, String)--");
			} else {
				lPicpal.setPreviewTextInfo(aUserEnteredPreviewTextInfo);
				lPicpal.save();
				Logger.d(TAG, "setPreviewTextInfo(ID, String)--");
			}
		}
	}

	/**
	 * Unlike getUserEnteredTextInfo, returns the field as stored, so an empty string reaches the
	 * caller; getUserEnteredPreviewTextInfoObject checks for both cases.
	 */
	public String getPreviewTextInfo() {

		Logger.d(TAG, "getUserEnteredTextInfo()++");

		Logger.d(TAG, "getUserEnteredTextInfo()--");

		return iPreviewTextInfo;
	}

	/**
	 * Null for a null ID or a missing row; otherwise the raw stored text.
	 */
	public static String getPreviewTextInfo(String aPicpalID) {
		String lUserEnteredText = null;

		Logger.d(TAG, "getPreviewTextInfo(ID)++");

		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null");
			Logger.d(TAG, "getPreviewTextInfo(ID)--");
		} else {
			Logger.d(TAG, "getting pcipal for ID " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
			} else {
				Logger.d(TAG, "getPreviewTextInfo()--");
				lUserEnteredText = lPicpal.getPreviewTextInfo();
			}
		}

		return lUserEnteredText;
	}

	public void setImageWidth(int aImageWidth) {
		iImageWidth = aImageWidth;
	}

	public int getImageWidth() {
		return iImageWidth;
	}

	public void setImageHeight(int aImageHeight) {
		iImageHeight = aImageHeight;
	}

	public int getImageHeight() {
		return iImageHeight;
	}

	/**
	 * No range check here; only the static overload rejects positions of 0 or below.
	 */
	public void setUserPosition(int aPosition) {

		Logger.d(TAG, "sendUserPosition(pos)++");

		iUserPosition = aPosition;

		Logger.d(TAG, "sendUserPosition(pos)--");
	}

	/**
	 * A position of 0 or less is refused before any lookup, so it never reaches the table through
	 * this path.
	 */
	public static void setUserPosition(String aPicpalID, int aPicpalPosition) {

		Logger.d(TAG, "sendUserPosition(ID, pos)++");

		if ((aPicpalID == null) || (aPicpalPosition <= 0)) {
			Logger.e(TAG, "ID is null or position is < = 0. Return");
		} else {
			Logger.d(TAG, "Setting user postion to " + aPicpalPosition
					+ " to picpal ID " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
			} else {
				lPicpal.setUserPosition(aPicpalPosition);

				lPicpal.save();
				Logger.d(TAG, "sendUserPosition(pos)--");
			}
		}
	}

	public int getUserPosition() {

		Logger.d(TAG, "getUserPosition()++");

		Logger.d(TAG, "getUserPosition()--");

		return iUserPosition;
	}

	/**
	 * Falls back to 1, the column default, when the ID is null or no row matches.
	 */
	public static int getUserPosition(String aPicpalID) {

		int lUserposition = 1;

		Logger.d(TAG, "getUserPosition(ID)++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
		} else {

			Logger.d(TAG, "Getting user postion to picpal ID " + aPicpalID);

			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
			} else {

				Logger.d(TAG, "getUserPosition(ID)--");
				lUserposition = lPicpal.getUserPosition();
			}
		}

		return lUserposition;
	}

	public String getPicpalType() {
		return iPicpalType;
	}
	
	/**
	 * Compares the collage type with the memory constant; the empty default and any other text
	 * give false.
	 */
	public boolean isOfTypeMemories() {
		if (iPicpalCollageType.equals(PICPAL_COLLAGE_TYPE_MEMORY)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Convo picpals count as complete at ConvoDone, while memory ones use Done in
	 * isMemoriesCompleted; neither method checks the collage type itself.
	 */
	public boolean isConvoCompleted() {
		return (mStatus.equals(HUDDLE_STATUS_CONVO_DONE));
	}
	
	public boolean isMemoriesCompleted() {
		return (mStatus.equals(HUDDLE_STATUS_DONE));
	}

	/**
	 * True only for the convo constant; the empty default gives false here and in
	 * isOfTypeMemories.
	 */
	public boolean isOfTypeConvo() {
		if (iPicpalCollageType.equals(PICPAL_COLLAGE_TYPE_CONVO)) {
			return true;
		} else {
			return false;
		}
	}

	public int getiUsersCount() {
		return iUsersCount;
	}

	public void setiUsersCount(int iUsersCount) {
		this.iUsersCount = iUsersCount;
	}

	public int getSelfCommentCount() {
		return iSelfCommentCount;
	}

	public void setSelfCommentCount(int iSelfCommentCount) {
		this.iSelfCommentCount = iSelfCommentCount;
	}

	public boolean isRead() {
		return mRead;
	}

	public void setRead(boolean aIsReadStatus) {
		mRead = aIsReadStatus;
	}

	/**
	 * Reads the same iIsLiked field as isiIsLiked.
	 */
	public boolean iIsLiked() {
		return iIsLiked;
	}

	public void setiIsLiked(boolean iIsLiked) {
		this.iIsLiked = iIsLiked;
	}

	/**
	 * Reads the same iIsShared field as isiIsShared.
	 */
	public boolean getiIsShared() {
		return iIsShared;
	}

	public void setiIsShared(boolean aShareStatus) {
		iIsShared = aShareStatus;
	}

	public String getiShareID() {
		return iShareID;
	}

	public void setiShareID(String aShareID) {
		iShareID = aShareID;
	}

	public String getiShareType() {
		return iShareType;
	}

	public void setiShareType(String aShareType) {
		iShareType = aShareType;
	}

	public String getmID() {
		return mID;
	}

	public void setmID(String aID) {
		this.mID = aID;
	}

	public String getmPath() {
		return mPath;
	}

	public void setmPath(String aPath) {
		this.mPath = aPath;
	}

	public long getmDateReceived() {
		return mDateReceived;
	}

	public void setmDateReceived(long aDateReceived) {
		this.mDateReceived = aDateReceived;
	}

	public String getmDescription() {
		return mDescription;
	}

	public void setmDescription(String aDescription) {
		this.mDescription = aDescription;
	}

	public String getmSubject() {
		return mSubject;
	}

	public void setmSubject(String aSubject) {
		this.mSubject = aSubject;
	}

	public String getmStatus() {
		return mStatus;
	}

	public void setmStatus(String aStatus) {
		this.mStatus = aStatus;
	}

	public String getiNotificationMessage() {
		return iNotificationMessage;
	}

	public void setiNotificationMessage(String iNotificationMessage) {
		this.iNotificationMessage = iNotificationMessage;
	}

	public long getiRoomLockEpoc() {
		return iRoomLockEpoc;
	}

	public void setiRoomLockEpoc(long iRoomLockEpoc) {
		this.iRoomLockEpoc = iRoomLockEpoc;
	}

	/**
	 * Writes the same mRead field as setRead.
	 */
	public void setmRead(boolean mRead) {
		this.mRead = mRead;
	}

	public boolean isiIsLiked() {
		return iIsLiked;
	}

	public int getiSelfCommentCount() {
		return iSelfCommentCount;
	}

	public void setiSelfCommentCount(int iSelfCommentCount) {
		this.iSelfCommentCount = iSelfCommentCount;
	}

	public long getiLikedTimeStamp() {
		return iLikedTimeStamp;
	}

	public void setiLikedTimeStamp(long iLikedTimeStamp) {
		this.iLikedTimeStamp = iLikedTimeStamp;
	}

	public long getmEndEpoch() {
		return mEndEpoch;
	}

	public void setmEndEpoch(long mEndEpoch) {
		this.mEndEpoch = mEndEpoch;
	}

	public boolean isiIsMine() {
		return iIsMine;
	}

	public void setiIsMine(boolean iIsMine) {
		this.iIsMine = iIsMine;
	}

	public void setImageSent(boolean aIsImageSent) {
		Logger.d(TAG, "setImageSent()++");

		iIsImageSent = aIsImageSent;

		Logger.d(TAG, "setImageSent()--");
	}

	/**
	 * Loads the row, sets the sent flag through the instance setter and saves; a null ID or
	 * missing row changes nothing.
	 */
	public static void setImageSent(String aPicpalID, boolean aIsImageSent) {
		Logger.e(TAG, "setImageSent(ID)++");

		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "setImageSent(ID)--");
		} else {
			Logger.d(TAG, "setting image sent to " + aIsImageSent
					+ " for ID " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setImageSent(ID)--");
			} else {

				lPicpal.setImageSent(aIsImageSent);

				lPicpal.save();

				Logger.e(TAG, "setImageSent(ID)--");
			}

		}
	}

	/**
	 * The local starts true but is always overwritten by the field before it is returned.
	 */
	public boolean isImageSentToServer() {

		boolean lIsImageSent = true;

		Logger.d(TAG, "isImageSentToServer()++");

		lIsImageSent = iIsImageSent;

		Logger.d(TAG, "isImageSentToServer()--");

		return lIsImageSent;
	}

	/**
	 * Returns true, as if the image were sent, when the ID is null or no row matches.
	 */
	public static boolean isImageSentToServer(String aPicpalID) {

		boolean lIsImageSent = true;

		Logger.d(TAG, "isImageSentToServer(ID)++");

		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null. Return true");
			Logger.d(TAG, "isImageSentToServer(ID)--");
		} else {
			Logger.d(TAG, "Checking if image sent to ID " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return true");
				Logger.d(TAG, "isImageSentToServer(ID)--");
			} else {

				Logger.d(TAG, "isImageSentToServer(ID)--");
				lIsImageSent = lPicpal.isImageSentToServer();
			}
		}

		return lIsImageSent;
	}

	/**
	 * executeSingle returns the first matching row or null; any exception is printed and also
	 * yields null. The static helpers in this class all load through here, and their save() writes
	 * the row with every column this fresh copy holds.
	 */
	public static solmeraPicpal getMediaByMediaID(String aMediaID) {
		solmeraPicpal mediaItem = null;
		try {
			mediaItem = new Select().from(solmeraPicpal.class)
					.where("MediaID = ?", aMediaID).executeSingle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaItem;
	}

	/**
	 * shareID has no unique constraint, so this returns the first matching row; exceptions are
	 * swallowed without logging and give null.
	 */
	public static solmeraPicpal getMediaByShareID(String aShareID) {
		solmeraPicpal mediaItem = null;

		try {
			mediaItem = new Select().from(solmeraPicpal.class)
					.where("shareID = ?", aShareID).executeSingle();
		} catch (Exception e) {

		}

		return mediaItem;
	}

	/**
	 * Leaves out Error, Started, Dismissed and Pending rows and returns the rest newest
	 * LastUpdatedEpoch first; a row with NULL Status fails each != test in SQL and is left out
	 * too.
	 */
	public static List<solmeraPicpal> getMediaList() {
		List<solmeraPicpal> mediaItemList = new Select()
				.from(solmeraPicpal.class)
				.where("Status != ? AND Status != ? AND Status != ? AND Status != ?",
						HUDDLE_STATUS_ERROR, HUDDLE_STATUS_STARTED,
						HUDDLE_STATUS_DISMISSED, HUDDLE_STATUS_PENDING)
				.orderBy("LastUpdatedEpoch DESC").execute();

		return mediaItemList;
	}

	/**
	 * Deletes by MediaID; any exception from the delete is swallowed without logging.
	 */
	public static void deleteMediaItem(String aID) {
		if (aID == null) {
			Logger.e(TAG, "aID is null. Cannot delete media");
		} else {
			Logger.d(TAG, "Deleting MediaItem with ID " + aID);
			try {
				new Delete().from(solmeraPicpal.class)
						.where("MediaID = ?", aID).execute();
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Excludes Done, Error, Started, Snoozed, Pending and ConvoDone, so a Dismissed row is
	 * returned here although getMediaList leaves it out; Downloading, Joined and Deleted rows are
	 * returned as well.
	 */
	public static List<solmeraPicpal> fetchIncompleteMediaList() {
		Logger.d(TAG, "Fetching MediaItem to be downloaded from database");
		List<solmeraPicpal> mediaItemList = new Select()
				.from(solmeraPicpal.class)
				.where("Status != ? AND Status != ? AND Status != ? AND Status != ? AND Status != ? AND Status != ?",
						HUDDLE_STATUS_DONE, HUDDLE_STATUS_ERROR,
						HUDDLE_STATUS_STARTED, HUDDLE_STATUS_SNOOZED,
						HUDDLE_STATUS_PENDING, HUDDLE_STATUS_CONVO_DONE)
				.orderBy("LastUpdatedEpoch DESC").execute();
		return mediaItemList;
	}

	/**
	 * Rewrites the path only when a row exists, its stored path is non-null and it differs from
	 * the new one; a null stored path or an equal path means no save.
	 */
	public static void saveCollageImage(String aHuddleID, String aImagePath) {

		Logger.d(TAG, "Saving image into database");

		if ((aHuddleID != null) && (aImagePath != null)) {
			solmeraPicpal collageHuddleItem = solmeraPicpal
					.getMediaByMediaID(aHuddleID);
			if (collageHuddleItem != null) {
				String lImagePath = collageHuddleItem.getmPath();

				if ((lImagePath != null) && !lImagePath.equals(aImagePath)) {
					Logger.d(TAG,
							"collageHuddleItem is not null. Updating image path for huddleID "
									+ aHuddleID);
					collageHuddleItem.setmPath(aImagePath);
					collageHuddleItem.save();
				}
			}
		} else {
			Logger.e(TAG, "Either huddleID or Imagepath is null. Returning");
		}
	}

	/**
	 * Writes any status text, null included, and reports true once saved; false means a null ID or
	 * no row.
	 */
	public static boolean updateCollageStatus(String aMediaID, String aStatus) {
		boolean lIsStatusUpdated = false;

		if (aMediaID == null) {
			Logger.e(TAG, "aMediaID is null. Returning false");
		} else {

			solmeraPicpal media = solmeraPicpal.getMediaByMediaID(aMediaID);

			if (media == null) {
				Logger.e(TAG, "media is null. Returning false");
			} else {
				Logger.d(TAG, "Updating media status");
				media.setmStatus(aStatus);
				media.save();
				lIsStatusUpdated = true;
			}
		}

		return lIsStatusUpdated;
	}

	/**
	 * Removes every row with no catch, so a database failure reaches the caller.
	 */
	public static void deleteAll() {
		Logger.d(TAG, "Deleting all Picpal Data");
		new Delete().from(solmeraPicpal.class).execute();
	}

	public String getiUsersList() {
		return iUsersList;
	}

	public void setiUsersList(String aUsersList) {
		this.iUsersList = aUsersList;
	}

	public String getiCreator() {
		return iCreator;
	}

	public void setiCreator(String aCreator) {
		this.iCreator = aCreator;
	}

	public long getmGraceEpoch() {
		return mGraceEpoch;
	}

	public void setmGraceEpoch(long mGraceEpoch) {
		this.mGraceEpoch = mGraceEpoch;
	}

	/**
	 * Has no null check on the ID; any failure inside getMediaByMediaID comes back as null, and
	 * the method then returns false.
	 */
	public static boolean setDownloadAttempt(String aPicpalID,
			byte iDownloadAttempt) {
		boolean lIsUpdated = false;
		Logger.d(TAG, "setDownloadAttemp is called");

		solmeraPicpal media = solmeraPicpal.getMediaByMediaID(aPicpalID);

		if (media == null) {
			Logger.e(TAG, "media is null. Returning false");
		} else {
			Logger.d(TAG, "Updating media status");
			media.setiDownloadAttempt(iDownloadAttempt);
			media.save();
			lIsUpdated = true;
		}

		return lIsUpdated;
	}

	public String getiTextInfo() {
		return iTextInfo;
	}

	public void setiTextInfo(String iTextInfo) {
		this.iTextInfo = iTextInfo;
	}

	public byte getiDownloadAttempt() {
		return iDownloadAttempt;
	}

	public void setiDownloadAttempt(byte iDownloadAttempt) {
		this.iDownloadAttempt = iDownloadAttempt;
	}

	public String getiOwner() {
		return iOwner;
	}

	public void setiOwner(String aOwner) {
		this.iOwner = aOwner;
	}

	/**
	 * Writes only the timestamp; the shared flag is changed separately by setShared or
	 * updateShare.
	 */
	public static void setSharedTimeStamp(String aPicpalID,
			long aSharedTimeStamp) {

		Logger.d(TAG, "setSharedTimeStamp called");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
		} else {
			Logger.d(TAG, "setting sharedTime to ID " + aPicpalID
					+ " at timestamp " + aSharedTimeStamp);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal != null) {
				Logger.d(TAG, "solmeraPicpal found. Updating");
				lPicpal.setiSharedTimeStamp(aSharedTimeStamp);

				lPicpal.save();
			}
		}
	}

	/**
	 * Besides the timestamp this sets the liked flag to true; no path in this method sets it back
	 * to false.
	 */
	public static void setLikedTimeStamp(String aPicpalID, long atimeStamp) {

		Logger.d(TAG, "setLikedTimeStamp called");
		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null. Return");
		} else {
			Logger.d(TAG, "setting LikedTime to ID" + aPicpalID
					+ "at time stamp" + atimeStamp);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal != null) {
				Logger.d(TAG, "solmeraPicpal found. Updating");
				lPicpal.setiIsLiked(true);
				lPicpal.setiLikedTimeStamp(atimeStamp);

				lPicpal.save();

				Logger.d(TAG, "Time stamp is saved");
			}
		}
	}

	/**
	 * Same effect as updateShare: load, set iIsShared, save, doing nothing for a null ID or
	 * missing row.
	 */
	public static void setShared(String aPicpalID, boolean aIsShared) {
		Logger.d(TAG, "setShared called");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
		} else {
			Logger.d(TAG, "Updating ID " + aPicpalID + " with share status "
					+ aIsShared);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal != null) {
				Logger.d(TAG, "solmeraPicpal found. Updating");
				lPicpal.setiIsShared(aIsShared);

				lPicpal.save();
			}
		}
	}

	public boolean isiIsShared() {
		return iIsShared;
	}

	public long getiLikesCount() {
		return iLikesCount;
	}

	public void setiLikesCount(long iLikesCount) {
		this.iLikesCount = iLikesCount;
	}

	public String getiLastLikes() {
		return iLastLikes;
	}

	public void setiLastLikes(String iLastLikes) {
		this.iLastLikes = iLastLikes;
	}

	public long getiCommentCount() {
		return iCommentCount;
	}

	public void setiCommentCount(long iCommentCount) {
		this.iCommentCount = iCommentCount;
	}

	public String getiLastComments() {
		return iLastComments;
	}

	public void setiLastComments(String iLastComments) {
		this.iLastComments = iLastComments;
	}

	public boolean iSelfLiked() {
		return iSelfLiked;
	}

	public void setiSelfLiked(boolean iSelfLiked) {
		this.iSelfLiked = iSelfLiked;
	}

	public long getiLastUpdated() {
		return iLastUpdated;
	}

	public void setiLastUpdated(long iLastUpdated) {
		this.iLastUpdated = iLastUpdated;
	}

	public long getiSharedTimeStamp() {
		return iSharedTimeStamp;
	}

	public void setiSharedTimeStamp(long iSharedTimeStamp) {
		this.iSharedTimeStamp = iSharedTimeStamp;
	}

	public String getiSharersList() {
		return iSharersList;
	}

	public void setiSharersList(String iSharersList) {
		this.iSharersList = iSharersList;
	}

	public void setIsTextSent(boolean aIsTextSent) {

		Logger.d(TAG, "setIsTextSent()++");

		iIsTextSent = aIsTextSent;

		Logger.d(TAG, "setIsTextSent()--");
	}

	public static void setIsTextSent(String aPicpalID, boolean aIsTextSent) {

		Logger.d(TAG, "setIsTextSent for PicpalID()++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null");
			Logger.d(TAG, "setIsTextSent for PicpalID()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setIsTextSent for PicpalID()--");
			} else {
				Logger.d(TAG, "Marking text sent for ID " + aPicpalID + " to "
						+ aIsTextSent);
				lPicpal.iIsTextSent = aIsTextSent;

				lPicpal.save();

				Logger.d(TAG, "setIsTextSent for PicpalID()--");
			}
		}
	}

	public boolean isTextSent() {

		Logger.d(TAG, "isTextSent()++");

		Logger.d(TAG, "isTextSent()--");

		return iIsTextSent;
	}

	public static boolean isTextSent(String aPicpalID) {
		boolean lResult = true;

		Logger.d(TAG, "isTextSent(PicpalID)++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
			Logger.d(TAG, "isTextSent(PicpalID)--");
		} else {
			Logger.d(TAG, "Getting picpal from ID " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "isTextSent(PicpalID)--");
			} else {
				Logger.d(TAG, "isTextSent(PicpalID)--");
				lResult = lPicpal.isTextSent();
			}
		}

		return lResult;
	}

	public static void updateShare(String aPicpalID, boolean aIsShared) {
		Logger.d(TAG, "updateShare callled");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null");
		} else {
			Logger.d(TAG, "updating for iD " + aPicpalID + " to shared "
					+ aIsShared);
			solmeraPicpal lSolmeraPicpal = solmeraPicpal
					.getMediaByMediaID(aPicpalID);

			if (lSolmeraPicpal != null) {
				lSolmeraPicpal.setiIsShared(aIsShared);
				lSolmeraPicpal.save();
			}
		}
	}

	/**
	 * A timestamp of 0 is refused along with a null ID, so this cannot clear the sort key used by
	 * getMediaList.
	 */
	public static void updateLastUpdateTime(String aPicpalID, long alastDate) {
		Logger.d(TAG, "updateShare callled");

		if ((aPicpalID == null) || (alastDate == 0)) {
			Logger.e(TAG, "ID is null or lastdate is 0");
		} else {
			Logger.d(TAG, "updating for iD " + aPicpalID + " with timestamp"
					+ alastDate);
			solmeraPicpal lSolmeraPicpal = solmeraPicpal
					.getMediaByMediaID(aPicpalID);

			if (lSolmeraPicpal != null) {
				lSolmeraPicpal.setiLastUpdated(alastDate);
				lSolmeraPicpal.save();
			}
		}
	}

	/**
	 * Load, set IsMine, save; IsMine feeds the wall, pending and unread queries below.
	 */
	public static void setIsMine(String aPicpalID, boolean aIsMine) {

		Logger.d(TAG, "setIsMine called");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
		} else {
			solmeraPicpal huddleItem = solmeraPicpal
					.getMediaByMediaID(aPicpalID);

			if (huddleItem != null) {
				Logger.d(TAG, "Marking picpal as mine " + aIsMine);
				huddleItem.setiIsMine(aIsMine);
				huddleItem.save();
			}
		}

	}

	/**
	 * Deletes every row with this shareID; unlike deleteMediaItem, a database exception is not
	 * caught here.
	 */
	public static void removeByShareID(String aShareID) {
		Logger.d(TAG, "removeByShareID callled");

		if (aShareID == null) {
			Logger.e(TAG, "ShareID is null. Return");
		} else {
			new Delete().from(solmeraPicpal.class)
					.where("shareID = ?", aShareID).execute();
		}
	}

	public String getiServerStatusMessage() {
		return iServerStatusMessage;
	}

	public void setiServerStatusMessage(String iServerStatusMessage) {
		this.iServerStatusMessage = iServerStatusMessage;
	}

	/**
	 * Refuses an empty message as well as null, so the stored message can't be cleared through
	 * this method.
	 */
	public static void setServerStatusMessage(String aPicpalID,
			String aServerMessage) {
		Logger.d(TAG, "setServerStatusMessage(ID, String)++");

		if ((aPicpalID == null) || (aServerMessage == null)
				|| (aServerMessage.isEmpty())) {
			Logger.e(TAG,
					"ID is null or server message is null or empty. Return");
		} else {
			solmeraPicpal huddleItem = solmeraPicpal
					.getMediaByMediaID(aPicpalID);
			if (huddleItem != null) {
				Logger.d(TAG, "Server message is  " + aServerMessage);
				huddleItem.setiServerStatusMessage(aServerMessage);
				huddleItem.save();
			}

			Logger.d(TAG, "setServerStatusMessage(ID, String)--");
		}

	}

	/**
	 * Counts entries by parsing iUsersList, ignoring the separate iUsersCount column: a two-object
	 * array gives 2, while the empty default fails to parse, is caught and gives 0.
	 */
	public int getUsersCount() {

		int lUserCount = 0;

		Logger.d(TAG, "getUsersCount called");
		try {
			JSONArray lUsersArray = new JSONArray(iUsersList);

			lUserCount = lUsersArray.length();
		} catch (JSONException e) {
			Logger.d(TAG, "JSONException while getting users count");
			e.printStackTrace();
		}
		return lUserCount;
	}

	/**
	 * Ordered by RoomLockEpoch ascending, oldest first; the query runs without a catch, so a
	 * database failure reaches the caller.
	 */
	public static java.util.List<solmeraPicpal> getStartedButNotReadPicpals() {

		Logger.d(TAG, "getStartedButNotReadPicpals called");

		/*
		 * Get all my picpals that are not read yet and are still started,
		 * joined or intermediate
		 */

		return new Select()
				.from(solmeraPicpal.class)
				.where("Read != ? AND IsMine = 1 AND (Status == ? OR Status == ? OR Status == ?)",
						true, HUDDLE_STATUS_STARTED, HUDDLE_STATUS_JOINED,
						HUDDLE_STATUS_INTERMEDIATE)
				.orderBy("RoomLockEpoch ASC").execute();
	}

	/**
	 * Sets Read and saves, which removes the row from getStartedButNotReadPicpals.
	 */
	public static void markAsRead(String aPicpalID) {
		Logger.d(TAG, "markAsRead called");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
		} else {
			solmeraPicpal lReadPicpal = solmeraPicpal
					.getMediaByMediaID(aPicpalID);

			if (lReadPicpal != null) {
				Logger.d(TAG, "Marking Huddle as Read for ID " + aPicpalID);
				lReadPicpal.setRead(true);
				lReadPicpal.save();
			}
		}

	}

	/**
	 * Moving the status to Snoozed drops the row from fetchIncompleteMediaList and adds it to
	 * getAllSnoozedPicpal.
	 */
	public static void markAsSnoozed(String aPicpalID) {
		Logger.d(TAG, "markAsSnoozed called");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
		} else {
			solmeraPicpal lReadPicpal = solmeraPicpal
					.getMediaByMediaID(aPicpalID);

			if (lReadPicpal != null) {
				Logger.d(TAG, "Marking Huddle as snoozed for ID " + aPicpalID);
				lReadPicpal.setmStatus(HUDDLE_STATUS_SNOOZED);
				lReadPicpal.save();
			}
		}

	}

	public boolean IsReminderShown() {
		return iIsReminderShown;
	}

	public void setIsReminderShown(boolean iIsReminderShown) {
		this.iIsReminderShown = iIsReminderShown;
	}

	/**
	 * Returns rows whose Status is exactly the snoozed constant, in no set order.
	 */
	public static java.util.List<solmeraPicpal> getAllSnoozedPicpal() {
		Logger.d(TAG, "getAllSnoozedPicpal ++");
		return new Select().from(solmeraPicpal.class)
				.where("Status = ?", HUDDLE_STATUS_SNOOZED).execute();
	}

	/**
	 * Load, set the final-download flag, save; isFinalPicpalDownload reads the same column back.
	 */
	public static void setiIsFinalPicpalDownloaded(String aPicpalID,
			boolean aIsDownloadCompleted) {

		Logger.d(TAG, "setiIsFinalPicpalDownloaded ++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null");
		} else {

			Logger.d(TAG, "Setting picpal downloaded flag to "
					+ aIsDownloadCompleted + " for ID " + aPicpalID);

			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "picpal is null");
				Logger.d(TAG, "setiIsFinalPicpalDownloaded --");
			} else {

				lPicpal.setIsFinalPicpalDownloaded(aIsDownloadCompleted);
				lPicpal.save();
				Logger.d(TAG, "setiIsFinalPicpalDownloaded --");
			}
		}
	}

	/**
	 * Load, set the reminder flag, save; a null ID or missing row changes nothing.
	 */
	public static void setReminderShown(String aPicpalID, boolean IsShown) {

		Logger.d(TAG, "setReminderShown ++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "setReminderShown --");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
			if (lPicpal != null) {
				lPicpal.setIsReminderShown(IsShown);
				lPicpal.save();
			}
			Logger.d(TAG, "setReminderShown --");
		}

	}

	/**
	 * Uses SQL equality on the empty string, so rows whose Status is NULL are not matched and
	 * stay.
	 */
	public static void deleteEmptyStatusPicpal() {

		Logger.d(TAG, "deleteEmptyStatusPicpal() ++");
		new Delete().from(solmeraPicpal.class).where("Status = ?", "")
				.execute();

		Logger.d(TAG, "deleteEmptyStatusPicpal() --");
	}

	/**
	 * Returns rows in Pending status in no set order; both log lines are written before the query
	 * runs.
	 */
	public static java.util.List<solmeraPicpal> getPendingPicpals() {

		Logger.d(TAG, "getPendingPicpals()++");

		Logger.d(TAG, "getPendingPicpals()--");

		return new Select().from(solmeraPicpal.class)
				.where("Status = ?", HUDDLE_STATUS_PENDING).execute();
	}

	/**
	 * The six OR clauses cover, per collage type: mine and still open with the send flags set,
	 * others' and still open, and complete. Memory clauses test Done and need canSendText and
	 * canSendImage, while convo clauses test ConvoDone and need canSendImageAndText. Rows with the
	 * empty collage type match none of them.
	 */
	public static java.util.List<solmeraPicpal> getWallPicpals() {

		Logger.d(TAG, "getWallPicpals()++");

		java.util.List<solmeraPicpal> lWallPicpals = null;

		/*
		 * For both memories and convos: my picpals that were already responded
		 * to, picpals of others, and completed picpals
		 */

		Logger.d(TAG, "aUserID is either null or empty. Getting other Picpals");

		// The sixteen placeholders bind positionally to the sixteen arguments below, clause by
		// clause, so adding or moving a clause means moving its arguments in the same order;
		// results come back by PicpalOrderByEpoch, largest first.
		lWallPicpals = new Select()
				.from(solmeraPicpal.class)
				.where("(PicpalCollageType = ? AND IsMine = 1 AND (Status != ? AND Status != ?) AND (canSendText = 1 AND canSendImage = 1))"
						+ " OR (PicpalCollageType = ? AND IsMine = 0 AND (Status != ? AND Status != ?))"
						+ " OR (PicpalCollageType = ? AND Status = ?)"
						+ " OR (PicpalCollageType = ? AND IsMine = 1 AND (Status != ? AND Status != ?) AND canSendImageAndText = 1)"
						+ " OR (PicpalCollageType = ? AND IsMine = 0 AND (Status != ? AND Status != ?))"
						+ " OR (PicpalCollageType = ? AND Status = ?)",

				PICPAL_COLLAGE_TYPE_MEMORY, HUDDLE_STATUS_DONE,
						HUDDLE_STATUS_ERROR, PICPAL_COLLAGE_TYPE_MEMORY,
						HUDDLE_STATUS_DONE, HUDDLE_STATUS_ERROR,
						PICPAL_COLLAGE_TYPE_MEMORY, HUDDLE_STATUS_DONE,
						PICPAL_COLLAGE_TYPE_CONVO, HUDDLE_STATUS_CONVO_DONE,
						HUDDLE_STATUS_ERROR, PICPAL_COLLAGE_TYPE_CONVO,
						HUDDLE_STATUS_CONVO_DONE, HUDDLE_STATUS_ERROR,
						PICPAL_COLLAGE_TYPE_CONVO, HUDDLE_STATUS_CONVO_DONE)
				.orderBy("PicpalOrderByEpoch DESC").execute();

		Logger.d(TAG, "getWallPicpals()--");

		return lWallPicpals;
	}

	/**
	 * Returns rows in Dismissed status, which getMediaList hides but fetchIncompleteMediaList
	 * still returns.
	 */
	public static java.util.List<solmeraPicpal> getDismissedPicpals() {
		Logger.d(TAG, "getDismissedPicpals()++");

		Logger.d(TAG, "getDismissedPicpals()--");

		return new Select().from(solmeraPicpal.class)
				.where("Status = ?", HUDDLE_STATUS_DISMISSED).execute();
	}

	/**
	 * Replaces the whole per-user text array, refusing null or empty text; updateTextInfo is the
	 * method that merges one user's entry into it.
	 */
	public static void setTextInfo(String aPicpalID, String aTextInfo) {
		Logger.d(TAG, "setTextInfo(ID, Text)++");

		if ((aPicpalID == null) || (aTextInfo == null) || (aTextInfo.isEmpty())) {
			Logger.d(TAG, "Problem in arguments");
			Logger.d(TAG, "setTextInfo(ID, Text)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setTextInfo(ID, Text)--");
			} else {
				Logger.d(TAG, "Saving text info for ID " + aPicpalID
						+ ". Textinfo : " + aTextInfo);

				lPicpal.setiTextInfo(aTextInfo);

				lPicpal.save();

				Logger.d(TAG, "setTextInfo(ID, Text)--");
			}
		}

	}

	/**
	 * Picks rows allowed to send text whose text is not marked sent and whose status is not
	 * ImageSent.
	 */
	public static List<solmeraPicpal> getUnsuccesfulTextPicpals() {

		Logger.d(TAG, "getUnsuccesfulTextPicpals()++");

		Logger.d(TAG, "getUnsuccesfulTextPicpals()--");

		return new Select()
				.from(solmeraPicpal.class)
				.where("canSendText = ? AND isTextSent != ? AND Status != ?",
						true, true, solmeraPicpal.HUDDLE_STATUS_IMAGE_SENT)
				.execute();

	}

	/**
	 * Sets the image-sent, text-sent and can-send-text flags in memory only; iIsImageAndTextSent
	 * and iCanSendImage keep their values, and the static overload saves.
	 */
	public void markImageAndTextAsSent() {
		iIsImageSent = true;
		iIsTextSent = true;
		iCanSendText = true;
	}

	public static void markImageAndTextAsSent(String aPicpalID) {
		Logger.d(TAG, "markImageAndTextAsSent(ID)++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null");
			Logger.d(TAG, "markImageAndTextAsSent(ID)--");
		} else {
			Logger.d(TAG, "marking as sent for ID " + aPicpalID);

			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "lPicpal is null");
				Logger.d(TAG, "markImageAndTextAsSent(ID)--");
			} else {
				lPicpal.markImageAndTextAsSent();

				lPicpal.save();

				Logger.d(TAG, "markImageAndTextAsSent(ID)--");
			}
		}
	}

	/**
	 * A zero width or height is refused with the other checks; negative sizes pass through and are
	 * stored.
	 */
	public static void setImageSize(String aPicpalID, Point aImageSize) {
		Logger.d(TAG, "setImageSize(ID, Point)++");

		if ((aPicpalID == null) || (aImageSize == null)
				|| (aImageSize.x == 0) || (aImageSize.y == 0)) {
			Logger.e(TAG, "ID or point is null. Return");
			Logger.d(TAG, "setImageSize(ID, Point)--");
		} else {
			Logger.d(TAG, "Saving size for image for ID " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "picpal is null");
			} else {
				lPicpal.setImageWidth(aImageSize.x);

				lPicpal.setImageHeight(aImageSize.y);

				lPicpal.save();

				Logger.d(TAG, "setImageSize(ID, Point)--");
			}
		}
	}

	/**
	 * Returns null if the query throws, so callers must handle null as well as an empty list.
	 */
	public static List<solmeraPicpal> getDeletedPicpals() {
		Logger.d(TAG, "getDeletedPicpals()++");

		try {
			Logger.d(TAG, "getDeletedPicpals()--");
			return new Select().from(solmeraPicpal.class)
					.where("Status = ?", HUDDLE_STATUS_DELETED).execute();
		} catch (Exception e) {
			Logger.d(TAG, "getDeletedPicpals()--");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Treats the category as a Status value; null or empty input and a failing query each return
	 * null rather than an empty list.
	 */
	public static List<solmeraPicpal> getPicpalsOfCategory(String aCategory) {
		Logger.d(TAG, "getPicpalsOfCategory()++");

		if ((aCategory == null) || (aCategory.isEmpty())) {
			Logger.e(TAG, "aCategory is null or empty. Return");
			Logger.d(TAG, "getDeletedPicpals()--");
			return null;
		} else {

			Logger.d(TAG, "aCategory: " + aCategory);
			try {
				Logger.d(TAG, "getDeletedPicpals()--");
				return new Select().from(solmeraPicpal.class)
						.where("Status = ?", aCategory).execute();
			} catch (Exception e) {
				Logger.d(TAG, "getPicpalsOfCategory()--");
				e.printStackTrace();
				return null;
			}
		}

	}

	public void setRetakeCount(int iRetakeCount) {
		this.iRetakeCount = iRetakeCount;
	}

	public int getRetakeCount() {
		return iRetakeCount;
	}

	/**
	 * Load, set retake count, save; any int, negatives included, is accepted.
	 */
	public static void setRetakeCount(String aPicpalID, int aCount) {

		Logger.d(TAG, "setRetakeCount(ID, Count)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "setRetakeCount(ID, Count)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setRetakeCount(ID, Count)--");
			} else {
				Logger.d(TAG, "setting retake count for ID " + aPicpalID
						+ " to " + aCount);

				lPicpal.setRetakeCount(aCount);

				lPicpal.save();

				Logger.d(TAG, "setRetakeCount(ID, Count)--");
			}
		}
	}

	/**
	 * Gives -1 for a null ID or missing row, matching the column default.
	 */
	public static int getRetakeCount(String aPicpalID) {

		int lRetakeCount = -1;

		Logger.d(TAG, "getRetakeCount(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getRetakeCount(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getRetakeCount(ID)--");
			} else {
				Logger.d(TAG, "getting retake count for ID " + aPicpalID);
				Logger.d(TAG, "getRetakeCount(ID)--");
				lRetakeCount = lPicpal.getRetakeCount();
			}
		}

		return lRetakeCount;
	}

	public boolean canSendText() {
		return iCanSendText;
	}

	public void setCanSendText(boolean iCanSendText) {
		this.iCanSendText = iCanSendText;
	}

	/**
	 * Load, set the can-send-text flag, save; a null ID or missing row changes nothing.
	 */
	public static void setCanSendText(String aPicpalID, boolean aCanSend) {

		Logger.d(TAG, "setCanSendText()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "setCanSendText()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setCanSendText()--");
			} else {
				Logger.d(TAG, "setting retake count for ID " + aPicpalID
						+ " to " + aCanSend);

				lPicpal.setCanSendText(aCanSend);

				lPicpal.save();

				Logger.d(TAG, "setCanSendText()--");
			}
		}
	}

	/**
	 * Defaults to true when the ID is null or no row matches.
	 */
	public static boolean canSendText(String aPicpalID) {

		boolean lCanSend = true;

		Logger.d(TAG, "getRetakeCount(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getRetakeCount(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getRetakeCount(ID)--");
			} else {
				Logger.d(TAG, "getting retake count for ID " + aPicpalID);
				Logger.d(TAG, "getRetakeCount(ID)--");
				lCanSend = lPicpal.canSendText();
			}
		}

		return lCanSend;
	}

	/**
	 * In-memory flag only; a newly loaded row always reports false.
	 */
	public boolean isDownloadInProgress() {
		return iDownloadInProgress;
	}

	public void setDownloadInProgress(boolean iDownloadInProgress) {
		this.iDownloadInProgress = iDownloadInProgress;
	}

	public boolean canSendImage() {
		return iCanSendImage;
	}

	public void setCanSendImage(boolean iCanSendImage) {
		this.iCanSendImage = iCanSendImage;
	}

	/**
	 * Load, set the can-send-image flag, save; a null ID or missing row changes nothing.
	 */
	public static void setCanSendImage(String aPicpalID, boolean aCanSendImage) {

		Logger.d(TAG, "setCanSendImage()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "setCanSendImage()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setCanSendImage()--");
			} else {
				Logger.d(TAG, "setting can send image for ID " + aPicpalID
						+ " to " + aCanSendImage);

				lPicpal.setCanSendImage(aCanSendImage);

				lPicpal.save();

				Logger.d(TAG, "setCanSendText()--");
			}
		}
	}

	/**
	 * Defaults to true when the ID is null or no row matches.
	 */
	public static boolean canSendImage(String aPicpalID) {

		boolean lCanSend = true;

		Logger.d(TAG, "canSendImage(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "canSendImage(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "canSendImage(ID)--");
			} else {
				Logger.d(TAG, "getting can send image for ID " + aPicpalID);

				Logger.d(TAG, "canSendImage(ID)--");

				lCanSend = lPicpal.canSendImage();
			}
		}

		return lCanSend;
	}

	public int getSentImageWidth() {
		return iSentImageWidth;
	}

	public void setSentImageWidth(int iSentImageWidth) {
		this.iSentImageWidth = iSentImageWidth;
	}

	public int getSentImageHeight() {
		return iSentImageHeight;
	}

	public void setSentImageHeight(int iSentImageHeight) {
		this.iSentImageHeight = iSentImageHeight;
	}

	/**
	 * Stores width and height as given, with no zero check unlike setImageSize.
	 */
	public static void setSentImageSize(String aPicpalID, int aWidth,
			int aHeight) {

		Logger.d(TAG, "setSentImageSize()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "setSentImageSize()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setSentImageSize()--");
			} else {
				Logger.d(TAG, "setting sent image for ID " + aPicpalID + " to "
						+ "width " + aWidth + " aHeight " + aHeight);

				lPicpal.setSentImageWidth(aWidth);

				lPicpal.setSentImageHeight(aHeight);

				lPicpal.save();

				Logger.d(TAG, "setSentImageSize()--");
			}
		}
	}

	/**
	 * Returns a Point of 0 by 0 when the ID is null or no row matches, so a zero size also signals
	 * a missing row.
	 */
	public static Point getSentImageSize(String aPicpalID) {

		Logger.d(TAG, "getSentImageSize(ID)++");

		Point lImageSize = new Point();

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getSentImageSize(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getSentImageSize(ID)--");
			} else {
				Logger.d(TAG, "getting sent image size for ID " + aPicpalID);

				lImageSize.x = lPicpal.getSentImageWidth();
				lImageSize.y = lPicpal.getSentImageHeight();

				Logger.d(TAG, "lImageSize.x: " + lImageSize.x
						+ " lImageSize.y" + lImageSize.y);
				Logger.d(TAG, "getSentImageSize(ID)--");
			}
		}

		return lImageSize;
	}

	/**
	 * Instance getter; the static ArePreviewsDeleted with a boolean argument is a setter despite
	 * sharing this name.
	 */
	public boolean ArePreviewsDeleted() {
		return iArePreviewsDeleted;
	}

	public void setArePreviewsDeleted(boolean aArePreviewsDeleted) {
		iArePreviewsDeleted = aArePreviewsDeleted;

	}

	/**
	 * Despite its name this is a setter: load, set the previews-deleted flag, save.
	 */
	public static void ArePreviewsDeleted(String aPicpalID,
			boolean aArePreviewsDeleted) {
		Logger.d(TAG, "ArePreviewsDeleted()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "ArePreviewsDeleted()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "ArePreviewsDeleted()--");
			} else {
				Logger.d(TAG, "setting can send image for ID " + aPicpalID
						+ " to " + aArePreviewsDeleted);

				lPicpal.setArePreviewsDeleted(aArePreviewsDeleted);

				lPicpal.save();

				Logger.d(TAG, "ArePreviewsDeleted()--");
			}
		}
	}

	/**
	 * Defaults to true for a null ID or missing row.
	 */
	public static boolean ArePreviewsDeleted(String aPicpalID) {

		boolean lArePreviewsDeleted = true;

		Logger.d(TAG, "ArePreviewsDeleted(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "ArePreviewsDeleted(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "ArePreviewsDeleted(ID)--");
			} else {
				Logger.d(TAG, "getting can are previews deleted for ID "
						+ aPicpalID);
				Logger.d(TAG, "ArePreviewsDeleted(ID)--");

				lArePreviewsDeleted = lPicpal.ArePreviewsDeleted();
			}
		}

		return lArePreviewsDeleted;
	}

	/**
	 * Scans the stored text array for the first entry whose user field equals aUserID and wraps it
	 * in a one-element list; aIsMine is only logged. A null result covers bad arguments, empty
	 * text, no match and parse errors alike.
	 */
	public static ArrayList<solmeraTextInfo> getTextInfoForParticipant(
			String aPicpalID, String aUserID, boolean aIsMine) {
		Logger.d(TAG, "getTextInfoForParticipant()++");

		ArrayList<solmeraTextInfo> lTextInfoList = null;

		if ((aPicpalID == null) || (aUserID == null) || (aUserID.isEmpty())) {
			Logger.e(TAG, "Error in passed parameter");
			Logger.d(TAG, "getTextInfoForParticipant()--");
		} else {
			Logger.d(TAG, "Getting text info for user aIsMine: " + aIsMine);

			// Reloads the row from the table, so text held on an unsaved object isn't seen.
			String lTextInfoString = getTextInfo(aPicpalID);

			if ((lTextInfoString == null) || (lTextInfoString.isEmpty())) {
				Logger.e(TAG,
						"Either textinfo string null or empty. Return");
				Logger.d(TAG, "getTextInfoForParticipant()--");
			} else {
				Logger.d(TAG, "lTextInfoString: " + lTextInfoString);

				try {
					JSONArray lTextInfoArray = new JSONArray(lTextInfoString);

					solmeraTextInfo lNewTextInfo;

					for (int i = 0; i < lTextInfoArray.length(); i++) {
						JSONObject lTextInfo = lTextInfoArray.optJSONObject(i);

						// Skips array slots that are not JSON objects instead of failing the whole
						// scan.
						if ((lTextInfo == null)
								|| (lTextInfo.equals(JSONObject.NULL))) {
							continue;
						}

						// optString returns an empty string for a missing key, which the next
						// check skips.
						String lUserID = lTextInfo.optString("user");

						if ((lUserID == null) || (lUserID.isEmpty())) {
							continue;
						}

						// Returns on the first match, so a later entry for the same user is never
						// read.
						if (lUserID.equals(aUserID)) {

							// getJSONObject and getInt throw when a key is missing; the catch
							// below then leaves the result null.
							JSONObject lTextPosition = lTextInfo
									.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
							JSONObject lTextFont = lTextInfo
									.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);

							lNewTextInfo = new solmeraTextInfo();

							lNewTextInfo.setText(lTextInfo
									.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT));
							lNewTextInfo
									.setTextWidth(lTextPosition
											.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W));
							lNewTextInfo
									.setTextHeight(lTextPosition
											.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H));

							lNewTextInfo
									.setTextX(lTextPosition
											.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X));
							lNewTextInfo
									.setTextY(lTextPosition
											.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y));
							lNewTextInfo.setTextSize(lTextFont
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE));

							lTextInfoList = new ArrayList<solmeraTextInfo>();
							Logger.d(TAG, "TextInfo for ");
							lTextInfoList.add(lNewTextInfo);
							return lTextInfoList;
						}
					}
				} catch (JSONException e) {
					Logger.e(TAG, "JSONException ");
				}

				Logger.d(TAG, "getTextInfoForParticipant()--");
			}
		}

		return lTextInfoList;
	}

	/**
	 * Parses the stored user-entered text as one JSON object, not an array, and wraps it in a
	 * one-element list; missing position, font or text keys throw, are printed and give null.
	 */
	public static ArrayList<solmeraTextInfo> getUserEnteredSolmeraTextInfoObject(
			String aPicpalID) {

		Logger.d(TAG, "UserTextInfo: getUserEnteredSolmeraTextInfoObject()++");

		ArrayList<solmeraTextInfo> lTextInfoList = null;

		if ((aPicpalID == null) || (aPicpalID.isEmpty())) {
			Logger.e(TAG, "UserTextInfo: aPicpalID is null");
			Logger.d(TAG, "UserTextInfo: getUserEnteredSolmeraTextInfoObject()--");
		} else {
			Logger.d(TAG, "UserTextInfo: Getting text info for this user");
			// Goes through the static getter, which reloads the row and already maps empty text to
			// null.
			String aTextInfoString = getUserEnteredTextInfo(aPicpalID);

			if ((aTextInfoString == null) || (aTextInfoString.isEmpty())) {
				Logger.e(TAG,
						"UserTextInfo: Getting text info for this user is either null or empty. Return");
			} else {

				Logger.d(TAG, "UserTextInfo: aTextInfoString: "
						+ aTextInfoString);

				try {
					JSONObject lUserEnteredText = new JSONObject(
							aTextInfoString);
					solmeraTextInfo lNewTextInfo;

					JSONObject lTextPosition = lUserEnteredText
							.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
					JSONObject lTextFont = lUserEnteredText
							.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);

					lNewTextInfo = new solmeraTextInfo();
					lNewTextInfo.setText(lUserEnteredText
							.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT));
					lNewTextInfo
							.setTextWidth(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W));
					lNewTextInfo
							.setTextHeight(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H));

					lNewTextInfo
							.setTextX(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X));
					lNewTextInfo
							.setTextY(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y));
					lNewTextInfo.setTextSize(lTextFont
							.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE));

					lTextInfoList = new ArrayList<solmeraTextInfo>();
					Logger.d(TAG, "TextInfo for ");
					lTextInfoList.add(lNewTextInfo);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		return lTextInfoList;
	}

	/**
	 * Same parsing as getUserEnteredSolmeraTextInfoObject, plus the original image width and
	 * height from the stored preview object.
	 */
	public static ArrayList<solmeraTextInfo> getUserEnteredPreviewTextInfoObject(
			String aPicpalID) {
		Logger.d(TAG, "UserEnteredPreviewTextInfo: getUserEnteredPreviewTextInfoObject()++");

		ArrayList<solmeraTextInfo> lTextInfoList = null;

		if ((aPicpalID == null) || (aPicpalID.isEmpty())) {
			Logger.e(TAG, "UserEnteredPreviewTextInfo: aPicpalID is null");
			Logger.d(TAG, "UserEnteredPreviewTextInfo: getUserEnteredPreviewTextInfoObject()--");
		} else {
			Logger.d(TAG, "UserEnteredPreviewTextInfo: Getting text info for this user");
			String aUserEnteredPreviewTextInfoString = getPreviewTextInfo(aPicpalID);
			
			if ((aUserEnteredPreviewTextInfoString == null) || (aUserEnteredPreviewTextInfoString.isEmpty())) {
				Logger.e(TAG, "UserEnteredPreviewTextInfo: Getting text info for this user is either null or empty. Return");
			} else {
				Logger.d(TAG, "UserEnteredPreviewTextInfo: aUserEnteredPreviewTextInfoString: " + aUserEnteredPreviewTextInfoString);

				try {
					JSONObject lUserEnteredText = new JSONObject(
							aUserEnteredPreviewTextInfoString);
					solmeraTextInfo lNewTextInfo;

					JSONObject lTextPosition = lUserEnteredText
							.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
					JSONObject lTextFont = lUserEnteredText
							.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);

					lNewTextInfo = new solmeraTextInfo();
					lNewTextInfo.setText(lUserEnteredText
							.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT));
					lNewTextInfo
							.setTextWidth(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W));
					lNewTextInfo
							.setTextHeight(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H));

					lNewTextInfo
							.setTextX(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X));
					lNewTextInfo
							.setTextY(lTextPosition
									.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y));
					lNewTextInfo.setTextSize(lTextFont
							.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE));

					// optInt gives 0 when ImageWidth or ImageHeight is missing, so older preview
					// text still parses.
					lNewTextInfo.setOriginalImageWidth(lUserEnteredText
							.optInt("ImageWidth"));
					lNewTextInfo.setOriginalImageHeight(lUserEnteredText
							.optInt("ImageHeight"));

					lTextInfoList = new ArrayList<solmeraTextInfo>();
					Logger.d(TAG, "TextInfo for ");
					lTextInfoList.add(lNewTextInfo);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


		}
		return lTextInfoList;
	}

	/**
	 * Returns the raw per-user text array for the row, or null for a null ID or missing row.
	 */
	public static String getTextInfo(String aPicpalID) {
		String lTextInfoString = null;

		Logger.d(TAG, "getTextInfo()++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
			Logger.d(TAG, "getTextInfo()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "Picpal is null. Return");
				Logger.d(TAG, "getTextInfo()--");
			} else {
				Logger.d(TAG, "getTextInfo()--");

				lTextInfoString = lPicpal.iTextInfo;
			}
		}

		return lTextInfoString;

	}

	/**
	 * In-memory only, reset to 0 whenever the row is loaded again.
	 */
	public long getLastTimeStatusDownloaded() {
		return iLastTimeStatusDownloaded;
	}

	public void setLastTimeStatusDownloaded(long iLastTimeStatusDownloaded) {
		this.iLastTimeStatusDownloaded = iLastTimeStatusDownloaded;
	}

	/**
	 * Returns the stored poke array text, or null for a null ID or missing row.
	 */
	public static String getPokeInfo(String aPicpalID) {
		String lPokeInfoString = null;

		Logger.d(TAG, "getPokeInfo()++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
			Logger.d(TAG, "getPokeInfo()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "Picpal is null. Return");
				Logger.d(TAG, "getPokeInfo()--");
			} else {
				Logger.d(TAG, "getPokeInfo()--");

				lPokeInfoString = lPicpal.iPokeInfo;
			}
		}

		return lPokeInfoString;

	}

	/**
	 * Finds the first poke entry whose poked field equals aUserID and copies its message, shareid,
	 * count, poked, userid and username values into a new solmeraPokeInfo. Bad arguments, empty
	 * text, no match and parse errors all return null.
	 */
	public static solmeraPokeInfo getPokeInfoForParticipant(String aPicpalID,
			String aUserID) {
		solmeraPokeInfo lNewPokeInfo;

		Logger.d(TAG, "getPokeInfoForParticipant()++");

		if ((aPicpalID == null) || (aUserID == null) || (aUserID.isEmpty())) {
			Logger.e(TAG, "Error in passed parameter");
			Logger.d(TAG, "getPokeInfoForParticipant()--");
			lNewPokeInfo = null;
		} else {
			String lPokeInfoString = getPokeInfo(aPicpalID);

			if ((lPokeInfoString == null) || (lPokeInfoString.isEmpty())) {
				Logger.e(TAG,
						"Either textinfo string null or empty. Return");
				Logger.d(TAG, "getPokeInfoForParticipant()--");
				lNewPokeInfo = null;
			} else {
				try {
					JSONArray lPokeInfoArray = new JSONArray(lPokeInfoString);

					for (int i = 0; i < lPokeInfoArray.length(); i++) {
						// getJSONObject throws for a slot that isn't an object, ending the scan in
						// the catch, which also returns null.
						JSONObject lPokedInfo = lPokeInfoArray
								.getJSONObject(i);

						String lPokedID = lPokedInfo.optString("poked");

						if ((lPokedID == null) || (lPokedID.isEmpty())) {
							continue;
						} else if (lPokedID.equals(aUserID)) {
							lNewPokeInfo = new solmeraPokeInfo();

							lNewPokeInfo.setiMessage(lPokedInfo
									.optString("message"));
							lNewPokeInfo
									.setiPicpalID(lPokedInfo
											.optString("shareid"));
							lNewPokeInfo.setiPokeCountForPokedUser(lPokedInfo
									.optInt("count"));
							lNewPokeInfo
									.setiPokedID(lPokedInfo.optString("poked"));
							lNewPokeInfo.setiPokerID(lPokedInfo
									.optString("userid"));
							lNewPokeInfo.setiPokerDisplayName(lPokedInfo
									.optString("username"));

							Logger.d(TAG, "PokeInfo for ");
							return lNewPokeInfo;
						}
					}
				} catch (JSONException e) {
					Logger.e(TAG, "JSONException ");
				}

				Logger.d(TAG, "getTextInfoForParticipant()--");

				return null;

			}
		}

		return lNewPokeInfo;
	}

	/**
	 * Upserts one poke entry by poked ID: empty storage gets a new one-element array, a matching
	 * entry is replaced in place, and otherwise the entry is appended. Matching uses aUserID, not
	 * the poked value inside aPokeInfoString.
	 */
	public static void addPokeInfoForParticipant(String aPicpalID,
			String aUserID, String aPokeInfoString) {
		Logger.d(TAG, "getPokeInfoForParticipant()++");

		if ((aPicpalID == null) || (aPicpalID.isEmpty()) || (aUserID == null)
				|| (aUserID.isEmpty())) {
			Logger.e(TAG, "Error in passed parameter");
			Logger.d(TAG, "getPokeInfoForParticipant()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "Picpal doesn't exist for id" + aPicpalID);
			} else {
				String lPokeInfo = lPicpal.getiPokeInfo();

				try {

					// A missing or empty stored array starts fresh with just the parsed new entry.
					if ((lPokeInfo == null) || (lPokeInfo.isEmpty())) {
						JSONArray lNewPokeInfoArray = new JSONArray();
						JSONObject lNewPokeInfo = new JSONObject(
								aPokeInfoString);
						lNewPokeInfoArray.put(lNewPokeInfo);

						lPicpal.setiPokeInfo(lNewPokeInfoArray.toString());
						lPicpal.save();
						return;
					} else {

						JSONArray lPokeInfoArray = new JSONArray(lPokeInfo);
						boolean lDoesPokeInfoGotUpdated = false;

						for (int i = 0; i < lPokeInfoArray.length(); i++) {

							JSONObject lPokedInfo = lPokeInfoArray
									.getJSONObject(i);

							String lPokedID = lPokedInfo.optString("poked");

							if ((lPokedID == null) || (lPokedID.isEmpty())) {
								continue;
							} else if (lPokedID.equals(aUserID)) {
								// put with an index replaces that slot, so the entry keeps its
								// position: [{poked a},{poked b}] updated for b stays two entries
								// long.
								JSONObject lNewPokeInfo = new JSONObject(
										aPokeInfoString);
								lPokeInfoArray.put(i, lNewPokeInfo);
								lPicpal.setiPokeInfo(lPokeInfoArray.toString());
								lPicpal.save();

								Logger.d(TAG, "PokeInfo for ");
								return;
							}

						}

						// Reached when no stored entry matched, since a match returns inside the
						// loop; appends the new entry and saves.
						if (!lDoesPokeInfoGotUpdated) {
							JSONArray lNewPokeInfoArray = lPokeInfoArray;
							JSONObject lNewPokeInfo = new JSONObject(
									aPokeInfoString);
							lNewPokeInfoArray.put(lNewPokeInfo);

							lPicpal.setiPokeInfo(lNewPokeInfoArray.toString());
							lPicpal.save();
							return;
						}
					}
				} catch (JSONException e) {
					Logger.e(TAG, "JSONException ");
				}

				Logger.d(TAG, "getTextInfoForParticipant()--");

			}
		}
	}

	/**
	 * Both clauses skip rows whose Creator or Owner equals aUserID and rows already complete or in
	 * Error. Results come newest PicpalOrderByEpoch first, and a null or empty user ID returns
	 * null rather than an empty list.
	 */
	public static List<solmeraPicpal> getAllUserPendingPicpals(String aUserID) {
		/*
		 * 1. Get all memories Picpals where iCanSendImage is not sent 2 get all
		 * convo Picpals where iCanSendImageAndText is not sent
		 */
		Logger.d(TAG, "getAllUserPendingPicpals()++");

		if ((aUserID == null) || (aUserID.isEmpty())) {
			Logger.e(TAG,
					"aUserID is either null or empty. cannot proceed");

			Logger.d(TAG, "getAllUserPendingPicpals()--");
			return null;
		} else {
			Logger.d(TAG, "getAllUserPendingPicpals()--");
			return new Select()
					.from(solmeraPicpal.class)
					.where("(PicpalCollageType = ? AND canSendImage = 0 AND isImageSent = 0 "
							+ "AND isTextSent = 0 AND IsMine = 1 AND Status != ? AND Status != ? AND Creator != ? AND Owner != ?)"
							+ " OR ( PicpalCollageType = ? AND canSendImageAndText = 0 AND isImageAndTextSent = 0"
							+ " AND IsMine = 1 AND Status != ? AND Status != ? AND Creator != ? AND Owner != ?)",
							PICPAL_COLLAGE_TYPE_MEMORY, HUDDLE_STATUS_DONE,
							HUDDLE_STATUS_ERROR, aUserID, aUserID,
							PICPAL_COLLAGE_TYPE_CONVO, HUDDLE_STATUS_CONVO_DONE,
							HUDDLE_STATUS_ERROR, aUserID, aUserID)
					.orderBy("PicpalOrderByEpoch DESC").execute();
		}
	}

	public boolean isPicpalCardShown() {
		return iIsPicpalCardShown;
	}

	public void setPicpalCardShown(boolean iIsPicpalCardShown) {
		this.iIsPicpalCardShown = iIsPicpalCardShown;
	}

	/**
	 * Defaults to false for a null ID or missing row.
	 */
	public static boolean isPicpalCardShown(String aPicpalID) {
		boolean lIsShown = false;

		Logger.d(TAG, "isPicpalCardShown()++");

		if (aPicpalID == null) {
			Logger.e(TAG, "ID is null. Return");
			Logger.d(TAG, "isPicpalCardShown()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "Picpal is null. Return");
				Logger.d(TAG, "isPicpalCardShown()--");
			} else {
				Logger.d(TAG, "getPokeInfo()--");

				lIsShown = lPicpal.isPicpalCardShown();
			}
		}

		return lIsShown;

	}

	/**
	 * Load, set the card-shown flag, save.
	 */
	public static void setPicpalCardShown(String aPicpalID,
			boolean aIsPicpalCardShown) {
		Logger.d(TAG, "setPicpalCardShown()++");

		if (aPicpalID == null) {
			Logger.e(TAG, "Error in passed parameter");
			Logger.d(TAG, "setPicpalCardShown()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.e(TAG, "Picpal is null. Return");
				Logger.d(TAG, "setPicpalCardShown()--");
			} else {

				lPicpal.setPicpalCardShown(aIsPicpalCardShown);

				lPicpal.save();

				Logger.d(TAG, "setPicpalCardShown()--");

			}
		}
	}

	public long getLastTimePicpalCardShown() {
		return iLastTimePicpalCardShown;
	}

	public void setLastTimePicpalCardShown(long iLastTimePicpalCardShown) {
		this.iLastTimePicpalCardShown = iLastTimePicpalCardShown;
	}

	/**
	 * A timestamp of 0 is refused, so this cannot reset the stored time.
	 */
	public static void setLastTimePicpalCardShown(String aPicpalID,
			long aTimeStamp) {
		Logger.d(TAG, "setLastTimePicpalCardShown()++");

		if ((aPicpalID == null) || (aTimeStamp == 0)) {
			Logger.d(TAG, "ID is null or aLastTimePicpalCardShown is 0");
			Logger.d(TAG, "setLastTimePicpalCardShown()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setLastTimePicpalCardShown()--");
			} else {
				lPicpal.setLastTimePicpalCardShown(aTimeStamp);

				lPicpal.save();

				Logger.d(TAG, "setLastTimePicpalCardShown()--");
			}
		}
	}

	/**
	 * Returns 0 for a null ID or missing row.
	 */
	public static long getLastTimePicpalCardShown(String aPicpalID) {
		long lTimestamp = 0;

		Logger.d(TAG, "getLastTimePicpalCardShown(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getLastTimePicpalCardShown(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getLastTimePicpalCardShown(ID)--");
			} else {
				Logger.d(TAG, "getLastTimePicpalCardShown(ID)--");
				lTimestamp = lPicpal.getLastTimePicpalCardShown();
			}
		}

		return lTimestamp;
	}

	public String getiImageSentMembersList() {
		return iImageSentMembersList;
	}

	public void setiImageSentMembersList(String iImageSentMembersList) {
		this.iImageSentMembersList = iImageSentMembersList;
	}

	/**
	 * Accepts an empty list but not null; the text is stored as given.
	 */
	public static void setiImageSentMembersList(String aPicpalID,
			String aUsersList) {
		Logger.d(TAG, "setiImageSentMembersList()++");

		if ((aPicpalID == null) || (aUsersList == null)) {
			Logger.d(TAG, "ID is null or aImageSentMembersList is null");
			Logger.d(TAG, "setiImageSentMembersList()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setiImageSentMembersList()--");
			} else {
				lPicpal.setiImageSentMembersList(aUsersList);

				lPicpal.save();

				Logger.d(TAG, "setiImageSentMembersList()--");
			}
		}
	}

	/**
	 * Returns null for a null ID or missing row.
	 */
	public static String getiImageSentMembersList(String aPicpalID) {
		String lImageSentMembersList = null;

		Logger.d(TAG, "getiImageSentMembersList(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getiImageSentMembersList(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getiImageSentMembersList(ID)--");
			} else {
				Logger.d(TAG, "getiImageSentMembersList(ID)--");
				lImageSentMembersList = lPicpal.getiImageSentMembersList();
			}
		}

		return lImageSentMembersList;
	}

	public String getAlreadyLeftMembersList() {
		return iAlreadyLeftMembers;
	}

	public void setAlreadyLeftMembersList(String iAlreadyLeftMembers) {
		this.iAlreadyLeftMembers = iAlreadyLeftMembers;
	}

	/**
	 * Accepts an empty list but not null; the text is stored as given.
	 */
	public static void setAlreadyLeftMembersList(String aPicpalID,
			String aUsersList) {
		Logger.d(TAG, "setAlreadyLeftMembersList()++");

		if ((aPicpalID == null) || (aUsersList == null)) {
			Logger.d(TAG, "ID is null or aImageSentMembersList is null");
			Logger.d(TAG, "setAlreadyLeftMembersList()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setAlreadyLeftMembersList()--");
			} else {
				lPicpal.setAlreadyLeftMembersList(aUsersList);

				lPicpal.save();

				Logger.d(TAG, "setAlreadyLeftMembersList()--");
			}
		}
	}

	/**
	 * Returns null for a null ID or missing row.
	 */
	public static String getAlreadyLeftMembersList(String aPicpalID) {
		String lAlreadyLeftMembersList = null;

		Logger.d(TAG, "getAlreadyLeftMembersList(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getAlreadyLeftMembersList(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getAlreadyLeftMembersList(ID)--");
			} else {
				Logger.d(TAG, "getAlreadyLeftMembersList(ID)--");
				lAlreadyLeftMembersList = lPicpal.getAlreadyLeftMembersList();
			}
		}

		return lAlreadyLeftMembersList;
	}

	public long getPicpalCompletedEpoch() {
		return iPicpalCompletedEpoch;
	}

	public void setiPicpalCompletedEpoch(long iPicpalCompletedEpoch) {
		this.iPicpalCompletedEpoch = iPicpalCompletedEpoch;
	}

	/**
	 * A completion time of 0 is refused, so this cannot clear the stored value.
	 */
	public static void setiPicpalCompletedEpoch(String aPicpalID,
			long aPicpalCompletedTime) {
		Logger.d(TAG, "setiPicpalCompletedEpoch()++");

		if ((aPicpalID == null) || (aPicpalCompletedTime == 0)) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setiPicpalCompletedEpoch()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setiPicpalCompletedEpoch()--");
			} else {
				lPicpal.setiPicpalCompletedEpoch(aPicpalCompletedTime);

				lPicpal.save();

				Logger.d(TAG, "setiPicpalCompletedEpoch()--");
			}
		}
	}

	/**
	 * Returns 0 for a null ID or missing row.
	 */
	public static long getPicpalCompletedEpoch(String aPicpalID) {
		long lTimeStamp = 0;

		Logger.d(TAG, "getPicpalCompletedEpoch(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getPicpalCompletedEpoch(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getPicpalCompletedEpoch(ID)--");
			} else {
				Logger.d(TAG, "getPicpalCompletedEpoch(ID)--");
				lTimeStamp = lPicpal.getPicpalCompletedEpoch();
			}
		}

		return lTimeStamp;
	}

	/**
	 * Example: a memory picpal that is mine with status Intermediate and iCanSendImage false
	 * returns true; the same picpal at Downloading returns false. A row with the empty collage
	 * type returns iShouldRespond, which defaults to true.
	 */
	public boolean shouldRespond() {
		/*
		 * Memories: if mine and completed or downloading, don't respond; if
		 * mine and canSendImage is false, respond; otherwise don't respond.
		 * Other types: respond if iShouldRespond is true.
		 */

		boolean result = false;

		if (iPicpalCollageType.equals(PICPAL_COLLAGE_TYPE_MEMORY)) {
			Logger.d(TAG, "shouldRespond(): " + "Subject: "
					+ getmSubject() + " this.isiIsMine(): " + isiIsMine()
					+ " this.getmStatus(): " + getmStatus()
					+ " this.iCanSendImage: " + iCanSendImage);

			if ((isiIsMine())
					&& ((getmStatus().equals(HUDDLE_STATUS_DONE)) || (getmStatus()
							.equals(HUDDLE_STATUS_DOWNLOADING)))) {
				Logger.d(TAG,
						"shouldRespond(): returning false stage 1");
				result = false;
			} else if (isiIsMine() && (!iCanSendImage)) {
				Logger.d(TAG,
						"shouldRespond(): returning true stage 2");
				result = true;
			} else {
				Logger.d(TAG,
						"shouldRespond(): returning false stage 3");
				result = false;
			}
		} else {
			// Non-memory rows, including those with no collage type set, go by the stored flag
			// alone.
			result = getIShouldRespond();
		}

		return result;

	}

	public boolean getIShouldRespond() {
		return iShouldRespond;
	}

	public void setIShouldRespond(boolean iShouldRespond) {
		this.iShouldRespond = iShouldRespond;
	}

	public long getPicpalOrderByEpoch() {
		return iPicpalOrderByEpoch;
	}

	public void setPicpalOrderByEpoch(long iPicpalOrderByEpoch) {
		this.iPicpalOrderByEpoch = iPicpalOrderByEpoch;
	}

	/**
	 * A value of 0 is refused; this epoch orders getWallPicpals and getAllUserPendingPicpals.
	 */
	public static void setPicpalOrderByEpoch(String aPicpalID,
			long aOrderDateEpoch) {
		Logger.d(TAG, "setPicpalOrderByEpoch()++");

		if ((aPicpalID == null) || (aOrderDateEpoch == 0)) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setPicpalOrderByEpoch()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setPicpalOrderByEpoch()--");
			} else {
				lPicpal.setPicpalOrderByEpoch(aOrderDateEpoch);

				lPicpal.save();

				Logger.d(TAG, "setPicpalOrderByEpoch()--");
			}
		}
	}

	/**
	 * Returns 0 for a null ID or missing row.
	 */
	public static long getPicpalOrderByEpoch(String aPicpalID) {
		long lTimeStamp = 0;

		Logger.d(TAG, "getPicpalOrderByEpoch(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getPicpalOrderByEpoch(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getPicpalOrderByEpoch(ID)--");
			} else {
				Logger.d(TAG, "getPicpalOrderByEpoch(ID)--");
				lTimeStamp = lPicpal.getPicpalOrderByEpoch();
			}
		}

		return lTimeStamp;
	}

	public boolean isPreviewReceived() {
		return iIsPreviewReceived;
	}

	public void setIsPreviewReceived(boolean iIsPreviewReceived) {
		this.iIsPreviewReceived = iIsPreviewReceived;
	}

	/**
	 * Load, set the preview-received flag, save.
	 */
	public static void setIsPreviewReceived(String aPicpalID,
			boolean aIsPreviewReceived) {
		Logger.d(TAG, "setIsPreviewReceived()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setIsPreviewReceived()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setIsPreviewReceived()--");
			} else {
				lPicpal.setIsPreviewReceived(aIsPreviewReceived);

				lPicpal.save();

				Logger.d(TAG, "setIsPreviewReceived()--");
			}
		}
	}

	/**
	 * Defaults to true for a null ID or missing row.
	 */
	public static boolean isPreviewReceived(String aPicpalID) {
		boolean lIsPreivewReceived = true;

		Logger.d(TAG, "isIsPreviewReceived(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "isIsPreviewReceived(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "isIsPreviewReceived(ID)--");
			} else {
				Logger.d(TAG, "isIsPreviewReceived(ID)--");
				lIsPreivewReceived = lPicpal.isPreviewReceived();
			}
		}

		return lIsPreivewReceived;
	}

	public boolean hasUserJoined() {
		return iHasUserJoined;
	}

	public void setHasUserJoined(boolean iHasUserJoined) {
		this.iHasUserJoined = iHasUserJoined;
	}

	/**
	 * Load, set the joined flag, save.
	 */
	public static void setHasUserJoined(String aPicpalID, boolean aHasUserJoined) {
		Logger.d(TAG, "setHasUserJoined()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setHasUserJoined()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setHasUserJoined()--");
			} else {
				lPicpal.setHasUserJoined(aHasUserJoined);

				lPicpal.save();

				Logger.d(TAG, "setHasUserJoined()--");
			}
		}
	}

	/**
	 * Defaults to true for a null ID or missing row.
	 */
	public static boolean hasUserJoined(String aPicpalID) {
		boolean lHasUserJoined = true;

		Logger.d(TAG, "hasUserJoined(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "hasUserJoined(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "hasUserJoined(ID)--");
			} else {
				Logger.d(TAG, "hasUserJoined(ID)--");
				lHasUserJoined = lPicpal.hasUserJoined();
			}
		}

		return lHasUserJoined;
	}

	public boolean isCompletionNotified() {
		return iIsCompletionNotified;
	}

	public void setCompletionNotified(boolean iIsCompletionNotified) {
		this.iIsCompletionNotified = iIsCompletionNotified;
	}

	/**
	 * Load, set the completion-notified flag, save.
	 */
	public static void setCompletionNotified(String aPicpalID,
			boolean aIsCompletionNotified) {
		Logger.d(TAG, "setCompletionNotified()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setCompletionNotified()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setCompletionNotified()--");
			} else {
				lPicpal.setCompletionNotified(aIsCompletionNotified);

				lPicpal.save();

				Logger.d(TAG, "setCompletionNotified()--");
			}
		}
	}

	/**
	 * Defaults to true for a null ID or missing row.
	 */
	public static boolean isCompletionNotified(String aPicpalID) {
		boolean isCompletionNotified = true;

		Logger.d(TAG, "isCompletionNotified(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "isCompletionNotified(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "isCompletionNotified(ID)--");
			} else {
				Logger.d(TAG, "isCompletionNotified(ID)--");

				isCompletionNotified = lPicpal.isCompletionNotified();
			}
		}

		return isCompletionNotified;
	}

	public long getPicpalEntryCreatedEpoch() {
		return iPicpalEntryCreatedEpoch;
	}

	public void setPicpalEntryCreatedEpoch(long iPicpalEntryCreatedEpoch) {
		this.iPicpalEntryCreatedEpoch = iPicpalEntryCreatedEpoch;
	}

	/**
	 * Returns 0 for a null ID or missing row.
	 */
	public static long getPicpalEntryCreatedEpoch(String aPicpalID) {
		long lPicpalEntryCreatedEpoch = 0;

		Logger.d(TAG, "getPicpalEntryCreatedEpoch()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null or iPicpalEntryCreatedEpoch is 0");
			Logger.d(TAG, "getPicpalEntryCreatedEpoch()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getPicpalEntryCreatedEpoch()--");
			} else {
				Logger.d(TAG, "getPicpalEntryCreatedEpoch()--");
				lPicpalEntryCreatedEpoch = lPicpal.getPicpalEntryCreatedEpoch();
			}
		}

		return lPicpalEntryCreatedEpoch;
	}

	/**
	 * Refuses values of 0 or below, a stricter check than the other epoch setters, which refuse
	 * only 0.
	 */
	public static void setPicpalEntryCreatedEpoch(String aPicpalID,
			long aPicpalEntryCreatedEpoch) {

		if ((aPicpalID == null) || (aPicpalEntryCreatedEpoch <= 0)) {
			Logger.d(TAG, "ID is null or iPicpalEntryCreatedEpoch is 0");
			Logger.d(TAG, "setPicpalEntryCreatedEpoch()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setPicpalEntryCreatedEpoch()--");
			} else {
				lPicpal.setPicpalEntryCreatedEpoch(aPicpalEntryCreatedEpoch);

				lPicpal.save();

				Logger.d(TAG, "setPicpalEntryCreatedEpoch()--");
			}
		}
	}

	public long getiLastTimeImageSendTried() {
		return iLastTimeImageSendTried;
	}

	public void setiLastTimeImageSendTried(long iLastTimeImageSendTried) {
		this.iLastTimeImageSendTried = iLastTimeImageSendTried;
	}

	/**
	 * Returns an empty string rather than null for a null ID or missing row.
	 */
	public static String getSubject(String aPicpalID) {

		String lSubject = "";

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getSubject()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getSubject()--");
			} else {
				Logger.d(TAG, "getSubject()--");
				lSubject = lPicpal.getmSubject();
			}
		}

		return lSubject;
	}

	public String getPicpalCollageType() {
		return iPicpalCollageType;
	}

	/**
	 * Returns null for a null ID or missing row, unlike the empty default held by a stored row.
	 */
	public static String getPicpalCollageType(String aPicpalID) {
		String lPicpalCollageType = null;

		Logger.d(TAG, "getPicpalCollageType()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getPicpalCollageType()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getPicpalCollageType()--");
			} else {
				Logger.d(TAG, "getPicpalCollageType()--");
				lPicpalCollageType = lPicpal.getPicpalCollageType();
			}
		}

		return lPicpalCollageType;
	}

	public void setPicpalCollageType(String iPicpalCollageType) {
		this.iPicpalCollageType = iPicpalCollageType;
	}

	/**
	 * Refuses null or empty types, so the static path can't reset a row to no collage type, while
	 * the instance setter accepts anything.
	 */
	public static void setPicpalCollageType(String aPicpalID,
			String aPicpalCollageType) {
		Logger.d(TAG, "setPicpalCollageType()++");

		if ((aPicpalID == null) || (aPicpalCollageType == null)
				|| (aPicpalCollageType.isEmpty())) {
			Logger.d(TAG, "ID or iPicpalCollageType is null");
			Logger.d(TAG, "setPicpalCollageType()--");
		} else {
			Logger.d(TAG, "iPicpalCollageType: " + aPicpalCollageType
					+ " for ID: " + aPicpalID);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setPicpalCollageType()--");
			} else {

				lPicpal.setPicpalCollageType(aPicpalCollageType);

				lPicpal.save();

				Logger.d(TAG, "setPicpalCollageType()--");
			}
		}
	}

	public boolean isImageAndTextSent() {
		return iIsImageAndTextSent;
	}

	public void setImageAndTextSent(boolean iIsImageAndTextSent) {
		this.iIsImageAndTextSent = iIsImageAndTextSent;
	}

	/**
	 * Load, set the image-and-text-sent flag, save.
	 */
	public static void setImageAndTextSent(String aPicpalID,
			boolean aIsTextAndImageSent) {
		Logger.d(TAG, "setImageAndTextSent()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setImageAndTextSent()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setImageAndTextSent()--");
			} else {
				lPicpal.setImageAndTextSent(aIsTextAndImageSent);

				lPicpal.save();

				Logger.d(TAG, "setImageAndTextSent()--");
			}
		}
	}
	
	/**
	 * Load, set iShouldRespond, save; shouldRespond reads this flag only for rows whose collage
	 * type isn't memory.
	 */
	public static void setIShouldRespond(String aPicpalID,
			boolean aIShouldRespond) {
		Logger.d(TAG, "setHasUserResponded()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setHasUserResponded()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setHasUserResponded()--");
			} else {
				lPicpal.setIShouldRespond(aIShouldRespond);

				lPicpal.save();

				Logger.d(TAG, "setImageAndTextSent()--");
			}
		}
	}

	/**
	 * Defaults to true for a null ID or missing row.
	 */
	public static boolean isImageAndTextSent(String aPicpalID) {
		boolean lIsImageAndTextSent = true;

		Logger.d(TAG, "isImageAndTextSent(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "isImageAndTextSent(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "isImageAndTextSent(ID)--");
			} else {
				Logger.d(TAG, "isImageAndTextSent(ID)--");
				lIsImageAndTextSent = lPicpal.isImageAndTextSent();
			}
		}

		return lIsImageAndTextSent;
	}

	public boolean canSendImageAndText() {
		return iCansendImageAndText;
	}

	public void setCanSendImageAndText(boolean iCansendImageAndText) {
		this.iCansendImageAndText = iCansendImageAndText;
	}

	/**
	 * Load, set the flag, save; getWallPicpals needs it for convo rows that are mine.
	 */
	public static void setCanSendImageAndText(String aPicpalID,
			boolean aCanSendImageAndText) {
		Logger.d(TAG, "setCansendImageAndText()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null or aPicpalCompleted is 0");
			Logger.d(TAG, "setCansendImageAndText()--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setCansendImageAndText()--");
			} else {
				lPicpal.setCanSendImageAndText(aCanSendImageAndText);

				lPicpal.save();

				Logger.d(TAG, "setCansendImageAndText()--");
			}
		}
	}

	/**
	 * Defaults to true for a null ID or missing row.
	 */
	public static boolean canSendImageAndText(String aPicpalID) {
		boolean lCanSendImageAndText = true;

		Logger.d(TAG, "cansendImageAndText(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "cansendImageAndText(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "cansendImageAndText(ID)--");
			} else {
				Logger.d(TAG, "cansendImageAndText(ID)--");
				lCanSendImageAndText = lPicpal.canSendImageAndText();
			}
		}

		return lCanSendImageAndText;
	}

	public String getUsersImageHashesList() {
		return iUsersImageHashesList;
	}

	/**
	 * Returns the raw hash map text, or null for a null ID or missing row.
	 */
	public static String getUsersImageHashesList(String aPicpalID) {
		String lImageHashes = null;

		Logger.d(TAG, "getImageHashesList(ID)++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getImageHashesList(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getImageHashesList(ID)--");
			} else {
				Logger.d(TAG, "getImageHashesList(ID)--");
				lImageHashes = lPicpal.getUsersImageHashesList();
			}
		}

		return lImageHashes;
	}

	public void setUsersImageHashesList(String iUsersImageHashesList) {
		this.iUsersImageHashesList = iUsersImageHashesList;
	}

	/**
	 * Replaces the whole hash map text and refuses null or empty; checkAndUpdateImageHash is the
	 * per-user merge.
	 */
	public static void setUsersImageHashesList(String aPicpalID,
			String aHashList) {
		Logger.d(TAG, "setImageHashesList(ID)++");

		if ((aPicpalID == null) || (aHashList == null) || (aHashList.isEmpty())) {
			Logger.d(TAG, "ID or HashList is null or empty.");
			Logger.d(TAG, "setImageHashesList(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "setImageHashesList(ID)--");
			} else {
				lPicpal.setUsersImageHashesList(aHashList);

				lPicpal.save();

				Logger.d(TAG, "setImageHashesList(ID)--");
			}
		}
	}

	public String getiPicpalLayout() {
		return iPicpalLayout;
	}

	public void setiPicpalLayout(String iLayout) {
		this.iPicpalLayout = iLayout;
	}

	public String getCurrentMembersList() {
		return iCurrentMembersList;
	}

	public void setCurrentMembersList(String iCurrentMembersList) {
		this.iCurrentMembersList = iCurrentMembersList;
	}

	public static String getCurrentMembersList(String aPicpalID) {
		String lCurrentMemebrsList = null;

		Logger.d(TAG, "getCurrentMembersList()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getCurrentMembersList(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getCurrentMembersList(ID)--");
			} else {
				Logger.d(TAG, "getCurrentMembersList(ID)--");
				lCurrentMemebrsList = lPicpal.getCurrentMembersList();
			}
		}

		return lCurrentMemebrsList;
	}
	
	/**
	 * Rebuilds the members and layout without aUserID and returns its index in the old members
	 * array, or -1. Example: layout [2,1] with members [A,B,C], removing B, gives members [A,C],
	 * layout [1,1] and result 1; removing C instead empties row two, giving layout [2].
	 */
	public int removeUserFromCurrentUsersList(String aUserID) {
		Logger.d(TAG, "removeUserFromCurrentUsersList()++");

		int lUserPosition = -1;
		
		if (aUserID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "removeUserFromCurrentUsersList(ID)--");
		} else {
			String lPicpalCurrentUsersString = getCurrentMembersList();
			
			if ((lPicpalCurrentUsersString == null) || (lPicpalCurrentUsersString.isEmpty())) {
				Logger.e(TAG, "removeUserFromCurrentUsersList: lPicpalCurrentUsersString is null or empty.");
				Logger.d(TAG, "removeUserFromCurrentUsersList(ID)--");
			} else {
				
				Logger.d(TAG, "removeUserFromCurrentUsersList: lPicpalCurrentUsersString: " + lPicpalCurrentUsersString);
				
				JSONArray lUpdatedCurrentUsersArray = new JSONArray();
				JSONArray lUpdatedLayoutArray = new JSONArray();
				try {
					// Both arrays are parsed before the loop; an empty layout string fails to
					// parse, is caught, and the method returns -1 with nothing changed.
					JSONArray lCurrentUsersArray = new JSONArray(lPicpalCurrentUsersString);
					JSONArray lPicpalLayout = new JSONArray(iPicpalLayout);					
					
					Logger.d(TAG, "removeUserFromCurrentUsersList: lCurrentUsersArray: " + lCurrentUsersArray + " lPicpalLayout: " + lPicpalLayout);
					
					int lCurrentUsersArrayPosition = 0;
	
					boolean lIsUserRemoved = false;
					
					// The layout holds the number of users in each row
					for (int lRow = 0; lRow < lPicpalLayout.length(); lRow++) {
						// Each row count says how many members the inner loop consumes next, so
						// lCurrentUsersArrayPosition walks the members array in layout order.
						int lColumn = lPicpalLayout.getInt(lRow);
						int lNewColumn = lColumn;
						
						Logger.d(TAG, "removeUserFromCurrentUsersList: lCurrentRowInLayout: " + lRow + " lNoOfColumnsForCurrentRow: " + lColumn + " lNewNoOfColumnsForCurrentRow: " + lNewColumn + " lCurrentUserPositionInUsersArray: " + lCurrentUsersArrayPosition);
						for (int c = 0; c < lColumn; c++) {

							// If the row counts add up to more than the members array holds, this
							// throws, the catch runs and nothing is saved.
							JSONObject lUserObject = lCurrentUsersArray.getJSONObject(lCurrentUsersArrayPosition);
							String lUserID = solmeraHuddleUtils.extractUserIDFromJSONObject(lUserObject);
							
							Logger.d(TAG, "removeUserFromCurrentUsersList: lUserObject: " + lUserObject.toString() + " lUserID: " + lUserID + " aParticipantID: " + aUserID + " lCurrentUserPositionInUsersArray: " + lCurrentUsersArrayPosition);

							// Entries without an extractable ID are skipped and so left out of the
							// rebuilt array if a removal is saved.
							if (lUserID == null){
								lCurrentUsersArrayPosition += 1;
								continue;
							} else if (lUserID.equals(aUserID)){
								Logger.d(TAG, "removeUserFromCurrentUsersList: matching user iD found. Not adding");

								lIsUserRemoved = true;
								lUserPosition = lCurrentUsersArrayPosition;
								lNewColumn -= 1;
								lCurrentUsersArrayPosition  += 1;
							} else {
								Logger.d(TAG, "removeUserFromCurrentUsersList: putting and increasing count for userarray");
								lUpdatedCurrentUsersArray.put(lUserObject);
								lCurrentUsersArrayPosition  += 1;
							}
						}
						
						Logger.d(TAG, "removeUserFromCurrentUsersList: lNewNoOfColumnsForCurrentRow: " + lNewColumn);
						// A row that loses all its members is left out, so the layout never keeps
						// a zero count.
						if (lNewColumn> 0){
							lUpdatedLayoutArray.put(lNewColumn);
						}
					}
					
					Logger.d(TAG, "removeUserFromCurrentUsersList: lIsUserRemoved: " + lIsUserRemoved);

					// Only saves when a member was removed, so a call for an absent user changes
					// nothing.
					if (lIsUserRemoved){
						Logger.d(TAG, "removeUserFromCurrentUsersList: lUser removed. saving updated list lUpdatedCurrentUsersArray.toString(): " + lUpdatedCurrentUsersArray.toString() + "lUpdatedLayoutArray.toString(): " + lUpdatedLayoutArray.toString());
						setCurrentMembersList(lUpdatedCurrentUsersArray.toString());
						setiPicpalLayout(lUpdatedLayoutArray.toString());
						save();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Logger.d(TAG, "removeUserFromCurrentUsersList(ID)--: lUserPositionRemoved: " + lUserPosition);

			}
		}
		
		return lUserPosition;
	}

	/**
	 * Copies aUserID's object from the joined-users list onto the end of the current members and
	 * grows the layout. Returns the new index in the current members array, or -1 when the user is
	 * already current, isn't in the joined list, or parsing fails.
	 */
	public int addUserToCurrentUsersList(String aUserID) {
		Logger.d(TAG, "addUserToCurrentUsersList()++");

		int lUserPosition = -1;
		
		if (aUserID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "addUserToCurrentUsersList(ID)--");
		} else {
			String lPicpalCurrentUsersString = getCurrentMembersList();
			String lPicpalAlreadyJoinedUsersString = getiUsersList();
			
			// The joined-users list is required because the added object is copied from it.
			if ((lPicpalAlreadyJoinedUsersString == null) || (lPicpalAlreadyJoinedUsersString.isEmpty())) {
				Logger.e(TAG, "addUserToCurrentUsersList: lPicpalCurrentUsersString is null or empty.");
				Logger.d(TAG, "addUserToCurrentUsersList(ID)--");
			} else {
				
				Logger.d(TAG, "addUserToCurrentUsersList: lPicpalCurrentUsersString: " + lPicpalCurrentUsersString + " lPicpalAlreadyJoinedUsersString: " + lPicpalAlreadyJoinedUsersString);
				
				try {
					JSONArray lAlreadyJoinedUsersArray = new JSONArray(lPicpalAlreadyJoinedUsersString);
					JSONArray lCurrentUsersArray = null;
					JSONObject lUserObject = null;

					// The empty default for current members skips the duplicate check, and the
					// array is created further down.
					if (!lPicpalCurrentUsersString.isEmpty()) {
						lCurrentUsersArray = new JSONArray(
								lPicpalCurrentUsersString);

						Logger.d(TAG,
								"addUserToCurrentUsersList: checking in current users string for userID presence");
						for (int i = 0; i < lCurrentUsersArray.length(); i++) {

							JSONObject lInvitedUserObject = lCurrentUsersArray
									.optJSONObject(i);

							if (lInvitedUserObject == null) {
								Logger.e(TAG, "lInvitedUserObject is null");
								continue;
							}

							// An ID is looked for under KEY_MOBILE, then KEY_USER_ID, then
							// KEY_FACEBOOK_USERID; the last uses getString, which throws when the
							// key is missing, sending the whole call to the catch.
							String lUserID = lInvitedUserObject
									.optString(HuddleJSONInfo.KEY_MOBILE);

							if ((lUserID == null) || (lUserID.isEmpty())) {
								lUserID = lInvitedUserObject
										.optString(HuddleJSONInfo.KEY_USER_ID);
							}

							if ((lUserID == null) || (lUserID.isEmpty())) {
								lUserID = lInvitedUserObject
										.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
							}

							if ((lUserID != null) && (lUserID.equals(aUserID))) {
								Logger.e(TAG,
										"addUserToCurrentUsersList: lUserID matches with participantID. not adding again");

								// Already present, so nothing changes and -1 is returned.
								return lUserPosition;
							}
						}
					}

					Logger.d(TAG,
							"addUserToCurrentUsersList: user not present in current users list. Adding from already joined members");

					for (int i = 0; i < lAlreadyJoinedUsersArray.length(); i++) {

						JSONObject lInvitedUserObject = lAlreadyJoinedUsersArray
								.optJSONObject(i);

						if (lInvitedUserObject == null) {
							Logger.e(TAG, "lInvitedUserObject is null");
							continue;
						}

						String lUserID = lInvitedUserObject
								.optString(HuddleJSONInfo.KEY_MOBILE);

						if ((lUserID == null) || (lUserID.isEmpty())) {
							lUserID = lInvitedUserObject
									.optString(HuddleJSONInfo.KEY_USER_ID);
						}

						if ((lUserID == null) || (lUserID.isEmpty())) {
							lUserID = lInvitedUserObject
									.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
						}

						if ((lUserID != null) && (lUserID.equals(aUserID))) {
							Logger.e(TAG,
									"addUserToCurrentUsersList: lUserID matches with participantID. assigning");
							lUserObject = lInvitedUserObject;
							// This index in the joined list is provisional; on success it is
							// replaced below by the member's index in the current array.
							lUserPosition = i;
							break;
						}
					}

					// A user not found in the joined list yields -1 with nothing saved.
					if (lUserObject == null) {
						return lUserPosition;
					}

					if (lCurrentUsersArray == null) {
						Logger.d(TAG, "addUserToCurrentUsersList: creating new JSONArray");
						lCurrentUsersArray = new JSONArray();
					}

					Logger.d(TAG, "addUserToCurrentUsersList: adding to lcurrentusersarray");

					lCurrentUsersArray.put(lUserObject);
					lUserPosition = lCurrentUsersArray.length() - 1;
					JSONArray lLayoutArray;
					// The layout grows so its counts add up to the member count. Starting empty,
					// successive adds give [1], [2], [1,2], [2,2], [1,2,2]: a first row of 1
					// becomes 2, otherwise a row of 2 is appended and the first row is set to 1.
					if ((getiPicpalLayout() == null)
							|| (getiPicpalLayout().isEmpty())) {
						lLayoutArray = new JSONArray();
						lLayoutArray.put(1);
					}

					else {
						lLayoutArray = new JSONArray(getiPicpalLayout());
						int lFirstElement = lLayoutArray.getInt(0);

						if (lFirstElement == 1) {
							lLayoutArray.put(0, 2);
						} else {
							lLayoutArray.put(2);
							lLayoutArray.put(0, 1);
						}

					}
					
					// Members and layout are saved together so their counts stay in step.
					setCurrentMembersList(lCurrentUsersArray.toString());
					setiPicpalLayout(lLayoutArray.toString());
					save();

					Logger.d(TAG,
							"adding user to current users list to position: "
									+ lUserPosition);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Logger.d(TAG, "addUserToCurrentUsersList(ID)--");
			}
		}
		
		return lUserPosition;
	}

	/**
	 * Records a five-second window starting now for aUserID in the in-memory map and returns true;
	 * it returns false for a null ID or if the JSON put fails. Calling it again for the same user
	 * restarts the window.
	 */
	public synchronized boolean setPreviewBorderUserID(String aUserID) {
		boolean lResult = false;
		
		Logger.d(TAG, "setPreviewBorderUserID()++");
		
		if (aUserID == null){
			Logger.e(TAG, "aPreviewUserID is null");
			Logger.d(TAG, "setPreviewBorderUserID()--");
			return lResult;
		}
		
		
		if (iPreviewBorderUserIDList == null){
			Logger.d(TAG, "iPreviewBorderUserIDList is null. Creating new one");
			iPreviewBorderUserIDList = new HashMap<String,JSONObject>();
		} 
		
		JSONObject lDisplayTimeObject = new JSONObject();
		try {
			long lCurrentTimeMillis = System.currentTimeMillis();
			lDisplayTimeObject.put(CONVO_BORDER_START, lCurrentTimeMillis);
			lDisplayTimeObject.put(CONVO_BORDER_END, lCurrentTimeMillis + 5000L);
		} catch (JSONException e) {
			e.printStackTrace();
			return lResult;
		}
		
		Logger.d(TAG, "updating userID in previewborderUserList");
		iPreviewBorderUserIDList.remove(aUserID);
		iPreviewBorderUserIDList.put(aUserID, lDisplayTimeObject);
		
		lResult = true;

		return lResult;
	}
	
	
	/**
	 * Compares only the stored start with the current time. Example: set at 10000 ms, checked at
	 * 14000 gives 4000 and shows; checked at 15001 gives 5001, removes the entry and hides. A
	 * difference of exactly 5000 still shows.
	 */
	public boolean shouldShowPreviewBorderUserID(String aUserID) {
		boolean lShouldShowBorder = false;

		Logger.d(TAG, "shouldShowPreviewBorderUserID()++");

		if (aUserID == null) {
			Logger.e(TAG, "aPreviewUserID is null");
			Logger.d(TAG, "shouldShowPreviewBorderUserID()--");
			return lShouldShowBorder;
		}

		if (iPreviewBorderUserIDList == null || iPreviewBorderUserIDList.isEmpty()) {
			Logger.d(TAG, "iPreviewBorderUserIDList is null. Return");
			return lShouldShowBorder;
		}
		
		JSONObject lUserObject = iPreviewBorderUserIDList.get(aUserID);
		if (lUserObject == null){
			Logger.d(TAG, "lUserObject is null. Not showing");
		} else {
			try {
				long lStartTime = lUserObject.getLong(CONVO_BORDER_START);
				long lEndTime = System.currentTimeMillis();
				
				long lDifference = lEndTime - lStartTime;
				
				Logger.d(TAG, "lStartTime: " + lStartTime + " lEndTime: " + lEndTime + " lDifference: " + lDifference);

				
				if (lDifference > 5000L){
					Logger.w(TAG, "lDifference is greater than setted time. Hiding");
					iPreviewBorderUserIDList.remove(aUserID);
					lShouldShowBorder = false;
				} else {
					Logger.w(TAG, "lDifference is less than setted time. showing");
					lShouldShowBorder = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return lShouldShowBorder;
			}
			
			Logger.d(TAG, "lShouldShowBorder: " + lShouldShowBorder);

		}

		return lShouldShowBorder;
	}
	
	
	/**
	 * Returns 0 whenever the map has entries, even if aUserID wasn't among them, and -1 for a null
	 * ID or an absent or empty map.
	 */
	public synchronized int removePreviewBorderUserID(String aUserID){
		int lResult = -1;
		Logger.d(TAG, "removePreviewBorderUserID()++");

		if (aUserID == null) {
			Logger.e(TAG, "aPreviewUserID is null");
			Logger.d(TAG, "removePreviewBorderUserID()--");
			return lResult;
		}

		if (iPreviewBorderUserIDList == null || iPreviewBorderUserIDList.isEmpty()) {
			Logger.d(TAG, "iPreviewBorderUserIDList is null. No one present");
		} else {
			iPreviewBorderUserIDList.remove(aUserID);
			lResult = 0;
		}
		
		return lResult;
	}
	
	
	public String getImageSHA(){
		return iImageSHA;
	}
	
	/**
	 * Returns the class default constant for a null ID or missing row.
	 */
	public static String getImageSHA(String aPicpalID){
		String lSHA = INITIAL_IMAGE_SHA;

		Logger.d(TAG, "getImageSHA()++");

		if (aPicpalID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getImageSHA(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getImageSHA(ID)--");
			} else {
				Logger.d(TAG, "getImageSHA(ID)--");
				lSHA = lPicpal.getImageSHA();
			}
		}

		return lSHA;
	}
	
	public void setImageSHA(String aSHA){
		this.iImageSHA = aSHA;
	}
	
	/**
	 * Stores any non-null value; the log lines reuse the getter's name.
	 */
	public static void setImageSHA(String aPicpalID, String aSHA){
		Logger.d(TAG, "getImageSHA()++");

		if ((aPicpalID == null) || (aSHA == null)) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getImageSHA(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getImageSHA(ID)--");
			} else {
				Logger.d(TAG, "getImageSHA(ID)--");
				lPicpal.setImageSHA(aSHA);
				lPicpal.save();
			}
		}
	}

	/**
	 * Parses the stored value as a decimal int with Integer.valueOf, adds one and formats it with
	 * solmeraGenericUtils.intTo32ByteString. Text that doesn't parse as an int, including numbers
	 * outside int range, is caught and yields null. At Integer.MAX_VALUE the addition wraps to
	 * Integer.MIN_VALUE. The field itself is left unchanged.
	 */
	public String incrementSHA(){
		Logger.d(TAG, "incrementSHA()++");

		String lNew16ByteSHA = null;
		Logger.d(TAG, "iImageSHA: " + iImageSHA);

		try {
			int lSHA = Integer.valueOf(iImageSHA);
			Logger.d(TAG, "incrementing");

			lSHA += 1;
			
			Logger.d(TAG, "lImageSHAInt: " + lSHA);

			lNew16ByteSHA = solmeraGenericUtils.intTo32ByteString(lSHA);
			
			Logger.d(TAG, "lNewSHA: " + lNew16ByteSHA);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return lNew16ByteSHA;

	}
	
	/**
	 * Loads the row and hands over to the instance updateTextInfo, which does its own saving.
	 */
	public static void updateTextInfo(String aPicpalID, String aUserID,
			String aServerInfoString) {
		if ((aPicpalID == null) || (aUserID == null)) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "updateTextInfo(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "updateTextInfo(ID)--");
			} else {
				lPicpal.updateTextInfo(aUserID, aServerInfoString);
			}
		}
	}
	
	/**
	 * Merges one user's entry into the stored text array: null info removes that user's entries,
	 * an empty string stores a blank entry for them, and other text replaces or appends it. The
	 * method lock plus the class lock serialize these edits across all objects of this class.
	 */
	public synchronized void updateTextInfo(String aUserID, String aServerInfoString){
		synchronized (solmeraPicpal.class) {
			Logger.d(TAG, "updateTextInfo()++");

			if (aUserID == null){
				Logger.e(TAG, "aUserID is null. Return");
				Logger.d(TAG, "updateTextInfo()--");
				return;
			}
			
			boolean lShouldRemove = false;
			
			// Only null means removal; an empty string goes on to store a blank entry instead.
			if (aServerInfoString == null){
				lShouldRemove = true;
			}
			
			String lDatabaseTextInfoString = getiTextInfo();
			boolean lHasUserDataUpdate = false;
			
			Logger.d(TAG, " updateTextInfo: aTextInfoString: " + aServerInfoString + "aUserID: " + aUserID + " lShouldRemoveTextInfo: " + lShouldRemove);
			
			try{
				
				JSONObject lNewServerInfo;
				if ((aServerInfoString == null) || (aServerInfoString.isEmpty())){
					Logger.d(TAG, "updateTextInfo: generating dummy textinfo and assigning");
					
					// The blank entry is built from empty values, this row's MediaID and aUserID,
					// so the user still gets a slot in the array.
					lNewServerInfo = solmeraHuddleUtils.generateTextInfoJSONObject("", 0, 0, 0, 0, 0.0f, "", "", getmID(), aUserID,"","");
				} else {
					Logger.d(TAG, "updateTextInfo: creating new JSONObect for aTextInfoString");
					lNewServerInfo = new JSONObject(aServerInfoString);
				}
				
				// With nothing stored, a removal has nothing to do, and an add saves a one-element
				// array.
				if ((lDatabaseTextInfoString == null) || (lDatabaseTextInfoString.isEmpty())){
					if (lShouldRemove){
						Logger.e(TAG, "updateTextInfo: TextinfoInDatabase is null or empty and should not update text. Return");
						return;
					} else {
						Logger.e(TAG, "updateTextInfo:  Either textinfo string null or empty in database. directly saving");
						JSONArray lNewTextInfoArray = new JSONArray();
						lNewTextInfoArray.put(lNewServerInfo);
						setiTextInfo(lNewTextInfoArray.toString());
						save();
						Logger.d(TAG, "updateTextInfo: checkAndUpdateTextInfo()--");
						return;
					}
				}
				
				Logger.d(TAG, " updateTextInfo:  lUserTextInfoInDatabase: " + lDatabaseTextInfoString);

				
				JSONArray lNewTextInfoArray = new JSONArray();
				
				JSONArray lDatabaseTextInfoArray = new JSONArray(lDatabaseTextInfoString);
				
				Logger.d(TAG, " updateTextInfo:  lUserTextInfoInDatabase: going into the loop: "+lDatabaseTextInfoString);
				Logger.d(TAG, "  updateTextInfo:  lUserTextInfoInDatabase: The number of elements in the text array : "+ lDatabaseTextInfoArray.length());
				// The array is rebuilt rather than edited, so slots that are not objects or lack a
				// user ID are dropped from the saved text.
				for (int i = 0; i < lDatabaseTextInfoArray.length(); i++) {
					JSONObject lTextInfoInDatabaseObject = lDatabaseTextInfoArray
							.optJSONObject(i);
					//continue if it is null
					
					Logger.d(TAG, " updateTextInfo:  lTextInfoInDatabaseObject:  "+i+" "+ lTextInfoInDatabaseObject);
					
					if ((lTextInfoInDatabaseObject == null)
							|| (lTextInfoInDatabaseObject.equals(JSONObject.NULL))) {
						Logger.d(TAG, " updateTextInfo: lSenderID: continuing");
						continue;
					}
					
					String lSenderID = lTextInfoInDatabaseObject
							.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);

					if ((lSenderID == null) || (lSenderID.isEmpty())) {
						Logger.e(TAG, "updateTextInfo: User id is null");
						continue;
					}

					Logger.d(TAG, " updateTextInfo: lSenderID: " + lSenderID + " lServerUserInfoString: " + aUserID);

					// Every entry for this user is either replaced by the new info or, when
					// removing, left out.
					if (lSenderID.equals(aUserID)){
						lHasUserDataUpdate = true;
						if (lShouldRemove){
							Logger.d(TAG, "updateTextInfo: checkAndUpdateTextInfo: userID in database matches with aUserIDand should remove text info. Skipping");
						} else {
							Logger.d(TAG, "updateTextInfo: onIntermediateCollageDownload: userID in database matches with aUserID. Skipping");
							lNewTextInfoArray.put(lNewServerInfo);
						}
					} else {
						lNewTextInfoArray.put(lTextInfoInDatabaseObject);
					}
				}

				Logger.d(TAG, " updateTextInfo: lHasUserDataUpdate: " + lHasUserDataUpdate
						+ " Should remove text info " + lShouldRemove);

				// No existing entry for the user, so the new one is appended at the end.
				if ((lHasUserDataUpdate == false) && (!lShouldRemove)) {
					//yet to put into new array
					Logger.d(TAG, " updateTextInfo: putting lNewTextInfoArray into database text info : " + lNewServerInfo);

					lNewTextInfoArray.put(lNewServerInfo);
				}
				
				Logger.d(TAG, "updateTextInfo: saving into database");

				Logger.d(TAG, "updateTextInfo: New array length : " + lNewTextInfoArray.length() + " lNewTextInfoArray: " + lNewTextInfoArray.toString());

				// Saving happens even when nothing matched and removal was requested, which
				// rewrites the array minus any dropped slots.
				setiTextInfo(lNewTextInfoArray.toString());
				save();
			} catch (JSONException e) {
				Logger.d(TAG, "updateTextInfo: Exception while adding text");
	            e.printStackTrace();
			}

			Logger.d(TAG, "updateTextInfo: checkAndUpdateTextInfo()--");
		}
	}
	
	/**
	 * Loads the row and returns the instance method's result; false for a null ID, null user or
	 * missing row.
	 */
	public static boolean checkAndUpdateImageHash(String aPicpalID,
			String aUserID, String aImageHash) {
		boolean lIsImageHashReplacedOrRemoved = false;

		if ((aPicpalID == null) || (aUserID == null)) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getImageSHA(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getImageSHA(ID)--");
			} else {
				lIsImageHashReplacedOrRemoved = lPicpal.checkAndUpdateImageHash(
						aUserID, aImageHash);
			}
		}

		return lIsImageHashReplacedOrRemoved;
	}

	/**
	 * Returns true when the stored user-to-hash map changed for aUserID. Example:
	 * {"a":"h1","b":"h2"} updated for b with h3 becomes {"a":"h1","b":"h3"} and returns true;
	 * repeating the same call returns false. A null hash removes the user's key.
	 */
	public synchronized boolean checkAndUpdateImageHash(String aUserID,
			String aImageHash) {
		Logger.d(TAG, "checkAndUpdateImageHash()++");

		if (aUserID == null) {
			Logger.e(TAG, "checkAndUpdateImageHash: aUserID is null");
			Logger.d(TAG, "checkAndUpdateImageHash: checkAndUpdateImageHash()--");
			return false;
		}

		boolean lShouldRemovePreviewInfo = false;
		boolean lIsImageHashReplacedOrRemoved = false;
		boolean lIsPreviewInfoPresentInDatabase = false;
		if (aImageHash == null) {
			Logger.w(TAG,
					"checkAndUpdateImageHash: aImageHash is null. marking should remove to true");
			lShouldRemovePreviewInfo = true;
		}

		Logger.w(TAG, "checkAndUpdateImageHash: lShouldRemovePreviewInfo: "
				+ lShouldRemovePreviewInfo);

		try {
			String lDatabasePreviewInfo = getUsersImageHashesList();

			if ((lDatabasePreviewInfo == null)
					|| (lDatabasePreviewInfo.isEmpty())) {
				Logger.w(TAG,
						"checkAndUpdateImageHash: lDatabasePreviewInfo is either null or empty. Creating new JSONObject and saving");
				// Removing from an empty map is a no-op and saves nothing.
				if (lShouldRemovePreviewInfo) {
					Logger.d(TAG,
							"checkAndUpdateImageHash: lShouldRemovePreviewInfo is false for empty lDatabasePReviewInfo. Return");
					return false;
				} else {
					// An empty map plus a hash starts a one-key object, which is saved and
					// reported as a change.
					JSONObject lDatabasePreviewInfoObject = new JSONObject();

					lDatabasePreviewInfoObject.put(aUserID, aImageHash);
					setUsersImageHashesList(lDatabasePreviewInfoObject
							.toString());
					save();
					lIsImageHashReplacedOrRemoved = true;
				}

			} else {

				Logger.d(TAG,
						"checkAndUpdateImageHash: lDatabasePreviewInfo: "
								+ lDatabasePreviewInfo);

				String lValue;
				String lKey;

				Logger.d(TAG,
						"checkAndUpdateImageHash: Comparing preview info from database");

				JSONObject lNewPreviewInfoObject = new JSONObject();

				JSONObject lDatabasePreviewInfoObject = new JSONObject(
						lDatabasePreviewInfo);

				// Iterate through the database user info
				for (Iterator<?> iter = lDatabasePreviewInfoObject.keys(); iter
						.hasNext();) {

					// Each stored key is copied into a new object, so only aUserID's entry can
					// differ in what is saved.
					lKey = (String) iter.next();

					lValue = lDatabasePreviewInfoObject.optString(lKey);

					Logger.d(TAG, "checkAndUpdateImageHash:  key: " + lKey
							+ " lDatabaseValue: " + lValue);

					if (lValue == null) {
						continue;
					}

					if (!lKey.equals(aUserID)) {
						Logger.d(TAG,
								"checkAndUpdateImageHash: userID not matching with key. Adding");
						lNewPreviewInfoObject.put(lKey, lValue);
						continue;
					}

					lIsPreviewInfoPresentInDatabase = true;

					// The user's key is left out of the new object, which removes it.
					if (lShouldRemovePreviewInfo) {
						Logger.d(TAG,
								"checkAndUpdateImageHash: userID matching with key and should remove shouldremove is true. continue");
						lIsImageHashReplacedOrRemoved = true;
						continue;
					}

					// A different hash replaces the stored one and counts as a change; an equal
					// hash is copied over unchanged below.
					if (!lValue.equals(aImageHash)) {
						Logger.d(TAG,
								"checkAndUpdateImageHash: Updating sha for image");
						lIsImageHashReplacedOrRemoved = true;
						lNewPreviewInfoObject.put(lKey, aImageHash);
						continue;
					}

					Logger.w(TAG,
							"checkAndUpdateImageHash:  image sha matches. adding and continue");

					lNewPreviewInfoObject.put(lKey, lValue);
				}

				// The user had no key yet and a hash was given, so it is added and counts as a
				// change.
				if ((lIsPreviewInfoPresentInDatabase == false)
						&& (!lShouldRemovePreviewInfo)) {
					Logger.d(TAG,
							"checkAndUpdateImageHash: appending image hash");
					lIsImageHashReplacedOrRemoved = true;
					lNewPreviewInfoObject.put(aUserID, aImageHash);
				}

				Logger.d(
						TAG,
						"checkAndUpdateImageHash: lIsImageHashReplacedOrRemoved: "
								+ lIsImageHashReplacedOrRemoved);

				Logger.d(TAG,
						"checkAndUpdateImageHash: lDatabasePreviewInfoObject: "
								+ lNewPreviewInfoObject.toString());

				// The rebuilt object is saved even when nothing changed.
				setUsersImageHashesList(lNewPreviewInfoObject.toString());
				save();

			}
		} catch (JSONException e) {
			Logger.d(TAG,
					"checkAndUpdateImageHash: Exception in image hash parsing");
			e.printStackTrace();
			// A parse error in the stored map leaves it unchanged; the flag returned can only be
			// false here, since it is set after parsing.
			return lIsImageHashReplacedOrRemoved;
		}

		Logger.d(TAG,
				"checkAndUpdateImageHash()-- : lIsImageHashReplacedOrRemoved: "
						+ lIsImageHashReplacedOrRemoved);

		return lIsImageHashReplacedOrRemoved;
	}

	public long getLastSelfieUpdatedTimestamp() {
		return iLastSelfieUpdatedTimestamp;
	}

	public void setLastSelfieUpdatedTimestamp(
			long iLastSelfieUpdatedTimestamp) {
		this.iLastSelfieUpdatedTimestamp = iLastSelfieUpdatedTimestamp;
	}

	/**
	 * A timestamp of 0 is refused along with a null ID; the log lines reuse getImageSHA's name.
	 */
	public static void setLastSelfieUpdatedTimestamp(
			String aPicpalID, long aLastSelfieUpdatedTimestamp) {
		
		if ((aPicpalID == null) || (aLastSelfieUpdatedTimestamp == 0)) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "getImageSHA(ID)--");
		} else {
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

			if (lPicpal == null) {
				Logger.d(TAG, "lPicpal is null. Return");
				Logger.d(TAG, "getImageSHA(ID)--");
			} else {
				lPicpal.setLastSelfieUpdatedTimestamp(aLastSelfieUpdatedTimestamp);
				
				lPicpal.save();
			}
		}

	}
	
	/**
	 * Keeps up to two comment objects. Starting empty, c1 gives [c1], c2 gives [c1,c2], and c3
	 * gives [c1,c3], since the second slot is replaced. Null or empty input returns early, and
	 * text that isn't a JSON object is caught without saving.
	 */
	public void updateComment(String aLastComment){
		Logger.d(TAG, "updateComment()++");

		if ((aLastComment == null) || (aLastComment.isEmpty())){
			Logger.e(TAG, "latest comment is either null or empty.return");
			Logger.d(TAG, "updateComment()--");
			return; 
		}
		
		Logger.d(TAG, "aLatestComment: " + aLastComment);
		String lLastCommentsString = getiLastComments();
		 
		
		try {
			JSONArray lLastCommentArray;
			if ((lLastCommentsString == null) || (lLastCommentsString.isEmpty())){
				lLastCommentArray = new JSONArray();
			} else {
				lLastCommentArray = new JSONArray(lLastCommentsString);
			}
			
			JSONObject lLastCommentObject = new JSONObject(aLastComment);
			
			int lCommentCount = lLastCommentArray.length();
			Logger.d(TAG, "lLastCommentCount: " + lCommentCount);

			// Arrays already holding three or more entries match no case, so they are saved back
			// unchanged.
			switch (lCommentCount) {
			case 0:
			case 1:
				lLastCommentArray.put(lLastCommentObject);
				break;

			case 2:
				lLastCommentArray.put(1, lLastCommentObject);
				break;
			}
			
			setiLastComments(lLastCommentArray.toString());
			save();			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		Logger.d(TAG, "updateComment()--");
	}
}
