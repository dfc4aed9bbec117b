/*
 * Shows the user's notifications in a list backed by a bound SocketConnectionService, and handles
 * taps according to each notification's category. onCreate binds the service and registers a local
 * broadcast receiver. Once the service connects, the list is fetched, the adapter is built and
 * pending items are queued on an event timer; each later broadcast or removal refetches the list
 * and rebuilds the adapter. Comment, Like and joined Picpal taps hand the ID and category back to
 * the caller through setResultAndFinish, and Friend taps either show an accept/decline dialog or
 * open the friends screen. onResume starts the timers, onPause stops them and marks the listed
 * notifications as shown, and onDestroy unbinds the service and unregisters the receiver.
 */
package com.solmera.picpal.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.adapter.NotificationListAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;

import java.util.ArrayList;

/**
 * The class registers itself as an AdapterView.OnItemClickListener, but list taps go to the
 * anonymous listener set in onCreate; the class-level onItemClick only logs.
 */
public class NotificationActivity extends GroupieBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "NotificationActivity";
	/**
	 * Created anew in each onResume and cleared of its events in onPause; it holds one
	 * NotificationTimerEvent per Pending notification, each expiring at that notification's room
	 * lock time.
	 */
	private solmeraEventsTimer iNotificatoinEventsTimer;
	/**
	 * Repaints the visible rows every 30 seconds while the activity is resumed.
	 */
	private solmeraTimer iNotificatoinEventsRefreshTimer;
	/**
	 * One-shot timer for the first list item's room lock; at most one is live, since
	 * startPendingTimer stops the old one before creating a new one.
	 */
	private solmeraTimer iPendingTimer;
	/**
	 * ID of the last tapped notification; the dialog buttons and the friend-request callbacks read
	 * it after the tap handler has returned.
	 */
	private String iClickedNotificationID;
	public ImageView mActionbarMenu;
	public TextView mActionbarTitle;
	/**
	 * Current notifications from the service; replaced rather than edited on every refresh, and
	 * null until the service connects.
	 */
	public ArrayList<solmeraNotify> mAllNotificationsItemsList;
	ListView mNotificationView;
	TextView emptyView;
	SocketConnectionService.LocalBinder mSocketBinder;
	Context aContext;
	public solmeraPicpalEngine iPicalEngine;
	solmeraNotify item;
	/**
	 * Status and message of the last tapped notification; showDialoge reads both.
	 */
	String mStatus;
	String message;
	NotificationActivity myThis;
	private ImageView iDeleteAllNotification;
	private String mInvitationPayload;
	private String mReceivedHuddleID;
	private boolean mShowInvitationFromNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myThis = this;
		solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");
		setContentView(R.layout.activity_notification);
		Logger.d(TAG, "onCreate()++");

		iPicalEngine = solmeraPicpalEngine.getInstance(this);
		mActionbarMenu = (ImageView) findViewById(R.id.actionbar_menu);
		mActionbarMenu.setImageResource(R.drawable.back);
		mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		mActionbarTitle.setText(R.string.notification_screen);
		mActionbarMenu.setOnClickListener(this);

		iDeleteAllNotification = (ImageView) findViewById(R.id.delete_all_notification);
		iDeleteAllNotification.setOnClickListener(this);

		mNotificationView = (ListView) findViewById(R.id.notification_List);
		emptyView = (TextView) findViewById(R.id.noti_emptyview);
		// Taps on rows are handled here rather than by the class-level onItemClick.
		mNotificationView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Logger.d(TAG, "List is clicked");

						// The position indexes straight into mAllNotificationsItemsList; this
						// matches the rows because setAdapter builds every adapter from that same
						// list.
						solmeraNotify lNotify = mAllNotificationsItemsList
								.get(position);
						if (lNotify != null) {
							mStatus = lNotify.getmNotificationStatus();
							message = lNotify.getmNotificationMessage();
							iClickedNotificationID = lNotify.getmID();
						}

						Logger.d(TAG, "Layout" + iClickedNotificationID);

						String lCategory = lNotify.getCategory();
						if (lCategory == null) {
							Logger.d(TAG, "lCategory is null. Return");
						} else {
							Logger.d(TAG, "lCategory: " + lCategory);

							// Picpal invitations ask the user to join or dismiss first, while
							// Comment and Like remove the notification and return to the caller at
							// once.
							if (lCategory.equals("Picpal")) {

                                NotificationActivity.this.showDialoge();
							} else if (lCategory
									.equals("Comment")) {
								removeNotificationAndUpdateAdapter(iClickedNotificationID);
								setResultAndFinish(RESULT_OK, iClickedNotificationID,
										"Comment");
							} else if (lCategory
									.equals("Like")) {
								removeNotificationAndUpdateAdapter(iClickedNotificationID);
								setResultAndFinish(RESULT_OK, iClickedNotificationID,
										"Like");
							} else if (lCategory
									.equals("Friend")) {
								// For Friend notifications the notification ID doubles as the
								// contact ID. A pending contact gets the accept/decline dialog;
								// any other status removes the notification and opens the friends
								// list.
								solmeraFacebookContact lContact = solmeraFacebookContact
										.getFBContact(iClickedNotificationID);
								if (lContact == null) {
									Logger.e(TAG, "lContact is null");
								} else {
									String lUserStatus = lContact
											.getUserStatus();
									if (lUserStatus == null) {
										Logger.e(TAG, "lUserstatus is null");
									} else {
										Logger.d(TAG, "lUserStatus: "
												+ lUserStatus);
										if (lUserStatus
												.equals("pending")) {
											showPendingInvitation(
													lContact.getFirstNameToDisplay(),
													iClickedNotificationID);

										} else {
											removeNotificationAndUpdateAdapter(iClickedNotificationID);
											startContactScreen();
										}
									}
								}
							}
						}
					}
				});
		bindSocketConnectionService();
		registerForLocalBroadcastListener();
		Logger.d(TAG, "onCreate()--");
	}

	Dialog mJoinDismissDialog = null;

	/**
	 * Builds a title-less dialog that shows message. Both of its buttons route to this activity's
	 * onClick, and a status of Missed hides the join button so that only dismiss remains.
	 */
	private void showDialoge() {
		mJoinDismissDialog = new Dialog(this);
		mJoinDismissDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mJoinDismissDialog
				.setContentView(R.layout.notification_alert_dialog_layout);

		TextView mNotificationMessage = (TextView) mJoinDismissDialog
				.findViewById(R.id.dismiss_alert_body);
		mNotificationMessage.setText(message);

		TextView btnDismiss = (TextView) mJoinDismissDialog
				.findViewById(R.id.notification_alert_dismiss);
		btnDismiss.setOnClickListener(this);

		TextView btnJoin = (TextView) mJoinDismissDialog
				.findViewById(R.id.notification_alert_yes);
		String receivedStatus = new String("Missed");
		if (mStatus.equals(receivedStatus)) {
			btnJoin.setVisibility(View.GONE);
		}
		btnJoin.setOnClickListener(this);

		// A colour value of 0 is fully transparent, so the layout draws its own background.
		mJoinDismissDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(0));
		mJoinDismissDialog.show();

	}

	/**
	 * Not attached to the list view, so it only logs.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Logger.d(TAG, "List is clicked");
	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not already running. The bound instance arrives
	 * in mConnection.onServiceConnected, which is where the list is first loaded.
	 */
	public void bindSocketConnectionService() {
		Logger.d(TAG, "bindSocketConnectionService()++");

		// Bind to LocalService
		Intent lIntent = new Intent(this, SocketConnectionService.class);
		bindService(lIntent, mConnection, Context.BIND_AUTO_CREATE);
		Logger.d(TAG, "bindSocketConnectionService()++");

	}

	@Override
	public void onClick(View v) {

		// One handler serves the back arrow, the delete-all icon and both buttons of the
		// join/dismiss dialog.
		switch (v.getId()) {

		case R.id.delete_all_notification:
            if (mAllNotificationsItemsList == null || mAllNotificationsItemsList.isEmpty()) {
                Logger.d(TAG, "mAllNotificationsItemsList is either null or empty. Return");
            } else {
                showDeleteAllNotificationDialogue();
            }

			break;

		case R.id.notification_alert_dismiss:
            // Dismiss rejects the invitation by broadcast, removes the notification from the
            // service and deletes the picpal through the engine, then refetches the list and
            // rebuilds the adapter. mJoinDismissDialog exists at this point because this button
            // belongs to it.
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Dismissed picpal");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Dismissed picpal"), null);

			Logger.d(TAG, "Dismiss button is clicked");
			mJoinDismissDialog.dismiss();
			solmeraBroadcastUtils.broadcastRejectHuddle(this, iClickedNotificationID);
			mConnectionService.removeNotification(iClickedNotificationID);
			iPicalEngine.deletePicpal(this, iClickedNotificationID);
			mConnectionService.updateNotificationsList();
			mAllNotificationsItemsList = null;
			mAllNotificationsItemsList = mConnectionService
					.getAllNotifications();

			setAdapter();
			break;

		case R.id.notification_alert_yes:
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Joined picpal");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Joined picpal"), null);

            // Join removes the notification, clears the application flag saying an invitation is
            // on screen, and returns the ID with category Picpal so the caller can open it.
            mConnectionService.removeNotification(iClickedNotificationID);
			if (mJoinDismissDialog != null) {
				mJoinDismissDialog.dismiss();
				PicpalApplication lApp = (PicpalApplication) NotificationActivity.this
						.getApplicationContext();
				lApp.mIsDisplayingInvitation = false;
			}

			removeNotificationAndUpdateAdapter(iClickedNotificationID);

			setResultAndFinish(RESULT_OK, iClickedNotificationID,
					"Picpal");
			finish();
			break;

		// The back arrow returns RESULT_CANCELED with no extras.
		case R.id.actionbar_menu:
			Logger.d(TAG, "Backbutton pressed. finishing");
			setResultAndFinish(RESULT_CANCELED, null, null);
			break;

		}
	}

	/**
	 * Opens CameraActivity as a socket-invited huddle, passing the clicked ID as HuddleID only
	 * when one is set.
	 */
	private void startCameraActivity() {

		Intent cameraIntent = new Intent(this, CameraActivity.class);
		if (iClickedNotificationID != null) {
			cameraIntent.putExtra("HuddleID", iClickedNotificationID);
		}
		cameraIntent.putExtra("IntentType",
				IndividualHuddleEngine.IntentType.IntentSocketInvited);
		startActivity(cameraIntent);
	}

	/**
	 * Reads the huddle ID out of mInvitationPayload; the HuddleID extra is added only when
	 * mReceivedHuddleID is non-null.
	 */
	private void startCameraActivityFromBroadCast() {
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		String huddleID = solmeraHuddleUtils
				.getPayloadHuddleID(mInvitationPayload);
		if (mReceivedHuddleID != null) {
			cameraIntent.putExtra("HuddleID", huddleID);
		}
		cameraIntent.putExtra("IntentType",
				IndividualHuddleEngine.IntentType.IntentSocketInvited);
		startActivity(cameraIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh events timer is made on each resume because onPause cancels every event on the
		// old one. Pending notifications are added to it only from onServiceConnected.
		iNotificatoinEventsTimer = new solmeraEventsTimer() {
			@Override
			protected void onTimerExpiredForEvent(
					solmeraTimerEvent aEvent) {
				Logger.d(NotificationActivity.TAG, "onTimerExpiredForEvent called");
				// Only NotificationTimerEvent objects are ever scheduled on this timer, so the
				// cast holds.
				NotificationTimerEvent notificationEvent = (NotificationTimerEvent) aEvent;
				String notificationID = notificationEvent.iNotificationID;
				if (notificationID != null) {
					Logger.d(TAG,
							"onTimeExpiredForEvent called for NotificationID "
									+ notificationID);
					if (iNotificatoinEventsTimer != null) {
						iNotificatoinEventsTimer.cancelTimerEvent(aEvent);
					}
				}

				// After an expiry the service refreshes its own list. The pending timer is then
				// restarted from the first item of the list this activity already holds, which is
				// not refetched here.
				if (mConnectionService != null) {
					mConnectionService.updateNotificationsList();
				}
				if (mAllNotificationsItemsList != null
						&& !mAllNotificationsItemsList.isEmpty()) {
					Logger.d(TAG,
							"mAllNotificationList is not empty. Getting first notifyItem");
					solmeraNotify notify = mAllNotificationsItemsList.get(0);
					if (notify.getmNotificationStatus().equals(
							"Pending")) {
						startPendingTimer(notify.getmRoomLockEpoch());
					} else {
						Logger.d(TAG, "No pending notification Item.");
					}
				}
			}
		};// Timer ends here

		// To update listview at every 30s
		iNotificatoinEventsRefreshTimer = new solmeraTimer() {
			@Override
			public void onTimerCallback() {
				// The repaint is posted to the main looper so the row views are updated on the UI
				// thread.
				Handler lHandler = new Handler(Looper.getMainLooper());
				lHandler.post(new Runnable() {

					@Override
					public void run() {
						ArrayList<View> lViewsList = NotificationActivity.this
								.getVisibleViewsList();
						if (!lViewsList.isEmpty()) {
							iNotificationListAdapter.updateViews(lViewsList);
						}
					}
				});
			}
		};
		// Both the first delay and the repeat interval are 30 * 1000 = 30000 ms.
		iNotificatoinEventsRefreshTimer.scheduleAtFixedRate(30 * 1000L,
				30 * 1000L);
		iNotificatoinEventsRefreshTimer.start();
	}

	/**
	 * Undoes onCreate: ends the analytics session, unbinds the service and unregisters the local
	 * receiver.
	 */
	@Override
	protected void onDestroy() {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
		super.onDestroy();
		unbindService(mConnection);
		UnregisterBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume runs before onPause, so the events timer exists here; the other two timers are
		// null-checked because they may never have been created.
		iNotificatoinEventsTimer.cancelAllTimerEvents();

		if (iNotificatoinEventsRefreshTimer != null) {
			iNotificatoinEventsRefreshTimer.stop();
		}

		if (iPendingTimer != null) {
			iPendingTimer.stop();
		}
		// Every pause marks all notifications in the current list as shown.
		markAllNotificationShown();
	}

	/**
	 * A resource ID of 0 is only logged and leaves the icon unchanged.
	 */
	public void changeMenu(int imageResource) {
		if (imageResource == 0) {
			Logger.e(TAG, "Image file resource is 0");
		} else {
			mActionbarMenu.setImageResource(imageResource);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A resource ID of 0 is only logged and leaves the title unchanged.
	 */
	public void changeActionbarTitle(int title) {
		if (title == 0) {
			Logger.e(TAG, "title resource for actionbar is 0");
		} else {
			mActionbarTitle.setText(title);
		}
	}

	/**
	 * Returns true without inflating anything, so the menu has no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set in onServiceConnected and null until the bind completes; most click paths use it without
	 * a check.
	 */
	public SocketConnectionService mConnectionService;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		// Leaves mConnectionService set when the service disconnects.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			Logger.d(TAG, "Service connected");
			// The cast holds because SocketConnectionService hands out a LocalBinder for
			// in-process binding.
			mSocketBinder = (SocketConnectionService.LocalBinder) service;
			mConnectionService = mSocketBinder.getService();

			// The service refreshes before getAllNotifications so that the first fetch sees its
			// updated state. The size is logged without a null check, so a list is expected back.
			mConnectionService.updateNotificationsList();
			mAllNotificationsItemsList = mConnectionService
					.getAllNotifications();
			Logger.d(TAG, "picpal mAllNotificationsItemsList size is "
					+ mAllNotificationsItemsList.size());

			// The adapter is built first, then each Pending item is queued on the event timer if
			// onResume has already created it.
			setAdapter();
			addPendingNotificatoinToQueue(mAllNotificationsItemsList);
			Logger.d(TAG, "List Size" + mAllNotificationsItemsList.size());
		}
	};
	NotificationListAdapter iNotificationListAdapter;

    /**
     * On the local notification-update broadcast, and only once the service is bound, swaps in a
     * fresh list and rebuilds the adapter. The action string must match the filter in
     * registerForLocalBroadcastListener.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.d(TAG, "Broadcast message received");
            if (intent.getAction().equals(
                    "com.groupie.notificatoin")) {
                Logger.d(TAG, "Broadcast to update Notification");
                if (mConnectionService != null) {
                    Logger.d(TAG, "Getting all the list afresh");

                    if (mAllNotificationsItemsList != null) {
                        Logger.d(TAG, "Destroying mAllNotificationsItemsList list");

                        mAllNotificationsItemsList = null;
                    }
                    mAllNotificationsItemsList = mConnectionService
                            .getAllNotifications();
                    setAdapter();
                }
            }

        }
    };

	/**
	 * With no list, only the empty view is shown. Otherwise a new adapter is created on each call
	 * to wrap the current list, and the list view falls back to emptyView when that list has no
	 * rows.
	 */
	private void setAdapter() {
		if (mAllNotificationsItemsList == null) {
			Logger.d(TAG,
					"Notificationlist is  null. Setting adapter");
			emptyView.setVisibility(View.VISIBLE);
		} else {
			if (iNotificationListAdapter != null) {
				Logger.d(TAG,
						"iNotificationListAdapter is not null. Destroying");
				iNotificationListAdapter = null;
			}
			if (iNotificationListAdapter == null) {

				iNotificationListAdapter = new NotificationListAdapter(
						NotificationActivity.this, mAllNotificationsItemsList);
				mNotificationView.setEmptyView(emptyView);
				mNotificationView.setAdapter(iNotificationListAdapter);

			} else {
				iNotificationListAdapter.setNewList(mAllNotificationsItemsList);
			}

			// Only index 0 is checked for Pending; later pending items depend on the event timer.
			if (!mAllNotificationsItemsList.isEmpty()) {
				Logger.d(TAG,
						"mAllNotificationList is not empty. Getting first notifyItem");
				solmeraNotify lNotify = mAllNotificationsItemsList.get(0);
				if (lNotify.getmNotificationStatus().equals(
						"Pending")) {

					startPendingTimer(lNotify.getmRoomLockEpoch());
				} else {
					Logger.d(TAG, "No pending notification Item.");

				}

			}
			Logger.d(TAG, "Engine Notification List" + mAllNotificationsItemsList);

		}
	}

	/**
	 * LocalBroadcastManager delivers the broadcast only within this process.
	 */
	private void registerForLocalBroadcastListener() {
		Logger.d(TAG, "registerForLocalBroadcastListener()++");

		IntentFilter lIntentFilter = new IntentFilter(
				"com.groupie.notificatoin");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, lIntentFilter);
		Logger.d(TAG, "registerForLocalBroadcastListener()--");
	}

	private void UnregisterBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
	}

	/**
	 * Restarts the one-shot pending timer. An epoch of 0 is refused. getLockRemainingTime yields
	 * seconds left, and the timer is scheduled for that many seconds times 1000, e.g. 45 s left
	 * gives scheduleAtOnce(45000). Zero or negative time left means the lock has passed, so
	 * nothing is scheduled. When the timer fires it asks the service to refresh its list.
	 */
	private void startPendingTimer(long aPendingRoomLockEpoch) {
		Logger.d(TAG, "Starting pending timer");
		if (aPendingRoomLockEpoch == 0) {
			Logger.e(TAG, "aPendingRoomLockEpoch is 0. Returning");
		} else {
			if (iPendingTimer != null) {
				Logger.d(TAG, "iPendingTimer is not null. Destroying");
				iPendingTimer.stop();
				iPendingTimer = null;
			}
			Logger.d(TAG, "Getting time in sec left to lock room");
			int remaningTime = solmeraGenericUtils
					.getLockRemainingTime(aPendingRoomLockEpoch);

			Logger.d(TAG, "remaningTime is " + remaningTime);

			if (remaningTime <= 0) {
				Logger.w(TAG,
						"remaining time is less than or equal 0. Cannot start");
			} else {
				iPendingTimer = new solmeraTimer() {

					@Override
					public void onTimerCallback() {
						Logger.d(TAG,
								"Single instance timer callback called. Updating engine for expired Huddles");
						if (mConnectionService != null) {
							mConnectionService.updateNotificationsList();
						}
					}
				};
				// Converts seconds to the milliseconds scheduleAtOnce takes.
				iPendingTimer.scheduleAtOnce(remaningTime * 1000);
				iPendingTimer.start();

			}
		}
	}

	/**
	 * Queues one event for a notification. A null ID or a zero lock time is refused, and nothing
	 * is queued while the events timer is null, as it is before the first onResume.
	 */
	public void addNotificationToEventTimer(String aNotificationID,
											long aRoomLockEpoc) {
		Logger.d(TAG, "addHuddleToEventTimer is called");
		if (aNotificationID == null || aRoomLockEpoc == 0) {
			Logger.e(TAG,
					"Either aHuddleID null or aGraceEpoc is 0. Returning");

		} else {
			if (iNotificatoinEventsTimer != null) {
				Logger.d(TAG,
						"iNotificationEventTimer is not null. Adding new NotificationEventTimer to queue");
				NotificationTimerEvent lNewHuddleTimerEvent = new NotificationTimerEvent(
						aNotificationID, aRoomLockEpoc);
				iNotificatoinEventsTimer.scheduleTimerEvent(lNewHuddleTimerEvent);
			}
		}
	}

	/**
	 * Scans the whole list and queues each notification whose status is exactly Pending. A null or
	 * empty list only logs.
	 */
	private void addPendingNotificatoinToQueue(
			ArrayList<solmeraNotify> aNotificationList) {
		Logger.d(TAG, "Adding pending Notification list to Queue");
		if (aNotificationList == null || aNotificationList.isEmpty()) {
			Logger.e(TAG,
					"Either aNotificatoinList is null or empty. Returing");
		} else {

			Logger.d(TAG, "Checking for pending Notifications");

			for (solmeraNotify notificatoinItem : aNotificationList) {
				String status = notificatoinItem.getmNotificationStatus();
				if (status != null
						&& status.equals("Pending")) {
					String lNotificationID = notificatoinItem.getmID();
					// The epoch is stored in seconds and converted to milliseconds for the event's
					// expiry, e.g. 1000 s becomes 1000000 ms.
					long lNotificationRoomLockTime = notificatoinItem
							.getmRoomLockEpoch() * 1000L;
					long lCurrentTime = System.currentTimeMillis();
					Logger.d(TAG, "System current time epoch is "
							+ lCurrentTime);
					Logger.d(TAG, "Pending notification found with ID "
							+ lNotificationID);
					if (iNotificatoinEventsTimer != null) {
						Logger.d(TAG, "Adding Notificatoin with ID "
								+ lNotificationID
								+ " and roomLockepoch "
								+ lNotificationRoomLockTime
								+ " to EventTimer");
						addNotificationToEventTimer(lNotificationID,
								lNotificationRoomLockTime);
					}
				}
			}
		}
	}

	/*********************************************************************************************************
	 * Timer events associated with pending notifications
	 *********************************************************************************************************/

	private class NotificationTimerEvent implements
            solmeraEventsTimer.solmeraTimerEvent {

		/**
		 * Lock time in milliseconds as passed from addPendingNotificatoinToQueue; it is reported
		 * back as the event's expiry.
		 */
		private String iNotificationID;
		private long iRoomLockTime;

		/**
		 * Takes the ID first and the lock time second; the second argument becomes the expiry.
		 */
		public NotificationTimerEvent(String aNotificationID, long aGraceTime) {
			iRoomLockTime = aGraceTime;
			iNotificationID = aNotificationID;
		}

		@Override
		public long getExpiryTimeInUTC() {
			return iRoomLockTime;
		}

		public String getNotificationID() {
			return iNotificationID;
		}
	}

	/**
	 * Collects the row views currently on screen; rows that are null are skipped.
	 */
	ArrayList<View> getVisibleViewsList() {
		ArrayList<View> lVisibleViews = new ArrayList<View>();
		int lStart = mNotificationView.getFirstVisiblePosition();
		int lEnd = mNotificationView.getLastVisiblePosition();
		Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
		View lView;
		// ListView children are indexed from the first visible row, so the loop reads children 0
		// to lEnd - lStart; with rows 5 to 9 visible it reads children 0 to 4.
		for (int lCount = 0; lCount <= (lEnd - lStart); ++lCount) {
			lView = mNotificationView.getChildAt(lCount);
			if (lView == null) {
				Logger.d(TAG, "child at position is null");
			}

			else {
				lVisibleViews.add(lView);
			}
		}
		return lVisibleViews;

	}

	/**
	 * Opens CommentListActivity for the part of the ID before its first underscore, e.g. 42_7
	 * passes 42; the ID is expected to contain an underscore. A null ID or mode only logs.
	 */
	private void startCommentScreen(String aPicpalID, String aViewMode) {
		Logger.d(TAG, "startCommentScreen()++");

		if (aPicpalID == null || aViewMode == null) {
			Logger.e(TAG, "aPicpalID or mode is null. Return");
			Logger.d(TAG, "startCommentScreen()--");
		} else {
			Logger.d(TAG, "Starting comment activity for ID " + aPicpalID);
			Intent lIntentCommentList = new Intent(this,
					CommentListActivity.class);

			lIntentCommentList.putExtra("iPicpalId", aPicpalID.substring(0, aPicpalID.indexOf("_")));
			lIntentCommentList.putExtra("iMode", aViewMode);
			startActivity(lIntentCommentList);
			Logger.d(TAG, "startCommentScreen()--");

		}
	}

	/**
	 * Opens ShowLikedMemberActivity for the part of the ID before its first underscore, e.g. 42_7
	 * passes 42; a null ID only logs.
	 */
	private void startLikeScreen(String aPicpalID) {
		Logger.d(TAG, "startLikeScreen()--");

		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID or mode is null. Return");
			Logger.d(TAG, "startLikeScreen()--");
		} else {
			Logger.d(TAG, "Starting comment activity for ID " + aPicpalID);
			Intent lLikerIntent = new Intent(this,
					ShowLikedMemberActivity.class);
			lLikerIntent.putExtra("iPicpalId", aPicpalID.substring(0, aPicpalID.indexOf("_")));
			Logger.d(TAG, "PicpalID in Gallery Activity Fragment" + aPicpalID);
			startActivity(lLikerIntent);
			Logger.d(TAG, "startLikeScreen()--");
		}
	}

	/**
	 * Opens the friends list with no extras.
	 */
	private void startContactScreen() {
		Logger.d(TAG, "startContactScreen()++");
		Intent lContactScreen = new Intent(this, MyFriendsActivity.class);
		startActivity(lContactScreen);
		Logger.d(TAG, "startContactScreen()--");

	}

	/**
	 * Posts to the main looper a two-option dialog naming the contact. Accept and decline each
	 * check connectivity first and show a no-internet toast when offline. When online, the
	 * notification is removed and the engine sends a friend request or an unfriend request for
	 * aUserID. A null aUserID shows nothing.
	 */
	private void showPendingInvitation(final String aUserDisplayName,
									   final String aUserID) {
		Logger.d(TAG, "deleteInvitation called");

		if (aUserID == null) {
			Logger.e(TAG, "aUserID is null. Returning");
		} else {
			Logger.d(TAG, "aUserID is " + aUserID);
			final solmeraDialogUtils lDiloag = solmeraDialogUtils.getInstance();
			Handler lHandler = new Handler(Looper.getMainLooper());
			lHandler.post(new Runnable() {

				@Override
				public void run() {
					lDiloag.showDialogWithTitleAndTwoOptions(
							NotificationActivity.this,
							NotificationActivity.this.getResources().getString(
									R.string.pending),
							NotificationActivity.this
									.getResources()
									.getString(
											R.string.pending_friend_request_text_one)
									+ " "
									+ aUserDisplayName
									+ " "
									+ NotificationActivity.this
									.getResources()
									.getString(
											R.string.pending_friend_request_text_two),
							NotificationActivity.this.getResources().getString(
									R.string.gallery_friend_request_accept),
							NotificationActivity.this.getResources().getString(
									R.string.friend_decline), true,
							new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {

								@Override
								public void onYesButtonClick() {
                                    // Errors from the friend request are only logged, and the
                                    // unfriend callback ignores its result.
                                    solmeraFlurryUtils.logEvent("NotificationActivity:Accept friend");
                                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Accept friend"), null);
									if (solmeraNetworkUtils
											.checkInternetConnection(NotificationActivity.this)) {
										Logger.d(TAG,
												"Clicked Yes. Sending invitation to server");
										removeNotificationAndUpdateAdapter(iClickedNotificationID);
                                        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Friend Request Accepted");
                                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Accepted"), null);
										iSolmeraPicpalEngine
												.sendFriendRequest(
														aUserID,
														null,
														new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {

															@Override
															public void onFriendResponse(
																	String aError,
																	String aUserID,
																	solmeraFacebookContact aSavedFriendDetails) {
																if (aError != null) {
																	Logger.e(
																			TAG,
																			"onFriendResponse() aError "
																					+ aError);
																}

															}
														});
									} else {
										solmeraNetworkUtils
												.showNoInternetToast(NotificationActivity.this);
									}

                                }

								@Override
								public void onNoButtonClick() {
                                    solmeraFlurryUtils.logEvent("NotificationActivity:Decline friend");
                                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Decline friend"), null);
									if (solmeraNetworkUtils
											.checkInternetConnection(NotificationActivity.this)) {
										Logger.d(TAG,
												"Clicked Yes. Sending invitation to server");
										removeNotificationAndUpdateAdapter(iClickedNotificationID);
										iPicalEngine
												.sendUnfriendRequest(
														aUserID,
														new solmeraPicpalEngineCallbacks.OnUnFriendRequestListener() {

															@Override
															public void onUnFriendResponse(
																	String aError,
																	String aUserID) {
															}
														});

									} else {
										solmeraNetworkUtils
												.showNoInternetToast(NotificationActivity.this);
									}

                                }
                            });

				}
			});

		}
	}

	/**
	 * Removes the notification held in iClickedNotificationID from the service, has the service
	 * refresh, refetches the list and rebuilds the adapter on the main looper. A null argument
	 * does nothing. The service must already be bound, since mConnectionService is used without a
	 * check.
	 */
	private void removeNotificationAndUpdateAdapter(String aNotificationID) {
		Logger.d(TAG, "removeNotificationAndUpdateAdapter()++");
		if (aNotificationID == null) {
			Logger.d(TAG, "ID is null");
			Logger.d(TAG, "removeNotificationAndUpdateAdapter()--");
		} else {
			mConnectionService.removeNotification(iClickedNotificationID);
			mConnectionService.updateNotificationsList();
			mAllNotificationsItemsList = null;
			mAllNotificationsItemsList = mConnectionService
					.getAllNotifications();
			Handler lHandler = new Handler(Looper.getMainLooper());
			lHandler.post(new Runnable() {

				@Override
				public void run() {
					NotificationActivity.this.setAdapter();
				}
			});

			Logger.d(TAG, "removeNotificationAndUpdateAdapter()--");
		}
	}

	/**
	 * Writes the shown flag for each listed notification with a non-null ID inside one
	 * ActiveAndroid transaction. The work runs in an AsyncTask so the database writes stay off the
	 * UI thread. A null or empty list only logs.
	 */
	private void markAllNotificationShown() {
		Logger.d(TAG, "markAllNotificationShown()++");
		if (mAllNotificationsItemsList == null
				|| mAllNotificationsItemsList.isEmpty()) {
			Logger.e(TAG,
					"mNotificationList is either null or empty. Return");
		} else {
			Logger.d(TAG, "Marking as read all Notification");
			AsyncTask<Void, Void, Void> fetchGalleryTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// The transaction groups all the flag updates into a single commit.
						ActiveAndroid.beginTransaction();

						for (solmeraNotify notify : mAllNotificationsItemsList) {
							String lNotificationID = notify.getmID();
							if (lNotificationID != null) {
								solmeraNotify.setIsShown(lNotificationID, true);
							}
						}
					} finally {
						ActiveAndroid.setTransactionSuccessful();
						ActiveAndroid.endTransaction();
					}

					return null;
				}
			};

			fetchGalleryTask.execute();
			Logger.d(TAG, "markAllNotificationShown()--");
		}
	}

	Dialog iNotificationDeletionConfirmationDialog = null;

	/**
	 * Asks for confirmation before deleting. Yes clears Like and Comment notifications from both
	 * the adapter and storage, then refreshes the service list; other categories are left in
	 * place. No only closes the dialog.
	 */
	private void showDeleteAllNotificationDialogue() {
		if (iNotificationDeletionConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			iNotificationDeletionConfirmationDialog = null;
		}

		iNotificationDeletionConfirmationDialog = new Dialog(this);
		iNotificationDeletionConfirmationDialog
				.requestWindowFeature(Window.FEATURE_NO_TITLE);
		iNotificationDeletionConfirmationDialog
				.setContentView(R.layout.picpal_post_dialog);

		TextView titleText = (TextView) iNotificationDeletionConfirmationDialog
				.findViewById(R.id.post_title);
		titleText.setText(R.string.notification_delete_alert_title);

		TextView contentText = (TextView) iNotificationDeletionConfirmationDialog
				.findViewById(R.id.post_body);
		contentText.setText(R.string.notification_delete_alert_body);
		// The body text is hidden, so only the title shows.
		contentText.setVisibility(View.GONE);

		TextView btnNo = (TextView) iNotificationDeletionConfirmationDialog
				.findViewById(R.id.collage_post_cancel);
		btnNo.setText(R.string.no);
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iNotificationDeletionConfirmationDialog.cancel();
			}
		});

		TextView btnYes = (TextView) iNotificationDeletionConfirmationDialog
				.findViewById(R.id.collage_post_ok);
		btnYes.setText(R.string.yes);
		// The deletion is posted to the main looper because it changes the adapter's data.
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iNotificationDeletionConfirmationDialog.cancel();
				Handler lHandler = new Handler(Looper.getMainLooper());
				lHandler.post(new Runnable() {

					@Override
					public void run() {
						if (iNotificationListAdapter != null) {
							iNotificationListAdapter
									.deleteAllCommentAndLikeNotifications();
						}
						solmeraNotify.deleteAllLikeAndCommentNotifications();
						mConnectionService.updateNotificationsList();
					}
				});

			}
		});

		iNotificationDeletionConfirmationDialog.show();

	}

	/**
	 * Returns to the caller. A null ID or category gives RESULT_CANCELED with no data. Otherwise
	 * Category and PicpalID extras are returned with aResultCode, and the activity finishes.
	 */
	private void setResultAndFinish(int aResultCode, String aPicpalID,
                                    String aCategory) {
		Logger.d(TAG, "seetResultAndFinish()++");
		if (aPicpalID == null || aCategory == null) {
			Logger.d(TAG,
					"Either aPicpalID or aCategory is null. Setting result to cancel and finish");
			setResult(RESULT_CANCELED);
			finish();
			Logger.d(TAG, "seetResultAndFinish()--");
		} else {
			// Cuts everything from the first underscore onward, e.g. 123_abc becomes 123, while an
			// ID without an underscore is returned unchanged.
			int lIndexOf = aPicpalID.indexOf("_");
			Logger.d(TAG, "lIndexOf: " + lIndexOf);
			if (lIndexOf != -1) {
				aPicpalID = aPicpalID.substring(0, aPicpalID.indexOf("_"));
			}
			Logger.d(TAG, "Setting result for ID " + aPicpalID
					+ " and category " + aCategory);
			Intent lResultIntent = new Intent();
			lResultIntent.putExtra("Category", aCategory);
			lResultIntent.putExtra("PicpalID", aPicpalID);
			setResult(aResultCode, lResultIntent);
			Logger.d(TAG, "seetResultAndFinish()--");
			finish();
		}
	}

}
