/*
 * Shows the users who liked one picpal, whose ID arrives as the intent extra "iPicpalId", and lets
 * the viewer send a friend request to any of them. onCreate checks connectivity and looks the
 * picpal up locally. It then asks the engine for the likers asynchronously, and the results are
 * posted to the main thread and appended to the list that backs the adapter. Tapping a row whose
 * status is "none" opens a confirmation dialog. Yes saves the contact locally as "invited",
 * refreshes the visible row, sends the request, and refreshes the row again from the response. The
 * socket service stays bound from onCreate to onDestroy.
 */
package com.solmera.picpal.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.adapter.LikedMemberAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import java.util.ArrayList;

/**
 * The activity is its own listener: onClick handles the back icon in the action bar and
 * onItemClick handles taps on liker rows.
 */
public class ShowLikedMemberActivity extends GroupieBaseActivity implements
	View.OnClickListener,
	AdapterView.OnItemClickListener {

	private static final String TAG 	= "ShowLikedMemberActivity" ;
	private static final String RESULT 	= "iResult" ;
	/**
	 * Obtained with the activity context; used to clear picture requests, share updated contacts
	 * app-wide and send friend requests.
	 */
	public  solmeraPicpalEngine iPicalEngine ;
	public 	SocketConnectionService mConnectionService ;
	LikedMemberAdapter 	iLikedMemberAdapter ;
	/**
	 * The same list instance is handed to the adapter, so it is filled in place and followed by
	 * notifyDataSetChanged; onItemClick positions index straight into it.
	 */
	ArrayList<solmeraFacebookContact> iLikersList ;
	ListView LikerListView ;
	TextView iEmptyView ;
	TextView mActionbarTitle ;
	ImageView mActionbarMenu ;
	Context aContext ;
	/**
	 * Stays null when the intent carries no extras.
	 */
	String iPicpalId ;

	solmeraNotify mNotificationItem ;
	ArrayList 	mAllNotificationItems ;
	public solmeraBroadcastUtils mBroadcastUtils ;
	private solmeraProfile iUserProfile ;

	/**
	 * Equals this; the anonymous listeners use it to build analytics event names from the class
	 * name.
	 */
	ShowLikedMemberActivity myThis ;

	private ProgressBar				iProgress ;

	/**
	 * Both this and mConnectionService are set only in onServiceConnected and are null until the
	 * service binds.
	 */
	SocketConnectionService.LocalBinder	mSocketBinder ;
	public solmeraTimer mSolmeraTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		myThis = this ;

		// The analytics session opened here is closed in onDestroy.
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

		setContentView(R.layout.activity_show_liked_member);
		iPicalEngine = solmeraPicpalEngine.getInstance(this) ;
		mActionbarMenu 	= (ImageView) findViewById(R.id.actionbar_menu);
		LikerListView   = (ListView) findViewById(R.id.liker_list) ;
		mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		iEmptyView  = (TextView) findViewById(R.id.empty_Liker) ;
		iProgress 	= (ProgressBar) findViewById(R.id.like_load_progress) ;

		mActionbarTitle.setText(R.string.liker);
		mActionbarMenu.setImageResource(R.drawable.back);
		mActionbarMenu.setOnClickListener(this);

		// A second engine reference, taken with the application context, supplies the profile, the
		// adapter's engine and the likers query.
		iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(getApplicationContext());
		this.iUserProfile = iSolmeraPicpalEngine.getProfileUser() ;

		iLikersList 		= new ArrayList<solmeraFacebookContact>() ;
		Logger.d(TAG, "LIST Of frm fb Likers"+iLikersList);

		LikerListView  .setOnItemClickListener(this) ;
		// The adapter is built over the still-empty list, so it has no rows until the likers
		// callback adds them.
		iLikedMemberAdapter = new LikedMemberAdapter(this,R.layout.liker_list_item,iLikersList,iSolmeraPicpalEngine) ;
		// Binding comes before the connectivity check, so even the finish() path has a binding
		// that onDestroy's unbindService releases.
		bindSocketConnectionService();

		Bundle lExtras = this.getIntent().getExtras();
		if (lExtras != null)
		{
			iPicpalId = lExtras.getString("iPicpalId") ;
			Logger.d(TAG,"Passed picpal id"+iPicpalId) ;
		}

		// Without a connection the screen closes before any lookup or request is made.
		if(!solmeraNetworkUtils.checkInternetConnection(this))
	 	{
		 	Logger.w(TAG, "There is no internet connected");
		 	finish();
	 	}
		else
		{
			solmeraPicpal lSolmeraPicpal = solmeraPicpal.getMediaByMediaID(iPicpalId);
			// With no local picpal the list never gets an adapter and no likers request is sent.
			if (lSolmeraPicpal == null)
			{
				Logger.w(TAG,"Invalid picpal clicked") ;
			}
			else
			{
				Logger.d(TAG,"No of LikesCount : "+lSolmeraPicpal.getiLikesCount()) ;
				long lLike = lSolmeraPicpal.getiLikesCount() ;

				// A positive like count shows the spinner while loading, and zero shows the "no
				// liker" text. A negative count changes neither view.
				if (lLike > 0)
				{
					iProgress.setVisibility(View.VISIBLE);
					iEmptyView.setVisibility(View.INVISIBLE);
				}
				else if (lLike == 0)
				{
					iProgress.setVisibility(View.INVISIBLE);
					iEmptyView.setVisibility(View.VISIBLE);
					iEmptyView.setText(R.string.no_liker);
				}

				// The ListView shows iEmptyView in place of rows while the adapter is empty, so
				// the error texts set in the callback become visible there.
				LikerListView.setEmptyView(iEmptyView);
				LikerListView.setAdapter(iLikedMemberAdapter) ;

				final ShowLikedMemberActivity activity = this ;
				iSolmeraPicpalEngine.likersOfPicpal(iPicpalId, new solmeraPicpalEngineCallbacks.OnPicpalLikersListener()
				{
					@Override
					public void onPicpalLikersAvailable(final String aError, final ArrayList<solmeraFacebookContact> aListOfLikers)
					{
						// The engine may invoke the listener off the UI thread, so all view
						// changes are posted to the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								iProgress.setVisibility(View.INVISIBLE);
								if ( aError != null)
								{
									Logger.d(TAG,"Erorr"+aError) ;
									// Only the TIMEOUT and UNKNOWN_HOST types replace the
									// empty-view text; any other error, or a null type, leaves the
									// current text as it is.
									String lErrorType = solmeraHTTPUtils.getErrorType(aError);
									if(lErrorType != null)
									{
										if(lErrorType.equals("TIMEOUT"))
										{
											iEmptyView.setText(R.string.error_retrieving_likes);
										}
										else if(lErrorType.equals("UNKNOWN_HOST"))
										{
											iEmptyView.setText(R.string.no_network);
										}
									}
								}
								else if ( aListOfLikers != null)
								{
									Logger.d(TAG,"aListOfLikers"+aListOfLikers) ;
									Logger.d(TAG,"No Of likers : "+aListOfLikers.size()) ;
									// Appends rather than replaces; this request runs once per
									// onCreate, so the list is filled only once.
									activity.iLikersList.addAll(aListOfLikers);
									activity.iLikedMemberAdapter.notifyDataSetChanged();
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		if(iLikedMemberAdapter != null)
		{
			// Stops per-row image progress and cancels queued picture downloads while the screen
			// is hidden.
			iLikedMemberAdapter.disableImageDownloadProgress();
		}
		iPicalEngine.clearAllPictureRequests() ;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		updateNotificationCount();

		// Binding the rows again starts the picture downloads that onPause stopped.
		if(iLikedMemberAdapter != null)
		{
			iLikedMemberAdapter.notifyDataSetChanged();
		}

		//Restart the timer if one exists
		if(mSolmeraTimer != null)
		{
			Logger.d(TAG, "mMyndbeetimer is not null. Starting afresh");
			mSolmeraTimer.start();
		}
	}

	//You can just call updateNotificationCount() to update the notification count 
	public void updateNotificationCount()
	{
		// Counts the stored notifications and only logs the result; no field or view is updated.
		int lCount = 0 ;

		// The local list shadows the mAllNotificationItems field, which is left untouched.
		ArrayList mAllNotificationItems = new ArrayList();
		mAllNotificationItems.addAll(solmeraNotify.getAllNotifications());
		if ( mAllNotificationItems== null)
		{
			Logger.d(TAG, "Count IS ZERO");
			
		}
		else
		{
			lCount = mAllNotificationItems.size();
			Logger.d(TAG, "Count is"+ mAllNotificationItems.size());
			if (lCount == 0)
				Logger.d(TAG,"Notification count is 0. Invisibling mCount") ;
			else
				Logger.d(TAG,"Notification count is greater than 0") ;
		}
	}

	@Override
	protected void onDestroy() 
	{
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
		solmeraFlurryUtils.endSession(this);
		// Pairs with the bindService call in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	public void bindSocketConnectionService()
	{
		Intent aIntent = new Intent(this, SocketConnectionService.class);
		bindService(aIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Logger.d(TAG, "Service connected");
			mSocketBinder = (SocketConnectionService.LocalBinder) service;
			mConnectionService = mSocketBinder.getService();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_show_liked_member, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The ID is read but not used, so every item goes to the default handling.
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		// Only the back icon is handled; other views fall through.
		switch(v.getId())
		{
		case R.id.actionbar_menu:
			Logger.d(TAG,"Backbutton pressed. finishing") ;
			finish();
			break;

		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition,long aId) {

		Logger.d(TAG, "Clicked user at position "+ aPosition);

		solmeraFacebookContact lSelectedContact=  iLikersList.get(aPosition); 
		String lUserStatus = lSelectedContact.getUserStatus() ;

		// Only contacts whose status is exactly "none" go on to an invitation; a status such as
		// "invited" stops here.
		if(lSelectedContact == null || !lUserStatus.equals("none"))
		{
			Logger.d(TAG, "lSelectedUserContact is null or status is both. Return");
		}
		else
		{
			// Skips the user's own row. When the profile is null, this check is skipped.
			if(this.iUserProfile != null && lSelectedContact.getUserID().equals(this.iUserProfile.getmUserID()))
			{
				Logger.d(TAG, "Cannot invite self");
			}
			else if(!solmeraNetworkUtils.checkInternetConnection(this))
			{
				solmeraNetworkUtils.showNoInternetToast(this);
			}
			else
			{
				Logger.d(TAG, "UserStaus is "+ lUserStatus + " for username "+ lSelectedContact.getiDisplayName());
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":AddFriend Icon pressed");
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AddFriend Icon pressed"),null);
				sendInvitation(lSelectedContact);
			}
		}
	}
	
	/**
	 * Child index 0 is the first visible position, so with first 5 and last 9 the loop reads
	 * children 0 to 4. Null children are skipped.
	 */
	ArrayList<View> getVisibleViewsList()
	{
		ArrayList<View>lVisibleViews = new ArrayList<View>();
		int lStart = LikerListView.getFirstVisiblePosition();
		int lEnd = LikerListView.getLastVisiblePosition();
		Logger.d(TAG, "lStart: " + lStart+ " lEnd: "+ lEnd);
		for(int lCount = 0; lCount <= lEnd - lStart; lCount++)
		{
			View lView = LikerListView.getChildAt(lCount);
			if(lView == null)
			{
				Logger.d(TAG,  "child at position is null");
			}
			else
			{
				lVisibleViews.add(lView);
			}
		}
		return lVisibleViews;
	}
	
	/**
	 * Finds the on-screen row whose ViewHolder tag holds the given user ID. It returns null when
	 * that row is scrolled out of view or has no contact.
	 */
	View getViewForUser(String aUserID)
	{
		int lStart = LikerListView.getFirstVisiblePosition();
		int lEnd = LikerListView.getLastVisiblePosition();
		Logger.d(TAG, "lStart: " + lStart+ " lEnd: "+ lEnd);
		for(int lCount = 0; lCount <= lEnd - lStart; lCount++)
		{
			View lView = LikerListView.getChildAt(lCount);
			if(lView == null)
			{
				Logger.d(TAG,  "child at position is null");
			}
			else
			{
				LikedMemberAdapter.ViewHolder lHolder = (LikedMemberAdapter.ViewHolder) lView.getTag() ;
				if ( lHolder != null && lHolder.contactData != null && lHolder.contactData.getUserID().equals(aUserID))
				{
					return lView ;
				}
			}
		}
		return null;
	}
	
	/**
	 * Only one confirmation dialog is kept; a dialog that is still showing is dismissed before a
	 * new one replaces it.
	 */
	Dialog iSendPipalInvitationConfirmationDialog = null ;

	private void sendInvitation(final solmeraFacebookContact aContact)
	{
		Logger.d(TAG, "sendInvitation called");
		if(aContact == null)
		{
			Logger.e(TAG, "aUserID is null. Returning");
		}
		else
		{
			Logger.d(TAG, "aUserID is "+ aContact.getUserID());

			if(iSendPipalInvitationConfirmationDialog != null && iSendPipalInvitationConfirmationDialog.isShowing())
			{
				Logger.w(TAG, "iSendPipalInvitationConfirmationDialog is not null");
				iSendPipalInvitationConfirmationDialog.dismiss();
			}
			iSendPipalInvitationConfirmationDialog = new Dialog(ShowLikedMemberActivity.this);
			iSendPipalInvitationConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The delete-account dialog layout is reused, with its title, body and buttons
			// retexted for the invitation.
			iSendPipalInvitationConfirmationDialog.setContentView(R.layout.delete_account_dialog);

			TextView lTitleText = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.delete_account_title);
			lTitleText.setText(R.string.invite_to_picpal_title);

			TextView lContentText = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.invite_all_friends_body);
			String lUserDisplayName = aContact.getFirstNameToDisplay();
			final String aUserID = aContact.getUserID();
			// The body is the first text, then the contact's first name (or the user ID when there
			// is no name), then the second text.
			lContentText.setText(getResources().getString(R.string.friend_invite_body_one) + " " + ((lUserDisplayName != null) ? lUserDisplayName : aUserID) + " " + getResources().getString(R.string.friend_invite_body_two));

			TextView lBtnNo = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.login_alert_change);
			lBtnNo.setText(R.string.no);
			lBtnNo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":AddFriend Cancel");
					solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AddFriend Cancel"),null);
					iSendPipalInvitationConfirmationDialog.cancel();
				}
			});
			iSendPipalInvitationConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			TextView lBtnYes = (TextView) iSendPipalInvitationConfirmationDialog.findViewById(R.id.login_alert_yes);
			lBtnYes.setText(R.string.yes);
			lBtnYes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The local and on-screen state is changed before the server answers, so the
					// row shows "invited" at once.
					iSendPipalInvitationConfirmationDialog.cancel();
					final solmeraFacebookContact lUserImmediateStatus = solmeraFacebookContact.getFBContact(aContact.getUserID());
					// An existing stored record for this user is reused so its other fields are
					// kept. Otherwise a fresh contact is created, and the tapped contact's fields
					// are copied into it.
					solmeraFacebookContact lNewContact = (lUserImmediateStatus != null) ? lUserImmediateStatus : new solmeraFacebookContact();

					Logger.d(TAG, "Immediately updating contact in database");
					lNewContact.setUserStatus("invited");
					lNewContact.setUserID(aContact.getUserID());
					lNewContact.setiDisplayName(aContact.getiDisplayName());
					lNewContact.setUserName(aContact.getUserName());
					lNewContact.setUserImageID(aContact.getUserImageID());
					lNewContact.save();

					//Update in application level so other parts of the app see the latest data
					Logger.d(TAG, "Updating in application level");
					iPicalEngine.updateUserDataInApplicationLevel(lNewContact);

					//Update the view immediately.
					Logger.d(TAG, "Immediately updating adapter");
					// A row scrolled off screen picks up the new status when the adapter next
					// binds it.
					View lVisibleViews = getViewForUser(lNewContact.getUserID());
					if(lVisibleViews == null)
					{
						Logger.d(TAG,  "visible View is null. Skipping view update");
					}
					else
					{
						iLikedMemberAdapter.updateViews(lVisibleViews, lNewContact);
					}
						solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Friend Request Sent");
						solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Sent"),null);

						// The second argument is passed as null. On success the callback refreshes
						// the visible row with the details the engine saved; on error it only
						// logs, and the "invited" state saved above stays.
						iPicalEngine.sendFriendRequest(aUserID, null, new solmeraPicpalEngineCallbacks.OnFriendRequestListener()
							{
								@Override
								public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails)
								{
									if(aError != null)
									{
										Logger.e(TAG, "onFriendResponse() aError " + aError);
									}
									else
									{
										if(aSavedFriendDetails != null)
										{
											Logger.d(TAG,  "Request response received for Display name "+ aSavedFriendDetails.getiDisplayName());
											
											//Update the view immediately.
											View lVisibleViews = getViewForUser(aSavedFriendDetails.getUserID());
											if(lVisibleViews == null)
											{
												Logger.d(TAG,  "visible View is null. Return");
											}
											else
											{
												iLikedMemberAdapter.updateViews(lVisibleViews, aSavedFriendDetails);
											}
										}
									}
								 }
							});
						// The toast appears as soon as the request is issued, before any response.
						Toast.makeText(ShowLikedMemberActivity.this, "Friend request sent", Toast.LENGTH_SHORT).show();
				}
			});
			
			iSendPipalInvitationConfirmationDialog.show();
		}
	}
}
