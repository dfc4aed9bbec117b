/*
 * Renders notification rows and prunes the notification list. getView binds each row's message,
 * status and a time label: time left until the room lock epoch while the room is live, otherwise
 * time since the notification was received, with styling chosen by category. The holder keeps the
 * bound notification so updateViews can later recompute just the time labels of given rows using
 * the same isPicpalOver rule. deleteAllCommentAndLikeNotifications removes entries from the list
 * and, for some categories, from stored notifications, then refreshes once. pendingInvitation
 * builds a two-button dialog that declines or accepts a friend request.
 */
package com.solmera.picpal.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import java.util.ArrayList;

public class NotificationListAdapter extends ArrayAdapter<solmeraNotify> implements View.OnClickListener {
    private static String TAG = "NotificationListAdapter";
    
    private Context mContext;
    /**
     * Backing list read by getCount and getView. setNewList replaces this reference, not the list
     * given to the ArrayAdapter superclass.
     */
    ArrayList<solmeraNotify> mNotificationList;
    private boolean mUseList = true;
    /**
     * Lets anonymous listeners reach the adapter, where this would mean the listener itself. Its
     * simple class name feeds the analytics event text.
     */
    NotificationListAdapter myThis = this;

    /**
     * Overwritten with the message of whichever row was bound last.
     */
    String message;
    
	/**
	 * Kept so that a dialog still showing can be dismissed before a new one is built.
	 */
	Dialog iPendingConfirmationDialog = null;

    private solmeraPicpalEngine iSolmeraPicpalEngine;

    public NotificationListAdapter(Context context, ArrayList<solmeraNotify> notificationItemsList) {
        super(context, R.layout.notification_list_item, notificationItemsList);
        this.mContext = context;
        mNotificationList = notificationItemsList;
    }

    @Override
    public void onClick(View v) {

    }
    
	@Override
	public int getCount() {
		return mNotificationList == null ? 0 : mNotificationList.size();
	}

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position
        View view = convertView;
        final solmeraNotify item = mNotificationList.get(position);

        final ViewHolder holder;
        if (view == null) {
        	LayoutInflater infiFlater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Inflated against the parent for its layout parameters but not attached, since the
        	// list attaches the returned view itself.
        	view = infiFlater.inflate(R.layout.notification_list_item, parent, false);
            holder = new ViewHolder();

            holder.notificationMessage = (TextView) view.findViewById(R.id.label);
            holder.notificationMain = (RelativeLayout) view.findViewById(R.id.notification_main);
            holder.mTime = (TextView) view.findViewById(R.id.current_time);
            holder.mStatus = (TextView) view.findViewById(R.id.status_text);

            // The holder is tagged on both the root and the inner layout, so it can be recovered
            // from either view.
            holder.notificationMain.setTag(holder);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        message = item.getmNotificationMessage();

        //Set text to the notification
        if (message == null) {
            // A null message shows a fixed placeholder.
            holder.notificationMessage.setText("NO Messages");
        } else {
            holder.notificationMessage.setText(message);
        }

        // Check if picpal is over or not
        Boolean lIsPicpalOver = false;
        // The lock epoch is in seconds, since isPicpalOver compares it with the current time
        // divided by 1000.
        long lRoomLockEpoc = item.getmRoomLockEpoch();

	    // Check if the feed is still going or not.
	    String lDisplayString = null;
	    // Live rooms count down to the lock. Ended rooms, or a lock of 0, show the age of the
	    // notification instead.
	    if(isPicpalOver(lRoomLockEpoc)) {
	        long dateReceived = item.getmDateReceived();
	
	        String receivedTime = solmeraGenericUtils.getTimeDifference(dateReceived);
	        lDisplayString = receivedTime;
	        lIsPicpalOver = true;
	    } else {
	        lDisplayString = solmeraGenericUtils.getTimeLeft(lRoomLockEpoc);
	    }
	
	    // Remembered so updateViews can recompute this row's time without knowing its position.
	    holder.iNotification = item;
	
	    holder.mTime.setText(lDisplayString);
    	
	    String status = item.getmNotificationStatus();
        holder.mStatus.setText(status);

	    String category = item.getCategory();
        // Any non-null category other than Picpal gets read/unread styling with the status hidden.
        // A null category falls through to the Picpal styling.
        if(category != null && !category.equals("Picpal")) {
            holder.mStatus.setVisibility(View.INVISIBLE);
            // Typefaces are set in both branches because a recycled row keeps the previous row's
            // typeface.
            if(!item.isShown()) {
                holder.notificationMessage.setTypeface(null, Typeface.BOLD);
                holder.mTime.setTypeface(null, Typeface.BOLD);
            } else {
                holder.notificationMessage.setTypeface(Typeface.SANS_SERIF);
                holder.mTime.setTypeface(Typeface.DEFAULT);
            }
        } else {

            if(lIsPicpalOver) {
                String lString = holder.notificationMessage.getText().toString();

                // An ended room's message loses its leading five-character Join prefix, so Join
                // Beach Party reads Beach Party. The text checked is the message just bound.
                if(lString.startsWith("Join ")) {
                    lString = lString.substring(5);
                    holder.notificationMessage.setText(lString);
                }
            }

            // Picpal rows are always bold and show the status text, whether or not they were seen.
            holder.notificationMessage.setTypeface(null, Typeface.BOLD);
            holder.mStatus.setVisibility(View.VISIBLE);
            holder.mStatus.setTypeface(null, Typeface.BOLD);
            holder.mTime.setTypeface(null, Typeface.BOLD);


        }

        return view;
    }
    
/*
 * Method to check if the feed has expired or not
 */
private boolean isPicpalOver(long aRoomLockEpoc) {
	// A lock epoch of 0 counts as over
	boolean lIsPicpalOver = true;

	// Both epochs are in seconds, and the room is live only while time remains. A lock of 1000 at
	// time 900 leaves 100, so the room is live; at time 1000 the difference is 0 and the room
	// counts as over.
	if(aRoomLockEpoc != 0) {
		long lCurrentTime = System.currentTimeMillis() / 1000;
		long lTimeDifference = aRoomLockEpoc - lCurrentTime;

		// TimeDifference tells how much time is left. If the time left is positive, it implies that room is still not dead

		if(lTimeDifference > 0) {
			lIsPicpalOver = false;
		}
	}

	return lIsPicpalOver;
}

