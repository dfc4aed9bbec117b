/*
 * Lets the signed-in user send a friend request by username. onCreate reads the current profile
 * from the application object and wires the back and add buttons to onClick. onClick strips spaces
 * from the typed name and rejects empty input or the user's own name. It then posts the name to
 * the invite URL through solmeraHTTPUtils and handles the reply in a callback. A successful reply
 * is parsed into a solmeraFacebookContact, which is saved, put into the application's contact map
 * and merged into its contact list by updateApplicationList, so other code reading the application
 * object sees the new friend.
 */
package com.solmera.picpal.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends GroupieBaseActivity implements
		View.OnClickListener {
	private static final String TAG = "AddFriendActivity";
	TextView iUsernameTextView;
	/**
	 * Profile of the signed-in user, taken from the application in onCreate; it supplies the shown
	 * username and the name used to block self-invites.
	 */
	private solmeraProfile iUserProfile;
	TextView iActionbarTitle;
	Button iAddFriendButton;
	EditText iNewUserName;
	ImageView iBackButton;
	/**
	 * Loading dialog kept so destroyProgress can dismiss it before another is shown.
	 */
	private ProgressDialog iProgress;
	/**
	 * Lets the anonymous response listener build its analytics event names from this class's
	 * simple name.
	 */
	AddFriendActivity myThis;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set first because the analytics call below, the response callback and onDestroy all read
		// it.
		myThis = this;
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":started");
		setContentView(R.layout.activity_add_friend);

		// The application must already hold a profile here, since getmUserName is called on it a
		// few lines down.
		iUserProfile = ((PicpalApplication) getApplicationContext())
				.getProfileUser();
		iAddFriendButton = (Button) findViewById(R.id.add_friend_button);

		iUsernameTextView = (TextView) findViewById(R.id.username);
		iUsernameTextView.setText(iUserProfile.getmUserName());

		iActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		iBackButton = (ImageView) findViewById(R.id.actionbar_menu);
		iBackButton.setImageResource(R.drawable.back);
		iNewUserName = (EditText) findViewById(R.id.username_edittext);
		iActionbarTitle.setText(R.string.title_add_friend);

		iBackButton.setOnClickListener(this);
		iAddFriendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_friend_button: {
			solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":FriendAdded");
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FriendAdded"), null);
			// Removes every space, not just those at the ends, so "jo hn" becomes "john" before
			// the checks and the request.
			final String lEnteredUsername = iNewUserName.getText().toString()
					.replace(" ", "");
			Logger.d(TAG, "add friend button clicked");
			if (lEnteredUsername.isEmpty()) {
				showToast("Add username to proceed");
			} else {
				String lUsername = iUserProfile.getmUserName();
				Logger.d(TAG, "username is " + lUsername);
				// Exact, case-sensitive match against the stored name, so "John" against "john" is
				// treated as a different user and sent.
				if (lEnteredUsername.equals(iUserProfile.getmUserName())) {
					showToast(R.string.cannot_invite_self);
				} else {

					Logger.d(TAG, "entered username is " + lEnteredUsername);
					if (solmeraNetworkUtils.checkInternetConnection(this)) {
						Logger.d(TAG, "Clicked Yes. Sending invitation to server");
						// The toast and the cleared field come before the request is made, so the
						// user sees this message even when the server later reports the name was
						// not found.
						showToast(R.string.user_request_sent);
						iNewUserName.setText("");
						solmeraHTTPUtils inviteHttpUtil = new solmeraHTTPUtils(
								this);
						inviteHttpUtil
								.registerForListener(new solmeraHTTPUtils.onServerResponse() {

									@Override
									public void onResponse(String aError,
											String aResponse) {
										// A null error with a null response does nothing; only a
										// non-null response is parsed.
										if ( aError == null) {
											Logger.d(TAG, "aError is null. Sent succesfully");
											if(aResponse != null){
												solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":FriendAdded Success");
												solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FriendAdded Success"), null);
												Logger.d(TAG, "aResponse is " + aResponse);
												try {
													// The reply must hold an object under the result key
													// with user id, status, profile image id, username,
													// display name and version; any missing key throws
													// JSONException, which is logged and leaves the
													// contact unsaved and unlisted.
													JSONObject lResponseJSON = new JSONObject(aResponse);
													JSONObject lResultJSON = lResponseJSON
															.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
													String lResultUserID = lResultJSON
															.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);

													String lResultUserStatus = lResultJSON
															.getString(HuddleJSONInfo.KEY_FACEBOOK_STATUS);

													String lReulstUserImageID = lResultJSON
															.getString("iProfileImageID");
													String lReulstUserName = lResultJSON
															.getString("iUsername");
													String lReulstUserDisplayName = lResultJSON
															.getString("iDisplayName");
													String lReulstUserVersion = lResultJSON
															.getString("version");

													Logger.d(TAG, "Creating new Facebook contact");
													solmeraFacebookContact lNewContact = new solmeraFacebookContact();
													if (lResultUserID != null) {
														Logger.d(TAG, "lResultUserId not null. Adding to database");
														lNewContact.setUserID(lResultUserID);
													}
													if (lResultUserStatus != null) {
														Logger.d(TAG, "lResultUserStatus not null. Adding to database");
														lNewContact
																.setUserStatus(lResultUserStatus);
													}
													if (lReulstUserImageID != null) {
														Logger.d(TAG, "lReulstUserImageID not null. Adding to database");
														lNewContact
																.setUserImageID(lReulstUserImageID);
													}
													if (lReulstUserName != null) {
														Logger.d(TAG, "lReulstUserName not null. Adding to database");
														lNewContact
																.setUserName(lReulstUserName);
													}
													if (lReulstUserDisplayName != null) {
														Logger.d(TAG, "lReulstUserDisplayName not null. Adding to database");
														lNewContact
																.setiDisplayName(lReulstUserDisplayName);
													}
													if (lReulstUserVersion != null) {
														Logger.d(TAG, "lReulstUserVersion not null. Adding to database");
														lNewContact
																.setiUserVersion(lReulstUserVersion);
													}
													// Only a contact with an id is written to the
													// database, but the map put and list update below
													// run in both cases.
													if (lResultUserID != null) {
														Logger.d(TAG, "Saving into database");
														lNewContact.save();
													}
													Logger.d(TAG, "Adding to Application List " );
													((PicpalApplication) getApplicationContext())
															.getFacebookContacts()
															.put(lResultUserID,
																	lNewContact);
													// The map keyed by user id replaces an earlier entry
													// for the same id on its own, while the list needs
													// the explicit merge in updateApplicationList.
													updateApplicationList(lNewContact);
												} catch (JSONException e) {
													Logger.e(TAG, "JSONException while parsing");
													e.printStackTrace();
												} catch (Exception e) {
													Logger.e(TAG, "Exception");
													e.printStackTrace();
												}
												
											}
										} else {
											// Whatever error string comes back, the user is told
											// the name could not be found.
											Logger.e(TAG, aError);
											solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":FriendAdded Could not find user");
											solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":FriendAdded Could not find user"), null);
											showToast(R.string.faied_to_find);
										}

									}
								});
						// first argument is the request method code
						inviteHttpUtil.setData(
								2,
								FeedConfig.getInviteFacebookAddFriendUrl(),
								"friend_name",
								lEnteredUsername);
						// The listener was registered before this call so the reply reaches it;
						// setData has already put the cleaned name in the friend_name field.
						inviteHttpUtil.sendInfoToServer();
					} else {
						showToast(R.string.no_network);
					}

				}
			}
		}
			break;

		// The action bar's menu view shows a back arrow here, so tapping it just closes the screen
		// without sending anything.
		case R.id.actionbar_menu: {
			finish();

		}
			break;
		default:
			break;
		}

	}

	/**
	 * Dismisses any open dialog first so only one is on screen; the new one has an empty title and
	 * an indeterminate spinner.
	 */
	private void showProgress(String aProgressText) {
		Logger.d(TAG, "showProgress called");
		destroyProgress();
		iProgress = ProgressDialog.show(this, "", aProgressText, true);

	}

	private void destroyProgress() {
		Logger.d(TAG, "destroyProgress called");
		if (iProgress != null) {
			Logger.w(TAG, "iProgress is not null. Destroying");
			iProgress.dismiss();
			iProgress = null;
		}
	}

	/**
	 * Linear search by user id: on a match only the status is copied onto the existing entry and
	 * its other fields stay unchanged; with no match the new contact is appended. The loop expects
	 * every contact already in the list to have an id.
	 */
	private void updateApplicationList(solmeraFacebookContact aContact) {
		Logger.d(TAG, "updateApplicationList called. Checking for contact presence");
		if (aContact != null) {
			PicpalApplication lApplication = ((PicpalApplication) getApplicationContext());
			List<solmeraFacebookContact> lContacts = lApplication
					.getiFacebookContacts();
			boolean isUserExist = false;
			for (solmeraFacebookContact lContact : lContacts) {
				String lUserID = lContact.getUserID();
				if (lUserID.equals(aContact.getUserID())) {
					Logger.d(TAG, "Contact already present. Updating status to " + aContact.getUserStatus());
					isUserExist = true;
					lContact.setUserStatus(aContact.getUserStatus());
					break;
				}
			}
			if (!isUserExist) {
				Logger.d(TAG, "No contact present. Adding new");
				lContacts.add(aContact);
			}
		} else
			Logger.e(TAG, "aContact is null. Return");

	}

	@Override
	protected void onDestroy() {
		// Ends the analytics session started in onCreate before the superclass teardown runs.
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()+":ended");
		solmeraFlurryUtils.endSession(this);
		super.onDestroy();
	}

	private void showToast(int aMessageResource) {
		// Zero is never a valid resource id, so it is logged and skipped rather than passed to
		// makeText.
		if(aMessageResource == 0){
			Logger.e(TAG,"resource is 0. Return");
		}
		else{
			Toast lToast = Toast.makeText(this, aMessageResource,
					Toast.LENGTH_SHORT);
			// Gravity.CENTER with a y offset of -170 moves the toast 170 pixels up from the
			// screen's center.
			lToast.setGravity(Gravity.CENTER, 0, -170);
			lToast.show();
		}


	}

	/**
	 * String form of the same toast; null or empty text is logged and nothing is shown.
	 */
	private void showToast(String aMessage) {
		if(aMessage == null || aMessage.isEmpty()){
			Logger.e(TAG,"aMessage is either null or empty");
		}
		else{
			Toast lToast = Toast.makeText(this, aMessage,
					Toast.LENGTH_SHORT);
			lToast.setGravity(Gravity.CENTER, 0, -170);
			lToast.show();
		}


	}
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
