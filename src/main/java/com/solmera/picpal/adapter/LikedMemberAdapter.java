/*
 * Shows the people who liked an item, each row with a name, a profile thumbnail and a name color
 * that depends on status. getView uses the engine's local copy of a profile image when there is
 * one. Otherwise it shows a default picture and starts a download, whose callback draws the image
 * only if the row is still bound to the same image ID. A map keyed by user ID tracks downloads in
 * progress so their flags can be cleared by the callback or all at once. updateViews refreshes one
 * visible row when a contact's data changes.
 */
package com.solmera.picpal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LikedMemberAdapter extends ArrayAdapter {

	private static String TAG = "LikedMemberAdapter";
    private List<solmeraFacebookContact> iContacts = new ArrayList<solmeraFacebookContact>();
    private solmeraPicpalEngine iSolmeraPicpalEngine;
    /**
     * Profile read from the engine once at construction; its user ID keeps the user's own row from
     * being tinted.
     */
    private solmeraProfile iUserProfile ;
    /**
     * Contacts whose download has started, keyed by user ID; an entry leaves when its callback
     * runs or when all entries are cleared.
     */
    private HashMap<String, solmeraFacebookContact> iDownladProgressHashmap;
    Context iContext;
    

    /**
     * The engine must not be null, because its profile is read here at once.
     */
    public LikedMemberAdapter(Context aContext, int liker_list_item, ArrayList<solmeraFacebookContact> aListOfLikers, solmeraPicpalEngine aEngine) {
        super(aContext , liker_list_item, aListOfLikers);
        iContext = aContext;
        this.iContacts = aListOfLikers;
        this.iSolmeraPicpalEngine = aEngine;
        iUserProfile = aEngine.getProfileUser();
        iDownladProgressHashmap = new HashMap<String, solmeraFacebookContact>();
    }

    @Override
    public int getCount() {
        return iContacts == null ? 0 : iContacts.size();
    }

	public class ViewHolder {
		TextView userName;
		ImageView userProfileImage, iInviteFriendImage;
		public solmeraFacebookContact contactData;
		RelativeLayout mainLayout;
	}
	
    @Override
    public solmeraFacebookContact getItem(int position) {
        return this.iContacts.get(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View lView = convertView;
        ViewHolder holder;
        final solmeraFacebookContact lFacebookContact = iContacts.get(position);
        if (lView == null) {
            LayoutInflater lInflator = (LayoutInflater) iContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lView = lInflator.inflate(R.layout.liker_list_item, parent, false);
            holder = new ViewHolder();
            holder.userName = (TextView) lView.findViewById(R.id.liker_name);
            holder.userProfileImage = (ImageView) lView.findViewById(R.id.liker_profile_image);
            holder.iInviteFriendImage = (ImageView)lView.findViewById(R.id.add_button);
            lView.setTag(holder);
            // The holder is also stored on the image view under its own key, so a finished
            // download can check which contact the view shows now.
            holder.userProfileImage.setTag(R.id.liker_profile_image, holder);
        } else {
            holder = (ViewHolder) lView.getTag();
        }
        
        // Cancels any Picasso load still pending for this recycled image view, so a picture for an
        // earlier row cannot arrive after rebinding.
        Picasso.with(iContext).cancelRequest(holder.userProfileImage);        
        holder.contactData = lFacebookContact;
        holder.userName.setText(lFacebookContact.getiDisplayName());
        // A status of "none" tints the name unless the contact is the current user; the invite
        // button is hidden in both branches.
        if (lFacebookContact.getUserStatus().equals("none") && !lFacebookContact.getUserID().equals(iUserProfile.getmUserID())) {
    		holder.iInviteFriendImage.setVisibility(View.GONE);
        	holder.userName.setTextColor(iContext.getResources().getColor(R.color.tooltips_backgournd_color));
        } else {
        	holder.iInviteFriendImage.setVisibility(View.GONE);
        	holder.userName.setTextColor(iContext.getResources().getColor(android.R.color.black));
        }
        
        // An image ID that is null, empty or the text "null" gets the default picture; otherwise
        // the engine is asked for a local file.
        Logger.d(TAG,"Contact imageID to download is "+ lFacebookContact.getUserImageID());
        
        // Downloading the Profile Image
        if (lFacebookContact.getUserImageID() == null
                || (lFacebookContact.getUserImageID()!= null && lFacebookContact.getUserImageID().isEmpty())
                || (lFacebookContact.getUserImageID()!=null && lFacebookContact.getUserImageID().equals("null"))) {
            holder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
        }else if(this.iSolmeraPicpalEngine != null){
            // A null path means there is no local copy. The default picture shows now, and the
            // download is posted to the view's queue to start after this bind returns.
            String lFilePath = this.iSolmeraPicpalEngine.doesProfileImageExist(lFacebookContact.getUserImageID());
            final ViewHolder lHolder = holder;
            if (lFilePath == null) {
            	lHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
            		lHolder.userProfileImage.post(new Runnable() { 
						
						@Override 
                        public void run() {
                            downloadImage(lFacebookContact, lHolder.userProfileImage);
                        }
					});
            }else{
                // The config chooses Picasso or Glide; either one draws a 40 by 40 circular
                // thumbnail from the local file.
                if(solmeraConfig.getInstance().isPicassoEnabled()){
                    solmeraImageUtils.displayPicassoCircularThumbnail(iContext, lFilePath, 40, 40, lHolder.userProfileImage);
                }else{
                    solmeraImageUtils.displayGlideCircularThumbnail(iContext, lFilePath, 40, 40, lHolder.userProfileImage);
                }
            }
        }
        return lView;

    }
    
    /**
     * Marks the contact in progress and records it by user ID before asking the engine for the
     * image path; it does nothing without a contact or an engine.
     */
    private void downloadImage(final solmeraFacebookContact aContact, final ImageView aUserImageView){
        if(aContact != null && iSolmeraPicpalEngine != null){
            aContact.setDownloadInProgress(true);
            this.iDownladProgressHashmap.put(aContact.getUserID(),aContact);
            
            this.iSolmeraPicpalEngine.getProfileImagePath(aContact.getUserID(), aContact.getUserImageID(), new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {
                @Override
                public void onProfileImageDownloadComplete(final String aError, final String aUserID, final String aSavedPath) {
                    // The progress flag is cleared through the map, so once
                    // disableImageDownloadProgress has emptied the map this callback leaves the
                    // flag alone.
                    if (aUserID != null) {
						solmeraFacebookContact lContact = iDownladProgressHashmap.get(aUserID);
						if (lContact != null) {
							lContact.setDownloadInProgress(false);
							iDownladProgressHashmap.remove(aUserID);
						}
					}
                    if(aError != null){
                        Logger.d(TAG,"Error download image "+ aError);
                    }else{
                        if(aSavedPath == null){
                            Logger.e(TAG,"saved path is null");
                        }else{
                            // The view may have been rebound during the download: if a view that
                            // asked for contact A now shows contact B with a different image ID,
                            // A's picture is not drawn.
                            final ViewHolder lTag = (ViewHolder) aUserImageView.getTag(R.id.liker_profile_image);

                            if ((lTag != null) && (lTag.contactData != null) && (aContact.getUserImageID().equals(lTag.contactData.getUserImageID()))) {
                                if(solmeraConfig.getInstance().isPicassoEnabled()){
                                    solmeraImageUtils.displayPicassoCircularThumbnail(iContext, aSavedPath, 40, 40, aUserImageView);
                                }else{
                                    solmeraImageUtils.displayGlideCircularThumbnail(iContext, aSavedPath, 40, 40, aUserImageView);
                                }
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Refreshes one row's name and name color from an updated contact, but only when the row's
     * holder is bound to the same user ID. A null or empty status skips the color change and makes
     * the image view visible.
     */
    public void updateViews(View aUsersView, solmeraFacebookContact aContact) {
    	Logger.d(TAG, "updateViews()++");
    	if (aUsersView != null && aContact != null) {
        	final ViewHolder lHolder = (ViewHolder) aUsersView.getTag();
		    if(lHolder != null) {
		    	if (!lHolder.contactData.getUserID().equals(aContact.getUserID())) {
		    		Logger.e(TAG, "ID not matching. Continue");
		    	} else {
		    		lHolder.contactData = aContact;
		    		lHolder.userName.setText(aContact.getNameToDisplay());
		    		String lStatus = aContact.getUserStatus();
		            if (lStatus != null && !lStatus.isEmpty()) {
		            	Logger.d(TAG, "lStatus : " + lStatus);
		            	if (lStatus.equals("none")) {
	                        lHolder.userName.setTextColor(iContext.getResources().getColor(R.color.tooltips_backgournd_color));
	                    } else {
	                        lHolder.userName.setTextColor(iContext.getResources().getColor(android.R.color.black));
	                    }
		            	
		            	Logger.d(TAG, "updateViews()--");
		            } else {
		            	Logger.e(TAG, "lStatus is either empty or null");
		            	lHolder.userProfileImage.setVisibility(View.VISIBLE);
		            }
		    	}	    		
		    }
    	} else {
    		Logger.e(TAG, "aUserList is either null or empty. Return");
    	}
    }
    
    /**
     * Resets the in-progress flag on every tracked contact and empties the map, so callbacks still
     * pending no longer change those flags.
     */
    public void disableImageDownloadProgress() {
    	Logger.d(TAG, "disableImageDownloadProgress()++");
    	if (iDownladProgressHashmap != null && !iDownladProgressHashmap.isEmpty()) {
    		for (solmeraFacebookContact contact : iDownladProgressHashmap.values()) {
    			contact.setDownloadInProgress(false);
    		}
    		iDownladProgressHashmap.clear();
    		Logger.d(TAG, "disableImageDownloadProgress()--");
    	} else {
    		Logger.e(TAG, "iDownloadProgressHashmap is either null or empty");
    		Logger.d(TAG, "disableImageDownloadProgress()--");
    	}
    }
    
}