	/**
	 * Only the time label is recomputed, using the same rule as getView; message styling and Join
	 * stripping are left as bound. Views without a holder tag, or whose holder has no
	 * notification, are skipped.
	 */
	public void updateViews(ArrayList<View> aUsersListView) {
		Logger.d(TAG, "updateViews()++");
		
		if(aUsersListView == null || aUsersListView.isEmpty()) {
			Logger.e(TAG, "aUserList is either null or empty. Return");
			return;
		}
		
		for (View lView : aUsersListView) {
			ViewHolder lHolder = (ViewHolder) lView.getTag();
			if(lHolder != null) {
				solmeraNotify lNotification = lHolder.iNotification;
				
				if(lNotification == null) {
					continue;
				}
				
				// Check if the feed is still going or not.
				String lDisplayString = null;
				
				if(isPicpalOver(lNotification.getmRoomLockEpoch())) {
					long dateReceived = lNotification.getmDateReceived();
					
					String receivedTime = solmeraGenericUtils.getTimeDifference(dateReceived);
					lDisplayString = receivedTime;
				} else {
					lDisplayString = solmeraGenericUtils.getTimeLeft(lNotification.getmRoomLockEpoch());
				}
				
				lHolder.mTime.setText(lDisplayString);

				// Logged once per refreshed row, inside the loop.
				Logger.d(TAG, "updateViews()--");
			}
		}
	}
	
