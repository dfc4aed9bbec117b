package com.solmera.picpal.fragment;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.customview.solmeraTextView;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraServices.MediaDownloadService;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.solmeraUtils.solmeraToolTipsUtils;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.nhaarman.supertooltips.ToolTip;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.activity.CommentListActivity;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.activity.LoginActivity;
import com.solmera.picpal.activity.MyFriendsActivity;
import com.solmera.picpal.activity.ShowLikedMemberActivity;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.HuddleEngineCallbacks;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraAnimationCallback;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gallery screen: holds the gallery's state, views, listeners and timers.
 *
 * Gallery list fragment that listens for local broadcasts, list scrolling, recycling, touches and
 * adapter callbacks. The broadcast receiver below keeps the adapter, stored picpals and visible
 * rows in step with engine events.
 *
 * Gallery list screen. It must be hosted by HomeScreenActivity, because onActivityCreated casts
 * the activity and takes the activity's lists and map by reference. Changes made here are
 * therefore seen by the activity, and the reverse.
 *
 * Gallery screen. It shows the picpal list with pull-to-refresh, empty-state views, invite and
 * tooltip areas, and a custom action bar. It is also the listener for the adapter, list scrolling,
 * view recycling and collage download callbacks.
 *
 * Gallery screen fragment. Every card's buttons route to the single onClick below, switched by
 * view id. The picpal or contact a click concerns is carried in the view's tags, which the adapter
 * sets.
 *
 * Gallery screen for Picpal collages. It handles item clicks, scrolling, view recycling, download
 * results, and the save, delete, hide and share dialogs on one fragment.
 *
 * Gallery screen fragment. It shows picpals in a list, applies collage download results, shares
 * and unshares images, routes touches, and queues one-time camera tooltips.
 *
 * Fragment that shows the picpal gallery in a ListView and acts as the listener for list, scroll,
 * touch and recycle events, for collage download results and for the adapter's download, tips,
 * action and camera preview callbacks.
 *
 * Gallery screen fragment. It handles picpal deletion, the timed tooltip tips and the Facebook
 * contact checks. Engine and service callbacks can arrive off the main thread, so every UI change
 * here is posted to the main looper.
 *
 * The gallery list fragment. It reacts to scroll and recycler events and to adapter callbacks for
 * downloads, tips, actions and the camera preview.
 *
 * Every runnable in this fragment is posted to the main looper, so adapter and view changes run on
 * the UI thread whatever thread calls in.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnTouchListener
		,CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener,GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener
		, AbsListView.OnScrollListener,AbsListView.RecyclerListener,GalleryImageAdapter.OnCameraPreviewListener{

	/**
	 * Log tag for this fragment.
	 */
	private static String TAG = "GalleryActivityFragment";

    /**
     * Preference key. It is set to true when suggested contacts exist and the invitation card is
     * enabled.
     */
    private static String SHOULD_SHOW_INVITATION = "IsShowingInvitationLayout";
	/**
	 * This key is public and not final, so any class can read it or reassign it at run time.
	 *
	 * Preferences key holding the time, in milliseconds, when the invitation card was last hidden.
	 */
	public static String LAST_TIME_INVITATION_SHOWN = "LastTimeInvitationShown";
    private static String IS_GALLERY_CAMERA_TIPS_SHOWN = "IsGalleryCameraTipsShown";
    private static String IS_CONVO_CAMERA_TIPS_SHOWN = "IsGalleryCameraTipsShown";
	
	solmeraTextView iCount;
    private solmeraDialogUtils iSolmeraDialogUtil;

	/**
	 * Collage download receiver
	 */
	private CollageDownloadReceiver mCollageDownloadReceiver ;
	private ListView mGalleryView;
	private TextView mEmptyTextView;

	ImageView share;

    /**
     * Public and assigned from outside. onPause requires it to be non-null.
     */
    public solmeraPicpalEngine iPicpalEngine;
	int mPosition;
	private SharedPreferences mProfile;
	private SharedPreferences iConfig;
	private File mTempFile;
	File createDir;
	private String destinationFilename;
	private boolean isTouched = false;

    RelativeLayout iStartPicpalButtonContainer;
	
	String mClickedImagePath;
	int mClickedImagePosition;
	public int lPostImageID;
	private String mClickedCollageID;
	
	private boolean iShouldUpdateContactsCard = false;
	/**
	 * Null until first needed; it then holds the screen bounds used for visibility checks and
	 * scroll offsets.
	 */
	private Rect iScreenRect = null;

    //***************** Code to show Tool Tips on first time app launch
    private boolean iIsFragmentStarted = false;
    private ToolTipRelativeLayout iToolTipsRelativeLayout;
    private solmeraToolTipsUtils iSolmeraToolTipsUtils;
    private ToolTipView iToolTipsView;
    private solmeraTipsTimer iSolmeraTipsTimer;
    private ArrayList<solmeraTipsInfo> iToolsTipsViewList;
    //**************** End of Tool Tips Code

    //**************** Invitation API related Code
    private LinearLayout iInviteFriendsLayout;
    private TextView iInviteMessageTextView;
    //**************** End Invitation API related Code
    ProgressBar iShareUpdateProgress;
	private int iFrameCount = 0;
	/**
	 * Set when a scroll to the start card is posted; here it is only logged.
	 */
	private boolean iHasSmoothScrollStarted = false;
    /**
     * Holds the fragment itself so that anonymous or inner listener classes can reach it, because
     * inside those classes this refers to the listener and not to the fragment.
     *
     * Used inside anonymous classes for analytics names. With this class, events read like
     * "GalleryActivityFragment:Friend Request Sent".
     *
     * Kept so analytics calls inside anonymous listeners log this fragment's class name. Inside an
     * anonymous class, this.getClass() would name the listener class instead.
     */
    GalleryActivityFragment myThis = this;

    private solmeraTimer iSolmeraTimer;
	private boolean iShouldStartCameraActivity = false;
	private ImageView iMenuFriendsAlert;

    private boolean iIsGalleryStarted = false;
    /**
     * Read by the delayed ScrollToPicpal runnable, which skips its scroll if the list is moving at
     * that moment.
     */
    private boolean iIsScrolling = false;
    /**
     * The fallback height for the scroll offset when the screen rect is not yet known.
     */
    private int iListviewHeight = 0;
    private ProgressDialog iProgress;
    ImageView mGalleryCollageShare;
    Button mShareFacebook;
    Button mShareInstagram;
    Button mShareCancel;
    Button mShareInGallery;
    Button mCollageDelete;
    RelativeLayout mCollageShareLayout;
    View mCollageShareView;
    private int mImagePosition;
    public solmeraFacebookUtils iGalleryFacebookUtils;
    private int mCollageShareMaxHeight;
    /**
     * These two request codes must stay distinct so that a returned result can be matched to the
     * share that started it: 400 for the general share and 401 for the Instagram share.
     */
    private final static int SHARE_REQUEST_CODE = 400;
    private final static int SHARE_INSTAGRAM_REQUEST_CODE = 401;
    public ImageView mReminderBell;
    public ImageView mHamburger;
    public ImageView mTipsButton;
    public ImageView iPromotionIcon;
    RelativeLayout iAnimationLayout;
	private View iConvoImage;
	RelativeLayout iActionbar;
	RelativeLayout iRootView;
	View iGalleryCover;
	public SwipeRefreshLayout iSwipeRefershLayout;
	  //Linear Layout
	LinearLayout iOnEmptyLayoutWithContactsLayout;
	
	//Text Views
	private TextView iOnEmptyGalleryBody;
	private TextView iEmptyGalleryUserName;
	private TextView iOnEmptyGalleryUserName;

	  View mRelativeLayout;
	  int mCurrentID;
	  private View iPendingCameraImage;
	  
	  private solmeraTimer iTipsViewTimer;
      LinearLayout linearLayoutParent;
	  int mReceivedTime;
	  String ireceivedTime;
      int iInitialActionbarMargin = 0; 
      /**
       * True while the root view is running a layout change animation, and for 500 ms after it ends.
       *
       * While true, recycled views keep their bitmaps.
       */
      private boolean iIsShowingShareUpdateProgress = false;
	  RelativeLayout iRelativeLayout;
	  Animator iCurrentAnimator;
	  
	  /**
	   * These lists are public, so code outside this fragment can replace them or change their
	   * contents.
	   */
	  public ArrayList<solmeraPicpal> mCollageImagesList;
	  public List<solmeraPicpal> iCompletedPicpalsList;
	  /**
	   * checkAndRemoveOwnerCache iterates this list directly. Null entries are skipped, but the list
	   * itself must be set.
	   */
	  public List<solmeraPicpal> iPendingPicpalsList;
      public ArrayList<String> iSharedImagesList;
	  private GalleryImageAdapter mAdapter;
	  String mClickedCollageNewID;
	  float iActionbarBottomCoOrdinate = 0.0F;
	  boolean iIsLikeOrCommentUpdateInProgress = false;

	  public SocketConnectionService iService;
	  
	  private boolean iIsCommentButtonClicked = false;
	  public ImageView iStartButton;
	  
	/**
	 * Public and assigned from outside this class. Null is tolerated on pause.
	 *
	 * These may be null at first. deleteOrHidePicpal fills iService and iHuddleEngine from
	 * HomeScreenActivity when it needs them.
	 */
	public HuddleEngine iHuddleEngine;
    /**
     * A put with a key that is already present replaces the earlier picpal, so each key maps to at
     * most one entry.
     */
    public HashMap<String, solmeraPicpal> iPicpalHashMap;

    // Like related code
    ImageView iLikeButton;
    
    // Collage like related code
    ImageView iCreaterImage;

    RelativeLayout iActionbarLayout;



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

    Dialog UnPostConfirmationDialog = null;
    Dialog PostConfirmationDialog = null;
    Dialog SaveGalleryConfirmationDialog = null;
    Dialog iDeleteConfirmationDialog = null;
    Dialog ReplaceNameDialog = null;
    /**
     * The collage share dialog. Every share, save and delete action closes it first if it is
     * showing.
     */
    Dialog mCollageShareDialog = null;
    Dialog mIncompletePicpalDialog = null;
    Dialog mPicpalDeleteFailDialog = null;

    /**
     * onDown returns true so the detector keeps receiving the rest of the gesture. onFling only
     * logs and returns false, so no fling is ever consumed.
     */
    final GestureDetector gesture = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Taken from the action bar height but only logged. Nothing is compared against it.
            int SWIPE_MIN_DISTANCE = iActionbar.getHeight();
            float lDistance = 0;
            if (e2 != null && e1 != null) {
                Logger.d(TAG, "onFling: e1 and e2 not null");
                lDistance = e2.getY() - e1.getY();
            }
            Logger.d(TAG, "onFling: SWIPE_MIN_DISTANCE: " + SWIPE_MIN_DISTANCE + " lDistance: " + lDistance);
            super.onFling(e1, e2, velocityX, velocityY);
            return false;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Order matters here. The shared lists must be taken from the activity, and the dummy card
     * settled, before the adapter is built with the aShouldShowContactsView flag.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        iScreenRect = solmeraImageUtils.getScreenRect(getActivity());

        iConfig = getActivity().getSharedPreferences("HuddleConfig", 0);
        mProfile = getActivity().getSharedPreferences("UserProfile", 0);
        boolean aShouldShowContactsView = solmeraHuddleUtils.canShowInvitationCard(getActivity());
        Logger.d(TAG, "lShouldShowContactsView from iConfig: " + aShouldShowContactsView);
        mCollageImagesList = ((HomeScreenActivity) getActivity()).mCollageImagesList;
        iCompletedPicpalsList=((HomeScreenActivity) getActivity()).iCompletedPicpalsList;
        // Created on the activity rather than locally, so the activity and this fragment hold the
        // same list instance.
        if (((HomeScreenActivity) getActivity()).iPendingPicpalList == null) {
            ((HomeScreenActivity) getActivity()).iPendingPicpalList = new ArrayList<>();
        }
        iPendingPicpalsList=((HomeScreenActivity) getActivity()).iPendingPicpalList;
        iStartPicpalButtonContainer = ((HomeScreenActivity) getActivity()).mStartHuddleContainer;
        ConcurrentHashMap<String, solmeraFacebookContact> lContactsMap = ((PicpalApplication) getActivity().getApplicationContext()).getFacebookContacts();
        // The contacts scan runs only when the utility check said no and there are contacts. It
        // stops at the first contact that qualifies.
        if (!lContactsMap.isEmpty() && !aShouldShowContactsView) {
            Logger.d(TAG, "Iterating through contacts list for chekcing should show invitation layout");
            Iterator<solmeraFacebookContact> lContactIterator = lContactsMap.values().iterator();
            while (lContactIterator.hasNext()) {
                solmeraFacebookContact lContact = lContactIterator.next();
                String lUserStatus = lContact.getUserStatus();
                String lDisplayName = lContact.getiDisplayName();
                // The last-shown time is divided by 1000, so the stored value is treated as
                // milliseconds. The result is only logged.
                long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lContact.getLastTimeShown() / 1000);
                Logger.d(TAG, "lUserStatus: " + lUserStatus + " lDisplayName: " + lDisplayName + " last time shown " + lTimeDifference);

                // a pending or uninvited contact not shown yet, or a suggested one while suggestions are allowed
                if (lUserStatus != null
                        && (((lUserStatus.equals("pending") || lUserStatus.equals("none"))
                                && lDisplayName != null
                                && !lDisplayName.isEmpty()
                                && !lContact.isContactShown())
                        || (lUserStatus.equals("suggested") && solmeraHuddleUtils.canShowSuggestionCard(getActivity())))) {
                    Logger.d(TAG, "Making should show invitation layout to true");
                    aShouldShowContactsView = true;
                    break;
                }
            }
        }

        // The start time is stamped only while the initial card has not been shown and no contacts
        // card will appear. commit() writes synchronously.
        boolean lIsInitialCardShownToUser = mProfile.getBoolean("lInitialCardShown", false);
        if (!lIsInitialCardShownToUser && !aShouldShowContactsView) {
            mProfile.edit().putLong("UserStartedTime", System.currentTimeMillis()).commit();
        }
        Logger.d(TAG, "lShouldShowContactsView from iterating through contacts : " + aShouldShowContactsView);
        Logger.d(TAG, "lShouldShowContactsView at the end: " + aShouldShowContactsView);
        // The dummy picpal at index 0 is the invitation card row. It is recognised by a null or
        // empty ID. The list is shared with the activity and survives re-creation, so the check
        // keeps a second dummy from being inserted.
        if (aShouldShowContactsView) {
            Logger.d(TAG, "Adding dummy picpal to index 0");
            boolean lShouldAddDummyView = true;
            if (!mCollageImagesList.isEmpty()) {

                Logger.d(TAG, "onActivitycreated: mCollageImagesList is not empty. Checking for dummyview");
                // A null element at index 0 does not count as the dummy, so a new dummy is still
                // inserted ahead of it.
                solmeraPicpal lDummyPicpal = mCollageImagesList.get(0);
                if (lDummyPicpal != null) {
                    Logger.d(TAG, "onActivitycreated: getting ID lDummyPicpal");
                    String lPicpalID = lDummyPicpal.getmID();
                    if (lPicpalID == null || lPicpalID.isEmpty()) {
                        Logger.d(TAG, "onActivitycreated: dummyview already present. Not adding again");
                        lShouldAddDummyView = false;
                    }
                }
            }
            if (lShouldAddDummyView) {
                mCollageImagesList.add(0, new solmeraPicpal());
            }
            // A size of 1 means the dummy is the only row, so the empty-gallery-with-contacts
            // layout is shown. Otherwise it is hidden but keeps its space.
            if (mCollageImagesList.size() == 1) {
                Logger.d(TAG, "Collage Imagesize is 1 after adding dummy. Showing iInviteFriendsLayout");
                iOnEmptyLayoutWithContactsLayout.setVisibility(View.VISIBLE);
            } else {
                Logger.d(TAG, "Collage Imagesize is greater 1 after adding dummy. Showing iInviteFriendsLayout");
                iOnEmptyLayoutWithContactsLayout.setVisibility(View.INVISIBLE);
            }
        }


        iToolsTipsViewList = new ArrayList<>();
        iPicpalHashMap = ((HomeScreenActivity) getActivity()).iCollageImagesMap;
        iGalleryFacebookUtils = ((HomeScreenActivity) getActivity()).iFacebookUtil;
        iPicpalEngine = solmeraPicpalEngine.getInstance(getActivity());
        iStartButton = ((HomeScreenActivity) getActivity()).mStartHuddlButton;
        iService = ((HomeScreenActivity) getActivity()).mService;
        iSharedImagesList = ((HomeScreenActivity) getActivity()).mSharedImagesList;

        // Posted so the margin is read only once the view is attached. iInitialActionbarMargin
        // stays 0 until this runs.
        iActionbar.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) iActionbar.getLayoutParams();
                iInitialActionbarMargin = lLayoutParams.topMargin;

            }
        });

        if (iService != null) {
            Logger.d(TAG, "lService is not null. Getting HuddleEngine");
            iHuddleEngine = iService.getHuddleEngine();
            iPicpalEngine = solmeraPicpalEngine.getInstance(getActivity());
        }

        ((HomeScreenActivity) getActivity()).enableHanburgerMenu();
        mAdapter = new GalleryImageAdapter(getActivity(), this, this, R.layout.gallery_item_count_2,
                mCollageImagesList, iSharedImagesList, iPicpalEngine, iPicpalHashMap, aShouldShowContactsView,
                iPendingPicpalsList, iCompletedPicpalsList, new GalleryImageAdapter.OnPicpalUpdateListener() {
            @Override
            public void OnPicpalUpdated(String aPicpalID, String aTypeOfUpdate) {

                updatePicpal(aPicpalID,aTypeOfUpdate);
            }
        });

        // Only the first word is shown. For example, "Ann Lee" gives "Welcome Ann!". An absent
        // name gives "Welcome !".
        String lDisplayName = mProfile.getString("ProfileName", "");
        if (lDisplayName != null) {
            if (lDisplayName.indexOf(" ") != -1) {
                lDisplayName = lDisplayName.substring(0, lDisplayName.indexOf(" "));
            }
        }
        String lUserTextToDisplay = "Welcome " + lDisplayName + "!";
        iEmptyGalleryUserName.setText(lUserTextToDisplay);
        iOnEmptyGalleryUserName.setText(lUserTextToDisplay);

        mAdapter.setCollageDownloadListener(this);
        mAdapter.setOnGalleryActionListener(this);
        mAdapter.setOnShowCameraTipsListener(this);
        mGalleryView.setOnScrollListener(this);
        mGalleryView.setRecyclerListener(this);
        mGalleryView.setOnItemClickListener(this);

        mGalleryView.setDivider(null);
        mGalleryView.setAdapter(mAdapter);
        mGalleryView.setEmptyView(iInviteFriendsLayout);
        // getHeight() is 0 before layout, so the height is read from a posted runnable.
        // iListviewHeight is 0 until then.
        mGalleryView.post(new Runnable() {
            @Override
            public void run() {
                iListviewHeight = mGalleryView.getHeight();
            }
        });
        // Pull-to-refresh fetches nothing. It only shows the start card again and stops the
        // spinner at once.
        iSwipeRefershLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Handler lHandler = new Handler(Looper.getMainLooper());
                lHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.showStartPicpalCard();
                        iSwipeRefershLayout.setRefreshing(false);
                    }
                });
            }
        });

        // With pending picpals the list opens past the leading rows. With the dummy card at index
        // 0 that is row 2, otherwise row 1.
        if (iPendingPicpalsList != null) {
            if (!iPendingPicpalsList.isEmpty()) {
                Logger.d(TAG, "Pending Picpal exists. Checking if dummy view exists or not");
                if (mAdapter.isDummyViewPresent()) {
                    Logger.d(TAG, "going to selection 2");
                    mGalleryView.setSelection(2);
                    Handler lHandler = new Handler(Looper.getMainLooper());
                    // Posted so the camera is assigned after the list has applied the selection.
                    lHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            assignCameraToVisibleView();
                        }
                    });
                } else {
                    Logger.d(TAG, "going to selection 1");
                    mGalleryView.setSelection(1);
                }
            }
        }
        setHasOptionsMenu(true);

        // Touches are handed straight to the list's own handling. The int fields are not read.
        mGalleryView.setOnTouchListener(new View.OnTouchListener() {
            int iLayoutY = 0;
            int lInitialY = 0;
            int lFinalY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return (v.onTouchEvent(event));
            }
        });

        mGalleryView.setId(mImagePosition);
        registerBroadcastReceiver();
        // Collages still downloading are fetched by MediaDownloadService, which answers onReceiveResult.
        initiateCollageDownloadReceiver();
        if (!getIncompletedHuddle().isEmpty()) {
            getActivity().startService(new Intent(getActivity(), MediaDownloadService.class).putExtra("receiver", mCollageDownloadReceiver)
                    .putStringArrayListExtra("incompletedList", getIncompletedHuddle()));
        }
        // The counter starts at -1, so the first tick is 0 and does a full refresh. After that a
        // full refresh happens every 24th tick, or on every tick until the first share update has
        // come back.
        iSolmeraTimer = new solmeraTimer() {
            int iTickNumber = -1;

            @Override
            public void onTimerCallback() {
                Logger.d(TAG, "onTimerCallback ++. Refresh timer ");
                iTickNumber++;
                if (iTickNumber % 24 == 0 || !iIsGalleryStarted) {
                    // With no connection the whole callback returns here. The timestamp and border
                    // updates below are skipped for that tick too.
                    if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                        return;
                    }

                    if (iHuddleEngine != null) {
                        // The progress bar is shown only before the gallery has started. Until
                        // then every refreshing tick shows it again and starts another 4-second
                        // cut-off.
                        if (!iIsGalleryStarted) {
                            Handler lHandler = new Handler(Looper.getMainLooper());
                            lHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iIsShowingShareUpdateProgress = true;
                                    iShareUpdateProgress.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        Handler lHandler = new Handler(Looper.getMainLooper());
                        // Hides the progress after at most 4 seconds when the server has not
                        // answered yet. In that case the camera is assigned here instead of in the
                        // callback.
                        lHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //just to stop the progress at the mazimum of 4 seconds
                                if (iShareUpdateProgress.getVisibility() == View.VISIBLE) {
                                    Logger.d(TAG, "iShareUpdateProgress is still visible. Hiding");
                                    iIsShowingShareUpdateProgress = true;
                                    iShareUpdateProgress.setVisibility(View.GONE);
                                    assignCameraToVisibleView();
                                }
                            }
                        }, 4 * 1000);

                        iHuddleEngine.updateSharedImages(new HuddleEngineCallbacks.OnPicpalSharesCompleteListener() {
                            @Override
                            public void onSharesUpdateComplete(String aError, boolean aIsUpdated) {

                                // The first callback, whether or not it carries an error, marks
                                // the gallery started. From then on full refreshes drop to every
                                // 24th tick.
                                if (!iIsGalleryStarted) {
                                    iIsGalleryStarted = true;
                                    //to stop the progress at the first call from server even before 4 seconds
                                    Handler lHandler = new Handler(Looper.getMainLooper());
                                    lHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            iIsShowingShareUpdateProgress = true;
                                            iShareUpdateProgress.setVisibility(View.GONE);
                                            assignCameraToVisibleView();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    updateGalleryContentViews();
                    // The log text mentions two minutes, but the timing rule is inside
                    // canShowInvitationCard().
                    boolean lCanShowInvitationCard = canShowInvitationCard();
                    if (lCanShowInvitationCard) {
                        Logger.d(TAG, "more than two minutes over. Showing dialog");
                        checkAndShowInvitationCard();
                    }
                }
                // These two UI updates run on every tick that is not cut short by the connection
                // check.
                Handler lHandler = new Handler(Looper.getMainLooper());
                lHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTimeStampsOfVisibleViews();

                    }
                });

                lHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdatePreviewBorderForVisibleView();
                    }
                });
                Logger.d(TAG, "onTimerCallback --");
            }

        };

        // Tips rules. A display count of 0, which is the default, or an interval of 0 turns tips
        // off. A last-shown time of 0 means tips were never shown, so they are shown at once.
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                int lDisplayCount = iConfig.getInt("lTipsDisplayCount", 0);
                int lDuration = iConfig.getInt("lTipsDuration", 5);
                int lInterval = iConfig.getInt("lTipsInterval", 3600);
                int lDisplayedCount = iConfig.getInt("GalleryTipsDisplayedCount", 0);
                long lLastTimeShown = iConfig.getLong("lastGalleryTipsShown", 0);
                // lastGalleryTipsShown is stored in milliseconds and divided by 1000 before the
                // difference is compared with lInterval, which defaults to 3600.
                long lIntervalDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeShown / 1000);
                Logger.d(TAG, "lDisplayCount: " + lDisplayCount + " lDuration: " + lDuration + " lInterval: " + lInterval + " lDisplayedCount:" + lDisplayedCount + " lIntervalDifference: " + lIntervalDifference);
                // This passes while the stored count is at most lDisplayCount. With lDisplayCount
                // 3, the block runs for stored counts 0 to 3, and each run raises the count by one
                // before showing.
                if (lDisplayCount != 0 && lDisplayedCount <= lDisplayCount) {
                    if (lInterval != 0) {
                        if (lLastTimeShown == 0 || lIntervalDifference > lInterval) {
                            iConfig.edit().putInt("GalleryTipsDisplayedCount", ++lDisplayedCount).commit();
                            iConfig.edit().putLong("lastGalleryTipsShown", System.currentTimeMillis()).commit();
                            Logger.d(TAG, "Showing Tips for " + lDisplayedCount + " times");
                            solmeraTipsInfo lStartPicpalInfo = null;
                            checkForFriends();
                            if (lStartPicpalInfo != null) {
                                iToolsTipsViewList.add(lStartPicpalInfo);
                            }

                            // Only one tips timer exists per fragment. When a tip finishes, its
                            // view is removed from its parent, and then the next queued tip at
                            // index 0 is shown if none is showing.
                            if (iSolmeraTipsTimer == null) {
                                iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(), iToolTipsRelativeLayout) {
                                    @Override
                                    public void onTipsShownCompleteForView(final ToolTipView aTipsView) {
                                        Logger.d(TAG, "onTipsShownCompleteForView()++");
                                        Logger.d(TAG, "aTipsView not null. Removing target view");
                                        final Handler lHandler = new Handler(Looper.getMainLooper());
                                        lHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (aTipsView != null) {
                                                    if ((ViewGroup) aTipsView.getParent() != null) {
                                                        ((ViewGroup) aTipsView.getParent()).removeView(aTipsView);
                                                    }
                                                }
                                            }
                                        });
                                        final Handler lHandler1 = new Handler(Looper.getMainLooper());
                                        lHandler1.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (iToolsTipsViewList != null) {
                                                    if (!iToolsTipsViewList.isEmpty()) {
                                                        if (!iSolmeraTipsTimer.isShowingTips()) {
                                                            Logger.d(TAG, "tipsviewlist not null or empty. Showing next tips");
                                                            // If showing a tip throws, the whole tooltip layout
                                                            // is hidden. The entry is still removed below, so a
                                                            // tip that fails is not retried.
                                                            try {
                                                                iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0), 0, lDuration);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                iToolTipsRelativeLayout.setVisibility(View.GONE);
                                                            }
                                                            iToolsTipsViewList.remove(0);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                        Logger.d(TAG, "onTipsShownCompleteForView()--");
                                    }
                                };
                            }
                        }
                    }
                }

            }
        });
        // The help pager opens after Constants.HELP_PAGER_DELAY, independent of the tips and timer
        // setup above.
        Handler lHelpDelayHandler = new Handler(Looper.getMainLooper());
        lHelpDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showHelpPager();
            }
        }, Constants.HELP_PAGER_DELAY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View mainView = inflater.inflate(R.layout.activity_gallery, container, false);

        iRootView = (RelativeLayout) mainView.findViewById(R.id.gallery_root_view);

        iGalleryCover = mainView.findViewById(R.id.gallery_screen_cover);
        iActionbar = (RelativeLayout) mainView.findViewById(R.id.actionbar_container);
        iAnimationLayout = (RelativeLayout) mainView.findViewById(R.id.gallery_animation_layer);
        iActionbarLayout = (RelativeLayout) mainView.findViewById(R.id.actionbar_layout);

        mGalleryView = (ListView) mainView.findViewById(R.id.collage_images_list);
        iSwipeRefershLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.collage_images_list_refresh);
        iInviteFriendsLayout = (LinearLayout) mainView.findViewById(R.id.gallery_invite_friends_layout);

        iEmptyGalleryUserName = (TextView) mainView.findViewById(R.id.empty_gallery_user_name);
        iOnEmptyGalleryUserName = (TextView) mainView.findViewById(R.id.onempty_gallery_user_name);
        iOnEmptyGalleryBody = (TextView) mainView.findViewById(R.id.onempty_gallery_empty_view);

        mEmptyTextView = (TextView) mainView.findViewById(R.id.gallery_empty_view);
        iLikeButton = (ImageView) mainView.findViewById(R.id.gallery_like_image);
        mHamburger = (ImageView) mainView.findViewById(R.id.actionbar_menu);
        mReminderBell = (ImageView) mainView.findViewById(R.id.actionbar_bell);
        iMenuFriendsAlert = (ImageView) mainView.findViewById(R.id.users_alert_menu);
        iPromotionIcon = (ImageView) mainView.findViewById(R.id.actionbar_promo);
        iCount = (solmeraTextView) mainView.findViewById(R.id.notification_count);


        // Set click listeners
        iRootView.setOnClickListener(this);
        iPromotionIcon.setOnClickListener(this);
        mHamburger.setOnClickListener(this);
        iMenuFriendsAlert.setOnClickListener(this);
        mReminderBell.setOnClickListener(this);
        iGalleryCover.setOnClickListener(this);
        iActionbar.setBackgroundResource(R.color.charcoal_grey);
        iActionbarLayout.setBackgroundResource(R.color.charcoal_grey);
        iInviteMessageTextView = (TextView) mainView.findViewById(R.id.gallery_invite_message_textview);
        iToolTipsRelativeLayout = (ToolTipRelativeLayout) mainView.findViewById(R.id.gallery_tooltipRelativeLayout);
        iOnEmptyLayoutWithContactsLayout = (LinearLayout) mainView.findViewById(R.id.onempty_gallery_invite_friends_layout);


        iShareUpdateProgress = (ProgressBar) mainView.findViewById(R.id.gallery_update_progress_layout);
        // Hidden at start. It is shown only while a share update is in progress.
        iShareUpdateProgress.setVisibility(View.GONE);


        String lClick = "Click";
        String lStart = " Start ";
        String lPicpalCollage = "below to create a Picpal collage";

        SpannableString lSpannableUsername = new SpannableString(lStart);
        lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length(), 0);
        lSpannableUsername.setSpan(new RelativeSizeSpan(1.2f), 0, lSpannableUsername.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUsername.length(), 0);

        SpannableString lSpannableClick = new SpannableString(lClick);
        lSpannableClick.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableClick.length(), 0);

        SpannableString lSpannableUserComment = new SpannableString(lPicpalCollage);
        lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserComment.length(), 0);

        // Joined text reads "Click Start below to create a Picpal collage". The spaces inside "
        // Start " separate the words. Only " Start " is bold and drawn at 1.2 times the size.
        mEmptyTextView.setText(TextUtils.concat(lSpannableClick, lSpannableUsername, lSpannableUserComment));
        // The same three spans go to both empty-state views, so the two texts match.
        iOnEmptyGalleryBody.setText(TextUtils.concat(lSpannableClick, lSpannableUsername, lSpannableUserComment));

        iSolmeraDialogUtil = new solmeraDialogUtils();

        LayoutTransition lRootViewTransition = iRootView.getLayoutTransition();

        // getLayoutTransition() is null when the root view has no layout transition set. In that
        // case no listener is added and iIsShowingShareUpdateProgress never becomes true.
        if (lRootViewTransition != null) {
            Logger.d(TAG, "lRootViewTransition is not null. Setting callback");
            lRootViewTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition,
                                            ViewGroup container,
                                            View view,
                                            int transitionType) {
                    // Raised when any layout change animation on the root view starts. It reads
                    // true while a change is animating.
                    iIsShowingShareUpdateProgress = true;
                }

                @Override
                public void endTransition(LayoutTransition transition,
                                          ViewGroup container,
                                          View view,
                                          int transitionType) {
                    // Lowering is delayed 500 ms after the animation ends, so the flag stays true
                    // for half a second after the animation finishes. The Handler binds to the
                    // looper of the thread running the callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            iIsShowingShareUpdateProgress = false;
                        }
                    }, 500);
                }
            });
        }

        return mainView;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((HomeScreenActivity) getActivity()).showCollageView(position, parent.getAdapter());
    }


    /**
     * Stops timers and clears in-flight picture requests and download progress. It also releases
     * the camera held by the adapter and saves the invitation card state.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The timers may never have been created, so each is stopped only if present.
        if (iSolmeraTimer != null) {
            iSolmeraTimer.stop();
        }

        if (iHuddleEngine != null) {
            iHuddleEngine.resetProgressOfSharedImages();
        }

        // The hide is posted to the main looper, so it runs after onPause returns rather than
        // right away. It still needs iShareUpdateProgress, which onCreateView sets.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Hide the progress bar when the screen pauses
                iShareUpdateProgress.setVisibility(View.GONE);
            }
        });

        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = false;

        if (mAdapter != null) {
            mAdapter.isAnyPicpalInProgress();
            mAdapter.clearAllInDownloadProgress();
        }

        // Unlike iHuddleEngine, this field is not null-checked. It must be assigned before the
        // fragment first pauses, or onPause throws.
        iPicpalEngine.clearAllPictureRequests();

        if (iSolmeraTipsTimer != null) {
            iSolmeraTipsTimer.stopTimer();
        }

        stopAndReleaseCameraFromAdapter();
        saveShowInvitationCard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Logger.d(TAG, "resultCode: " + resultCode +
                " SHARE_INSTAGRAM_REQUEST_CODE: 401");

        // Only request code 530 is handled. Any other request code falls through with no action.
        switch (requestCode) {
            // Comment request
            case Constants.COMMENT_REQUEST_CODE:
                Logger.d(TAG, "OnActivityResult: COMMENT_REQUEST_CODE");
                Logger.d(TAG, "resultCode: " + resultCode);

                // User commented
                if (resultCode == Constants.COMMENT_RESULT_USER_COMMENTED) {
                    Logger.d(TAG, "COMMENT_REQUEST_CODE: COMMENT_RESULT_USER_COMMENTED");

                    // Here break leaves the switch, which ends the method because nothing follows
                    // the switch.
                    if (data == null) {
                        Logger.e(TAG, "data is null. Return");
                        break;
                    }

                    Logger.e(TAG, "COMMENT_RESULT_USER_COMMENTED: Extracting PicpalID");

                    // The comment screen must return the id under the exact key "PicpalID". A
                    // missing extra reads as null and is skipped.
                    String lPicpalID = data.getStringExtra("PicpalID");

                    if (lPicpalID == null) {
                        Logger.e(TAG, "lPicpalID is null. Return");
                        break;
                    }
                    Logger.d(TAG, "COMMENT_RESULT_USER_COMMENTED: lPicpalID: " + lPicpalID);

                    // Brings the commented picpal into view in the gallery list.
                    scrollToPicpal(lPicpalID);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_image_container_one:
            case R.id.select_image_container_two:
            case R.id.select_image_container_three:
            case R.id.select_image_container_four:
                if (v.getTag() != null && v.getTag() instanceof GalleryImageAdapter.SuggestedFriendsViewHolder) {
                    GalleryImageAdapter.SuggestedFriendsViewHolder selectedViewHolder = (GalleryImageAdapter.SuggestedFriendsViewHolder) v.getTag();

                    // The four suggestion containers map in order to indexes 0 to 3 of
                    // contactData. -1 means no container matched and nothing is opened.
                    int lPosition = -1;
                    if (v.getId() == R.id.select_image_container_one) {
                        lPosition = 0;
                    } else if (v.getId() == R.id.select_image_container_two) {
                        lPosition = 1;
                    } else if (v.getId() == R.id.select_image_container_three) {
                        lPosition = 2;
                    } else if (v.getId() == R.id.select_image_container_four) {
                        lPosition = 3;
                    }

                    int lPositionToConsider = lPosition;

                    Logger.d(TAG, "lPositionToConsider: " + lPositionToConsider);
                    if (selectedViewHolder != null && lPositionToConsider != -1) {
                        // An empty slot in contactData is null and is ignored.
                        solmeraFacebookContact lSuggestedContact = selectedViewHolder.contactData[lPositionToConsider];

                        if (lSuggestedContact != null) {
                            showSuggestedFriendDialog(lSuggestedContact);
                        }
                    }
                }
                break;

            case R.id.gallery_friend_request_yes:
                Logger.d(TAG, "yes clicked on gallery friends");
                final GalleryImageAdapter.ContactViewHolder lHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.gallery_friend_request_yes);
                if (lHolder == null) {
                    Logger.e(TAG, "lHolder is null. Return");
                    break;
                }
                // Counted as an interaction with the invitation card before the contact is
                // checked, so even a missing contact records it.
                saveShowInvitationCard();
                final solmeraFacebookContact lSelectedContact =
                        lHolder.iContact;
                if (lSelectedContact == null) {
                    Logger.e(TAG, "lSelectedContact is null. Return");
                    // With no contact on the card there is nothing to send, so the card just
                    // advances.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextContactInAdapter(lHolder);
                        }
                    });

                    break;
                }
                // The card stays in place when offline, so the same contact can be retried.
                if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        }
                    });
                    break;
                }
                // The analytics event name carries the class name prefix, while the token lookup
                // uses only ":" and the event text.
                solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "Friend Request Sent");

                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "Friend Request Sent"), null);

                // The request is sent for every status. The status only selects which analytics
                // event is logged and which counter is reduced.
                iPicpalEngine.sendFriendRequest(lSelectedContact.getUserID(), null, null);

                final String lUserStatus = lSelectedContact.getUserStatus();
                if (lUserStatus != null && lUserStatus.equals("pending")) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery pending request accepted");

                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery pending request accepted"), null);
                } else if (lUserStatus != null && (lUserStatus.equals("none"))) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery friend invitation sent");

                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery friend invitation sent"), null);
                }

                // Runs after the current click has finished dispatching, so the adapter's counters
                // and card change outside this handler. Only "pending" and "none" touch a counter,
                // but the next contact is shown for every status.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (lUserStatus != null && lUserStatus.equals("pending")) {
                            mAdapter.decreasePendingContactCount();
                        } else if (lUserStatus != null && (lUserStatus.equals("none"))) {
                            mAdapter.decreaseNonFriendsCount();
                        }

                        mAdapter.showNextContactInAdapter(lHolder);
                    }
                });
                break;

            case R.id.gallery_friend_request_no:
                final GalleryImageAdapter.ContactViewHolder lSkipHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.gallery_friend_request_no);
                if (lSkipHolder == null) {
                    Logger.e(TAG, "lHolder is null. Return");
                    break;
                }
                // As with accept, skipping counts as an interaction before the contact is checked.
                saveShowInvitationCard();
                solmeraFacebookContact lSkippedSelectedContact =
                        lSkipHolder.iContact;
                if (lSkippedSelectedContact == null) {
                    Logger.e(TAG, "lSelectedContact is null. Return");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextContactInAdapter(lSkipHolder);
                        }
                    });
                    break;
                }
                final String lSkipUserStatus = lSkippedSelectedContact.getUserStatus();
                if (lSkipUserStatus != null && lSkipUserStatus.equals("pending")) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery pending request skipped");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery pending request skipped"), null);
                } else if (lSkipUserStatus != null && (lSkipUserStatus.equals("none"))) {
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "On gallery friend invitation skipped");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "On gallery friend invitation skipped"), null);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the "pending" and "none" statuses decrement a counter and advance
                        // the card on skip. Any other status, including null, leaves the current
                        // card in place.
                        if (lSkipUserStatus != null && lSkipUserStatus.equals("pending")) {
                            mAdapter.decreasePendingContactCount();
                            mAdapter.showNextContactInAdapter(lSkipHolder);
                        } else if (lSkipUserStatus != null && (lSkipUserStatus.equals("none"))) {
                            mAdapter.decreaseNonFriendsCount();
                            mAdapter.showNextContactInAdapter(lSkipHolder);
                        }
                    }
                });
                break;

            case R.id.invite_hide:
                Logger.d(TAG, "hide invitation called");

                // commit writes synchronously, so the hide time is stored before the card
                // disappears.
                iConfig.edit().
                        putLong(LAST_TIME_INVITATION_SHOWN, System.currentTimeMillis()).
                        commit();
                saveShowInvitationCard();

                mAdapter.hideInvitation();
                // Posted so the camera is reassigned after the adapter has hidden the invitation.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        assignCameraToVisibleView();
                    }
                });
                break;

            case R.id.gallery_invite_facebook:
            case R.id.invite_facebook:
                Logger.d(TAG, "Invite through facebook from empty view called");
                // When checkAndCloseHamburger returns true, the click only closes the menu and
                // nothing else happens. The same rule holds for every case guarded this way.
                if (!checkAndCloseHamburger()) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Camera-based invitation needs either the Facebook Messenger or the
                            // Facebook app installed. Otherwise the link invitation is used.
                            if (solmeraConfig.getInstance().canShowCameraForInvitation()) {
                                // Set on the activity's static field before the invitation
                                // activity starts, so it can read the type.
                                HomeScreenActivity.iInvitationType = "Facebook";
                                String lFBMessengerPackage = "com.facebook.orca";
                                boolean lIsFBMessengerInstalled = solmeraGenericUtils.appInstalledOrNot(getActivity(), lFBMessengerPackage);
                                boolean lIsFacebookInstalled = solmeraGenericUtils.isFabookappInstalled(getActivity());
                                Logger.d(TAG, "lIsFBMessengerInstalled: " + lIsFBMessengerInstalled + " lIsFacebookInstalled: " + lIsFacebookInstalled);
                                if (!(lIsFBMessengerInstalled || lIsFacebookInstalled)) {
                                    Toast.makeText(getActivity(), R.string.install_facebook, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((HomeScreenActivity) getActivity()).startFriendInvitationActivity(HomeScreenActivity.iInvitationType);
                                }
                            } else {
                                ((HomeScreenActivity) getActivity()).inviteFacebookWithLink();
                            }
                        }
                    });
                }
                break;

            case R.id.gallery_invite_whatsapp:
            case R.id.invite_whatsapp:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Invite through whatsapp from empty view called");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Camera-based invitation when the config allows it, otherwise an
                            // invitation link.
                            if (solmeraConfig.getInstance().canShowCameraForInvitation()) {
                                HomeScreenActivity.iInvitationType = "WhatsApp";
                                ((HomeScreenActivity) getActivity()).startFriendInvitationActivity("WhatsApp");
                            } else {
                                ((HomeScreenActivity) getActivity()).inviteWhatsAppWithLink();
                            }
                        }
                    });
                }
                break;

            case R.id.gallery_invite_message:
            case R.id.invite_message:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Invite through message from empty view called");
                    ((HomeScreenActivity) getActivity()).inviteMessage();
                }
                break;

            case R.id.gallery_start_card_image_container:
                Logger.d(TAG, "start picpal from adapter clicked");
                if (!checkAndCloseHamburger()) {
                    // Blocks repeat taps on the start card for 500 ms while the animation runs.
                    disableClickForView(v, 500L);
                    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "startcard used");

                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "startcard used"), null);
                    // The gallery's camera preview is released before the picpal flow opens the
                    // camera.
                    stopAndReleaseCameraFromAdapter();
                    // The usage counter starts at 0 when absent and goes up by one per use, for
                    // example 0 becomes 1. commit stores it synchronously.
                    final int lStartUsageCount = iConfig.getInt("startPicpalUsageCount", 0);
                    final View lViewToAnimate = v.findViewById(R.id.start_picpal_card_camera_button);
                    iConfig.edit().putInt("startPicpalUsageCount", lStartUsageCount + 1).commit();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Ripple first, then the black expansion, and only after both does
                            // startPicpal run.
                            if (lViewToAnimate != null) {
                                int[] lPosition = new int[2];
                                lViewToAnimate.getLocationOnScreen(lPosition);
                                int lTopPosition = lPosition[1];
                                int lLeftPosition = lPosition[0];

                                int lBottomPosition = (lTopPosition + lViewToAnimate.getHeight());
                                int lRightPosition = (lLeftPosition + lViewToAnimate.getWidth());

                                Logger.d(TAG, "lTopPosition: " + lTopPosition + " lLeftPosition: " + lLeftPosition);
                                final Rect lViewRectToAnimate = new Rect(lLeftPosition, lTopPosition,
                                        lRightPosition, lBottomPosition);
                                AnimateRipple(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                    @Override
                                    public void onAnimationComplete(View aView) {
                                        AnimateExpandBlack(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                            @Override
                                            public void onAnimationComplete(View aView) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((HomeScreenActivity) getActivity()).startPicpal();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
                break;

            case R.id.gallery_root_view:
            case R.id.gallery_user_info_container_layout:
                checkAndCloseHamburger();
                break;

            case R.id.hide_picpal_icon:
                Logger.d(TAG, "hide picpal clicked");

                // Hiding is only offered online. The return ends onClick just as break would here.
                if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        }
                    });

                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // The tag under the icon's own id holds the card's ViewDetails.
                String lHideImageID = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.hide_picpal_icon)).iPicpalID;
                showPicpalHideDialog(lHideImageID);
                break;

            case R.id.gallery_like_image:
                Logger.d(TAG, "Like Button is Clicked");
                if (!checkAndCloseHamburger()) {
                    if (!iPicpalEngine.isInternetAvailable()) {
                        solmeraNetworkUtils.showNoInternetToast(getActivity());
                        Logger.w(TAG, "There is no internet connected");
                        return;
                    }

                    // Likes need the network and are handled by handleLike with the card's picpal
                    // ID.
                    final String lShareID = ((GalleryImageAdapter.ViewDetails)
                            v.getTag(R.id.gallery_like_image)).iPicpalID;
                    handleLike(lShareID);
                }
                break;
            case R.id.like_count:
                Logger.d(TAG, "Like count is clicked");
                String lPicpalToViewLikers = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.like_count)).iPicpalID;
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // The likers list is opened for the picpal ID stored on the count view.
                Intent iLikerIntent = new Intent(getActivity(), ShowLikedMemberActivity.class);
                iLikerIntent.putExtra("iPicpalId", lPicpalToViewLikers);

                Logger.d(TAG, "PicpalID in Gallery Activity Fragment" + lPicpalToViewLikers);
                startActivity(iLikerIntent);
                break;
            case R.id.comment_button:
                Logger.d(TAG, "Comment Button is Clicked");
                if (!checkAndCloseHamburger()) {
                    if (!iPicpalEngine.isInternetAvailable()) {
                        solmeraNetworkUtils.showNoInternetToast(getActivity());
                        Logger.w(TAG, "There is no internet connected");
                        return;
                    }
                    String lPicpalToCommentOn = ((GalleryImageAdapter.ViewDetails)
                            v.getTag(R.id.comment_button)).iPicpalID;
                    final String lEditMode = "edit";
                    // Opens the comments in "edit" mode without waiting for a result.
                    Intent intentComment = new Intent(getActivity(), CommentListActivity.class);
                    intentComment.putExtra("iPicpalId", lPicpalToCommentOn);
                    intentComment.putExtra("iMode", lEditMode);
                    startActivity(intentComment);
                }
                break;
            case R.id.comment_count:
                Logger.d(TAG, "Comment Count is clicked");
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                String lPicpalToCommentsCount = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.comment_count)).iPicpalID;
                final String lViewMode1 = "view";
                Intent intentCommentCount = new Intent(getActivity(), CommentListActivity.class);
                intentCommentCount.putExtra("iPicpalId", lPicpalToCommentsCount);
                intentCommentCount.putExtra("iMode", lViewMode1);
                // The comment list opens in "view" mode. Its result comes back to onActivityResult
                // with request code 530, the same code the comment links below use.
                startActivityForResult(intentCommentCount, Constants.COMMENT_REQUEST_CODE);
                break;
            case R.id.comment1_username:
            case R.id.comment2_username:
            case R.id.view_comments:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "View All Comments is Clicked");
                    if (!iPicpalEngine.isInternetAvailable()) {
                        solmeraNetworkUtils.showNoInternetToast(getActivity());
                        Logger.w(TAG, "There is no internet connected");
                        return;
                    }
                    String lPicpalToViewComments = ((GalleryImageAdapter.ViewDetails)
                            v.getTag(v.getId())).iPicpalID;
                    final String lViewMode = "view";
                    final ProgressDialog lProgress = ProgressDialog.show(getActivity(),
                            "", getResources().getString(R.string.waiting), true);
                    Intent intentCommentList = new Intent(getActivity(), CommentListActivity.class);
                    intentCommentList.putExtra("iPicpalId", lPicpalToViewComments);
                    intentCommentList.putExtra("iMode", lViewMode);
                    startActivityForResult(intentCommentList, Constants.COMMENT_REQUEST_CODE);

                    if (lProgress != null && lProgress.isShowing()) {
                        lProgress.dismiss();
                    }
                }
                break;
            case R.id.intermediate_user_one:
            case R.id.intermediate_user_two:
            case R.id.intermediate_user_three:
            case R.id.intermediate_user_four:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Camera button pressed");
                    // The tag under the view's own id is the picpal ID string.
                    String lCameraPicpalID = (String) ((ImageView) v).getTag(((ImageView) v).getId());

                    if (iService != null) {
                        // The notification for this picpal is removed before its camera opens.
                        // This is skipped when no service is bound.
                        iService.removeNotification(lCameraPicpalID);
                    }
                    startCameraActivity(IndividualHuddleEngine.IntentType.IntentSocketInvited, lCameraPicpalID);
                }
                break;

            case R.id.gallery_camera_icon:
            case R.id.convo_camera_button_one:
            case R.id.convo_camera_button_two:
            case R.id.convo_camera_button_three:
            case R.id.convo_camera_button_four:
            case R.id.user_status_one:
            case R.id.user_status_two:
            case R.id.user_status_three:
            case R.id.user_status_four:
            case R.id.preview_container_one:
            case R.id.preview_container_two:
            case R.id.preview_container_three:
            case R.id.preview_container_four:
                if (!checkAndCloseHamburger()) {
                    Logger.d(TAG, "Camera icon clicked");
                    GalleryImageAdapter.PreviewImageDetails lDetail =
                            (GalleryImageAdapter.PreviewImageDetails) v.getTag(v.getId());
                    // Both the detail view and the camera need a picpal ID, so a missing tag or ID
                    // ends the click.
                    if (lDetail == null) {
                        Logger.e(TAG, "lDetail is null. Return");
                        break;
                    }

                    final String lPicpalIDToStartCamera = lDetail.iPicpalID;
                    if (lPicpalIDToStartCamera == null) {
                        Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                        break;
                    }
                    int lViewID = v.getId();
                    // Previews and status icons open the detail view, camera buttons open the camera
                    if (lViewID == R.id.preview_container_one
                            || lViewID == R.id.preview_container_two
                            || lViewID == R.id.preview_container_three
                            || lViewID == R.id.preview_container_four
                            || lViewID == R.id.user_status_one
                            || lViewID == R.id.user_status_two
                            || lViewID == R.id.user_status_three
                            || lViewID == R.id.user_status_four) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The detail view is shown only when its image was generated.
                                if (generateDetailViewImage(lPicpalIDToStartCamera, true)) {
                                    Logger.d(TAG, "Showing detailview");
                                    ((HomeScreenActivity) getActivity()).showPicpalDetailView(lPicpalIDToStartCamera);
                                }
                            }
                        });
                    } else {
                        if (iService != null) {
                            // Removing the notification comes before any of the checks below, so
                            // it happens even if the camera then fails to start.
                            iService.removeNotification(lPicpalIDToStartCamera);
                        }
                        // The picpal is looked up in the store, not the adapter. Without it, or
                        // without a non-empty owner and users list, the camera cannot be started.
                        solmeraPicpal lPicpalForSelfie = solmeraPicpal.getMediaByMediaID(lPicpalIDToStartCamera);
                        if (lPicpalForSelfie == null) {
                            Logger.e(TAG, "lPicpalForSelfie is null");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                        final String lOwnerString = lPicpalForSelfie.getiOwner();
                        final String lInviteesString = lPicpalForSelfie.getiUsersList();
                        if (lOwnerString == null || lOwnerString.isEmpty() || lInviteesString == null || lInviteesString.isEmpty()) {
                            Logger.e(TAG, "lOwnerSring or Invitees String is null. Return");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                        Logger.d(TAG, "lOwnerString: " + lOwnerString + "\n lInviteesString: " + lInviteesString);
                        ((HomeScreenActivity) getActivity()).assignUsersList(lOwnerString, lInviteesString);

                        // assignUsersList is expected to fill iUsersListJSONString on the
                        // activity. The value is read back here, and an empty result stops the
                        // camera launch.
                        final String lHomeScreenUsersList = ((HomeScreenActivity) getActivity()).iUsersListJSONString;

                        if (lHomeScreenUsersList == null || lHomeScreenUsersList.isEmpty()) {
                            Logger.e(TAG, "lHomeScreenUsersList is null. Return");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.gallery_failed_to_start_camera, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }

                        Logger.d(TAG, "iReceivedHuddleID: " + lPicpalIDToStartCamera + " iUsersListJSONString: " + lHomeScreenUsersList);

                        // Setting a click listener makes the overlay clickable. Taps during the
                        // animation land on it instead of the cards underneath.
                        iAnimationLayout.setVisibility(View.VISIBLE);
                        iAnimationLayout.setOnClickListener(this);
                        View lViewReference = null;
                        switch (v.getId()) {
                            case R.id.gallery_camera_icon:
                            case R.id.convo_camera_button_one:
                            case R.id.convo_camera_button_two:
                            case R.id.convo_camera_button_three:
                            case R.id.convo_camera_button_four: {
                                lViewReference = v;
                            }
                            break;

                            case R.id.preview_container_one: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_one);
                            }
                            break;

                            case R.id.preview_container_two: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_two);
                            }
                            break;

                            case R.id.preview_container_three: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_three);
                            }
                            break;

                            case R.id.preview_container_four: {
                                lViewReference =
                                        v.findViewById(R.id.convo_camera_button_four);
                            }
                            break;
                        }

                        final View lConvoViewToAnimate = lViewReference;
                        // If there is no button to animate from, the camera starts at once with
                        // the same extras and request code as the animated path.
                        if (lConvoViewToAnimate == null) {
                            Intent lReceivedPicpalIntent = new Intent(getActivity(), CameraActivity.class);
                            lReceivedPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                            lReceivedPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, lPicpalIDToStartCamera);
                            lReceivedPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, lHomeScreenUsersList);
                            ((HomeScreenActivity) getActivity()).startCameraActivity(lReceivedPicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);

                            break;
                        }
                        // The view's on-screen position gives the rectangle for the ripple and
                        // expand animations. The camera activity starts with request code 523 once
                        // both have finished.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (lConvoViewToAnimate != null) {
                                    int[] lPosition = new int[2];
                                    lConvoViewToAnimate.getLocationOnScreen(lPosition);
                                    int lTopPosition = lPosition[1];
                                    int lLeftPosition = lPosition[0];
                                    int lBottomPosition = (lTopPosition + lConvoViewToAnimate.getHeight());
                                    int lRightPosition = (lLeftPosition + lConvoViewToAnimate.getWidth());


                                    Logger.d(TAG, "lTopPosition: " + lTopPosition + " lLeftPosition: " + lLeftPosition);
                                    final Rect lViewRectToAnimate = new Rect(lLeftPosition, lTopPosition,
                                            lRightPosition, lBottomPosition);
                                    AnimateRipple(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                        @Override
                                        public void onAnimationComplete(View aView) {
                                            AnimateExpandBlack(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                                @Override
                                                public void onAnimationComplete(View aView) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent lReceivedPicpalIntent = new Intent(getActivity(), CameraActivity.class);
                                                            lReceivedPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                                                            lReceivedPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, lPicpalIDToStartCamera);
                                                            lReceivedPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, lHomeScreenUsersList);
                                                            ((HomeScreenActivity) getActivity()).startCameraActivity(lReceivedPicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                break;

            case R.id.users_alert_menu: {
                ((HomeScreenActivity) getActivity()).logAndStartMyFriendsActivity();
            }
            break;

            case R.id.gallery_leave_text: {
                Logger.d(TAG, "Leave picpal clicked");
                // The leave option stores its ViewDetails under the leave text's own id.
                final String lPicpalIDToLeave = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.gallery_leave_text)).iPicpalID;
                if (lPicpalIDToLeave == null) {
                    Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                    break;
                }
                Resources lResouce = getResources();
                // Nothing changes until the user confirms. "No" does nothing.
                iSolmeraDialogUtil.showDialogWithoutTitleAndTwoOptions(
                        getActivity(),
                        lResouce.getString(R.string.leave_picpal_confirm),
                        lResouce.getString(R.string.yes),
                        lResouce.getString(R.string.no),
                        new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
                            @Override
                            public void onYesButtonClick() {
                                Logger.d(TAG, "Leave Picpal Yes clicked. Removing");
                                // The reject broadcast goes out first. The adapter's copy is then
                                // removed on the next main-looper turn.
                                solmeraBroadcastUtils.broadcastRejectHuddle(getActivity(), lPicpalIDToLeave);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d(TAG, "searching for picpal to delete ");
                                        solmeraPicpal lDeletePicpal = mAdapter.getPicpal(lPicpalIDToLeave);
                                        if (lDeletePicpal != null) {
                                            Logger.d(TAG, "Getting Huddle ID ");
                                            String lHuddleID = lDeletePicpal.getmID();
                                            if (lHuddleID != null) {
                                                mAdapter.deleteHuddle(lHuddleID);
                                                Logger.d(TAG, "deleting file");
                                            }
                                        }
                                    }
                                });
                                // Falls back to the activity's bound service when this fragment
                                // has none.
                                if (iService == null) {
                                    iService = ((HomeScreenActivity) getActivity()).mService;
                                }
                                // Notification removal, the server delete and the list refresh all
                                // need a service. Without one, only the local removal happens.
                                if (iService != null) {
                                    iService.removeNotification(lPicpalIDToLeave);
                                    deleteFromServer(lPicpalIDToLeave);
                                    iService.updateNotificationsList();
                                }
                            }

                            @Override
                            public void onNoButtonClick() {

                            }
                        }
                );
            }
            break;
            case R.id.actionbar_bell:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).setOnReminderBellClick();
                    }
                });
                break;
            case R.id.actionbar_promo:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).logAndStartPromoActivity();
                    }
                });
                break;

            case R.id.share_facebook: {
                Logger.d(TAG, "sharing through facebook clicked");
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // Closing the share dialog comes before the app checks, so it closes even when
                // sharing is then refused.
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }
                // The Facebook app's package must be installed. Its version string is then
                // checked.
                boolean lIsFacebookInstalled = solmeraGenericUtils.appInstalledOrNot(getActivity(), "com.facebook.katana");
                Logger.d(TAG, "lIsFacebookInstalled: " + lIsFacebookInstalled);
                if (!lIsFacebookInstalled) {
                    Toast.makeText(getActivity(), R.string.facebook_not_installed, Toast.LENGTH_SHORT).show();
                    break;
                }
                String lVersionCode = solmeraGenericUtils.getVersionCode(getActivity(), "com.facebook.katana");
                if (lVersionCode == null) {
                    Logger.e(TAG, "lVersionCode is null");
                    break;
                }
                Logger.d(TAG, "lVersionCode string: " + lVersionCode);
                int lVersionCodeValue = 0;
                try {
                    // Major version is the part before the first dot
                    lVersionCodeValue = Integer.parseInt(lVersionCode.substring(0, lVersionCode.indexOf(".")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.d(TAG, "lVersionCode long: " + lVersionCodeValue);
                // A version string without a dot makes substring throw, the catch leaves the value
                // at 0, and the app is then treated as too old. For example "7.0.0" parses to 7
                // and passes, while "6.1" parses to 6 and is refused.
                if (lVersionCodeValue < 7) {
                    Toast.makeText(getActivity(), "Facebook version is old. Cannot share. Please update", Toast.LENGTH_LONG).show();
                    break;
                }
                // On share buttons the plain tag is the picpal ID string.
                String clickedPicpalID = (String) v.getTag();

                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(clickedPicpalID);

                if (lPicpal == null) {
                    Logger.w(TAG, "This is an invalid picpal");
                    break;
                }
                // A memories picpal must be complete before it can be shared. A running convo can
                // be shared only when the config allows it.
                if (lPicpal.isOfTypeMemories() && !isPicpalCompleted(clickedPicpalID)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteMemoriesPipcalToast();
                        }
                    });
                    break;
                } else if (!solmeraConfig.getInstance().ShouldAllowRunningPicpalShare() && lPicpal.isOfTypeConvo() && !lPicpal.isConvoCompleted()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteConvosPipcalToast();
                        }
                    });
                    break;
                }
                // The progress dialog is shown right away and dismissed on the next main-looper
                // turn, after the share content is built.
                final ProgressDialog lProgress = ProgressDialog.show(getActivity(), "", "Sharing through Facebook", true);
                if (iPicpalEngine != null && clickedPicpalID != null) {
                    String lFacebookSharePath = getActivity().getExternalFilesDir(getActivity().getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "share_image.jpeg";
                    final File lShareFile = new File(lFacebookSharePath);
                    if (lShareFile.exists()) {
                        if (lShareFile.delete()) {
                        }
                    }
                    // The old file is deleted first, so the file at this path always comes from
                    // this call. The Instagram share writes to the same path.
                    final Bitmap lBitmap = generateFileToBeShared(lFacebookSharePath, clickedPicpalID);
                    if (lBitmap == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                                lProgress.dismiss();
                            }
                        });
                        break;
                    }

                    SharePhoto photo = new SharePhoto.Builder().setBitmap(lBitmap).build();
                    final SharePhotoContent lContent = new SharePhotoContent.Builder().addPhoto(photo).build();


                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lProgress.dismiss();
                        }
                    });

                    // Without the Facebook helper nothing is shared. The dialog is closed and the
                    // bitmap recycled right away.
                    if (iGalleryFacebookUtils != null) {
                        Logger.d(TAG, "Sharing image in Facebook");

                        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" + "Picpal social share Facebook");

                        solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":" + "Picpal social share Facebook"), null);
                        iGalleryFacebookUtils.shareImage(getActivity(), lContent, new solmeraFacebookUtils.shareLinkListener() {
                            @Override
                            public void onLinkSharedComplete(String aError, String aResult) {

                                // The bitmap is recycled only once the share call reports back, so
                                // it is not freed while the share is still using it.
                                lBitmap.recycle();
                                Logger.d(TAG, "Error while sharing on Facebook is @2: " + aError);
                                if (aError == null) {
                                    Logger.d(TAG, "Image shared Successfully");
                                } else {
                                    Logger.e(TAG, "Failed to share image " + aError);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        break;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                                mCollageShareDialog.dismiss();
                            }
                        }
                    });

                    lBitmap.recycle();
                    break;
                }
                // Reached only when the engine or the picpal ID is missing.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.failed_to_share, Toast.LENGTH_SHORT).show();
                        Logger.d(TAG, "Dismissing lProgress 1");
                        lProgress.dismiss();
                    }
                });
                break;
            }

            case R.id.share_instagram:
                Logger.d(TAG, "sharing through instagram clicked");

                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }
                // The Instagram package must be installed before anything is generated.
                boolean lIsInstagramInstalled = solmeraGenericUtils.appInstalledOrNot(getActivity(), "com.instagram.android");
                if (!lIsInstagramInstalled) {
                    Toast.makeText(getActivity(), "Instagram is not installed", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    String clickedPicpalID = (String) v.getTag();

                    solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(clickedPicpalID);

                    if (lPicpal == null) {
                        Logger.w(TAG, "This is an invalid picpal");
                        break;
                    }
                    // Same completion rules as the Facebook share.
                    if (lPicpal.isOfTypeMemories() && !lPicpal.isMemoriesCompleted()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showIncompleteMemoriesPipcalToast();
                            }
                        });
                        break;

                    } else if (!solmeraConfig.getInstance().ShouldAllowRunningPicpalShare() && lPicpal.isOfTypeConvo() && !lPicpal.isConvoCompleted()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showIncompleteConvosPipcalToast();
                            }
                        });
                        break;
                    }
                    final ProgressDialog lProgress = ProgressDialog.show(getActivity(), "", "Sharing through Instagram", true);
                    if (iPicpalEngine != null && clickedPicpalID != null) {

                        String lState = Environment.getExternalStorageState();
                        Logger.d(TAG, "lState: " + lState);

                        final String lInstagramSharePath = getActivity().getExternalFilesDir(getActivity().getResources().getString(R.string.app_name)).getPath() + File.separatorChar + "share_image.jpeg";

                        File lShareFile = new File(lInstagramSharePath);

                        if (lShareFile.exists()) {
                            if (lShareFile.delete()) {
                            }
                        }
                        Bitmap lBitmap = generateFileToBeShared(lInstagramSharePath, clickedPicpalID);

                        // Only the file on disk is shared, so the bitmap can be released straight
                        // away.
                        if (lBitmap != null) {
                            lBitmap.recycle();
                        }

                        // Whether the file exists after generation decides between sharing and
                        // showing the failure toast.
                        if (new File(lInstagramSharePath).exists()) {
                            Uri imageUri = Uri.parse("file://" + lInstagramSharePath);
                            shareInstagram(imageUri);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    lProgress.dismiss();
                                }
                            });
                            break;
                        } else {
                            Logger.d(TAG, "Error while sharing on Instagram");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    lProgress.dismiss();
                                    Toast.makeText(getActivity(), R.string.failed_to_share_instagram, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.failed_to_share_instagram, Toast.LENGTH_SHORT).show();
                        lProgress.dismiss();
                        break;
                    }
                }

            case R.id.share_picpal:
            case R.id.share_layout:
                Logger.d(TAG, "Sharing on wall button clicked");
                final String lPostImageID;


                // Posted ahead of the internet check, so the share dialog closes even when the
                // device is offline.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                            mCollageShareDialog.dismiss();
                        }
                    }
                });
                if (!iPicpalEngine.isInternetAvailable()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        }
                    });
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                if (v.getId() == R.id.share_layout) {
                    // share_layout stores ViewDetails under its own id, while share_picpal stores
                    // the ID string as the plain tag.
                    GalleryImageAdapter.ViewDetails lWallDetails = (GalleryImageAdapter.ViewDetails) v.getTag(v.getId());
                    lPostImageID = lWallDetails.iPicpalID;
                } else {
                    lPostImageID = (String) v.getTag();
                }

                // The picpal is taken from the adapter, so one missing from the list fails with a
                // toast.
                solmeraPicpal lPicpalFromAdapter = mAdapter.getPicpal(lPostImageID);
                if (lPicpalFromAdapter == null) {
                    Logger.d(TAG, "Couldn't find picpal for ID " + lPostImageID);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.picpal_failed_share, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }
                if (lPicpalFromAdapter.getiIsShared()) {
                    // The shared flag picks the dialog: a shared picpal offers to unpost, any
                    // other offers to post.
                    unpostDialogue(lPostImageID);
                } else {
                    postDialogue(lPostImageID);
                }
                break;


            case R.id.save_to_gallery: {

                Logger.d(TAG, "sharing through gallery clicked");
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }
                // The save button's plain tag is the picpal ID string.
                String lSaveImageID = (String) v.getTag();

                if (lSaveImageID == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Failed to save", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }

                solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lSaveImageID);

                // Checks run in order: picpal exists, memories complete, convo finished or running
                // shares allowed, external storage writable. Only when all pass is the save dialog
                // shown.
                if (lPicpal == null) {
                    Logger.w(TAG, "This is an invalid picpal");
                    break;
                } else if (lPicpal.isOfTypeMemories() && !lPicpal.isMemoriesCompleted()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteMemoriesPipcalToast();
                        }
                    });
                    break;
                } else if (!solmeraConfig.getInstance().ShouldAllowRunningPicpalShare() && lPicpal.isOfTypeConvo() && !lPicpal.isConvoCompleted()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showIncompleteConvosPipcalToast();
                        }
                    });
                    break;
                } else if (!solmeraFileUtils.isExternalStorageWritable()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "External storage is not accessible", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                } else {
                    saveDialogue(lSaveImageID);
                }
                break;
            }

            case R.id.share_delete:
                Logger.d(TAG, "share_delete button clicked");
                if (mCollageShareDialog != null && mCollageShareDialog.isShowing()) {
                    mCollageShareDialog.dismiss();
                }

                // Deleting needs the network. The actual deletion waits for the confirmation
                // dialog.
                if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    break;
                }

                String lDeletePicpalID = (String) v.getTag();
                DeleteConfirmationDialog(lDeletePicpalID);
                break;

            case R.id.share_social_icon:
                Logger.d(TAG, "ImageView is Clicked");
                // The social icon's ViewDetails gives the picpal whose collage options are shown.
                String lPicpalID = ((GalleryImageAdapter.ViewDetails)
                        v.getTag(R.id.share_social_icon)).iPicpalID;
                showCollageOption(lPicpalID);
                break;
            case R.id.collage_image_item:
                Logger.d(TAG, "Collage Image is clicked");
                GalleryImageAdapter.CollageImageDetails lCollageDetail =
                        (GalleryImageAdapter.CollageImageDetails) v.getTag(v.getId());
                // A collage item with no detail or ID is ignored.
                if (lCollageDetail == null || lCollageDetail.iPicpalID == null) {
                    break;
                }
                final String lPicpalIDToShow = lCollageDetail.iPicpalID;
                Logger.d(TAG, "Collage image click for ID: " + lPicpalIDToShow);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (generateDetailViewImage(lPicpalIDToShow, true)) {
                            Logger.d(TAG, "Showing detailview");
                            ((HomeScreenActivity) getActivity()).showPicpalDetailView(lPicpalIDToShow);
                        }
                    }
                });
                break;
            case R.id.poke_button:
                Logger.d(TAG, "poke_button is Clicked");
                if (!iPicpalEngine.isInternetAvailable()) {
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                    Logger.w(TAG, "There is no internet connected");
                    return;
                }
                // Both the picpal ID and the user to poke come from the same PreviewImageDetails
                // under the poke button id.
                String lPokeShareID = ((GalleryImageAdapter.PreviewImageDetails)
                        v.getTag(R.id.poke_button)).iPicpalID;
                String lUserIDToPoke = ((GalleryImageAdapter.PreviewImageDetails)
                        v.getTag(R.id.poke_button)).iUserID;

                // A poke needs both IDs. Otherwise only the failure toast is shown.
                if (lPokeShareID != null && lUserIDToPoke != null) {
                    Logger.d(TAG, "Poking user " + lUserIDToPoke + " for PicpalID: " + lPokeShareID);
                    iPicpalEngine.sendPoke(lPokeShareID, lUserIDToPoke,
                            new solmeraPicpalEngineCallbacks.OnPokeSentListener() {
                                @Override
                                public void onPokeSent(String aError) {
                                    // Posted so the toast is shown from the main thread, whichever
                                    // thread calls back.
                                    if (aError != null) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "Couldn't buzz user", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "Buzzed!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                    );
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Couldn't buzz user", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;

            case R.id.friends_view_all:
                Logger.d(TAG, "view all friends from adapter clicked");
                final GalleryImageAdapter.ContactViewHolder lViewAllHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag(v.getId());

                // The status stays null when the holder or its contact is missing, and is then
                // passed as a null extra.
                String lViewAllUserStatus = null;

                if (lViewAllHolder != null && lViewAllHolder.iContact != null) {
                    lViewAllUserStatus = lViewAllHolder.iContact.getUserStatus();
                }
                Logger.d(TAG, "Viewall: lUserStatus: " + lViewAllUserStatus);

                Intent lMyFriendsIntent = new Intent(getActivity(), MyFriendsActivity.class);
                lMyFriendsIntent.putExtra("UserStatus", lViewAllUserStatus);
                startActivity(lMyFriendsIntent);
                break;

            case R.id.pending_picpal_request_yes:
                if (!checkAndCloseHamburger()) {
                    final GalleryImageAdapter.ContactViewHolder lPicpalCardYesHolder =
                            (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.pending_picpal_request_yes);
                    if (lPicpalCardYesHolder == null) {
                        Logger.e(TAG, "lPicpalCardHolder is null. Return");
                        break;
                    }

                    // A fresh copy is looked up in the store by the card's ID, so a picpal that
                    // has since been removed cannot start the camera.
                    solmeraPicpal lSkippingYesPicpal = solmeraPicpal.getMediaByMediaID(lPicpalCardYesHolder.iPicpal.getmID());
                    if (lSkippingYesPicpal == null) {
                        Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                        Logger.e(TAG, "lPicpalForSelfie is null");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    // The card advances before the owner and users checks below. If the camera
                    // then fails to start, the pending card has still moved on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextPendingPicpal(lPicpalCardYesHolder);
                        }
                    });
                    String lPendingOwnerString = lSkippingYesPicpal.getiOwner();
                    String lPendingInviteesString = lSkippingYesPicpal.getiUsersList();
                    if (lPendingOwnerString == null || lPendingOwnerString.isEmpty() || lPendingInviteesString == null || lPendingInviteesString.isEmpty()) {
                        Logger.e(TAG, "lOwnerSring or Invitees String is null. Return");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    Logger.d(TAG, "lOwnerString: " + lPendingOwnerString + "\n lInviteesString: " + lPendingInviteesString);
                    ((HomeScreenActivity) getActivity()).assignUsersList(lPendingOwnerString, lPendingInviteesString);

                    final String lPendingPicpalUsersList = ((HomeScreenActivity) getActivity()).iUsersListJSONString;

                    if (lPendingPicpalUsersList == null || lPendingPicpalUsersList.isEmpty()) {
                        Logger.e(TAG, "lHomeScreenUsersList is null. Return");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    // The camera is started without animation, using the same extras and request
                    // code as the convo buttons.
                    final String PendingPicpalID = lSkippingYesPicpal.getmID();
                    Logger.d(TAG, "iReceivedHuddleID: " + PendingPicpalID + " iUsersListJSONString: " + lPendingPicpalUsersList);
                    Intent lPendingPicpalIntent = new Intent(getActivity(),
                            CameraActivity.class);
                    lPendingPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                    lPendingPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, PendingPicpalID);
                    lPendingPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, lPendingPicpalUsersList);
                    ((HomeScreenActivity) getActivity()).startCameraActivity(lPendingPicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
                }
                break;

            case R.id.pending_picpal_request_no:
                if (!checkAndCloseHamburger()) {
                    final GalleryImageAdapter.ContactViewHolder lPicpalCardHolder =
                            (GalleryImageAdapter.ContactViewHolder) v.getTag(R.id.pending_picpal_request_no);
                    if (lPicpalCardHolder == null) {
                        Logger.e(TAG, "lPicpalCardHolder is null. Return");
                        break;
                    }
                    // Skipping only advances to the next pending picpal. Nothing is sent.
                    solmeraPicpal lSkippingPicpal = lPicpalCardHolder.iPicpal;
                    if (lSkippingPicpal == null) {
                        Logger.e(TAG, "lPicpalToStartcaerma is null.Return");
                        break;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.showNextPendingPicpal(lPicpalCardHolder);
                        }
                    });
                }
                break;

            case R.id.actionbar_menu:
                ((HomeScreenActivity) getActivity()).toggleHamburgerMenu();
                break;
            case R.id.friend_category_close:
                final GalleryImageAdapter.ContactViewHolder lSuggestedHolder =
                        (GalleryImageAdapter.ContactViewHolder) v.getTag();
                if (lSuggestedHolder == null) {
                    Logger.e(TAG, "lHolder is null. Return");
                    break;
                }
                // The close time is stored in the "HuddleConfig" preferences as milliseconds.
                solmeraSharedPreference lPreference = new solmeraSharedPreference(getActivity(), "HuddleConfig");
                lPreference.setLastSuggestionCardShown(System.currentTimeMillis());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.markAndCloseSuggestedFriends(lSuggestedHolder);
                    }
                });

                // Messages posted to the same looper run in order. The suggested-friends card is
                // marked and closed before the next contact is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.showNextContactInAdapter(lSuggestedHolder);
                    }
                });
                break;
        }
    }

	/**
	 * A null ID returns null without touching the map.
	 */
	private solmeraPicpal getPicpalById(String aPicpalID) {
		if (aPicpalID == null) {
			return null;
		}

		return iPicpalHashMap.get(aPicpalID);
	}

	private void showProgress(String aProgressText) {
		Logger.d(TAG, "showProgress called");
		// Any earlier dialog is dismissed first, so only one progress dialog is shown and held in
		// iProgress at a time.
		destroyProgress();

		iProgress = ProgressDialog.show(getActivity(), "", aProgressText, true);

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
	 * Save the image on to phone
	 * 
	 * @param aImageFile
	 *            - Only logged
	 * @param iPicpalID
	 * @param lName
	 *            - File name, without extension, of the saved image
	 */
	private void savefile(String aImageFile, final String iPicpalID,
			final String lName) {
		Logger.d(TAG, "SAVE FILE " + aImageFile);

		// Both the picpal ID and the file name are required; if either is null, nothing is written
		// and only a toast is shown.
		if (iPicpalID == null || lName == null) {
			Toast.makeText(getActivity(), "Couln't save", Toast.LENGTH_SHORT)
					.show();
		} else {

			String appFolder = "Picpal";
			String fname = lName + ".jpeg";

			// For example, lName "abc" gives <external storage path>/Picpal/abc.jpeg. The path is
			// kept in destinationFilename as well as passed on.
			destinationFilename = Environment.getExternalStorageDirectory()
					.getPath() + File.separatorChar + appFolder + "/" + fname;

			iPicpalEngine.getImageToShare(iPicpalID, destinationFilename,
					false, iPicpalEngine.doesPicpalFileWithTextExist(
							getActivity(), iPicpalID),
					new solmeraPicpalEngineCallbacks.OnCollageWithTextCreateListener() {

						@Override
						public void onCollageWithTextCreated(String aError,
								final String aPath, Bitmap aBitmap) {
							// The callback may arrive off the main thread, so every toast is
							// posted to the main looper. An error of "placeHolderDrawable" shows
							// no toast; any other error shows "Failed to save".
							if (aError != null) {
								if (!aError.equals("placeHolderDrawable")) {
									new Handler(Looper.getMainLooper())
											.post(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(
															getActivity(),
															"Failed to save",
															Toast.LENGTH_LONG)
															.show();
												}
											});
								}
							} else {
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														getActivity(),
														"File saved at "
																+ aPath,
														Toast.LENGTH_LONG)
														.show();
											}
										});

							}

						}
					});
		}
	}

	/**
	 * @param uri
	 *            - Gets the URI of the file to be shared and invokes the
	 *            Facebook Intent to do this.
	 */
	private void shareFacebook(Uri uri) {
		if (uri == null)
			Logger.e(TAG, "uri is null. Cannot share");
		Intent faIntent = new Intent(Intent.ACTION_SEND);
		faIntent.setType("image/*");

		faIntent.setPackage("com.facebook.katana");

		if (solmeraGenericUtils.isFabookappInstalled(getActivity())) {
			faIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// Request code 400 marks the Facebook share; 401 below marks the Instagram share.
			startActivityForResult(
					Intent.createChooser(faIntent,
							getResources().getString(R.string.share)),
					400);
		} else {
			Toast.makeText(getActivity(), R.string.facebook_not_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * @param uri
	 *            The URI of the file to be shared and invokes the Instagram
	 *            Intent to do this
	 */
	private void shareInstagram(Uri uri) {
		if (uri == null)
			Logger.e(TAG, "uri is null. Cannot share");
		// Both analytics events are recorded before the install check, so they count attempts even
		// when Instagram is missing.
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":"
				+ "Picpal social share Instagram");
		solmeraAdjustUtils.addEvent(solmeraAdjustUtils
				.getEventToken(":Picpal social share Instagram"), null);
		Intent faIntent = new Intent(Intent.ACTION_SEND);
		faIntent.setType("image/jpeg");
		faIntent.setPackage("com.instagram.android");

		faIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// The caption "#Picpal" is sent as text alongside the image stream.
		faIntent.putExtra(Intent.EXTRA_TEXT, "#Picpal");
		if (solmeraGenericUtils.isInstagramAppInstalled(getActivity())) {
			faIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivityForResult(faIntent, 401);
		} else {
			Toast.makeText(getActivity(), R.string.instagram_not_installed,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if(iHuddleEngine!=null){
			iHuddleEngine.resetProgressOfSharedImages();
		}

		// Posted to the main looper, so the layout reset runs after onResume returns and the views
		// are in place.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				HideKeyBoard();
				iAnimationLayout.removeAllViews();
				iAnimationLayout.setVisibility(View.GONE);
				iToolTipsRelativeLayout.setVisibility(View.GONE);
				setGalleryCoverVisibility(false);
			}
		});

		((HomeScreenActivity) getActivity()).mIsFragmentShowing = true;

		if (iSolmeraTimer != null) {
			int lWallRefreshPeriod = iPicpalEngine.getWallRefreshTime();
			Logger.d(TAG, "Wall refresh period is " + lWallRefreshPeriod);
			// Shared images are refreshed only once the gallery has started. The result of the
			// update is not used here.
			if (iIsGalleryStarted) {
				iHuddleEngine
						.updateSharedImages(new HuddleEngineCallbacks.OnPicpalSharesCompleteListener() {

							@Override
							public void onSharesUpdateComplete(String aError,
									boolean aIsUpdated) {

							}
						});
			}

			// The timer is scheduled and started only when it exists, together with the wall
			// refresh period lookup above.
			iSolmeraTimer.scheduleAtFixedRate(LoginActivity.SPLASH_DELAY, 5000L);
			iSolmeraTimer.start();
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				updateVisiblePicpals(true);
			}
		});

		// Show the next pending tip, longer on the first start
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (iSolmeraTipsTimer != null && iToolsTipsViewList != null
						&& !iToolsTipsViewList.isEmpty()) {
					// Nothing is queued while a tip is already on screen; the next resume tries
					// again.
					if (!iSolmeraTipsTimer.isShowingTips()) {
						int lDuration = iConfig.getInt("lTipsDuration", 5);
						Logger.d(TAG, "iIsFragmentStarted: "
								+ iIsFragmentStarted);

						Logger.d(
								TAG,
								"iToolsTipsViewList is not empty. Showing next tip. iToolsTipsViewList.size(): "
										+ iToolsTipsViewList.size());
						try {

							// The first tip shown before the fragment has finished starting stays
							// 3 units longer than the stored duration. With the default of 5, the
							// first start uses 8 and later resumes use 5.
							iSolmeraTipsTimer.showTipForView(
									iToolsTipsViewList.get(0), 0,
									(!iIsFragmentStarted ? (lDuration + 3)
											: lDuration));
						} catch (Exception e) {
							e.printStackTrace();
							iToolTipsRelativeLayout.setVisibility(View.GONE);
						}
						// The tip is removed whether or not showing it threw, so a failing tip is
						// not tried again. Each resume shows at most one tip.
						iToolsTipsViewList.remove(0);
					}
				}
			}
		});

		final ArrayList<View> lVisibleViewsList = getAllVisibleView();
		if (!lVisibleViewsList.isEmpty()) {
			for (View lView : lVisibleViewsList) {
				// Contact and start-picpal rows carry other holder types and are skipped before
				// the cast to ViewHolder.
				if (lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder)
					continue;

				if (lView.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder)
					continue;

				GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) lView.getTag();
				if (lHolder == null) {
					Logger.w(TAG, "lHolder is null");
					continue;
				}
				solmeraPicpal lPicpal = mAdapter.getPicpal(lHolder.iCollageID);
				if (lPicpal == null) {
					Logger.w(TAG, "lPicpal is null");
					continue;
				}
				String lStatus = lPicpal.getmStatus();
				if (lStatus == null) {
					Logger.w(TAG, "lStatus is null");
					continue;
				}
				// Only picpals whose status is exactly "Done" get their full image reloaded. Rows
				// in any other state keep what they show.
				if (lStatus.equals("Done")) {
					Logger.d(TAG, "Picpal done. Showing full image");
					mAdapter.loadNewPicpalImage(lPicpal, lView, null);
				}
			}
		}

		// On the first resume, iIsFragmentStarted becomes true only after
		// LoginActivity.SPLASH_DELAY. The tip runnable posted above therefore still sees false and
		// uses the longer duration. Later resumes wait only 1 ms.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				iIsFragmentStarted = true;
				showHideCameraIcon();

			}
		}, iIsFragmentStarted ? 1L : LoginActivity.SPLASH_DELAY);
	}

	/***************************************************************************
	 * Register receiver for the local broadcasts the gallery handles
	 ***************************************************************************/
	private void registerBroadcastReceiver() {
		// Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
		// process with one of these actions reach mReceiver.
		IntentFilter filter = new IntentFilter("com.solmera.groupie.huddle");
		filter.addAction("com.solmera.groupie.MediaEngine");
		filter.addAction("com.solmera.huddlecomplete");
		filter.addAction("HuddleUpdate");
		filter.addAction("HuddleError");
		filter.addAction("RemoveSharedPicpal");
		filter.addAction("UpdateIndividualPicpal");
		filter.addAction("StatusTextMessage");
		filter.addAction("RefreshFromDatabase");
		filter.addAction("TextInfo");
		filter.addAction("PicpalNewShare");
		filter.addAction("PicpalPreview");
		filter.addAction("RefreshContact");
		filter.addAction("ConnectionOpen");
		filter.addAction("PokeInfo");
		filter.addAction("SelfieTaken");
		filter.addAction("RemoveMask");
		filter.addAction("UserLeft");
		filter.addAction("ScrollToPicpal");
		filter.addAction("LayoutChange");
		filter.addAction("ShowSocialShare");
		filter.addAction("com.groupie.notificatoin");
		filter.addAction("RenderCompletion");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before the fragment is torn down, which pairs it with the
		// registration made through registerBroadcastReceiver.
		unregisterReceiver();
		if (iPicpalEngine != null)
			iPicpalEngine.disconnectLocation();
		super.onDestroy();
	}

	/***************************************************************************
	 * Unregister receiver
	 ***************************************************************************/
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mReceiver);
	}

	/**
	 * Shows a confirmation dialog for unsharing the picpal
	 * 
	 * @param aPicpalID
	 */
	private void unpostDialogue(final String aPicpalID) {

		// A new dialog is built on every call, and the earlier reference is replaced.
		if (UnPostConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			UnPostConfirmationDialog = null;
		}

		UnPostConfirmationDialog = new Dialog(getActivity());
		UnPostConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		UnPostConfirmationDialog.setContentView(R.layout.unpost_dialog);
		TextView view = (TextView) UnPostConfirmationDialog
				.findViewById(R.id.unpost_title);
		view.setVisibility(View.GONE);

		view = (TextView) UnPostConfirmationDialog
				.findViewById(R.id.unpost_body);

		TextView btnNo = (TextView) UnPostConfirmationDialog
				.findViewById(R.id.collage_unpost_cancel);
		btnNo.setText(R.string.no);
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UnPostConfirmationDialog.cancel();

			}
		});

		final TextView btnOK = (TextView) UnPostConfirmationDialog
				.findViewById(R.id.collage_unpost_ok);
		btnOK.setText(R.string.yes);
		// The picpal ID travels in the button tag and is read back when the button is clicked.
		btnOK.setTag(aPicpalID);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(TAG, "Confirmed to close huddle. Closing");
				final String lPicpalID = (String) btnOK.getTag();

				// Unsharing needs a network connection and an engine. Without a connection the
				// user gets the no-network toast; without an engine, the failure toast.
				if (solmeraNetworkUtils
						.checkInternetConnection(getActivity())) {
					if (iHuddleEngine != null) {
						solmeraFlurryUtils.logEvent(myThis.getClass()
								.getSimpleName()
								+ ":Picpal unshare");
						solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal unshare"), null);

						iHuddleEngine.unShareImage(lPicpalID,
								new HuddleEngine.onPicpalUnShareListener() {

									@Override
									public void onResponse(String aError,
											String aResponse) {
										// The engine response is handled on the main thread
										// because it updates the row view and shows a toast.
										new Handler(Looper.getMainLooper())
												.post(new Runnable() {

													@Override
													public void run() {
														View lView = getViewForPicpal(lPicpalID);
														showSuccessUnShareToast();
														mAdapter.changeShareStatus(
																lPicpalID,
																false, lView);

													}
												});

									}
								});

					} else {
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {

									@Override
									public void run() {
										showFailUnShareToast();

									}
								});
					}
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getActivity(),
									R.string.no_network, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}

				// The dialog closes right after the request is started. The unshare result arrives
				// later through the listener.
				UnPostConfirmationDialog.dismiss();
			}
		});

		UnPostConfirmationDialog.show();

	}

	/**
	 * Shows a confirmation dialog for posting the picpal on the wall
	 * 
	 * @param aPicpalID
	 */
	private void postDialogue(final String aPicpalID) {

		if (PostConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			PostConfirmationDialog = null;
		}

		PostConfirmationDialog = new Dialog(getActivity());
		PostConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		PostConfirmationDialog.setContentView(R.layout.picpal_post_dialog);
		TextView view = (TextView) PostConfirmationDialog
				.findViewById(R.id.post_title);
		view.setVisibility(View.GONE);

		view = (TextView) PostConfirmationDialog.findViewById(R.id.post_body);

		TextView btnNo = (TextView) PostConfirmationDialog
				.findViewById(R.id.collage_post_cancel);
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PostConfirmationDialog.cancel();

			}
		});

		final TextView btnYes = (TextView) PostConfirmationDialog
				.findViewById(R.id.collage_post_ok);
		btnYes.setTag(aPicpalID);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
						+ ":Picpal share");
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal share"), null);

				final String lPicpalID = (String) btnYes.getTag();

				// The actual posting is done by handleImageOnWall; this click only logs analytics
				// and closes the dialog.
				handleImageOnWall(lPicpalID);

				Logger.d(TAG, "Confirmed to close huddle. Closing");

				PostConfirmationDialog.dismiss();
			}
		});

		PostConfirmationDialog.show();

	}

	/**
	 * Ivars End
	 */

	// ----------Dialog Methods Begin-----------

	// save image dialogue
	private void saveDialogue(final String aPicpalID) {
		if (SaveGalleryConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			SaveGalleryConfirmationDialog = null;
		}

		SaveGalleryConfirmationDialog = new Dialog(getActivity());
		SaveGalleryConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SaveGalleryConfirmationDialog.setContentView(R.layout.picpal_save_dialog);
        // The keyboard opens with the dialog for editing the name. The cancel listener below hides
        // it again.
        SaveGalleryConfirmationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        SaveGalleryConfirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboardImplicit();
                        HideKeyBoard();
                    }
                });
            }
        });
		TextView view1 = (TextView) SaveGalleryConfirmationDialog.findViewById(R.id.save_title);

		final EditText contentText = (EditText) SaveGalleryConfirmationDialog.findViewById(R.id.save_edit_text_body);

		TextView btnNo = (TextView) SaveGalleryConfirmationDialog.findViewById(R.id.collage_save_cancel);
		// The default name is "Picpal" followed by an 8-digit date, an underscore and a 6-digit
		// time. This gives a new name every second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String currentDateandTime = "Picpal" + sdf.format(new Date());
		contentText.setText(currentDateandTime);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (SaveGalleryConfirmationDialog != null && SaveGalleryConfirmationDialog.isShowing()) {
                            SaveGalleryConfirmationDialog.cancel();
                        }
                    }
                });
			}
		});

		final TextView btnYes = (TextView) SaveGalleryConfirmationDialog.findViewById(R.id.collage_save_ok);
		btnYes.setTag(aPicpalID);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// get the edit text view content and save the file with that
				// name
				final String lCollageID = (String) btnYes.getTag();
				final String lEditText = contentText.getText().toString();

				// A name that is empty or only whitespace is rejected, and the dialog stays open
				// so the user can edit it.
				if (lEditText.isEmpty() || lEditText.trim().isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.gallery_save_image_empty_error, Toast.LENGTH_SHORT).show();
                        }
                    });
					

				} else {
                    // The cancel is posted, so it runs only after this click handler returns. That
                    // includes the file write below.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (SaveGalleryConfirmationDialog != null && SaveGalleryConfirmationDialog.isShowing()) {
                                SaveGalleryConfirmationDialog.cancel();
                            }
                        }
                    });

					String appFolder = "Picpal";
					String fname = lEditText + ".jpeg";

					File lGalleryFolder = iPicpalEngine.getExternalGalleryStorageDir(getActivity(), appFolder);
					if (lGalleryFolder == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "external storage is not accessible", Toast.LENGTH_SHORT).show();
                            }
                        });
						
					} else if (!lGalleryFolder.isDirectory()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Picture folder in external storage contain a file named 'Picpal'. Please delete that file and try again ", Toast.LENGTH_LONG).show();
                            }
                        });
						
					} else {
						File lGalleryImageFile = new File(lGalleryFolder, fname);
						// An existing file is never overwritten. The user has to pick another
						// name.
						if (lGalleryImageFile.exists()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Already an image exists with given name. Please use different name", Toast.LENGTH_LONG).show();
                                }
                            });
							
						} else {
							String lSaveImagePath = lGalleryImageFile.getAbsolutePath();
							// The returned bitmap only signals that the image file was written. A
							// null result means nothing was saved.
							Bitmap lBitmap = generateFileToBeShared(lSaveImagePath, lCollageID);
							if (lBitmap != null) {
								// Only the file on disk is needed after this, so the bitmap memory
								// is released at once.
								lBitmap.recycle();
								final String lPath = lSaveImagePath;
								final File lSavedFile = new File(lPath);
								ContentValues values = new ContentValues();

								values.put(MediaStore.Images.Media.TITLE, fname);
								values.put(MediaStore.Images.Media.DESCRIPTION, fname);
								values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
								// The bucket id is the hash of the lower-cased full file path, and
								// the display name is the lower-cased file name. Both values are
								// computed with Locale.US, so the result does not change with the
								// device language.
								values.put(MediaStore.Images.ImageColumns.BUCKET_ID, lSavedFile.toString().toLowerCase(Locale.US).hashCode());
								values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, lSavedFile.getName().toLowerCase(Locale.US));

								ContentResolver cr = getActivity().getContentResolver();
								cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal save");
								solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal save"),null);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The media scan runs on the main looper after the
                                        // MediaStore row is inserted.
                                        iPicpalEngine.startMediaScanningForFile(lSavedFile);
                                        Toast.makeText(getActivity(), "File saved at " + lPath, Toast.LENGTH_LONG).show();
                                    }
                                });


								
							} else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Failed to save", Toast.LENGTH_LONG).show();
                                    }
                                });

							}

						}
					}
				}
			}
		});

		SaveGalleryConfirmationDialog.show();
	}

	/*
	 * Dialog to show delete confirmation
	 */
	private void DeleteConfirmationDialog(final String aPicpalID) {

		if (iDeleteConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			iDeleteConfirmationDialog = null;
		}

		// A null ID shows a failure toast instead of a dialog.
		if (aPicpalID == null) {
			Toast.makeText(getActivity(), "Failed to delete Picpal collage", Toast.LENGTH_SHORT).show();

		} else {
			iDeleteConfirmationDialog = new Dialog(getActivity());
			iDeleteConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			iDeleteConfirmationDialog.setContentView(R.layout.notification_alert_dialog_layout);

			TextView view1 = (TextView) iDeleteConfirmationDialog.findViewById(R.id.notification_alert_title);
			view1.setText(R.string.delete);
			TextView contentText = (TextView) iDeleteConfirmationDialog.findViewById(R.id.dismiss_alert_body);

			contentText.setText(R.string.gallery_delete_picpal);

			TextView btnNo = (TextView) iDeleteConfirmationDialog.findViewById(R.id.notification_alert_dismiss);
			btnNo.setText(R.string.cancel);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iDeleteConfirmationDialog.cancel();
				}
			});

			TextView btnYes = (TextView) iDeleteConfirmationDialog.findViewById(R.id.notification_alert_yes);
			btnYes.setText(R.string.yes);
			btnYes.setTag(aPicpalID);
			btnYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no connection the delete does not start and the dialog stays open.
					if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
						solmeraNetworkUtils.showNoInternetToast(getActivity());
					} else {
						solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal deletion");
						solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal deletion"), null);
						if (iDeleteConfirmationDialog != null && iDeleteConfirmationDialog.isShowing()) {
							iDeleteConfirmationDialog.dismiss();
						}
					
						// The dialog is dismissed before the delete starts. The camera is
						// reassigned on a later main-looper pass, after the delete call returns.
						deleteOrHidePicpal(aPicpalID,getResources().getString(R.string.deleting));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                assignCameraToVisibleView();
                            }
                        });
					}
				}
			});

			iDeleteConfirmationDialog.show();
		}
	}
	private void showPicpalHideDialog(final String aPicpalID){
		Logger.d(TAG,"showPicpalHideDialog()++");
		// A null ID only logs. No dialog is shown.
		if(aPicpalID==null){
			Logger.e(TAG,"PicpalID is null. Return");
			Logger.d(TAG,"showPicpalHideDialog()--");
		}
		else{
			iSolmeraDialogUtil.showDialogWithoutTitleAndTwoOptions(getActivity(), getActivity().getResources().getString(R.string.gallery_hide_picpal),getActivity().getResources().getString(R.string.yes),getActivity().getResources().getString(R.string.cancel), new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
				
				@Override
				public void onYesButtonClick() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            iSolmeraDialogUtil.dismiss();
                        }
                    });
					// The dismiss is posted, so deleteOrHidePicpal starts before the dialog
					// closes.
					deleteOrHidePicpal(aPicpalID,getResources().getString(R.string.hiding));
				
				}
				
				@Override
				public void onNoButtonClick() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            iSolmeraDialogUtil.dismiss();
                        }
                    });
				
					
				}
			});
			
			Logger.d(TAG,"showPicpalHideDialog()--");
		}
	}

	/*
	 * Dialog to let the user enter a new name
	 */
	private void replaceDialogue(String aPicpalID) {

		if (ReplaceNameDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			PostConfirmationDialog = null;
		}

		ReplaceNameDialog = new Dialog(getActivity());
		ReplaceNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ReplaceNameDialog.setContentView(R.layout.picpal_replace_image);

		TextView view1 = (TextView) ReplaceNameDialog.findViewById(R.id.replace_title);

		final EditText contentText1 = (EditText) ReplaceNameDialog.findViewById(R.id.replace_edit_text_body);

		TextView btnNo = (TextView) ReplaceNameDialog.findViewById(R.id.collage_replace_cancel);
		int count = 0;
		int countN = 0;
		// The loop always ends with countN = 101, so the field always starts as "image(101 )",
		// with a space before the closing bracket.
		for (count = 0; count <= 100; count++) {
			countN = count + 1;
		}
		contentText1.setText("image(" + countN + " )");
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ReplaceNameDialog.cancel();
			}
		});

		final TextView btnYes = (TextView) ReplaceNameDialog.findViewById(R.id.collage_replace_ok);
		btnYes.setTag(aPicpalID);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String lPicpalID = (String) btnYes.getTag();
				final String lNewText = contentText1.getText().toString();
				// A Handler built with no looper binds to the current thread's looper, here the
				// click thread. So the lookup and savefile run after the dismiss below.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						Logger.d(TAG, "searching for picpal to save ");
						solmeraPicpal lSavePicpal = mAdapter.getPicpal(lPicpalID);
						if (lSavePicpal != null) {
							Logger.d(TAG, "Getting Huddle ID ");
							final String lHuddleID = lSavePicpal.getmID();
							// savefile is called only when both the picpal and its ID are found.
							// Otherwise the click closes the dialog and does nothing else.
							if (lHuddleID != null) {
								Logger.d(TAG, "saving file");
								savefile(lSavePicpal.getmPath(), lPicpalID, lNewText);
							}
						}
					}
				});

				Logger.d(TAG, "Confirmed to close huddle. Closing");
				ReplaceNameDialog.dismiss();
			}
		});

		ReplaceNameDialog.show();
	}

	/**
	 * Method to get temp image file for the selected files and open the
	 * share chooser for it
	 * 
	 * @param aFilePath
	 * @return tempFile
	 */
	private File getTempImageFile(String aFilePath) {
		File tempFile = null;
		File[] filesList = solmeraFileUtils.getCollageFilesList(getActivity());
		// A null or empty path, or no collage list, returns null without launching a share.
		if (aFilePath == null || aFilePath.isEmpty()) {
			Logger.e(TAG, "selectedImagePath is either empty or null. Returning");
			tempFile = null;
		} else {
			if (filesList == null) {
				Logger.d(TAG, "files list is null");
				tempFile = null;
			} else {
				// Every list entry with a matching path is copied and shared. There is no break
				// after the first match.
				for (File file : filesList) {
					if (aFilePath.equals(file.getAbsolutePath())) {
						Logger.d(TAG, "File found. Sharing");

						try {
							// A fixed name, so each share overwrites the previous temporary copy
							// instead of adding files.
							String tempFilePath = solmeraFileUtils.getExternalStorage().toString() + "/collageShare.jpeg";
							Logger.d(TAG, "Temporary file path is " + tempFilePath);
							tempFile = new File(tempFilePath);
							solmeraFileUtils.copyCollageImage(file, tempFile);

							Uri selectedImageUri = Uri.parse(tempFile.getAbsolutePath());
							Logger.d(TAG, "Selected temp image path is " + selectedImageUri.toString());

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_STREAM, selectedImageUri);

							shareIntent.setType("image");

							// Request code 400 identifies this share chooser when its result comes
							// back.
							startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share)), 400);
							
						}// try
						catch (IOException e) {
							Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
							Logger.e(TAG, "IO exception occured");
							e.printStackTrace();
							// On any failure the user sees a toast and the method returns null,
							// even if an earlier match had already set tempFile.
							return null;
						}// catch
						catch (Exception e) {
							Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
							Logger.e(TAG, "generic exception occured");
							e.printStackTrace();
							return null;
						}// catch

					} // if
				} // for
			} // else
		} // else
		return tempFile;

	}// method

	/**
	 * Helper method to get the huddle using the huddleID
	 * 
	 * @param huddleID
	 * @return huddle
	 */
	private solmeraPicpal getHuddle(String huddleID) {
		solmeraPicpal huddle = null;
		// huddleID must not be null, because equals is called on it. An empty list or no match
		// returns null, and the first match wins.
		if (!mCollageImagesList.isEmpty()) {
			Logger.d(TAG, "Collage list is not empty. Searching for particular huddle");
			Iterator<solmeraPicpal> items = mCollageImagesList.iterator();
			while (items.hasNext()) {

				solmeraPicpal item = items.next();
				if (huddleID.equals(item.getmID())) {
					Logger.d(TAG, "Huddle found");
					huddle = item;
					break;
				}

			}
		}
		return huddle;
	}// getHuddle

	/**
	 * Method to check if a huddleID collage exists in the present gallery
	 * 
	 * @param HuddleID
	 * @return isCollagePresent
	 */
	private boolean checkIfHuddlePresent(String HuddleID) {
		Logger.d(TAG, "Checking if collage is already present for ID " + HuddleID);
		boolean isCollagePresent = false;

		for (solmeraPicpal item : mCollageImagesList) {
			if (HuddleID.equals(item.getmID())) {
				Logger.d(TAG, "Collage is already present");
				isCollagePresent = true;
				break;
			}
		}

		return isCollagePresent;
	}// checkIfHuddlePresent

	/**
	 * Method to get the huddleIDs of the partially completed
	 * downloads/huddles
	 * 
	 * @return incompletedHuddles
	 */
	private ArrayList<String> getIncompletedHuddle() {

		Logger.d(TAG, "Getting incompleted huddleIDs list");
		ArrayList<String> incompletedHuddles = new ArrayList<String>();
		if (!mCollageImagesList.isEmpty()) {
			Logger.d(TAG, "mCollageImagesList is not empty");
			for (solmeraPicpal item : mCollageImagesList) {
				// The status must match "Downloading" exactly, with case. An empty list gives an
				// empty result, never null.
				if ("Downloading".equals(item.getmStatus())) {
					String huddleID = item.getmID();
					Logger.d(TAG, "incomplete huddle found and huddle id is " + huddleID);
					incompletedHuddles.add(huddleID);
				}
			}
		}

		return incompletedHuddles;
	}

	/**
	 * Method to show the collage option dialog
	 */
	private void showCollageOption(String aPicpalID) {
		Logger.d(TAG, "showCollageOption called");
		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null. Cannot show Dialog");
		} else {
			mCollageShareDialog = new Dialog(getActivity());
			mCollageShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCollageShareDialog.setContentView(R.layout.collage_share_layout);
			mCollageShareDialog.setCancelable(true);

			Button lShareFacebookButton = (Button) mCollageShareDialog.findViewById(R.id.share_facebook);
			Button lShareInstagramButton = (Button) mCollageShareDialog.findViewById(R.id.share_instagram);
			Button lSaveButton = (Button) mCollageShareDialog.findViewById(R.id.save_to_gallery);
			Button lDeleteButton = (Button) mCollageShareDialog.findViewById(R.id.share_delete);
			Button lPicpalButton = (Button) mCollageShareDialog.findViewById(R.id.share_picpal);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
			// If no picpal is found, the button keeps the icon and text from the layout.
			if (lPicpal != null) {
				if (lPicpal.isiIsShared()) {
					lPicpalButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.menu_picpal_unshare_selector), null, null);
					lPicpalButton.setText(R.string.shared);
				} else {
					lPicpalButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.menu_picpal_share_selector), null, null);
					lPicpalButton.setText(R.string.app_name);
				}
			}
			
			// Each button carries the picpal ID in its tag. All five use this fragment's onClick,
			// which tells them apart by the view.
			lShareFacebookButton.setTag(aPicpalID);
			lShareInstagramButton.setTag(aPicpalID);
			lSaveButton.setTag(aPicpalID);
			lDeleteButton.setTag(aPicpalID);
			lPicpalButton.setTag(aPicpalID);

			lShareFacebookButton.setOnClickListener(this);
			lShareInstagramButton.setOnClickListener(this);
			lSaveButton.setOnClickListener(this);
			lDeleteButton.setOnClickListener(this);
			lPicpalButton.setOnClickListener(this);
	
			// A transparent window background lets only the layout's own drawing show.
			mCollageShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			mCollageShareDialog.show();

			  // The window attributes are copied and changed after show(). The dialog fills the
			  // screen width and its height follows its content.
			  WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			  Window window =mCollageShareDialog.getWindow();
			  lp.copyFrom(window.getAttributes());
			  lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			  lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			  window.setAttributes(lp);

		}
	}

	/**
	 * Method to initialize the collage download receiver
	 */
	private void initiateCollageDownloadReceiver() {
		Logger.d(TAG, "Initializing collage download receiver");
		// A Handler with no looper binds to the calling thread, so receiver callbacks reach this
		// fragment on that thread.
		mCollageDownloadReceiver = new CollageDownloadReceiver(new Handler());
		mCollageDownloadReceiver.setReceiver(this);
	}

    //==================================================================================================
    // Callbacks
    //==================================================================================================

    /**
     * Receives the result sent from collageDownloadService and act accordingly
     * @param resultCode
     * @param resultData
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Logger.d(TAG, "Result received from collageDownloadService");

        // Result code 1 means a collage was downloaded, and 2 means the download failed. Any other
        // code is ignored.
        if (resultCode == 1) {
            Logger.d(TAG, "Received result to show downloaded collage");
            String huddleID = resultData.getString("mediaID");
            String picPath = resultData.getString("imagePath");

            if (huddleID == null || picPath == null) {
                Logger.e(TAG, "Either huddleID or picPath is null. Returning");
            } else {
                showReceivedCollage(huddleID, picPath);
            }
        } else if (resultCode == 2) {
            Logger.d(TAG, "Received result : DOWNLOAD_ERROR");
            String huddleID = resultData.getString("mediaID");

            if (huddleID == null) {
                Logger.e(TAG, "huddelID to delete is null. Returning");
            } else if (mAdapter != null) {
                Logger.d(TAG, "DOWNLOAD_ERROR: deleting Picpal");
                // A failed download removes the picpal from the adapter. This only happens when
                // the adapter exists.
                mAdapter.deleteHuddle(huddleID);
            }
        }
    }

    /**
     * Shows the received collage downloaded from server only if its in solmeraPicpal list
     * @param aMediaID
     * @param aImagePath
     */
    private void showReceivedCollage(String aMediaID, String aImagePath) {
        Logger.d(TAG, "showReceivedCollage called");

        solmeraPicpal selectedHuddle = getHuddle(aMediaID);
        if (selectedHuddle == null){
            return;
        }
        String mediaPath = selectedHuddle.getmPath();
        // The downloaded path is applied only when the current path is an empty string. A null
        // path or an existing path leaves the picpal unchanged.
        if(mediaPath != null && mediaPath.isEmpty()){
            Logger.d(TAG,"media path is empty");
            selectedHuddle.setmPath(aImagePath);
            // The list refresh is posted to the main looper so the visible rows are redrawn on the
            // UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateVisiblePicpals(false);
                }
            });


        }

    }

    /**
     * Updates the picpal with its new collage and status, or deletes it on error
     * @param intent
     * @param status
     */
    private void updateHuddle(Intent intent, String status) {
        // Any status other than exactly "Error", including null, takes the success path.
        if(!"Error".equals(status)) {
            String huddleID = intent.getStringExtra("HuddleID");
            String picPath = intent.getStringExtra("CollagePath");
            // UsersCount defaults to 0 when the intent does not carry it.
            int lUsersCount = intent.getIntExtra("UsersCount", 0);

            if (huddleID == null || picPath == null) {
                Logger.e(TAG, "Either huddleID or picPath is null. Returning");
            } else {
                solmeraPicpal selectedHuddle = getHuddle(huddleID);
                if (selectedHuddle == null){
                    return;
                }
                String mediaPath = selectedHuddle.getmPath();
                // Unlike showReceivedCollage, an empty path still counts here. Only a null path
                // skips the update.
                if(mediaPath != null){
                    Logger.d(TAG,"media path is not null. showing updated image for HuddleID "+huddleID);
                    selectedHuddle.setiUsersCount(lUsersCount);
                    selectedHuddle.setiIsMine(true);

                    View lChangedPicpalView = getViewForPicpal(huddleID);
                    // The status is passed to the adapter even when the row is off screen and the
                    // view is null. The image is reloaded only for a visible row.
                    mAdapter.updateStatus(huddleID, status, lChangedPicpalView);

                    if(lChangedPicpalView != null){
                        mAdapter.loadNewPicpalImage(selectedHuddle, lChangedPicpalView, null);
                    }

                }
            }
        }
        else{
            Logger.e(TAG,"Error in Picpal");
            String huddleID = intent.getStringExtra("HuddleID");
            mAdapter.deleteHuddle(huddleID);

        }
    }

    /**
     * Decides to share or unshare an image
     * @param aPicpalID
     */
    private void handleImageOnWall(String aPicpalID) {
        Logger.d(TAG, "handleImageOnWall called at id " + aPicpalID);

        // Connectivity is checked first, so no progress dialog is shown when offline.
        if(!solmeraNetworkUtils.checkInternetConnection(getActivity())){
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mCollageImagesList != null) {
            Logger.d(TAG, "Getting solmeraPicpal data");
            solmeraPicpal lClickedImagePicpal = mAdapter.getPicpal(aPicpalID);
            if(lClickedImagePicpal != null){
                Logger.d(TAG, "lPicpalID is not null. Checking if already shared");

                // The click toggles sharing: a shared image is unshared, and anything else is
                // shared.
                if(lClickedImagePicpal.getiIsShared()){
                    Logger.d(TAG, "Image already shared. Unsharing");
                    unshareImage(lClickedImagePicpal.getmID(), "image");
                }else{
                    Logger.d(TAG, "Got clicked picpal object. Checking for status");
                    String lStatus = lClickedImagePicpal.getmStatus();
                    // A picpal with a null status is neither shared nor reported. The click does
                    // nothing.
                    if(lStatus != null){
                        Logger.d(TAG, "lStatus is not null. status is " + lStatus);

                        Logger.d(TAG, "Sharing");
                        iProgress = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.sharing), true);
                        if(iHuddleEngine != null){
                            iHuddleEngine.shareImage(aPicpalID, new HuddleEngine.onPicpalShareListener() {
                                @Override
                                public void onResponse(final String aError, final String aPicpal, final long aTimeStamp) {
                                    Logger.d(TAG, "onResponse called");
                                    // The share response is handled on the main looper because it
                                    // dismisses the dialog, shows toasts and updates row views.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (iProgress != null && iProgress.isShowing()) {
                                                try {
                                                    iProgress.dismiss();
                                                } catch (IllegalArgumentException e) {
                                                    // If dismissing the dialog throws, the handler
                                                    // returns early. No toast or share-status change
                                                    // follows.
                                                    return;
                                                } catch (Exception e) {
                                                    return;
                                                }
                                            }

                                            if(aError != null){
                                                showFailShareToast();
                                            }else{
                                                Logger.d(TAG, "success for ID " + aPicpalID + " shared at time stamp " + aTimeStamp);
                                                // Success is shown only when the response carries a
                                                // picpal. Otherwise nothing visible happens.
                                                if(aPicpal != null){
                                                    View lView = getViewForPicpal(aPicpalID);
                                                    mAdapter.changeShareStatus(aPicpalID, true, lView);
                                                    showSuccessShareToast();
                                                }
                                            }
                                        }
                                    });

                                }
                            });
                        }else{
                            Logger.e(TAG, "Engine is null. Cannot share");
                            showFailShareToast();
                        }
                    }
                }
            }

        }

    }



    /**
     * Listens to events on pic-pals item views
     * @param v
     * @param event
     * @return
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.d(TAG, "onTouch ++");

        // This is an estimate of the scroll offset, used only for logging. For example, first
        // visible position 3, row height 200 and top -50 give 50 + 600 = 650.
        int lScrollPosition  = -v.getTop() + (mGalleryView.getFirstVisiblePosition() *  v.getHeight());
        Logger.d(TAG, "Check First Visible Position OnTouch :" + +lScrollPosition);

        // This switch only logs. What the touch does depends on the view id in the next switch.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE:
            {
                Logger.d(TAG, "Image item clicked");
                break;
            }
            case R.id.collage_images_list:
            {
                Logger.d(TAG, "On Touch is called");
                break;
            }

        }

        switch (v.getId()){
            case R.id.collage_images_list:{
               // Touches on the list itself are forwarded to gesture.
               gesture.onTouchEvent(event);
            }
            break;
            case R.id.gallery_screen_cover:{
                // Closing the hamburger menu is posted to the main looper and casts the host to
                // HomeScreenActivity.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity)getActivity()).closeHamburgerMenu();
                    }
                });
            }
            break;
            case R.id.gallery_item:
            {
                Logger.d(TAG, "On touch: Gallery item");

                // Gallery rows carry their ViewDetails as a tag under the R.id.gallery_item key.
                GalleryImageAdapter.ViewDetails lViewDetails = (GalleryImageAdapter.ViewDetails) v.getTag(R.id.gallery_item);
                solmeraPicpal lPicpal = lViewDetails.iSolmeraPicpal;

                if(lPicpal == null){
                    Logger.e(TAG, "lPicpal is null. Return");
                    return true;
                }
                String lMemberDescription = lPicpal.getmDescription();

                long mReceivedTime = 0;
                mReceivedTime = lPicpal.getmDateReceived();
                solmeraGenericUtils.getTimeDifference(mReceivedTime);

                Logger.d(TAG, "MemberDetails of visible position" + lMemberDescription);


                String lOwnerID = null;
                JSONObject lOwnerObject;
                try {
                    // The owner is stored as a JSON string. A parse error or a missing
                    // "iProfileImageID" leaves lOwnerID null, and the touch ends below.
                    lOwnerObject = new JSONObject(lPicpal.getiOwner());
                    Logger.d(TAG, "Owner string is " +lOwnerObject);

                    lOwnerID = lOwnerObject.getString("iProfileImageID");
                    Logger.d(TAG, "Sharer user ID is " + lOwnerID);
                } catch (JSONException e) {
                    Logger.d(TAG, "JSONException while getting sharers String");
                    e.printStackTrace();
                }

                if(lOwnerID == null){
                    Logger.d(TAG, "Owner ID is null. Return");
                    return true;
                }

                // A null result means the owner's profile image is not available locally, and the
                // touch ends here.
                String lOwnerImagePath = iPicpalEngine.doesProfileImageExist(lOwnerID);
                if(lOwnerImagePath == null){
                    Logger.d(TAG, "Owner Image is null. Downloading");
                    return true;
                }



                break;
            }


            default: break;
        }
        Logger.d(TAG, "onTouch --");

        // Returning true consumes every event, so the touched view's own touch handling never
        // receives it.
        return true;
    }

    @Override
    public void OnPicpalDownloadComplete(String aError, String aPicpalID, String aSavedPath) {
        Logger.d(TAG, "OnPicpalDownloadComplete()++");
        if(aError != null){
            Logger.e(TAG, "Error: " + aError);
            Logger.d(TAG, "OnPicpalDownloadComplete()--");
        }else if(aPicpalID == null || aSavedPath == null){
            Logger.e(TAG, "Either ID or SavedPath is null. Return");
            Logger.d(TAG, "OnPicpalDownloadComplete()--");
        }else{
            Logger.d(TAG, "image saved for ID " + aPicpalID + " at path " + aSavedPath);

            final View lView = getViewForPicpal(aPicpalID);
            if(lView == null){
                Logger.d(TAG, "lView is null. Return");
                Logger.d(TAG, "OnPicpalDownloadComplete()--");
                return;
            }

            // The picpal is looked up through solmeraPicpal.getMediaByMediaID, not through
            // mCollageImagesList.
            final solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
            if(lPicpal == null){
                Logger.e(TAG, "lPicpal is null. Return");
                Logger.d(TAG, "OnPicpalDownloadComplete()--");
                return;
            }

            Logger.d(TAG, "Updating image in adapter for new image");
            // The image reload is posted to the main looper because it changes a row view.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(mAdapter != null){
                        mAdapter.loadNewPicpalImage(lPicpal, lView, null);
                    }
                }
            });
            Logger.d(TAG, "OnPicpalDownloadComplete()--");

        }
    }

    @Override
    public void OnUserProfileDownloadComplete(String aError, String aUserID) {
        // A finished profile download only refreshes the suggested view holder. The error and user
        // id are not checked.
        updateSuggestedViewHolder();
    }

    @Override
    public void OnCameraTipsAvailable(View aView) {
        Logger.d(TAG, "OnCameraTipsAvailable()++");
        // The camera tip is shown at most once. The flag is kept in iConfig.
        if(iConfig.getBoolean(IS_GALLERY_CAMERA_TIPS_SHOWN, false)){
            Logger.w(TAG, "CameraTips already shown. Return");
            return;
        }

        Logger.d(TAG, "Showing camera tips");

        // A null view is logged but does not return. The posted runnable then finds nothing
        // pending and does nothing.
        if(aView == null){
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "OnCameraTipsAvailable()--");
        }

        iPendingCameraImage = aView;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The tip is not shown while the list is scrolling. In that case
                // iPendingCameraImage stays set and is not cleared here.
                if(iPendingCameraImage != null && !iIsScrolling){
                    checkAndShowPendingCameraTips(iPendingCameraImage);
                    iPendingCameraImage = null;
                }
            }
        });


        Logger.d(TAG, "OnCameraTipsAvailable()--");
    }

    /**
     * Queues a camera tooltip for aView and starts it if the timer is idle. The work is posted
     * again to the main looper, so it runs after the current layout pass.
     */
    private void checkAndShowPendingCameraTips(final View aView){
        final View lViewToShowTip = aView;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The tip is dropped if the target view is no longer visible.
                if (lViewToShowTip == null || lViewToShowTip.getVisibility() != View.VISIBLE) {
                    return;
                }

                // The tip duration comes from the "lTipsDuration" setting and defaults to 5.
                final int lDuration = iConfig.getInt("lTipsDuration", 5);
                Logger.d(TAG, "Showing tips for duration: " + lDuration);

                solmeraTipsInfo lTipsInfo = createNewTipsInfo(
                        lViewToShowTip, R.string.camera_tips_shutter_click_title, R.string.camera_tips_shutter_click_body);

                // The shown flag is committed before the tip is displayed. If showing fails, the
                // tip still counts as shown and is never retried.
                iConfig.edit().putBoolean(IS_GALLERY_CAMERA_TIPS_SHOWN, true).commit();
                iToolsTipsViewList.add(lTipsInfo);
                // The timer is created once and reused. Its completion callback removes the
                // finished tooltip and then shows the next queued tip, if any.
                if (iSolmeraTipsTimer == null) {
                    Logger.d(TAG, "iSolmeraTipsTimer is null. Creating new one");
                    iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(), iToolTipsRelativeLayout) {
                        @Override
                        public void onTipsShownCompleteForView(final ToolTipView aTipsView) {
                            Logger.d(TAG, "onTipsShownCompleteForView()++");

                            Logger.d(TAG, "aTipsView not null. Removing target view");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The tooltip is detached from its parent only if it is still
                                    // attached.
                                    if (aTipsView != null && (ViewGroup) aTipsView.getParent() != null) {
                                        ((ViewGroup) aTipsView.getParent()).removeView(aTipsView);
                                    }
                                }
                            });

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The next tip is taken from the queue only when the timer is
                                    // not already showing one.
                                    if (iToolsTipsViewList != null &&
                                            !iToolsTipsViewList.isEmpty()
                                            && !iSolmeraTipsTimer.isShowingTips()) {

                                        Logger.d(TAG, "tipsviewlist not null or empty. Showing next tips");
                                        try {
                                            iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0), 0, lDuration);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            iToolTipsRelativeLayout.setVisibility(View.GONE);
                                        }
                                        // The entry is removed even when showing it threw, so a
                                        // failing tip is not retried.
                                        iToolsTipsViewList.remove(0);
                                    }
                                }
                            });

                            Logger.d(TAG, "onTipsShownCompleteForView()--");
                        }
                    };
                }

                // The tip starts immediately only if it is the only queued entry and the timer is
                // idle. Otherwise the completion callback shows it in turn.
                if (iToolsTipsViewList.size() == 1 && !iSolmeraTipsTimer.isShowingTips()) {
                    Logger.d(TAG, "iSolmeraTipsTimer is not showing any tips. Showing invitation tips");
                    try {
                        iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0), 0, lDuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iToolTipsRelativeLayout.setVisibility(View.GONE);
                    }
                    iToolsTipsViewList.remove(0);
                }

            }
        });
    }

	
	@Override
	public void OnInviteFriendsShown(View aView) {
		Logger.d(TAG, "OnInviteFriendsShown()++");
		if(aView == null) {
			Logger.e(TAG, "aView is null. Return");
			Logger.d(TAG, "OnInviteFriendsShown()--");
			return;
		}
		
		int lDisplayCount = iConfig
				.getInt("lTipsDisplayCount", 0);
		int lDuration = iConfig
				.getInt("lTipsDuration", 5);					
		int lInterval = iConfig
				.getInt("lTipsInterval", 0);
		int lDisplayedCount = iConfig
				.getInt("InvitationDisplayedCount", 0);	
		long lLastTimeShown = iConfig.getLong("lastInvitationTipsShown", 0);
		// The stored time is in milliseconds from System.currentTimeMillis and is divided by 1000
		// to get seconds before the difference is computed.
		long lIntervalDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeShown / 1000);
		Logger.d(TAG, "lDisplayCount: " + lDisplayCount + " lDuration: " + lDuration + " lInterval: " + lInterval
				 + " lDisplayedCount:" + lDisplayedCount + " lIntervalDifference: " + lIntervalDifference);
		// A display count of 0 turns this tip off. The counter is raised only after this check, so
		// with lDisplayCount 3 the check passes at stored counts 0 through 3, allowing up to four
		// showings.
		if (lDisplayCount == 0 || lDisplayedCount > lDisplayCount) {
			Logger.d(TAG, "OnInviteFriendsShown()--");
			return;
		}
		// An interval of 0 also turns the tip off, even if the display count allows it.
		if(lInterval == 0) {
			Logger.d(TAG, "OnInviteFriendsShown()--");
			return;
		}
		
		// The empty branch means "go on": go on if the tip was never shown or the interval has
		// passed; otherwise stop.
		if((lLastTimeShown == 0) || (lIntervalDifference > lInterval)) {
		} else {
			Logger.d(TAG, "OnInviteFriendsShown()--");
			return;
		}
		
		// The count and timestamp are saved before the tip is built. An early return below still
		// uses up one showing.
		SharedPreferences.Editor lEditor = iConfig.edit();		
		lEditor.putInt("InvitationDisplayedCount", ++lDisplayedCount).commit();
		
		iConfig.edit().putLong("lastInvitationTipsShown",System.currentTimeMillis()).commit();
				
		// The timer is created once and reused by both tip paths. Whichever method creates it
		// fixes the completion callback, including the lDuration it captured, for every later
		// queued tip.
		if (iSolmeraTipsTimer == null) {
			Logger.d(TAG, "OnInviteFriendsShown: iTipsTimer is null. Creating new one");
			iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(), iToolTipsRelativeLayout) {
				@Override
				public void onTipsShownCompleteForView(final ToolTipView aTipsView) {
					Logger.d(GalleryActivityFragment.TAG, "onTipsShownCompleteForView()++");
										
					Logger.d(GalleryActivityFragment.TAG, "aTipsView not null. Removing target view");
					// Both runnables go to the same main looper, so they run in order. The
					// finished tooltip is detached before the next one is shown.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if(aTipsView!=null) {
								if((ViewGroup)aTipsView.getParent() != null) {
									((ViewGroup) aTipsView.getParent()).removeView(aTipsView);
								}
							}
						}
					});
					
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if((iToolsTipsViewList != null) && (!iToolsTipsViewList.isEmpty())) {
								Logger.d(GalleryActivityFragment.TAG, "GURUtipsviewlist not null or empty. Showing next tips");
								try {
									iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0),
											   0, lDuration);
								} catch(Exception e) {
									e.printStackTrace();
									iToolTipsRelativeLayout.setVisibility(View.GONE);
								}
								// The head is removed even when showing it threw, so a failing tip
								// is skipped instead of retried.
								iToolsTipsViewList.remove(0);
							}
						}
					});
					
					Logger.d(GalleryActivityFragment.TAG, "onTipsShownCompleteForView()--");
				}
			};
		}		
		final solmeraTipsInfo lTipsInfo = createNewTipsInfo(aView, R.string.gallery_tips_invite_friend_title, 
				R.string.gallery_tips_invite_friend_body);
		if(lTipsInfo == null) {
			return;
		}
		// While another tip is showing, this invitation tip is dropped rather than queued.
		if (!iSolmeraTipsTimer.isShowingTips()) {
			Logger.d(TAG, "Showing invitation card tips");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					// showTipForView takes the head of the list, which may be an earlier queued
					// tip rather than the one just added.
					iToolsTipsViewList.add(lTipsInfo);			
					Logger.d(TAG, "iSolmeraTipsTimer is not showing any tips. " +
								"Showing invitation tips");
					try {
						iSolmeraTipsTimer.showTipForView(iToolsTipsViewList .get(0),
																	   0, lDuration);
					} catch(Exception e) {
						e.printStackTrace();
						iToolTipsRelativeLayout.setVisibility(View.GONE);
					}
					iToolsTipsViewList.remove(0);					
				}
			});			
		}	
		Logger.d(TAG, "OnInviteFriendsShown()--");
	}
	
	@Override
	public void OnConvoImageAvailable(View aView) {
		Logger.d(TAG, "OnConvoImageAvailable()++");
		Logger.d(TAG, "OnConvoImageAvailable: Showing camera tips");
		if(aView == null) {
			Logger.e(TAG, "OnConvoImageAvailable: aView is null. Return");
			Logger.d(TAG, "OnConvoImageAvailable: OnCameraTipsAvailable()--");
			return;
		}
		// Only the latest view is kept. If the list is scrolling when the post runs, the view
		// stays stored and nothing is shown now.
		iConvoImage = aView;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if((iConvoImage != null) && (!iIsScrolling)) {
					checkAndShowConvoTips(iConvoImage);
					// Cleared after one attempt, so a view is tried at most once from this path.
					iConvoImage = null;
				}
			}
		});		
		Logger.d(TAG, "OnCameraTipsAvailable()--");
	}

	/**
	 * Posts again, so the checks run one more main-loop turn later, after layout changes from the
	 * caller have settled.
	 */
	private void checkAndShowConvoTips(final View aConvoView) {
		final View aViewToShowTip = aConvoView;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if((aViewToShowTip == null) || (aViewToShowTip.getVisibility() != View.VISIBLE)) {
					return;
				}
				
				if(!isViewInsideScreen(aViewToShowTip)) {
					Logger.e(TAG, "OnConvoImageAvailable: view is not in visible rect");
					return;
				}
				// Unlike the invitation tip, whose display count defaults to 0 (off), convo tips
				// default to 6 showings at least 120 units apart.
				final int lDisplayCount = iConfig.getInt("lConvoTipsDisplayCount", 6);
				final int lDuration = iConfig.getInt("lTipsDuration", 5);
				final int lInterval = iConfig.getInt("lConvoTipsInterval", 120);
				long lLastTimeShown = iConfig.getLong("lastConvoTipsShown", 0);

				int lDisplayedCount = iConfig.getInt("ConvoTipsDisplayedCount", 0);
				long lIntervalDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeShown / 1000);
				Logger.d(TAG, "OnConvoImageAvailable: lDisplayCount: " + lDisplayCount + " lDuration: " + lDuration + 
										" lInterval: " + lInterval + " lLastTimeShown: " + lLastTimeShown + 
										" lDisplayedCount: " + lDisplayedCount);
				if (lDisplayCount == 0 || lDisplayedCount > lDisplayCount) {
					return;
				}

				if(lInterval == 0) {
					return;
				}
				
				if((lLastTimeShown == 0) || (lIntervalDifference > lInterval)) {
				} else {
					return;
				}

				// Count and timestamp go into one edit and one commit.
				SharedPreferences.Editor lEditor = iConfig.edit();
				lEditor.putLong("lastConvoTipsShown",System.currentTimeMillis());
				lEditor.putInt("ConvoTipsDisplayedCount", ++lDisplayedCount);
				lEditor.commit();

				Logger.d(TAG, "Showing tips for duration: " + lDuration);
				
				final solmeraTipsInfo lTipsInfo = createNewTipsInfo(aViewToShowTip, R.string.gallery_tips_convo_image_title, 
												R.string.gallery_tips_convo_image_body);
				// Convo tips are always appended. If a tip is already showing, this one waits for
				// the completion callback.
				iToolsTipsViewList.add(lTipsInfo);

				if (iSolmeraTipsTimer == null) {
					Logger.d(TAG, "OnConvoImageAvailable: iSolmeraTipsTimer is null. Creating new one");
					iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(), iToolTipsRelativeLayout) {
						@Override
						public void onTipsShownCompleteForView(final ToolTipView aTipsView) {
							Logger.d(GalleryActivityFragment.TAG, "OnConvoImageAvailable: onTipsShownCompleteForView()++");
							Logger.d(GalleryActivityFragment.TAG, "OnConvoImageAvailable: aTipsView not null. Removing target view");
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									if(aTipsView!=null) {
										if((ViewGroup)aTipsView.getParent() != null) {
											((ViewGroup) aTipsView.getParent()).removeView(aTipsView);
										}
									}
								}
							});
							
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									// This callback also checks that no tip is showing before
									// taking the next one. The invitation callback does not check
									// this.
									if((iToolsTipsViewList != null) && (!iToolsTipsViewList.isEmpty()) && (!iSolmeraTipsTimer.isShowingTips())) {
										Logger.d(GalleryActivityFragment.TAG, "OnConvoImageAvailable: tipsviewlist not null or empty. Showing next tips");
										try {
											iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0),0, lDuration);
										} catch(Exception e) {
											e.printStackTrace();
											iToolTipsRelativeLayout.setVisibility(View.GONE);
										}
										iToolsTipsViewList.remove(0);
									}
								}
							});
							
							Logger.d(GalleryActivityFragment.TAG, "onTipsShownCompleteForView()--");
						}
					};
				}
				if (!iSolmeraTipsTimer.isShowingTips()) {
					Logger.d(TAG, "OnConvoImageAvailable: iSolmeraTipsTimer is not showing any tips. " +
								"Showing invitation tips");
					try {
						iSolmeraTipsTimer.showTipForView(iToolsTipsViewList .get(0), 0, lDuration);
					} catch(Exception e) {
						e.printStackTrace();
						iToolTipsRelativeLayout.setVisibility(View.GONE);
					}
					iToolsTipsViewList.remove(0);
				}
			}
		});
	}
	
	@Override
	public void OnAllPicpalsDeleted() {
		// Posted to the main looper so the visibility change runs on the UI thread, whatever
		// thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				iOnEmptyLayoutWithContactsLayout.setVisibility(View.VISIBLE);
				
			}
		});
	}
	
	@Override
	public void OnFirstPicpalAdded() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				iOnEmptyLayoutWithContactsLayout.setVisibility(View.INVISIBLE);				
			}
		});		
	}
	
	@Override
	public void OnCameraEmbeddedCardVisible(View aView, boolean aIsOfStartPicpal) {
		Logger.d(TAG, "OnCameraEmbeddedCardVisible()++");
		// Returns when the tag is a plain ViewHolder. Only other tag types, such as
		// StartPicpalViewHolder, go on.
		if((aView == null) || (aView.getTag() == null) || (aView.getTag() instanceof GalleryImageAdapter.ViewHolder == true)) {
			Logger.e(TAG, "aView or getTag is null");
			Logger.d(TAG, "OnCameraEmbeddedCardVisible()--");
			return;
		}
		Logger.d(TAG, "aIsOfStartPicpal: " + aIsOfStartPicpal);
		if(aIsOfStartPicpal) {
			GalleryImageAdapter.StartPicpalViewHolder sph = null;
			try {
				// A tag of another type makes this cast throw, and the catch below handles it.
				sph = (GalleryImageAdapter.StartPicpalViewHolder) aView.getTag();	
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						if (mAdapter != null) {
						}
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	@Override
	public void onMoveToTopCalled() {
		Logger.d(TAG, "onMoveToTopCalled()++");
		Logger.d(TAG, "onMoveToTopCalled()--");
	}
	
	
	@Override
	public void OnPreviewComplete(String aError, ResizableCameraPreview aPreview) {}
	
	@Override
	public void onPreviewFrameAvailable(byte[] aData) {
		Logger.d(TAG, "onPreviewFrameAvailable()++");
		Logger.d(TAG, "iFrameCount: " + iFrameCount);
		iFrameCount++;
		// Acts on every 20th frame: frames 1 to 19 only count, and frame 20 resets the counter and
		// checks the pending flag.
		if(iFrameCount >= 20) {
			iFrameCount = 0;
			Logger.d(TAG, "onPreviewFrameAvailable: iHasSmoothScrollStarted: " + iHasSmoothScrollStarted);
			
			if(iShouldStartCameraActivity) {
				// The flag is cleared before the call, so one request starts the camera activity
				// at most once.
				iShouldStartCameraActivity = false;
				checkAndStartCameraActivity();
			}
			Logger.d(TAG, "onPreviewFrameAvailable()--");
		}
	}
	
	public Response.Listener<String> createMyReqSuccessListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		};
	}

	/**
	 * On a failed request, any progress dialog is dismissed and the share-failed toast is shown.
	 */
	public Response.ErrorListener createMyReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.d(TAG, error.toString());
				Logger.d(TAG, "Response with Error");
				showFailShareToast();
			}
		};
	}

	/**
	 * Each toast helper first dismisses a showing progress dialog so the result is not hidden
	 * behind it.
	 */
	private void showSuccessShareToast() {
		if (iProgress != null && iProgress.isShowing()) {
			Logger.d(TAG, "iProgress is showing. Dismissing");
			iProgress.dismiss();
		}
		Toast.makeText(getActivity(), R.string.wall_share_success, Toast.LENGTH_SHORT).show();
	}
	
	private void showFailUnShareToast() {
		if (iProgress != null && iProgress.isShowing()) {
			Logger.d(TAG, "iProgress is showing. Dismissing");
			iProgress.dismiss();
		}
		Toast.makeText(getActivity(), R.string.wall_unshare_failed, Toast.LENGTH_SHORT).show();
	}

	private void showSuccessUnShareToast() {
		if (iProgress != null && iProgress.isShowing()) {
			Logger.d(TAG, "iProgress is showing. Dismissing");
			iProgress.dismiss();
		}
		Toast.makeText(getActivity(), R.string.wall_unshare_success, Toast.LENGTH_SHORT).show();
	}
	
	private void showFailShareToast() {
		if (iProgress != null && iProgress.isShowing()) {
			Logger.d(TAG, "iProgress is showing. Dismissing");
			iProgress.dismiss();
		}
		Toast.makeText(getActivity(), R.string.wall_share_failed, Toast.LENGTH_SHORT).show();
	}	

	/**
	 * Each call builds a new dialog and replaces the field. The dialog is not cancelable, so only
	 * the OK button closes it.
	 */
	private void showHuddleError() {
		mIncompletePicpalDialog = new Dialog(getActivity());
		mIncompletePicpalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mIncompletePicpalDialog.setContentView(R.layout.huddle_error_dialog);
		mIncompletePicpalDialog.setCancelable(false);

		TextView aText = (TextView) mIncompletePicpalDialog.findViewById(R.id.huddle_error_message);
		aText.setText(R.string.picpal_not_processed);

		TextView aOkButton = (TextView) mIncompletePicpalDialog.findViewById(R.id.huddle_error_ok);
		aOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIncompletePicpalDialog.cancel();
			}
		});
		// Transparent window background so only the layout's own drawing shows.
		mIncompletePicpalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mIncompletePicpalDialog.show();
	}
	
	private void showDeleteError() {
		mPicpalDeleteFailDialog = new Dialog(getActivity());
		mPicpalDeleteFailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPicpalDeleteFailDialog.setContentView(R.layout.huddle_error_dialog);
		mPicpalDeleteFailDialog.setCancelable(false);

		TextView aText = (TextView) mPicpalDeleteFailDialog.findViewById(R.id.huddle_error_message);
		aText.setText(R.string.cannot_delete);

		TextView aOkButton = (TextView) mPicpalDeleteFailDialog.findViewById(R.id.huddle_error_ok);
		aOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPicpalDeleteFailDialog.cancel();
			}
		});
		mPicpalDeleteFailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mPicpalDeleteFailDialog.show();
	}

    /**
     * Cancels an existing shared picpal in the server and removes it from the database
     *
     * @param aPicpalID ID of the picpal to be removed
     */
    private void unshareImage(final String aPicpalID, final String aShareType) {

        // The dialog is shown before any check, so every early return below has to dismiss it, or
        // it stays on screen.
        iProgress = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.unshare), true);
        Logger.d(TAG, "unshareImage called");

        if (aPicpalID == null) {
            Logger.e(TAG, "aShareID is null. Return");
            iProgress.dismiss();
            return;
        }
        Logger.d(TAG, "getting picpal of clicked Image ");

        if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            iProgress.dismiss();
            return;
        }

        // The adapter resolves the ID to its picpal; an ID the adapter does not hold yields null
        // and ends the unshare with no request sent.
        final solmeraPicpal lClickedImagePicpal = mAdapter.getPicpal(aPicpalID);

        if (lClickedImagePicpal == null) {
            Logger.d(TAG, "Couldn't find picpal for ID " + aPicpalID);
            iProgress.dismiss();
            return;
        }

        // Each missing profile value is read as null, and string concatenation then puts the text
        // "null" into the request URL.
        String lAccessToken = mProfile.getString("AccessToken", null);
        String lRefreshToken = mProfile.getString("RefreshToken", null);
        String lUserID = mProfile.getString("PhoneNumber", null);
        Logger.d(TAG, "unsharing image with ID " + lClickedImagePicpal.getiShareID());

        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(getActivity());
        RequestQueue lQueue = volley.getRequestQueue();

        // The unshare call is a GET, and the user, tokens, share type and share ID all go in the
        // query string.
        StringRequest myReq = new StringRequest(Request.Method.GET, FeedConfig.getCollageImageWallUnshareUrl()
                + "user_id=" + lUserID + "&&access_token="
                + lAccessToken + "&&refresh_token=" + lRefreshToken + "&&"
                + HuddleJSONInfo.KEY_WALL_ITEM_SHARE_TYPE + "=" + aShareType + "&&"
                + HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID + "=" + lClickedImagePicpal.getiShareID(),
                new Response.Listener<String>() {
                    // Volley delivers responses on the main thread, so the dialog and the list can
                    // be touched here directly.
                    @Override
                    public void onResponse(String response) {
                        Logger.d(TAG, response.toString());
                        // Checked again because the dialog may already be gone by the time the
                        // response arrives.
                        if (iProgress != null && iProgress.isShowing()) {
                            Logger.d(TAG, "Dismissing iProgress");
                            iProgress.dismiss();
                        }
                        Logger.d(TAG, "updating Database of picpal");
                        final String lUnshareID = lClickedImagePicpal.getiShareID();
                        lClickedImagePicpal.setiIsShared(false);
                        lClickedImagePicpal.setiShareID(aPicpalID);
                        lClickedImagePicpal.save();
                        Logger.d(TAG, "Deleting file");
                        // The shared-wall record is looked up here, before deleteWallByPicpalID
                        // removes it below, so its image path can still be read.
                        solmeraSharedPicpal lUnsharePicpal = solmeraSharedPicpal.getWallByShareID(lUnshareID);
                        if (lUnsharePicpal != null) {
                            Logger.d(TAG, "Getting imagepath from lUnsharePicpal");
                            String lImagePath = lUnsharePicpal.getiSharedImagePath();

                            if (lImagePath != null && !lImagePath.isEmpty()) {
                                Logger.d(TAG, "Deleting image at path " + lImagePath);
                                deleteFile(lImagePath);
                            }
                        }

                        // The adapter row is refreshed before the wall record is deleted.
                        updatePicpal(lClickedImagePicpal.getmID(), null);
                        Logger.d(TAG, "Deleting from database");
                        solmeraSharedPicpal.deleteWallByPicpalID(lClickedImagePicpal.getiShareID());
                    }

                }, new Response.ErrorListener() {

            // On failure no local state is changed; the user only sees a toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, "Response with Error");
                if (iProgress != null && iProgress.isShowing()) {
                    Logger.d(TAG, "Dismissing iProgress");
                    iProgress.dismiss();
                }
                Toast.makeText(getActivity(), R.string.wall_unshare_failed, Toast.LENGTH_SHORT).show();
            }
        });

        Logger.d(TAG, "Adding unshare request to queue");

        lQueue.add(myReq);
    }

    /**
     * Deletes shared file from the location
     *
     * @param aMediaID Path of the file to be deleted
     */
    private void deleteFile(String aMediaID) {

        Logger.d(TAG, "deleteFile called");
        // A null path is ignored, and so is a path with no file behind it.
        if (aMediaID == null) {
            Logger.d(TAG, "aMediaID is null. Returning");
            return;
        }

        Logger.d(TAG, "Deleting with aMediaID " + aMediaID);
        File lUnsharedPicpalFile = new File(aMediaID);
        if (lUnsharedPicpalFile.exists()) {
            Logger.d(TAG, "File exists. Deleting");
            lUnsharedPicpalFile.delete();
        }
    }

    /**
     * After a like or unlike the server refused: the picpal's liked state is set back and saved,
     * and its row redrawn if on screen.
     */
    private void restoreLike(final String aShareID, final solmeraPicpal aPicpal, final boolean aIsLiked) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                View lClickedLikeView = getViewForPicpal(aShareID);
                aPicpal.setiIsLiked(aIsLiked);
                aPicpal.save();
                if (lClickedLikeView != null) {
                    mAdapter.handleLike(lClickedLikeView, aPicpal, aIsLiked);
                }
                aPicpal.setiIsLikeUpdateInProgress(false);
            }
        });
    }

    /**
     * Toggles the like state of one picpal: a liked picpal gets unliked, any other gets liked.
     */
    private void handleLike(final String aShareID) {
        final solmeraPicpal lLikedPicpal = mAdapter.getPicpal(aShareID);
        // The in-progress flag is set and pushed to the adapter before the request is sent; the
        // response branches below clear it.
        lLikedPicpal.setiIsLikeUpdateInProgress(true);

        mAdapter.updatePicpal(lLikedPicpal);

        if (iPicpalEngine != null) {
            // This is null when the row is scrolled off screen; then only the data is updated, not
            // the view.
            final View lClickedLikeView = getViewForPicpal(aShareID);

            Logger.d(TAG, "lLiked: " + lLikedPicpal.iIsLiked());

            if (!lLikedPicpal.iIsLiked()) {
                Logger.d(TAG, "Liking pic");
                if (lClickedLikeView != null) {
                    Logger.e(TAG, "lLikedView is not null");
                    // The heart is flipped at once, before the server answers.
                    mAdapter.handleLike(lClickedLikeView, lLikedPicpal, true);
                }

                iPicpalEngine.likePicpal(aShareID, new solmeraPicpalEngineCallbacks.onPicpalLikeListener() {
                    @Override
                    public void onResponse(String aError, long aTimeStamp, int aLikeCount, int aCommentCount) {
                        if (aError != null) {
                            Logger.d(TAG, "Error response is not null");
                            restoreLike(aShareID, lLikedPicpal, false);
                        } else {
                            // Seconds, not milliseconds: 12_345_678 ms becomes 12_345 s. The same
                            // value serves as both like time and last-update time.
                            long l = (System.currentTimeMillis()) / 1000;
                            Logger.d("LikesTest:" + TAG, "Likes " + aLikeCount);
                            Logger.d(TAG, "success for liked at time stamp " + l);
                            // The stored like time is what unlikePicpal is given later, when this
                            // picpal is unliked.
                            lLikedPicpal.setiLikedTimeStamp(l);
                            lLikedPicpal.setiLikesCount(aLikeCount);
                            lLikedPicpal.setiCommentCount(aCommentCount);
                            lLikedPicpal.setiLastUpdated(l);
                            lLikedPicpal.setiIsLiked(true);

                            lLikedPicpal.save();

                            // update view after like service correct response

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    // The view is looked up again here because the row may have
                                    // scrolled or been recycled since the request started.
                                    View lClickedLikeView = getViewForPicpal(aShareID);
                                    if (lClickedLikeView != null) {
                                        Logger.e(TAG, "lLikedView is not null");
                                        mAdapter.handleLike(lClickedLikeView, lLikedPicpal, lLikedPicpal.isiIsLiked());
                                    }
                                }
                            });

                            //update likes and comment count after like service

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    View lVisibleView = getViewForPicpal(aShareID);
                                    Logger.d("LikesCountTest: " + TAG, "Updating likes and comments 4");
                                    mAdapter.updateLikeAndCommentCount(aShareID, lVisibleView);
                                    lLikedPicpal.setiIsLikeUpdateInProgress(false);
                                }
                            });

                        }
                    }
                });
            } else {
                if (lClickedLikeView != null) {
                    mAdapter.handleLike(lClickedLikeView, lLikedPicpal, false);
                }

                // The like time saved at like time is sent back to the server with the unlike.
                iPicpalEngine.unlikePicpal(aShareID, lLikedPicpal.getiLikedTimeStamp(), new solmeraPicpalEngineCallbacks.OnPicpalUnLikedListener() {
                    @Override
                    public void onResponse(String aError, int aLikeCount, int aCommentCount) {
                        if (aError != null) {
                            Logger.d(TAG, "Error response is null" + aError);
                            restoreLike(aShareID, lLikedPicpal, true);
                        } else {
                            Logger.d("LikesTest:" + TAG, "Likes " + aLikeCount);
                            lLikedPicpal.setiLastUpdated((System.currentTimeMillis()) / 1000);
                            lLikedPicpal.setiLikesCount(aLikeCount);
                            lLikedPicpal.setiCommentCount(aCommentCount);
                            lLikedPicpal.setiIsLiked(false);

                            lLikedPicpal.save();

                            // Updating view in adapter after response from unlike service

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    View lClickedLikeView = getViewForPicpal(aShareID);
                                    if (lClickedLikeView != null) {
                                        Logger.e(TAG, "lLikedView is null");
                                        mAdapter.handleLike(lClickedLikeView, lLikedPicpal, lLikedPicpal.isiIsLiked());
                                    }
                                }
                            });


                            // update likes and comment count after unlike service

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    View lVisibleView = getViewForPicpal(aShareID);
                                    Logger.d("LikesCountTest: " + TAG, "Updating likes and comments 3");
                                    mAdapter.updateLikeAndCommentCount(aShareID, lVisibleView);
                                    lLikedPicpal.setiIsLikeUpdateInProgress(false);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * The cast throws ClassCastException when the fragment is hosted by any activity other than
     * HomeScreenActivity.
     */
    private void handleBellcount() {

        HomeScreenActivity lParent = (HomeScreenActivity) (getActivity());
        lParent.updateNotificationCount();

    }

    /**
     * Asks the adapter to refresh the given picpal
     *
     * @param aPicpalID collageID or shareID of the updated picpal
     */
    private void updateGalleryContent(String aPicpalID) {

        Logger.d(TAG, "updateGalleryContent() ++");

        // A null ID does nothing, and so does a missing adapter.
        if (aPicpalID != null) {
            if (mAdapter != null) {
                mAdapter.enquirePicpal(aPicpalID);
            }

            Logger.d(TAG, "updateGalleryContent() --");
        }
    }

    /**
     * Returns the on-screen row whose holder carries this collage ID, or null when that row is not
     * visible.
     */
    View getViewForPicpal(String aPicpalID) {
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        // getChildAt counts from the first visible row, not from the adapter start. With visible
        // positions 5 to 8 the children are 0 to 3, so the bound is lEnd - lStart inclusive.
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            Logger.d(TAG, "Getting child for list at position: " + lCount);
            View child = mGalleryView.getChildAt(lCount);

            if (child == null) {
                Logger.d(TAG, "child at position is null");
            } else {
                // Contact and start-card rows hold other holder types; they are skipped so that
                // the ViewHolder cast below cannot fail on them.
                if (child.getTag() instanceof GalleryImageAdapter.ContactViewHolder || child.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder) {
                    Logger.d(TAG, "getTag() is an instance of contactviewholder");
                } else {
                    GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) child.getTag();

                    if (lHolder != null) {
                        if (lHolder.iCollageID != null && lHolder.iCollageID.equals(aPicpalID)) {
                            Logger.d(TAG, "lHolder for ID " + aPicpalID + " found returning");
                            return child;
                        }
                    }
                }
            }
        }

        Logger.d(TAG, "couldn't find holder for id " + aPicpalID + " Returning null");
        return null;
    }

    /**
     * Returns the start card only while it is on screen; there is at most one, so the first match
     * is returned.
     */
    private View getViewForStartPicpal() {
        Logger.d(TAG, "getViewForStartPicpal()++");
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            Logger.d(TAG, "getViewForStartPicpal: Getting child for list at position: " + lCount);
            View child = mGalleryView.getChildAt(lCount);

            if (child == null) {
                Logger.d(TAG, "getViewForStartPicpal: child at position is null");
            } else {
                if (child.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder) {
                    Logger.d(TAG, "getViewForStartPicpal: getTag() is an instance of StartPicpalViewHolder");
                    return child;
                }
            }
        }

        Logger.e(TAG, "Failed to get start picpal view card");
        return null;
    }

    /**
     * This is false when the start card is off screen, when its camera button is missing, or when
     * the button lies outside the screen.
     */
    private boolean isStartPicpalCardCameraVisible() {
        Logger.d(TAG, "isStartPicpalCardCameraVisible()++");
        boolean lReturnValue = false;

        View lView = getViewForStartPicpal();
        if (lView != null && lView.getTag() != null) {
            // This cast is safe because getViewForStartPicpal only returns views tagged with
            // StartPicpalViewHolder.
            GalleryImageAdapter.StartPicpalViewHolder lHolder = (GalleryImageAdapter.StartPicpalViewHolder) lView.getTag();

            ImageView lCameraView = lHolder.iStartCardCameraButton;

            if (lCameraView == null) {
                Logger.e(TAG, "lCameraView is null");
                Logger.d(TAG, "isStartPicpalCardCameraVisible()++");

                return lReturnValue;
            }

            lReturnValue = isViewInsideScreen(lCameraView);
        } else {
            Logger.e(TAG, "lView is null");
            Logger.d(TAG, "isStartPicpalCardCameraVisible()++");
        }

        return lReturnValue;
    }

    private void updateTimeStampsOfVisibleViews() {
        Logger.d(TAG, "updateTimeStampsOfVisibleViews()++");
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        // Only attached children are touched, and null children are skipped rather than ending the
        // loop.
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            View lView = mGalleryView.getChildAt(lCount);

            if (lView == null) {
                Logger.d(TAG, "child at position is null");
                continue;
            }

            mAdapter.updateTimeStamp(lView);
        }

        Logger.d(TAG, "updateTimeStampsOfVisibleViews()--");
    }

    /**
     * Returns the attached rows in display order; the list is empty when none are attached.
     */
    private ArrayList<View> getAllVisibleView() {
        Logger.d(TAG, "getAllVisibleView()++");
        ArrayList<View> lVisibleViewsList = new ArrayList<View>();
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        for (int lCount = 0; lCount <= (lEnd - lStart); lCount++) {
            View lView = mGalleryView.getChildAt(lCount);

            if (lView == null) {
                Logger.d(TAG, "child at position is null");
                continue;
            }

            lVisibleViewsList.add(lView);
        }

        Logger.d(TAG, "getAllVisibleView()--");
        return lVisibleViewsList;
    }

    private void updateVisiblePicpals(boolean aShouldUpdateImage) {
        Logger.d(TAG, "updateTimeStampsOfVisibleViews()++");
        Logger.d(TAG, "aShouldUpdateImage: " + aShouldUpdateImage);
        //traversing through each view and updating likes and comment count
        int lStart = mGalleryView.getFirstVisiblePosition();
        int lEnd = mGalleryView.getLastVisiblePosition();

        Logger.d(TAG, "lStart: " + lStart + " lEnd: " + lEnd);
        int lSize = lEnd - lStart;
        for (int lCount = 0; lCount <= lSize; lCount++) {
            View lView = mGalleryView.getChildAt(lCount);

            if (lView == null) {
                Logger.d(TAG, "child at position is null");
                continue;
            }

            mAdapter.updateTimeStamp(lView);
            // aShouldUpdateImage is passed on as it is; the adapter decides what the image refresh
            // involves.
            mAdapter.updateVisibleView(lView, aShouldUpdateImage);
            // Only picpal rows carry a collage ID, so the counts are refreshed just for
            // ViewHolder-tagged rows.
            if (lView.getTag() != null && lView.getTag() instanceof GalleryImageAdapter.ViewHolder) {
                Logger.d("LikesCountTest: " + TAG, "Updating likes and comments 2");
                mAdapter.updateLikeAndCommentCount(((GalleryImageAdapter.ViewHolder) lView.getTag()).iCollageID, lView);
            }
        }

        Logger.d(TAG, "updateTimeStampsOfVisibleViews()--");
    }

    /**
     * Clears the download-in-progress flag on every picpal in the list; a null or empty list does
     * nothing.
     */
    private void disableDownload() {
        Logger.d(TAG, "disableDownload()++");
        if (mCollageImagesList == null || mCollageImagesList.isEmpty()) {
            Logger.d(TAG, "disableDownload()--");
            return;
        }

        for (solmeraPicpal picpal : mCollageImagesList) {
            picpal.setDownloadInProgress(false);
        }

        Logger.d(TAG, "disableDownload()--");
    }

    private void HideKeyBoard() {
        Logger.d(TAG, "HideKeyBoard called");
        // Any exception here is logged and swallowed, so hiding the keyboard never breaks the
        // caller.
        try {
            // This changes the window's soft input mode to hidden with adjust-resize for as long
            // as the activity lives, not just for this one call.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (getActivity() == null) {
                Logger.e(TAG, "getActivity is null");
                return;
            }

            if (getActivity().getWindow() == null) {
                Logger.e(TAG, "getWindow is null. Return");
                return;
            }

            if (getActivity().getWindow().getDecorView() == null) {
                Logger.e(TAG, "getDecorView is null");
                return;
            }

            // The window token is null until the decor view is attached, and
            // hideSoftInputFromWindow needs a valid token.
            IBinder lBinder = getActivity().getWindow().getDecorView().getWindowToken();
            if (lManager != null && lBinder != null) {
                Logger.d(TAG, "lManager is not ");
                lManager.hideSoftInputFromWindow(lBinder, 0);
            }

        } catch (Exception e) {
            Logger.e(TAG, "Exception in hidekeyboard()");
            e.printStackTrace();
        }
    }

    private void hideKeyboardImplicit() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // This toggles the soft keyboard rather than forcing it hidden, so the result depends on
        // whether it is showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    // Opens the camera screen, optionally for the given huddle
    private void startCameraActivity(IndividualHuddleEngine.IntentType aIntentType, String aPicpalID) {
        // Starts CameraActivity with the given intent type, plus a huddle ID when one is passed.
        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
        String huddleID = aPicpalID;
        // The HuddleID extra is only set when an ID is given, so the receiver must cope with it
        // being absent.
        if (huddleID != null) {
            cameraIntent.putExtra("HuddleID", huddleID);
        }
        cameraIntent.putExtra("IntentType", aIntentType);
        startActivity(cameraIntent);

    }


	
	/**
	 * Deletes a picpal on the server behind a blocking progress dialog, then removes it locally.
	 * Both the id and the message must be non-null, but an empty id is not rejected here.
	 */
	private void deleteOrHidePicpal(final String aPicpalID,String aMessage)
	{
		Logger.d(TAG, "deleteOrHidePicpal()++");

		if(aPicpalID != null && aMessage != null)
		{
			final ProgressDialog lProgress = ProgressDialog.show(getActivity(),"", aMessage, true);
			iPicpalEngine.deletePicpalFromServer(aPicpalID, new solmeraPicpalEngineCallbacks.OnPicpalDeleteFromServerListener() {

				@Override
				public void onPicpalDeletedFromServer(String aError, final boolean aIsFileDeleted) {

					Logger.d(TAG, "onPicpalDeletedFromServer() ++");
					
					// The dialog is dismissed in every outcome, before the error and success
					// branches run.
					new Handler(Looper.getMainLooper()).post(new Runnable() 
					{
						@Override
						public void run()
						{
							// dismiss can throw IllegalArgumentException if the dialog's window is
							// no longer attached, for example after the activity has gone. Any
							// failure here is ignored so the rest of the callback still runs.
							try
							{
								lProgress.dismiss();
							}
							catch(IllegalArgumentException lArgException)
							{
								
							}
							catch(Exception aException)
							{
								
							}
						}
					});

					if(aError != null)
					{
						new Handler(Looper.getMainLooper()).post(new Runnable() 
						{
							@Override
							public void run()
							{
								Toast.makeText(getActivity(),R.string.cannot_delete, Toast.LENGTH_SHORT).show();
							}
						});
						
						Logger.d(TAG, "onPicpalDeletedFromServer() --");
					}
					else
					{
						Logger.d(TAG, "aIsFileDeleted: "+aIsFileDeleted);

						// No error but no file deleted still counts as a failure for the user, so
						// the same toast is shown.
						if(aIsFileDeleted)
						{
								new Handler(Looper.getMainLooper()).post(new Runnable() 
								{
									
									@Override
									public void run()
									{
										Logger.d(TAG, "searching for picpal to delete ");

										// The picpal is looked up before any removal, because
										// deleteHuddle below takes it out of the adapter.
										solmeraPicpal lDeletePicpal = mAdapter.getPicpal(aPicpalID);

										// If the service or huddle engine cannot be found, the
										// method stops with a toast. The server copy is already
										// gone, but the notification, the list entry and the local
										// data are left as they were.
										if(iService == null)
										{
											iService = ((HomeScreenActivity)getActivity()).mService;

											if(iService == null)
											{
												new Handler(Looper.getMainLooper()).post(new Runnable() 
												{
													@Override
													public void run()
													{
														Toast.makeText(getActivity(),R.string.cannot_delete, Toast.LENGTH_SHORT).show();
													}
												});
												
												return;
											}
										}

										if(iHuddleEngine == null)
										{
											iHuddleEngine = iService.getHuddleEngine();

											if(iHuddleEngine == null)
											{
												new Handler(Looper.getMainLooper()).post(new Runnable() 
												{
													@Override
													public void run()
													{
														Toast.makeText(getActivity(),R.string.cannot_delete, Toast.LENGTH_SHORT).show();
													}
												});

												return;
											}
										}

										iService.removeNotification(aPicpalID);

										if(lDeletePicpal != null)
										{
											Logger.d(TAG, "Getting Huddle ID ");
											// Local removal uses the id from the adapter entry,
											// not aPicpalID. Nothing is removed locally when the
											// entry is missing or its id is null.
											String lHuddleID = lDeletePicpal.getmID();

											if(lHuddleID != null)
											{

												// Order matters: broadcast the reject, drop the item
												// from the adapter, delete local data and remove the
												// map entry. Only then close the detail view and
												// refresh the camera icon, so both reflect the
												// shortened list.
												solmeraBroadcastUtils.broadcastRejectHuddle(getActivity(), lHuddleID);

												Logger.d(TAG, "lHuddleID to delete is "+lHuddleID+". Deleting from list");

												mAdapter.deleteHuddle(lHuddleID);

												iPicpalEngine.deletePicpal(getActivity(), lHuddleID);

												iHuddleEngine.removeHuddleFromMap(lHuddleID);

												new Handler(Looper.getMainLooper()).post(new Runnable() 
												{
													
													@Override
													public void run() 
													{
														((HomeScreenActivity)getActivity()).removePicpalDetailView();
														
													}
												});
												
												new Handler(Looper.getMainLooper()).post(new Runnable() 
												{
													@Override
													public void run() 
													{
														showHideCameraIcon();
														
													}
												});


											}
										}
									}
								});
						}
						else
						{
							new Handler(Looper.getMainLooper()).post(new Runnable() 
							{
								@Override
								public void run()
								{
									Toast.makeText(getActivity(),R.string.cannot_delete, Toast.LENGTH_SHORT).show();
								}
							});

						}

						Logger.d(TAG, "onPicpalDeletedFromServer() --");
					}

				}
			});

			Logger.d(TAG, "deleteOrHidePicpal()--");
		}
		else
		{
			Logger.d(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "deleteOrHidePicpal()--");
		}
	}

	/**
	 * This method is responsible for calling deletion of picpal from server
	 */
	private void deleteFromServer(final String aPicpalID)
	{
		Logger.d(TAG, "deleteFromServer()++");

		if(aPicpalID != null && !aPicpalID.isEmpty())
		{
			iPicpalEngine.deletePicpalFromServer(aPicpalID, new solmeraPicpalEngineCallbacks.OnPicpalDeleteFromServerListener() {

				@Override
				public void onPicpalDeletedFromServer(String aError, final boolean aIsFileDeleted) {

					Logger.d(TAG, "onPicpalDeletedFromServer() ++");

					if(aError != null)
					{
						Logger.d(TAG, "onPicpalDeletedFromServer() --");
					}
					else
					{
						Logger.d(TAG, "aIsFileDeleted: "+aIsFileDeleted);

						if(aIsFileDeleted)
						{

							new Handler(Looper.getMainLooper()).post(new Runnable() 
							{
								@Override
								public void run()
								{
									Logger.d(TAG, "searching for picpal to delete ");

									solmeraPicpal lDeletePicpal = mAdapter.getPicpal(aPicpalID);

									// Unlike deleteOrHidePicpal, this never looks up the service,
									// so the notification is only removed if iService is already
									// set.
									if(iService != null)
									{
										iService.removeNotification(aPicpalID);
									}

									if(lDeletePicpal != null)
									{
										Logger.d(TAG, "Getting Huddle ID ");
										String lHuddleID = lDeletePicpal.getmID();

										if(lHuddleID != null)
										{
											solmeraBroadcastUtils.broadcastRejectHuddle(getActivity(), lHuddleID);

											Logger.d(TAG, "lHuddleID to delete is "+lHuddleID+". Deleting from list");

											mAdapter.deleteHuddle(lHuddleID);
											
											Logger.d(TAG, "deleting file");
										}
									}
								}
							});
							
							Logger.d(TAG, "Deleting temp file if exists");
							
							// This runs on the callback thread and uses aPicpalID directly. It can
							// finish before the posted adapter removal above has run.
							if(iPicpalEngine != null)
							{
								iPicpalEngine.deletePicpal(getActivity(), aPicpalID);
							}
							
							if(iHuddleEngine != null)
							{
								iHuddleEngine.removeHuddleFromMap(aPicpalID);
							}
						}

						Logger.d(TAG, "onPicpalDeletedFromServer() --");
					}

				}
			});


			Logger.d(TAG, "deleteFromServer()--");
		}
		else
		{
			Logger.e(TAG, "aPicpalID is either null or empty. Return");
			Logger.d(TAG, "deleteFromServer()--");
		}
	}

	/**
	 * Shows one tip after aInitialDelayInSec and hides it aDurationInSec after this call, not
	 * after it appears. For example, delay 2 and duration 5 leave it visible for about 3 seconds.
	 * A zero duration shows nothing.
	 */
	private void showTipForView(final solmeraTipsInfo aViewInfo,int aInitialDelayInSec,int aDurationInSec)
	{
		Logger.d(TAG, "showTipForView()++");
		
		if(aViewInfo != null && aDurationInSec != 0)
		{
			iSolmeraToolTipsUtils.setTipsTitleAndBody(aViewInfo.getTitle(), aViewInfo.getBody());
			iSolmeraToolTipsUtils.generateToolTip(ToolTip.AnimationType.FROM_TOP);
			
			// Only one hide timer may be pending. A previous one is stopped so it cannot hide the
			// new tip early.
			if(iTipsViewTimer != null)
			{
				Logger.d(TAG, "iTipsViewTimer is not null. Destroying");
				iTipsViewTimer.stop();
				iTipsViewTimer = null;
			}
					
			iTipsViewTimer = new solmeraTimer() 
			{
				@Override
				public void onTimerCallback()
				{

					new Handler(Looper.getMainLooper()).post(new Runnable() 
					{
						@Override
						public void run()
						{
							if(iToolTipsView != null)
							{
								new Handler(Looper.getMainLooper()).post(new Runnable() 
								{
									@Override
									public void run()
									{
										Logger.d(TAG, "Removing iToolTipsView");
										iToolTipsView.remove();
										iToolTipsRelativeLayout.setVisibility(View.GONE);
									}
								});
							}
						}
					});
				}
			};
			
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					// The camera is assigned to the visible view before the tip is laid over it.
					assignCameraToVisibleView();
					try 
					{
						iToolTipsRelativeLayout.setVisibility(View.VISIBLE);
						iSolmeraToolTipsUtils.showToolTipsForView(aViewInfo.getViewToShow());
					} 
					catch (Exception e) 
					{
						iToolTipsRelativeLayout.setVisibility(View.GONE);
					}

				}
			}, aInitialDelayInSec * 1000);
			
			// Seconds are converted to milliseconds, so 5 becomes 5000.
			iTipsViewTimer.scheduleAtOnce(aDurationInSec * 1000);
			
			iTipsViewTimer.start();
			
			Logger.d(TAG, "showTipForView()--");
		}
		else
		{	
			Logger.e(TAG, "Either aView or duration is wrong");
			Logger.d(TAG, "showTipForView()--");
		}
	}

	/**
	 * This method is responsible for generating new tooltip view info
	 */
	private solmeraTipsInfo createNewTipsInfo(View aViewToShow,int aTitleResource,int aBodyResource)
	{
		Logger.d(TAG, "createNewTipsInfo()++");

		solmeraTipsInfo lTipsInfo = null;

		if((aViewToShow != null) && (aTitleResource != 0) && (aBodyResource != 0))
		{
			lTipsInfo = new solmeraTipsInfo(getActivity());

			lTipsInfo.setViewToShow(aViewToShow);
			lTipsInfo.setTitle(aTitleResource);
			lTipsInfo.setBody(aBodyResource);

			Logger.d(TAG, "createNewTipsInfo()--");
		}
		else
		{
			Logger.e(TAG, "Any one of the passed parameter is null. Return");
			Logger.d(TAG, "createNewTipsInfo()--");
		}

		return lTipsInfo;

	}

	
	/**
	 * Shows the promotion tips at most once per install. The duration comes from preferences and
	 * defaults to 5 seconds.
	 */
	public void showPromoTips()
	{
		Logger.d(TAG, "showPromoTips()++");

		final boolean lIsPromotionDisplayed = iConfig.getBoolean("IsPromotionShown",false); 

		final int lDuration = iConfig.getInt("lTipsDuration", 5);

		if(lIsPromotionDisplayed)
		{
			Logger.w(TAG, "Promotion is already shown. Return");
		}
		else
		{
			Logger.d(TAG, "Showing promotion for first time");

			if(iSolmeraTipsTimer == null)
			{
				Logger.d(TAG, "imyndbeeTipsTimer is null. Creating new one");

				// The timer is created once and reused. Each completed tip removes its own view,
				// then shows the head of iToolsTipsViewList at once and removes that entry. The
				// list is consumed first-in, first-out.
				iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(),iToolTipsRelativeLayout)
				{
					@Override
					public void onTipsShownCompleteForView(final ToolTipView aTipsView) 
					{
						Logger.d(TAG, "onTipsShownCompleteForView()++");

						Logger.d(TAG, "aTipsView not null. Removing target view");

						new Handler(Looper.getMainLooper()).post(new Runnable() 
						{
							@Override
							public void run()
							{
								if(aTipsView != null)
								{
									if(aTipsView.getParent() != null)
									{
										((ViewGroup)aTipsView.getParent()).removeView(aTipsView);
									}
								}

							}
						});

						new Handler(Looper.getMainLooper()).post(new Runnable() 
						{
							@Override
							public void run()
							{
								if(iToolsTipsViewList != null)
								{
									if(!iToolsTipsViewList.isEmpty())
									{
										Logger.d(TAG, "tipsviewlist not null or empty. Showing next tips");

										try
										{
											iSolmeraTipsTimer.showTipForView(iToolsTipsViewList.get(0),0,lDuration);
										}
										catch(Exception aException)
										{
											aException.printStackTrace();
											iToolTipsRelativeLayout.setVisibility(View.GONE);
										}


										// The entry is removed even when showing it threw, so a
										// failing tip is skipped, not retried forever.
										iToolsTipsViewList.remove(0);
									}
								}
							}
						});

						Logger.d(TAG, "onTipsShownCompleteForView()--");
					}
					
				};
			}
			
			
			
			// The flag is committed synchronously before any tip is shown. The promotion therefore
			// counts as shown even if displaying it fails.
			iConfig.edit().putBoolean("IsPromotionShown", true).commit();

			Logger.d(TAG, "itooltipsviewlist not empty. Just appending");
			
			if(iToolsTipsViewList.size() == 1)
			{
				if(!iSolmeraTipsTimer.isShowingTips())
				{
					new Handler(Looper.getMainLooper()).post(new Runnable() 
					{
						@Override
						public void run()
						{
						}
					});
					
				}
			}

			Logger.d(TAG, "showPromoTips()--");
		}
	}
	
	/**
	 * Returns null when there are no pending contacts at all. Otherwise it returns a list,
	 * possibly empty, of contacts whose status is exactly "pending", whose display name is
	 * non-empty and who are not yet shown.
	 */
	public 	ArrayList<solmeraFacebookContact> CheckForPendingFriendsList()
	{
		Logger.d(TAG, "CheckForPendingFriendsList()++");


		ArrayList<solmeraFacebookContact> lContactsList = null;
		
		ArrayList<solmeraFacebookContact> lContacts = new ArrayList<solmeraFacebookContact>();
		
		// The loop walks this local list, so later changes to the list from getPendingContacts do
		// not affect it.
		lContacts.addAll(solmeraFacebookContact.getPendingContacts());

		if(lContacts.isEmpty())
		{
			Logger.e(TAG, "lContact is empty. Return");
			Logger.d(TAG, "CheckForPendingFriendsList()--");
		}
		else
		{
			lContactsList = new ArrayList<solmeraFacebookContact>();

			for(solmeraFacebookContact lContact : lContacts)
			{
				String lUserStatus = lContact.getUserStatus();
				String lUserDisplayName = lContact.getiDisplayName();

				Logger.d(TAG, "CheckForPendingFriendsList(): lUserStatus: "
						+ lUserStatus + " lUserDisplayName: " + lUserDisplayName
						+ " lContact.isContactShown(): "
						+ lContact.isContactShown());
				
				if((lUserStatus == null) || lUserStatus.isEmpty())
				{
					
				}
				else
				{
					if(lUserStatus.equals("pending"))
					{
						if((lUserDisplayName == null) || lUserDisplayName.isEmpty())
						{
							
						}
						else
						{
							if(!lContact.isContactShown())
							{
								lContactsList.add(lContact);
							}
						}
					}
				}
			}
			Logger.d(TAG, "CheckForPendingFriendsList()++");
		}
		return lContactsList;
	}
	
	/**
	 * Same rules as CheckForPendingFriendsList, but keeps the status "none" taken from
	 * getNonFriendFacebookContacts. It also returns null when that source is empty.
	 */
	public 	ArrayList<solmeraFacebookContact> CheckForFacebookFriendsList()
	{

		Logger.d(TAG, "CheckForFacebookFriendsList()++");


		ArrayList<solmeraFacebookContact> lContactsList = null;
		
		ArrayList<solmeraFacebookContact> lContacts = new ArrayList<solmeraFacebookContact>();
		
		lContacts.addAll(solmeraFacebookContact.getNonFriendFacebookContacts());

		if(lContacts.isEmpty())
		{
			Logger.e(TAG, "lContact is empty. Return");
			Logger.d(TAG, "CheckForFacebookFriendsList()--");
		}
		else
		{
			lContactsList = new ArrayList<solmeraFacebookContact>();

			for(solmeraFacebookContact lContact : lContacts)
			{
				String lUserStatus = lContact.getUserStatus();
				String lUserDisplayName = lContact.getiDisplayName();
				
				Logger.d(TAG, "CheckForPendingFriendsList(): lUserStatus: "
						+ lUserStatus + " lUserDisplayName: " + lUserDisplayName
						+ " lContact.isContactShown(): "
						+ lContact.isContactShown());
				
				if((lUserStatus == null) || lUserStatus.isEmpty())
				{
					
				}
				else
				{
					if(lUserStatus.equals("none"))
					{
						if((lUserDisplayName == null) || lUserDisplayName.isEmpty())
						{
							
						}
						else
						{
							if(!lContact.isContactShown())
							{
								lContactsList.add(lContact);
							}
						}
					}
				}
			}
			Logger.d(TAG, "CheckForPendingFriendsList()++");
		}
		return lContactsList;
	}
	
	
	/**
	 * Returns true on the first contact with status "pending" or "both", a non-empty user id other
	 * than "999" and a non-empty display name. Returns false for a null or empty map.
	 */
	private boolean checkForFriends()
	{
		Logger.d(TAG, "checkForFriends()++");

		ConcurrentHashMap<String, solmeraFacebookContact> lContactsMap = ((PicpalApplication)getActivity().getApplicationContext()).getFacebookContacts();
	
		if((lContactsMap == null) || lContactsMap.isEmpty())
		{
			Logger.e(TAG, "lContactsMap is either null or empty. Return false");
			Logger.d(TAG, "checkForFriends()--");
		}
		else
		{
			Logger.d(TAG, "Checking through list for pending contacts");

			// ConcurrentHashMap iterators are weakly consistent, so contacts can change during
			// this loop without a ConcurrentModificationException.
			Iterator<solmeraFacebookContact> lIterator = lContactsMap.values().iterator();

			while (lIterator.hasNext()) 
			{
				solmeraFacebookContact lContact = lIterator.next();

				String lUserStatus = lContact.getUserStatus();

				String lDisplayName = lContact.getiDisplayName();

				String lUserID = lContact.getUserID();
				
				Logger.d(TAG, "lUserStatus: "+lUserStatus+" lDisplayName: "+lDisplayName);

				if(lUserStatus != null)
				{
					if(lUserStatus.equals("pending") || lUserStatus.equals("both"))
					{
						if(lUserID != null)
						{
							if(!lUserID.isEmpty())
							{
								if(!lUserID.equals("999"))
								{
									if(lDisplayName != null)
									{
										if(!lDisplayName.isEmpty())
										{
											Logger.d(TAG, "Pending contact found with display name : "+lDisplayName);
											return true;	
										}
									}
								}
							}
						}

					}
				}
			}

			Logger.d(TAG, "checkForFriends()++");

		}

		return false;

	}
	
	/**
	 * Returns true on the first contact with status "both", a non-empty display name and a user id
	 * equal to "999". That is the id checkForFriends excludes.
	 */
	private boolean checkForRealFriends()
	{
		Logger.d(TAG, "checkForRealFriends()++");

		
		ConcurrentHashMap<String, solmeraFacebookContact> lContactsMap = ((PicpalApplication)getActivity().getApplicationContext()).getFacebookContacts();
	
		if((lContactsMap == null) || lContactsMap.isEmpty())
		{
			Logger.e(TAG, "lContactsMap is either null or empty. Return false");
			Logger.d(TAG, "checkForRealFriends()--");
		}
		else
		{
			Logger.d(TAG, "Checking through list for real friend contacts");

			Iterator<solmeraFacebookContact> lIterator = lContactsMap.values().iterator();

			while (lIterator.hasNext()) 
			{
				solmeraFacebookContact lContact = lIterator.next();

				String lUserStatus = lContact.getUserStatus();

				String lDisplayName = lContact.getiDisplayName();

				Logger.d(TAG, "lUserStatus: "+lUserStatus+" lDisplayName: "+lDisplayName);

				if(lUserStatus != null)
				{
					if(lUserStatus.equals("both"))
					{
						if(lDisplayName != null)
						{
							if(!lDisplayName.isEmpty())
							{
								if(lContact.getUserID() != null)
								{
									if(lContact.getUserID().equals("999"))
									{
										Logger.d(TAG, "Pending contact found with display name : "+lDisplayName);
										return true;	
										
									}
								}
							}
						}
					}
				}
			}

			Logger.d(TAG, "checkForRealFriends()--");
		}

		return false;

	}

	/**
	 * Updates the visible view of a picpal on the main thread
	 * 
	 * @param aPicpalID
	 * @param aTypeOfUpdate
	 */
	private void updatePicpal(String aPicpalID, String aTypeOfUpdate) {
		// The ID and update type are passed through Init so the posted runnable carries its own
		// copies into the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			private String iPicpalID = null;

			private String iTypeOfUpdate = null;

			public Runnable Init(String aPicpalID, String aTypeOfUpdate) {
				iPicpalID = aPicpalID;
				iTypeOfUpdate = aTypeOfUpdate;
				return this;
			}

			@Override
			public void run() {
				View lVisibleView = getViewForPicpal(iPicpalID);

				// A null type refreshes all holder data. Any type string other than the three
				// handled here changes nothing on screen.
				if (iTypeOfUpdate == null) {
					mAdapter.updateAllHolderData(iPicpalID, lVisibleView);
				} else {
					if (iTypeOfUpdate.equals("removepreviews")) {
						// Previews are removed first and the view is then refreshed without
						// reloading the image.
						mAdapter.removePreviewImages(iPicpalID, lVisibleView);
						mAdapter.updateVisibleView(lVisibleView, false);
					} else if (iTypeOfUpdate
							.equals("updateImage")) {
						mAdapter.updateVisibleView(lVisibleView, true);
					} else if (iTypeOfUpdate
							.equals("updateDetails")) {
						mAdapter.updateVisibleView(lVisibleView, false);
					}
					iPicpalID = null;
					iTypeOfUpdate = null;
				}
			}
		}.Init(aPicpalID, aTypeOfUpdate));
	}

	/**
	 * Scrolls the gallery to the Picpal with the given ID
	 * 
	 * @param aPicpalID
	 *            {@link String}
	 */
	public void showGalleryForID(final String aPicpalID) {
		Logger.d(TAG, "showGalleryForID()++");

		// A null ID or a missing adapter ends the call without posting anything.
		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "showGalleryForID()--");
			return;
		}
		Logger.d(TAG, "showing Picpal with ID " + aPicpalID);
		if (mAdapter == null) {
			Logger.e(TAG, "mAdapter is null. Return");
			Logger.d(TAG, "showGalleryForID()--");
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// The position is looked up when the runnable runs, against the adapter contents
				// at that moment; -1 means the picpal is not in the list.
				int position = mAdapter.getPicpalPosition(aPicpalID);
				if (position == -1) {
					Logger.e(TAG, "position is -1. Return");
					Logger.d(TAG, "showPicpal()--");
					return;
				}
				mGalleryView.smoothScrollToPosition(position);
			}
		});

		Logger.d(TAG, "showGalleryForID()--");
	}

	/**
	 * Updates all view's content
	 */
	private void updateGalleryContentViews() {
		Logger.d(TAG, "updateGalleryContentViews()++");
		// Nothing is refreshed while the application reports being in the background.
		if (!((PicpalApplication) getActivity().getApplicationContext())
				.isAppInBackground()) {
			Logger.d(TAG, "Updating content of Gallery");
			ArrayList<View> lVisibleViewsList = getAllVisibleView();
			for (View lView : lVisibleViewsList) {
				// Only holders of the picpal type carry iCollageID; contact and start-card holders
				// are skipped. Each picpal gets its own posted update.
				if (lView.getTag() != null
						&& !(lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder)
						&& !(lView.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder)) {
					GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) lView.getTag();
					final String lPicpalID = lHolder.iCollageID;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							updateGalleryContent(lPicpalID);
						}
					});
				} else {
					Logger.w(TAG,
							"lView.getTag is either null or an instace of contactviewholder");
				}
			}
		}

		Logger.d(TAG, "updateGalleryContentViews()--");
	}

	/**
	 * Get the User Location
	 */
	private void getUserLocation() {
		Logger.d(TAG, "getUserLocation()++");

		if (iPicpalEngine == null) {
			Logger.e(TAG, "iPicpalEngine is null. Return");
			Logger.d(TAG, "getUserLocation()--");
			return;
		}

		Logger.d(TAG, "Internet is present. Sending user location");
		iPicpalEngine.getUserLocation(getActivity(), false,
				new solmeraPicpalEngineCallbacks.OnUserLocationListener() {

					@Override
					public void onUserLocationAvailable(String aError,
							float aLatitude, float aLongitude) {
						if (aError != null) {
							Logger.e(TAG, "onUserLocationAvailable: "
									+ aError);
						} else {
							Logger.d(TAG,
									"onUserLocationAvailable: aLatitude: "
											+ aLatitude + " aLongitude: "
											+ aLongitude);
							// The connectivity check runs only after a location has arrived, and
							// it only ends the callback early.
							if (!solmeraNetworkUtils
									.checkInternetConnection(getActivity())) {
								Logger.e(
										TAG,
										"Internet is not present. Not sending user location");
								return;
							}
						}
					}
				});

		Logger.d(TAG, "getUserLocation()--");
	}

	/**
	 * Strip the Poke Info and update the ListView
	 * 
	 * @param aPokeJsonInfo
	 */
	void handlePokeInfo(String aPokeJsonInfo) {
		// Null or empty input and unparsable JSON are ignored.
		if (aPokeJsonInfo == null || aPokeJsonInfo.isEmpty()) {
			return;
		}

		JSONObject lPokeInfo = null;
		try {
			lPokeInfo = new JSONObject(aPokeJsonInfo);
			if(lPokeInfo == null){
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// optString yields an empty string for a missing key, so the empty checks also cover
		// absent "shareid" or "poked" fields.
		final String lPicpalID = lPokeInfo.optString("shareid");
		if (lPicpalID == null || lPicpalID.isEmpty()) {
			return;
		}

		final String lParticipantID = lPokeInfo.optString("poked");
		if (lParticipantID == null || lParticipantID.isEmpty()) {
			return;
		}

		// The poke is stored before the picpal and its view are looked up, so it is kept even when
		// neither is available for display.
		solmeraPicpal.addPokeInfoForParticipant(lPicpalID, lParticipantID,
				aPokeJsonInfo);

		final solmeraPicpal lPicpalToAssign = solmeraPicpal
				.getMediaByMediaID(lPicpalID);
		if (lPicpalToAssign == null) {
			Logger.e(TAG, "lPicpalToAssign is null. Return");
			return;
		}

		mAdapter.updatePicpal(lPicpalToAssign);

		final View lViewToUpdate = getViewForPicpal(lPicpalID);

		if (lViewToUpdate == null) {
			Logger.e(TAG, "lViewToUpdate is null. ");
			return;
		}

		GalleryImageAdapter.ViewHolder lViewHolder = (GalleryImageAdapter.ViewHolder) lViewToUpdate.getTag();
		if (lViewHolder == null) {
			Logger.e(TAG, "lViewHolder is null. Cannot proceed");
			return;
		}

		// The tag is read again when the runnable runs rather than reusing lViewHolder, so a view
		// rebound in the meantime is updated with its current holder.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mAdapter.displayIntermediateImage(
						(GalleryImageAdapter.ViewHolder) lViewToUpdate.getTag(), lPicpalID,
						lParticipantID, false);
			}
		});
	}

	/**
	 * Send Poke
	 * 
	 * @param aPicpalID
	 * @param aPokedID
	 */
	void handleUserPoke(String aPicpalID, String aPokedID) {
		iPicpalEngine.sendPoke(aPicpalID, aPokedID,
				new solmeraPicpalEngineCallbacks.OnPokeSentListener() {
					@Override
					public void onPokeSent(String aError) {
						// TODO Handle error

					}
				});
	}

	/**
	 * Check if Picpal File Exist for given PicpalID
	 * 
	 * @param aPicpalID
	 * @return
	 */
	private boolean isPicpalCompleted(String aPicpalID) {
		Logger.d(TAG, "isPicpalCompleted()++");
		if (aPicpalID == null || aPicpalID.isEmpty()) {
			Logger.e(TAG, "aPicpalID is either null Or emtpry cannot proceed");
			Logger.d(TAG, "isPicpalCompleted()--");
			return false;
		}

		// The engine is fetched lazily here if it has not been set.
		if (iPicpalEngine == null) {
			iPicpalEngine = solmeraPicpalEngine.getInstance(getActivity());
		}
		Logger.d(TAG, "Checking if file exists for PicpalID: " + aPicpalID);
		// A picpal counts as completed if its file path is non-empty, or otherwise if the text
		// variant of the file exists.
		String lPicpalPath = iPicpalEngine.doesPicpalFileExist(aPicpalID);

		if (lPicpalPath == null || lPicpalPath.isEmpty()) {
			if (iPicpalEngine.doesPicpalFileWithTextExist(getActivity(),
					aPicpalID)) {
				Logger.d(TAG, "isPicpalCompleted()--");
				return true;
			} else {
				Logger.e(TAG, "lPicpalPath is either null or empty. Doesn't exists");
			}
		} else {
			Logger.d(TAG, "isPicpalCompleted()--");
			return true;
		}
		return false;
	}

	private void showIncompleteMemoriesPipcalToast() {
		Toast.makeText(
				getActivity(),
				"Please wait till the completion of Picpal collage. Incomplete Picpal collages cannot be shared",
				Toast.LENGTH_LONG).show();
	}

	private void showIncompleteConvosPipcalToast() {
		Toast.makeText(getActivity(),
				"Please wait till all friends in this Picpal collage to send atleast one selfie.",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Scroll state listener
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			Logger.d(TAG, "scrolling stopped or touch scroll happening");
			iIsScrolling = false;
			mAdapter.setIsScrolling(iIsScrolling);

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Logger.d(TAG, "onScrollStateChanged(): iHasSmoothScrollStarted: "
							+ iHasSmoothScrollStarted);
					try {
						// The activity cast and the menu check run inside a try block. If the
						// activity is not a HomeScreenActivity or is detached, the icon update is
						// skipped and the exception is only printed.
						if (!((HomeScreenActivity) getActivity())
								.isHamburgerMenuOpened()) {
							showHideCameraIcon();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// The tips wait 500 ms and appear only if scrolling has not restarted by then. Each
			// pending view is shown once and then cleared, so a later idle state does not repeat
			// it.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					if (iConvoImage != null && !iIsScrolling) {
						checkAndShowConvoTips(iConvoImage);
						iConvoImage = null;
					}
				}
			}, 500);

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (iPendingCameraImage != null && !iIsScrolling) {
						checkAndShowPendingCameraTips(iPendingCameraImage);
						iPendingCameraImage = null;
					}
				}
			}, 500);

		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// Fling and touch scroll both count as scrolling. The adapter is told so it can react
			// while the list moves.
			iIsScrolling = true;
			mAdapter.setIsScrolling(iIsScrolling);
		}
	}

	/**
	 * Scroll listener
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Only logs the vertical scroll offset; visibility work happens in onScrollStateChanged.
		Logger.d(TAG, "scroll: " + mGalleryView.getScrollY());

	}

	/**
	 * Listener received when view is moved to scrap heap, used to clear the
	 * bitmap used in ImageView
	 */
	@Override
	public void onMovedToScrapHeap(final View aView) {
		Logger.d(TAG, "onMovedToScrapHeap()++");

		if (aView == null) {
			Logger.e(TAG, "view is null");
			Logger.d(TAG, "onMovedToScrapHeap()--");
			return;
		}
		// Bitmaps are kept while the share update progress is showing, either by flag or by
		// visibility. Only otherwise is the recycled view's bitmap cleared and a collection
		// requested.
		if (!iIsShowingShareUpdateProgress
				&& iShareUpdateProgress.getVisibility() != View.VISIBLE) {
			clearBitmapFromImageView(aView);
			System.gc();
			Logger.d(TAG, "onMovedToScrapHeap()--");
		} else {
			Logger.w(TAG, "iShareUpdateProgress is visible not cleaning");
		}
	}

	

	/**
	 * Assign Camera to visible imageView in Start Picpal Card
	 */
	private void assignCameraToVisibleView() {
		Logger.d(TAG, "assignCameraToVisibleView()++");

		// The camera is given only to the first start card whose camera button lies fully inside
		// the screen. Contact holders and untagged views are ignored.
		if (iIsFragmentInBackground) {
			return;
		}

		ArrayList<View> lVisibleViews = getAllVisibleView();

		if (lVisibleViews == null || lVisibleViews.isEmpty()) {
			Logger.e(TAG, "There is no view to update");
			Logger.d(TAG, "assignCameraToVisibleView()--");
			return;
		}

		Logger.d(TAG, "Checking for completely visible view with size "
				+ lVisibleViews.size());
		for (View lView : lVisibleViews) {
			if (lView.getTag() == null) {
				Logger.e(TAG, "lView.getTag() is null. Continue");
				continue;
			}
			if (lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder) {
				Logger.w(TAG,
						"getTag is an instance of ContactviewHolder continue");
				continue;
			}

			if (lView.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder) {
				Logger.d(TAG, "getTag is an instance of startPicpalViewHolder");
				GalleryImageAdapter.StartPicpalViewHolder lHolder = (GalleryImageAdapter.StartPicpalViewHolder) lView
						.getTag();
				boolean lIsViewInsideScreen = isViewInsideScreen(lHolder.iStartCardCameraButton);

				Logger.d(TAG, "lIsViewInsideScreen: " + lIsViewInsideScreen);
				if (lIsViewInsideScreen) {
					mAdapter.assignCamera(lHolder.iUserImageOne);
					break;
				}
			}
		}
		Logger.d(TAG, "assignCameraToVisibleView()--");
	}

	/**
	 * Get the point for a view on screen
	 * 
	 * @param aView
	 *            {@link View}
	 * @return {@link Point}
	 */
	private Point getViewCoOrdinates(View aView) {
		Logger.d(TAG, "getViewCoOrdinates()++");
		if (aView == null) {
			Logger.e(TAG, "aView is null");
			Logger.d(TAG, "getViewCoOrdinates()--");
			return null;
		}

		Logger.d(TAG, "Finding top and left of view");
		Point lViewCoOrdinates = new Point();
		int[] lCoOrdinates = new int[2];
		aView.getLocationOnScreen(lCoOrdinates);
		Logger.d(TAG, "assinging to point");
		lViewCoOrdinates.x = lCoOrdinates[0];
		lViewCoOrdinates.y = lCoOrdinates[1];

		Logger.d(TAG, "x: " + lCoOrdinates[0] + " y: " + lCoOrdinates[1]);

		Logger.d(TAG, "getViewCoOrdinates()--");
		return lViewCoOrdinates;
	}

	/**
	 * Checks if view is inside screen
	 * 
	 * @param aView
	 *            {@link View}
	 * @return
	 */
	private boolean isViewInsideScreen(View aView) {
		Logger.d(TAG, "checkViewIsInsideScreen()++");
		if (aView == null) {
			Logger.e(TAG, "aView is null");
			Logger.d(TAG, "checkViewIsInsideScreen()--");
			return false;
		}

		if (iScreenRect != null) {
			Logger.d(TAG, "lActionbarHeight:  iScreenRect.top: " + iScreenRect.top);
		}
		// The screen rect is computed once and cached; scrollToPicpal reuses it.
		if (iScreenRect == null) {
			Logger.w(TAG, "iScreenRect is null. Creating new one");
			iScreenRect = solmeraImageUtils.getScreenRect(getActivity());
			Logger.d(TAG, "lActionbarHeight:  iScreenRect.top: "
					+ iScreenRect.top);
		}

		// The check requires full containment, so a partly visible button counts as outside.
		// Example: with a screen rect from top 100 to bottom 1900, a view at y 1850 and 100 high
		// ends at 1950 and returns false.
		Rect lScreenRectWithActionbar = new Rect(iScreenRect.left,
				iScreenRect.top, iScreenRect.right, iScreenRect.bottom);
		Logger.d(TAG, "lScreenRect: left: " + lScreenRectWithActionbar.left
				+ "top" + lScreenRectWithActionbar.top + "right"
				+ lScreenRectWithActionbar.right + "bottom: "
				+ lScreenRectWithActionbar.bottom);

		Logger.d(TAG, "Finding top and left of view");
		Rect lViewCoOrdinates = new Rect();
		int[] lCoOrdinates = new int[2];
		aView.getLocationOnScreen(lCoOrdinates);
		Logger.d(TAG, "assinging to point");
		lViewCoOrdinates.top = lCoOrdinates[1];
		lViewCoOrdinates.left = lCoOrdinates[0];

		lViewCoOrdinates.bottom = lCoOrdinates[1] + aView.getHeight();
		lViewCoOrdinates.right = lCoOrdinates[0] + aView.getWidth();

		Logger.d(TAG, "widht: " + lCoOrdinates[0] + " y: " + lCoOrdinates[1]);

		Logger.d(TAG, "lViewCoOrdinates: top " + lViewCoOrdinates.top
				+ " left: " + lViewCoOrdinates.left + " right: "
				+ lViewCoOrdinates.right + " bottom: "
				+ lViewCoOrdinates.bottom);

		Logger.d(TAG, "getViewCoOrdinates()--");

		boolean lDoesContains = lScreenRectWithActionbar
				.contains(lViewCoOrdinates);

		return lDoesContains;
	}

	/**
	 * Scroll the list to StartPicpal card
	 */
	public void scrollToStartPicpalCard() {
		Logger.d(TAG, "scrollToStartPicpalCard()++");
		if (mGalleryView == null) {
			Logger.e(TAG, "mGalleryView is null. Return");
			return;
		}

		Logger.d(TAG, "Scrolling to start picpal card.");
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				iHasSmoothScrollStarted = true;
				// When the dummy view occupies position 0, the start card sits at position 1.
				if (mAdapter != null && mAdapter.isDummyViewPresent()) {
					Logger.d(TAG, "DummyViewPresent. Scrolling to position 1");
					mGalleryView.smoothScrollToPosition(1);
				} else {
					Logger.d(TAG, "DummyView not present. Scrolling to position 0");
					mGalleryView.smoothScrollToPosition(0);
				}
			}
		});

		Logger.d(TAG, "scrollToStartPicpalCard()--");
	}

	/**
	 * Scroll to the Picpalcard with given ID
	 * 
	 * @param aPicpalID
	 *            {@link String}
	 */
	public void scrollToPicpal(final String aPicpalID) {
		Logger.d(TAG, "scrollToPicpal()++");

		// Null or empty IDs, a missing adapter or list, and unknown IDs all return without
		// scrolling.
		if (aPicpalID == null || aPicpalID.isEmpty()) {
			Logger.e(TAG, "aPicpalID is either null or empty. Return");
			Logger.d(TAG, "scrollToPicpal()--");
			return;
		}

		if (mAdapter == null || mGalleryView == null) {
			Logger.e(TAG, "mAdapter or mGalleryView is null. Return");
			Logger.d(TAG, "scrollToPicpal()--");
			return;
		}

		// The index is resolved now but applied later on the main thread.
		final int lIndex = mAdapter.getIndexOfPicpal(aPicpalID);
		if (lIndex == -1) {
			Logger.d(TAG, "index is -1. Cannot show");
			Logger.d(TAG, "scrollToPicpal()--");
			return;
		}

		Logger.d(TAG, "lIndex: " + lIndex);
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				int lPositionFromTop = 0;

				if (iScreenRect != null) {
					Logger.d(TAG,
							"iScreenRect is not null. assigning center of screen");
					// The target card is placed a quarter of the height below the list top.
					// Example: a screen rect 1920 high gives an offset of 480 px. Before the
					// screen rect has been computed, the list height is used instead.
					lPositionFromTop = iScreenRect.height() / 4;
				} else {
					Logger.d(TAG,
							"iScreenRect is null. assigning center of listview");
					lPositionFromTop = iListviewHeight / 4;
				}
				Logger.d(TAG, "setSelectionFromTop: lPositionFromTop: "
						+ lPositionFromTop);
				mGalleryView.setSelectionFromTop(lIndex, lPositionFromTop);
			}
		});
		
		// Both runnables go to the same main looper in order, so the camera icon is re-evaluated
		// only after the selection has been applied.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				showHideCameraIcon();
			}
		});
		Logger.d(TAG, "scrollToPicpal()--");
	}

    /**
     * Scroll the list to the given picpal if it is present in the adapter
     * and then update the camera icon
     *
     * @param aPicpalID
     */
    public void scrollToPendingPicpal(String aPicpalID) {

        Logger.d(TAG, "scrollToPicpal()++");
        if (aPicpalID == null || aPicpalID.isEmpty()) {
            Logger.e(TAG, "aPicpalID is either null or empty. Return");
            Logger.d(TAG, "scrollToPicpal()--");
            return;
        }

        // Ensure that mAdapter and mGallery view is not null
        if (mAdapter == null || mGalleryView == null) {
            Logger.e(TAG, "mAdapter or mGalleryView is null. Return");
            Logger.d(TAG, "scrollToPicpal()--");
            return;
        }

        // Get the index of the picpal in the adapter
        final int lIndex = mAdapter.getIndexOfPicpal(aPicpalID);

        // -1 means the picpal is not in the adapter; neither the scroll nor the camera icon update
        // happens then.
        if (lIndex == -1) {
            Logger.d(TAG, "index is -1. Cannot show");
            Logger.d(TAG, "scrollToPicpal()--");
            return;
        }

        Logger.d(TAG, "lIndex: " + lIndex);
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                // Scroll to the picpal based on index
                int lPositionFromTop = iActionbar.getHeight();
                Logger.d(TAG, "setSelectionFromTop: lPositionFromTop: " + lPositionFromTop);
                mGalleryView.setSelection(lIndex);
            }
        });

        // Both runnables go to the same main looper, so the camera icon check runs only after
        // setSelection has been called.
        Handler lHandlerTwo = new Handler(Looper.getMainLooper());
        lHandlerTwo.post(new Runnable() {
            @Override
            public void run() {
                showHideCameraIcon();
            }
        });

        Logger.d(TAG, "scrollToPicpal()--");
    }

    /**
     * Computes the start bounds for zooming the given camera view
     * @param aViewToZoom
     */
    private void scaleCameraAnimation(View aViewToZoom) {

        Logger.d(TAG, "scaleCameraAnimation()++");
        // Any running zoom animation is cancelled so two zooms never overlap.
        if (iCurrentAnimator != null) {
            iCurrentAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the view being zoomed
        aViewToZoom.getGlobalVisibleRect(startBounds);

        // Set the offset to zero
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // The start bounds are widened along one axis to match the aspect ratio of the final
        // bounds. For example, a 100x100 start and a 200x100 final give a startScale of 1, a
        // startWidth of 200, and 50 added on each side.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {

            startScale = (float) startBounds.height() / finalBounds.height();

            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();

            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
    }


    /**
     * Checks whether the invitation card can be shown.
     * The card is not shown if the shown count in the shared preference is greater than zero.
     * On the first call the user's start time is saved and the card is not shown.
     * Otherwise the card can be shown if it has already been shown once or if the user
     * has spent more than 2 minutes since the start time.
     * @return boolean - true for can show
     *                   false for don't show
     */
    private boolean canShowInvitationCard() {

        Logger.d(TAG, "canShowInvitationCard()++");
        if (mProfile == null) {
            // The preferences are loaded lazily on first use; mode 0 is MODE_PRIVATE.
            mProfile = getActivity().getSharedPreferences("UserProfile", 0);
        }
        int lShownCount = mProfile.getInt("CardShownCount", 0);
        long lUserSpentTime = mProfile.getLong("UserStartedTime", 0);
        Logger.d(TAG, "lShownCount: " + lShownCount + " lUserSpentTime: " + lUserSpentTime);


        // If the count is greater than 0 then the card has already been shown
        // Return false in this case
        if (lShownCount > 0) {
            Logger.d(TAG, "Usercard already shown");

            return false;
        }

        // See if the user's started time is zero
        // This means user just started using the app
        // Set the current time in millisecond
        // No need to check the options to show card or not
        // Return false
        if (lUserSpentTime == 0) {
            Logger.d(TAG, "User just started");
            // commit writes synchronously. The first call only records the start time and returns
            // false, so the card can appear at the earliest on a later call.
            mProfile.edit().putLong("UserStartedTime", System.currentTimeMillis()).commit();
            Logger.d(TAG, "canShowInvitationCard()--");
            return false;
        }

        // Get the flag which would be set when invitation card is shown for the first time
        // If the value is true then we can show the card as the initial conditions have already been meet
        // Return true
        boolean lIsInvitationCardShown = mProfile.getBoolean("isInvitationCardShown", false);
        Logger.d(TAG, "lUserSpentTime: " + lUserSpentTime + " lIsInvitationCardShown: " + lIsInvitationCardShown);
        // This flag is read only after the shown count check, so a positive count still hides the
        // card even when the flag is true.
        if (lIsInvitationCardShown) {
            Logger.d(TAG, "Invitationcard already shown. can show");
            return true;
        }

        // If value of the above flag is false, which means we have to check for other factors to decide about showing
        // invitation card

        // Check if the user has spent more than 2 minutes using the app
        long lUserSpentTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lUserSpentTime / 1000);
        Logger.d(TAG, "lUserSpentTimeDifference: " + lUserSpentTimeDifference);
        if (lUserSpentTimeDifference > 120L) {
            Logger.d(TAG, "User spent more than 2 min. Can show");
            Logger.d(TAG, "canShowInvitationCard()--");
            return true;
        }

        Logger.d(TAG, "canShowInvitationCard()--");
        return false;
    }

    /**
     * check if card can be shown and request adapter for friends card
     * check if dummy views are in right possition
     * wait and show
     */
    public void checkAndShowInvitationCard() {

        if (mProfile == null) {
            mProfile = getActivity().getSharedPreferences("UserProfile", 0);
        }
        boolean lIsInvitationCardShown = mProfile.getBoolean("isInvitationCardShown", false);
        if (!lIsInvitationCardShown) {
            // The flag is committed before the delayed update is scheduled, so a second call
            // within the 500 ms sees it set and schedules nothing.
            saveShowInvitationCard();
            // The adapter is checked again when the runnable runs, because it may have been
            // cleared during the 500 ms delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        // With no dummy view, the friends layout is inserted and the list is
                        // refreshed only if the adapter reports a change. With a dummy view
                        // present, the list is just refreshed.
                        if (!mAdapter.isDummyViewPresent()) {
                            boolean lIsUpdated = mAdapter.setFriendsInvitationLayout(true);
                            if (lIsUpdated) {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }, 500);

        }
    }

    /**
     * store information about invitation card
     */
    private void saveShowInvitationCard(){

        if (mProfile == null) {
            mProfile = getActivity().getSharedPreferences("UserProfile", 0);
        }
        mProfile.edit().putBoolean("isInvitationCardShown", true).commit();
        // Each edit is committed on its own, so the flag and the count are two separate writes.
        mProfile.edit().putInt("InitialShownCount", 1).commit();
    }
    /**
     * Releases the camera held by the adapter and starts a new picpal
     */
    public void checkAndStartCameraActivity() {

        Logger.d(TAG, "checkAndStartCameraActivity()++");
        // The release is posted to the main looper before the runnable below, so the adapter's
        // camera is stopped before startPicpal runs.
        stopAndReleaseCameraFromAdapter();

        Handler lAnimationHandler = new Handler(Looper.getMainLooper());
        lAnimationHandler.post(new Runnable() {
            @Override
            public void run() {

                View lView = getViewForStartPicpal();
                // Without a start card view holder the picpal is started straight away, without
                // the animation.
                if (lView == null || lView.getTag() == null
                        || !(lView.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder)) {
                    Logger.e(TAG, "Problem with lView not showing animation");
                    ((HomeScreenActivity) getActivity()).startPicpal();
                    return;
                }

                GalleryImageAdapter.StartPicpalViewHolder lViewHolder =
                        (GalleryImageAdapter.StartPicpalViewHolder) lView.getTag();
                if (lViewHolder.iUserImageOne == null) {
                    ((HomeScreenActivity) getActivity()).startPicpal();
                } else {
                    ((HomeScreenActivity) getActivity()).startPicpal();
                }
            }
        });
        Logger.d(TAG, "checkAndStartCameraActivity()--");
    }

    /**
     * stop all camera and release
     */
    public void stopAndReleaseCameraFromAdapter() {
        // Posting to the main looper lets this be called from any thread; the adapter is
        // null-checked only when the runnable runs.
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.stopCameraAndRelease();
                }
            }
        });
    }

    /**
     * Show and hide the camera icon
     */
    public void showHideCameraIcon() {

        // iIsFragmentInBackground is inherited; while it is set, neither the start view nor the
        // camera is touched.
        if (iIsFragmentInBackground) {
            return;
        }

        boolean lIsStartPicpalCameraVisible = isStartPicpalCardCameraVisible();
        if (lIsStartPicpalCameraVisible) {

            // Hide the start button and start the camera preview
            Logger.d(TAG, "showHideCameraIcon  : Hiding the start view button");
            ((HomeScreenActivity) getActivity()).hideStartView(iStartPicpalButtonContainer);

            // Camera assignment and preview setup are deferred to a later main-thread turn, after
            // the start button has been hidden.
            Handler lHandler = new Handler(Looper.getMainLooper());
            lHandler.post(new Runnable() {
                @Override
                public void run() {
                    assignCameraToVisibleView();
                    mAdapter.initializePreview(null);
                }
            });
        } else {
            ((HomeScreenActivity) getActivity()).showStartView(iStartPicpalButtonContainer);
            // When the start card camera is not visible, the camera is released so the adapter
            // does not keep it open.
            stopAndReleaseCameraFromAdapter();
        }
    }

    /**
     * Check and update user's status
     * @param aContact : contact for which updates to be performed
     */
    private void checkAndUpdateAdapterForUser(solmeraFacebookContact aContact) {

        Logger.d(TAG, "checkAndUpdateAdapterForUser()++");
        if (aContact == null) {
            Logger.e(TAG, "aUserID or status is null.. Return");
            Logger.d(TAG, "checkAndUpdateAdapterForUser()--");
            return;
        }

        String lUserID = aContact.getUserID();
        String lStatus = aContact.getUserStatus();

        if (lUserID == null || lStatus == null) {
            Logger.e(TAG, "aUserID or status is null.. Return");
            Logger.d(TAG, "checkAndUpdateAdapterForUser()--");
            return;
        }

        Logger.d(TAG, "userID: "  + lUserID + " Status: " + lStatus);

        // Check if status is both or invited
        if (lStatus.equals("both") || lStatus.equals("invited")) {

            Logger.d(TAG, "Removing from List if present");
            // Contacts with status "both" or "invited" are removed from the list. Status strings
            // are compared case-sensitively, and any other status changes nothing.
            mAdapter.removeContactFromList(lUserID, lStatus);
        } else if (lStatus.equals("pending")) {

            // Contact card is added only if the isContactShown flag is false
            if (!aContact.isContactShown()) {
                Logger.d(TAG, "Status is pending. Adding to top");
                // A pending contact already in the list is removed first, so adding it again does
                // not leave a duplicate.
                solmeraFacebookContact lContact = mAdapter.doesUserPresentInList(lUserID);
                if (lContact != null) {
                    Logger.d(TAG, "Found user in None friends list. Changing");
                    mAdapter.removeContactFromList(lUserID, lStatus);
                }

                mAdapter.addContactsToList(aContact);
            }

        } else if (lStatus.equals("none") && !aContact.isContactShown()) {
            // A "none" contact is added only if it is absent, and an existing entry is kept as it
            // is.
            solmeraFacebookContact lContact = mAdapter.doesUserPresentInList(lUserID);
            if (lContact == null) {
                mAdapter.addContactsToList(aContact);
            }
        }

        Logger.d(TAG, "checking if user present or not");
        Logger.d(TAG, "checkAndUpdateAdapterForUser()--");
    }

    /**
     * Set the adapter into the listView
     */
    private void setAdapterForList() {

        // The adapter is set on the main thread, and both fields are checked at the time the
        // runnable runs, not at the time of the call.
        Handler lHandler = new Handler(Looper.getMainLooper());
        lHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null && mGalleryView != null) {
                    mGalleryView.setAdapter(mAdapter);
                }
            }
        });
    }

    /**
     * Release all the bitmap used in background and null it
     * @param view : View which needs to be cleared
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Clearing the callback detaches the drawable from the view, so the drawable no longer
            // refers back to it.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Recursion goes depth-first through every descendant; ImageViews are leaves here and
            // are cleared, not recursed into.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Used to clear the bitmap from image view as soon as the view is not needed
     * This would mainly be used in onscroll of the list where if the view is not shown then clear
     * the bitmap from various background imageview
     * @param aView
     */
    private void clearBitmapFromImageView(View aView) {
        Logger.d(TAG, "clearBitmapFromImageVIew()++");
        if (aView == null) {
            Logger.e(TAG, "aView is null");
            Logger.d(TAG, "clearBitmapFromImageVIew()--");
            return;
        }
        if (aView.getTag() == null || !(aView.getTag() instanceof GalleryImageAdapter.ViewHolder)) {
            Logger.e(TAG, "getTag is either null or notinstanceof Viewholder");
            Logger.d(TAG, "clearBitmapFromImageVIew()--");
            return;
        }
        GalleryImageAdapter.ViewHolder aViewHolder = (GalleryImageAdapter.ViewHolder) aView.getTag();

        if (aViewHolder.collageImage != null) {
            Logger.d(TAG, "assigning null to collage image");
            aViewHolder.collageImage.setImageBitmap(null);
        }
        // Assumes iPreviewImages has at least four entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int lPreviewCount = 0; lPreviewCount < 4; lPreviewCount++) {
            if (aViewHolder.iPreviewImages[lPreviewCount] != null) {
                aViewHolder.iPreviewImages[lPreviewCount].setImageBitmap(null);
            }
        }
        Logger.d(TAG, "clearBitmapFromImageVIew()--");
    }

    /**
     * Goes through the all the visible view and removes the cached collage bitmap
     * for cleanup
     */
    private void releaseVisibleViewsImage() {

        Logger.d(TAG, "releaseVisibleViewsImage()++");
        List<View> lVisibleViews = getAllVisibleView();
        if (lVisibleViews.isEmpty()) {
            Logger.e(TAG, "lVisibleViews are empty. Nothing to release()");
            Logger.d(TAG, "releaseVisibleViewsImage()--");
            return;
        }

        Logger.d(TAG, "iterating throught visibleview to release bitmap");
        for (final View lView : lVisibleViews) {

            if (lView.getTag() == null || !(lView.getTag() instanceof GalleryImageAdapter.ViewHolder)) {
                Logger.d(TAG, "getTag is either null or not instance of ViewHolder. Continue");
                continue;
            }

            Logger.d(TAG, "Releasing cache for viewholder");
            final GalleryImageAdapter.ViewHolder lHolder =
                    (GalleryImageAdapter.ViewHolder) lView.getTag();
            // Each holder gets its own posted release, and the adapter is checked again when that
            // runnable runs.
            Handler lHandler = new Handler(Looper.getMainLooper());
            lHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.releaseCacheForCollage(lHolder);
                        mAdapter.releaseCacheForPreviews(lHolder);
                    }
                }
            });
        }

    }

    /**
     * Generates the file to be shared
     * @param aFilePath: file path where the generated file to be saved
     * @param aPicpalID: picpal id for which the file needs to be generated
     * @return: the saved bitmap, or null if nothing could be saved
     */
    private Bitmap generateFileToBeShared(String aFilePath, String aPicpalID) {

        View lView = getViewForPicpal(aPicpalID);
        if (lView == null) {
            return null;
        } else {

            Bitmap aBitmap = null;
            // The tag of the view returned for a picpal must be a ViewHolder; a null or other tag
            // makes this line or the next one throw.
            GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) lView.getTag();
            if (lHolder.iPreviewLayout != null && lHolder.iPreviewLayout.getVisibility() == View.VISIBLE) {
                // Buttons one to four are checked in order and the last visible one wins, so only
                // one camera button is hidden even if several are visible.
                View lCameraButton = null;
                View lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_one);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE)
                        lCameraButton = lPossibleCameraButton;
                }
                lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_two);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE) {
                        lCameraButton = lPossibleCameraButton;
                    }
                }
                lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_three);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE) {
                        lCameraButton = lPossibleCameraButton;
                    }
                }
                lPossibleCameraButton = lHolder.iPreviewLayout.findViewById(R.id.convo_camera_button_four);
                if (lPossibleCameraButton != null) {
                    if (lPossibleCameraButton.getVisibility() == View.VISIBLE) {
                        lCameraButton = lPossibleCameraButton;
                    }
                }

                if (lCameraButton != null) {
                    // The visible camera button is hidden only for the capture below and is made
                    // visible again right after it, so it does not appear in the saved image.
                    lCameraButton.setVisibility(View.INVISIBLE);
                }

                if (lHolder.iPreviewUpdateBorder != null) {
                    for (int i = 0 ; i < lHolder.iPreviewUpdateBorder.length; i++) {
                        if (lHolder.iPreviewUpdateBorder[i] != null) {
                            if (lHolder.iPreviewUpdateBorder[i].getVisibility() == View.VISIBLE) {
                                // Visible update borders are set INVISIBLE for the capture; only
                                // the camera button and the camera layout are restored after it.
                                lHolder.iPreviewUpdateBorder[i].setVisibility(View.INVISIBLE);
                            }

                            if (lHolder.iCameraLayout[i] != null && lHolder.iCameraLayout[i].getVisibility() != View.INVISIBLE) {
                                if (lHolder.iCameraLayout[i].getVisibility() == View.GONE) {

                                } else {

                                }
                            }
                        }
                    }
                }

                View lPossibleCameraLayout = null;
                // Only the first camera layout that is neither INVISIBLE nor GONE is hidden and
                // later restored.
                for (int i = 0; i < lHolder.iCameraLayout.length; i++) {
                    if (lHolder.iCameraLayout[i] != null) {
                        if (lHolder.iCameraLayout[i].getVisibility() != View.INVISIBLE
                                && lHolder.iCameraLayout[i].getVisibility() != View.GONE) {
                            lPossibleCameraLayout = lHolder.iCameraLayout[i];
                            break;
                        }
                    }
                }
                if (lPossibleCameraLayout != null) {
                    lPossibleCameraLayout.setVisibility(View.INVISIBLE);
                }

                // The overlays were hidden with INVISIBLE rather than GONE, so the container keeps
                // its layout and the captured image has the same size and arrangement as on
                // screen.
                aBitmap = solmeraImageUtils.saveBitmapFromView(getActivity().getApplicationContext(), aFilePath, lHolder.iImageViewContainer);

                if (lCameraButton != null)
                    lCameraButton.setVisibility(View.VISIBLE);

                if (lPossibleCameraLayout != null) {
                    lPossibleCameraLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a visible preview layout, the collage image is captured only when it is
                // visible; otherwise the method returns null.
                if (lHolder.collageImage != null && lHolder.collageImage.getVisibility()  == View.VISIBLE) {
                    aBitmap = solmeraImageUtils.saveBitmapFromView(getActivity().getApplicationContext(), aFilePath, lHolder.collageImage);
                }

            }
            return aBitmap;
        }

    }


    /**
     * Update preview border based on the check for each user
     */
    private void UpdatePreviewBorderForVisibleView() {

        Logger.d(TAG, "UpdatePreviewBorderForVisibleView()++");
        ArrayList<View> lVisibleViewsList = getAllVisibleView();
        for (View lView : lVisibleViewsList) {

            // Contact and start card holders carry no preview borders and are skipped; any other
            // non-null tag is cast to ViewHolder.
            if (lView.getTag() == null
                    || lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder
                    || lView.getTag() instanceof GalleryImageAdapter.StartPicpalViewHolder) {
                Logger.w(TAG, "UpdatePreviewBorderForVisibleView: lView.getTag is either null or an instace of contactviewholder");
                continue;
            }

            GalleryImageAdapter.ViewHolder lHolder = (GalleryImageAdapter.ViewHolder) lView.getTag();
            if (lHolder != null) {
                String lPicpalID = lHolder.iCollageID;

                solmeraPicpal lPicpal = mAdapter.getPicpal(lPicpalID);
                if (lPicpal == null) {
                    continue;
                }

                // Picpals of the memories type keep their borders unchanged.
                if (lPicpal.isOfTypeMemories()) {
                    Logger.w(TAG, "UpdatePreviewBorderForVisibleView: Picpal if of type memories");
                    continue;
                }



                // Assumes iPreviewUpdateBorder has at least four entries, the same as the preview
                // images.
                for (int lPreviewPosition = 0; lPreviewPosition < 4; lPreviewPosition++) {
                    if (lHolder.iPreviewUpdateBorder[lPreviewPosition] != null) {
                        if (lHolder.iPreviewUpdateBorder[lPreviewPosition].getTag() != null) {
                            GalleryImageAdapter.PreviewImageDetails aDetail =
                                    (GalleryImageAdapter.PreviewImageDetails) lHolder.iPreviewUpdateBorder[lPreviewPosition].getTag();
                            // Each preview border is shown or hidden for its own user according to
                            // the picpal's rule for that user ID.
                            if (lPicpal.shouldShowPreviewBorderUserID(aDetail.iUserID) == true) {
                                Logger.d(TAG, "UpdatePreviewBorderForVisibleView: Showing Preview border for user");
                                mAdapter.hideOrShowBorderForView(lHolder, aDetail.iPicpalID, aDetail.iUserID, true);
                            } else {
                                Logger.d(TAG, "UpdatePreviewBorderForVisibleView: Showing Preview border for user");
                                mAdapter.hideOrShowBorderForView(lHolder, aDetail.iPicpalID, aDetail.iUserID, false);

                            }
                        }
                    }
                }
            }
        }
        Logger.d(TAG, "UpdatePreviewBorderForVisibleView()--");
    }


    /**
     * Change the notification count
     * @param aNotificationCount
     */
    private void changeNotification(int aNotificationCount) {
        Logger.d(TAG, "changeNotification()++");
        Logger.d(TAG, "changeNotification: aNotificationCount: " + aNotificationCount);
        // A zero or negative count hides the badge.
        if (aNotificationCount > 0) {
            iCount.setVisibility(View.VISIBLE);
            // The count is turned into a String on purpose, because setText with an int would be
            // read as a string resource ID.
            iCount.setText("" + aNotificationCount);
        } else {
            iCount.setVisibility(View.GONE);
        }
        Logger.d(TAG, "changeNotification()--");
    }


    /**
     * Shows or hides the promotion icon and sets its click listener
     * @param aIsPromoAvailable
     */
    public void changePromoStatus(boolean aIsPromoAvailable) {
        Logger.d(TAG, "changePromoStatus()++");
        if (iPromotionIcon != null) {
            if (aIsPromoAvailable) {
                iPromotionIcon.setVisibility(View.VISIBLE);
                // The listener is attached only while the icon is visible and removed when it is
                // hidden. With a null icon nothing changes.
                iPromotionIcon.setOnClickListener(this);
            } else {
                iPromotionIcon.setOnClickListener(null);
                iPromotionIcon.setVisibility(View.GONE);
            }
            Logger.d(TAG, "changePromoStatus()--");
        }

    }

    /**
     * Returns true only when the menu was open and has now been closed. Assumes the host activity
     * is a HomeScreenActivity.
     */
    public boolean checkAndCloseHamburger() {
        boolean lIsClosed  = false;
        if (((HomeScreenActivity)getActivity()).isHamburgerMenuOpened() ) {
            ((HomeScreenActivity)getActivity()).closeHamburgerMenu();
            lIsClosed = true;
        }
        return lIsClosed;
    }

    /**
     * Builds the detail-view image file for a picpal. Returns false for a null ID, when no path
     * can be made, or when no bitmap is produced. The optional progress dialog is dismissed on
     * every return path, so any new exit must dismiss it too.
     */
    private boolean generateDetailViewImage(String aPicpalID, boolean aShowRemainingTaskDialog) {
        if (aPicpalID == null) {
            return false;
        }

        ProgressDialog lDialog = null;
        if (aShowRemainingTaskDialog) {
            lDialog = ProgressDialog.show(getActivity(), "", "", true);
        }

        String lDetailViewFilePath = solmeraFileUtils.generatePicpalDetailViewFile(getActivity(), aPicpalID);
        if (lDetailViewFilePath == null) {
            if (lDialog != null) {
                lDialog.dismiss();
            }
            return false;
        }

        File lDetailViewFile = new File(lDetailViewFilePath);
        // A file left from an earlier run is deleted before generating, so it is not left in place
        // of the new output.
        if (lDetailViewFile.exists()) {
            Logger.d(TAG, "lDetailViewFile exists. Deleting");
            lDetailViewFile.delete();
            lDetailViewFile = new File(lDetailViewFilePath);
        }

        Bitmap lBitmap = generateFileToBeShared(lDetailViewFilePath, aPicpalID);

        if (lBitmap == null) {
            Logger.e(TAG, "lBitmap is null. Return");
            if (lDialog != null) {
                lDialog.dismiss();
            }
            return false;
        }

        // Only the file written from this bitmap is needed, and the caller gets just a boolean, so
        // its pixel memory is freed at once. Nothing may use lBitmap after this line.
        lBitmap.recycle();

        if (lDialog != null) {
            lDialog.dismiss();
        }

        return true;
    }

    private void setActionbarBottom(int aNewBottomCoOrdinate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        } ) ;
    }

    /**
     * The touch listener is tied to visibility: it is set only while the cover is shown and
     * cleared when it is hidden.
     */
    public void setGalleryCoverVisibility(boolean aVisibility) {
        if (aVisibility == true) {
            iGalleryCover.setVisibility(View.VISIBLE);
            iGalleryCover.setOnTouchListener(this);
        } else {
            iGalleryCover.setVisibility(View.GONE);
            iGalleryCover.setOnTouchListener(null);
        }
    }

    /**
     * Draws a ring over the given rect, in iAnimationLayout coordinates, and scales and fades it.
     * The ring is removed when the animation ends, but iAnimationLayout stays visible. With a null
     * rect it only logs, and aListener is never called.
     */
    public void AnimateRipple(Rect aViewCoOrdinate, solmeraAnimationCallback.onAnimationCompleteListener aListener) {
        Logger.d(TAG, "AnimateRipple()++");

        if (aViewCoOrdinate == null) {
            Logger.e(TAG, "aViewCoOrdinate is null. return");
        } else {
            iAnimationLayout.setVisibility(View.VISIBLE);
            final ImageView lAnimationDot = new ImageView(getActivity());
            lAnimationDot.setBackgroundResource(R.drawable.ripple_ring);

            int lViewLeft = aViewCoOrdinate.left;
            int lViewTop = aViewCoOrdinate.top;
            Logger.d(TAG, "lViewTop: " + lViewTop + " lViewTop: " + lViewTop);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(aViewCoOrdinate.width(), aViewCoOrdinate.height());
            params.leftMargin = lViewLeft;
            params.topMargin=  lViewTop;

            iAnimationLayout.addView(lAnimationDot, params);

            // The animation is started from a post so the ring is first placed at the given
            // margins.
            lAnimationDot.post(new Runnable() {
                @Override
                public void run() {
                    Rect lGlobalRect = solmeraImageUtils.getScreenRect(getActivity());
                    if (lGlobalRect == null) {
                        lGlobalRect = new Rect();
                    }

                    Animation lRippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scalewithalpha_around_center_anim);
                    lRippleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    lRippleAnimation.setFillAfter(false);
                    lRippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");
                            iAnimationLayout.removeView(lAnimationDot);
                            if (aListener != null) {
                                aListener.onAnimationComplete(null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    lAnimationDot.startAnimation(lRippleAnimation);
                }
            });

            Logger.d(TAG, "AnimateRipple()--");
        }
    }

    /**
     * Like AnimateRipple, but the black circle keeps its final scale (fillAfter true) and is never
     * removed, so it keeps covering the area after the listener is called. With a null rect
     * aListener is never called.
     */
    public void AnimateExpandBlack(Rect aViewCoOrdinate, solmeraAnimationCallback.onAnimationCompleteListener aListener) {
        Logger.d(TAG, "AnimateExpandBlack()++");

        if (aViewCoOrdinate == null) {
            Logger.e(TAG, "aViewCoOrdinate is null. return");
        } else {
            iAnimationLayout.setVisibility(View.VISIBLE);
            final ImageView lAnimationDot = new ImageView(getActivity());
            lAnimationDot.setBackgroundResource(R.drawable.black_circular_view);

            int lViewLeft = aViewCoOrdinate.left;
            int lViewTop = aViewCoOrdinate.top;
            Logger.d(TAG, "lViewTop: " + lViewTop + " lViewTop: " + lViewTop);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(aViewCoOrdinate.width(), aViewCoOrdinate.height());
            params.leftMargin = lViewLeft;
            params.topMargin=  lViewTop;

            iAnimationLayout.addView(lAnimationDot, params);

            lAnimationDot.post(new Runnable() {
                @Override
                public void run() {
                    Rect lGlobalRect = solmeraImageUtils.getScreenRect(getActivity());
                    if (lGlobalRect == null) {
                        lGlobalRect = new Rect();
                    }

                    Animation lBlackAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_around_centre_anim);
                    lBlackAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    lBlackAnimation.setFillAfter(true);
                    lBlackAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");
                            if (aListener != null) {
                                aListener.onAnimationComplete(null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    lAnimationDot.startAnimation(lBlackAnimation);
                }
            });

            Logger.d(TAG, "AnimateExpandBlack()--");
        }
    }

    /**
     * Disables the view and re-enables it on the main looper after aDurationInMillis. Each call
     * posts its own re-enable, so an earlier call's timer can enable the view while a later call's
     * period is still running.
     */
    private void disableClickForView(final View aView, long aDurationInMillis) {
        Logger.d(TAG, "disableClickForView()++");
        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "disableClickForView()--");
            return;
        }

        Logger.d(TAG, "Disabling click for view for duration: " + aDurationInMillis);
        aView.setEnabled(false);
        final View myView = aView;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                myView.setEnabled(true);
            }
        }, aDurationInMillis);
        Logger.d(TAG, "disableClickForView()--");
    }

    /**
     * Asks whether to send a friend request to the suggested contact. Yes sends it, No hides the
     * suggestion for good, and Not now does nothing. Both Yes and No first check the network and
     * only show a toast when it is down.
     */
    private void showSuggestedFriendDialog(final solmeraFacebookContact aContact) {
        Logger.d(TAG, "showSuggestedFriendDialog()++");
        if (aContact == null) {
            Logger.d(TAG, "showSuggestedFriendDialog()--");
            return;
        }

        Logger.d(TAG, "Showing dialog for user: " + aContact.getiDisplayName());
        solmeraDialogUtils lDialog = solmeraDialogUtils.getInstance();
        lDialog.showDialogWithoutTitleAndThreeOptions(
                getActivity(),
                getActivity().getResources().getString(R.string.suggested_friend_invitation_dialog_body_one) + " "
                        + aContact.getiDisplayName() + " "
                        + getActivity().getResources().getString(R.string.suggested_friend_invitation_dialog_body_two),
                getActivity().getResources().getString(R.string.yes),
                getActivity().getResources().getString(R.string.no),
                getActivity().getResources().getString(R.string.not_now),
                new solmeraDialogUtils.OnDialogButtonsWithThreeOptionClickListener() {
                    @Override
                    public void onYesButtonClick() {
                        if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                                }
                            });
                        } else {
                            // myThis is used because inside the anonymous listener "this" is the
                            // listener. The event name therefore starts with the fragment's class
                            // name.
                            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Friend Request Sent");
                            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Friend Request Sent"), null);
                            iPicpalEngine.sendFriendRequest(aContact.getUserID(), null, new solmeraPicpalEngineCallbacks.OnFriendRequestListener() {
                                @Override
                                public void onFriendResponse(String aError, String aUserID, solmeraFacebookContact aSavedFriendDetails) {
                                    // The suggestion list is rebroadcast only when the request
                                    // succeeds. A failed request leaves things as they were.
                                    if (aError == null) {
                                        solmeraBroadcastUtils.broadcastUpdateSuggestion(getActivity(), true);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onNoButtonClick() {
                        if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
                            solmeraNetworkUtils.showNoInternetToast(getActivity());
                        } else {
                            // Marks the contact so it is not suggested again. The engine takes a
                            // list, so a one-item list is built.
                            aContact.setSuggestedContactShownStatus("never");
                            ArrayList<solmeraFacebookContact> lContactList = new ArrayList<solmeraFacebookContact>();
                            lContactList.add(aContact);

                            iPicpalEngine.setSuggestedFriendsStatus(lContactList, false, new solmeraPicpalEngineCallbacks.OnSuggestedFriendsListener() {
                                @Override
                                public void onSuggestedFriendsAvailable(String aError, String aResponse) {
                                    if (aError == null) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                solmeraFacebookContact.removeContact(aContact.getUserID());
                                            }
                                        });

                                        // Messages posted to the main looper with no delay run in
                                        // posting order. The contact is removed before the
                                        // contacts are refreshed and the suggestions reloaded.
                                        // updateSuggestedViewHolder posts next, so the card is
                                        // redrawn only after both of these have run.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((PicpalApplication) getActivity().getApplicationContext()).refreshFacebookContact();
                                                mAdapter.getAllSuggestedFriends();
                                            }
                                        });
                                        updateSuggestedViewHolder();

                                        solmeraBroadcastUtils.broadcastUpdateSuggestion(getActivity(), true);
                                    }
                                }
                            });
                        }
                    }

                    // Choosing "not now" changes nothing, so the same contact can be offered
                    // again.
                    @Override
                    public void onNotNowButtonClick() {

                    }
                });
        Logger.d(TAG, "showSuggestedFriendDialog()--");
    }

    /**
     * Returns the first visible row tagged with a ContactViewHolder, or null when no contact card
     * is on screen.
     */
    private View getContactViewHolder() {
        View lContactView = null;
        ArrayList<View> lVisibleViews = getAllVisibleView();
        for (View lView : lVisibleViews) {
            if (lView == null) {
                continue;
            }
            if (lView.getTag() == null) {
                continue;
            }
            if (!(lView.getTag() instanceof GalleryImageAdapter.ContactViewHolder)) {
                continue;
            }

            lContactView = lView;
            break;
        }

        return lContactView;
    }

    private void updateSuggestedViewHolder() {
        Logger.d(TAG, "updateSuggestedViewHolder()++");

        // Runs on the main looper because the engine callbacks that reach this method are not
        // shown to be on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "updateSuggestedViewHolder(): getting viewholder");
                View lViewToUpdate = getContactViewHolder();
                if (lViewToUpdate == null) {
                    Logger.e(TAG, "updateSuggestedViewHolder(): lViewToUpdate is null. Return");
                    return;
                }

                Logger.d(TAG, "updateSuggestedViewHolder(): updating viewholder");
                // Any failure while redrawing the card is caught and printed, so it cannot end the
                // posted runnable with an exception.
                try {
                    mAdapter.showAndUpdateContactsCard((GalleryImageAdapter.ContactViewHolder)lViewToUpdate.getTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For each pending picpal owned by another user whose contact status is "both", this refreshes
     * the visible row's image tag and drops Picasso's cached copies of both participant media
     * files. aUserID is only checked for null, and every pending picpal is examined.
     * iPendingPicpalsList, iPicpalEngine and its profile user must be non-null.
     */
    private void checkAndRemoveOwnerCache(String aUserID) {
        Logger.d(TAG, "checkAndRemoveOwnerCache()++");
        if (aUserID == null) {
            Logger.e(TAG, "checkAndRemoveOwnerCache: aUserID is null");
            Logger.d(TAG, "checkAndRemoveOwnerCache()--");
            return;
        }

        for (solmeraPicpal lPicpalToCheck : iPendingPicpalsList) {
            if (lPicpalToCheck == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lPicpalToCheck is null");
                continue;
            }

            String lOwerString = lPicpalToCheck.getiOwner();
            Logger.d(TAG, "checkAndRemoveOwnerCache: lOwerString: " + lOwerString);
            if (lOwerString == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lOwnerString is null");
                continue;
            }

            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwerString);
            Logger.d(TAG, "checkAndRemoveOwnerCache: lOwnerID: " + lOwnerID);

            if (lOwnerID == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lOwnerID is null");
                continue;
            }

            // Picpals owned by the current user are skipped.
            if (lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lOwnerID matches with this user is null");
                continue;
            }

            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);
            if (lContact == null) {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lContact is null");
                continue;
            }

            String lUserStatus = lContact.getUserStatus();
            Logger.d(TAG, "checkAndRemoveOwnerCache: lUserStatus: " + lUserStatus);

            // Only the exact status "both" triggers a refresh. A null or any other status is only
            // logged.
            if (lUserStatus != null && lUserStatus.equals("both")) {
                View lViewToUpdate = getViewForPicpal(lPicpalToCheck.getmID());
                if (lViewToUpdate != null
                        && lViewToUpdate.getTag() != null
                        && lViewToUpdate.getTag() instanceof GalleryImageAdapter.ViewHolder) {
                    Logger.e(TAG, "checkAndRemoveOwnerCache: checking view detail");
                    // The row is refreshed only when its item layout holds ViewDetails under
                    // R.id.gallery_item. Rows that are off screen or recycled are skipped, and
                    // their files are still invalidated below.
                    if (((GalleryImageAdapter.ViewHolder)lViewToUpdate.getTag()).iGalleryItemLayout.getTag(R.id.gallery_item) != null
                            && ((GalleryImageAdapter.ViewHolder)lViewToUpdate.getTag()).iGalleryItemLayout.getTag(R.id.gallery_item) instanceof GalleryImageAdapter.ViewDetails) {
                        Logger.e(TAG, "checkAndRemoveOwnerCache: refreshing viewdetail");
                        GalleryImageAdapter.ViewDetails lDetail = (GalleryImageAdapter.ViewDetails) ((GalleryImageAdapter.ViewHolder) lViewToUpdate.getTag()).iGalleryItemLayout.getTag(R.id.gallery_item);
                        mAdapter.assignIntermediateImageTag(((GalleryImageAdapter.ViewHolder) lViewToUpdate.getTag()), lPicpalToCheck, lDetail);
                    }
                }

                String lPathWithoutText = solmeraFileUtils.generateParticipantMediaFile(getActivity(), lPicpalToCheck.getmID(), lContact.getUserID());
                String lPathWithText = solmeraFileUtils.generateParticipantMediaFileWithText(getActivity(), lPicpalToCheck.getmID(),lContact.getUserID());
                Logger.d(TAG, "checkAndRemoveOwnerCache: lPathWithoutText: " + lPathWithoutText + " lPathWithText: " + lPathWithText);
                // Invalidating makes Picasso reload each file from disk on the next request. A
                // null path is skipped on its own, without affecting the other.
                if (lPathWithoutText != null) {
                    solmeraPicasso.with(getActivity()).invalidate(new File(lPathWithoutText));
                }
                if (lPathWithText != null) {
                    solmeraPicasso.with(getActivity()).invalidate(new File(lPathWithText));
                }
            } else {
                Logger.e(TAG, "checkAndRemoveOwnerCache: lUserStatus is either null or not both");
            }
        }

        Logger.d(TAG, "checkAndRemoveOwnerCache()--");
    }

	

    /**
     * Scans the pending list and removes picpals the user has not answered yet whose owner contact
     * is gone or has status "none". Null entries, completed ones, and ones with an unreadable
     * owner are skipped. A null aUserID returns before any scanning.
     */
    private void checkAndRemovePendingPicpal(String aUserID) {
        Logger.d(TAG, "checkAndRemovePendingPicpal()++");
        if (aUserID == null) {
            Logger.e(TAG, "checkAndRemovePendingPicpal: aUserID is null. Return");
            Logger.d(TAG, "checkAndRemovePendingPicpal()--");
            return;
        }
        Logger.d(TAG, "checkAndRemovePendingPicpal: Chekcking pending picpal initiated by userID: " + aUserID);
        for (solmeraPicpal lPicpalToCheck: iPendingPicpalsList){
            if (lPicpalToCheck == null) {
                Logger.w(TAG, "checkAndRemovePendingPicpal: lPicpalToCheck is null. continue");
                continue;
            }
            if (lPicpalToCheck.isConvoCompleted()) {
                Logger.w(TAG, "checkAndRemovePendingPicpal: lPicpalToCheck is complete. continue");
                continue;
            }
            String lOwnerString = lPicpalToCheck.getiOwner();
            Logger.d(TAG,"checkAndRemovePendingPicpal: lOwnerString: " + lOwnerString);
            if (lOwnerString == null) {
                Logger.w(TAG, "checkAndRemovePendingPicpal: lOwnerString is null. Continue");
                continue;
            }

            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);
            Logger.d(TAG, "checkAndRemovePendingPicpal: lOwnerID: "+ lOwnerID);
            if (lOwnerID == null){
                Logger.w(TAG, "checkAndRemovePendingPicpal: lownerId is null. Continue");
                continue;
            }

            // Both existence checks use the profile user's ID, not the owner's. Either file means
            // the user already responded.
            boolean lDoesParticipantFileWithTextExists = iPicpalEngine.doesParticipantFileWithTextExist(lPicpalToCheck.getmID(),
                    iPicpalEngine.getProfileUser().getmUserID());
            boolean lDoesParticipantFileExists = iPicpalEngine.doesParticipantFileExists(lPicpalToCheck.getmID(),
                    iPicpalEngine.getProfileUser().getmUserID());
            Logger.d(TAG, "checkAndRemovePendingPicpal: lDoesParticipantFileWithTextExists: "
                    + lDoesParticipantFileWithTextExists + " lDoesParticipantFileExists: "+ lDoesParticipantFileExists);

            if (!lDoesParticipantFileWithTextExists && !lDoesParticipantFileExists) {
                boolean lShouldDeletePicpal = false;
                solmeraFacebookContact lOwnerContact = solmeraFacebookContact.getFBContact(lOwnerID);
                // A missing contact and a status of null or "none" lead to the same deletion.
                if (lOwnerContact == null) { //contact doesn't exist anymore
                    Logger.w(TAG, "checkAndRemovePendingPicpal: lOwnerContact is null. Deleting");
                    lShouldDeletePicpal = true;
                }else {
                    String lUserStatus = lOwnerContact.getUserStatus();
                    Logger.d(TAG, "checkAndRemovePendingPicpal: lUserStatus: "+ lUserStatus);
                    if ((lUserStatus == null) || lUserStatus.equals("none")) {
                        Logger.w(TAG, "checkAndRemovePendingPicpal: lUserStatus is either null or NONE. Deleting");
                        lShouldDeletePicpal = true;
                    }
                }

                Logger.d(TAG, "checkAndRemovePendingPicpal: lShouldDeletePicpal: " +lShouldDeletePicpal);
                if (!lShouldDeletePicpal) {
                    Logger.d(TAG, "checkAndRemovePendingPicpal: Not deleting Picpal. Continue");
                    continue;
                }
                Logger.d(TAG, "checkAndRemovePendingPicpal: Getting Individual Huddle engine");
                IndividualHuddleEngine lEngineToLeave = iHuddleEngine.getHuddle(lPicpalToCheck.getmID());
                // A huddle not held in memory is rebuilt from the database so it can be left
                // properly.
                if (lEngineToLeave == null){
                    Logger.d(TAG, "checkAndRemovePendingPicpal: creating Individual Huddle engine from database");
                    lEngineToLeave = iHuddleEngine.createHuddleFromDatabase(lPicpalToCheck.getmID());
                }
                // If no huddle can be found, leaving is skipped but the media item is still
                // deleted and the removal broadcast.
                if (lEngineToLeave != null) {
                    Logger.e(TAG, "checkAndRemovePendingPicpal: Leaving Picpal");
                    lEngineToLeave.leaveHuddle();
                }
                Logger.d(TAG, "checkAndRemovePendingPicpal: Deleting Picpal from database and from gallery");
                // The database row is deleted before the broadcast so receivers refreshing the
                // gallery no longer find it.
                solmeraPicpal.deleteMediaItem(lPicpalToCheck.getmID());
                solmeraBroadcastUtils.broadcastRemoveShare(getActivity(), lPicpalToCheck.getmID());
            }else {
                Logger.w(TAG, "checkAndRemovePendingPicpal: User has already clicked the image. Not removing. Continue");
            }
        }
        Logger.d(TAG, "checkAndRemovePendingPicpal()--");
    }

    /**
     * On success aErrorCode is null and the share ID and type are set. On failure the code is
     * "Failed" and both are null.
     */
    private interface ShareImageAsyncInterface {
        void onImageShareComplete(String aErrorCode, String aShareID, String aShareType);
    }

    /**
     * Returns false for an empty or null ID, an unknown picpal, an empty or unparsable owner.
     * Otherwise it is true only when the owner ID equals the profile user's ID.
     */
    private boolean isPicpalCreatedByUser(String aPicpalID) {
        Logger.d(TAG, "isPicpalCreatedByUser()++");
        boolean lIsCreatedByUser = false;
        Logger.d(TAG, "isPicpalCreatedByUser: aPicpalID: "+ aPicpalID);
        if ((aPicpalID == null) || aPicpalID.isEmpty()) {
            Logger.e(TAG, "isPicpalCreatedByUser: aPicpalID is either null or empty. Return");
            Logger.d(TAG, "isPicpalCreatedByUser()--");
            return lIsCreatedByUser;
        } else {
            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
            if (lPicpal == null) {
                Logger.e(TAG, "isPicpalCreatedByUser: lPicpal is null. Return");
                Logger.d(TAG, "isPicpalCreatedByUser()--");
                return lIsCreatedByUser;
            }
            String lOwnerString = lPicpal.getiOwner();
            Logger.d(TAG,"isPicpalCreatedByUser: lOwnerString: " + lOwnerString);

            if ((lOwnerString == null) || lOwnerString.isEmpty()) {
                Logger.e(TAG, "isPicpalCreatedByUser: lOwnerString is either null or empty. Return");
                return lIsCreatedByUser;
            }
            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);
            Logger.d(TAG, "isPicpalCreatedByUser: lOwnerID: " +lOwnerID);
            if (lOwnerID == null) {
                Logger.e(TAG, "isPicpalCreatedByUser: lOwnerID is null");
                return lIsCreatedByUser;
            }
            lIsCreatedByUser = lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID());
            Logger.d(TAG, "isPicpalCreatedByUser()--");
            return lIsCreatedByUser;
        }
    }

    /**
     * Shows the gallery help at most once, driven by a count stored in the "UserProfile"
     * preferences.
     */
    public void showHelpPager(){
        // The delayed call can come after the feed has left its activity.
        if (getActivity() == null) {
            return;
        }
        solmeraSharedPreference lPreference = new solmeraSharedPreference(getActivity(), "UserProfile");
        int lShownCount = lPreference.shouldShowGalleryTips();
        Logger.d(TAG, "showHelpPager: lShownCount: "+ lShownCount);
        // Any positive count means the help was already shown.
        if (lShownCount >0) {
            //already shown
            Logger.d(TAG,"lShownCount is greater than 0. Not showing again");
            return;
        }
        Logger.d(TAG, "showHelpPager: Showing help dialog");
        // The flag is set before showing, so an exception from show() still stops later attempts.
        lPreference.setShouldShowHelpTips(1);
        try {
            FragmentManager fm = this.getChildFragmentManager();
            FragmentGalleryHelp lFragmentHelp = new FragmentGalleryHelp();
            lFragmentHelp.show(fm, "fragment_gallery_help");
        }catch (Exception e) {
            Logger.e(TAG, "showHelpPager: Exception while showing helper dialog");
            e.printStackTrace();
            return;
        }

    }

    /**
     * Sends a share request for a picpal collage. The request runs on the Volley queue, so the
     * background thread only builds and queues it.
     */
    class shareImageAsync extends AsyncTask<Void, Void, Boolean> {

	        private String iPicpalID;
            private ShareImageAsyncInterface iShareImageAsyncInterface;

	        public shareImageAsync(String aPicpalCollageID, ShareImageAsyncInterface aShareImageAsync){
	        	iPicpalID = aPicpalCollageID;
                iShareImageAsyncInterface = aShareImageAsync;
	        }
	        
	        
	        
	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	
	        	// A null ID returns false, which leads onPostExecute to the failure path.
	        	if (iPicpalID == null) {
	        		Logger.e(TAG, "iPicpalID is null. Not processing");
	        		return false;
	        	}
	        	
	        	Logger.d(TAG, "Getting picpal with id "+iPicpalID);
	        	
	        	Logger.d(TAG, "Getting resolution of file");
	        	try {
	       	
	        	solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(getActivity());
			    RequestQueue lQueue = volley.getRequestQueue();
	        	
	        	
	        	// Inside the anonymous listeners below, "this" is the listener, so the task is
	        	// captured here to reach its callback.
	        	final shareImageAsync async = this;
				StringRequest myReq = new StringRequest(Request.Method.POST,
			    		 FeedConfig.getCollageImageWallShareUrl(),  
			     	                    new Response.Listener<String>() {
			     	                        @Override
			     	                        public void onResponse(String response) {
			     	                 		   Logger.d(TAG, response.toString());
                                               // The success toast is shown for any server response
                                               // before it is parsed, so it still appears when
                                               // parsing below throws.
                                               showSuccessShareToast();
			     	                 		   try {
			     	                 			    JSONObject lResponseObject = new JSONObject(response);
			     	                 			    JSONObject lWallObject = lResponseObject.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
			     	                 			    
			     	                 			   String lShareID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_ID);
			     	                 			   long lTimeStamp = lWallObject.getLong(HuddleJSONInfo.KEY_WALL_ITEM_TIMESTAMP);
			     	                 			   String lUserID = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
			     	                 			   String lShareType = lWallObject.getString(HuddleJSONInfo.KEY_WALL_ITEM_SHARE_TYPE);
			     	                 			   int lWidth = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_WIDTH);
			     	                 			   int lHeight = lWallObject.getInt(HuddleJSONInfo.KEY_WALL_ITEM_HEIGHT);
			     	                 			   // The users field is read as a string and parsed as
			     	                 			   // a second JSON array. With users A, B and C the
			     	                 			   // description becomes "A with B, C". With only A it
			     	                 			   // is "A with ".
			     	                 			   JSONArray lUsersArray = new JSONArray(lWallObject.getString("users"));
			     	                 			   
			     	                 			   StringBuilder lPicpalUsersDescription = new StringBuilder();
			     	                 			  
			     	                 			  for (int i=0 ; i< lUsersArray.length(); i++) {
			     	                 				 String Username = lUsersArray.getJSONObject(i).getString("username");
			     	                 				 if (i==0) {
			     	                 					Logger.d(TAG, "i is 0");
			     	                 					lPicpalUsersDescription.append(Username + " with ");
			     	                 				}else if (i==1)
			     	                 					lPicpalUsersDescription.append(Username);
			     	                 				else
			     	                 					lPicpalUsersDescription.append(", "+ Username);
			     	                 			 }
			     	                 			  
			     	                 			  String lPicpalString = lPicpalUsersDescription.toString();
			     	                 			  // optString gives an empty string when subject is
			     	                 			  // absent, while the getters above throw
			     	                 			  // JSONException on a missing key.
			     	                 			  String lSubject = lWallObject.optString("subject");
			     	                 			  
			     	                 			  Logger.d(TAG, "lPicpalUsers description is "+ lPicpalUsersDescription);
			     	                 			  
			     	                 			  solmeraSharedPicpal lNewWallItem= new solmeraSharedPicpal();
		     	                 				 
			     	                 			  lNewWallItem.setiShareID(lShareID);
			     	                 			  lNewWallItem.setiUserID(lUserID);
			     	                 			  lNewWallItem.setiReceivedDate(lTimeStamp);
			     	                 			  lNewWallItem.setiShareType(lShareType);
			     	                 			  lNewWallItem.setiImageWidth(lWidth);
			     	                 			  lNewWallItem.setiImageHeight(lHeight);
			     	                 			  lNewWallItem.setiWallDescription(lPicpalString);
			     	                 			  lNewWallItem.setiSubject(lSubject);
			     	                 			 
			     	                 			 
			     	                 			  // Saves the wall item, tells listeners to refresh
			     	                 			  // the wall, then reports success with a null error
			     	                 			  // code.
			     	                 			  if (lShareID != null) {
			     	                 				  //create new wall item
			     	                 				 
			     	                 				 Logger.d(TAG, "lShareID is not null. Saving for share ID "+ lShareID);
			     	                 				 
	     	                 					     lNewWallItem.save();
	     	                 					     
	     	                 					     solmeraBroadcastUtils.broadcastRefreshWall(getActivity(), lShareID, lShareType);
	     	                 					     if (async.iShareImageAsyncInterface != null) {
                                                         async.iShareImageAsyncInterface.onImageShareComplete(null, lShareID, lShareType);
                                                     }
			     	                 			  }
			     	                 		   } catch (JSONException e) {
			     	                 			Logger.e(TAG, "JSONException while parsing data");
			     	                 			e.printStackTrace();
			     	                 		   } catch (Exception e1) {
			     	                 			   Logger.e(TAG,"Exception while parsing");
			     	                 			   e1.printStackTrace();
			     	                 		   }
			     	                        }
			     	                    },
			     	                    new Response.ErrorListener() {
			     	                        @Override
			     	                        public void onErrorResponse(VolleyError error) {
			     	                        	// A network or server error reports "Failed" with
			     	                        	// null share ID and type.
			     	                        	if (async.iShareImageAsyncInterface != null) {
		     	                        		   async.iShareImageAsyncInterface.onImageShareComplete("Failed", null, null);
		     	                        	   }
			     	                        }
			     	                    }){
	   	            
	            
		     	            @Override
		     	            public Map<String, String> getParams() throws AuthFailureError {
		     	            	
		     	                Map<String, String> params = new HashMap<String, String>();
		     	                String lAccessToken = null, lRefreshToken = null, lUserID =  null;
		     	                
		     	                lAccessToken = mProfile.getString("AccessToken", null);
		     	                lRefreshToken  = mProfile.getString("RefreshToken", null);
		     	                lUserID = mProfile.getString("PhoneNumber", null);
		     	                
		     	                
		     	               // Tokens and user ID are sent only when stored in the profile. The
		     	               // stored phone number is sent as user_id.
		     	               if (lAccessToken != null)
		     	                params.put("access_token", lAccessToken);
		     	               if (lRefreshToken != null)
		     	                params.put("refresh_token", lRefreshToken);
		     	              	if (lUserID != null)
		     	                params.put("user_id", lUserID );
		     	              	
		     	              	// iPicpalID is non-null here because doInBackground returns before
		     	              	// queuing when it is null.
		     	              	params.put("share_id", iPicpalID);
		     	                
		     	                // only the parameter names are logged, the values hold tokens
		     	                Logger.d(TAG, "My param format is " + params.keySet().toString());
		     	                return params;
		     	            }
		     	        };
		     	        
		     	        Logger.d(TAG, "My request format is "+ myReq.toString());
		     	        lQueue.add(myReq);
	        	}catch (Exception e1) {
	        		// Any exception while building or queuing the request makes the task report
	        		// false.
	        		Logger.e(TAG, "Exception while getting base 64 data");
	        		return false;
	        	}

	            // True only means the request was queued. The server reply arrives later in the
	            // Volley listeners, not through onPostExecute.
	            return true;
	        }
	 
	        @Override
	        protected void onPostExecute(Boolean result) {
	            super.onPostExecute(result);
	            if (result) {
	            	Logger.d(TAG, "Image created and Sent");

	            }else {
	                Logger.e(TAG, "Image creation failed");
                    // The failure toast appears only while the progress dialog is showing. A false
                    // result happens only for a null ID or an exception before queuing.
                    if (iProgress != null && iProgress.isShowing()) {
                        showFailShareToast();

                    }
	            }
	        }
	 
	 }
}
