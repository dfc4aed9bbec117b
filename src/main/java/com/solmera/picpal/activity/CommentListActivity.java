/*
 * Shows the comments of one picpal and lets the user post comments, delete comments and send a
 * friend request to another commenter. onCreate reads the picpal id from the intent, builds the
 * adapter over iCommentList and posts updateComment, which fetches every comment through the
 * engine and refills that list. A local "PicpalNewComment" broadcast for the same id triggers the
 * same reload. Sends and deletes update the adapter at once, then call the engine, whose callbacks
 * log analytics and touch the adapter again or show a toast. While resumed, a 30-second timer
 * refreshes the visible rows, and leaving reports through the activity result whether a comment
 * reached the server.
 */
package com.solmera.picpal.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.adapter.CommentListAdapter;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraComment;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraHTTPUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import java.util.ArrayList;
import java.util.UUID;

public class CommentListActivity extends GroupieBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "CommentListActivity";

	solmeraPicpalEngine iEngine;

	/**
	 * Comes from the "iMode" extra; the value "edit" leaves the soft keyboard free to open, and
	 * any other value hides it and focuses the list.
	 */
	String iMode;

	/**
	 * Picpal id from the "iPicpalId" extra; it keys the media lookup, the comment fetch, new
	 * comments, matching of incoming broadcasts and the extra returned in the activity result.
	 */
	String iPicpalId;
	ListView iCommentView;
	CommentListAdapter iCommentListAdapter;
	/**
	 * The list handed to the adapter in onCreate; updateComment refills this same instance in
	 * place rather than assigning a new one.
	 */
	ArrayList<solmeraComment> iCommentList;
	ArrayList<solmeraComment> aCommentList;
	Button iSend;
	EditText iEditText;

	TextView iEmptyView;

	ImageView iActionbarMenu;

	CommentListActivity myThis;

	// Had user added any comments while his visit in this screen
	private boolean iDidUserComment = false;

	private ProgressBar iProgressBar;
	/**
	 * A new instance is created on every onResume and stopped in onPause.
	 */
	private solmeraTimer iCommentTimeRefreshTimer;

	private String iCommentID;
	TextView iActionbarTitle;
	solmeraComment iSolmeraComment = new solmeraComment();
	solmeraProfile iUserProfile;
	public solmeraTimer mSolmeraTimer;

	// Keeps track whether activity is alive or dead
	public boolean mIsActivityInBackground = false;
	solmeraPicpal iSolmeraPicpal;
	solmeraNotify mNotificationItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		myThis = this;
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
				+ ":started");

		setContentView(R.layout.activity_comment_list);

		iActionbarMenu = (ImageView) findViewById(R.id.actionbar_menu);
		iCommentView = (ListView) findViewById(R.id.comments_list);
		iEditText = (EditText) findViewById(R.id.comment_edit_text);
		iSend = (Button) findViewById(R.id.button_send);
		iActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		iEmptyView = (TextView) findViewById(R.id.empty_comments);

		iProgressBar = (ProgressBar) findViewById(R.id.comment_load_progress);
		iActionbarTitle.setText(R.string.comment_screen);
		iActionbarMenu.setImageResource(R.drawable.back);
		iActionbarMenu.setOnClickListener(this);

		iSend.setOnClickListener(this);

		// Init the engine
		iEngine = solmeraPicpalEngine.getInstance(this);

		iUserProfile = iEngine.getProfileUser();

		registerBroadcastReceiver();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			iPicpalId = extras.getString("iPicpalId");
			iMode = extras.getString("iMode");

			// If there are extras but no "iMode" key, iMode is null here.
			if (iMode.equals("edit")) {
				Logger.d(TAG, "EditText is opened");
			} else {
				iCommentView.requestFocus();
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}

		// When no picpal matches the id, none of the block below runs, so the adapter stays null;
		// the null checks on iCommentListAdapter in onResume and onPause cover that case.
		solmeraPicpal lSolmeraPicpal = solmeraPicpal.getMediaByMediaID(iPicpalId);

        if(lSolmeraPicpal != null) {
            Logger.d(TAG, "No of Comments : " + lSolmeraPicpal.getiCommentCount());

            // A positive stored count shows the spinner while the fetch runs; a count of zero
            // shows the "no comments" text at once.
            if (lSolmeraPicpal.getiCommentCount() > 0) {
                iEmptyView.setVisibility(View.INVISIBLE);
                iProgressBar.setVisibility(View.VISIBLE);
                iEmptyView.setText("");
            } else if (lSolmeraPicpal.getiCommentCount() == 0) {
                iEmptyView.setVisibility(View.VISIBLE);
                iEmptyView.setText(R.string.no_comments);
                iProgressBar.setVisibility(View.INVISIBLE);
            }

            // The list shows iEmptyView only while the adapter reports no rows.
            iCommentView.setEmptyView(iEmptyView);

            iCommentView.setOnItemClickListener(this);

            // Init the engine
            iEngine = solmeraPicpalEngine.getInstance(getApplicationContext());

            iCommentList = new ArrayList<solmeraComment>();

            // Init the adapter
            iCommentListAdapter = new CommentListAdapter(this,
                    R.layout.comment_item, this, iCommentList, iEngine
                    .getProfileUser().getmUserID(), iEngine);
            iCommentView.setAdapter(iCommentListAdapter);
            // Posting defers the first fetch to a later message on the main queue, so it starts
            // after onCreate has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateComment();
                }
            });
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsActivityInBackground = false;
		updateNotificationCount();
		// Binding the rows again starts the picture downloads that onPause stopped.
		if(iCommentListAdapter != null) {
			iCommentListAdapter.notifyDataSetChanged();
		}
		if (mSolmeraTimer != null) {
			Logger.d(TAG, "mMyndbeetimer is not null. Starting afresh");
			mSolmeraTimer.start();
		}

		// The refresh callback is posted to the main looper so the adapter updates its row views
		// on the UI thread.
		iCommentTimeRefreshTimer = new solmeraTimer() {

			@Override
			public void onTimerCallback() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						ArrayList<View> lViewsList = getVisibleViewsList();
						if (!lViewsList.isEmpty()) {
							iCommentListAdapter.updateViews(lViewsList);
						}

					}
				});

			}
		};

		// Both delay and period are 30 * 1000 = 30000 ms, so the first refresh comes 30 seconds
		// after resuming and then every 30 seconds.
		iCommentTimeRefreshTimer.scheduleAtFixedRate(30 * 1000, 30 * 1000);
		iCommentTimeRefreshTimer.start();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if(iCommentListAdapter != null) {
			iCommentListAdapter.disableImageDownloadProgress();
		}
		// Stops the timer that the preceding onResume created; the next onResume builds a fresh
		// one.
		iCommentTimeRefreshTimer.stop();
		// Pending picture downloads are dropped while paused; onResume rebinds the rows to restart
		// them.
		iEngine.clearAllPictureRequests();

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				HideKeyBoard();
			}
		});

	}

	public void updateNotificationCount() {
		ArrayList<solmeraNotify> mAllNotificationItems = new ArrayList<solmeraNotify>();

		mAllNotificationItems.addAll(mNotificationItem.getAllNotifications());
		if (mAllNotificationItems == null) {
			Logger.d(TAG, "Count IS ZERO");
		} else {
			int c = mAllNotificationItems.size();
			Logger.d(TAG, "Count is" + mAllNotificationItems.size());
			if (c == 0) {
				Logger.d(TAG,
						"Notification count is 0. Invisibling mCount");

			} else {
				Logger.d(TAG, "Notification count is greater than 0");
			}
		}

	}

	@Override
	protected void onDestroy() {
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
				+ ":ended");
		/*
		 * End Flurry Session here
		 */
		solmeraFlurryUtils.endSession(this);
		super.onDestroy();
		// The receiver was registered in onCreate, not onResume, so broadcasts are still handled
		// while the activity is paused.
		unregisterReceiver();
		iEditText.clearFocus();
		if (iCommentList != null)
			iCommentList.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_comment_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View aView) {
		switch (aView.getId()) {
		case R.id.button_send:

			Logger.d(TAG, "Send Button is Clicked");
			// Trims before the emptiness test, so text made only of spaces, e.g. "   ", is
			// rejected with a toast and nothing is sent.
			if (iEditText.getText() != null) {
				final String lText = iEditText.getText().toString();

				if(lText == null || lText.equals("") || lText.trim().isEmpty()) {
					Toast.makeText(this, "please enter comment", Toast.LENGTH_SHORT).show();
				} else {
					solmeraFlurryUtils.logEvent(myThis.getClass()
							.getSimpleName() + ":Comment send started");
					solmeraAdjustUtils.addEvent(
							solmeraAdjustUtils.getEventToken(":Comment send started"),
							null);
					final solmeraComment lComment = new solmeraComment();
					// A random UUID string has 36 characters; dropping its four hyphens leaves a
					// 32-character hex id.
					lComment.setCommentId(UUID.randomUUID().toString()
							.replace("-", ""));
					lComment.setPicpalId(iPicpalId);
					lComment.setCommentText(lText);
					lComment.setUserName(iEngine.getProfileUser().getmUserName());
					lComment.setiDisplayName(iEngine.getProfileUser().getName());
					lComment.setSenderId(iEngine.getProfileUser().getmUserID());

					lComment.setiProfileImageId(iEngine.getProfileUser().getProfileImageID());

					// The timestamp is in whole seconds: 5500 ms becomes 5. The server's timestamp
					// replaces it once the add succeeds.
					lComment.setTimeStamp(System.currentTimeMillis() / 1000);

					Logger.d(TAG, "Setting Profile Image ID"
							+ lComment.getiProfileImageId());
					// handleAddComment runs on a later main-loop message, after this click handler
					// has returned.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							handleAddComment(lComment);
						}
					});

					break;
				}
			}
			break;
		case R.id.button_delete_comment:

			Logger.d(TAG, "Delete Comment is clicked");

			// The adapter stores the row position on the delete button under the tag key
			// R.id.button_delete_comment; that position indexes iCommentList.
			final int lPosition = (int) aView
					.getTag(R.id.button_delete_comment);

			Logger.d(TAG, "Comment position" + lPosition);

			// Without a connection nothing is removed, neither on screen nor on the server.
			if (!solmeraNetworkUtils.checkInternetConnection(this)) {
				solmeraNetworkUtils.showNoInternetToast(this);
				break;
			}

			final solmeraComment lComment = iCommentList.get(lPosition);

			handleRemoveComment(lComment);

			/*
			 * If removing the comment makes the count to zero, we need to
			 * display message once again
			 */
			if (iCommentList.size() == 0) {
				iProgressBar.setVisibility(View.INVISIBLE);
				iEmptyView.setVisibility(View.VISIBLE);
				iEmptyView.setText(R.string.no_comments);
			}
			break;

		case R.id.actionbar_menu:

			Logger.d(TAG, "Backbutton pressed. finishing");

			// Both runnables go to the same main looper in order, so the keyboard is hidden before
			// setResultAndFinish calls finish.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					HideKeyBoard();

				}
			});
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					setResultAndFinish();

				}
			});

		}

	}

	/**
	 * Removes the comment from the adapter first, then asks the engine to remove it on the server.
	 */
	private void handleRemoveComment(final solmeraComment aComment) {

		// Remove on the screen
		removeComment(aComment);

		// Notify the server about the removal
		final CommentListActivity activity = this;
		iEngine.removeCommentFromPicpal(iPicpalId, aComment,
				new solmeraPicpalEngineCallbacks.OnRemoveCommentListener() {

					@Override
					public void onCommentRemoved(String aErrorMessage,
							solmeraComment aComment) {
						// On error only a toast appears; the comment already removed from the
						// screen is not put back.
						if (aErrorMessage != null) {
							// If server failed to remove, notify user about error
							Toast.makeText(activity, "Error in Deleting Comment",
									Toast.LENGTH_LONG).show();

						} else {
							/*
							 * Finished removing from server
							 */
							removeComment(aComment);
							Logger.d(TAG, "Error Message" + aErrorMessage);

						}
					}
				}

		);

	}

	/**
	 * Shows the comment in the adapter before the server answers and clears the input; without a
	 * connection it returns before either, so the typed text stays in the field.
	 */
	private void handleAddComment(final solmeraComment aComment) {
		if (!solmeraNetworkUtils.checkInternetConnection(this)) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		iEditText.setText("");

		if (iCommentListAdapter != null) {
			iCommentListAdapter.addComment(aComment);

			// Notify the server about the new comment
			final CommentListActivity activity = this;
			iEngine.addCommentToPicpal(aComment.picpalId(), aComment,
					new solmeraPicpalEngineCallbacks.OnAddCommentListener() {

			@Override
			public void onCommentAdded(String aErrorMessage, long aTimeStamp) {
					// On failure the row added above stays in the adapter and the user only sees a
					// toast.
					if (aErrorMessage != null) {
						// If server failed to add, notify user about error
						solmeraFlurryUtils.logEvent(myThis.getClass()
								.getSimpleName() + ":Comment send failed");
						solmeraAdjustUtils.addEvent(
								solmeraAdjustUtils.getEventToken(":Comment send failed"),
								null);
						Logger.d(TAG, "ERRor in adding" + aErrorMessage);

						Toast.makeText(activity, "Error in Adding Comment",
								Toast.LENGTH_LONG).show();

					} else {
						solmeraFlurryUtils.logEvent(myThis.getClass()
								.getSimpleName() + ":Comment send success");
						solmeraAdjustUtils.addEvent(
								solmeraAdjustUtils.getEventToken(":Comment send success"),
								null);
						// The server's timestamp replaces the local seconds value before the
						// comment goes through addComment, which passes it to the adapter and
						// scrolls to the end.
						aComment.setTimeStamp(aTimeStamp);
						// Only a successful server add sets this, and it decides which result code
						// setResultAndFinish returns.
						iDidUserComment = true;
						addComment(aComment);

						Logger.d(TAG, "Error Message" + aErrorMessage);

					}

		}

	});

}

}



	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition,
			long aId) {

		Logger.d(TAG, "Item clicked at position " + aPosition);
		final solmeraComment lComment = iCommentList.get(aPosition);

		if (lComment == null) {
			Logger.e(TAG, "lComment is null. Return");
			return;
		}

		final String lUserID = lComment.senderId();

		// A null sender or the current user's own comment opens no invitation dialog.
		if (lUserID == null || lUserID.equals(iUserProfile.getmUserID())) {
			Logger.e(TAG, "aUserID is null or equal to current userID. Return");
			return;
		}

		solmeraFacebookContact lContact = solmeraFacebookContact
				.getFBContact(lUserID);

		if (lContact != null) {

			String status = lContact.getUserStatus();
			// A known contact whose status is anything but "none", such as "invited" after a
			// request from this screen, ends here; a sender with no stored contact goes on.
			if (status.equals("none") == false) {
				// In case user is already a friend or request has been sent
				Logger.e(TAG, "status is not none. Return");
				return;
			}
		}

		if (!solmeraNetworkUtils.checkInternetConnection(this)) {
			solmeraNetworkUtils.showNoInternetToast(this);
			return;
		}

		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
				+ ":AddFriend Icon pressed");
		solmeraAdjustUtils.addEvent(
				solmeraAdjustUtils.getEventToken(":AddFriend Icon pressed"),
				null);
		sendInvitation(lComment);
		Logger.d(TAG, "Sending Invitation for userID " + lUserID);

	}

	/**
	 * Logs the removal, then asks the adapter to drop the row whose timestamp matches the given
	 * comment's.
	 */
	void removeComment(solmeraComment aComment) {
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
				+ ":Comment removed");
		solmeraAdjustUtils.addEvent(
				solmeraAdjustUtils.getEventToken(":Comment removed"), null);
		iCommentListAdapter.removeComment(aComment.timeStamp());

	}

	void addComment(solmeraComment aComment) {
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
				+ ":Comment added");
		solmeraAdjustUtils.addEvent(
				solmeraAdjustUtils.getEventToken(":Comment added"), null);

		// After adding, the list jumps to the last row, and transcript mode keeps later additions
		// scrolled into view.
		iCommentListAdapter.addComment(aComment);
		iCommentView
				.setSelection(iCommentListAdapter.getCount() - 1);
		iCommentView
				.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.d(TAG, "Local broadcast received");
			String action = intent.getAction();
			if (action == null) {
				Logger.e(TAG, "Action is null. returning");
			} else if (action.equals("PicpalNewComment")) {
				Logger.d(TAG, "Braodcast received for new comment");
				String lShareID = intent.getStringExtra("PicpalID");
				if (lShareID == null) {
					Logger.e(TAG, "ID is null. Return");
				} else {
					Logger.d(TAG, "Received ID is " + lShareID);
					// A broadcast for another picpal, or one that arrives before the list exists,
					// is ignored.
					if (lShareID.equals(iPicpalId) == true && iCommentList != null) {
						Logger.d(TAG, "ID matches with object picpalID");
						updateComment();
					}
				}
			}
		}
	};

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("PicpalNewComment");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				filter);

	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

	}

	private void updateComment() {
		// The callback may arrive off the main thread, so view changes below are posted to the
		// main looper.
		iEngine.getAllComments(iPicpalId,
				new solmeraPicpalEngineCallbacks.OnAllCommentsAvailableListener() {

					@Override
					public void onAllCommentsAvailable(String aError,
							ArrayList<solmeraComment> aCommentList) {

						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										iProgressBar
												.setVisibility(View.INVISIBLE);
									}
								});
						// An error or an empty result leaves iCommentList unchanged; only an error
						// may change the empty-view text.
						if (aError != null || aCommentList.size() == 0) {
							if (aError != null) {
								solmeraPicpal lSolmeraPicpal = solmeraPicpal
										.getMediaByMediaID(iPicpalId);

								if (lSolmeraPicpal != null) {


                                    Logger.d(
                                            TAG,
                                            "No of Comments : "
                                                    + lSolmeraPicpal.getiCommentCount());
                                    // The error text is shown only when the stored count says
                                    // there are comments: a "TIMEOUT" type shows the retrieval
                                    // error, an "UNKNOWN_HOST" type shows the no-network text, and
                                    // any other type leaves the text as it is.
                                    if (lSolmeraPicpal.getiCommentCount() > 0) {
                                        String lType = solmeraHTTPUtils
                                                .getErrorType(aError);
                                        if (lType != null) {
                                            if (lType.equals("TIMEOUT")) {
                                                iEmptyView
                                                        .setText(R.string.error_retrieving_comments);
                                            } else if (lType
                                                    .equals("UNKNOWN_HOST")) {
                                                iEmptyView
                                                        .setText(R.string.no_network);
                                            }
                                        }
                                    }
                                }
							}
						} else {
							if (aCommentList != null) {
								solmeraFlurryUtils.logEvent(myThis.getClass()
										.getSimpleName() + ":Comment updated");
								solmeraAdjustUtils.addEvent(
										solmeraAdjustUtils.getEventToken(":Comment updated"),
										null);
								Logger.d(TAG, "aListOfAll Comments"
										+ aCommentList);

								// Clears and refills the list in place, so the list instance held
								// since onCreate now carries the server's comments.
								iCommentList.clear();
								iCommentList.addAll(aCommentList);

								new Handler(Looper.getMainLooper())
										.post(new Runnable() {

											@Override
											public void run() {
												iCommentListAdapter
														.notifyDataSetChanged();

												// Scrolls to the newest comment only when the
												// adapter has at least one row.
												if (iCommentListAdapter
														.getCount() != 0) {
													iCommentView
															.setSelection(iCommentListAdapter
																	.getCount() - 1);
													iCommentView
															.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
												}

											}
										});
							}
						}
					}

				}

		);

	}

	/**
	 * Holds the current invitation dialog so a new one can dismiss an older one that is still
	 * showing.
	 */
	Dialog iSendPipalInvitationConfirmationDialog = null;

	private void sendInvitation(final solmeraComment aCommentData) {
		Logger.d(TAG, "sendInvitation called");

		if (aCommentData == null) {
			Logger.e(TAG, "aUserID or display name is null. Returning");
			return;
		}
		Logger.d(TAG, "aUserID is " + aCommentData.senderId());

		// Dismissing a dialog that is still showing keeps only one invitation dialog on screen.
		if (iSendPipalInvitationConfirmationDialog != null
				&& iSendPipalInvitationConfirmationDialog.isShowing()) {
			Logger.w(TAG, "iSendPipalInvitationConfirmationDialog is not null");
			iSendPipalInvitationConfirmationDialog.dismiss();
		}
		iSendPipalInvitationConfirmationDialog = new Dialog(this);
		iSendPipalInvitationConfirmationDialog
				.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the delete-account layout; its title, body and two buttons are relabelled below.
		iSendPipalInvitationConfirmationDialog
				.setContentView(R.layout.delete_account_dialog);

		TextView title = (TextView) iSendPipalInvitationConfirmationDialog
				.findViewById(R.id.delete_account_title);
		title.setText(R.string.invite_to_picpal_title);

		TextView contentText = (TextView) iSendPipalInvitationConfirmationDialog
				.findViewById(R.id.invite_all_friends_body);

		final String lUserDisplayName = aCommentData.getiDisplayName();
		final String lUserID = aCommentData.senderId();
		// Uses the sender's display name, or the sender id when the comment has no display name.
		contentText.setText(getResources().getString(
				R.string.friend_invite_body_one)
				+ " "
				+ (lUserDisplayName == null ? lUserID : lUserDisplayName)
				+ " "
				+ getResources().getString(R.string.friend_invite_body_two));

		TextView btnNo = (TextView) iSendPipalInvitationConfirmationDialog
				.findViewById(R.id.login_alert_change);
		btnNo.setText(R.string.no);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
						+ ":AddFriend Cancel");
				solmeraAdjustUtils.addEvent(
						solmeraAdjustUtils.getEventToken(":AddFriend Cancel"),
						null);
				iSendPipalInvitationConfirmationDialog.cancel();
			}
		});

		TextView btnYes = (TextView) iSendPipalInvitationConfirmationDialog
				.findViewById(R.id.login_alert_yes);
		btnYes.setText(R.string.yes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog before any of the work below.
				iSendPipalInvitationConfirmationDialog.cancel();

				solmeraFacebookContact lContact = solmeraFacebookContact
						.getFBContact(lUserID);

				if (lContact == null) {
					lContact = new solmeraFacebookContact();
				}

				Logger.d(TAG, "Immediately updating contact in database");

				// Marks the contact "invited" and saves it before the server request, so rows
				// refresh at once and a later tap on this sender stops at the status check in
				// onItemClick.
				lContact.setUserStatus("invited");
				lContact.setUserID(lUserID);
				lContact.setiDisplayName(lUserDisplayName);
				lContact.setUserName(aCommentData.userName());
				lContact.setUserImageID(aCommentData.getiProfileImageId());
				lContact.save();

				Logger.d(TAG, "Updating in application level");
				iEngine.updateUserDataInApplicationLevel(lContact);

				Logger.d(TAG, "Immediately updating adapter");

				ArrayList<View> lVisibleViews = getVisibleViewsList();

				if (lVisibleViews.isEmpty() == true) {
					Logger.d(TAG, "visible View is null. Return");
					return;
				}

				iCommentListAdapter.updateViews(lVisibleViews, lContact);

				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
						+ ":Friend Request Sent");
				solmeraAdjustUtils.addEvent(
						solmeraAdjustUtils.getEventToken(":Friend Request Sent"),
						null);
				iEngine.sendFriendRequest(lUserID, null,
						new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {

							@Override
							public void onFriendResponse(String aError,
														 String aUserID, solmeraFacebookContact aSavedFriendDetails) {

						// An error is only logged; the contact saved above keeps its "invited"
						// status.
						if (aError != null)

												{
							Logger.e(TAG,
									"onFriendResponse() aError " + aError);

												} else {
							if (aSavedFriendDetails != null) {
								Logger.d(TAG,
										"Request response received for Display name "
												+ aSavedFriendDetails
														.getiDisplayName());

							// Rows are refreshed again with the contact details the server
							// returned.
							ArrayList<View> lVisibleViews = getVisibleViewsList();

							if (lVisibleViews.isEmpty() == true) {
								Logger.d(TAG, "visible View is null. Return");
								return;
							}

							iCommentListAdapter.updateViews(lVisibleViews,
									aSavedFriendDetails);
						}
					}
					}
					}

		);

				Toast.makeText(CommentListActivity.this,
						"Friend request sent", Toast.LENGTH_SHORT).show();


			}
		});

		iSendPipalInvitationConfirmationDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(0));
		iSendPipalInvitationConfirmationDialog.show();

	}

	/**
	 * ListView child indices count from the first visible row, so children 0 through last minus
	 * first are the on-screen rows: visible positions 10 to 14 give children 0 to 4, five views.
	 * Null children are skipped.
	 */
	ArrayList<View> getVisibleViewsList() {
		ArrayList<View> lVisibleViews = new ArrayList<View>();

		int lStart = iCommentView.getFirstVisiblePosition();
		int lEnd = iCommentView.getLastVisiblePosition();

		Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);

		for (int lCount = 0; lCount <= lEnd - lStart; lCount++) {
			View lView = iCommentView.getChildAt(lCount);
			if (lView == null) {
				Logger.d(TAG, "child at position is null");
			} else {
				lVisibleViews.add(lView);
			}
		}
		return lVisibleViews;
	}

	private void HideKeyBoard()
	{
		Logger.d(TAG, "HideKeyBoard called");
		try {
			// Marks the soft input as hidden for this window and asks the input method manager to
			// close it for the edit text's window.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			InputMethodManager lManager = (InputMethodManager) (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// The token is null when the edit text is not attached to a window; hiding is then
			// skipped.
			IBinder lBinder = iEditText.getWindowToken();

			if(lManager != null && lBinder != null)
			{
				Logger.d(TAG, "lManager is not ");
				lManager.hideSoftInputFromWindow(lBinder, 0);
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Exception in hidekeyboard()");
		}
	}

	@Override
	public void onBackPressed() {
		// Does not call the superclass, so back goes through setResultAndFinish and always carries
		// a result.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setResultAndFinish();

			}
		});
	}

	private void setResultAndFinish() {
		Logger.d(TAG, "setResultAndFinish()++");
		Intent lFinishIntent = new Intent();
		// The caller gets the picpal id with both result codes.
		lFinishIntent.putExtra("PicpalID", iPicpalId);
		// COMMENT_RESULT_USER_COMMENTED is returned only after at least one server add succeeded
		// during this visit; otherwise the result is COMMENT_RESULT_USER_CANCELED.
		if (iDidUserComment == true)
			setResult(Constants.COMMENT_RESULT_USER_COMMENTED, lFinishIntent);
		else
			setResult(Constants.COMMENT_RESULT_USER_CANCELED, lFinishIntent);

		finish();
		Logger.d(TAG, "setResultAndFinish()--");
	}

}
