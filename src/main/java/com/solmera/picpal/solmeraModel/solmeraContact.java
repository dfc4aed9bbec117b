/*
 * Maps one contact row of the ContactData table through ActiveAndroid, so instance fields load
 * from and save to columns while the static helpers run Select and Delete queries on the same
 * table. Rows are keyed in practice by ContactUserID: its unique constraint with REPLACE means
 * saving a second contact with an existing ID overwrites the earlier row, and the lookup and
 * removal helpers match on that column. The IsRegistered flag splits the table into registered and
 * unregistered lists.
 */
package com.solmera.picpal.solmeraModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.solmera.picpal.solmeraCommon.Logger;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ContactData")
public class solmeraContact extends Model implements Parcelable {
    private static final String TAG = "solmeraContact";
    /**
     * Fields default to empty strings, zero or false, so a contact built with the default
     * constructor returns no null from the plain getters until null is set or loaded.
     */
    @Column(name = "OwnerUserId")
    String mOwnerUserID = "";
    /**
     * Unique column with REPLACE: on a conflicting insert SQLite drops the old row and keeps the
     * new one, so at most one row exists per contact user ID.
     */
    @Column(name = "ContactUserID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    String mContactUserID = "";
    @Column(name = "ContactEmailID")
    String mContactEmailId = "";
    @Column(name = "ContactImageUrl")
    String mContactImageUrl = "";
    @Column(name = "DateCreated")
    long mDateCreated = 0;
    @Column(name = "DateModified")
    long mDateModified = 0;
    @Column(name = "ContactName")
    String mContactName = "";
    @Column(name = "Status")
    String mStatus = "";
    @Column(name = "HashCode")
    String mHashCode = "";
    @Column(name = "IsRegistered")
    boolean mIsRegistered = false;
    @Column(name = "Tag")
    String mTag = "";
    @Column(name = "IsPhoneContact")
    boolean mIsPhoneContact = false;

    public solmeraContact() {
        // Default constructor
    }

    public String getOwnerUserID() {
        return mOwnerUserID;
    }

    public void setOwnerUserID(String aOwnerUserID) {
        this.mOwnerUserID = aOwnerUserID;
    }

    public String getContactUserID() {
        return mContactUserID;
    }

    public void setContactUserID(String aContactUserID) {
        mContactUserID = aContactUserID;
    }

    public String getContactEmailId() {
        return mContactEmailId;
    }

    public void setContactEmailId(String aContactEmailId) {
        this.mContactEmailId = aContactEmailId;
    }

    public String getContactImageUrl() {
        return mContactImageUrl;
    }

    public void setContactImageUrl(String aContactImageUrl) {
        this.mContactImageUrl = aContactImageUrl;
    }

    public long getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(long aDateCreated) {
        mDateCreated = aDateCreated;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public void setDateModified(long aDateModified) {
        mDateModified = aDateModified;
    }

    /**
     * Falls back to the contact user ID when no usable name is stored; null, empty and the literal
     * text "null" all count as missing, e.g. a stored name of "null" with user ID "u7" returns
     * "u7".
     */
    public String getContactName() {

        if (mContactName == null || mContactName.equals("") || mContactName.equals("null")) {
            return mContactUserID;
        } else {
            return this.mContactName;
        }
    }

    public void setContactName(String mContactName) {
        this.mContactName = mContactName;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getHashCode() {
        return mHashCode;
    }

    public void setHashCode(String mHashCode) {
        this.mHashCode = mHashCode;
    }

    public boolean isRegistered() {
        return mIsRegistered;
    }

    public void setIsRegistered(boolean mIsRegistered) {
        this.mIsRegistered = mIsRegistered;
    }

    public boolean isPhoneContact() {
        return mIsPhoneContact;
    }

    public void setIsPhoneContact(boolean aIsPhoneContact) {
        mIsPhoneContact = aIsPhoneContact;
    }

    /**
     * Deletes by ContactUserID and does nothing for a null ID; an ID with no matching row deletes
     * nothing.
     */
    public static void removeContact(String aContactUserId) {
        if (aContactUserId == null) {
            return;
        }
        new Delete().from(solmeraContact.class).where("ContactUserID = ?", aContactUserId).execute();
    }

    /**
     * Returns null for a null ID; because ContactUserID is unique, at most one row can match.
     */
    public static solmeraContact getContact(String aContactID) {
        if (aContactID == null) {
            return null;
        }
        return new Select().from(solmeraContact.class).where("ContactUserID = ?", aContactID).executeSingle();
    }

    public static List<solmeraContact> getContacts() {
        return new Select().all().from(solmeraContact.class).execute();
    }

    /**
     * Registered contacts; booleans are stored as integers, hence the comparison with 1. Any
     * exception from the query is printed and an empty list is returned instead.
     */
    public static List<solmeraContact> getInContacts() {
        List<solmeraContact> inContacts = new ArrayList<solmeraContact>();
        try {
            inContacts = new Select().from(solmeraContact.class).where("IsRegistered=1").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inContacts;
    }

    /**
     * Unregistered contacts; unlike getInContacts, a failing query here throws to the caller.
     */
    public static List<solmeraContact> getOutContacts() {
        return new Select().all().from(solmeraContact.class).where("IsRegistered =0").execute();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String mTag) {
        this.mTag = mTag;
    }

    /**
     * Removes every row of ContactData, whatever its OwnerUserId value.
     */
    public static void deleteAll() {
        Logger.d(TAG, "Deleting all solmeraContact Data");
        new Delete().from(solmeraContact.class).execute();
    }
}
