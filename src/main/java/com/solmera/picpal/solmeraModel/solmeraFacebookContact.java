/*
 * Persists contacts in the ActiveAndroid table FacebookContact and gives static helpers that look
 * up, change, filter and delete rows by their UserId or Status columns. Most per-contact helpers
 * follow the same path: getFBContact loads the single row for an ID, an instance setter changes
 * one field, and save writes the row back. If the ID is null or no row matches, they log and
 * return without creating anything. Bulk updates such as copyUpdateToFF and
 * copyStatusFromServerToContact copy one column into another across every row, so they should run
 * after the per-contact server values have been written.
 */
package com.solmera.picpal.solmeraModel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.solmera.picpal.solmeraCommon.Logger;

import java.util.List;
import java.util.StringTokenizer;

// declare the table's columns
@Table(name = "FacebookContact")
public class solmeraFacebookContact extends Model {

	/**
	 * Item type has no Column annotation, so it lives only in memory and starts as
	 * ITEM_TYPE_CONTACT for every new or loaded object.
	 */
	private String iItemType = ITEM_TYPE_CONTACT;
	public static final String ITEM_TYPE_CONTACT = "Contact";
	public static final String ITEM_TYPE_CATEGORY = "Category";
	public static final String ITEM_TYPE_CATEGORY_MAY_KNOW = "CategoryMayKnow";
	/**
	 * UserId is unique and a conflict is resolved by REPLACE, so saving a new object whose UserId
	 * already exists overwrites that row instead of failing; getFBContact relies on there being at
	 * most one match.
	 */
	@Column(name = "UserId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	String iUserID = "";

	@Column(name = "UserName")
	String iUserName = "";

	@Column(name = "DisplayName")
	String iDisplayName = "";

	@Column(name = "FacebookPicURL")
	String iUserPicURL = "";

	/**
	 * The column name comes from the FACEBOOK_SOURCE constant, which must stay a compile-time
	 * constant to be usable inside the annotation.
	 */
	@Column(name = FACEBOOK_SOURCE)
	String iUserSource = "";

	/**
	 * New rows start with Status "none", so a contact created by addNewFriend is returned by
	 * getNonFriendFacebookContacts until its status changes.
	 */
	@Column(name = "Status")
	String iUserStatus = FACEBOOK_STATUS_NONE;

	@Column(name = "UserImageID")
	String iUserImageID = "";

	@Column(name = "UserVersion")
	String iUserVersion = "";

	// flag that indicates if user is a Facebook frined
	@Column(name = "isFacebookFriend")
	boolean iIsFacebookFriend = false;

	// flag that indicates if user was updated through server.
	// This flag is stored here since it is necessary to determine that the user
	// added through server is the same as in Facebook
	@Column(name = "Updated")
	boolean iServerUpdated = false;

	// this field is used to indicate if this contact was already shown to the
	// user
	@Column(name = "IsContactShown")
	boolean iIsContactShown = false;

	// this field is used to store the date when the contact was shown to the
	// user
	@Column(name = "LastTimeShown")
	long iLastTimeShown = 0;

	// this field is used to identify contacts that we got from the server
	// this is not same as iServerUpdated with iServerUpdated we get info in our
	// table
	// here we just store contact ID
	@Column(name = "IsServerContact")
	boolean iIsServerContact = false;

	/**
	 * Holds the status reported by the server, kept apart from Status until
	 * copyStatusFromServerToContact copies it over for all rows.
	 */
	@Column(name = "ServerExchangedStatus")
	String iServerExchangedStatus = FACEBOOK_STATUS_NONE;

	/**
	 * Defaults to "Unavailable", capitalised unlike FACEBOOK_STATUS_UNAVAILABLE, so a query on a
	 * string value must use the matching constant.
	 */
	@Column(name = "ContactShownStatus")
	String iContactShownStatus = FACEBOOK_SHOWN_STATUS_UNAVAILABLE;

	/**
	 * Defaults to the sent-status "Unavailable", which has the same text as the shown-status
	 * constant.
	 */
	@Column(name = "ShownContactSentStatus")
	String iShownContactSentStatus = FACEBOOK_SHOWN_SENT_STATUS_UNAVAILABLE;

	private static final String TAG = "solmeraFacebookContact";

	/**
	 * These two progress flags are not columns, so they are never stored and a row loaded from the
	 * database starts with both false.
	 */
	private boolean iDownloadInProgress = false;
	private boolean iIsSendingInfoInProgress = false;

	/**
	 * Values stored in the Status and ServerExchangedStatus columns; queries compare them with
	 * plain equality, so spelling and case must match exactly.
	 */
	public static final String FACEBOOK_STATUS_NONE = "none";
	public static final String FACEBOOK_STATUS_SYSTEM = "system";
	public static final String FACEBOOK_STATUS_INVITED = "invited";
	public static final String FACEBOOK_STATUS_PENDING = "pending";
	public static final String FACEBOOK_STATUS_BOTH = "both";
	public static final String FACEBOOK_STATUS_SUGGESTED = "suggested";
	public static final String FACEBOOK_STATUS_UNAVAILABLE = "unavailable";

	/**
	 * Values for the ContactShownStatus column.
	 */
	public static final String FACEBOOK_SHOWN_STATUS_SEEN = "seen";
	public static final String FACEBOOK_SHOWN_STATUS_NEVER = "never";
	public static final String FACEBOOK_SHOWN_STATUS_UNAVAILABLE = "Unavailable";

	/**
	 * Values for the ShownContactSentStatus column.
	 */
	public static final String FACEBOOK_SHOWN_SENT_STATUS_PENDING = "Pending";
	public static final String FACEBOOK_SHOWN_SENT_STATUS_SENT = "Sent";
	public static final String FACEBOOK_SHOWN_SENT_STATUS_UNAVAILABLE = "Unavailable";
	
	
	public static final String FACEBOOK_SOURCE_TYPE_FACEBOOK = "FaceBook";
	
	/**
	 * Name of the column that stores the user's source.
	 */
	public static final String FACEBOOK_SOURCE="Source";
	
	

	public String getUserID() {
		return iUserID;
	}

	public void setUserID(String iUserID) {
		this.iUserID = iUserID;
	}

	public String getUserName() {
		return iUserName;
	}

	public void setUserName(String aUserName) {
		this.iUserName = aUserName;
	}

	public String getUserPicURL() {
		return iUserPicURL;
	}

	public void setUserPicURL(String iUserPicURL) {
		this.iUserPicURL = iUserPicURL;
	}

	public String getUserStatus() {
		return iUserStatus;
	}

	public void setUserStatus(String iUserStatus) {
		this.iUserStatus = iUserStatus;
	}

	public String getUserImageID() {
		return iUserImageID;
	}

	public void setUserImageID(String iUserImageID) {
		this.iUserImageID = iUserImageID;
	}

	/**
	 * Friend flag accessors; updateFFAndUpdateFlag and copyUpdateToFF also change this column in
	 * bulk.
	 */
	public boolean isiIsFacebookFriend() {
		return iIsFacebookFriend;
	}

	public void setiIsFacebookFriend(boolean iIsFacebookFriend) {
		this.iIsFacebookFriend = iIsFacebookFriend;
	}

	public boolean isServerUpdated() {
		return iServerUpdated;
	}

	public void setServerUpdated(boolean aServerUpdated) {
		this.iServerUpdated = aServerUpdated;
	}

	/**
	 * Returns null for a null ID or when no row has that UserId; otherwise executeSingle returns
	 * the only matching row.
	 */
	public static solmeraFacebookContact getFBContact(String aUserID) {

		if (aUserID == null) {
			Logger.e(TAG, "aUserID is null");
			return null;
		}

		Logger.d(TAG, "Getting user contact with ID " + aUserID);

		solmeraFacebookContact lUser = new Select().from(solmeraFacebookContact.class).where("UserId = ?", aUserID).executeSingle();

		return lUser;

	}

	/**
	 * Changes Status only for an existing contact; an unknown ID is logged and ignored, and no row
	 * is created.
	 */
	public static void updateUserStatus(String aUserID, String aStatus) {

		Logger.d(TAG, "updateUserStatus called");
		if (aUserID == null || aStatus == null) {
			Logger.e(TAG, "Either aUserID or aStatus is null");
			return;
		}

		Logger.d(TAG, "Searching for FB user with ID " + aUserID);
		solmeraFacebookContact lContact = getFBContact(aUserID);
		if (lContact == null) {
			Logger.e(TAG, "lContact is null. Cannot update");
			return;
		}

		Logger.d(TAG, "updating lContact status");
		lContact.setUserStatus(aStatus);
		lContact.save();
	}

	public String getiUserVersion() {
		return iUserVersion;
	}

	public void setiUserVersion(String iUserVersion) {
		this.iUserVersion = iUserVersion;
	}

	public String getiDisplayName() {
		return iDisplayName;
	}

	/**
	 * Uses the display name unless it is null or empty, otherwise the user name, which may itself
	 * be null or empty.
	 */
	public String getNameToDisplay() {

		if (this.iDisplayName != null && !this.iDisplayName.isEmpty()) {
			return this.iDisplayName;
		}
		return this.iUserName;
	}

	/**
	 * Picks the same name as getNameToDisplay, turns null into an empty string, and then may cut
	 * it down to its first word.
	 */
	public String getFirstNameToDisplay() {

		String lName;
		if (this.iDisplayName != null && !this.iDisplayName.isEmpty()) {
			lName = this.iDisplayName;
		} else {
			lName = this.iUserName;
		}

		if (lName == null) {
			lName = "";
		}

		// Only when the user ID is longer than four characters is the name reduced to its first
		// whitespace-separated token; for example, ID "123456789" with name "Ana Maria Lopez"
		// gives "Ana", while ID "1234" returns the full name. A name of only spaces has no tokens
		// and gives "". iUserID must not be null here.
		if (iUserID.length() > 4) {
			StringTokenizer lTokenizer = new StringTokenizer(lName);
			if (lTokenizer.countTokens() > 0) {
				lName = lTokenizer.nextToken();
			} else {
				lName = "";
			}
		}

		return lName;
	}

	public void setiDisplayName(String iDisplayName) {
		this.iDisplayName = iDisplayName;
	}

	/**
	 * Delete all Facebook contacts
	 */
	public static void deleteAll() {
		// Removes every row in the table, whatever its status or flags.
		Logger.d(TAG, "Deleting all Facebook Contact");

		new Delete().from(solmeraFacebookContact.class).execute();

	}

	/**
	 * Remove contact from your Facebook contacts list.
	 */
	public static void removeContact(String aFacebookContactID) {

		// A null ID is ignored; an ID with no row deletes nothing.
		if (aFacebookContactID == null) {
			return;
		}

		new Delete().from(solmeraFacebookContact.class).where("UserId = ?", aFacebookContactID).execute();

	}

	/**
	 * return contacts that are reported as friends in Facebook
	 */
	public static List<solmeraFacebookContact> getFriendsInFacebookContacts() {
		// Friends are rows whose Status is exactly "both"; the isFacebookFriend flag is not
		// checked.
		List<solmeraFacebookContact> lFriendsContacts = new Select().from(solmeraFacebookContact.class).where("Status = ?",
				FACEBOOK_STATUS_BOTH).execute();
		return lFriendsContacts;

	}

	// return only contacts that we sent invitations
	public static List<solmeraFacebookContact> getInvitedFacebookContacts() {
		// Matches Status "invited" only.
		List<solmeraFacebookContact> lInvitedContacts = new Select().from(solmeraFacebookContact.class).where("Status = ?",
				FACEBOOK_STATUS_INVITED).execute();
		return lInvitedContacts;

	}

	// return only contacts that we not our friends
	public static List<solmeraFacebookContact> getNonFriendFacebookContacts() {
		// Matches Status "none", the default for new rows.
		List<solmeraFacebookContact> lInvitedContacts = new Select().from(solmeraFacebookContact.class).where("Status = ?",
				FACEBOOK_STATUS_NONE).execute();
		return lInvitedContacts;

	}

	// return only contacts with pending status
	public static List<solmeraFacebookContact> getPendingContacts() {
		// Matches Status "pending" only.
		List<solmeraFacebookContact> lInvitedContacts = new Select().from(solmeraFacebookContact.class).where("Status = ?",
				FACEBOOK_STATUS_PENDING).execute();
		return lInvitedContacts;

	}

	/**
	 * Returns every row in the table with no filter.
	 */
	public static List<solmeraFacebookContact> getFacebookContacts() {
		List<solmeraFacebookContact> lFacebookContacts = new Select().all().from(solmeraFacebookContact.class).execute();
		return lFacebookContacts;

	}

	// return only contacts that are registered users
	public static List<solmeraFacebookContact> getRegisteredContacts() {
		// A row counts as registered if it is flagged as a friend or its Status is anything other
		// than "none"; the false argument is compared against the stored boolean column.
		List<solmeraFacebookContact> lRegisteredContacts = new Select().from(solmeraFacebookContact.class).where(
				"isFacebookFriend != ? OR Status != ?", false, FACEBOOK_STATUS_NONE).execute();
		return lRegisteredContacts;

	}

	/**
	 * UpdateFFAndUpdateFlag flags FriendInFacebook and Updated to true for
	 * contact with specified user ID
	 * 
	 * @param aFacebookID
	 */
	public static void updateFFAndUpdateFlag(String aFacebookID) {
		// Sets both isFacebookFriend and Updated to true for an existing contact; a missing row is
		// skipped quietly.
		Logger.d(TAG, "updateFFAndUpdateFlag called");
		if (aFacebookID == null) {
			Logger.e(TAG, "ID is null. Return");
			return;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact != null) {
			Logger.d(TAG, "Updating in database");
			lUserContact.setiIsFacebookFriend(true);
			lUserContact.setServerUpdated(true);
			lUserContact.save();
		}

	}

	/**
	 * CopyUpdateToFF copies the isFacebookFriend flag with the corresponding
	 * updated flag
	 */
	public static void copyUpdateToFF() {

		Logger.d(TAG, "copyUpdateToFF");
		// The set clause is the SQL expression isFacebookFriend=Updated, so each row's friend flag
		// is replaced by its own Updated value; any row whose Updated is still false loses its
		// friend flag at this step.
		new Update(solmeraFacebookContact.class).set("isFacebookFriend=" + "Updated").execute();

	}

	// put server status into contact status
	public static void copyStatusFromServerToContact() {

		Logger.d(TAG, "copyUpdateToFF");
		// Overwrites Status with ServerExchangedStatus on every row, so rows never given a server
		// status fall back to that column's default "none".
		new Update(solmeraFacebookContact.class).set("Status=" + "ServerExchangedStatus").execute();

	}

	// add new friend in friends(contact) list
	public static void addNewFriend(String aUserID, String aUserDisplayName) {

		Logger.d(TAG, "addNewFriend() ++");
		// The display name must be non-empty because a new row has an empty user name, so
		// getNameToDisplay would otherwise have nothing to show.
		if (aUserID == null || aUserDisplayName == null || aUserDisplayName.isEmpty()) {
			Logger.e(TAG, "Either ID or display name is null or empty");
			return;
		}

		Logger.d(TAG, "ID: " + aUserID + "userdisplayname: " + aUserDisplayName);

		// check if new friend already in contacts
		solmeraFacebookContact lNewContact = solmeraFacebookContact.getFBContact(aUserID);
		// An existing contact is left as it is; without this check the save below would REPLACE
		// the existing row and reset its other columns to defaults.
		if (lNewContact != null) {
			Logger.w(TAG, "User already exists. Return ");
			return;
		}

		// The new row takes the field defaults: Status "none", all flags false and LastTimeShown
		// 0.
		lNewContact = new solmeraFacebookContact();
		lNewContact.setUserID(aUserID);
		lNewContact.setiDisplayName(aUserDisplayName);
		lNewContact.save();

		Logger.d(TAG, "addNewFriend() --");

	}

	public static List<solmeraFacebookContact> getFriendsListOfCategory(String aCategory) {

		Logger.d(TAG, "getFriendsListOfCategory()++");

		// A null category returns null rather than an empty list, so callers must check for null.
		if (aCategory == null) {
			Logger.d(TAG, "aCategory is null. Return");
			Logger.d(TAG, "getFriendsListOfCategory()--");
			return null;
		}

		Logger.d(TAG, "getFriendsListOfCategory()--");
		// The category is matched against the Status column, so it should be one of the
		// FACEBOOK_STATUS values.
		List<solmeraFacebookContact> lMayKnowFriends = new Select().from(solmeraFacebookContact.class).where("Status = ?", aCategory).execute();

		return lMayKnowFriends;

	}

	public static List<solmeraFacebookContact> getFriendsExcludingCategory(String aCategory) {

		Logger.d(TAG, "getFriendsListOfCategory()++");

		if (aCategory == null) {
			Logger.d(TAG, "aCategory is null. Return");
			Logger.d(TAG, "getFriendsListOfCategory()--");
			return null;
		}

		Logger.d(TAG, "getFriendsListOfCategory()--");
		// Returns every row whose Status differs from the given value; a null category returns
		// null.
		List<solmeraFacebookContact> lMayKnowFriends = new Select().from(solmeraFacebookContact.class).where("Status != ?", aCategory).execute();

		return lMayKnowFriends;

	}

	public boolean isDownloadInProgress() {
		return iDownloadInProgress;
	}

	public void setDownloadInProgress(boolean iDownloadInProgress) {
		this.iDownloadInProgress = iDownloadInProgress;
	}

	public String getItemType() {
		return iItemType;
	}

	/**
	 * A null item type is ignored, so the type stays the earlier value and is never null.
	 */
	public void setItemType(String aItemType) {
		if (aItemType != null)
			this.iItemType = aItemType;
	}

	public void setIsContactShown(boolean aIsContactShown) {

		this.iIsContactShown = aIsContactShown;

	}

	public boolean isContactShown() {
		return iIsContactShown;
	}

	/**
	 * Static overload of the instance setter: it loads the row, sets the shown flag and saves it,
	 * and does nothing for a null or unknown ID.
	 */
	public static void setIsContactShown(String aFacebookID, boolean aIsContactShown) {

		Logger.d(TAG, "setIsContactShown called");
		if (aFacebookID == null) {
			Logger.e(TAG, "ID is null. Return");
			return;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact != null) {
			Logger.d(TAG, "Updating in database");
			lUserContact.setIsContactShown(aIsContactShown);
			lUserContact.save();
		}

	}

	/**
	 * Delete all unregistered users
	 */
	public static void deleteUnregisteredUsers() {

		Logger.d(TAG, "deleteUnregisteredUsers()++");

		// Deletes only rows that are both not flagged as a friend and have Status "unavailable";
		// friends with that status are kept.
		new Delete().from(solmeraFacebookContact.class).where("isFacebookFriend = 0 AND Status = ?", solmeraFacebookContact.FACEBOOK_STATUS_UNAVAILABLE).execute();

		Logger.d(TAG, "deleteUnregisteredUsers()--");

	}

	public static void deleteSuggestedUsers() {
		Logger.d(TAG, "deleteUnregisteredUsers()++");

		// Deletes every row with Status "suggested", whatever its friend flag.
		new Delete().from(solmeraFacebookContact.class).where("Status = ?", solmeraFacebookContact.FACEBOOK_STATUS_SUGGESTED).execute();

		Logger.d(TAG, "deleteUnregisteredUsers()--");

	}

	/**
	 * Zero, the default, means no show time has been recorded.
	 */
	public long getLastTimeShown() {
		return iLastTimeShown;
	}

	public void setLastTimeShown(long iLastTimeShown) {
		this.iLastTimeShown = iLastTimeShown;
	}

	public static void setLastTimeShown(String aFacebookID, long aLastTimeShown) {

		Logger.d(TAG, "setLastTimeShown()++");
		// A time of 0 is refused, since 0 is the default that means no time has been recorded.
		if (aFacebookID == null || aLastTimeShown == 0) {
			Logger.e(TAG, "ID is null or last shown is 0. Return");
			Logger.d(TAG, "setLastTimeShown()--");
			return;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "setLastTimeShown()--");
			return;
		}

		Logger.d(TAG, "Updating last shown in database");
		lUserContact.setLastTimeShown(aLastTimeShown);
		lUserContact.save();
		Logger.d(TAG, "setLastTimeShown()--");
	}

