/*
 * Persists wall entries for shared pictures in an ActiveAndroid "SharedPicpal" table, with static
 * helpers to list, find, update and delete them. Each row is identified by its unique ShareID and
 * also carries a PicpalID, and there are lookups and deletes for both keys. addShareImagePath
 * joins two steps of a share: the row is saved first, and its local image path is filled in later
 * by finding that row again by ShareID.
 */
package com.solmera.picpal.solmeraModel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.solmera.picpal.solmeraCommon.Logger;

import java.util.List;

/**
 * Shared picpal item. This entity will be used to show wall.
 */

@Table(name = "SharedPicpal")
public class solmeraSharedPicpal extends Model {
	
	private static final String TAG = "solmeraWall";
	/* Share type will be image */
	public static final String SHARE_TYPE_IMAGE = "image";

	// Share ID
	@Column(name = "ShareID", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	String iShareID = "";
	// UserID
	@Column(name = "UserID")
	String iUserID = "";
	// Received Date
	@Column(name = "ReceivedDate")
	long iReceivedDate = 0;
	// Subject.
	@Column(name = "Subject")
	String iSubject = "";
	// Share type
	@Column(name = "ShareType")
	String iShareType = "";
	// Image width and height.
	@Column(name = "ImageWidth")
	int iImageWidth = 0;

	/**
	 * Stored in its own column; nothing here relates height to width or checks either against the
	 * image file.
	 */
	@Column(name = "ImageHeight")
	int iImageHeight = 0;

	/**
	 * Not unique, unlike ShareID, so several rows may carry the same PicpalID.
	 */
	@Column(name = "PicpalID")
	String iPicpalID = "";
	
	// Local path where the shared image is stored
	@Column(name = "ImagePath")
	String iSharedImagePath = "";
	
	// Description
	@Column(name = "Description")
	String iWallDescription = "";

	// Getters and Setters.
	public int getiImageHeight() {
		return iImageHeight;
	}

	public void setiImageHeight(int iImageHeight) {
		this.iImageHeight = iImageHeight;
	}

	public String getiShareID() {
		return iShareID;
	}

	public void setiShareID(String iShareID) {
		this.iShareID = iShareID;
	}

	public String getiUserID() {
		return iUserID;
	}

	public void setiUserID(String iUserID) {
		this.iUserID = iUserID;
	}

	public long getReceivedDate() {
		return iReceivedDate;
	}

	public void setiReceivedDate(long iReceivedDate) {
		this.iReceivedDate = iReceivedDate;
	}

	public String getiSubject() {
		return iSubject;
	}

	public void setiSubject(String iSubject) {
		this.iSubject = iSubject;
	}

	public String getiShareType() {
		return iShareType;
	}

	public void setiShareType(String iShareType) {
		this.iShareType = iShareType;
	}

	public int getiImageWidth() {
		return iImageWidth;
	}

	public void setiImageWidth(int iImageWidth) {
		this.iImageWidth = iImageWidth;
	}

	public String getiSharedImagePath() {
		return iSharedImagePath;
	}

	public void setiSharedImagePath(String iSharedImagePath) {
		this.iSharedImagePath = iSharedImagePath;
	}

	/**
	 * Returns every stored row with no filter and no ORDER BY, so the list comes back in whatever
	 * order the database yields.
	 */
	public static List<solmeraSharedPicpal> getMyWall() {
		return new Select().from(solmeraSharedPicpal.class).execute();
	}

	/**
	 * A null ID returns null without querying. If several rows share the PicpalID, executeSingle
	 * returns only one of them.
	 */
	public static solmeraSharedPicpal getWallByPicpalID(String aPicpalID) {
		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null. Return");
			return null;
		}
		return new Select()
				.from(solmeraSharedPicpal.class)
				.where("PicpalID=?", aPicpalID).executeSingle();
	}
	
	/**
	 * ShareID is unique, so this finds at most one row, and returns null when none matches.
	 */
	public static solmeraSharedPicpal getWallByShareID(String aShareID) {
		if (aShareID == null) {
			Logger.e(TAG, "aPicpalID is null. Return");
			return null;
		}
		return new Select()
				.from(solmeraSharedPicpal.class)
				.where("ShareID=?", aShareID).executeSingle();
	}

	public String getiPicpalID() {
		return iPicpalID;
	}

	public void setiPicpalID(String iPicpalID) {
		this.iPicpalID = iPicpalID;
	}

	/**
	 * A null ID is logged and ignored; otherwise rows matching the PicpalID are deleted.
	 */
	public static void deleteWallByPicpalID(String aPicpalID) {

		if (aPicpalID == null) {
			Logger.e(TAG,
					"aShareID is null. Return");
			return;
		}
		Logger.d(TAG, "Deleting image with share ID "
				+ aPicpalID);
		new Delete().from(solmeraSharedPicpal.class).where("PicpalID=?", aPicpalID)
				.executeSingle();
	}
	
	
	/**
	 * A null ID is logged and ignored; the unique ShareID means at most one row can match.
	 */
	public static void deleteWallByShareID(String aShareID) {

		if (aShareID == null) {
			Logger.e(TAG,
					"aShareID is null. Return");
			return;
		}
		Logger.d(TAG, "Deleting image with share ID "
				+ aShareID);
		new Delete().from(solmeraSharedPicpal.class).where("ShareID=?", aShareID)
				.executeSingle();
	}

	/**
	 * Sets the local image path on the row with this share ID and saves that row back. If either
	 * argument is null, or no row has that ShareID yet, nothing is stored and the call returns
	 * silently. For example, calling it before the share row has been saved drops the path.
	 */
	public static void addShareImagePath(String aSharedID,
			String aSharedImagePath) {

		Logger.d(TAG,
				"addShareImagePath called");
		// Check for null condition.
		if (aSharedID == null || aSharedImagePath == null) {
			Logger.e(TAG,
					"Either aSharedID or aSharedImagePath is null. Returning");
			return;
		}
		Logger.d(TAG, "Adding image path with ID "
				+ aSharedID);
		solmeraSharedPicpal lWall = getWallByShareID(aSharedID);

		if (lWall != null) {
			Logger.d(TAG,
					"Adding path to Wall");
			lWall.setiSharedImagePath(aSharedImagePath);

			lWall.save();

		}

	}

	public String getiWallDescription() {
		return iWallDescription;
	}

	public void setiWallDescription(String iWallDescription) {
		this.iWallDescription = iWallDescription;
	}

	/**
	 * Empties the whole SharedPicpal table.
	 */
	public static void deleteAll() {
		Logger.d(TAG, "Deleting all myndbeesharedpicpal ");
		new Delete().from(solmeraSharedPicpal.class).execute();
	}

}