	/**
	 * Builds the dialog from the delete-account layout and relabels its two buttons:
	 * login_alert_change becomes the decline action and login_alert_yes the accept action. A null
	 * user ID stops before any dialog is made, and a dialog already showing is dismissed first.
	 */
	private void pendingInvitation(String aUserDisplayName, final String aUserID) {

		        Logger.d(TAG, "deleteInvitation called");
		        
		        if(aUserID == null) {
		        	Logger.e(TAG, "aUserID is null. Returning");
		        	return;
		        }
		        
		        Logger.d(TAG, "aUserID is " +aUserID);
		        
		        if(iPendingConfirmationDialog != null && iPendingConfirmationDialog.isShowing()) {
		        	Logger.w(TAG, "iDeleteFriendConfirmationDialog is not null");
		        	iPendingConfirmationDialog.dismiss();
		        }

	            TextView acceptButton;
	            
		        iPendingConfirmationDialog = new Dialog(mContext);
		        iPendingConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        iPendingConfirmationDialog.setContentView(R.layout.delete_account_dialog);
		        TextView mDialogUserHeader = (TextView)iPendingConfirmationDialog.findViewById(R.id.delete_account_title);
				mDialogUserHeader.setText(R.string.pending);

				TextView contentText = (TextView) iPendingConfirmationDialog.findViewById(R.id.invite_all_friends_body);

				if(aUserDisplayName != null) {
					Logger.d(TAG, "UserDisplay name is available");
					// Without a display name, the body keeps the layout's own text.
					contentText.setText(mContext.getResources().getString(R.string.pending_body) + " " + aUserDisplayName);
				}

				acceptButton = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_change);
	            acceptButton.setText(R.string.decline);
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes before the network check, so with no connection only a
						// toast remains.
						iPendingConfirmationDialog.cancel();
				        
