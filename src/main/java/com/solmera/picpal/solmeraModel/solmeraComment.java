package com.solmera.picpal.solmeraModel;

/**
 * Plain holder for one comment on a picpal. Nothing here is stored or validated, so each field
 * stays null, 0 or false until its setter runs.
 */
public class solmeraComment {

    // The picpal that has this comment
    private String iPicpalId;
    // The timestamp of the comment
    private long iTimeStamp;
    // The text of the comment
    private String iCommentText;
    // ID of the comment
    private String iCommentId;
    // ID of the user sending the comment
    private String iSenderId;
    // User name of the user sending the comment.
    private String iUserName;
    // ID of the profile image
    private String iProfileImageId;
    // Display name of the user commenting
    private String iDisplayName;
	// Flag to check if download is in progress.
	private boolean iIsImageDownloadInProgress=false;
	

    public String picpalId() {
        return iPicpalId;
    }

    public void setPicpalId(String aPicpalId) {
        iPicpalId = aPicpalId;
    }

    public long timeStamp() {
        return iTimeStamp;
    }

    public void setTimeStamp(long aTimeStamp) {
        this.iTimeStamp = aTimeStamp;
    }

    public String commentText() {
        return iCommentText;
    }

    public void setCommentText(String aCommentText) {
        this.iCommentText = aCommentText;
    }

    public String commentId() {
        return iCommentId;
    }

    public void setCommentId(String aCommentId) {
        this.iCommentId = aCommentId;
    }

    public String senderId() {
        return iSenderId;
    }

    public void setSenderId(String aSenderId) {
        this.iSenderId = aSenderId;
    }

    public String userName() {
        return iUserName;
    }

    public void setUserName(String aUserName) {
        this.iUserName = aUserName;
    }

    /**
     * These accessors keep the field's "i" prefix in their names, unlike the others in this class.
     */
    public String getiProfileImageId() {
        return iProfileImageId;
    }

    public void setiProfileImageId(String iProfileImageId) {
        this.iProfileImageId = iProfileImageId;
    }

    public String getiDisplayName() {
        return iDisplayName;
    }

    public void setiDisplayName(String iDisplayName) {
        this.iDisplayName = iDisplayName;
    }
    
    /**
     * Starts false and only the setter below changes it, so whoever sets it to true also has to
     * clear it.
     */
    public boolean isImageDownloadInProgress() {
		return iIsImageDownloadInProgress;
	}

	public void setIsImageDownloadInProgress(boolean iIsDownloadInProgress) {
		this.iIsImageDownloadInProgress = iIsDownloadInProgress;
	}
}
