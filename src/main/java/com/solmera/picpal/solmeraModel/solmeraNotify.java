/*
 * Stores notifications in the Notification table through ActiveAndroid and offers static queries
 * that list, look up, flag and delete them. Each row is keyed by NotificationID, which is unique
 * with REPLACE, so saving a duplicate ID overwrites the old row; the by-ID helpers all go through
 * getNotificationByID and fall back to defaults when the ID is null or has no row. Rows are
 * grouped by a status string (Pending, Missed, Unavailable) and by a category string (Picpal,
 * Friend, Like, Comment), and the isShown flag filters the non-Picpal list. Like and comment rows
 * are addressed by an ID with a suffix added.
 */
package com.solmera.picpal.solmeraModel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.solmera.picpal.solmeraCommon.Logger;

import java.util.List;

@Table(name = "Notification")
public class solmeraNotify extends Model {
    private static final String TAG = "NotificatoinItem";
    /**
     * Saving a row whose NotificationID already exists replaces that row rather than adding a
     * second one.
     */
    @Column(name = "NotificationID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    String mID = "";
    @Column(name = "NotificationMessage")
    String mNotificationMessage = "";
    /**
     * New rows start as Unavailable, the same text as UNAVAILABLE; only Pending and Missed are
     * queried by status below.
     */
    @Column(name = "NotificationStatus")
    String mNotificationStatus = "Unavailable";
    @Column(name = "DateReceived")
    long mDateReceived = 0;
    @Column(name = "RoomLockEpoch")
    long mRoomLockEpoch = 0;
    @Column(name = "TimeToKeep")
    long iTimeToKeep = 0;
    @Column(name = "NotificationType")
    String iType = "";
    @Column(name = "Priority")
    int iPriority = 0;
    /**
     * New rows default to the Picpal category; the static constant is set before any instance
     * exists, so this default is never null.
     */
    @Column(name = "Category")
    String iCategory = NOTIFICATION_CATEGORY_PICPAL;
    /**
     * Defaults to true; stored as an integer, which is why the query below tests isShown != 0.
     */
    @Column(name = "isShown")
    boolean iIsShown = true;

    public static final String PENDING = "Pending";
    public static final String UNAVAILABLE = "Unavailable";
    public static final String MISSED = "Missed";
    public static final String NOTIFICATION_CATEGORY_FRIEND = "Friend";
    public static final String NOTIFICATION_CATEGORY_LIKE = "Like";
    public static final String NOTIFICATION_CATEGORY_COMMENT = "Comment";
    public static final String NOTIFICATION_CATEGORY_PICPAL = "Picpal";

    public long getmRoomLockEpoch() {
        return mRoomLockEpoch;
    }

    public void setmRoomLockEpoch(long aRoomLockEpoch) {
        this.mRoomLockEpoch = aRoomLockEpoch;
    }

    public long getmDateReceived() {
        return mDateReceived;
    }

    public void setmDateReceived(long aDateReceived) {
        this.mDateReceived = aDateReceived;
    }

    public String getmID() {
        return mID;
    }

    public void setmID(String aID) {
        this.mID = aID;
    }

    public String getmNotificationMessage() {
        return mNotificationMessage;
    }

    public void setmNotificationMessage(String aNotificationMessage) {
        this.mNotificationMessage = aNotificationMessage;
    }

    public String getmNotificationStatus() {
        return mNotificationStatus;
    }

    public void setmNotificationStatus(String aNotificationStatus) {
        this.mNotificationStatus = aNotificationStatus;
    }

    public static List<solmeraNotify> getAllNotifications() {
        // Every row, oldest RoomLockEpoch first.
        return new Select().from(solmeraNotify.class).orderBy("RoomLockEpoch ASC").execute();
    }

    /**
     * Pending rows, oldest RoomLockEpoch first.
     */
    public static List<solmeraNotify> getAllPendingNotifications() {
        return new Select().from(solmeraNotify.class).where("NotificationStatus = ?", PENDING)
                .orderBy("RoomLockEpoch ASC").execute();
    }

    /**
     * Missed rows, newest RoomLockEpoch first, the reverse of the pending order.
     */
    public static List<solmeraNotify> getAllExpiredNotificatoins() {
        return new Select().from(solmeraNotify.class).where("NotificationStatus = ?", MISSED)
                .orderBy("RoomLockEpoch DESC").execute();
    }

    /**
     * Loads the matching row and deletes it through the model; a null ID only logs, and an ID with
     * no row does nothing.
     */
    public static void deleteNotification(String aNotificationID) {
        if (aNotificationID == null) {
            Logger.d(TAG, "aNotificatoinID is null. Returning");
        } else {
            solmeraNotify lNotificatoinItem =
                    new Select().from(solmeraNotify.class).where("NotificationID = ?", aNotificationID)
                            .executeSingle();
            if (lNotificatoinItem != null) {
                Logger.d(TAG, "NotificationItem found. Deleting");
                lNotificatoinItem.delete();
            }
        }
    }

    /**
     * This and the next two methods run the same unfiltered, unordered query and return every row.
     */
    public static List<solmeraNotify> getNotificationMessages() {
        return new Select().from(solmeraNotify.class).execute();
    }

    public static List<solmeraNotify> getRoomLockEpoch() {
        return new Select().from(solmeraNotify.class).execute();
    }

    public static List<solmeraNotify> getNotificationStatus() {
        return new Select().from(solmeraNotify.class).execute();
    }

    /**
     * Removes every notification, of all categories and statuses.
     */
    public static void deleteAll() {
        Logger.d(TAG, "Deleting all Notify data");
        new Delete().from(solmeraNotify.class).execute();
    }

    /**
     * Returns null both for a null ID and when no row matches; with the unique column at most one
     * row can match.
     */
    public static solmeraNotify getNotificationByID(String aID) {
        Logger.d(TAG, "getNotificationByID called");
        solmeraNotify lNotificatoinItem;
        if (aID == null) {
            Logger.e(TAG, "aNotificationID is null. Return");
            lNotificatoinItem = null;
        } else {
            Logger.d(TAG, "getting notification for ID " + aID);
            lNotificatoinItem = new Select().from(solmeraNotify.class).where("NotificationID = ?", aID)
                    .executeSingle();
        }
        return lNotificatoinItem;
    }

    public int getPriority() {
        return iPriority;
    }

    public void setPriority(int aPriority) {
        this.iPriority = aPriority;
    }

    public String getCategory() {
        return iCategory;
    }

    public void setCategory(String aCategory) {
        this.iCategory = aCategory;
    }

    /**
     * Returns 0 for a null ID or a missing row, so a caller cannot tell those cases from a stored
     * priority of 0.
     */
    public static int getPriority(String aID) {
        int lPriority = 0;
        Logger.d(TAG, "getPriority(ID)++");
        if (aID == null) {
            Logger.e(TAG, "ID is null. Return");
            Logger.d(TAG, "getPriority(ID)--");
            lPriority = 0;
        } else {
            solmeraNotify lNotify = getNotificationByID(aID);
            if (lNotify == null) {
                Logger.e(TAG, "lNotify is null");
                Logger.d(TAG, "getPriority(ID)--");
                lPriority = 0;
            } else {
                Logger.d(TAG, "getPriority(ID)--");
                lPriority = lNotify.getPriority();
            }
        }
        return lPriority;
    }

    /**
     * A null category returns null rather than an empty list, so callers must check before
     * iterating.
     */
    public static List<solmeraNotify> getAllNotificationsOfCategory(String aCategory) {
        Logger.d(TAG, "getAllNotificationsOfCategory()++");
        List<solmeraNotify> lNotificationList = null;
        if (aCategory == null) {
            Logger.d(TAG, "getAllNotificationsOfCategory()--");
        } else {
            Logger.d(TAG, "getAllNotificationsOfCategory()--");
            lNotificationList = new Select().from(solmeraNotify.class).where("Category = ?", aCategory).execute();
        }
        return lNotificationList;
    }

    /**
     * Rows in the Comment or Like category, newest DateReceived first.
     */
    public static List<solmeraNotify> getAllCommentAndLikeNotifications() {
        Logger.d(TAG, "getAllCommentAndLikeNotifications()++");
        Logger.d(TAG, "getAllCommentAndLikeNotifications()--");
        return new Select().from(solmeraNotify.class)
                .where("Category = ? OR Category = ?", NOTIFICATION_CATEGORY_COMMENT, NOTIFICATION_CATEGORY_LIKE)
                .orderBy("DateReceived DESC").execute();
    }

    public static List<solmeraNotify> getAllFriendsNotifications() {
        Logger.d(TAG, "getAllFriendsNotifications()++");
        Logger.d(TAG, "getAllFriendsNotifications()--");
        return new Select().from(solmeraNotify.class).where("Category = ?", NOTIFICATION_CATEGORY_FRIEND)
                .orderBy("DateReceived DESC").execute();
    }

    /**
     * Matches any category other than Picpal, not only Friend, Like and Comment, and keeps rows
     * whose flag is true; results are unordered.
     */
    public static List<solmeraNotify> getAllShownFriendCommentAndLikeNotifications() {
        Logger.d(TAG, "getAllShownFriendCommentAndLikeNotifications()++");
        Logger.d(TAG, "getAllShownFriendCommentAndLikeNotifications()--");
        return new Select().from(solmeraNotify.class)
                .where("Category != ? AND isShown != 0", NOTIFICATION_CATEGORY_PICPAL).execute();
    }

    public void setIsShown(boolean aIsShown) {
        iIsShown = aIsShown;
    }

    /**
     * Loads the row, changes the flag and saves it back; the instance setter above alone does not
     * write to the table. A null ID or missing row leaves the table unchanged.
     */
    public static void setIsShown(String aID, boolean aIsShown) {
        Logger.d(TAG, "setIsShown(ID, bool)++");
        if (aID == null) {
            Logger.e(TAG, "ID is null. Return");
            Logger.d(TAG, "setIsShown(ID bool)--");
        } else {
            solmeraNotify lNotify = getNotificationByID(aID);
            if (lNotify == null) {
                Logger.e(TAG, "lNotify is null");
                Logger.d(TAG, "setIsShown(ID, bool)--");
            } else {
                lNotify.setIsShown(aIsShown);
                lNotify.save();
                Logger.d(TAG, "setIsShown(ID, bool)--");
            }
        }
    }

    public boolean isShown() {
        return iIsShown;
    }

    /**
     * Reports true when the ID is null or has no row, matching the column default for new rows.
     */
    public static boolean isShown(String aID) {
        boolean lIsShown = true;
        Logger.d(TAG, "isShown(ID)++");
        if (aID == null) {
            Logger.e(TAG, "ID is null. Return");
            Logger.d(TAG, "isShown(ID)--");
            lIsShown = true;
        } else {
            solmeraNotify lNotify = getNotificationByID(aID);
            if (lNotify == null) {
                Logger.e(TAG, "lNotify is null");
                Logger.d(TAG, "isShown(ID)--");
                lIsShown = true;
            } else {
                Logger.d(TAG, "isShown(ID)--");
                lIsShown = lNotify.isShown();
            }
        }
        return lIsShown;
    }

    /**
     * Bulk delete in one statement, unlike the per-row deletes that load each item first.
     */
    public static void deleteAllLikeAndCommentNotifications() {
        Logger.d(TAG, "deleteAllLikeAndCommentNotifications()++");
        new Delete().from(solmeraNotify.class).where("Category = ? OR Category = ?",
                NOTIFICATION_CATEGORY_LIKE, NOTIFICATION_CATEGORY_COMMENT).execute();
        Logger.d(TAG, "deleteAllLikeAndCommentNotifications()--");
    }

    /**
     * Deletes the row whose ID is the given ID plus "_Comment", e.g. "42" becomes "42_Comment"; a
     * null ID only logs.
     */
    public static void deleteCommentNotification(String aID) {
        Logger.d(TAG, "deleteCommentNotification(ID)++");
        if (aID == null) {
            Logger.e(TAG, "ID is null. Return");
            Logger.d(TAG, "deleteCommentNotification(ID)--");
        } else {
            String lNotificationIDToDelete = aID + "_Comment";
            deleteNotification(lNotificationIDToDelete);
        }
    }

    /**
     * Same as deleteCommentNotification with the "_Like" suffix, so "42" targets "42_Like".
     */
    public static void deleteLikeNotification(String aID) {
        Logger.d(TAG, "deleteLikeNotification(ID)++");
        if (aID == null) {
            Logger.e(TAG, "ID is null. Return");
            Logger.d(TAG, "deleteLikeNotification(ID)--");
        } else {
            String lNotificationIDToDelete = aID + "_Like";
            deleteNotification(lNotificationIDToDelete);
        }
    }

}
