/*
 * Base activity that listens on local broadcasts while it is in the foreground. It turns collage
 * invitations, reminders, rate-app prompts and dropdown notifications into dialogs. onResume
 * registers the receiver and asks the engine for the next active picpal. onPause unregisters the
 * receiver and marks both the activity and the application as backgrounded, and those two flags
 * decide whether a dialog may appear. The invitation state (huddle ID, message, remaining time,
 * users list) lives in shared protected fields; each incoming message overwrites them before
 * showInviteDialogue reads them. Joining starts CameraActivity for a result, and a successful
 * capture comes back through onActivityResult to extractDataAndSend, which files the selfie,
 * updates the stored picpal and has the engine send it.
 */
package com.solmera.picpal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupieBaseActivity extends Activity {
	
	private static final String TAG = "GroupieBaseActivity";
	/**
	 * Set only by showInviteDialogue from iTimeDifference. It picks the dismiss button's label and
	 * decides whether dismissing snoozes the invitation or rejects it.
	 */
	public  boolean 					iIsSnoozeEnable 	= false; 
	/**
	 * Always this activity, set in onCreate; the receiver reads the background flag through it.
	 */
	private GroupieBaseActivity 		iParent;
	/**
	 * False from onResume until onPause. Receiver branches check it so that no dialog is shown on
	 * an activity that is not visible.
	 */
	private boolean						iIsActivityInBackground	= false;
	protected solmeraPicpalEngine 		iSolmeraPicpalEngine;
	
	/**
	 * Remaining time for the current invitation, compared against 60 by the snooze rules and
	 * passed to the invitation sound. Reminders fix it at 30, so a reminder never offers snooze.
	 */
	protected long						iTimeDifference;
	protected String					iNotificationMessage;
	protected String					iReceivedHuddleID;
	protected String					iInvitationPayload;
	/**
	 * JSON array with the owner first, then every invitee whose ID differs from the owner's. The
	 * join buttons read it at click time; a failed build leaves it null.
	 */
	protected String					iUsersListJSONString;
	private static final String 		TAG1 = "AppRate";
	/**
	 * Read only for logging in this class; stays empty unless a subclass assigns it.
	 */
	protected  String             		iChildName 			="";
	private SharedPreferences iSharedPreferences;

	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);	
		iParent = this;
		// Obtained in onCreate because onResume, which runs next, calls showNextActivePicpal on
		// it.
		iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);
		// The "UserProfile" preferences hold the ShouldShowRateDialog flag that the rate dialog
		// writes.
		iSharedPreferences = getSharedPreferences("UserProfile", Context.MODE_PRIVATE);
		changeStatusBarColor();	
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		solmeraFacebookUtils.activateApp(this);
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// paused are lost here; showNextActivePicpal below picks up queued invitations instead.
		registerForLocalBroadcastListener();
		Logger.d(TAG, "backgroundcheck: Onresume of groupiebaseactivity called");
		 iIsActivityInBackground = false;
		((PicpalApplication)getApplicationContext()).setIsAppInBackground(false);
		
		// Each return to the foreground checks the engine for an invitation that is still active
		// and, if there is one, shows it.
		showNextActivePicpal();	
		
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		solmeraFacebookUtils.deactivateApp(this);			
		
		// Must stay paired with registerForLocalBroadcastListener, since onResume registers the
		// same receiver instance again every time.
		UnregisterBroadcastReceiver();
		
		Logger.d(TAG, "backgroundcheck: Ononpause of groupiebaseactivity called");
		iIsActivityInBackground = true;
		((PicpalApplication)getApplicationContext()).setIsAppInBackground(true);
	}
	
	/**
	 * Register this activity to listen for messages from local broadcast
	 */
	private void registerForLocalBroadcastListener()
	{
		Logger.d(TAG,"registerForLocalBroadcastListener: iChildName: "+iChildName);
		//Register to get Picpal invitation, reminder, rate app and dropdown notification messages
		IntentFilter lFilter = new IntentFilter("com.groupie.socket");
		lFilter.addAction("PicpalReminder");
		lFilter.addAction("RateApp");
		lFilter.addAction("DropdownNotification");
		LocalBroadcastManager.getInstance(this).registerReceiver(iMessageReceiver,lFilter);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity. A pending
		// auto-dismiss runnable then finds the dialog not showing and does nothing.
		if((iInviteHuddleConfirmationDialog != null) && iInviteHuddleConfirmationDialog.isShowing())
		{
			iInviteHuddleConfirmationDialog.dismiss();
		}
	}

	/**
	 * Unregister broadcast receiver
	 */
	private void UnregisterBroadcastReceiver()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(iMessageReceiver);
	}

	
	/***
	 * Bradcast message received from server to check if any picpal invited
	 */
	protected BroadcastReceiver iMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{
			Logger.d(TAG, "Broadcast message received");
			String lAction = aIntent.getAction();
			if(lAction == null)
			{
				Logger.e(TAG,"action is null. return");
				return;
			}
			
			if(lAction.equals("com.groupie.socket"))
			{
				String lSocketMessage = aIntent.getStringExtra("message");
				// The extra is removed after reading, so the same intent object no longer carries
				// the message.
				aIntent.removeExtra("message");
				if(lSocketMessage != null)
				{
					Logger.d(TAG,"Received message is "+lSocketMessage.toString());
					
					iInvitationPayload = lSocketMessage;
					// Only start and reminder commands act here; any other command goes to default
					// and then only has its users list extracted below.
					HuddleJSONInfo.CommandType lCommandType = solmeraHuddleUtils.getCommand(lSocketMessage);
					switch(lCommandType)
					{
						/**
						 * HuddleCommandStart: show the invitation dialog if both the application
						 * and this activity are in the foreground.
						 */
						case HuddleCommandStart: 
							
							// The room-lock time left decides whether the dialog offers snooze and
							// is passed to the invitation sound.
							iTimeDifference = solmeraHuddleUtils.getRoomLockRemaingTime(lSocketMessage);
							Logger.d(TAG,"iTimeDifference is "+iTimeDifference);
							
							iReceivedHuddleID = solmeraHuddleUtils.getPayloadHuddleID(lSocketMessage);
							iNotificationMessage = solmeraHuddleUtils.getNotificationMessage(lSocketMessage);
							
							boolean lIsApplicationInBackground = ((PicpalApplication)getApplicationContext()).isAppInBackground();
							Logger.d(TAG,"iChildName: "+iChildName+ "lIsApplicationInBackground: "+lIsApplicationInBackground+" iIsActivityInBackground: "+iParent.iIsActivityInBackground);
							
							// Both the application and this activity must be in the foreground.
							// Otherwise the fields are still updated, but the huddle is not marked
							// read and no dialog appears.
							if(!lIsApplicationInBackground && !iParent.iIsActivityInBackground)							
							{			
								Logger.d(TAG, "Huddle start received with payload. Showing dialog");
								solmeraPicpal.markAsRead(iReceivedHuddleID);
								showInviteDialogue();
								
							}	
							break;
					/**  If the messsage is a reminder then show the invitation dialog for it.*/		
						case HuddleCommandReminder: 
							Logger.d(TAG, "switch: HuddleCommandReminder ++");
							// Fixed at 30, which is at most 60, so the reminder dialog shows the
							// cancel label and dismissing it rejects instead of snoozing.
							iTimeDifference = 30;
							Logger.d(TAG,"iTimeDifference for reminder is "+iTimeDifference);
							
							iReceivedHuddleID = solmeraHuddleUtils.getPayloadHuddleID(lSocketMessage);
							iNotificationMessage = solmeraHuddleUtils.getNotificationMessage(lSocketMessage);
							
							
							if(!((PicpalApplication)getApplicationContext()).isAppInBackground() && !iParent.iIsActivityInBackground)							  
							{			
								Logger.d(TAG, "Huddle start received with payload. Showing dialog");
								solmeraPicpal.setReminderShown(iReceivedHuddleID,true);
								showInviteDialogue();
							}	
							// With the message nulled, extractUsersListFromPayload below returns
							// at its empty check. A reminder therefore keeps whatever users list
							// the last start message built.
							lSocketMessage = null;
							Logger.d(TAG, "switch: HuddleCommandReminder --");
							break;
						default:
							break;
					}
					
					//extract users list fetch user display name, userid, facebook id and each user category
					extractUsersListFromPayload(lSocketMessage);
				}
			}
			
			
			else if(lAction.equals("PicpalReminder"))
			{
				Logger.d(TAG, "Broadcast received to show Reminder");
				iReceivedHuddleID  = aIntent.getStringExtra("HuddleID");
				iNotificationMessage = aIntent.getStringExtra("Message");
				aIntent.removeExtra("HuddleID");
				iTimeDifference = 30;
				// A missing huddle ID or an empty message drops the reminder before any field is
				// used for a dialog.
				if((iReceivedHuddleID == null)||(iNotificationMessage==null)||(iNotificationMessage.isEmpty()==true)||(iTimeDifference==0))
				{
					Logger.d(TAG, "Reminder parameter missing. Not showing notification");
					return;
				}
				
				if(!((PicpalApplication)getApplicationContext()).isAppInBackground() && !iParent.iIsActivityInBackground)							  
				{	
				
					Logger.d(TAG, "Showing for ID "+iReceivedHuddleID +" with message "+iNotificationMessage + "For reminaing time "+iTimeDifference);
					solmeraPicpal.setReminderShown(iReceivedHuddleID,true);
					showInviteDialogue();
				}		
			}
			else if(lAction.equals("RateApp"))
			{
				Logger.d(TAG + " " + TAG1, "Broadcast received for showing rate app");

				// Only this activity's flag is checked here; the application flag is not consulted
				// for the rating prompt.
				if(iParent.iIsActivityInBackground)
				{
					Logger.d(TAG + " " + TAG1, "Activity is in background. Not showing app rate dialog");
					return;
				}

				// Posted to the main looper so the dialog is built on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() 
				{			
					@Override
					public void run() 
					{
						solmeraDialogUtils lDialogUtil = solmeraDialogUtils.getInstance();

						// The dialog utility is one shared instance, so this check keeps repeated
						// RateApp broadcasts from stacking a second rating dialog.
						if(lDialogUtil.IsRatingDialogueShowing() == true)
						{
							return;
						}

						lDialogUtil.showDialogWithTitleAndThreeOptions(GroupieBaseActivity.this, "Rate Picpal", "If you enjoy using Picpal, would you mind taking a moment to rate it? Thanks for your support!", "Rate It Now", "Remind Me Later", "No, Thanks", new solmeraDialogUtils.OnDialogButtonsWithThreeOptionClickListener() 
						{											
							@Override
							public void onYesButtonClick() 
							{												
								Logger.d(TAG + " " + TAG1, "Rate now clicked. Marking not to show it again");
								// Both "Rate It Now" and "No, Thanks" store false under
								// ShouldShowRateDialog; "Remind Me Later" stores nothing. commit
								// writes to disk synchronously.
								iSharedPreferences.edit().putBoolean("ShouldShowRateDialog", false).commit();	
								
								rateApplication();
							}

							@Override
							public void onNotNowButtonClick() {}

							@Override
							public void onNoButtonClick() 
							{							
								Logger.d(TAG + " " + TAG1, "No Thanks clicked. Marking not to show it again");
								iSharedPreferences.edit().putBoolean("ShouldShowRateDialog", false).commit();
							}
						});

					}
				});
			}
			else if(lAction.equals("DropdownNotification"))
			{
				Logger.d(TAG, "Broadcast for dropdown notification");

				// All fields come from the "NotificationInfo" bundle; without it the broadcast is
				// ignored.
				final Bundle lInfoBundle = aIntent.getBundleExtra("NotificationInfo");
				if(lInfoBundle == null)
				{
					Logger.e(TAG, "lInfoBundle is null. Return");
					return;
				}
				Logger.d(TAG, "lInfoBundle: "+lInfoBundle.toString());

				final String lPicpalID = lInfoBundle.getString("shareid");				

				final String lMessage = lInfoBundle.getString("message");
				final String lCategory = lInfoBundle.getString("category");
				// The new user's ID and name are only read in the INVITE_CATEGORY case below.
				final String lFriendID = lInfoBundle.getString("newuserid");
				final String lFriendName = lInfoBundle.getString("newusername");

				Logger.d(TAG, "lPicpalID: "+lPicpalID+ " lMessage: "+lMessage+" lCategory: "+lCategory+" ");

				// Only the message is required. The picpal ID may be null and is still passed to
				// the delete and scroll calls.
				if((lMessage==null)||(lMessage.isEmpty()==true))
				{
					Logger.e(TAG, "Either PicpalID or lMessage is null or empty. Not showing");
					return;
				}


				// Only the activity flag gates this branch, so the dropdown is not shown behind
				// another screen.
				if(iIsActivityInBackground)
				{
					return;
				}

				Logger.d(TAG, "Activity is on foreground. Showing dialog");
				final solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();			

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{			
					@Override
					public void run()
					{
						lDialog.showDropdownNotification(GroupieBaseActivity.this, lMessage, false, lCategory, new solmeraDialogUtils.OnDropdownClickListener()
						{								
							@Override
							public void onDialogClick() 
							{						
								// Posted again so the category handling runs after the dropdown's
								// click callback has returned.
								new Handler(Looper.getMainLooper()).post(new Runnable() 
								{

									@Override
									public void run()
									{
										// A null category deletes nothing and sends no list
										// update, but the delayed scroll broadcast below is still
										// sent.
										if(lCategory != null)
										{
											if(lCategory.equals("COMMENT_CATEGORY"))
											{
												// Comment and like notifications are removed from
												// storage before the home screen is started.
												solmeraNotify.deleteCommentNotification(lPicpalID);

												startHomescreen();
											}
											else if(lCategory.equals("LIKE_CATEGORY"))
											{
												solmeraNotify.deleteLikeNotification(lPicpalID);

												startHomescreen();
											}
											
											else if(lCategory.equals("INVITE_CATEGORY"))
											{
												Logger.d(TAG,"lFriendName: "+lFriendName+" lFriendID: "+lFriendID);
												
												if((lFriendID!=null)&&(lFriendName!=null))
												{
												}
											}

											// Sent for every non-null category, including ones
											// that match none of the branches above.
											solmeraBroadcastUtils.broadcastUpdateNotificationList(GroupieBaseActivity.this);
										}
									}
								});

								// Runs 500 ms later than the runnable above, so the scroll request
								// is queued after the category handling and any home screen start.
								new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
								{									
									@Override
									public void run() 
									{
										solmeraBroadcastUtils.broadcastScrollToPicpal(GroupieBaseActivity.this, lPicpalID);								
									}
								}, 500);

							}
						});							
					}
				});
			}
		}};	
		
	public void rateApplication()
	{
		Logger.d(TAG, "rateApplication()++");
		Uri lUri = Uri.parse("market://details?id="+getPackageName());
		Intent lGotoMarket = new Intent(Intent.ACTION_VIEW, lUri);

		// NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
		// opens it as a separate task.
		lGotoMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try
		{
			startActivity(lGotoMarket);
		}
		catch (ActivityNotFoundException e)
		{					
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}

		Logger.d(TAG, "rateApplication()--");
	}
	/***
	 * Dialog to show the invitation
	 */
	Dialog iInviteHuddleConfirmationDialog = null;
	/**
	 * Builds and shows a full-screen invitation from iTimeDifference, iNotificationMessage and
	 * iReceivedHuddleID. Back, join, dismiss and the auto-dismiss timer each end it. Back, dismiss
	 * and the timer also call showNextActivePicpal, so invitations are presented one after
	 * another.
	 */
	private void showInviteDialogue()
	{
		
		// Snooze is on above 60 seconds remaining and off otherwise, including at exactly 60 and
		// at zero or below.
		if(iTimeDifference <= 60)
		{
			iIsSnoozeEnable = false;
		}
		else if(iTimeDifference > 60)
		{
			iIsSnoozeEnable = true;
		}
	
		// A dialog already on screen is cancelled rather than stacked; its timer or sound callback
		// then fails the identity check.
		if((iInviteHuddleConfirmationDialog != null) && iInviteHuddleConfirmationDialog.isShowing())
		{
			iInviteHuddleConfirmationDialog.cancel();
		}
		
		iInviteHuddleConfirmationDialog = new Dialog(GroupieBaseActivity .this,R.style.DialogSlideDownAnimation);
		
		// The back key acts as a cancel: it logs an analytics event, marks the huddle read, clears
		// the application's displaying flag and moves on to the next active picpal.
		iInviteHuddleConfirmationDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean lIshandled = false;
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					// Events other than ACTION_UP are consumed without action, so one back press
					// runs the cancel logic only once.
					if(event.getAction() != KeyEvent.ACTION_UP)
					{
						return true;
					}
					solmeraFlurryUtils.logEvent(TAG+":Picpal Cancelled");
					solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal Cancelled"),null);

					iInviteHuddleConfirmationDialog.cancel();
					
					solmeraPicpal.markAsRead(iReceivedHuddleID);
					
					Logger.d(TAG, "onBackpressed: isDisplayingInvitation : "+((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation);
					
					if(((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation == true)
					{
						((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation 	= false;
						
					}							
					// May immediately open a new dialog for another queued picpal.
					showNextActivePicpal();
					lIshandled = true;
				}
				
				return lIshandled;
			}
		});
		
		
		iInviteHuddleConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		iInviteHuddleConfirmationDialog.setContentView(R.layout.huddle_invite_dialog);
		
		Button joinButton = (Button) iInviteHuddleConfirmationDialog.findViewById(R.id.invite_huddle_join);
		final Button dismissButton = (Button) iInviteHuddleConfirmationDialog.findViewById(R.id.invite_huddle_dismiss);
		
		TextView lInvitationMessage = (TextView)iInviteHuddleConfirmationDialog.findViewById(R.id.invitation_message);
		
		// With a null message, the layout's own text stays in place.
		if(iNotificationMessage!=null)
		{
			lInvitationMessage.setText(iNotificationMessage);
		}

		// The huddle ID and users list are read when the button is clicked. A message that arrived
		// after the dialog was shown therefore decides which huddle is joined.
		joinButton.setOnClickListener(new View.OnClickListener() 
		{						
			@Override
			public void onClick(View v) 
			{
				solmeraFlurryUtils.logEvent(TAG+":Picpal user pressed join");
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal user pressed join"),null);

				solmeraPicpal.markAsRead(iReceivedHuddleID);
				
				if (iInviteHuddleConfirmationDialog != null)
				{
					iInviteHuddleConfirmationDialog.dismiss();	
					
					((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation 	= false;
					
				}
				
				Logger.d(TAG,"iReceivedHuddleID: "+iReceivedHuddleID+" iUsersListJSONString: "+iUsersListJSONString);
				
				// The camera gets the invite intent type, the huddle ID and the users list; its
				// result comes back to onActivityResult under JOIN_PICPAL_REQUEST_CODE.
				Intent lCreatePicpalIntent = new Intent(GroupieBaseActivity.this,CameraActivity.class);
				lCreatePicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
				lCreatePicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, iReceivedHuddleID);
				lCreatePicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, iUsersListJSONString);
				startCameraActivity(lCreatePicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);

			}
		});
		
		// Example: a remaining time of 90 enables snooze and shows the "later" label; 45 or
		// exactly 60 shows the cancel label.
		if(iIsSnoozeEnable == true)
		{
			dismissButton.setText(getResources().getString(R.string.huddle_invite_later));
		}
		else
		{
			dismissButton.setText(getResources().getString(R.string.huddle_invite_cancel));
		}
		
		dismissButton.setOnClickListener(new View.OnClickListener()
		{						
			@Override
			public void onClick(View v)
			{
				// The visible text only selects which analytics event is logged; whether the
				// huddle is snoozed or rejected depends on iIsSnoozeEnable below.
				if(dismissButton.getText().toString().equals("Snooze") == true)
				{
					solmeraFlurryUtils.logEvent(TAG+":Snoozed");
					solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Snoozed"),null);
				}
				else
				{
					solmeraFlurryUtils.logEvent(TAG+":Dismissed");
					solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Dismissed"),null);
				}				

				solmeraPicpal.markAsRead(iReceivedHuddleID);
				
				if (iInviteHuddleConfirmationDialog != null)
				{
					iInviteHuddleConfirmationDialog.dismiss();	
					
					((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation 	= false;
					
				}					
				
				// Snooze marks the huddle snoozed locally and broadcasts a snooze; otherwise a
				// reject is broadcast. Both then show the next active picpal.
				if(iIsSnoozeEnable == true)
				{
					Logger.d(TAG, "Snoozing picpal. Showing next");
					solmeraPicpal.markAsSnoozed(iReceivedHuddleID);
					//Send snooze action to server
					solmeraBroadcastUtils.broadcastHuddleSnooze(GroupieBaseActivity.this, iReceivedHuddleID);
					showNextActivePicpal();
				}
				else
				{
					//Send reject acktion to server
					solmeraBroadcastUtils.broadcastRejectHuddle(GroupieBaseActivity.this, iReceivedHuddleID);
					showNextActivePicpal();
				}				
				
			}
		});
			
		// A transparent window background lets only the layout's own drawing show.
		iInviteHuddleConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		final Dialog lShownDialog = iInviteHuddleConfirmationDialog;
		// With sound on, the auto-dismiss timer starts when playback ends: 0 ms on success, 7000
		// ms if the sound reports an error. With sound off, the timer starts now with 7000 ms.
		if(iSolmeraPicpalEngine.isNotificationSoundEnabled())
		{
			solmeraGenericUtils.playInvitationSound(GroupieBaseActivity.this,iTimeDifference,new solmeraGenericUtils.OnSoundPlayComplete() 
			{							
				@Override
				public void onSoundPlayComplete(String aError) 
				{
					// A newer dialog has replaced this one, so this sound completion must not
					// start a timer for it.
					if(lShownDialog != iInviteHuddleConfirmationDialog)
					{
						return;
					}
					if(aError != null)
					{
						Logger.e(TAG, aError);
						//If there is error take the default waiting time to start the handler 
						startHandler(7000);
					}				
					else
					{
						Logger.d(TAG, "Play complete. starting handle");
						//Dismiss the dialog automatically once the sound has played
						startHandler(0);
					}
					
				}
			});	
		}		
		else
		{
			//Dismiss the dialog automatically after 7 seconds
			startHandler(7000);
		}
		
		// The dialog is shown before the full-screen size is applied, and the window attributes
		// are copied from the shown window.
		iInviteHuddleConfirmationDialog.show();
	
		//explicitly set layout required for showing huddle invite 
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = iInviteHuddleConfirmationDialog.getWindow();
				lp.copyFrom(window.getAttributes());
				// This makes the dialog take up the full width and height
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				window.setAttributes(lp);
		
				((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation 	= true;
		}
	
	/**
	 * Start the handler to dismiss the invitation dilog.
	 * @param aRemainingTime remaining time
	 */
	private void startHandler(long aRemainingTime)
	{
		Logger.d(TAG, "Starting handler for remaining time "+aRemainingTime);
		final Dialog lDialog = iInviteHuddleConfirmationDialog;
		new Handler().postDelayed(new Runnable() 
		{									
			@Override
			public void run() 
			{
				
				// Skips timers that belong to a dialog that has since been replaced.
				if(lDialog != iInviteHuddleConfirmationDialog)
				{
					return;
				}
				// Still true only if no button or back press has handled this invitation. The flag
				// is cleared before dismissing, so the timer acts at most once.
				if(((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation == true)						
				{				
					((PicpalApplication)getApplicationContext()).mIsDisplayingInvitation 	= false;
					
					if(iInviteHuddleConfirmationDialog!=null && iInviteHuddleConfirmationDialog.isShowing())
					{
						Logger.d(TAG, "invite huddle is not null. dismissing");
						iInviteHuddleConfirmationDialog.dismiss();	
						
						Logger.d(TAG, "Broadcasting snooze");
			
						/*Only huddles whose remaining time is greater than 60 seconds are marked as snoozed.*/
						if(iTimeDifference > 60)
						{
							//Send snooze action to server
							solmeraPicpal.markAsSnoozed(iReceivedHuddleID);
							solmeraBroadcastUtils.broadcastHuddleSnooze(GroupieBaseActivity .this, iReceivedHuddleID);
						}															
						
						// Like the buttons, a timeout moves straight on to the next queued picpal.
						showNextActivePicpal();
					}										
				}		
			}
		}, aRemainingTime);
	}
		
	/**
	 * Gets the next active picpal from the engine and shows its invitation
	 * when the application is in the foreground.
	 */
	private void showNextActivePicpal()
	{
		// Asks the engine for the next active picpal. If one with a non-empty ID exists, it loads
		// the shared fields from it, marks it read and shows the invitation. Only the application
		// flag is checked here, not this activity's flag.
		iSolmeraPicpalEngine.getNextActivePicpal(new solmeraPicpalEngineCallbacks.OnNewPicpalAvailable() 
		{							
			@Override
			public void onNewPicpalAvailable(solmeraPicpal aNewPicpal) 
			{
				if(aNewPicpal != null)
				{
					Logger.d(TAG, "New picpal Received");
					iReceivedHuddleID = aNewPicpal.getmID();
					iNotificationMessage = aNewPicpal.getiNotificationMessage();
					Logger.d(TAG, "mReceivedID " + iReceivedHuddleID+" roomlockepoc: "+aNewPicpal.getiRoomLockEpoc() + " Notificationmessage" +iNotificationMessage);
					Logger.d(TAG, "IsAPpinbackground "+((PicpalApplication)getApplicationContext()).isAppInBackground());
					if((iReceivedHuddleID != null) && (iReceivedHuddleID.isEmpty() == false))
					{						
						// The remaining time is derived from the stored room-lock epoch, so the
						// snooze rule and the sound use the same value as a live message would.
						iTimeDifference = solmeraHuddleUtils.getRoomLockPeriod(aNewPicpal.getiRoomLockEpoc());
						iNotificationMessage =  aNewPicpal.getiNotificationMessage();

						if(!((PicpalApplication)getApplicationContext()).isAppInBackground())							  
						{						
							Logger.d(TAG,"Huddle start received from database. Showing dialog");
							solmeraPicpal.markAsRead(iReceivedHuddleID);
							showInviteDialogue();
						}						
					}
					
				}
			}
		});
	}
	
	/**
	 * Start camera activity for the received huddle.
	 */
	private void startCameraActivity()
	{
		Intent cameraIntent = new Intent(GroupieBaseActivity.this, CameraActivity.class);
		cameraIntent.putExtra("HuddleID", iReceivedHuddleID);
		cameraIntent.putExtra("IntentType", IndividualHuddleEngine.IntentType.IntentSocketInvited);	
		startActivity(cameraIntent);
	}
	
	/**
	 * Starts the camera activity
	 * @param aIntent intent containing data to be passed 
	 * @param aRequestCode request code for giving it to activity result
	 */
	
	private void startCameraActivity(final Intent aIntent,final int aRequestCode) {
		final String TAG_METHOD = "startCameraActivity()";
		Logger.d(TAG, TAG_METHOD + "++");

		if (aIntent == null) {
			Logger.e(TAG, "aIntent is null. Return");
			Logger.d(TAG, TAG_METHOD + "--");
			return;
		}

		// Posted to the main looper so the camera starts after the current click handling. The
		// result arrives in onActivityResult with aRequestCode.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				startActivityForResult(aIntent, aRequestCode);

			}
		});

		Logger.d(TAG, TAG_METHOD + "--");

	}
	
	/**
	 * Change status bar color to black.Only change the colour of status bar in android version above Lollipop.
	 */
	@SuppressLint("NewApi")
	private void changeStatusBarColor()
	{
		Logger.d(TAG,"changeStatusBarColor()++");
		// setStatusBarColor exists from API 21. The window must draw system bar backgrounds and
		// must not have a translucent status bar for the colour to show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Logger.d(TAG, "android version is greater than Lo");
			Window window = this.getWindow();

			// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// finally change the color
			window.setStatusBarColor(getResources().getColor(android.R.color.black));
		}
		
		Logger.d(TAG,"changeStatusBarColor()--");
	}
	
	/**
	 * Handles the activity result received after the activity is finished
	 */
	@Override
	protected void onActivityResult( final int aRequestCode, int aResultCode, Intent aData) 
	{
		super.onActivityResult( aRequestCode, aResultCode, aData);
		final String TAG_METHOD = "onActivityresult()";
		Logger.d(TAG, TAG_METHOD + "++");
		
		// Only the join request is handled. RESULT_OK goes on to extractDataAndSend, each listed
		// camera or edit error code shows a toast, and any other result, such as a cancel, is
		// ignored.
		switch (aRequestCode) 
		{
			case Constants.JOIN_PICPAL_REQUEST_CODE: 
			{
				if (aResultCode == Activity.RESULT_OK) 
				{
					Logger.d(TAG, "Result OK for join picpal request");
					extractDataAndSend(aData);
				} 
				else if (aResultCode == Constants.CAMERA_FINAL_DATA_RESULT_ERRROR || aResultCode == Constants.CAMERA_IMAGE_SAVE_ERRROR || aResultCode == Constants.TEXT_INFO_GENERATION_ERRROR || aResultCode == Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR || aResultCode == Constants.EDIT_IMAGE_SAVE_FAILED|| aResultCode == Constants.CAMERA_LAUNCH_ERRROR || aResultCode == Constants.CAMERA_TIME_OVER_ERRROR 
				|| aResultCode == Constants.EDIT_COPY_FILE_ERRROR || aResultCode == Constants.CAMERA_PICPAL_ID_ERRROR || aResultCode == Constants.CAMERA_USERS_LIST_NULL_ERRROR)
				{
					Logger.d(TAG, "START_PICPAL_REQUEST_CODE: resultCode: " + aResultCode);

					Toast.makeText(this, "Error occured while taking selfie",
							Toast.LENGTH_LONG).show();
				}
				
			}
		}
		
		
	}
	
	/**
	 * Extracts the owner and the invitees from the payload and assigns the users list.
	 * @param aPayload data from the socket server
	 */
	protected void extractUsersListFromPayload(String aPayload)
	{		
		Logger.d(TAG,"extractUsersListFromPayload()++");
		
		// A null or empty payload leaves iUsersListJSONString unchanged.
		if((aPayload == null) || (aPayload.isEmpty() == true))
		{
			Logger.e(TAG,"aPayload is either null or empty. Return");
			Logger.d(TAG,"extractUsersListFromPayload()--");
			return;
		}
		
		Logger.d(TAG, "aPayload: "+aPayload);
		
		// The creator object and the invitee array are pulled out of the payload as JSON strings
		// and merged by assignUsersList.
		String lOwnersJSONString = solmeraHuddleUtils.getCreatorJSONString(aPayload);
		String lInviteesJSONString = solmeraHuddleUtils.getUserIDsJSONString(aPayload);
		
		Logger.d(TAG,"onreceive: iOwnersJSONString: "+lOwnersJSONString+ " iInviteesJSONString: "+lInviteesJSONString);
		
		assignUsersList(lOwnersJSONString,lInviteesJSONString);
	
		Logger.d(TAG,"extractUsersListFromPayload()--");
	}
	
	/**
	 * Assign the users list of given string. If any error is there then return. 
	 * @param aOwnerString owner of the huddle
	 * @param aInviteesString invitees in the huddle
	 */
	public void assignUsersList(String aOwnerString,String aInviteesString)
	{
		Logger.d(TAG,"assignUsersList()++");
		// If any input is missing, the method returns before the field is cleared, so the previous
		// list stays in place.
		if((aOwnerString == null)||(aOwnerString.isEmpty()==true)||(aInviteesString == null) || (aInviteesString.isEmpty()== true) )
		{
			Logger.e(TAG,"any of the passed prarameter has error.Return");
			Logger.d(TAG,"assignUsersList()--");
			return;
		}
		
		Logger.d(TAG,"aOwnerString: "+aOwnerString + " aInviteesString: "+aInviteesString);
		
		// The owner's ID is used below to keep the owner from appearing twice.
		String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(aOwnerString);
		
		try
		{
			iUsersListJSONString = null;
			//add the details of friend who sent message as first person in the list
			JSONArray lUsersJSONArray = new JSONArray();			
			// The owner is always the first entry. Example: owner A with invitees A, B and C gives
			// [A, B, C], because the invitee copy of A is skipped.
			lUsersJSONArray.put(new JSONObject(aOwnerString));
			
			JSONArray lInviteeArray = new JSONArray(aInviteesString);
			
			for(int lInviteesCount=0;lInviteesCount<lInviteeArray.length();lInviteesCount++)
			{
				JSONObject lInviteeObject = lInviteeArray.getJSONObject(lInviteesCount);				
			
				// optString returns an empty string for a missing key, so emptiness moves on to
				// the next ID source.
				String lUserID = lInviteeObject.optString(HuddleJSONInfo.KEY_MOBILE);
				if((lUserID==null)||(lUserID.isEmpty()==true))
				{
					lUserID = lInviteeObject.optString(HuddleJSONInfo.KEY_USER_ID);
				}
				
				if((lUserID==null)||(lUserID.isEmpty()==true))
				{
					// This is the last fallback: mobile number, then user ID, then Facebook user
					// ID. getString throws JSONException if the Facebook key is missing too. That
					// abandons the whole list and leaves iUsersListJSONString cleared.
					lUserID = lInviteeObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
				}
							
				
				// Invitees whose ID matches the owner's are skipped, because the owner is already
				// first in the array.
				if((lUserID == null) || (lUserID.equals(lOwnerID) == true))
				{
					Logger.d(TAG,"lUserID equals to ownerID. Continue");
					continue;	
				}
				
				lUsersJSONArray.put(lInviteeObject);
			}
			
			// The field is cleared first and set only once the whole array has been built. Any
			// parse failure returns before this line, so no previous list survives.
			iUsersListJSONString = lUsersJSONArray.toString();
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		Logger.d(TAG,"assignUsersList()--");
	}
	
	/**
	 * Check in the intent if the invitation type intent is invoked or not
	 */
	private void checkForPicpalInvitation()
	{
		Logger.d(TAG,"checkForPicpalInvitation()++");
		String lPayload = getIntent().getStringExtra("payload");
		getIntent().removeExtra("payload");
		
		if((lPayload== null) || (lPayload.isEmpty() == true))
		{
			Logger.e(TAG, "lPayload is either null or empty. Nothing to show");
			Logger.d(TAG,"checkForPicpalInvitation()--");
			return;
		}
		
		Logger.d(TAG, "lPayload: "+lPayload);
		
		/**
		 * Set picpal ID, ownerstring and invitees string so that when a user clicks join
		 * they can open camera activity. If any of them is null then return
		 */
		final String lPicpalID = solmeraHuddleUtils.getPayloadHuddleID(lPayload);
		// Without a huddle ID the join button would have nothing to open, so nothing is shown.
		if(lPicpalID == null)
		{
			Logger.e(TAG, "lPicpalID is null. Return");
			Logger.d(TAG,"checkForPicpalInvitation()--");
			return;
		}
		
		String lOwnerString = solmeraHuddleUtils.getCreatorJSONString(lPayload);
		String lUsersString = solmeraHuddleUtils.getUserIDsJSONString(lPayload);
		
		if((lOwnerString == null) || (lOwnerString.isEmpty() == true) || (lUsersString == null) || (lUsersString.isEmpty()== true))
		{
			Logger.e(TAG, "lOwner or usersString is null or empty. Return");
			Logger.d(TAG,"checkForPicpalInvitation()--");
			return;
		}
		
		Logger.d(TAG, "lOwnerString: "+lOwnerString+ " lUsersString: "+lUsersString);
		
		assignUsersList(lOwnerString,lUsersString);
		
		String lOwnerFirstName  = null;
		int lOtherUsersCount = 0;
		
		try 
		{
			JSONObject lOwnerObject = new JSONObject(lOwnerString);
			
			String userName = lOwnerObject.getString(HuddleJSONInfo.KEY_NAME);
			
			Logger.d(TAG, "userName: "+userName);
			
			// A first name is split off only when the first space is at index 2 or later. Example:
			// "Jo Smith" gives "Jo", while "A Smith" has its space at index 1 and keeps the whole
			// name.
			if((userName.contains(" ") == true) && (userName.indexOf(" ") > 1))
			{
				Logger.d(TAG,"userName contain space. Extracting first name");
				lOwnerFirstName = userName.substring(0,userName.indexOf(" "));
			}
			else
			{
				Logger.w(TAG,"userName doesn't contain space adding whole name");
				lOwnerFirstName = userName;
			}
			
			JSONArray lUsersList = new JSONArray(lUsersString);
			// This counts every entry in the invitee array, including any entry for the owner.
			lOtherUsersCount = lUsersList.length();
		} 
		catch (JSONException e)
		{
			// A JSON error returns at once. Other exceptions fall through with the name still null
			// or the count still 0, and the check below then returns.
			e.printStackTrace();
			return;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		Logger.d(TAG, "lOwnerFirstName: "+lOwnerFirstName +" lOtherUsersCount: "+lOtherUsersCount);
		
		if((lOwnerFirstName == null)||(lOtherUsersCount == 0))
		{
			Logger.e(TAG,"Problem in parsed parameters. Return");
			return;
		}
		
		final String lSubject 					= solmeraHuddleUtils.getSubject(lPayload);
		final String lOwnersFirstNmame 			= lOwnerFirstName;
		final int	lOtherCount					= lOtherUsersCount;
		
		//Show the dialog asking the user to join the picpal collage
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{			
			@Override
			public void run() 
			{
				solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
				// Example: owner "Jo", subject "Beach" and 3 users give: Join Jo's Picpal collage
				// "Beach" with 3 others. A null subject gives empty quotes.
				lDialog.showDialogWithoutTitleAndTwoOptions(GroupieBaseActivity.this,"Join "+lOwnersFirstNmame+"'s Picpal collage \"" + (lSubject==null?"":lSubject) + "\" with " + (lOtherCount==1?"you":lOtherCount) +" others","Snag a Selfie!","Snooze", new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener()
				{	
					@Override
					public void onYesButtonClick()
					{		
						//Start the camera screen to join a picpal collage
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{							
							@Override
							public void run()
							{
								Intent lCreatePicpalIntent = new Intent(GroupieBaseActivity.this,CameraActivity.class);
								lCreatePicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
								lCreatePicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, lPicpalID);
								// The users list is read when the button is clicked, after
								// assignUsersList above has run.
								lCreatePicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, iUsersListJSONString);
								
								
								startCameraActivity(lCreatePicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
								
							}
						});
						
					}
					
					// Declining here sends nothing to the server.
					@Override
					public void onNoButtonClick()
					{
						//Do nothing
						Logger.e(TAG, "No is clicked. Not taking any action");
					}				
				});
				
			}
		});		
		
		
		Logger.d(TAG,"checkForPicpalInvitation()--");
	}
	
	/**
	 * Extracts data received and send message to server and aware user about message sending
	 */
	private synchronized void extractDataAndSend(Intent aData)
	{	
		synchronized (iSolmeraPicpalEngine)
		{
			if(aData == null)
			{
				Toast.makeText(GroupieBaseActivity.this, "Error capturing picture. Please retry", Toast.LENGTH_LONG).show();
				return;
			}
			
			String lMediaPath 							= 	aData.getStringExtra(CameraActivity.SELFIE_IMAGE_PATH);
			String lPicpalID 							= 	aData.getStringExtra(CameraActivity.SELFIE_PICPAL_ID);
			IndividualHuddleEngine.IntentType lIntentType 	= 	(IndividualHuddleEngine.IntentType) aData.getSerializableExtra(CameraActivity.INTENT_TYPE);
			String lTextInfoString 						= 	aData.getStringExtra(CameraActivity.SELFIE_TEXT_INFO);		
			String lPreviewTextInfoString 				= 	aData.getStringExtra(CameraActivity.SELFIE_PREVIEW_TEXT_INFO);
			aData.getStringExtra(CameraActivity.PICPAL_SUBJECT);
			
			String lUsersJSONInfo 							= aData.getStringExtra(CameraActivity.USERS_LIST_JSON);
			int lCount 										= 	aData.getIntExtra(CameraActivity.SELFIE_RETAKE_COUNT, 0);
			
			solmeraHuddleUtils.getInvitedUserIDsFromString(lUsersJSONInfo);
			
			// The huddle ID and media path must be non-empty, and both text info strings must be
			// present, even if empty.
			if((lPicpalID == null) || (lPicpalID.isEmpty() == true) || (lMediaPath == null) || (lMediaPath.isEmpty()==true) || (lTextInfoString == null) || (lPreviewTextInfoString == null))
			{
				Toast.makeText(GroupieBaseActivity.this, "Error in picpal collage data. Please retry", Toast.LENGTH_LONG).show();
				return;
			}		
		
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
			
			if(lPicpal == null)
			{
				Logger.d(TAG, "lPicpal is null");
				Toast.makeText(GroupieBaseActivity.this, "Error accessing picpal collage. Please retry", Toast.LENGTH_LONG).show();
				return;
			}
			
			JSONArray lTextInfoArray = new JSONArray();
			
			JSONObject lUserTextInfoObject = null;	
			
			try 
			{
				// A parse failure leaves the object null; the check below then shows the error and
				// stops.
				lUserTextInfoObject	= new JSONObject(lTextInfoString);		
				Logger.d(TAG, "");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			if(lUserTextInfoObject == null)
			{
				Toast.makeText(GroupieBaseActivity.this, "Error capturing picpal collage data. Please retry", Toast.LENGTH_LONG).show();
				return;
			}
			
			Logger.d(TAG, "lMediaPath: "+lMediaPath+"\n lIntentType: "+lIntentType+"\n lTextInfoString: "+lUserTextInfoObject.toString()+"\n lTextInfoArray: "+lTextInfoArray.toString()+" \n retake count "+lCount);
			
			String lTempFilePath = solmeraFileUtils.generatePicpalSelfTempFile(GroupieBaseActivity.this);
			
			File lTempFile = new File(lTempFilePath);
	
			// The camera is expected to have written the selfie to this temp path; a missing file
			// means there is nothing to copy.
			if(lTempFile.exists() == false)
			{
				Toast.makeText(GroupieBaseActivity.this, "Error capturing picture. Please retry", Toast.LENGTH_LONG).show();
				return;
			}
			String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPath(GroupieBaseActivity.this,lPicpalID, iSolmeraPicpalEngine.getProfileUser().getmUserID());
					
			//If participant file path is not null then check if the file exists or not. If there is a file then delete it.
			if(lParticipantFilePath != null)
			{		
				File lParticipantFile = new File(lParticipantFilePath);
				// The old participant image is deleted and its URI removed from the image cache,
				// so the new selfie is not replaced by a cached copy.
				if(lParticipantFile.exists() == true)
				{
					Logger.d(TAG, "sendeditedcollage: lParticipantFile exists. Deleting");
					String lUriString=Uri.fromFile(lParticipantFile).toString(); 
					lParticipantFile.delete();
					
					//After deleting empty the cache from Picasso
					solmeraPicasso.with(GroupieBaseActivity.this).invalidate(lUriString);	
				}			
			}
						
			//copy the self temp file to the participant file and delete the temp file
			try 
			{
				Logger.e(TAG, "copying from self temp file to participant file and deleting self temp file");
				// The temp file is deleted only after a successful copy; on an IOException it
				// stays on disk and the record is left untouched.
				solmeraFileUtils.copyCollageImage(lTempFile, new File(lParticipantFilePath));
				Logger.d(TAG,"Deleting self temp file after copying");
				lTempFile.delete();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				Toast.makeText(GroupieBaseActivity .this, "Error capturing picture. Please retry", Toast.LENGTH_LONG).show();
				return;
			}

			//Reset the previously saved text info before updating the new ones.
			lPicpal.updateTextInfo(iSolmeraPicpalEngine.getProfileUser().getmUserID(), null);
			lPicpal.setUserEnteredTextInfo("");
			
			lPicpal.setUserEnteredTextInfo(lTextInfoString);
			lPicpal.setPreviewTextInfo(lPreviewTextInfoString);
			//Set Can send variables equal to true so that the text and messsages can be sent.
			lPicpal.setCanSendImage(true);
			lPicpal.setCanSendText(true);
					
			
			//Increase the selfie SHA to indicate to server that the image is new
			lPicpal.setImageSHA(lPicpal.incrementSHA());
			
			//As it successfully took a selfie indicate it to server that this user's my respond is false
			lPicpal.setIShouldRespond(false);
			lPicpal.setCanSendImageAndText(true);
			
			//Mark the image and text as not yet sent
			lPicpal.setImageAndTextSent(false);
			
			//Save the retake count information from camera activity
			if(lCount != -1)
			{
				Logger.d(TAG, "Setting retake count to: "+lCount);
				lPicpal.setRetakeCount(lCount);
			}
			
			
			// The picpal is saved before the engine is told to send, so the sending code works
			// from the updated record.
			lPicpal.save();
			
			Logger.d(TAG,"Deleting participant file with text");
			
			// A previously composited image with text is removed along with its cache entry,
			// because it was built from the old selfie.
			String lParticipantImageWithText = solmeraFileUtils.generateParticipantMediaFileWithText(GroupieBaseActivity.this,lPicpalID, iSolmeraPicpalEngine.getProfileUser().getmUserID());
		
			if(lParticipantImageWithText != null)
			{		
				File lParticipantFileWithText = new File(lParticipantImageWithText);
				if(lParticipantFileWithText.exists() == true)
				{
					Logger.d(TAG, "sendeditedcollage: lParticipantFileWithtext exists. Deleting and removing cache");
					String lUriString=Uri.fromFile(lParticipantFileWithText).toString(); 
					lParticipantFileWithText.delete();
					
					//After deleting empty the cache from Picasso
					solmeraPicasso.with(GroupieBaseActivity .this).invalidate(lUriString);
				}			
			}
			
			//Send the data to the current huddle engine.
			iSolmeraPicpalEngine.setReceivedDataToIndividualHuddleEngine(lPicpalID, lMediaPath,lUserTextInfoObject,lCount);
			
			//Send the image to server with the text info
			iSolmeraPicpalEngine.sendImageAndTextInfoToServer(lPicpalID);
			
			//Let the huddle of this picpal check and accept pending friend requests
			HuddleEngine lHuddleEngine = HuddleEngine.getInstance(GroupieBaseActivity.this);
			if(lHuddleEngine != null)
			{
				// Only a huddle that is already known to the engine gets to check pending friend
				// requests.
				IndividualHuddleEngine lEngine = lHuddleEngine.getHuddle(lPicpalID);
				if(lEngine != null)
				{
					lEngine.checkAndAcceptFriendRequest();
				}
			}
			
			String lUserID = iSolmeraPicpalEngine.getProfileUser().getmUserID();
			
			// The preview broadcast carries this user as the friend and zero for size and
			// position.
			JSONObject lPreviewDetails = new JSONObject();
			try 
			{
				lPreviewDetails.put("picpal_id", lPicpalID);
				lPreviewDetails.put("friend_id", lUserID);
				lPreviewDetails.put("width", 0);
				lPreviewDetails.put("height", 0);
				lPreviewDetails.put("x", 0);
				lPreviewDetails.put("y", 0);
				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
			
			solmeraBroadcastUtils.broadcastPreviewImage(GroupieBaseActivity.this, lPicpalID, lPreviewDetails, false);
		}
	
	}
	
	/**
	 * Opens the home screen as a new activity on top; this activity is not finished.
	 */
	private void startHomescreen()
	{
		Intent lStartGalleryIntent = new Intent(GroupieBaseActivity.this, HomeScreenActivity.class);
		startActivity(lStartGalleryIntent);
	}
	
	/**
	 * Shows the dialog for a pending friend request
	 */
	protected void pendingInvitation(final String aUserDisplayName, final String aUserID)
	{
		Logger.d(TAG, "deleteInvitation called");

		if(aUserID == null)
		{
			Logger.e(TAG, "aUserID is null. Returning");
			return;
		}

		Logger.d(TAG, "aUserID is " + aUserID);
		
		final solmeraDialogUtils lDiloag = solmeraDialogUtils.getInstance();

		new Handler(Looper.getMainLooper()).post(new Runnable()		
		{
			@Override
			public void run()
			{
				lDiloag.showDialogWithTitleAndTwoOptions(GroupieBaseActivity .this, getResources().getString(R.string.pending), getResources().getString(R.string.friend_pending_body_one)+" "+aUserDisplayName+" "+getResources().getString(R.string.friend_pending_body_two), getResources().getString(R.string.friend_request_accept),getResources().getString(R.string.decline),false,
						new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() 
				{					
					@Override
					public void onYesButtonClick()
					{
						solmeraFlurryUtils.logEvent(TAG+":Accept friend");
						solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Accept friend"),null);

						//check for internet before sending invitation to server
						if(solmeraNetworkUtils.checkInternetConnection(GroupieBaseActivity .this) == true)
						{

							Logger.d(TAG, "Clicked Yes. Sending invitation to server");

							solmeraFlurryUtils.logEvent(GroupieBaseActivity.this.getClass().getSimpleName()+":Friend Request Accepted");
							solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Accepted"),null);

							// Accepting sends a friend request; an error in the reply is only
							// logged.
							iSolmeraPicpalEngine.sendFriendRequest(aUserID,null,new solmeraPicpalEngineCallbacks.OnFriendRequestListener()
							{
								@Override
								public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails)
								{
									if(aError != null)
									{
										Logger.e(TAG, "onFriendResponse() aError "+aError);
									}				
								}
							});

						}
						else
						{
							solmeraNetworkUtils.showNoInternetToast(GroupieBaseActivity .this);
						}
					}

					@Override	
					public void onNoButtonClick()
					{
						solmeraFlurryUtils.logEvent(TAG+":Decline friend");
						solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Decline friend"),null);

						//check for internet before sending invitation to server
						if(solmeraNetworkUtils.checkInternetConnection(GroupieBaseActivity .this) == true)
						{
							Logger.d(TAG, "Clicked Yes. Sending invitation to server");
							// Declining sends an unfriend request, and the reply is ignored.
							iSolmeraPicpalEngine.sendUnfriendRequest(aUserID, new solmeraPicpalEngineCallbacks.OnUnFriendRequestListener() 
							{							
								@Override
								public void onUnFriendResponse(String aError, String aUserID) 
								{
									
								}
							});
						}
						else
						{
							solmeraNetworkUtils.showNoInternetToast(GroupieBaseActivity .this);	
						}
					}
				});				
			}
		});		
	}	
}
