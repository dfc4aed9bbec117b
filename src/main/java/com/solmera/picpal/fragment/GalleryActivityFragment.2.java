package com.solmera.picpal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery list fragment that listens for local broadcasts, list scrolling, recycling, touches and
 * adapter callbacks. The broadcast receiver below keeps the adapter, stored picpals and visible
 * rows in step with engine events.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener,
		GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener, AbsListView.OnScrollListener,
		AbsListView.RecyclerListener, GalleryImageAdapter.OnCameraPreviewListener {
	private static String TAG = "GalleryActivityFragment";
	private GalleryImageAdapter mAdapter;

	/**
	 * Preference key. It is set to true when suggested contacts exist and the invitation card is
	 * enabled.
	 */
	private static String SHOULD_SHOW_INVITATION = "IsShowingInvitationLayout";

	private SharedPreferences iConfig;

	public solmeraPicpalEngine iPicpalEngine;

	/**
	 * Read by the delayed ScrollToPicpal runnable, which skips its scroll if the list is moving at
	 * that moment.
	 */
	private boolean iIsScrolling = false;

	// Reacts to local broadcasts and updates the gallery views, picpal data and notifications
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Local broadcast received");
			String action = intent.getAction();
			if (action == null) {
				Logger.e(TAG, "Action is null. returning");
			} else if (action.equals("com.solmera.groupie.MediaEngine")) {
				Logger.d(TAG, "Broadcast received to refresh collage");
				String huddleID = intent.getStringExtra("HuddleID");
				String picPath = intent.getStringExtra("CollagePath");
				String lPreviewDetails = intent.getStringExtra("PreviewDetails");
				// Stays null when PreviewDetails is absent or not valid JSON, and that null is
				// still passed to loadNewPicpalImage.
				JSONObject lPreviewDetailsJSONObject = null;
				if (lPreviewDetails != null) {
					Logger.d(TAG, "lPreviewDetails: " + lPreviewDetails);
					try {
						lPreviewDetailsJSONObject = new JSONObject(lPreviewDetails);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if ((huddleID == null) || (picPath == null)) {
					Logger.e(TAG, "Either huddleID or picPath is null. Returning");
				} else {
					final solmeraPicpal selectedHuddle = mAdapter.getPicpal(huddleID);
					if (selectedHuddle != null) {
						final View lChangedPicpalView = getViewForPicpal(huddleID);
						mAdapter.loadNewPicpalImage(selectedHuddle, lChangedPicpalView, lPreviewDetailsJSONObject);
					}
				}
			} else if (action.equals("PicpalPreview")) {
				Logger.d(TAG, "Broadcast received to preview");
				final String huddleID = intent.getStringExtra("HuddleID");
				String lPreviewDetails = intent.getStringExtra("PreviewDetails");
				// With no ShouldShowBorder extra this defaults to false, so the user's border is
				// removed rather than kept.
				final boolean lShouldShowPreviewBorder = intent.getBooleanExtra("ShouldShowBorder", false);

				if (lPreviewDetails == null) {
					Logger.e(TAG, "lPreviewDetail is null. Return");
					return;
				}

				Logger.d(TAG, "lPreviewDetails: " + lPreviewDetails);
				JSONObject lPreviewDetailsJSONObject;
				try {
					lPreviewDetailsJSONObject = new JSONObject(lPreviewDetails);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				final String lUserID = lPreviewDetailsJSONObject.optString(HuddleJSONInfo.KEY_FRIEND_ID);

				final solmeraPicpal selectedHuddle = mAdapter.getPicpal(huddleID);
				if (selectedHuddle != null) {
					//Move to the picpal if the start Picpal card camera is visible
					if (isStartPicpalCardCameraVisible()) {
						Logger.d(TAG, "Preview display start Picpal is visible. Moving to that particular picpal");
						scrollToPendingPicpal(huddleID);
					}
					final View lChangedPicpalView = getViewForPicpal(huddleID);
					mAdapter.addNewPreviewImage(selectedHuddle, lChangedPicpalView, lPreviewDetailsJSONObject);
					mAdapter.updateVisibleView(lChangedPicpalView, false);
					assignCameraToVisibleView();

					//The preview border is only updated for convo Picpals
					if (selectedHuddle.isOfTypeConvo()) {
						if (lShouldShowPreviewBorder) {
							// These posts go to the same main-looper queue in order, so the border
							// set or removal runs before UpdatePreviewBorderForVisibleView reads
							// it.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									mAdapter.setBorderForUser(huddleID, lUserID);
								}
							});
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									mAdapter.removeBorderForUser(huddleID, lUserID);
								}
							});
						}

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								UpdatePreviewBorderForVisibleView();
							}
						});
					}
				}
			} else if (action.equals("com.solmera.groupie.huddle")) {
				Logger.d(TAG, "Broadcast received to add incompleted huddle");
				//receiving an incomplete Picpal, now
				//add that to mediaitem as new Picpal data and notify the list view
				String huddleID = intent.getStringExtra("HuddleID");
				// 0 marks a missing ReceivedDate and is replaced with the current time below.
				long receivedDate = intent.getLongExtra("ReceivedDate", 0l);
				String huddleSubject = intent.getStringExtra("HuddleSubject");
				String huddleStatus = intent.getStringExtra("UpdateMessage");
				// With no isMine extra the item is treated as the user's own.
				boolean huddleIsMine = intent.getBooleanExtra("isMine", true);
				int lHuddleUsersCount = intent.getIntExtra("UsersCount", 0);
				String lHuddleDescription = intent.getStringExtra("Description");
				String lHuddleInvitedUsers = intent.getStringExtra("InvitedUsers");
				String lHuddleOwnerInfo = intent.getStringExtra("OwnerInfo");

				Logger.d(TAG, "Subject: " + huddleSubject + ". Description: " + lHuddleDescription);
				Logger.d(TAG, "received date for incomplete picpal is " + receivedDate);
				Logger.d(TAG, "lHuddleUsersCount : " + lHuddleUsersCount + " lHuddleInvitedUsers: " + lHuddleInvitedUsers +
							  " lHuddleOwnerInfo: " + lHuddleOwnerInfo);

				if(huddleID == null) {
					Logger.e(TAG, "HuddleID is null. Returning");
					return;
				}

				solmeraPicpal huddleItem = solmeraPicpal.getMediaByMediaID(huddleID);
				// Broadcast received for a new Picpal object, meaning Picpal is created
				// but not yet completed. Only information present is ID.
				// So store information in database and refresh adapter
				if(!checkIfHuddlePresent(huddleID)) {
					Logger.w(TAG, "Huddle is already present. No need to add one");
					if(huddleItem == null) {
						// A fresh item carries only its ID. The remaining fields are filled from
						// whichever extras are present.
						huddleItem = new solmeraPicpal();
						huddleItem.setmID(huddleID);
					}
				}

				// Subject, status, description, invited users and owner are only overwritten when
				// their extras are present, so earlier values survive a partial update.
				if(huddleSubject != null) {
					Logger.d(TAG, "Subject is not null. Adding to mediaItem");
					huddleItem.setmSubject(huddleSubject);
				}

				if(huddleStatus != null) {
					Logger.d(TAG, "Status is not null. Adding to mediaItem");
					huddleItem.setmStatus(huddleStatus);
				}

				if(lHuddleDescription != null) {
					huddleItem.setmDescription(lHuddleDescription);
				}

				if(lHuddleInvitedUsers != null) {
					huddleItem.setiUsersList(lHuddleInvitedUsers);
				}

				if(lHuddleOwnerInfo != null) {
					huddleItem.setiOwner(lHuddleOwnerInfo);
				}

				Logger.d(TAG, "users count is in incomplete action is " + lHuddleUsersCount);
				// Users count and isMine are always overwritten, even when their extras are
				// missing, with 0 and true.
				huddleItem.setiUsersCount(lHuddleUsersCount);
				huddleItem.setiIsMine(huddleIsMine);

				//Default to the current time when no received date was sent
				if(receivedDate == 0l) {
					// Stored in seconds, not milliseconds. For example, 5250 ms becomes 5.
					receivedDate = System.currentTimeMillis() / 1000;
				}

				huddleItem.setmDateReceived(receivedDate);
				// The same epoch drives both the displayed received date and the list order.
				huddleItem.setPicpalOrderByEpoch(receivedDate);
				// Saved before the adapter update, so later lookups by ID find the updated record.
				huddleItem.save();
				final solmeraPicpal lHuddleToUpdate = huddleItem;
				mAdapter.updatePicpal(lHuddleToUpdate);

				String luserID = iPicpalEngine.getProfileUser().getmUserID();
				Logger.d(TAG, "luserID: " + luserID + " lHuddleOwnerInfo: " + lHuddleOwnerInfo);
				String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lHuddleOwnerInfo);
				// Only picpals owned by the current profile user trigger the scroll. A missing or
				// unparsable owner gives a null ID and no scroll.
				if ((lOwnerID != null) && (lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID()))) {
					final String lHuddleIDCopy = huddleID;

					// The 300 ms delay gives the adapter update time to post before scrolling to
					// the new row.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollToPendingPicpal(lHuddleIDCopy);
						}
					}, 300L);
				}
			} else if (action.equals("com.solmera.huddlecomplete")) {
				Logger.d(TAG, "Broadcast received for final collage result");
				//On error the huddle is updated with the error, otherwise the stored picpal is reloaded
				final String errorMessage = intent.getStringExtra("ErrorMessage");
				final String lPicpalID = intent.getStringExtra("HuddleID");
				// An error message takes precedence. The ID is not checked on this path and the
				// stored record is not reloaded.
				if(errorMessage != null) {
					updateHuddle(intent, "Error");
				} else if(lPicpalID == null) {
					Logger.e(TAG, "final collage result: lPicpalID is null");
				} else {
					solmeraPicpal lUpdatePicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
					if(lUpdatePicpal == null) {
						Logger.e(TAG, "final collage result: lUpdatePicpal is null");
					} else {
						mAdapter.updatePicpal(lUpdatePicpal);
						View lView = getViewForPicpal(lPicpalID);
						// A refresh is only posted when the picpal's row is on screen.
						if(lView == null) {
							Logger.d(TAG, "final collage result: View not visible not. saying notify dataset changed");
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									mAdapter.notifyDataSetChanged();
								}});
						}
					}
				}
			} else if (action.equals("HuddleUpdate")) {
				Logger.d(TAG, "Broadcast received for Huddle update");
				String lHuddleID = intent.getStringExtra("HuddleID");
				String lUpdateMessage = intent.getStringExtra("UpdateMessage");

				// Both values are required. Nothing is logged when either is missing.
				if ((lHuddleID == null) || (lUpdateMessage == null)) {
					return;
				}

				Logger.d(TAG, "Finding Huddle to update for ID " + lHuddleID);
				Logger.d(TAG, "Message is " + lUpdateMessage);
				solmeraPicpal lHuddle = getHuddle(lHuddleID);
				if(lHuddle != null) {
					Logger.d(TAG, "Huddle found. Updating status");
					lHuddle.setmStatus(lUpdateMessage);
				}
			} else if (action.equals("UpdateIndividualPicpal")) {
				Logger.d(TAG, "Broadcast received to update individual huddle");
				String lShareID = intent.getStringExtra("ShareID");
				if(lShareID == null) {
					Logger.d(TAG, "ID is null. Cannot update");
					return;
				}

				Logger.d(TAG, "Share ID is " + lShareID);
				solmeraPicpal lUpdatePicpal = solmeraPicpal.getMediaByShareID(lShareID);
				if(lUpdatePicpal != null) {
					mAdapter.updatePicpal(lUpdatePicpal);
					// The row is looked up by share ID here, not by media ID.
					View lView = getViewForPicpal(lShareID);
					mAdapter.updateLikeAndCommentCount(lShareID, lView);
				}
			} else if (action.equals("RemoveSharedPicpal")) {
				Logger.d(TAG, "Broadcast received : BROADCAST_REMOVE_SHARED_PICPAL");
				String lShareID = intent.getStringExtra("ShareID");
				if(lShareID != null) {
					mAdapter.deleteHuddle(lShareID);
				}
			} else if (action.equals("StatusTextMessage")) {
				Logger.d(TAG, "Broadcast received to update server message");
				String lHuddleID = intent.getStringExtra("HuddleID");
				String lServerStatusMessage = intent.getStringExtra("StatusMessage");

				if(lHuddleID != null) {
					solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lHuddleID);
					String lCurrentStatus = null;
					if(lPicpal != null) {
						lCurrentStatus = lPicpal.getmStatus();
					}

					View lVisibleView = getViewForPicpal(lHuddleID);
					mAdapter.setServerStatusMessage(lHuddleID, lServerStatusMessage, lCurrentStatus, lVisibleView);
				}
			} else if (action.equals("RefreshFromDatabase")) {
				Logger.d(TAG, "Broadcast received to update Picpal from database");
				final String lHuddleID = intent.getStringExtra("HuddleID");
				if(lHuddleID != null) {
					Logger.d(TAG, "Reading from database for ID " + lHuddleID);
					solmeraPicpal lUpdatePicpal = solmeraPicpal.getMediaByMediaID(lHuddleID);
					if(lUpdatePicpal != null) {
						mAdapter.updatePicpal(lUpdatePicpal);
						// In the foreground the visible rows are updated directly. In the
						// background only the adapter is notified.
						if(!((PicpalApplication)getActivity().getApplicationContext()).isAppInBackground()) {
							updateVisiblePicpals(true);
						} else {
							mAdapter.notifyDataSetChanged();
						}

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								// Posted, so the detail view check runs after the list update
								// queued above.
								if(((HomeScreenActivity)getActivity()).isShowingDetailView(lHuddleID)) {
									((HomeScreenActivity)getActivity()).updatePicpalDetailView(false, false, true);
								}
							}
						});

					}
				}
			} else if (action.equals("TextInfo")) {
				Logger.d(TAG, "Broadcast received to update TextInfo");
				final String lHuddleID = intent.getStringExtra("HuddleID");
				if (lHuddleID == null) {
					Logger.e(TAG, "lHuddleID is null. Return");
					return;
				}

				final String lTextInfo = intent.getStringExtra("TextInfo");
				if (lTextInfo == null) {
					Logger.d(TAG, "lTextInfo in null. Return");
					return;
				}

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Logger.d(TAG, "ID: " + lHuddleID + " TextInfo: " + lTextInfo);
						solmeraPicpal lTextInfoPicpal = mAdapter.getPicpal(lHuddleID);
						if (lTextInfoPicpal == null) {
							Logger.e(TAG, "lTextInfoPicpal is null. Return");
							return;
						}

						Logger.d(TAG, "Updating textinfo for picpal ID " + lHuddleID + "lTextInfo: " + lTextInfo);
						lTextInfoPicpal.setiTextInfo(lTextInfo);
						View lView = getViewForPicpal(lHuddleID);
						mAdapter.updateTextInfo(lHuddleID, lTextInfo, lView);
					}
				});
			} else if (action.equals("PicpalNewShare")) {
				Logger.d(TAG, "Update new Shared Picpal");
				String lPicpalID = intent.getStringExtra("HuddleID");
				if (lPicpalID == null) {
					Logger.e(TAG, "ID null. Return");
					return;
				}

				// The ID is taken out of the intent after being captured in lPicpalID. The other
				// extras are still read below.
				intent.removeExtra("HuddleID");
				solmeraPicpal lNewSharedPicpal = new solmeraPicpal();
				lNewSharedPicpal.setmID(lPicpalID);
				lNewSharedPicpal.setiShareID(intent.getStringExtra("ShareID"));
				lNewSharedPicpal.setmDescription(intent.getStringExtra("Description"));
				lNewSharedPicpal.setiLastUpdated(intent.getLongExtra("LastUpdated", 0));
				lNewSharedPicpal.setmSubject(intent.getStringExtra("Subject"));
				// Missing counts and timestamps default to 0.
				lNewSharedPicpal.setiLikesCount(intent.getLongExtra("LikesCount", 0));
				lNewSharedPicpal.setiCommentCount(intent.getLongExtra("CommentsCount", 0));
				lNewSharedPicpal.setiLastComments(intent.getStringExtra("LastComments"));
				lNewSharedPicpal.setiUsersCount(intent.getIntExtra("UsersCount", 0));
				Logger.d(TAG, "users count at new share is " + lNewSharedPicpal.getiUsersCount());
				lNewSharedPicpal.setiTextInfo(intent.getStringExtra("TextInfo"));

				// Marked read before it is handed to the adapter.
				solmeraPicpal.markAsRead(lPicpalID);
				mAdapter.addSharedPicpal(lNewSharedPicpal);
			} else if (action.equals("RefreshContact")) {
				Logger.d(TAG, "Broadcast to refresh contact");
				final String aUserID = intent.getStringExtra("UserID");
				final String aUserStatus = intent.getStringExtra("UserStatus");
				Logger.d(TAG, "aUserID: " + aUserID + " aUserStatus: " + aUserStatus);
				if (aUserID != null && aUserStatus != null) {
					// Only "both" and "none" change cached or pending picpals. Any other status,
					// or a missing value, skips straight to the card refresh.
					if (aUserStatus.equals("both")) {//Contact became a friend
						Logger.d(TAG, "Iterationg through pending picpal to unblur image");
						checkAndRemoveOwnerCache(aUserID);
					} else if (aUserStatus.equals("none")) //User rejected request. Remove all pending Picpal
					{
						Logger.d(TAG, "Removing all pending Picpal");
						checkAndRemovePendingPicpal(aUserID);
					}
				}

				// The card refresh below runs for every RefreshContact broadcast, including those
				// with a missing user ID or status.
				final boolean[] lShouldShowCard = new boolean[1];

				//Collect pending requests and non-friends
				mAdapter.getAllPendingAndNoneFriendsList();

				// Suggested friends are only gathered when canShowSuggestionCard allows it.
				// Otherwise the suggested size comes from whatever the adapter already holds.
				if (solmeraHuddleUtils.canShowSuggestionCard(getActivity())) {
					//Get all suggested contact
					((PicpalApplication) getActivity().getApplicationContext()).refreshFacebookContact();
					mAdapter.getAllSuggestedFriends();
				}

				//Only the suggested contacts count decides whether the card is shown
				mAdapter.getContactsSize();
				if (mAdapter.getSuggestedContactsSize() > 0)
				{
					lShouldShowCard[0] = true;
				} else {
					lShouldShowCard[0] = false;
				}

				Logger.d(TAG, "lShouldShowCard: " + lShouldShowCard[0]);
				if (lShouldShowCard[0]) {
					// commit() writes synchronously, so the flag is stored before the posted card
					// update runs.
					iConfig.edit().putBoolean(SHOULD_SHOW_INVITATION, true).commit();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {

							if (mAdapter != null) {
								boolean lIsDummyViewPresent = mAdapter.isDummyViewPresent();
								Logger.d(TAG, "mAdapter is not null. checking if dummyViewPresent " + lIsDummyViewPresent);
								if (!lIsDummyViewPresent) {
									//Change the dummy view only when no dummyView is present.

									Logger.d(TAG, "Dummyview not present. Enabling card");

									//Refresh the list only if the invitation layout flag changed
									boolean lIsUpdated = mAdapter.setFriendsInvitationLayout(true);
									// The refresh is posted again, so it runs after the current
									// main-thread message finishes.
									if (lIsUpdated) {
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								} else {
									//Update the visible views directly only while the fragment is in the foreground
									if (!iIsFragmentInBackground) {
										Logger.d(TAG, "Fragment is not in background. Updating visible view");
										//Loop through all visible view and update the status
										ArrayList<View> lVisibleViews = getAllVisibleView();
										for (View lView : lVisibleViews) {
											if ((lView != null) && (lView.getTag() != null) && (lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder)) {
												mAdapter.showAndUpdateContactsCard((GalleryImageAdapter.ContactViewHolder) lView.getTag());
											}
										}
									} else {
										Logger.d(TAG, "Fragment is in background. Calling notify dataset changed");
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								}
							}
						}
					});
				}
			} else if (action.equals("ConnectionOpen")) {
				Logger.d(TAG, "Broadcast received about socket connection open. Enquiring visible picpal");
				updateGalleryContentViews();
			} else if (action.equals("PokeInfo")) {
				String lPokeJsonInfo = intent.getStringExtra("PokeJsonInfo");
				handlePokeInfo(lPokeJsonInfo);
			} else if (action.equals("SelfieTaken")) {
				String lPicpalID = intent.getStringExtra("PicpalID");
				String lUserID = intent.getStringExtra("UserID");
				// Empty IDs are rejected here as well as null ones, unlike RemoveMask, which
				// checks only for null.
				if ((lPicpalID == null) || lPicpalID.isEmpty() || (lUserID == null) || lUserID.isEmpty()) {
					Logger.e(TAG, "lPicpal ID or user id null or empty. Cannot proceed");
					return;
				}

				// The adapter's taken status is updated even when the picpal's row is not on
				// screen.
				mAdapter.updateImageTakenStatus(lPicpalID);
				View lViewToUpdate = getViewForPicpal(lPicpalID);
				if (lViewToUpdate == null) {
					Logger.w(TAG, "lViewToUpdate is null");
				} else {
					GalleryImageAdapter.ViewHolder lViewHolderToUpdate = (GalleryImageAdapter.ViewHolder) lViewToUpdate.getTag();
					if (lViewHolderToUpdate == null) {
						Logger.e(TAG, "lViewHolderToUpdate is null. Return");
					} else {
						Logger.d(TAG, "Hiding camera for PicpalID: " + lPicpalID + " and userID: " + lUserID);
					}
				}
			} else if(action.equals("RemoveMask")) {
				Logger.d(TAG, "broadcast received to remove preview mask");
				String lPicpalID = intent.getStringExtra("PicpalID");
				String lUserID = intent.getStringExtra("UserID");

				if ((lPicpalID == null) || (lUserID == null)) {
					Logger.e(TAG, "either lPicpalID or lUserID is null. return");
					return;
				}

				if (mAdapter != null) {
					// The adapter is updated before and independently of the visible-row lookup.
					mAdapter.updatePreviewReceived(lPicpalID, lUserID);
				}

				View lViewToHideMask = getViewForPicpal(lPicpalID);
				if (lViewToHideMask == null) {
					Logger.e(TAG, "lViewToHideMask is null");
				} else {
					GalleryImageAdapter.ViewHolder lViewHolder = (GalleryImageAdapter.ViewHolder) lViewToHideMask.getTag();
					if (null == lViewHolder) {
						Logger.e(TAG, "lViewHolder is null. Return");
					}
				}
			} else if(action.equals("UserLeft")) {
				Logger.d(TAG, "broadcast received to remove preview mask");
				String lPicpalID = intent.getStringExtra("PicpalID");
				String lUserID = intent.getStringExtra("UserID");
				String lDisplayName = intent.getStringExtra("DisplayName");

				// All three extras are required, including DisplayName.
				if ((lPicpalID == null) || (lUserID == null) || (lDisplayName == null)) {
					Logger.e(TAG, "either lPicpalID or lUserID is null. return");
					return;
				}

				final solmeraPicpal lPicpalToAssign = solmeraPicpal.getMediaByMediaID(lPicpalID);
				if(lPicpalToAssign == null) {
					Logger.e(TAG, "lPicpalToAssign is null. Return");
				} else {
					//update the picpal info
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							mAdapter.updatePicpal(lPicpalToAssign);
						}
					});

					//Now update the user info in the Picpal
					View lViewToUpdateUsers = getViewForPicpal(lPicpalID);
					if (lViewToUpdateUsers == null) {
						Logger.e(TAG, "lViewToHideMask is null");
					} else {
						final GalleryImageAdapter.ViewHolder lViewHolder = (GalleryImageAdapter.ViewHolder) lViewToUpdateUsers.getTag();
						if (null == lViewHolder) {
							Logger.e(TAG, "lViewHolder is null. Return");
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									mAdapter.updateLeftUserInfo(lViewHolder, lPicpalID, lUserID, lDisplayName);
								}
							});
						}
					}
				}
			} else if (action.equals("ScrollToPicpal")) {
				Logger.d(TAG, "broadcast received to scroll to picpal");
				final String lPicpalID = intent.getStringExtra("PicpalID");
				if (lPicpalID != null) {
					//Scroll after a delay, and only if the list is not being scrolled at that time
					Logger.d(TAG, "scrolling to ID " + lPicpalID);
					// A 500 ms delay. If the list is scrolling when it fires, the scroll is
					// dropped, not retried.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!iIsScrolling) {
								scrollToPendingPicpal(lPicpalID);
							}
						}
					}, 500l);
				}
			} else if (action.equals("LayoutChange")) {
				Logger.d(TAG, "broadcast received to LAYOUT_CHANGE");
				String lPicpalID = intent.getStringExtra("PicpalID");
				if(lPicpalID != null) {
					Logger.d(TAG, "getting picpal with ID " + lPicpalID);
					View lView = getViewForPicpal(lPicpalID);
					// A refresh is only posted when the picpal's row is visible.
					if (lView == null) {
						Logger.e(TAG, "lView is null. Return");
					} else {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			} else if (action.equals("ShowSocialShare")) {
				Logger.d(TAG, "broadcast received to LAYOUT_CHANGE");
				String lPicpalID = intent.getStringExtra("PicpalID");
				if(lPicpalID == null) {
					return;
				}

				showCollageOption(lPicpalID);
			} else if (action.equals("com.groupie.notificatoin")) {
				Logger.d(TAG, "Broadcast to update Notification");
				// Defaults to 0 when NotificationCount is absent.
				int notificationCountUpdate = intent.getIntExtra("NotificationCount", 0);
				Logger.d(TAG, "notificationCountUpdate: " + notificationCountUpdate);
				changeNotification(notificationCountUpdate);
			} else if(action.equals("RenderCompletion")) {
				Logger.d(TAG, "Broadcast for completion of rendering");
				boolean lIsOfThisUser;
				final String lPicpalID = intent.getStringExtra("PicpalID");
				final String lUserID = intent.getStringExtra("UserID");
				if(lPicpalID == null || lUserID == null) {
					return;
				}

				// Only acts while the detail view for this picpal is showing.
				if(!((HomeScreenActivity)getActivity()).isShowingDetailView(lPicpalID)) {
					return;
				}

				// A render by another user asks for confirmation before the detail view is
				// regenerated. The user's own render updates it at once.
				lIsOfThisUser = lUserID.equals(iPicpalEngine.getProfileUser().getmUserID());
				if(!lIsOfThisUser) {
					solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
					lDialog.showDialogWithoutTitleAndTwoOptions(getActivity(), getResources().getString(R.string.detail_update_body),
							getResources().getString(R.string.yes), getResources().getString(R.string.no),
							new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
								@Override
								public void onYesButtonClick() {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											// The detail view is only updated if the image
											// generation returns true.
											if(generateDetailViewImage(lPicpalID, false)) {
												((HomeScreenActivity) getActivity()).updatePicpalDetailView(!lIsOfThisUser, true, false);
											}
										}
									});
								}

								@Override
								public void onNoButtonClick() {

								}
							});
				} else {
					if (generateDetailViewImage(lPicpalID, false)) {
						((HomeScreenActivity) getActivity()).updatePicpalDetailView(!lIsOfThisUser, true, false);
					}
				}
			}
		}
	};

}