				        if(solmeraNetworkUtils.checkInternetConnection(mContext)) {

				            Logger.d(TAG, "Clicked Yes. Sending invitation to server");

							solmeraHTTPUtils deleteHttpUtil = new solmeraHTTPUtils(mContext);
							deleteHttpUtil.registerForListener(new solmeraHTTPUtils.onServerResponse() {
								@Override
								public void onResponse(String aError,
													   String aResponse) {
									// Only a null error with a non-null response counts as
									// success. Then the contact's stored status and the in-memory
									// copy in the application's contacts map are both set to none.
									if(aError == null) {
										Logger.d(TAG, "aError is null. Sent succesfully");

										if(aResponse != null) {
											Logger.d(TAG, "aResponse is " +aResponse);

											// Update the database
											Logger.d(TAG, "updating database");
											solmeraFacebookContact.updateUserStatus(aUserID, "none");

											if(aUserID != null) {
												Logger.d(TAG, "Updating in application level about user status");
												solmeraFacebookContact lApplicationLevelUser = ((PicpalApplication) ((PicpalApplication)mContext.getApplicationContext())).getFacebookContacts().get(aUserID);
												
												if(lApplicationLevelUser != null) {
													Logger.d(TAG, "lApplicationUserLevel is not null. updating status");
													lApplicationLevelUser.setUserStatus("none");
												}
											}
									    }
									}
								}
							});
							// Sends the user ID under the key friend_id to the delete-friend URL.
							// The toast below shows as soon as the request starts, not when it
							// completes.
							deleteHttpUtil.setData(2, FeedConfig.getInviteFacebookDeleteFriendUrl(), "friend_id", aUserID);
							deleteHttpUtil.sendInfoToServer();

				            Toast.makeText(mContext, "Declining invitation", Toast.LENGTH_SHORT).show();
				        } else {
				            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
				        }

				    }
				});

				acceptButton = (TextView) iPendingConfirmationDialog.findViewById(R.id.login_alert_yes);
				acceptButton.setText("ACCEPT");
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iPendingConfirmationDialog.cancel();
				        
				        if(solmeraNetworkUtils.checkInternetConnection(mContext)) {

				            Logger.d(TAG, "Clicked Yes. Sending invitation to server");

				            // Analytics events are recorded before the request is sent, whatever
				            // its outcome.
				            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Friend Request Sent");
				            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Sent"), null);

				            // The callback only logs an error; a successful response changes
				            // nothing in this adapter.
				            iSolmeraPicpalEngine.sendFriendRequest(aUserID, null, new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {
								@Override
								public void onFriendResponse(String aError, 
										String aUserID, 
										solmeraFacebookContact aSavedFriendDetails) {
							        if(aError != null) {
							        	Logger.e(TAG, "onFriendResponse() aError "  +aError);
							        	return;
							        }
								}
				                
				            });


				        } else {
				            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
				        }

				    }
				});

				// A transparent window background leaves only the custom layout's own drawing
				// visible.
				iPendingConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				iPendingConfirmationDialog.show();
	    
	}

    /**
     * A null list is ignored and the current list kept. Otherwise the given list becomes the
     * backing list as is and the view refreshes.
     */
    public void setNewList(ArrayList<solmeraNotify> aNewNotificationList) {
    	if(aNewNotificationList == null) {
    		Logger.e(TAG, "aNewNotificationList is null");
    		return;
    	}
    	
    	mNotificationList = aNewNotificationList;
    	
    	notifyDataSetChanged();
    	
    }
    
    /**
     * Per-row cache of child views plus the notification last bound to the row.
     */
    private class ViewHolder {
        TextView notificationMessage;
        RelativeLayout notificationMain;
        TextView mTime;
        TextView mStatus;
        
        solmeraNotify iNotification;
    }


    /**
     * Prunes the list by category. Null entries and null categories leave the list only. Comment
     * and Like entries leave both the list and storage. Friend entries stay only while their
     * contact's status is pending; they leave the list alone when no contact is found, and both
     * list and storage otherwise. Picpal entries whose room is over leave both, and all others
     * stay.
     */
    public void deleteAllCommentAndLikeNotifications() {
        Logger.d(TAG, "deleteAllCommentAndLikeNotifications()++");
        
        if(mNotificationList == null || mNotificationList.isEmpty()) {
        	Logger.w(TAG, "mAllNotificationsItemsList is either null or empty. Cannot proceed");
        	return;
        }
        
        Logger.d(TAG, "Iterating through all notification to delete");
        
        // Walks backwards so removing index i never shifts the entries still to be visited: with
        // five entries, removing index 3 leaves 0 to 2 in place.
        for(int lNotificationCount = mNotificationList.size()-1;lNotificationCount >= 0; lNotificationCount--) {
        
        	solmeraNotify lNotification  = mNotificationList.get(lNotificationCount);

        	if(lNotification == null) {
        		Logger.w(TAG, "lNotification is null. Deleting");
        		mNotificationList.remove(lNotificationCount);
        		continue;
        	}
        	
        	String lNotificationCategory = lNotification.getCategory();
        	
			if (lNotificationCategory == null) {
				Logger.d(TAG, "lNotification category is null. Deleting");

				mNotificationList.remove(lNotificationCount);
				continue;
			}

			Logger.d(TAG, "lNotificationCategory: " + lNotificationCategory);

        	// If the notification is comment notification, no use of keeping it in the database.
			if (lNotificationCategory.equals("Comment")
						|| lNotificationCategory.equals("Like")) {
					mNotificationList.remove(lNotificationCount);
					solmeraNotify.deleteNotification(lNotification.getmID());

				continue;
			} else if (lNotificationCategory.equals("Friend")) {
				// The contact is looked up by the notification's own ID.
				solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lNotification.getmID());

				if (lContact == null) {
					Logger.e(TAG, "lContact is null");
					mNotificationList.remove(lNotificationCount);
					continue;
				}

				String lUserStatus = lContact.getUserStatus();
				if (lUserStatus == null) {
					mNotificationList.remove(lNotificationCount);
					solmeraNotify.deleteNotification(lNotification.getmID());

					continue;
				}

				Logger.d(TAG, "lUserStatus: " + lUserStatus);

				if (!lUserStatus.equals("pending")) {
					mNotificationList.remove(lNotificationCount);
					solmeraNotify.deleteNotification(lNotification.getmID());

					continue;
				}
			}


            // Reached by pending Friend entries and by every category not removed above; only
            // Picpal entries are checked for expiry.
            long lRoomLockEpoc = lNotification.getmRoomLockEpoch();
            boolean lIsPicpalOver = isPicpalOver(lRoomLockEpoc);

            Logger.d(TAG, "lRoomLockEpoc: " +lRoomLockEpoc+ " lIsPicpalOver: " +lIsPicpalOver);
            
            if(lNotificationCategory.equals("Picpal") && lIsPicpalOver) {
            	Logger.d(TAG, "Notification is Picpal notification and it is expired");
            	
            	solmeraNotify.deleteNotification(lNotification.getmID());
            	mNotificationList.remove(lNotificationCount);

            }
        }
        
        // One refresh after all removals.
        notifyDataSetChanged();
        
        Logger.d(TAG, "deleteAllCommentAndLikeNotifications()--");
    }
}
