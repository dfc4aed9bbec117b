/*
 * Stores reminders in an ActiveAndroid "Reminder" table and wraps the queries that read and delete
 * them. Rows are keyed by ReminderID, and ClientID groups several reminders together. The list
 * queries compare ExpiryTime with System.currentTimeMillis, so ExpiryTime must be in epoch
 * milliseconds for those filters to mean anything. The finders sort by ExpiryTime where time order
 * matters, and the delete helpers remove rows by ID, by client, or all at once.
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
 * ReminderID is unique with REPLACE on conflict, so saving a second reminder with an existing ID
 * overwrites the earlier row instead of failing.
 */
@Table(name = "Reminder")
public class solmeraReminder extends Model {

	
	private static final String TAG = "Reminder";
	// ID of reminder
	@Column(name = "ReminderID", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	String iID = "";
	// Client ID who is part of this reminder.
	@Column(name = "ClientID")
	String iClientID = "";
	// Date on which it was created
	@Column(name = "DateCreated")
	long iDateCreated = 0;
	// Time at which reminder should fire.
	@Column(name = "ExpiryTime")
	long iExpiryTime = 0;
	// Time at which reminder should be removed.
	@Column(name = "TimeToRemove")
	long iTimeToRemove = 0;
	//Reminder Description
	@Column(name = "Descr")
	String iDescr;
	

	public String getiID() {
		return iID;
	}

	public void setiID(String aID) {
		iID = aID;
	}

	public String getiClientID() {
		return iClientID;
	}

	public void setiClientID(String aClientID) {
		iClientID = aClientID;
	}

	public long getiExpiryTime() {
		return iExpiryTime;
	}

	public void setiExpiryTime(long aExpiryTime) {
		this.iExpiryTime = aExpiryTime;
	}

	public long getiTimeToRemove() {
		return iTimeToRemove;
	}

	public void setiTimeToRemove(long aTimeToRemove) {
		this.iTimeToRemove = aTimeToRemove;
	}

	public long getiDateCreated() {
		return iDateCreated;
	}

	public void setiDateCreated(long iDateCreated) {
		this.iDateCreated = iDateCreated;
	}

	/**
	 * Returns every row whose ExpiryTime is at or before now, earliest first. For example, with
	 * now at 2000, reminders expiring at 1500 and 900 come back as 900 then 1500, and one expiring
	 * at 2500 is left out.
	 */
	public static List<solmeraReminder> getAllPendingReminders() {
		Logger.d(TAG, "getAllPendingReminders()++");
		long lTime = System.currentTimeMillis();
		List<solmeraReminder> lPendingReminders = new Select()
				.from(solmeraReminder.class).where("ExpiryTime <= ?", lTime)
				.orderBy("ExpiryTime ASC").execute();
		Logger.d(TAG, "getAllPendingReminders()--");

		return lPendingReminders;
	}

	/**
	 * Runs the same query as getAllPendingReminders, so both return identical lists for the same
	 * moment.
	 */
	public static List<solmeraReminder> getAllExpiredReminders() {
		Logger.d(TAG, "getAllExpiredReminders()++");
		long lTime = System.currentTimeMillis();
		List<solmeraReminder> lExpiredReminders = new Select()
				.from(solmeraReminder.class).where("ExpiryTime <= ?", lTime)
				.orderBy("ExpiryTime ASC").execute();
		Logger.d(TAG, "getAllExpiredReminders()--");

		return lExpiredReminders;
	}

	/**
	 * A null ID returns null without querying. Otherwise the unique ReminderID means at most one
	 * row matches, and null comes back when none does.
	 */
	public static solmeraReminder getReminderByID(String aID) {
		Logger.d(TAG, "getReminderByID()++");
		if (aID == null) {
			Logger.e(TAG, "ID is null. Return");
			return null;
		}
		solmeraReminder lReminder = new Select().from(solmeraReminder.class)
				.where("ReminderID = ?", aID).executeSingle();
		Logger.d(TAG, "getReminderByID()--");

		return lReminder;
	}

	public static List<solmeraReminder> getAllRemindersByClientID(
			String aClientID) {
		Logger.d(TAG, "getAllRemindersByClientID()++");
		// A null client ID yields null rather than an empty list, so callers must handle both
		// results.
		if (aClientID == null) {
			Logger.e(TAG, "ID is null. Return");
			return null;
		}
		List<solmeraReminder> lReminder = new Select()
				.from(solmeraReminder.class).where("ClientID = ?", aClientID)
				.execute();
		Logger.d(TAG, "getAllRemindersByClientID()--");

		return lReminder;
	}

	/**
	 * Picks the reminder with the smallest ExpiryTime regardless of the current time, so it may
	 * still lie in the future. Returns null when the table is empty.
	 */
	public static solmeraReminder firstPendingReminder() {
		Logger.d(TAG, "firstPendingReminder()++");
		solmeraReminder lReminder = new Select().from(solmeraReminder.class)
				.orderBy("ExpiryTime ASC").offset(0).executeSingle();
		Logger.d(TAG, "firstPendingReminder()--");

		return lReminder;

	}

	/**
	 * Runs the same query as firstPendingReminder, with no time filter either.
	 */
	public static solmeraReminder firstExpiredReminder() {
		Logger.d(TAG, "firstExpiredReminder()++");
		solmeraReminder lReminder = new Select().from(solmeraReminder.class)
				.orderBy("ExpiryTime ASC").offset(0).executeSingle();
		Logger.d(TAG, "firstExpiredReminder()--");

		return lReminder;

	}

	/**
	 * A null ID is ignored. Because ReminderID is unique, at most one row can match.
	 */
	public static void deleteRemiderByID(String aID) {
		Logger.d(TAG, "deleteRemiderByID()++");
		if (aID == null) {
			Logger.d(TAG, "ID is null. Returning");
			return;
		}
		new Delete().from(solmeraReminder.class).where("ReminderID = ?", aID)
				.executeSingle();
		Logger.d(TAG, "deleteRemiderByID()--");

	}

	/**
	 * Removes every reminder that shares this client ID; a null ID is ignored.
	 */
	public static void deleteAllRemindersByClientID(String aClientID) {
		Logger.d(TAG, "deleteAllRemindersByClientID()++");
		if (aClientID == null) {
			Logger.d(TAG, "ID is null. Returning");
			return;
		}
		new Delete().from(solmeraReminder.class).where("ClientID = ?", aClientID)
				.execute();
		Logger.d(TAG, "deleteAllRemindersByClientID()--");

	}
	
	
	/**
	 * Empties the whole Reminder table.
	 */
	public static void deleteAll(){
		Logger.d(TAG, "deleteAll()++");
		new Delete().from(solmeraReminder.class).execute();
		Logger.d(TAG, "deleteAll()--");
	}

}
