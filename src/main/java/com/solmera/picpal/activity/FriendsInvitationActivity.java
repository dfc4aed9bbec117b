/*
 * Runs a friends onboarding step: it loads the cached contacts, sorts them by display name, and
 * splits them into up to two pending requests, up to two contacts with status none and any
 * contacts with status both, leaving out IDs found in a fetched system-friends map. Screens appear
 * one at a time in a fixed priority (friends, pending, invite, unlock, empty), each reusing two
 * slot views whose ticks are toggled by taps and sent through the engine's friend-request call
 * when the main button is pressed. Boolean flags and ID lists, shared by the click handler, the
 * display logic and a local broadcast receiver, record which screen is up, and resetAll clears
 * them before every redisplay. Startup registers the receiver, starts the contact and socket
 * services and begins push registration with timed retries, then shows a progress dialog and
 * builds the first screen after a fixed delay. The empty screen offers share-based invitations
 * instead.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareLinkContent;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraServices.FacebookContactService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

/**
 * Implements OnCheckedChangeListener, but onCheckedChanged has only a default case, so
 * checked-state changes have no effect; slot selection is tracked through image views and onClick
 * instead.
 */
public class FriendsInvitationActivity extends
		GroupieBaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Holds this instance; it is set first thing in onCreate and used for the class's simple name
	 * in analytics event names and for field access in the analytics helpers.
	 */
	FriendsInvitationActivity myThis;
	private static final String TAG = "FriendsInvitationActivity";
	/**
	 * User IDs ticked on the invite screen. segregateUsers pre-fills it with every shown none
	 * contact, slot taps toggle entries, and the main button sends requests for a copy of it
	 * before clearing it.
	 */
	private ArrayList<String> iSelectedFFriendsList;
	/**
	 * At most two contacts with status none, in sorted order; index 0 fills the first slot and
	 * index 1 the second, and addOrRemoveUserFromList uses the same index.
	 */
	private List<solmeraFacebookContact> iFacebookContactsList;
	/**
	 * The HuddleConfig preferences, where ServerContactsLastSync holds the millisecond time of the
	 * last successful system-friends fetch, or 0 after a reset broadcast.
	 */
	private SharedPreferences iConfigPreference;
	private solmeraFacebookUtils iFacebookUtil;
	private RelativeLayout iFrindInfoLayoutOne;
	private RelativeLayout iFrindInfoLayoutTwo;
	private TextView iFriendOneNameText;
	private TextView iFriendTwoNameText;
	private ImageView iFriendOneImageView;
	private ImageView iFriendTwoImageView;
	private ImageView iFriendsCheckBoxOne;
	private ImageView iFriendsCheckBoxTwo;
	private Button iFriendsListDoneButton;
	/**
	 * True while the pending-request screen is up; together with iIsFriendsListShown it decides
	 * which selection list a slot tap edits.
	 */
	private boolean iIsPendingListShown = false;
	/**
	 * True once the invite screen is up; it makes the main button send invitations and end the
	 * step instead of accepting requests.
	 */
	private boolean iIsFriendsListShown = false;
	/**
	 * Lets the friends screen be shown at most once between resets; when set,
	 * displayAppropriateLayout falls through to the pending and invite branches.
	 */
	private boolean iIsPicpalFriendsShown = false;
	private boolean iIsPendingListPresent = false;
	private boolean iIsFriendsListPresent = false;
	private boolean iIsSystemFriedsDownloading = false;
	/**
	 * Stops displayAppropriateLayout from rebuilding once a pending or invite screen has been
	 * drawn; resetAll clears it before each redisplay.
	 */
	private boolean iIsLayoutAlreadyShown = false;
	/**
	 * Set when any contact has status both; chooses the unlock layout over the empty invitation
	 * layout when the step ends.
	 */
	private boolean iIsPicpalFriendsPresent = false;
	/**
	 * Set by a RefreshContact broadcast; the system-friends callback only redisplays while it is
	 * true.
	 */
	private boolean iIsBroadcastReceived = false;
	private Button iEmptyFriendsDoneButton;
	private solmeraPicpalEngine iSolmeraPicpalEngine;
	/**
	 * The loading dialog created by initFriendsDisplay; dismissProgress closes it but keeps the
	 * reference.
	 */
	private ProgressDialog iProgress;
	/**
	 * User IDs ticked on the pending screen, pre-filled by segregateUsers and passed as-is to
	 * inviteOrAcceptUsers, whose callbacks remove each answered ID from it.
	 */
	private ArrayList<String> iSelectedPendingUsersList;
	/**
	 * One-shot retry timer for push registration; non-null only while a retry is scheduled.
	 */
	private solmeraTimer iGCMTimer;
	private TextView iFriendInviteTitle;
	private TextView iFriendInviteBody;
	/**
	 * User IDs mapped to contacts from the system-friends fetch; any contact whose ID is a key is
	 * left out of all three groups. It starts empty, so nothing is excluded before a fetch
	 * succeeds.
	 */
	private HashMap<String , solmeraFacebookContact> iSystemFriendsHashmap = new HashMap<>();
	/**
	 * At most two pending contacts, replaced with a new list by each segregateUsers pass.
	 */
	private List<solmeraFacebookContact> iPendingContactsList;
	/**
	 * Contacts with status both. Unlike the other two groups it has no size cap and is appended to
	 * rather than replaced, so clearContactList must empty it before the next segregation.
	 */
	private List<solmeraFacebookContact> iPicpalFriendsContactList;
	/**
	 * Static, so the last chosen channel ("Facebook" or "WhatsApp") is shared by every instance of
	 * this activity and outlives a recreation within the same process.
	 */
	private static String iInvitationType = null;
	/**
	 * Path of the generated Messenger invitation image, written in the image callback and read by
	 * the runnable that callback posts.
	 */
	private String iFriendInvitationImagePath = null;
	
   @Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog from outliving the activity window;
		// any failure is swallowed by dismissProgress.
		dismissProgress();
		super.onDestroy();
		// Pairs with the registration in onCreate so no RefreshContact or reset broadcast reaches
		// a destroyed activity.
		UnregisterBroadcastReceiver();
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() +":ended");
		// Closes the analytics session opened in onCreate.
		solmeraFlurryUtils.endSession(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myThis = this;
		solmeraSharedPreference lPreference = new solmeraSharedPreference(this, "UserProfile");
		// Clears the gallery-shown flag on entry; only the unlock button sets it back to true.
		if(lPreference.isGalleryShown()) {
			lPreference.setIsGalleryShown(false);
		}
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() +":started");
		Logger.d(TAG, "onCreate()");
		iFacebookUtil = new solmeraFacebookUtils();
		// The Facebook SDK is set up here, before any click can reach the link-sharing path that
		// uses iFacebookUtil.
		iFacebookUtil.initFacebookSDK(getApplicationContext());
		
		// Registered before FacebookContactService is started, so a broadcast that follows the
		// service start is not lost.
		registerForLocalBroadcastListener();
		startService(new Intent(this,FacebookContactService.class));
		// The engine must be assigned before registerGCM and initFriendsDisplay, which both call
		// it.
		iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(this);
		iConfigPreference = getSharedPreferences("HuddleConfig", Context.MODE_PRIVATE);
		registerGCM();
		startService(new Intent(this,SocketConnectionService.class));
		// Runs last because it needs the engine, the config preferences and the registered
		// receiver.
		initFriendsDisplay();
	}
	
	private void registerForLocalBroadcastListener() {
		// Only these three actions reach mMessageReceiver, and LocalBroadcastManager limits
		// delivery to broadcasts sent inside this app process.
		IntentFilter lFilter = new IntentFilter("RefreshContact");
		lFilter.addAction("ResetContactSyncTime");
		lFilter.addAction("InternetBroadcast");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				lFilter);
	}
	
	private void UnregisterBroadcastReceiver() {
		Logger.d(TAG, "Unregistering local broadcast receiver");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Handles the three actions registered above. LocalBroadcastManager delivers on the main
	 * thread, so the direct view work in the reset branch runs on the UI thread.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Broadcast message received");
			String lAction =  intent.getAction();
			switch(lAction) {
			case "RefreshContact":
				Logger.d(TAG, "Broadcast to refresh contact");
				// Marks that a refresh arrived so a system-friends response still in flight also
				// redisplays. The two runnables below run in posting order: first the old dialog
				// closes, then state is cleared and initFriendsDisplay starts a new fetch with a
				// new progress dialog.
				iIsBroadcastReceived = true;
				//refresh contact list
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						dismissProgress();
					}

				});
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
		
					@Override
					public void run() {
						resetAll();
						initFriendsDisplay();
					}
				});
				break;
			case "ResetContactSyncTime":
				
				Logger.d(TAG, "Broadcast received of reset contact sync time");
				// Zeroing the last-sync time, then rebuilding and broadcasting a contact sync,
				// forces a full reload. Each friend-request response in inviteOrAcceptUsers sends
				// this broadcast, so every accepted or invited user triggers one rebuild.
				iConfigPreference.edit().putLong("ServerContactsLastSync", 0).commit();
				resetAll();
				initFriendsDisplay();
				solmeraBroadcastUtils.broadcastContactSync(FriendsInvitationActivity.this);
				break;
			case "InternetBroadcast":
				Logger.d(TAG, "Broadcast received of internet presence");
				// Connectivity is back, so push registration is tried again; a further failure
				// schedules a new retry timer.
				registerGCM();
				break;
			default:
				break;
			}
			
		}
	};

	/**
	 * Splits the sorted contacts in three passes over the same list. The first two passes keep
	 * contacts with a non-empty display name that are not system friends and stop after two
	 * matches: status pending goes to iPendingContactsList, none to iFacebookContactsList, and
	 * each kept ID is added once to its selection list so it starts ticked. The third pass keeps
	 * every status both contact with an ID longer than four characters. Example, sorted [Ann
	 * pending, Ben none, Cat pending, Dan pending, Eve both]: pending [Ann, Cat], none [Ben], both
	 * [Eve]; Dan is dropped because the count is already 2 when the loop reaches him.
	 */
	private void segregateUsers(List<solmeraFacebookContact> aContactList) {
		Logger.d(TAG, "segregateUsers: Segregating friends");
		if(!aContactList.isEmpty()){
			List<solmeraFacebookContact> lPendingFriedsList = null;
			{
				Logger.d(TAG, "segregateUsers: Destroying temp invited friends list");
				lPendingFriedsList = new ArrayList<>();
				int lPendingFriendsCounts = 0;
				for(int i=0 ;i<aContactList.size();i++) {
					solmeraFacebookContact contact = aContactList.get(i);	
					// The count is checked at the top of each iteration, so the loop stops on the
					// element after the second match and never keeps a third.
					if(lPendingFriendsCounts ==2)
					break;
					String lStatus = contact.getUserStatus();
					String lDisplayName = contact.getiDisplayName();
					if(lStatus!= null && lStatus.equals("pending") && lDisplayName != null && !lDisplayName.isEmpty() && iSystemFriendsHashmap.get(contact.getUserID()) == null) {
						if(iSelectedPendingUsersList == null){
							iSelectedPendingUsersList = new ArrayList<String>();
						}
						lPendingFriedsList.add(contact);
						// The contains check prevents duplicate IDs when segregateUsers runs again
						// without the selection being cleared, as happens after the friends
						// screen's button.
						if(!iSelectedPendingUsersList.contains(contact.getUserID())) {
							iSelectedPendingUsersList.add(contact.getUserID());
						}
						lPendingFriendsCounts++;
						Logger.d(TAG, "segregateUsers: assigning iIsPendingListPresent to true");
						iIsPendingListPresent = true;
					}
				}
				// Assigned after the loop, so an empty list, not null, results when no pending
				// contact qualifies.
				iPendingContactsList = lPendingFriedsList;
			}
			
			{
				
				Logger.d(TAG, "segregateUsers: Destroying temp lPendingFriedsList list");
				List<solmeraFacebookContact> lFacebookFriedsList = new ArrayList<>();
				int lFacebookFriendsCounts = 0;
				for(int j=0 ;j<aContactList.size();j++) {
					solmeraFacebookContact contact = aContactList.get(j);
					if(lFacebookFriendsCounts ==2)
						break;
					String lStatus =contact.getUserStatus();
					String lDisplayName = contact.getiDisplayName();
					if(lStatus!= null && lStatus.equals("none") && lDisplayName != null && !lDisplayName.isEmpty() && iSystemFriendsHashmap.get(contact.getUserID()) == null) {
						Logger.d(TAG, "segregateUsers: lDisplayName: " + lDisplayName + " for status none");
						if(iSelectedFFriendsList == null) {
							iSelectedFFriendsList = new ArrayList<String>();
						}
						if(!iSelectedFFriendsList.contains(contact.getUserID())) {
							iSelectedFFriendsList.add(contact.getUserID());
						}
						lFacebookFriedsList.add(contact);
						lFacebookFriendsCounts++;
						
						Logger.d(TAG, "segregateUsers: assigning iIsFriendsListPresent to true");
						iIsFriendsListPresent = true;
					}
				}
				iFacebookContactsList = lFacebookFriedsList;
			}	
			
			{
				for(int k=0 ;k<aContactList.size();k++) {
					solmeraFacebookContact contact = aContactList.get(k);
					String lStatus =contact.getUserStatus();
					String lUserID = contact.getUserID();
					Logger.d(TAG, "segregateUsers: lDisplayName: " + contact.getiDisplayName() + " for status both");
					// This pass has no display-name check and no cap; a null ID or one of four
					// characters or fewer is skipped.
					if(lStatus!= null && lStatus.equals("both") && lUserID!= null && lUserID.length()>4 && iSystemFriendsHashmap.get(lUserID)==null) {
						if(iPicpalFriendsContactList == null) {
							Logger.d(TAG, "segregateUsers: Creating new iPicpalFriendList");
							iPicpalFriendsContactList = new ArrayList<solmeraFacebookContact>();
						}
						if(!iIsPicpalFriendsPresent){
							Logger.d(TAG, "segregateUsers: Making iIsPicpalFriendsPresent to true");
							iIsPicpalFriendsPresent = true;
						}
						Logger.d(TAG, "segregateUsers: Adding userID to iPicpalFriendList");
						iPicpalFriendsContactList.add(contact);
					}
				}
			}
		}
		
		else{
			Logger.w(TAG, "no contacts. Not segregating");
		}
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Dispatches every button and slot tap. The main button's meaning depends on
	 * iIsFriendsListShown and iIsFriendsListPresent; the share rows post their work to the main
	 * looper so it runs after the current click finishes.
	 */
	@Override
	public void onClick(View v) {
		int lID = v.getId();
		switch (lID) {
		case R.id.invitation_friend_request_yes: {
			
			
			
			Logger.d(TAG, "iIsFriendsListPresent: " +iIsFriendsListPresent +" iIsPendingListShown: "+iIsPendingListShown +" iIsFriendsListShown: "+iIsFriendsListShown +" iIsPendingListPresent: "+iIsPendingListPresent);
			
			// Invite screen is up: send invitations for the ticked IDs, record the counts and end
			// the step.
			if(iIsFriendsListShown){
				Logger.d(TAG, "iIsFriendsListShown is done. Starting Homescreen screen");
				if(!solmeraNetworkUtils.checkInternetConnection(this)){
					solmeraNetworkUtils.showNoInternetToast(this);
					return;
				}
				// A copy is passed because the selection is cleared two lines later; the response
				// callbacks remove IDs from the copy instead. A null selection sends nothing.
				inviteOrAcceptUsers(iSelectedFFriendsList != null ? new ArrayList<String>(iSelectedFFriendsList) : null,false);
				setAdjustAndFlurryForFriendsList();
				iSelectedFFriendsList.clear();
				// With no status both contacts the step ends on the empty invitation layout,
				// otherwise on the unlock layout.
				if(!iIsPicpalFriendsPresent) {
					loadEmptyLayout();
				}
				else{
					loadCompleteLayout();
				}
				
			}
			else{
				Logger.d(TAG, "Accepting friend request for list of users");
				// Pending screen with no none contacts to follow: accept the ticked requests and
				// end the step.
				if(!iIsFriendsListPresent) {
					Logger.d(TAG, "iIsFriendsListShown is done or friends list not present. Starting Homescreen screen");
					if(!solmeraNetworkUtils.checkInternetConnection(this)){
						solmeraNetworkUtils.showNoInternetToast(this);
						return;
					}
					// A null selection means segregateUsers found no pending contact; the call is
					// skipped but the step still ends.
					if(iSelectedPendingUsersList != null) {
						Logger.d(TAG, "iSelectedPendingUsersList not null and empty. accepting request ");
						inviteOrAcceptUsers(iSelectedPendingUsersList,false);
						setAdjustAndFlurryForPendingList();
					}
					if(!iIsPicpalFriendsPresent) {
						loadEmptyLayout();
					}
					else{
						loadCompleteLayout();
					}
				}
				
				else {
				Logger.d(TAG, "friends list pending to show. Showing friends list");
				if(!solmeraNetworkUtils.checkInternetConnection(this)){
					solmeraNetworkUtils.showNoInternetToast(this);
					return;
				}
				// Pending screen with none contacts to follow: accept, then reuse the same layout
				// for the invite screen.
				inviteOrAcceptUsers(iSelectedPendingUsersList,false);
				setAdjustAndFlurryForPendingList();
				// resetViews hides both slots and assignUsers shows only the slots that receive a
				// contact, so with one none contact the second slot stays hidden.
				resetViews();
				iFriendInviteTitle.setText(R.string.friend_invitation_send);
				iFriendInviteBody.setText(R.string.friend_invitation_send_body);
				if(iFacebookContactsList != null && !iFacebookContactsList.isEmpty()){
					// From now on the main button takes the invitation branch above.
					iIsFriendsListShown = true;
					iFriendsListDoneButton.setText(R.string.invitation_friend_next);
					for(int lContactsPosition =0 ;lContactsPosition<iFacebookContactsList.size();lContactsPosition++) {
						solmeraFacebookContact lContact = iFacebookContactsList.get(lContactsPosition);
						switch (lContactsPosition) {
						case 0: {
							assignUsers(lContact, iFrindInfoLayoutOne, iFriendOneImageView,
									iFriendOneNameText,iFriendsCheckBoxOne);
						}
							break;
						case 1: {
							assignUsers(lContact, iFrindInfoLayoutTwo, iFriendTwoImageView,
									iFriendTwoNameText,iFriendsCheckBoxTwo);
						}
							break;
						default:
							break;
						}
					}
				}
			}
			}
			break;
		}

		case R.id.invitation_friend_present_yes: {
			// Pressed on the friends screen. iIsPicpalFriendsShown is already true, so
			// displayAppropriateLayout skips the friends branch and moves to the pending or invite
			// screen, or ends the step.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					displayAppropriateLayout();
				}
			});
			
			break;
		}
		case R.id.friend_item_one: {
			Logger.d(TAG, "friend item one clicked");
			// Slot indexes 0 and 1 match the list indexes used when the slots were filled.
			addOrRemoveUserFromList(0);
			break;
		}
		case R.id.friend_item_two: {
			Logger.d(TAG, "friend item one clicked");
			addOrRemoveUserFromList(1);
			break;
		}

		case R.id.friend_unlock_yes: {
			Logger.d(TAG, "done button of emtpry view clicked. Starting Homescreen activity");
			solmeraSharedPreference lPreference = new solmeraSharedPreference(this, "UserProfile");
			// Sets the gallery-shown flag that onCreate cleared, then leaves the onboarding step.
			if(!lPreference.isGalleryShown()) {
				lPreference.setIsGalleryShown(true);
			}
			startHomeScreenActivity();
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AdjustHuddleEventOnboardDone"), null);
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Unlock Button Clicked"), null);
			solmeraFlurryUtils.logEvent("FriendsInvitationActivity:Unlock Button Clicked");
			break;
		}

		case R.id.friends_invitation_search_button: {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					startSearchFriendActivity();
				}
			});
			
			break;
		}
		
		case R.id.invite_facebook: {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					// When the config allows it, the invitation goes through
					// FriendInvitationActivity with "Facebook" as its channel, provided the
					// Messenger or the Facebook app is installed; otherwise inviteFacebookWithLink
					// builds a link post or Messenger image. loadEmptyLayout leaves this row
					// hidden while still attaching its listener.
					if(solmeraConfig.getInstance().canShowCameraForInvitation()) {
						iInvitationType = "Facebook";
						String lFBMessengerPackage = "com.facebook.orca"; // Facebook Messenger package name
						if (!solmeraGenericUtils.appInstalledOrNot(FriendsInvitationActivity.this,lFBMessengerPackage)&& !solmeraGenericUtils.isFabookappInstalled(FriendsInvitationActivity.this)) {
							Toast.makeText(FriendsInvitationActivity.this, R.string.install_facebook, Toast.LENGTH_SHORT).show();
						} else {
							startFriendInvitationActivity(iInvitationType);
					}
					}
					else{
						inviteFacebookWithLink();
					
					}
				}
			});
			
			break;
		}
		
		case R.id.invite_whatsapp: {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					
					// Same config switch as the Facebook row: either the separate invitation
					// activity or a text link shared straight to WhatsApp.
					if(solmeraConfig.getInstance().canShowCameraForInvitation()){
						iInvitationType = "WhatsApp";
						startFriendInvitationActivity("WhatsApp");
					}
					else{
						inviteWhatsAppWithLink();
					}
					
					
				}
			});
			
			break;
		}
		
		case R.id.invite_message: {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					// Posted like the other share rows; the SMS path has no config switch.
					inviteMessage();
				}
			});
			
		}
		break;
		default:
			break;
		}
	}
	
	private void startHomeScreenActivity() {
		Logger.d(TAG, "startHomeScreenActivity()++");
		Intent lHomeScreenActivity = new Intent(this ,HomeScreenActivity.class);
		// NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the home screen
		// cannot return here; finish ends this instance as well.
		lHomeScreenActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(lHomeScreenActivity);
		finish();
		Logger.d(TAG, "startHomeScreenActivity()--");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {

		default:
			break;
		}

	}
	
	/**
	 * Fetches a missing profile image through the engine. The caller tags the image view with the
	 * user ID first, and on completion the picture is drawn only if the tag still equals the
	 * answered ID, so a slot refilled with another contact meanwhile is not overwritten by a late
	 * result. Errors and a null path are only logged, leaving the default picture.
	 */
	private void downloadProfileImage(String aUserID, String aImageID , final ImageView aUserImageview) {
		Logger.d(TAG, "downloadProfileImage()++");
		if(aImageID!= null && aUserImageview != null){
			iSolmeraPicpalEngine.getProfileImagePath(aUserID, aImageID, new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {
			
			@Override
			public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
				if(aError != null) {
					Logger.d(TAG, "Error download image " + aError);
				}
				else if(aSavedPath == null) {
					Logger.e(TAG, "saved path is null");
				}
				else{
					Logger.e(TAG, "aSavedPath: " + aSavedPath);
					String lImageViewTAG = (String)aUserImageview.getTag();
					if(lImageViewTAG!= null && lImageViewTAG.equals(aUserID)) {
						// Draws a circular thumbnail of 40 by 40 dp, converted to pixels for the
						// current screen density.
						solmeraImageUtils.displayPicassoCircularThumbnail(FriendsInvitationActivity.this,aSavedPath,(int)solmeraGenericUtils.convertDpToPixel(40, FriendsInvitationActivity.this),(int)solmeraGenericUtils.convertDpToPixel(40, FriendsInvitationActivity.this), aUserImageview);
					}
				}
				
			}
		});
		Logger.d(TAG, "downloadProfileImage()--");
		}
		else{
			Logger.e(TAG, "Either aImageID or aUserImageView is null. Cannot proceed");
			Logger.d(TAG, "downloadProfileImage()--");
		}
	}
	
	/**
	 * Fills one selectable slot: shows it, makes it clickable, sets the name and shows the active
	 * checkbox, matching the pre-ticked state segregateUsers gives every shown contact. A cached
	 * image path is drawn at once; otherwise the view is tagged with the user ID and the image
	 * downloaded. A contact without an image ID keeps the picture the view already had, which
	 * resetViews sets to the default. Any null argument makes it return without touching the
	 * views.
	 */
	private void assignUsers(solmeraFacebookContact aContacts,
			RelativeLayout aUserInfoLayout, ImageView aUserImageView,
			TextView aUserNameTextView,ImageView aUserSelectBox) {
		Logger.d(TAG, "assignUsers()++");
		if (aContacts != null && aUserInfoLayout != null
				&& aUserImageView != null && aUserNameTextView != null && aUserSelectBox != null) {
			Logger.d(TAG, "assigning details for user " + aContacts.getNameToDisplay());
			aUserInfoLayout.setVisibility(View.VISIBLE);
			aUserInfoLayout.setOnClickListener(this);
			aUserNameTextView.setText(aContacts.getiDisplayName());
			aUserSelectBox.setVisibility(View.VISIBLE);
			aUserSelectBox.setImageResource(R.drawable.new_add_contact_active);
			
			String lUserThreeImageID = aContacts.getUserImageID();
			if (lUserThreeImageID != null && !lUserThreeImageID.isEmpty()) {
				Logger.d(TAG, "User one image ID is " + lUserThreeImageID);
				String lProfileImagePath = iSolmeraPicpalEngine.doesProfileImageExist(lUserThreeImageID);
				if (lProfileImagePath != null && !lProfileImagePath.isEmpty()) {
					solmeraImageUtils.displayPicassoCircularThumbnail(
							FriendsInvitationActivity.this, lProfileImagePath,
							(int)solmeraGenericUtils.convertDpToPixel(40, FriendsInvitationActivity.this), (int)solmeraGenericUtils.convertDpToPixel(40, this),
							aUserImageView);
				} else {
					Logger.d(TAG, "lProfileImagePath is null or empty. Downloading");
					aUserImageView.setTag(aContacts.getUserID());
					downloadProfileImage(aContacts.getUserID(), aContacts.getUserImageID(), aUserImageView);
				}
			}
			Logger.d(TAG, "assignUsers()--");
		} else {
			Logger.e(TAG, "Passed parameter error. Return");
			Logger.d(TAG, "assignUsers()--");
		}
	}

	/**
	 * Fills a slot on the friends screen, which has no checkboxes: no click listener is set, so
	 * taps on these slots do nothing there.
	 */
	private void assignFriends(solmeraFacebookContact aContacts,
			RelativeLayout aUserInfoLayout, ImageView aUserImageView,
			TextView aUserNameTextView) {
		Logger.d(TAG, "assignUsers()++");
		if (aContacts != null && aUserInfoLayout != null
				&& aUserImageView != null && aUserNameTextView != null) {
			Logger.d(TAG, "assigning details for user " + aContacts.getNameToDisplay());
			aUserInfoLayout.setVisibility(View.VISIBLE);
			aUserNameTextView.setText(aContacts.getiDisplayName());
			String lUserThreeImageID = aContacts.getUserImageID();
			if (lUserThreeImageID != null && !lUserThreeImageID.isEmpty()) {
				Logger.d(TAG, "User one image ID is " + lUserThreeImageID);
				String lProfileImagePath = iSolmeraPicpalEngine.doesProfileImageExist(lUserThreeImageID);
				if (lProfileImagePath != null && !lProfileImagePath.isEmpty()) {
					solmeraImageUtils.displayPicassoCircularThumbnail(
							FriendsInvitationActivity.this, lProfileImagePath,
							(int)solmeraGenericUtils.convertDpToPixel(40, FriendsInvitationActivity.this), (int)solmeraGenericUtils.convertDpToPixel(40, this),
							aUserImageView);
				} else {
					Logger.d(TAG, "lProfileImagePath is null or empty. Downloading");
					aUserImageView.setTag(aContacts.getUserID());
					downloadProfileImage(aContacts.getUserID(), aContacts.getUserImageID(), aUserImageView);
				}
			}
			Logger.d(TAG, "assignUsers()--");
		} else {
			Logger.e(TAG, "Passed parameter error. Return");
			Logger.d(TAG, "assignUsers()--");
		}
	}
	
	/**
	 * Sends one engine friend request per ID, used both to accept pending requests and to invite.
	 * A single progress dialog covers the batch; each response posts a dismissal of it, so the
	 * first response closes it and later dismissals land in the catch blocks. A null or empty list
	 * sends nothing and shows no dialog.
	 */
	private void inviteOrAcceptUsers(final ArrayList<String>aUsersList, final boolean aShouldStartHomescreen) {
		Logger.d(TAG, "inviteOrAcceptUsers()++");
		if(aUsersList == null || aUsersList.isEmpty()) {
			Logger.e(TAG, "Either aUsersList is null or emty. Return");
			// Every call in this class passes false, so neither this branch nor the one in the
			// callback runs from here.
			if(aShouldStartHomescreen){
				Logger.d(TAG, "Starting homescreen activity");
				startHomeScreenActivity();
			}
			Logger.d(TAG, "inviteOrAcceptUsers()--");
		}
		else{
			final ProgressDialog lProgress = ProgressDialog.show(FriendsInvitationActivity.this, "", "",true);
			for(final String lUserID : aUsersList) {
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Friend Request Sent");
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Sent"), null);
				// The ID is removed from the list below whether or not aError is set.
				iSolmeraPicpalEngine.sendFriendRequest(lUserID, null, new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {
					
					
					@Override
					public void onFriendResponse(String aError,String aUserID,solmeraFacebookContact aSavedFriendDetails) {
						Logger.d(TAG, "onFriendResponse()++");
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								if (lProgress != null) {
									try {
										lProgress.dismiss();
									} catch (IllegalArgumentException e) {
									} catch (Exception e) {
									}
								}
							}
						});
						
						
						// aUsersList is either the activity's own selection list or a copy of it.
						// Each response removes its ID from that list and then broadcasts a reset
						// of the contact sync time.
						for(int lUsersCount =0 ;lUsersCount<aUsersList.size();lUsersCount++) {
							String lArrayListUserID   = aUsersList.get(lUsersCount);
							if(lArrayListUserID.equals(lUserID)){
								Logger.d(TAG, "Response received for ID. Deleting");
								aUsersList.remove(lUsersCount);
								solmeraBroadcastUtils.broadcastResetContactSyncTime(FriendsInvitationActivity.this);
								break;
							}
						}
						if(aShouldStartHomescreen) {
							Logger.d(TAG, "Starting homescreen");
							startHomeScreenActivity();
							 finish();
						}
						Logger.d(TAG, "onFriendResponse()--");
					}
				});
			}
		Logger.d(TAG, "inviteOrAcceptUsers()--");
		}
	}
	

	/**
	 * Returns both slots to their blank state: hidden, default picture, empty name and visible
	 * checkbox. Each field is null-checked because resetAll can run before any layout has bound
	 * these views, or after setFriendsView, which does not bind the checkboxes.
	 */
	private void resetViews() {
		Logger.d(TAG, "resetView()++");
		if(iFrindInfoLayoutOne!=null){
			iFrindInfoLayoutOne.setVisibility(View.GONE);
		}
		if(iFrindInfoLayoutTwo!= null) {
			iFrindInfoLayoutTwo.setVisibility(View.GONE);
		}
		if(iFriendOneImageView!=null){
			iFriendOneImageView.setImageResource(R.drawable.default_profile_pic);
		}
		if(iFriendTwoImageView!=null) {
			iFriendTwoImageView.setImageResource(R.drawable.default_profile_pic);
		}
		if(iFriendsCheckBoxOne!=null){
			iFriendsCheckBoxOne.setVisibility(View.VISIBLE);
		}
		if(iFriendsCheckBoxTwo!=null) {
			iFriendsCheckBoxTwo.setVisibility(View.VISIBLE);
		}
		if(iFriendOneNameText!= null) {
			iFriendOneNameText.setText("");
		}
		if(iFriendTwoNameText!=null) {
			iFriendTwoNameText.setText("");
		}
		Logger.d(TAG, "resetView()--");
	}
	
	/**
	 * Toggles the tapped slot's contact in the selection for the screen that is up: the invite
	 * list when the invite screen shows or the pending screen does not, else the pending list. A
	 * found ID is removed and its checkbox greyed, and the button reads skip once the selection is
	 * empty. A missing ID is added and its checkbox made active, and the button reads next on the
	 * invite screen or done on the pending screen. Example, pending [A, B] both ticked: tap 0
	 * removes A; tap 1 removes B and shows skip; tap 0 again adds A and shows done.
	 */
	private void addOrRemoveUserFromList(int aPosition) {
		Logger.d(TAG, "addOrRemoveUserFromList()++");
		if(iIsFriendsListShown || !iIsPendingListShown) {
			Logger.d(TAG, "Clicked for Facebook Friends");
			if(iSelectedFFriendsList == null) {
				Logger.e(TAG, "iSelectedFriendslist is null. Return");
				Logger.d(TAG, "addOrRemoveUserFromList()--");
			}
			else{
				try {
					// A position with no contact throws IndexOutOfBoundsException, which the catch
					// below only prints.
					solmeraFacebookContact lContact = iFacebookContactsList.get(aPosition);
					for(int luserPosition = 0 ;luserPosition<iSelectedFFriendsList.size();luserPosition++) {
						String lUserID = iSelectedFFriendsList.get(luserPosition);
						if(lUserID!=null && lUserID.equals(lContact.getUserID())) {
							Logger.d(TAG, "User found at positoin " + luserPosition+ " Removing");
							iSelectedFFriendsList.remove(luserPosition);
							switch (aPosition) {
							case 0: {
								if(iFriendsCheckBoxOne!=null) {
									Logger.d(TAG, "unchecking for one");
									iFriendsCheckBoxOne.setImageResource(R.drawable.new_add_contact_inactive);
								}								
							}
								break;
							case 1: {
								if(iFriendsCheckBoxTwo!=null) {
									Logger.d(TAG, "unchecking for two");
									iFriendsCheckBoxTwo.setImageResource(R.drawable.new_add_contact_inactive);
								}
							}
								break;

							default:
								break;
							}
							if(iSelectedFFriendsList.isEmpty()) {
								Logger.d(TAG, "iSelectedPendingUsersList is empty. Changing text");
								iFriendsListDoneButton.setText(R.string.invitation_friend_skip);
							}
							// Returns right after removing, so the same tap cannot re-add the ID.
							return;
						}
					}
					Logger.d(TAG, "User not in Facebook friends list. Adding");
					iSelectedFFriendsList.add(lContact.getUserID());
					switch (aPosition) {
					case 0: {
						if(iFriendsCheckBoxOne!=null) {
							Logger.d(TAG, "checking for one");
							iFriendsCheckBoxOne.setVisibility(View.VISIBLE);
							iFriendsCheckBoxOne.setImageResource(R.drawable.new_add_contact_active);
						}
					}
						break;
					case 1: {
						if(iFriendsCheckBoxTwo!=null) {
							Logger.d(TAG, "checking for two");
							iFriendsCheckBoxTwo.setVisibility(View.VISIBLE);
							iFriendsCheckBoxTwo.setImageResource(R.drawable.new_add_contact_active);
						}
					}
						break;

					default:
						break;
					}
					Logger.d(TAG, "iSelectedFFriendsList is empty. Changing text");
					iFriendsListDoneButton.setText(R.string.invitation_friend_next);
					Logger.d(TAG, "addOrRemoveUserFromList()--");
					return;
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
	}
			
		else{
			Logger.d(TAG, "Clicked on pending user one");
			if(iSelectedPendingUsersList == null) {
				Logger.e(TAG, "iSelectedFriendslist is null. Return");
				Logger.d(TAG, "addOrRemoveUserFromList()--");
			}
			else{
				try {
					solmeraFacebookContact lContact = iPendingContactsList.get(aPosition);
					for(int luserPosition = 0 ;luserPosition<iSelectedPendingUsersList.size();luserPosition++) {
						String lUserID = iSelectedPendingUsersList.get(luserPosition);
						if(lUserID!=null && lUserID.equals(lContact.getUserID())) {
							Logger.d(TAG, "User found at positoin " + luserPosition+ " Removing");
							iSelectedPendingUsersList.remove(luserPosition);
							switch (aPosition) {
							case 0: {
								if(iFriendsCheckBoxOne!=null) {
									Logger.d(TAG, "unchecking for one");
									iFriendsCheckBoxOne.setImageResource(R.drawable.new_add_contact_inactive);
								}								
							}
								break;
							case 1: {
								if(iFriendsCheckBoxTwo!=null) {
									Logger.d(TAG, "unchecking for two");
									iFriendsCheckBoxTwo.setImageResource(R.drawable.new_add_contact_inactive);
								}
							}
								break;

							default:
								break;
							}
							if(iSelectedPendingUsersList.isEmpty()) {
								Logger.d(TAG, "iSelectedPendingUsersList is empty. Changing text");
								iFriendsListDoneButton.setText(R.string.invitation_friend_skip);
							}
							return;
						}
					}
					Logger.d(TAG, "User not in list. Adding");
					iSelectedPendingUsersList.add(lContact.getUserID());
					switch (aPosition) {
					case 0: {
						if(iFriendsCheckBoxOne!=null) {
							Logger.d(TAG, "checking for one");
							iFriendsCheckBoxOne.setImageResource(R.drawable.new_add_contact_active);
						}
					}
						break;
					case 1: {
						if(iFriendsCheckBoxTwo!=null) {
							Logger.d(TAG, "checking for two");
							iFriendsCheckBoxTwo.setImageResource(R.drawable.new_add_contact_active);
						}
					}
						break;

					default:
						break;
					}
					Logger.d(TAG, "iSelectedPendingUsersList is empty. Changing text");
					iFriendsListDoneButton.setText(R.string.invitation_friend_done);
				}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		}
	}
	
	/**
	 * Chooses the screen in priority order: friends screen (once per reset), pending screen,
	 * invite screen, unlock layout, empty layout. It sorts the contact list in place and
	 * re-segregates it on every run. Only the pending and invite branches set
	 * iIsLayoutAlreadyShown, so the friends screen's button can call this again to move on.
	 */
	private void displayAppropriateLayout() {
		Logger.d(TAG, "displayAppropriateLayout()++");
		if(iIsLayoutAlreadyShown){
			Logger.d(TAG, "displayAppropriateLayout: iIsLayoutAlreadyShown is shown. Return");
		}
		else {
			PicpalApplication app = (PicpalApplication) getApplicationContext();
			List<solmeraFacebookContact> lContactsList = PicpalApplication.getiFacebookContacts();
			if(lContactsList != null && !lContactsList.isEmpty()){
				// Sorting before segregating means each screen's two slots show the alphabetically
				// first qualifying contacts.
				SortUsersList(lContactsList);
				segregateUsers(lContactsList);
				if(iPicpalFriendsContactList != null && !iPicpalFriendsContactList.isEmpty() && !iIsPicpalFriendsShown) {
					setFriendsView();
					Logger.d(TAG, "iPendingList is not null. Displaying items");
					iIsPicpalFriendsShown = true;
					for (int lContactsPosition = 0; lContactsPosition < iPicpalFriendsContactList.size(); lContactsPosition++) {
						solmeraFacebookContact lContact = iPicpalFriendsContactList.get(lContactsPosition);
						switch (lContactsPosition) {
						case 0: {
							assignFriends(lContact, iFrindInfoLayoutOne,
									iFriendOneImageView, iFriendOneNameText);
						}
							break;
						case 1: {
							assignFriends(lContact, iFrindInfoLayoutTwo,
									iFriendTwoImageView, iFriendTwoNameText);
						}
							break;
						default:
							break;
						}
					}
				}
				else if(iPendingContactsList != null && !iPendingContactsList.isEmpty()) {
				// setActivityView must run before assignUsers because it rebinds the slot fields
				// to the newly inflated layout.
				setActivityView();
				iIsLayoutAlreadyShown = true;
				Logger.d(TAG, "iPendingList is not null. Displaying items");
				iIsPendingListShown = true;
				for(int lContactsPosition =0 ;lContactsPosition<iPendingContactsList.size();lContactsPosition++) {
					solmeraFacebookContact lContact = iPendingContactsList.get(lContactsPosition);
					switch (lContactsPosition) {
					case 0: {
						assignUsers(lContact, iFrindInfoLayoutOne, iFriendOneImageView,
								iFriendOneNameText,iFriendsCheckBoxOne);
					}
						break;
					case 1: {
						assignUsers(lContact, iFrindInfoLayoutTwo, iFriendTwoImageView,
								iFriendTwoNameText,iFriendsCheckBoxTwo);
					}
						break;
					default:
						break;
					}
				}
				// The pending screen's button starts as done; taps may change it to skip.
				iFriendsListDoneButton.setText(R.string.invitation_friend_done);
				}
			
			else if(iFacebookContactsList != null && !iFacebookContactsList.isEmpty()){
				iIsLayoutAlreadyShown = true;
					setActivityView();
					iIsFriendsListShown = true;
					// The invite screen shares the pending layout and only swaps the title, body
					// and button text.
					iFriendInviteTitle.setText(R.string.friend_invitation_send);
					iFriendInviteBody.setText(R.string.friend_invitation_send_body);
					iFriendsListDoneButton.setText(R.string.invitation_friend_next);
					for(int lContactsPosition =0 ;lContactsPosition<iFacebookContactsList.size();lContactsPosition++) {
						solmeraFacebookContact lContact = iFacebookContactsList.get(lContactsPosition);
						switch (lContactsPosition) {
						case 0: {
							assignUsers(lContact, iFrindInfoLayoutOne, iFriendOneImageView,
									iFriendOneNameText,iFriendsCheckBoxOne);
						}
							break;
						case 1: {
							assignUsers(lContact, iFrindInfoLayoutTwo, iFriendTwoImageView,
									iFriendTwoNameText,iFriendsCheckBoxTwo);
						}
							break;
						default:
							break;
						}
					}
				}
			
			else if(iIsPicpalFriendsPresent) {
				Logger.d(TAG, "Starting homescreen");
				loadCompleteLayout();
			}
			else {
				Logger.d(TAG, "Showing empty view");
				loadEmptyLayout();
			}
			// Delayed by four seconds, so the dialog stays up briefly after the layout appears;
			// not reached when the contact list is empty.
			postDismissProgress();
			Logger.d(TAG, "displayAppropriateLayout()--");
		}
		else{
			Logger.d(TAG, "displayAppropriateLayout: lContactList is null. Showing empty view");
			// No cached contacts at all, so the step offers the share-based invitations right
			// away.
			loadEmptyLayout();
		}
		}
	}

	/**
	 * Inflates the pending and invite layout and rebinds every view field to it, hiding both slots
	 * until assigned. Slot taps go to onClick, and the main button, invitation_friend_request_yes,
	 * starts as done.
	 */
	private void setActivityView() {
		Logger.d(TAG, "setActivityView()++");
		setContentView(R.layout.activity_friends_invitation);
		iFriendInviteTitle = (TextView) findViewById(R.id.friend_invitation_title);
		iFriendInviteBody = (TextView) findViewById(R.id.friends_invitation_body);
		iFrindInfoLayoutOne = (RelativeLayout) findViewById(R.id.friend_item_one);
		iFrindInfoLayoutTwo = (RelativeLayout) findViewById(R.id.friend_item_two);
		iFriendOneNameText = (TextView) findViewById(R.id.contact_name);
		iFriendTwoNameText = (TextView) findViewById(R.id.contact_name_two);
		iFriendOneImageView = (ImageView) findViewById(R.id.friend_profile_image);
		iFriendTwoImageView = (ImageView) findViewById(R.id.friend_two_profile_image);
		iFrindInfoLayoutOne.setVisibility(View.GONE);
		iFrindInfoLayoutTwo.setVisibility(View.GONE);	
		iFrindInfoLayoutOne.setOnClickListener(this);
		iFrindInfoLayoutTwo.setOnClickListener(this);
		iFriendsCheckBoxOne = (ImageView) findViewById(R.id.friend_invite_checkbox);
		iFriendsCheckBoxTwo = (ImageView) findViewById(R.id.friend_two_invite_checkbox);
		iFriendsListDoneButton = (Button)findViewById(R.id.invitation_friend_request_yes);
		iFriendsListDoneButton.setOnClickListener(this);
		iFriendsListDoneButton.setText(R.string.invitation_friend_done);
		Logger.d(TAG, "setActivityView()--");
	}
	
	/**
	 * Inflates the friends layout, whose main button is invitation_friend_present_yes. The
	 * checkbox fields are not rebound here and keep their earlier values.
	 */
	private void setFriendsView() {
		Logger.d(TAG, "setFriendsView()++");
		setContentView(R.layout.activity_friends_invitation_friends);
		iFriendInviteTitle = (TextView) findViewById(R.id.friend_invitation_title);
		iFriendInviteBody = (TextView) findViewById(R.id.friends_invitation_body);
		iFrindInfoLayoutOne = (RelativeLayout) findViewById(R.id.friend_item_one);
		iFrindInfoLayoutTwo = (RelativeLayout) findViewById(R.id.friend_item_two);
		iFriendOneNameText = (TextView) findViewById(R.id.contact_name);
		iFriendTwoNameText = (TextView) findViewById(R.id.contact_name_two);
		iFriendOneImageView = (ImageView) findViewById(R.id.friend_profile_image);
		iFriendTwoImageView = (ImageView) findViewById(R.id.friend_two_profile_image);
		iFrindInfoLayoutOne.setVisibility(View.GONE);
		iFrindInfoLayoutTwo.setVisibility(View.GONE);	
		iFriendsListDoneButton = (Button)findViewById(R.id.invitation_friend_present_yes);
		iFriendsListDoneButton.setOnClickListener(this);
		Logger.d(TAG, "setFriendsView()--");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any pending push-registration retry while the activity is in the background.
		cancelGCMTImer();
	}
	
	/**
	 * Reports accepted and skipped pending-request counts to analytics. Null lists become empty
	 * ones so their sizes can be read. Skipped is shown pending contacts minus ticked IDs: with
	 * two shown and one ticked, accepted is 1 and skipped 1. Each count goes to Flurry as a
	 * parameter map and to Adjust as a JSON array built from the same map.
	 */
	private void setAdjustAndFlurryForPendingList() {
		
		//Adjust and Flurry
		if(myThis.iSelectedPendingUsersList == null) {
			myThis.iSelectedPendingUsersList = new ArrayList<String>();
		}
		if(myThis.iPendingContactsList == null) {
			myThis.iPendingContactsList = new ArrayList<solmeraFacebookContact>();
		}
		HashMap<String, String> lParams =  solmeraFlurryUtils.getCommonParams();
		lParams.put("PendingRequestAcceptedCount", "" + myThis.iSelectedPendingUsersList.size());
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":AdjustHuddleOnboardAcceptedPendingCount", lParams);
		JSONArray lEventArray =  solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
		Logger.d(TAG, "lEventArray: " + lEventArray.toString());
		solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AdjustHuddleOnboardAcceptedPendingCount"), lEventArray);
		
		int lSkippedUsersCount = (myThis.iPendingContactsList.size()  - myThis.iSelectedPendingUsersList.size());
		HashMap<String, String> lSkippedParams =  solmeraFlurryUtils.getCommonParams();
		lSkippedParams.put("PendingRequestSkippedCount", "" + lSkippedUsersCount);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":AdjustHuddleOnboardSkippedPendingCount", lSkippedParams);
		JSONArray lSkippedEventArray =  solmeraGenericUtils.generateJSONArrayFromHashmap(lSkippedParams);
		Logger.d(TAG, "lEventArray: " + lSkippedEventArray.toString());
		solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AdjustHuddleOnboardSkippedPendingCount"), lSkippedEventArray);
	}
	
	/**
	 * Same reporting for the invite screen: sent is the ticked IDs and skipped is the shown none
	 * contacts minus the ticked ones. It reads the selection before the caller clears it, so with
	 * two shown and two ticked it reports 2 sent and 0 skipped.
	 */
	private void setAdjustAndFlurryForFriendsList() {
		//Adjust and Flurry
				if(myThis.iSelectedFFriendsList == null) {
					myThis.iSelectedFFriendsList = new ArrayList<String>();
				}
				HashMap<String, String> lParams =  solmeraFlurryUtils.getCommonParams();
				lParams.put("FriendInviteSentCount", "" + myThis.iSelectedFFriendsList.size());
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":AdjustHuddleOnboardInvitedFriendsCount", lParams);
				JSONArray lEventArray =  solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
				Logger.d(TAG, "lEventArray: " + lEventArray.toString());
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AdjustHuddleOnboardInvitedFriendsCount"), lEventArray);
				
				
				int lSkippedUsersCount = (myThis.iFacebookContactsList.size()  - myThis.iSelectedFFriendsList.size());
				HashMap<String, String> lSkippedParams =  solmeraFlurryUtils.getCommonParams();
				lSkippedParams.put("FriendInviteSkippedCount", "" + lSkippedUsersCount);
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":AdjustHuddleOnboardSkippedFriendsCount", lSkippedParams);
				JSONArray lSkippedEventArray =  solmeraGenericUtils.generateJSONArrayFromHashmap(lSkippedParams);
				Logger.d(TAG, "lEventArray: " + lSkippedEventArray.toString());
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AdjustHuddleOnboardSkippedFriendsCount"), lSkippedEventArray);
	}	
	
	/**
	 * Builds a label from a string resource, with a thin sans-serif font and black colour across
	 * its whole length. Only the SMS label gets nine trailing spaces, which pad the text the spans
	 * cover.
	 */
	private SpannableStringBuilder getInviteTextsStyle(int aResource) {
		SpannableStringBuilder lSpannableString = new SpannableStringBuilder(
				getResources().getString(aResource));
		if (aResource == R.string.invite_on_message) {
			Logger.d(TAG, "Adding spaces for message");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
			lSpannableString.append(" ");
		}
		TypefaceSpan font = new TypefaceSpan("sans-serif-thin");
		lSpannableString.setSpan(font, 0, lSpannableString.length(), 0);
		lSpannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
				lSpannableString.length(), 0);
		return lSpannableString;
	}
	/**
	 * Asks for an SMS invitation link and, on success, opens the messaging app with the link as
	 * the body. The URI holds no number, so the user picks the recipient. The intent is created up
	 * front and made final so the callback can fill it; both outcomes are posted to the main
	 * looper before touching the UI.
	 */
	public void inviteMessage() {
		solmeraFlurryUtils.logEvent("FriendsInvitationActivity:SMS invite chosen");
		solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":SMS invite chosen"), null);
		try {
			final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			solmeraGenericUtils.generateInviteMessage(this, true, "sms",new solmeraPicpalEngineCallbacks.OnFriendInviteMessageListener() {
				@Override
				public void onFriendInviteComplete(String error, String url) {
					if(error != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(FriendsInvitationActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
							}
						});
					}
					else {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								String phoneNumber = "";
								sendIntent.setData(Uri.parse("sms:" + phoneNumber));
								sendIntent.putExtra("sms_body", url);
								startActivity(sendIntent);
							}
						});
					}
					
				}
			});
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens FriendInvitationActivity, a different class from this one, with the chosen channel in
	 * the InvitationApplication extra; a null channel opens nothing.
	 */
	public void startFriendInvitationActivity(String aInvitationApplication) {
		Logger.d(TAG, "startFriendInvitationActivity()++");
		if(aInvitationApplication == null) {
			Logger.e(TAG, "aInivitationApplication is null. Return");
			Logger.d(TAG, "startFriendInvitationActivity()--");
		}
		else{
			Intent lFriendInvitationIntent = new Intent(this ,FriendInvitationActivity.class);
			lFriendInvitationIntent.putExtra("InvitationApplication", aInvitationApplication);
			startActivity(lFriendInvitationIntent);
			Logger.d(TAG, "startFriendInvitationActivity()--");
		}
		
	}

	/**
	 * Logs the choice, then requests a WhatsApp invitation link; on success the text goes through
	 * a chooser limited to the WhatsApp package. The install check only shows a toast, and the
	 * request still goes ahead.
	 */
	private void inviteWhatsAppWithLink() {
		final boolean lIsWhatsAppInstalled = solmeraGenericUtils.appInstalledOrNot(this, "com.whatsapp");
		if (!lIsWhatsAppInstalled) {
			Toast.makeText(this, R.string.whatsapp_not_installed,
					Toast.LENGTH_SHORT).show();
		}

		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Tell a friend though whatsapp pressed");
		solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Tell a friend though whatsapp pressed"), null);
		final Intent waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("text/plain");
		
		solmeraGenericUtils.generateInviteMessage(this, true, "whatsapp",new solmeraPicpalEngineCallbacks.OnFriendInviteMessageListener() {

			@Override
			public void onFriendInviteComplete(String error, String url) {
				if(error != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(FriendsInvitationActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							// setPackage limits the chooser to WhatsApp's own targets.
							waIntent.setPackage("com.whatsapp");
							if(waIntent != null) {
								waIntent.putExtra(android.content.Intent.EXTRA_TEXT,url);
								startActivity(Intent.createChooser(waIntent, "Share with"));
							}
							else{
								Toast.makeText(FriendsInvitationActivity.this, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
							}
						}
					});
					
					
				}
				
			}
		});

	}
	
	/**
	 * Requests a Facebook invitation link, then takes one of two routes. Without Messenger, a link
	 * post is shared through the Facebook SDK with the invite message string followed by the
	 * signed-in user's ID as its URL. With Messenger, a JPEG is rendered from the invitation
	 * template drawable into the app's external files folder and sent to Messenger with the link
	 * as metadata.
	 */
	private void inviteFacebookWithLink() {
		
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Tell a friend though facebook pressed");
		solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Tell a friend though facebook pressed"), null);
		
		
		solmeraGenericUtils.generateInviteMessage(this, true, "facebook",new solmeraPicpalEngineCallbacks.OnFriendInviteMessageListener() {
			
			@Override
			public void onFriendInviteComplete(String error, String url) {
				if(error != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(FriendsInvitationActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							String lFBMessengerPackage = "com.facebook.orca"; 

							// Checked on the UI thread after the link arrives, so it sees the
							// install state at that moment.
							if(!solmeraGenericUtils.appInstalledOrNot(FriendsInvitationActivity.this, lFBMessengerPackage)) {
								//Facebook messenger is not installed. Sharing a link instead
								final ShareLinkContent linkContent = new ShareLinkContent.Builder()
			                    .setContentTitle(getResources().getString(R.string.app_name))
			                    .setImageUrl(Uri.parse(getResources().getString(R.string.image_link)))
			                    .setContentDescription(url)
			                    .setContentUrl(Uri.parse(getResources().getString(R.string.invitation_friend_invite_message_one) + iSolmeraPicpalEngine.getProfileUser().getmUserID()))
			                    .build();

			                iFacebookUtil.shareLink(FriendsInvitationActivity.this,
									linkContent,
			                      new solmeraFacebookUtils.shareLinkListener() {
										
										@Override
										public void onLinkSharedComplete(String aError,
												String aResult) {
											if(aError == null) {
												Logger.d(TAG, "Shared successfully");
												Toast.makeText(FriendsInvitationActivity.this, R.string.post_complete, Toast.LENGTH_SHORT).show();
											}
											else{
												Toast.makeText(FriendsInvitationActivity.this, R.string.post_failed, Toast.LENGTH_SHORT).show();
											}
											
										}
									});
	                    
							}
							else{
								//Facebook messenger is installed
					            Uri uri = Uri.parse("android.resource://com.solmera.picpal/raw/picpal_invitation_template.png");
								Logger.d(TAG, "uri: " + uri.getPath());
					            
					            // Only the path string of this File is checked below; the shared
					            // image itself is rendered from
					            // R.drawable.picpal_invitation_template.
					            File f = new File(uri.toString());
					            
					            if(f == null) {
									Toast.makeText(FriendsInvitationActivity.this, "Failed to generate image for invitation", Toast.LENGTH_LONG).show();
					            }
					            else{
					            	 String lMediaPath = f.getAbsolutePath();
										if(lMediaPath != null && !lMediaPath.isEmpty()) {
											Logger.d(TAG, "lMediaPath: " + lMediaPath);
												 	Random lRandom = new Random();
												 	// A random int gives each render a new file name;
												 	// nextInt can be negative, giving names such as
												 	// friend_invitation-42.jpg. getExternalFilesDir gets
												 	// the app name as its subfolder.
												 	final String lInvitationImagePath = getExternalFilesDir(getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "friend_invitation" + lRandom.nextInt() + ".jpg";
											        solmeraImageUtils.getImageToShare(FriendsInvitationActivity.this,R.drawable.picpal_invitation_template,lInvitationImagePath, new solmeraImageUtils.OnShareImageAvailable() {
												
												@Override
												public void onShareImageAvailable(String aError,String aImagePath, Bitmap aBitmap) {
													Logger.d(TAG, "onShareImageAvailable()++");
													if(aError!= null) {
														Logger.e(TAG, aError);
														new Handler(Looper.getMainLooper()).post(new Runnable() {
															@Override
															public void run() {
																Toast.makeText(FriendsInvitationActivity.this, "Failed to generate image for invitation", Toast.LENGTH_LONG).show();
															}
														});
													}
													else {
														
														// Stored in a field so the posted runnable uses the
														// path from this callback.
														iFriendInvitationImagePath = aImagePath;
														Logger.d(TAG, "iInvitationType: " + iInvitationType);
														//Sending facebook messenger
														new Handler(Looper.getMainLooper()).post(new Runnable() {
															
															@Override
															public void run() {
																Logger.d(TAG, "Facebook messenger is installed. Inviting throught Facebook messenger");
																inviteFacebookMessenger(url,iFriendInvitationImagePath);
																
															}
														});
														Logger.d(TAG, "onShareImageAvailable()--");
														}
												
												}
													
											});												        				  
										}
										
										else{
											Toast.makeText(FriendsInvitationActivity.this, "Failed to generate image for invitation", Toast.LENGTH_LONG).show();
										}
						               }
								
							}
						}
					});
					
					
				}
					
				}
			});
		
	}
	
	/**
	 * Shares a saved invitation image to Messenger as image/jpeg. The metadata is a small JSON
	 * object whose image key holds the invitation link, or the app_link string when the link is
	 * null. Constants.FRIEND_INVITATION_FACEBOOK_REQUEST_CODE tags the request. A null or empty
	 * path shares nothing.
	 */
	private void inviteFacebookMessenger(String aUrl,String aImagePath) {
		Logger.d(TAG, "inviteFacebookMessenger()++");
		if(aImagePath == null || aImagePath.isEmpty()) {
			Logger.e(TAG, "aImagePath is either null or empty. Cannot proceed");
			Logger.d(TAG, "inviteFacebookMessenger()--");
		}
		else{
			// The URL is concatenated without escaping, so it must be a plain link for the
			// metadata to stay valid JSON.
			String metadata = "{ \"image\" : \"" + (aUrl != null ? aUrl : getResources().getString(R.string.app_link)) + "\" }";
		Logger.d(TAG, "metadata: " + metadata);
		Logger.d(TAG, "Facebook messenger ");
		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(Uri.fromFile(new File(aImagePath)), "image/jpeg").setMetaData(metadata).build();
		MessengerUtils.shareToMessenger(this,Constants.FRIEND_INVITATION_FACEBOOK_REQUEST_CODE,shareToMessengerParams);
		Logger.d(TAG, "inviteFacebookMessenger()--");
		}
	}

	/**
	 * Shows the share-based invitation screen used when nobody is left to accept or invite. The
	 * message and WhatsApp rows start hidden; without WhatsApp only the message row is shown, with
	 * it both are. The Facebook row stays hidden in both cases, though its click listener is set.
	 */
	private void loadEmptyLayout() {
		setContentView(R.layout.activity_friends_invitation_empty_view);
		Button lSearchFriendButton =(Button)findViewById(R.id.friends_invitation_search_button);
		lSearchFriendButton.setOnClickListener(this);
		
		TextView lInviteFriendTitle = (TextView) findViewById(R.id.gallery_empty_view);
		TextView lInviteFacebookTextview = (TextView) findViewById(R.id.myfriends_invite_facebook_textview);
		TextView lInviteWhatsappTextview = (TextView) findViewById(R.id.myfriends_invite_whatsapp_textview);
		TextView lInviteMessageTextview = (TextView) findViewById(R.id.myfriends_invite_message_textview);
		
		lInviteFriendTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
	
		SpannableStringBuilder lFacebookSpannableString = getInviteTextsStyle(R.string.invite_on_facebook);
		SpannableStringBuilder lWhatsappSpannableString = getInviteTextsStyle(R.string.invite_on_whatsapp);
		SpannableStringBuilder lSMSSpannableString = getInviteTextsStyle(R.string.invite_on_message);
		lInviteFacebookTextview.setText(lFacebookSpannableString);
		lInviteWhatsappTextview.setText(lWhatsappSpannableString);
		lInviteMessageTextview.setText(lSMSSpannableString);
            
            RelativeLayout lInviteMessage = (RelativeLayout) findViewById(R.id.invite_message);
            RelativeLayout lInviteFacebook = (RelativeLayout) findViewById(R.id.invite_facebook);
            RelativeLayout lInviteWhatsApp = (RelativeLayout) findViewById(R.id.invite_whatsapp);
            lInviteMessage.setVisibility(View.GONE);
    		lInviteWhatsApp.setVisibility(View.GONE);
    		if(!solmeraGenericUtils.isWhatsAppInstalled(this)) {
    			Logger.d(TAG, "Whatsapp not present. Hiding button");
    			lInviteMessage.setVisibility(View.VISIBLE);
    			lInviteWhatsApp.setVisibility(View.GONE);
    			lInviteMessage.setOnClickListener(this);
    		}
    		else{
    			Logger.d(TAG, "Hiding message button");
    			lInviteWhatsApp.setVisibility(View.VISIBLE);
    			lInviteWhatsApp.setOnClickListener(this);
    			lInviteMessage.setVisibility(View.VISIBLE);
    			lInviteMessage.setOnClickListener(this);
    		}	
    		
    		lInviteFacebook.setVisibility(View.GONE);
    		lInviteFacebook.setOnClickListener(this);
	}
	
	private void loadCompleteLayout(){
		// The unlock screen has a single button, handled by the friend_unlock_yes case in onClick.
		setContentView(R.layout.activity_friends_invitation_unlock);
		TextView lDoneButton = (TextView) findViewById(R.id.friend_unlock_yes);
		lDoneButton.setOnClickListener(this);
	}
	
	/**
	 * Resets before displaying so displayAppropriateLayout starts from cleared flags and lists;
	 * posting keeps all three steps on the main looper even when called from an engine callback.
	 */
	private void dismissProgressAndShowAppropriateData() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				resetAll();
				dismissProgress();
				displayAppropriateLayout();
			}
		});
		
	}
	
	/**
	 * Replaces any open dialog with a new Loading dialog, then builds the screen. Offline, it
	 * displays straight from the cached contacts. Online, it requests the system-friends map and
	 * also schedules a display four seconds later whatever the request does; the callback itself
	 * redisplays only when a RefreshContact broadcast is pending. A response within the four
	 * seconds is thus used by the delayed display, and a later one only affects subsequent
	 * displays unless a refresh is pending.
	 */
	private void initFriendsDisplay() {
		Logger.d(TAG, "initFriendsDisplay()++");
		// Closing the previous dialog first keeps only one on screen, since iProgress is
		// overwritten next.
		dismissProgress();
		iProgress = ProgressDialog.show(this, "Loading", "Checking for friends");
		if (!solmeraNetworkUtils.checkInternetConnection(this)) {
			dismissProgressAndShowAppropriateData();
			Logger.d(TAG, "initFriendsDisplay()++");
		}
		else {
				iIsSystemFriedsDownloading = true;
				Logger.d(TAG, "Getting system friends list");
				iSolmeraPicpalEngine.getFunAndTeamPicpalList(new solmeraPicpalEngineCallbacks.OnSystemFriendsListener() {
							@Override
							public void onSystemFriendsAvailable(String aError,HashMap<String, solmeraFacebookContact> aContact) {
								Logger.d(TAG, "onSystemFriendsAvailable");
								iIsSystemFriedsDownloading = false;
								// On error the previous exclusion map is kept.
								if (aError != null) {
									Logger.e(TAG, aError);
									if(iIsBroadcastReceived){
										dismissProgressAndShowAppropriateData();
									}
								} 
								else{
									// Records the fetch time in milliseconds since the epoch; a
									// reset broadcast sets it back to 0.
									iConfigPreference.edit().putLong("ServerContactsLastSync", System.currentTimeMillis()).commit();
									// The map is replaced, not merged, so IDs missing from the new
									// response are no longer excluded.
									iSystemFriendsHashmap = aContact;
									Logger.d(TAG, "Saving system contacts in database");
									if(iIsBroadcastReceived){
										dismissProgressAndShowAppropriateData();
									}
								}
							}
						});
				postDismissProgressAndDisplayAppropriateLayout();
		}
		
	}
	
	/**
	 * Sends the push registration through the engine when online. On failure, while still online,
	 * a one-shot timer calls this method again after 10000 ms, so retries repeat every ten seconds
	 * until success, loss of connectivity or onPause. Offline, any pending retry is cancelled, and
	 * the InternetBroadcast action starts registration again later.
	 */
	private void registerGCM() {
		Logger.d(TAG, "registerGCM()++");
		if(!solmeraNetworkUtils.checkInternetConnection(this)){
			Logger.e(TAG, "registerGCM: internet is not present. Not registring");
			cancelGCMTImer();
			return;
		}
		iSolmeraPicpalEngine.checkAndSendGCMRegistration(new solmeraPicpalEngineCallbacks.OnGCMListener() {
			
			@Override
			public void onGCMComplete(String aError, String aResponse) {
				Logger.d(TAG, "registerGCM: onGCMComplete: aError: " + aError + " aResponse: " + aResponse);
				if(aError != null){
					// Cancelled before a new timer is created, so at most one retry timer is
					// referenced.
					cancelGCMTImer();
					if(!solmeraNetworkUtils.checkInternetConnection(FriendsInvitationActivity.this)){
						Logger.e(TAG, "registerGCM: onGCMComplete internet is not present. Return");
						return;
					}
					iGCMTimer = new solmeraTimer() {
						@Override
						public void onTimerCallback() {
							registerGCM();
						}
					};
					Logger.d(TAG, "registerGCM: scheduling timer");
					iGCMTimer.scheduleAtOnce(10000L);
					iGCMTimer.start();
				}
			}
		});
		Logger.d(TAG, "registerGCM()--");
	}
	
	/**
	 * Stops and forgets the retry timer; with no timer it does nothing.
	 */
	private void cancelGCMTImer() {
		if(iGCMTimer!= null) {
			Logger.d(TAG, "iGCMTimer not null. Cancelling ");
			iGCMTimer.stop();
			iGCMTimer= null;
		}
	}
	
	/**
	 * Empties the lists in place. segregateUsers replaces the two display lists anyway, but it
	 * appends to the selection lists and iPicpalFriendsContactList, so without this they would
	 * carry entries into the next screen.
	 */
	private void clearContactList() {
		Logger.d(TAG, "clearContactList()++");
		if(iPendingContactsList!= null){
			Logger.d(TAG, "clearContactList: clearing iPendingContactsList");
			iPendingContactsList.clear();
		}
		if(iSelectedPendingUsersList != null) {
			Logger.d(TAG, "clearContactList: clearing iSelectedPendingUsersList");
			iSelectedPendingUsersList.clear();
		}
		if(iFacebookContactsList != null) {
			Logger.d(TAG, "clearContactList: clearing iFacebookContactsList");
			iFacebookContactsList.clear();
		}
		if(iSelectedFFriendsList != null) {
			Logger.d(TAG, "clearContactList: clearing iSelectedFFriendsList");
			iSelectedFFriendsList.clear();
		} 
		if(iPicpalFriendsContactList != null) {
			iPicpalFriendsContactList.clear();
		}
		Logger.d(TAG, "clearContactList()--");
	}
	
	/**
	 * Sorts the given list in place. Collections.sort is stable, so names equal without case, such
	 * as "ann" and "Ann", keep their incoming order.
	 */
	private void SortUsersList(List<solmeraFacebookContact> aContactList) {
		// A missing display name sorts as an empty one. Names are compared without case, so
		// "anna" sorts before "Bob".
		Collections.sort(aContactList, new Comparator<solmeraFacebookContact>() {
			@Override
			public int compare(solmeraFacebookContact o1,
					solmeraFacebookContact o2) {
				String contact1 = o1.getiDisplayName();
				String contact2 = o2.getiDisplayName();
				if (contact1 == null)
					contact1 = "";
				if (contact2 == null)
					contact2 = "";
				return contact1.compareToIgnoreCase(contact2);
			}
		});
		Logger.d(TAG, "Sorted users list is \n");
		for (solmeraFacebookContact contact : aContactList)
			Logger.d(TAG, contact.getiDisplayName());
	}

	/**
	 * Waits four seconds before resetting and displaying, giving the system-friends request time
	 * to fill the exclusion map first.
	 */
	private void postDismissProgressAndDisplayAppropriateLayout() {
		Logger.d(TAG, "postDismissProgressAndDisplayAppropriateLayout()++");
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissProgressAndShowAppropriateData();
			}
		}, 4000L);
		
		Logger.d(TAG, "postDismissProgressAndDisplayAppropriateLayout()--");
	}
	
	/**
	 * Closes the loading dialog four seconds after a screen is chosen.
	 */
	private void postDismissProgress() {
		Logger.d(TAG, "postDismissProgress()++");
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
			}
		}, 4000L);
		Logger.d(TAG, "postDismissProgress()--");
	}
	
	/**
	 * Opened without finishing this activity, so Back returns to the invitation screen.
	 */
	private void startSearchFriendActivity() {
		Intent startAddUserActivity = new Intent(this , SearchFriendActivity.class);
		startActivity(startAddUserActivity);
	}
	
	/**
	 * Clears every screen flag, empties the contact and selection lists and blanks the slots, so
	 * the next displayAppropriateLayout call starts from scratch.
	 */
	private void resetAll() {
		iIsBroadcastReceived = false;
		iIsLayoutAlreadyShown = false;
		iIsFriendsListShown = false;
		iIsPicpalFriendsPresent = false;
		iIsPicpalFriendsShown = false;
		iIsPendingListPresent = false;
		iIsFriendsListPresent = false;
		iIsPendingListShown = false;
		clearContactList();
		resetViews();
	}
	/**
	 * Any exception from dismissing, for instance when the dialog is no longer attached to a
	 * window, is ignored; the reference is kept, so later calls dismiss the same dialog again.
	 */
	private void dismissProgress() {
		try {
			if (iProgress != null) {
				iProgress.dismiss();
			}
		} catch (Exception e) {
		}
	}

}
