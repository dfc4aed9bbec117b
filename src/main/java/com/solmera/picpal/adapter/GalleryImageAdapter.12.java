package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// List adapter for picpal gallery rows.
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener,ResizableCameraPreview.onPreviewActionCallback {	
	private static String TAG = "GalleryImageAdapter";
	private OnGalleryActionListener iGalleryActionListener;
	public OnPicpalDownloadListener iListener;
	/**
	 * Starts true while the list holds no dummy entry, so a first setFriendsInvitationLayout(true)
	 * returns early and adds nothing.
	 */
	public boolean iShouldShowInvitation = true;
	private int iPendingFriendsCount = 0;
	private Context mContext;
	private ArrayList<solmeraFacebookContact> iPendingContacts;
	private List<solmeraPicpal> mImageList;
	public solmeraPicpalEngine iPicpalEngine;
	
	public interface OnGalleryActionListener{
		public void onMoveToTopCalled();
		public void OnAllPicpalsDeleted();
		public void OnCameraEmbeddedCardVisible(View aHolderView,boolean aIsVisibleToScreen);
		public void OnFirstPicpalAdded();
	}
	
	public interface OnCompletionListener{
		public void OnComplete();
	}
	
	/***
	 * Sets the collage view to screen width and a height that keeps the picpal's aspect ratio.
	 * Runs on the view's message queue and notifies aListener when done.
	 * 
	 * **/
	private void adjustCollageImageViewSize(ImageView aContainer,solmeraPicpal aPicpal,OnCompletionListener aListener){
		Logger.d(TAG, "adjustContainerSize()++");
		if(aContainer!=null && aPicpal!=null){
			// The work is posted to the view's queue, so it runs later on the UI thread and the
			// method returns before any size is set. Init copies the arguments into fields and
			// returns this so it can be chained inside post.
			aContainer.post(new Runnable() {
				ImageView iCollageView = null;
				solmeraPicpal iPicpal = null;
				OnCompletionListener iListener = null;
				
				public Runnable Init(ImageView aCollageView,solmeraPicpal aPicpal,OnCompletionListener aListener){
					iCollageView = aCollageView;
					iPicpal = aPicpal;
					iListener = aListener;
					return this;
				}

			    @Override
			    public void run() {
			    	Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);
			        Logger.d(TAG, "lScreen width: "+lScreenSize.x+" height: "+lScreenSize.y);
			        if(lScreenSize.x==0||lScreenSize.y==0){
			        	Logger.d(TAG, "Screen size is 0 . Cannot proceed");
			        	return;
			        }
			        int lWidth = iPicpal.getImageWidth();
				    int lHeight = iPicpal.getImageHeight();
				    
				    // A zero width would divide by zero below. This return and the zero screen
				    // size return above both leave aListener uncalled.
				    if(lWidth==0 || lHeight==0){
				    	return;
				    }
				    
				    Logger.d(TAG, "Ratio is final collage"+lWidth+":"+lHeight);
			    
				    // Multiplying before dividing keeps the ratio from truncating to zero; for a
				    // 1080 px wide screen and a 1200x1600 picpal the height is 1080*1600/1200 =
				    // 1440. Integer division drops any fraction.
				    int lContainerHeight = lScreenSize.x*lHeight/lWidth;
				    
				    Logger.d(TAG, "Final collage lContainerHeight: "+lContainerHeight);
				    
				    // The cast requires the collage view's parent to be a FrameLayout; any other
				    // parent throws ClassCastException here.
				    FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) iCollageView.getLayoutParams();
					params.width = lScreenSize.x;
					params.height = lContainerHeight;
					iCollageView.setLayoutParams(params);
					
					String lPicpalFilePath = iPicpalEngine.doesPicpalFileExist(iPicpal.getmID());
					
					// With no local file this branch only logs which default applies: wider than
					// tall means the two person image, otherwise the four person one.
					if(lPicpalFilePath==null||lPicpalFilePath.isEmpty()){
						int lUsersCount = iPicpal.getUsersCount();
						Logger.d(TAG, "lPicpalFilePath doesn't exists. Showing default image depending on count: "+lUsersCount+" for subject: "+iPicpal.getmSubject());
						if(lWidth>lHeight){
				    		Logger.d(TAG, "Assigning two person picpal image for collageview");
				    	}else{
				    		Logger.d(TAG, "Assigning 4 person picpal image for collageview");
				    	}
					}
					
					// Drops the view and picpal references before the listener runs, so the
					// finished runnable keeps neither alive.
					iCollageView = null;
					iPicpal = null;
					if(iListener!=null){
						iListener.OnComplete();
					}
			    }
			}.Init(aContainer, aPicpal, aListener));
			Logger.d(TAG, "adjustContainerSize()--");
		}else{
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
		}
	}
	
	/***
	 * Sets the start picpal container to screen width and a height that keeps the picpal's aspect ratio.
	 * Runs on the view's message queue and notifies aListener when done.
	 * 
	 * **/
	private void adjustStartPicpalContainerSize(RelativeLayout aContainer,solmeraPicpal aPicpal,OnCompletionListener aListener){
		Logger.d(TAG, "adjustContainerSize()++");
		if(aContainer!=null && aPicpal!=null){
			aContainer.post(new Runnable() {
				RelativeLayout iCollageView = null;
				solmeraPicpal iPicpal = null;
				OnCompletionListener iListener = null;
				
				public Runnable Init(RelativeLayout aCollageView,solmeraPicpal aPicpal,OnCompletionListener aListener){
					iCollageView = aCollageView;
					iPicpal = aPicpal;
					iListener = aListener;
					return this;
				}

			    @Override
			    public void run() {
			    	Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);
			        Logger.d(TAG, "lScreen width: "+lScreenSize.x+" height: "+lScreenSize.y);
			        if(lScreenSize.x==0||lScreenSize.y==0){
			        	Logger.d(TAG, "Screen size is 0 . Cannot proceed");
			        	return;
			        }
			        int lWidth = iPicpal.getImageWidth();
				    int lHeight = iPicpal.getImageHeight();
				    
				    if(lWidth==0 || lHeight==0){
				    	return;
				    }
				    
				    Logger.d(TAG, "Ratio is final collage"+lWidth+":"+lHeight);
			    
				    int lContainerHeight = lScreenSize.x*lHeight/lWidth;
				    
				    Logger.d(TAG, "Final collage lContainerHeight: "+lContainerHeight);
				    
				    // The cast requires the container's parent to be a RelativeLayout.
				    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iCollageView.getLayoutParams();
					params.width = lScreenSize.x;
					params.height = lContainerHeight;
					iCollageView.setLayoutParams(params);
					
					iCollageView = null;
					iPicpal = null;
					if(iListener!=null){
						iListener.OnComplete();
					}
			    }
			}.Init(aContainer, aPicpal, aListener));
			Logger.d(TAG, "adjustContainerSize()--");
		}else{
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
		}
	}
	
	public void setOnGalleryActionListener(OnGalleryActionListener aListener){
		iGalleryActionListener = aListener;
	}
	
	/**** Shows or hides the friends invitation entry (a dummy picpal at the top of the list)
	 * @param aShouldShowInvitationLayout - show friends invitation layout
	 * @return true if the list was changed*/
	public boolean setFriendsInvitationLayout(boolean aShouldShowInvitationLayout){
		// Holds the adapter's lock while the dummy entry is added or removed.
		synchronized (this) {
			Logger.d(TAG, "setFriendsInvitationLayout()++");
			boolean isChanged = false;
			if(iShouldShowInvitation == aShouldShowInvitationLayout){
				Logger.d(TAG, " iShouldShowInvitation == aShouldShowInvitationLayout ");
				Logger.d(TAG, "setFriendsInvitationLayout()--");
				return isChanged;
			}else{
				// The flag is stored before the list is checked, so it changes even when the list
				// is left as it was.
				iShouldShowInvitation = aShouldShowInvitationLayout;
				
				if(mImageList == null)
					mImageList = new ArrayList<solmeraPicpal>();
					
				if(iShouldShowInvitation){
					Logger.d(TAG, "Setting to show invitation");
					if(mImageList.isEmpty()){
						Logger.d(TAG, "mImagelist is empty. Adding dummy Picpal");
						mImageList.add(new solmeraPicpal());
						isChanged = true;
					}else{
						Logger.d(TAG, "Checking for dummy picpal");
						boolean lDummyPicpalExists = doesDummyPicpalExists();
						Logger.d(TAG, "lDummyPicpalExists: "+lDummyPicpalExists);
						if(lDummyPicpalExists){
							//dummy view exists so not adding again
							Logger.d(TAG, "Dummy picpal exists. Not adding");
							Logger.d(TAG, "setFriendsInvitationLayout()--");
							return isChanged;
						}
						// The dummy goes to index 0 because doesDummyPicpalExists and
						// isDummyViewPresent only look there.
						mImageList.add(0,new solmeraPicpal());
						isChanged = true;
					}
				}else{
					Logger.d(TAG, "Setting to hide invitation");
					if(mImageList.isEmpty()){
						Logger.d(TAG, "mImagelist is empty. cannot delete");
					}else{
						Logger.d(TAG, "Checking for dummy picpal");
						boolean lDummyPicpalExists = doesDummyPicpalExists();
						Logger.d(TAG, "lDummyPicpalExists: "+lDummyPicpalExists);
						if(!lDummyPicpalExists){
							Logger.d(TAG, "Dummy picpal exists. cannot delete");
							Logger.d(TAG, "setFriendsInvitationLayout()--");
							return isChanged;
						}
						// The dummy was just confirmed at index 0, so removing that index takes
						// out the dummy and no real picpal.
						mImageList.remove(0);
						Logger.d(TAG, "setFriendsInvitationLayout()--");
						isChanged = true;
					}
				}
			}
			return isChanged;
		}
	}
	
	/*****
	 * @return boolean - true if reached null view (dummy picpal)
	 * **/
	private boolean doesDummyPicpalExists(){
		// Only index 0 is checked, so any picpal with a null or empty ID at the top counts as the
		// dummy entry.
		boolean lFound = false;
		//check if first view is null view
		if(mImageList!=null && !mImageList.isEmpty()){
			solmeraPicpal aViewHolder = mImageList.get(0);
			String lID = aViewHolder.getmID();
			if((lID==null || lID.isEmpty())){
				lFound = true;
			}
		}
		return lFound;
	}
	
	/*****
	 * @return boolean - true if reached null view (dummy view)
	 * **/
	public boolean isDummyViewPresent(){
		Logger.d(TAG, "isDummyViewPresent()++");
		boolean lFound = false;
		//check if first view is null view
		if(mImageList!=null && !mImageList.isEmpty()){
			solmeraPicpal aViewHolder = mImageList.get(0);
			String lID = aViewHolder.getmID();
			if(lID==null||lID.isEmpty()){
				Logger.d(TAG, "Dummy view present");
				lFound = true;
			}else{
				Logger.d(TAG, "isDummyViewPresent()--");
			}
		}else{
			Logger.w(TAG, "mImageViewList is empty");
			Logger.d(TAG, "isDummyViewPresent()--");
		}
		return lFound;
	}
	
	public void AddContactsToList(ArrayList<solmeraFacebookContact> lContactsList) {
		Logger.d(TAG, "AddContactsToList()++");
		
		// A null pending list is not created here; nothing is added until it exists.
		if(iPendingContacts==null||lContactsList==null){
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}
		
		String lcurrentUserID = "";
		solmeraFacebookContact lContactToAdd = null;
		
		// Contacts already present by user ID are skipped, so duplicates in lContactsList are
		// added once. Each new contact goes to the front and is counted as pending, which reverses
		// the input order. Every stored contact must have a non-null user ID or equals throws.
		for (solmeraFacebookContact lContact : lContactsList) {
			lcurrentUserID = lContact.getUserID();

			boolean lMatchFound = false;
			lContactToAdd = lContact;
			for (solmeraFacebookContact contact : iPendingContacts) {
				if (contact.getUserID().equals(lcurrentUserID)) {
					Logger.d(TAG, "contact is already in the list. Not adding again.");
					lMatchFound = true;
					break;
				}
			}

			if (!lMatchFound) {
				Logger.d(TAG, "AddContactsToList: Adding user to pending contacts and hashmap " + lContactToAdd.getiDisplayName());
				iPendingContacts.add(0, lContactToAdd);	
				iPendingFriendsCount++;
			}
		}
		
		Logger.d(TAG, "AddContactsToList()--");
	}	
	
	/**
	 * Adds aContact to the pending list: "pending" contacts at the top, "none" contacts at the bottom.
	 * 
	 * */
	public void addContactsToList(solmeraFacebookContact aContact) {
		Logger.d(TAG, "AddContactsToList()++");
		
		if(aContact==null){
			Logger.e(TAG, "aContact is null. Return");
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}
		
		String lStatus = aContact.getUserStatus();
		if(lStatus==null){
			Logger.e(TAG, "lstatus is null. Return");
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}else{
			Logger.d(TAG, "lStatus: "+lStatus);
		}
		
		// On an empty list the contact is added whatever its status, but counted only when the
		// status is "pending" or "none". With a non-empty list any other status is neither added
		// nor counted.
		if(iPendingContacts.isEmpty()){
			iPendingContacts.add(aContact);
		}else if(lStatus.equals("pending")){
			// Add to top of list
			Logger.d(TAG, "Adding to top of Pending");
			iPendingContacts.add(0, aContact);
		}else if(lStatus.equals("none")){
			//add to bottom of the list
			Logger.d(TAG, "Adding to bottom of Pending");
			iPendingContacts.add(aContact);
		}
		
		if(lStatus.equals("pending")){
			Logger.d(TAG, "increaeing Pending count");
			increasePendingContactCount();
		}else if(lStatus.equals("none")){	
			Logger.d(TAG, "increasing FB friends count");
			increaseNonFriendsCount();
		}
		
		
		Logger.d(TAG, "AddContactsToList()--");
	}
	
	/*****
	 * @param aUserID
	 * @param aUserStatus - only logged
	 * ****/
	public void removeContactFromList(String aUserID,String aUserStatus){
		
		Logger.d(TAG, "AddContactsToList()++");
		
		if(iPendingContacts==null||iPendingContacts.isEmpty()||aUserID==null){
			Logger.e(TAG, "AddContactsToList(): contactlist or ID either null or empty");
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}
		
		Logger.d(TAG, "aUserID: "+aUserID+ " aUserStatus: "+aUserStatus);
		String lUserID = "", lUserStatus = "";
		solmeraFacebookContact lContactToDelete = null;
		int lUserCount = 0;
		
		Logger.d(TAG, "Removing user from pendinglist");
		for ( lUserCount=0; lUserCount<iPendingContacts.size(); lUserCount++) {
			lContactToDelete = iPendingContacts.get(lUserCount);
			if(lContactToDelete==null){
				continue;
			}
			lUserID = lContactToDelete.getUserID();
			lUserStatus = lContactToDelete.getUserStatus();
			Logger.d(TAG, "lUserID: "+lUserID+ " lUserStatus: "+lUserStatus);
			if(lContactToDelete.getUserID()!=null && lContactToDelete.getUserID().equals(aUserID)){
				Logger.d(TAG, "aUserID found in pending list deleting");
				iPendingContacts.remove(lUserCount);
				// Entries below index iPendingFriendsCount count as pending and the rest as
				// non-friends, so pending contacts must stay in the leading slots of
				// iPendingContacts. Only the first match is removed, and the break right after
				// remove keeps the loop from reading shifted indexes.
				if(lUserCount<iPendingFriendsCount){
					decreasePendingContactCount();
					break;
				}
				//NonFriends
				decreaseNonFriendsCount();
				break;
			}
		}
		
		Logger.d(TAG, "AddContactsToList()--");
	}
	
	/*****
	 * @param aUserID
	 * @return aContact - if exists it is returned else null
	 * ****/
	public solmeraFacebookContact doesUserPresentInList(String aUserID){
		Logger.d(TAG, "doesUserPresentInList()++");
		if(aUserID==null){
			Logger.e(TAG, "aUserID is null. Return");
			Logger.d(TAG, "doesUserPresentInList()--");
			return null;
		}
		Logger.d(TAG, "doesUserPresentInList: aUserID: "+aUserID);
		solmeraFacebookContact lContactToDelete = null;
		int lUserCount =0;
		
		Logger.d(TAG, "checking if user exists from pendinglist");
		for ( lUserCount=0; lUserCount<iPendingContacts.size(); lUserCount++) {
			lContactToDelete = iPendingContacts.get(lUserCount);
			// Returns the stored object itself, first match only. Unlike removeContactFromList,
			// null entries are not skipped here.
			if(lContactToDelete.getUserID()!=null && lContactToDelete.getUserID().equals(aUserID)){
				Logger.d(TAG, "aUserID found in pending list");
				return lContactToDelete;
			}
		}
		
		Logger.d(TAG, "doesUserPresentInList()--");
		return null;
	}
	
	/**
	 * Update the like count, comment count, time and last comment of the row for aPicpalID
	 * 
	 * @param aPicpalID
	 * @param aVisibleView
	 * */
	public void updateAllHolderData(String aPicpalID,View aVisibleView){
		Logger.d(TAG, "updateAllHolderData()++");
		if(aPicpalID==null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "updateAllHolderData()--");
			return;
		}
		if(aVisibleView==null){
			Logger.e(TAG, "VisibleView is null. Return");
			Logger.d(TAG, "updateAllHolderData()--");
			return;
		}
		ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
		// The picpal is looked up by the holder's iCollageID, not by aPicpalID, which is only
		// checked for null. The view's tag must be a ViewHolder.
		solmeraPicpal lPicpalToUpdate = getPicpal(lViewHolder.iCollageID);
		if(lPicpalToUpdate==null){
			Logger.e(TAG, "lPicpalToUpdate is null. Return");
			return;
		}
		Logger.d(TAG, "Updating whole data of Holder");
		long lLikeCount = lPicpalToUpdate.getiLikesCount() ;
		Logger.d(TAG, "Like count: "+lLikeCount);
		lViewHolder.iLikeCount.setText((lLikeCount)+"");
		
		long lCommentCount = lPicpalToUpdate.getiCommentCount() ;
		if(lCommentCount<=0){
			lViewHolder.iCommentContainer.setVisibility(View.GONE);
			lViewHolder.iViewAllComment.setVisibility(View.GONE);
		}else{
			// One comment shows "view comment", more than one "view all comments"; zero or a
			// negative count hides both views.
			if(lCommentCount==1){
				lViewHolder.iCommentContainer.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setText("view comment");
			}else{
				lViewHolder.iCommentContainer.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setText("view all comments");
			}
		}
		Logger.d(TAG, "Comment count: "+lCommentCount);
		lViewHolder.iCommentCount.setText((lCommentCount)+"");
		
		String commentList = lPicpalToUpdate.getiLastComments();
		// Conversations show the time of the last selfie update; other picpals show the received
		// date.
		String receivedTime = solmeraGenericUtils.getTimeDifference(lPicpalToUpdate.isOfTypeConvo()?lPicpalToUpdate.getLastSelfieUpdatedTimestamp():lPicpalToUpdate.getmDateReceived());
		lViewHolder.collageTime.setText(receivedTime);
		
		if(commentList!=null){
			Logger.d(TAG, "Comment list "+ commentList);
			JSONArray lCommentArray = null;
			JSONObject lCommentObject = null;
			try {
				// commentList must be a JSON array of objects with "iDisplayName" and "comment".
				// optString yields an empty string for a missing key. A parse error skips the rest
				// but keeps any visibility already set.
				lCommentArray = new JSONArray(commentList);
				int lCommentSize = lCommentArray.length();
				if(lCommentSize == 0){
					lViewHolder.iComment1Username.setVisibility(View.GONE);
					lViewHolder.iComment2Username.setVisibility(View.GONE);
				}else if(lCommentSize == 1){
					lViewHolder.iComment1Username.setVisibility(View.GONE);
					lViewHolder.iComment2Username.setVisibility(View.VISIBLE);
				}else{
					lViewHolder.iComment1Username.setVisibility(View.GONE);
					lViewHolder.iComment2Username.setVisibility(View.VISIBLE);
				}
				
				
				for (int i = 0; i < lCommentArray.length(); i++) {
					lCommentObject = lCommentArray.getJSONObject(i);
					
					String lUsername = lCommentObject.optString("iDisplayName");
					String lUserComment = lCommentObject.optString("comment");
					SpannableString lSpannableUsername = new SpannableString(lUsername+": ");
					lSpannableUsername.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lSpannableUsername.length(), 0);
					// Bold covers the whole "name: " prefix, while white stops two characters
					// early to leave out ": "; for "Ann: " (length 5) white spans 0 to 3.
					lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUsername.length()-2, 0);
					
					SpannableString lSpannableUserComment = new SpannableString(lUserComment);
					lSpannableUserComment.setSpan (new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserComment.length(), 0);
					lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserComment.length(), 0);
					
					// only the first comment is shown
					if(i==0){
						lViewHolder.iComment2Username.setVisibility(View.VISIBLE);
						lViewHolder.iComment2Username.setText(TextUtils.concat(lSpannableUsername,lSpannableUserComment));
					}
				}
				
			} catch (JSONException e) {
				Logger.e(TAG, "JSONException ");
				e.printStackTrace();
			}
		}
		Logger.d(TAG, "updateAllHolderData()--");
	}
	
	/*****
	 * 
	 * Hides the preview images layout of the row
	 * 
	 * @param aPicpalID - ID of picpal whose preview images are hidden
	 * @param aVisibleView - View from which tag data (view holder) can be derived
	 * 
	 * ****/
	public void removePreviewImages(String aPicpalID,View aVisibleView){
		Logger.d(TAG, "removePreviewImages()++");
		if(aPicpalID==null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "removePreviewImages()--");
			return;
		}
		if(aVisibleView==null){
			Logger.e(TAG, "VisibleView is null. Return");
			Logger.d(TAG, "removePreviewImages()--");
			return;
		}
		
		ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
		// aPicpalID is only checked for null; the row is taken from the view's tag.
		if(lViewHolder.iPreviewLayout!=null){
			lViewHolder.iPreviewLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show picpal for the given @param aPicpalID
	 * Currently only looks up and logs the position of the picpal
	 * @param aPicpalID
	 * **/
	public void showPicpal(String aPicpalID){
		Logger.d(TAG, "showPicpal()++");
		if(aPicpalID==null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "showPicpal()--");
			return;
		}
		Logger.d(TAG, "Showing Picpal for ID "+aPicpalID);
		int position = getPicpalPosition(aPicpalID);
		// getPicpalPosition returns -1 when no picpal has that ID.
		if(position==-1){
			Logger.e(TAG, "position is -1. Return");
			Logger.d(TAG, "showPicpal()--");
			return;
		}
		Logger.d(TAG, "Picpal found at position "+position);
		Logger.d(TAG, "showPicpal()--");
		return;
	}
	
	
	/*****
	 * 
	 * Utility method to request download of all preview images of aPicpal
	 * 
	 * ****/
	private void downloadAllPreviewImages(solmeraPicpal aPicpal){
		Logger.d(TAG, "downloadAllPreviewImages()++");
		String lPicpalUsersList ="";
		if(aPicpal==null||aPicpal.getmID()==null||aPicpal.getiUsersList()==null|| aPicpal.getiUsersList().isEmpty()){
			Logger.e(TAG, "anyone of the aPicpal value is null or empty. Return");
			Logger.d(TAG, "downloadAllPreviewImages()--");
			return;
		}
		String lPicpalID = aPicpal.getmID();
		// Current members are used only when the config flag is set and the picpal is not a
		// memories picpal; otherwise the full users list is used.
		if(solmeraConfig.getInstance().isConsiderCurrentUsers() && !aPicpal.isOfTypeMemories()){
			lPicpalUsersList = aPicpal.getCurrentMembersList();
		}else{
			lPicpalUsersList = aPicpal.getiUsersList();
		}
		Logger.d(TAG, "Logger.d(TAG, current Members: Downloading intermediate image for ID: "+lPicpalID+" for users list: "+lPicpalUsersList);
		
		ArrayList<String> lUserIDsList = solmeraHuddleUtils.getInvitedUserIDs(lPicpalUsersList);
		// The parsed user IDs only decide whether a download is requested; the engine receives
		// just the picpal ID.
		if(lUserIDsList==null || lUserIDsList.isEmpty()){
			Logger.e(TAG, "lPicpalUsersList is either null or empty. Return");
			return;
		}
		Logger.d(TAG, "lPicpalUsersList: "+lUserIDsList.toString());
		iPicpalEngine.downloadAllPreviewImages(lPicpalID);
		Logger.d(TAG, "downloadAllPreviewImages()--");
	}

}
