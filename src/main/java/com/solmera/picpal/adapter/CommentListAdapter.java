/*
 * Binds a list of comment objects to rows of a list view, reusing each row through a ViewHolder
 * kept as the row's tag. getView fills the name, text and relative time, and shows the delete
 * control only on the current user's comments. For the profile picture it uses a local file from
 * the engine, drawn with Picasso or Glide depending on config, or shows a default and posts a
 * download. The download callback clears progress tracking and draws only if the row still shows
 * the same image id. The other public methods add or remove comments and refresh rows already on
 * screen.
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

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraComment;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CommentListAdapter extends ArrayAdapter{

	 private static String TAG ="CommentListAdapter";
	 
	 Context iContext;
	 
     /**
      * The constructor points this at the same list it passes to the superclass, so rows come from
      * the caller's list and add/remove here change that list.
      */
     private List<solmeraComment> iComments = new ArrayList<solmeraComment>();
     private String iUserId;
     private solmeraPicpalEngine iPicpalEngine;
     // Comments whose profile image download is in progress, keyed by sender id
     private  HashMap<String,solmeraComment> iDownloadProgressHashmap; 

    /**
     * Shared map of contacts by user id, read from the application object; reload() fetches it
     * again.
     */
    private ConcurrentHashMap<String,solmeraFacebookContact> iContactsHashmap;
    /**
     * The signed-in user's profile, used to hide the invite button on that user's own comments.
     */
    private solmeraProfile iUserProfile;

     
 	// To allow click listener to call back activity
  	private View.OnClickListener iParentClickListener;

	/**
	 * Row children cached at inflate time plus the comment the row currently shows; the holder is
	 * also set as the tag of the profile image view so a late download callback can check what the
	 * row displays now.
	 */
	public class ViewHolder {
    	ImageView iCancel;
    	TextView userName;
        TextView comment;
        TextView time;
        ImageView userProfileImage;
        RelativeLayout mainLayout;
        public solmeraComment commentData;
        ImageView iInviteFriendButton;
     }

     /**
      * aEngine is dereferenced here for the user profile, so it must be non-null when the adapter
      * is built.
      */
     public CommentListAdapter(Context context,
             int textViewResourceId, View.OnClickListener aParentClickListener,
             ArrayList<solmeraComment> aAllComments,String aUserId, solmeraPicpalEngine aEngine)
     {
         super(context, textViewResourceId, aAllComments);
         iContext = context;
         this.iComments = aAllComments;
         iUserId = aUserId;
         iParentClickListener=aParentClickListener;
         iPicpalEngine=aEngine;
         iContactsHashmap=((PicpalApplication)context.getApplicationContext()).getFacebookContacts();
         iUserProfile = aEngine.getProfileUser(); 
         
         iDownloadProgressHashmap= new HashMap<String, solmeraComment>();
     }

    public int getCount()
    {
    	// A null list reports zero rows instead of failing.
    	return iComments==null?0:iComments.size();
    }

    public solmeraComment getItem(int position)
    {
    	return iComments.get(position);
    }
     
    /**
     * View related processing. {@inheritDoc}
     */
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder;
    	View v = convertView;
    	solmeraComment lCommentData = iComments.get(position);

		// Only a brand-new row is inflated and has its children looked up; a recycled row reuses
		// the holder from its tag.
		if(convertView == null)
		{
    		LayoutInflater vi = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	         // Inflate the view
    		 v = vi.inflate(R.layout.comment_item, parent, false);
    		 holder = new ViewHolder();
    		 holder.userName = (TextView) v.findViewById(R.id.comment_name);
        	 holder.comment = (TextView) v.findViewById(R.id.comment_text);
        	 holder.time = (TextView) v.findViewById(R.id.comment_time);
        	 holder.userProfileImage = (ImageView) v.findViewById(R.id.commenter_profile_image);
        	 holder.iInviteFriendButton = (ImageView) v.findViewById(R.id.add_button);
        	 holder.iCancel = (ImageView) v.findViewById(R.id.button_delete_comment);
        	 holder.iCancel.setOnClickListener(iParentClickListener);
        	 // Lets downloadImage's callback reach this holder, and through it the comment now
        	 // bound, from the image view alone.
        	 holder.userProfileImage.setTag(holder);
        	 v.setTag(holder);
		}else{
			holder=(ViewHolder) v.getTag();
		}
		
        
        // A recycled row may still have a Picasso load pending for its previous comment;
        // cancelling it stops that old picture from landing on this row.
        if(solmeraConfig.getInstance().isPicassoEnabled()) {
        	Picasso.with(iContext).cancelRequest(holder.userProfileImage);
        }
        holder.commentData=lCommentData;
        
        
        holder.userName.setText(lCommentData.getiDisplayName());
        holder.comment.setText(lCommentData.commentText());
        holder.time.setText(solmeraGenericUtils.getTimeDifference(lCommentData.timeStamp()));
        // The row position is stored under the delete button's id so the parent listener can tell
        // which comment was tapped, e.g. 3 for the fourth row.
        holder.iCancel.setTag(R.id.button_delete_comment, position);
        // Rows are recycled, so visibility is set both ways each time; otherwise a hidden button
        // would stay hidden on the user's own comment.
        if(!lCommentData.senderId().equals(iUserId)){
        	holder.iCancel.setVisibility(View.GONE);
        }
        else {
        	holder.iCancel.setVisibility(View.VISIBLE);
        	holder.iCancel.setOnClickListener(iParentClickListener);
        }
		String lImageID=lCommentData.getiProfileImageId();
		final ViewHolder lHolder = holder;
		final solmeraComment lCommentDataNew = lCommentData;
		Logger.d(TAG, "profile Image Id" +lImageID );
        Logger.d(TAG,"Contact imageID to download is "+lCommentData.getiProfileImageId());
	    // A null, empty or literal "null" image id all mean the sender has no picture.
	    if(lCommentData.getiProfileImageId()==null ||lCommentData.getiProfileImageId().isEmpty() || lCommentData.getiProfileImageId().equals("null")) {
	    	holder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
	    } else {
	    	if(iPicpalEngine!=null) {
	            // Returns a local path when the image is already stored, or null when it still has
	            // to be fetched.
	            String lFilePath=iPicpalEngine.doesProfileImageExist(lCommentData.getiProfileImageId());
	            if(lFilePath==null) {
	            	//need to download image.
	            	lHolder.userProfileImage.setImageResource(R.drawable.default_profile_pic);
	            	// The default picture is shown at once and the download is posted to the
	            	// view's queue, so it starts after getView returns; the holder and comment are
	            	// captured as final locals for the runnable.
	            	lHolder.userProfileImage.post(new Runnable() {
			            @Override
			            public void run() {
			            		downloadImage(lCommentDataNew,lHolder.userProfileImage);
			            }
			        });
	            }
	            else {
	            	if(solmeraConfig.getInstance().isPicassoEnabled()) {
	    				// Draws a 40 by 40 circular thumbnail from the stored file.
	    				solmeraImageUtils.displayPicassoCircularThumbnail(iContext,lFilePath, 40, 40, lHolder.userProfileImage);
	    			} else {
	    				solmeraImageUtils.displayGlideCircularThumbnail(iContext, lFilePath, 40, 40, lHolder.userProfileImage);
	    			}
	            }
	        }
        }
		
		// The invite button is hidden when the sender is a known contact whose status is not
		// "none", and shown when the sender is unknown or has status "none". For example, a
		// contact with status "none" shows the button. The user's own comments then hide it in
		// every case.
		if(lCommentData.senderId()!=null) {
			solmeraFacebookContact c = iContactsHashmap.get(lCommentData.senderId());
        	//if contact present set  
        	if(c!=null &&(!c.getUserStatus().equals("none"))) {
        		holder.iInviteFriendButton.setVisibility(View.GONE);

        	} else {
        		holder.iInviteFriendButton.setVisibility(View.VISIBLE);
        	}
        	
        	if(lCommentData.senderId().equals(iUserProfile.getmUserID())) {
        		holder.iInviteFriendButton.setVisibility(View.GONE);
        	}
		}
		return v;
    }
    
       /**
        * Marks the comment as downloading and records it by sender id, so a second comment from
        * the same sender replaces the first in the map. The engine's callback clears that flag,
        * drops the entry, and on success draws the saved file if the row still matches.
        */
       private void downloadImage(final solmeraComment aComment, final ImageView aUserImageView) {
       		if(aComment!=null && iPicpalEngine!=null) {
           		aComment.setIsImageDownloadInProgress(true);
           		iDownloadProgressHashmap.put(aComment.senderId(), aComment);
       			iPicpalEngine.getProfileImagePath(aComment.senderId(), aComment.getiProfileImageId(),
       					new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {

							@Override
							public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
								// The flag is cleared whether the download succeeded or failed, so
								// the comment is never left marked in progress.
								if(aUserID!=null) {
				        			solmeraComment c = iDownloadProgressHashmap.get(aUserID);
				        			if(c!=null)
				        				c.setIsImageDownloadInProgress(false);
				        			iDownloadProgressHashmap.remove(aUserID);
				        		}
								if(aError!=null) {
									Logger.d(TAG, "Error download image "+ aError);
								}

								else {
									if(aSavedPath==null) {
										Logger.e(TAG, "saved path is null");
									} else {
										//Need to check if this is still the image being displayed
										ViewHolder lTag = (ViewHolder) aUserImageView.getTag();
										if(solmeraConfig.getInstance().isPicassoEnabled()) {
											// By now the image view may have been recycled for
											// another comment; drawing only when that comment has
											// the same image id keeps the wrong picture off the
											// row.
											if(aComment.getiProfileImageId().equals(lTag.commentData.getiProfileImageId())){
												solmeraImageUtils.displayPicassoCircularThumbnail(iContext,aSavedPath, 40, 40, aUserImageView);
											}
										}
										else {
											if(aComment.getiProfileImageId().equals(lTag.commentData.getiProfileImageId()))
												solmeraImageUtils.displayGlideCircularThumbnail(iContext, aSavedPath, 40, 40, aUserImageView);
										}
									}
								}
							}
						});
       		}
       }
       
       /**
        * Comments are appended at the end. A null comment, a duplicate comment id, or a null or
        * empty id (which isCollagePresent reports as present) are skipped without notifying the
        * list.
        */
       public void addComment(solmeraComment aComment) {
     	  Logger.d(TAG, "addComment ++");
     	  if(aComment==null)
     		  	Logger.e(TAG,"aComment is null");
     	  else if(isCollagePresent(aComment.commentId()))
     		  	Logger.d(TAG, "Collage present. Not adding");
     	  else {
     		 iComments.add(aComment);
     		 notifyDataSetChanged();
    	  	    Logger.d(TAG, "addComment --");
     	  }
       }
       
       /**
        * Linear scan by comment id; a null or empty id returns true so callers treat it as already
        * present.
        */
       public boolean isCollagePresent(String aCommentID) {
      	  Logger.d(TAG,"isCollagePresent ++");
      	  if(aCommentID==null || aCommentID.isEmpty()) {
      		  Logger.e(TAG, "ID is null. Return");
      		  Logger.d(TAG,"isCollagePresent --");
      		  return true;
      	  }
      	  Logger.d(TAG, "Searching for comments with ID "+aCommentID);
      	  Iterator<solmeraComment> it = iComments.iterator();
      	  solmeraComment lComments;
      	  String lCommentID = null;
      	  while(it.hasNext()) {
      		  lComments = it.next();
      		  lCommentID = lComments.commentId();
      		  if(lCommentID!=null && lCommentID.equals(aCommentID)) {
      			Logger.d(TAG, "Comment present");
      			return true;
      		  }
      	  }
      	  Logger.d(TAG,"isCollagePresent --");
      	  return false;
        }
       
       /**
        * Removes the first comment whose timestamp equals the argument and refreshes the list; 0
        * is treated as no value and nothing happens. An exception from the removal is printed, not
        * thrown.
        */
       public void removeComment(long aCommentTimeStamp) {
       	Logger.d(TAG,"removeComment() ++ ");
       	if(aCommentTimeStamp ==0) {
       		Logger.e(TAG, "ID is null. Return");
       	} else {
       		int lCommentPosition = getCommentPosition(aCommentTimeStamp);
       		if(lCommentPosition == -1) {
       			Logger.e(TAG,"position is -1");
       		} else {
       			try {
       				iComments.remove(lCommentPosition);
       				notifyDataSetChanged();
       			} catch (Exception ex) {
       				ex.printStackTrace();
       			}
       			Logger.d(TAG,"removeComment() -- ");
       		}
       	}
       }
       
       /**
        * Returns the index of the first comment with an equal timestamp, or -1 for 0 or no match.
        * An empty list only logs a warning and then falls through to -1.
        */
       public int getCommentPosition(long aCommentTimestamp) {
       	Logger.d(TAG, "getCommentPosition() ++ ");
       	if(aCommentTimestamp==0) {
       		Logger.e(TAG, "ID is null. Return");
       		return -1;
       	}

       	if(iComments.isEmpty()) {
       		Logger.w(TAG, "List is empty. Return");
       	}

       	for(int lCommentPosition=0;lCommentPosition<iComments.size();lCommentPosition++) {
       		solmeraComment lComment = iComments.get(lCommentPosition);
       		long lCommentTimestamp = lComment.timeStamp();
       		if(lCommentTimestamp == aCommentTimestamp) {
       			Logger.e(TAG, "comment found at position "+lCommentPosition);
       			return lCommentPosition;
       		}
       	}
       	Logger.d(TAG, "Comments not found");
       	Logger.d(TAG, "getCommentPosition() -- ");
       	return -1;
       }
       
       /**
        * For each row that shows a comment from aUserData's user, copies the new status into the
        * shared contact entry and sets the invite button. A sender not in the contact map only has
        * the profile image made visible.
        */
       public void updateViews(ArrayList<View> aUsersListView, solmeraFacebookContact aUserData) {
           Logger.d(TAG, "updateViews()++");
           if(aUsersListView==null|| aUserData==null|aUsersListView.isEmpty()) {
           	Logger.e(TAG, "aUserList is either null or empty. Return");
           	return;
           }
          
           for(View lView :aUsersListView) {
           	ViewHolder lHolder=(ViewHolder) lView.getTag();
           	if(lHolder==null) {
           		continue;
           	}
           	
           	if(!lHolder.commentData.senderId().equals(aUserData.getUserID())) {
           		Logger.e(TAG, "ID not matching. Continue");
           		continue;
           	}
           	
           	
           	//check hashmap
           	solmeraFacebookContact c = iContactsHashmap.get(aUserData.getUserID());
           	//if contact present set 
           	if(c==null) {
               	Logger.e(TAG,"lStatus is either empty or null");
               	lHolder.userProfileImage.setVisibility(View.VISIBLE);
               	continue;
            }
           	// Writing into the map's object means later getView calls see the new status too.
           	c.setUserStatus(aUserData.getUserStatus());
        	if(c.getUserStatus().equals("none")) {
        		lHolder.iInviteFriendButton.setVisibility(View.VISIBLE);
        	} else {
        		lHolder.iInviteFriendButton.setVisibility(View.GONE);
        		}
        	Logger.d(TAG, "updateViews()--");
           }
       }
       
       /**
        * Only swaps in the application's current contact map; rows drawn earlier keep their old
        * invite state until they are bound again.
        */
       public void reload() {
    	   Logger.d(TAG, "reload()++");
    	   iContactsHashmap=((PicpalApplication)iContext.getApplicationContext()).getFacebookContacts();
    	  
    	   Logger.d(TAG, "reload()--");
       }
       
       /**
        * Rewrites just the relative time text on rows already on screen, using each holder's bound
        * comment, without rebinding the rest of the row.
        */
       public void updateViews(ArrayList<View> aUsersListView) {
           Logger.d(TAG, "updateViews()++");
           if(aUsersListView==null||aUsersListView.isEmpty()) {
           	Logger.e(TAG, "aUserList is either null or empty. Return");
           	return;
           }
          
           for(View lView :aUsersListView) {
           	ViewHolder lHolder=(ViewHolder) lView.getTag();
           	if(lHolder==null) {
           		continue;
           	}
           		
        	solmeraComment lComment = lHolder.commentData;
        	if(lComment==null)
        		continue;
        	lHolder.time.setText(solmeraGenericUtils.getTimeDifference(lComment.timeStamp()));
    Logger.d(TAG, "updateViews()--");
           }
       }
       
       /**
        * Clears the progress flag on each tracked comment and empties the map; downloads keep
        * running, and a later callback finds no entry but still draws its image if the row
        * matches.
        */
       public void disableImageDownloadProgress() {
       	Logger.d(TAG, "disableImageDownloadProgress()++");
       	if(iDownloadProgressHashmap==null || iDownloadProgressHashmap.isEmpty()) {
       			Logger.e(TAG,"iDownloadProgressHashmap is either null or empty");
       			Logger.d(TAG, "disableImageDownloadProgress()--");
       			return;
       	}
       	Collection<solmeraComment> c = iDownloadProgressHashmap.values();
       	for(solmeraComment lComment: c) {
       		lComment.setIsImageDownloadInProgress(false);
       	}
       	iDownloadProgressHashmap.clear();
       	Logger.d(TAG, "disableImageDownloadProgress()--");
       }
       
 
}
