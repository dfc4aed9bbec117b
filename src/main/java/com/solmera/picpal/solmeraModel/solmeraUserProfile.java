/*
 * Stores one row per user ID in the "solmeraUserProfile" table through ActiveAndroid, holding
 * name, display name, picture URL, image ID, version and a status string. Instances are filled
 * through the setters and written with the inherited save(). Static helpers query or delete rows
 * by the UserId or Status columns. The status values compared against are the FACEBOOK_STATUS_*
 * constants. updateUserStatus depends on getContact to find the row before changing and saving it.
 */
package com.solmera.picpal.solmeraModel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.solmera.picpal.solmeraCommon.Logger;

import java.util.List;

@Table(name="solmeraUserProfile")
public class solmeraUserProfile extends Model {
    private static final String TAG = "solmeraUserProfile";
    public static final String FACEBOOK_STATUS_NONE = "none";
    public static final String FACEBOOK_STATUS_BOTH = "both";
    public static final String FACEBOOK_STATUS_INVITED = "invited";
    public static final String FACEBOOK_STATUS_PENDING = "pending";

    /**
     * UserId is unique with REPLACE on conflict, so saving a second object with an existing ID
     * replaces the stored row instead of failing.
     */
    @Column(onUniqueConflict = Column.ConflictAction.REPLACE, name="UserId", unique=true)
    String iUserID = "";

    @Column(name="UserName")
    String iUserName = "";

    @Column(name="DisplayName")
    String iDisplayName = "";

    @Column(name="FacebookPicURL")
    String iUserPicURL = "";

    /**
     * Starts as "none", the same text as FACEBOOK_STATUS_NONE, so a profile saved without a status
     * counts as neither friend nor invited.
     */
    @Column(name="Status")
    String iUserStatus = "none";

    @Column(name="UserImageID")
    String iUserImageID = "";

    @Column(name="UserVersion")
    String iUserVersion = "";

    public String getUserID() {
        return iUserID;
    }
    public void setUserID(String aUserID) {
        iUserID = aUserID;  }

    public String getUserName() {
        return iUserName;
    }
    public void setUserName(String aUserName ) { iUserName = aUserName;}

    public String getUserPicURL() {
        return iUserPicURL;
    }
    public void setUserPicURL( String aUserPicURL ) { iUserPicURL = aUserPicURL;   }

    public String getUserStatus() {
        return  iUserStatus;
    }
    public void setUserStatus(String aUserStatus  ) {
        iUserStatus = aUserStatus;
    }

    public String getUserImageID() {
        return iUserImageID;
    }
    public void setUserImageID( String aUserImageID) {
        iUserImageID = aUserImageID;
    }

    /**
     * Returns null in two cases: the ID is null, which is logged as an error, or no row matches.
     * executeSingle yields only the first match, and with the unique UserId column there is at
     * most one.
     */
    public static solmeraUserProfile getContact(String aUserID)
    {
        solmeraUserProfile lContact = null ;

        if( aUserID == null )
        {
            Logger.e(TAG, "aUserID is null");
        }
        else
        {
            Logger.d(TAG, "Getting user contact with ID " + aUserID );
            lContact =  new Select().from(solmeraUserProfile.class).where("UserId = ?", aUserID).executeSingle();
        }
        return lContact;
    }

    /* Updates the stored status of the user with the given ID */
    public static void updateUserStatus(String aUserID , String aStatus) {
        // Both arguments must be non-null and the row must already exist; otherwise only an error
        // is logged and the method returns without writing.
        Logger.d(TAG, "updateUserStatus called");
        solmeraUserProfile lContact = null;
        if( aUserID == null || aStatus == null )
        {
            Logger.e(TAG, "Either aUserID or aStatus is null");
        }
        else
        {
            Logger.d(TAG, "Searching for FB user with ID " + aUserID);
            lContact = getContact(aUserID);
        }
        // A null ID or status also ends here, because lContact stays null; a missing row is only
        // logged and nothing is inserted.
        if( lContact == null )
        {
            Logger.e(TAG, "lContact is null. Cannot update");
        }
        else
        {
            Logger.d(TAG, "updating lContact status");
            lContact.setUserStatus(aStatus);
            // save() writes back through the same row, so only the Status column effectively
            // changes.
            lContact.save();
        }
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
    public void setiDisplayName(String iDisplayName) {
        this.iDisplayName = iDisplayName;
    }

    /**
     * Clears the whole table with one unconditional delete; the static query helpers return empty
     * lists afterwards.
     */
    public static void deleteAll()
    {
        Logger.d(TAG, "Deleting all solmeraUserProfile");
        new Delete().from(solmeraUserProfile.class).execute();
    }

    /**
     * Deletes rows whose UserId equals the argument; an ID with no row deletes nothing.
     */
    public static void removeContact(String aFacebookContactID)
    {
        new Delete().from(solmeraUserProfile.class).where("UserId = ?", aFacebookContactID).execute();
    }

    /**
     * Friends are the rows whose Status is exactly "both"; rows with any other status string,
     * including "pending", are left out.
     */
    public static List<solmeraUserProfile> getFriendsInFacebookContacts()
    {
        List<solmeraUserProfile> lFriendsContacts =  new Select().from(solmeraUserProfile.class).where("Status = ?", FACEBOOK_STATUS_BOTH).execute();
        return lFriendsContacts;
    }

    public static List<solmeraUserProfile> getInvitedFacebookContacts()
    {
        List<solmeraUserProfile> lInvitedContacts =  new Select().from(solmeraUserProfile.class).where("Status = ?", FACEBOOK_STATUS_INVITED).execute();
        return lInvitedContacts;
    }

    /**
     * Returns every row whatever its status, so the result is a superset of the friends and
     * invited lists.
     */
    public static List<solmeraUserProfile> getFacebookContacts()
    {
        List<solmeraUserProfile> lAllContacts  = new Select().all().from(solmeraUserProfile.class).execute();
        return lAllContacts;
    }
}