	public static long getLastTimeShown(String aFacebookID) {

		Logger.d(TAG, "getLastTimeShown()++");
		if (aFacebookID == null) {
			Logger.e(TAG, "ID is null or last shown is 0. Return");
			Logger.d(TAG, "getLastTimeShown()--");
			// Returns 0 for a null ID and for an unknown contact as well, so 0 cannot tell a
			// missing contact from one never shown.
			return 0;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "getLastTimeShown()--");
			return 0;
		}

		Logger.d(TAG, "getLastTimeShown()--");
		return lUserContact.getLastTimeShown();
	}

	/**
	 * Flag marking a contact that came from the server, distinct from the Updated column.
	 */
	public boolean IsServerContact() {
		return iIsServerContact;
	}

	public void setIsServerContact(boolean iIsServerContact) {
		this.iIsServerContact = iIsServerContact;
	}

	/**
	 * Loads the row, sets the server-contact flag and saves it; a null or unknown ID changes
	 * nothing.
	 */
	public static void setIsServerContact(String aFacebookID, boolean aIsServerContact) {

		Logger.d(TAG, "setIsServerContact()++");
		if (aFacebookID == null) {
			Logger.e(TAG, "ID is null or last shown is 0. Return");
			Logger.d(TAG, "setIsServerContact()--");
			return;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "setIsServerContact()--");
			return;
		}

		Logger.d(TAG, "Updating last shown in database");
		lUserContact.setIsServerContact(aIsServerContact);
		lUserContact.save();
		Logger.d(TAG, "setIsServerContact()--");
	}

	/**
	 * Returns false both for a null or unknown ID and for a contact whose flag is false.
	 */
	public static boolean IsServerContact(String aFacebookID) {

		Logger.d(TAG, "IsServerContact()++");
		if (aFacebookID == null) {
			Logger.e(TAG, "ID is null or last shown is 0. Return");
			Logger.d(TAG, "IsServerContact()--");
			return false;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "IsServerContact()--");
			return false;
		}

		Logger.d(TAG, "IsServerContact()--");
		return lUserContact.IsServerContact();
	}

	public String getServerExchangedStatus() {
		return iServerExchangedStatus;
	}

	public void setServerExchangedStatus(String iServerExchangedStatus) {
		this.iServerExchangedStatus = iServerExchangedStatus;
	}

	/**
	 * Writes only ServerExchangedStatus; Status itself changes later when
	 * copyStatusFromServerToContact runs.
	 */
	public static void setServerExchangedStatus(String aFacebookID, String aStatus) {

		Logger.d(TAG, "setServerExchangedStatus()++");
		if (aFacebookID == null || aStatus == null) {
			Logger.e(TAG, "ID is null or aStatus is null. Return");
			Logger.d(TAG, "setServerExchangedStatus()--");
			return;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID + " to status " + aStatus);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "setServerExchangedStatus()--");
			return;
		}

		Logger.d(TAG, "Updating last shown in database");
		lUserContact.setServerExchangedStatus(aStatus);
		lUserContact.save();
		Logger.d(TAG, "setServerExchangedStatus()--");
	}

	/**
	 * Returns null when the ID is null or no row matches, otherwise the stored server status,
	 * which defaults to "none".
	 */
	public static String getServerExchangedStatus(String aFacebookID) {

		Logger.d(TAG, "IsServerContact()++");
		if (aFacebookID == null) {
			Logger.e(TAG, "ID is null or last shown is 0. Return");
			Logger.d(TAG, "IsServerContact()--");
			return null;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "IsServerContact()--");
			return null;
		}

		Logger.d(TAG, "IsServerContact()--");
		return lUserContact.getServerExchangedStatus();
	}

	/**
	 * In-memory flag only; like the download flag it is not stored and is false on any object just
	 * loaded from the database.
	 */
	public boolean isSendingInfoInProgress() {
		return iIsSendingInfoInProgress;
	}

	public void setSendingInfoInProgress(boolean aSendingInfoInProgress) {
		this.iIsSendingInfoInProgress = aSendingInfoInProgress;
	}

	/**
	 * Source column accessors; FACEBOOK_SOURCE_TYPE_FACEBOOK is one value this column can hold.
	 */
	public String getUserSource() {
		return iUserSource;
	}

	public void setUserSource(String aUserSource) {
		this.iUserSource = aUserSource;
	}

	public String getContactShownStatus() {
		return iContactShownStatus;
	}

	/**
	 * Setter named for suggested contacts but writes the same ContactShownStatus column that
	 * getContactShownStatus reads.
	 */
	public void setSuggestedContactShownStatus(String aContactShownStatus) {
		this.iContactShownStatus = aContactShownStatus;
	}

	/**
	 * Updates ContactShownStatus for an existing row; a null ID, null status or unknown ID leaves
	 * the database unchanged.
	 */
	public static void setSuggestedContactShownStatus(String aFacebookID, String aShownStatus) {

		Logger.d(TAG, "setSuggestedContactShownStatus()++");
		if (aFacebookID == null || aShownStatus == null) {
			Logger.e(TAG, "ID is null or aShownStatus is null. Return");
			Logger.d(TAG, "setSuggestedContactShownStatus()--");
			return;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID + " to aShownStatus " + aShownStatus);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "setSuggestedContactShownStatus()--");
			return;
		}

		Logger.d(TAG, "Updating aShownStatus in database");
		lUserContact.setSuggestedContactShownStatus(aShownStatus);
		lUserContact.save();
		Logger.d(TAG, "setSuggestedContactShownStatus()--");
	}

	/**
	 * Returns null for a null or unknown ID, otherwise the stored shown status, which defaults to
	 * "Unavailable".
	 */
	public static String getContactShownStatus(String aFacebookID) {

		Logger.d(TAG, "getContactShownStatus()++");
		if (aFacebookID == null) {
			Logger.e(TAG, "ID is null. Return");
			Logger.d(TAG, "getContactShownStatus()--");
			return null;
		}

		Logger.d(TAG, "updating for ID " + aFacebookID);
		solmeraFacebookContact lUserContact = getFBContact(aFacebookID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "getContactShownStatus()--");
			return null;
		}

		Logger.d(TAG, "getContactShownStatus()--");
		return lUserContact.getContactShownStatus();
	}

	/**
	 * Accessors for the ShownContactSentStatus column, whose values are the
	 * FACEBOOK_SHOWN_SENT_STATUS constants.
	 */
	public String getContactShownSentStatus() {
		return iShownContactSentStatus;
	}

	public void setContactShownSentStatus(String aContactShownSentStatus) {
		this.iShownContactSentStatus = aContactShownSentStatus;
	}

	/**
	 * Loads the contact, sets its sent status and saves; a null argument or unknown ID returns
	 * without writing.
	 */
	public static void setShownContactSentStatus(String aUserID, String aShownSentStatus) {

		Logger.d(TAG, "setShownContactSentStatus()++");
		if (aUserID == null || aShownSentStatus == null) {
			Logger.e(TAG, "ID is null or aShownStatus is null. Return");
			Logger.d(TAG, "setShownContactSentStatus()--");
			return;
		}

		Logger.d(TAG, "updating for ID " + aUserID + " to aShownSentStatus " + aShownSentStatus);
		solmeraFacebookContact lUserContact = getFBContact(aUserID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "setShownContactSentStatus()--");
			return;
		}

		Logger.d(TAG, "Updating aShownStatus in database");
		lUserContact.setContactShownSentStatus(aShownSentStatus);
		lUserContact.save();
		Logger.d(TAG, "setShownContactSentStatus()--");
	}

	/**
	 * Returns null when the ID is null or unknown, otherwise the stored sent status, which
	 * defaults to "Unavailable".
	 */
	public static String getShownContactSentStatus(String aUserID) {

		Logger.d(TAG, "getShownContactSentStatus()++");
		if (aUserID == null) {
			Logger.e(TAG, "ID is null. Return");
			Logger.d(TAG, "getShownContactSentStatus()--");
			return null;
		}

		Logger.d(TAG, "updating for ID " + aUserID);
		solmeraFacebookContact lUserContact = getFBContact(aUserID);
		if (lUserContact == null) {
			Logger.e(TAG, "lUserContact is null. Return");
			Logger.d(TAG, "getShownContactSentStatus()--");
			return null;
		}

		Logger.d(TAG, "getShownContactSentStatus()--");
		return lUserContact.getContactShownSentStatus();
	}
}
