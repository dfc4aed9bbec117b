package com.solmera.picpal.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.CameraPreview;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraAnimationCallback;
import com.solmera.picpal.solmeraUtils.solmeraAnimationUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;
import com.solmera.picpal.solmeraUtils.solmeraSharedPreference;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the gallery list. One backing list, mImageList, feeds three kinds of rows. An item
 * with a null or empty ID gets the friends/contacts card. The ID "StartPicpalCard" gets the start
 * card. Any other ID gets a collage or preview row. Row layouts are picked by getItemViewType, and
 * a ViewHolder records which type it was built for.
 *
 * @brief
 * Class is responsible for rendering the picpal wall. The wall is displayed as a photo gallery and thus images are stored in array list where
 * the index signifies the image ordering.
 *
 * Adapter for gallery cards. The list is laid out as optional leading cards (a start card and a
 * dummy card), then the section of picpals whose shouldRespond() is true, then all others. Each
 * section is kept in descending getPicpalOrderByEpoch() order.
 *
 * Array adapter for gallery picpals. It renders collages with text overlays, downloads missing
 * final images and keeps iImageHashMap, mImageList and the stored picpal records in step when a
 * download completes.
 *
 * iImageHashMap is keyed by Picpal ID and looked up by the ID stored in each view holder. It can
 * also hold entries added from the database that are not in mImageList.
 *
 * List adapter for picpals that also drives the contacts card. The pending and non-friend counts
 * are changed only through the increase and decrease methods and decide which card text is shown.
 *
 * Array adapter of picpals that prepares each participant's preview slot and routes its clicks to
 * the parent listener.
 *
 * Adapter for Gallery Listing.
 *
 * Adapter for the picpal list that also owns the single live camera preview shown inside rows.
 *
 * <P>
 * <B>Description</B>
 * <P>
 *
 * This is custom adapter class which is used to display the Picpal data into Gallery screen list.
 *
 * List adapter for picpals that also binds the suggested-friends, invitation and pending-cover
 * cards. It acts as a click listener and as the camera preview's action callback.
 *
 * The adapter is its own click listener and preview callback, so a single instance can be
 * registered for events from every row it builds.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements
		View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {

	private static int THUMBNAIL_SIZE_WIDTH = 200;
	private static int THUMBNAIL_SIZE_HEIGHT = 200;
	private static String TAG = "GalleryImageAdapter";
	private static String TAG1 = "GIAFilter : ";	
	private static String ERROR = "Error";
	private static final String VIEW_ALL_COMMENTS = "view all comments";
	private static final String VIEW_COMMENT = "view comment";
	
	//following flag tracks whether the send message area is clicked or not
	private boolean isClicked = false;	

	//flag tracks if any thumbnail view is being pressed or not.
	public boolean mIsPressed = false;

	/**
	 * Starts true and is cleared only by hideInvitation.
	 *
	 * Starts true while the list holds no dummy entry, so a first setFriendsInvitationLayout(true)
	 * returns early and adds nothing.
	 */
	public boolean iShouldShowInvitation = true;
	
	private OnGalleryActionListener iGalleryActionListener;
	private OnTipsListener iCameraTipsListener;
	
	public OnPicpalDownloadListener iListener;
	
	/**
	 * One preview shared by every row; assignCamera moves it between containers instead of making
	 * one per row.
	 */
	private ResizableCameraPreview iPreview;
	
	//tracks the scrolling state of the list view.
	private boolean iIsScrolling = false;

	private static final String FRIEND_DUMMY = "dummy";
	private int mResourceID;
	private Activity iActivity;
	private Context mContext;
	private View.OnTouchListener iParentTouchListener;
	/**
	 * Receives every button click of an item, so clicks are handled outside the adapter.
	 *
	 * Click listener attached to the suggested friends close button.
	 */
	private View.OnClickListener iParentClickListener;
	/**
	 * Backs the adapter; the index is the display order on the wall.
	 */
	private List<solmeraPicpal> mImageList;
	/**
	 * Stays zero unless invitations are shown and the friend lookup fills it.
	 */
	private int iPendingFriendsCount = 0;
	private ArrayList<solmeraFacebookContact> iPendingContacts;
	private int iNoneFriendsCount = 0;
	
	private OnCameraPreviewListener iPreviewListener = null;

	//Flag to choose whether to show picpal progress bar in gallery or not. It is shown by default.
    /**
     * Defaults to showing progress; it is only stored here and read by no method in this class.
     */
    private boolean iShouldShowPicpalProgress = true;

    //animation callback to control the scaling of the big camera preview.
	private solmeraAnimationCallback.onAnimationCompleteListener iScaleAnimationListener = null;

    /**
     * The value is in seconds: 14 * 24 * 60 * 60 = 1,209,600.
     *
     * Fourteen days in seconds, 14 * 24 * 3600 = 1209600. It is compared with a difference
     * computed from seconds, not milliseconds.
     */
    private static long LAST_TIME_SHOWN_PERIOD = 14 * 24 * 60 * 60; //14 days.
    
    /**
	 * Interface definition for callbacks to be invoked on camera preview events.
	 */
	public interface OnCameraPreviewListener {

		public void OnPreviewComplete(String aMessage, ResizableCameraPreview aPreview);

		public void onPreviewFrameAvailable(byte[] aData);
	}
    
    /**
	 * Interface definition for callbacks to be invoked on gallery actions.
	 */
	public interface OnGalleryActionListener {

		public void OnFirstPicpalAdded();
		
		public void onMoveToTopCalled();

		public void OnAllPicpalsDeleted();

		public void OnCameraEmbeddedCardVisible(View aEmbeddedCardFlipper, boolean aResult);

	}
	
	/**
	 * Interface definition for callbacks to be invoked when tips can be shown.
	 */
	public interface OnTipsListener {

		/**
		 * Called when the count of none or pending friends is > 0.
		 */
		public void OnInviteFriendsShown(View aView);
		
		public void OnCameraTipsAvailable(View aView);
		
		public void OnConvoImageAvailable(View aView);
	}
	
	public boolean isIsScrolling() {
		return iIsScrolling;
	}

	public void setIsScrolling(boolean aIsScrolling) {
		this.iIsScrolling = aIsScrolling;		
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return mImageList == null ? 0 : mImageList.size();
	}

	@Override
	public solmeraPicpal getItem(int aPosition) {
		// Reads ArrayAdapter's own copy of the constructor list, which is the same reference that
		// getCount sizes through mImageList.
		return super.getItem(aPosition);
	}
	
	/**
	 * Interface definition for callbacks to be invoked when a picpal or user profile download completes.
	 */
	public interface OnPicpalDownloadListener {
		/**
		 * The picture URL comes before the picpal ID here, while OnPicpalUpdated takes the picpal
		 * ID as its second argument.
		 */
		public void OnPicpalDownloadComplete(String aUserId,String aCompleteProfilePicURL ,String aPicpalID);
		public void OnUserProfileDownloadComplete(String aUserId,String aCompleteProfilePicURL);
	}
	
	private SharedPreferences iConfigPreference;
	
	public List<String> iSharedImagesList;
	
	public solmeraPicpalEngine iPicpalEngine;
	
	/**
	 * Keyed by Picpal ID. In getView the entry stored here takes precedence over the list item for
	 * like and comment state. An item is added only the first time its ID is seen.
	 *
	 * Picpals keyed by their ID; delete and remove drop entries here along with the list.
	 *
	 * Keyed by picpal ID. addNewPicpal and addSharedPicpal update it at once, while the list
	 * catches up later on the main thread.
	 *
	 * Keyed by share ID, as used in the download callback.
	 */
	public HashMap<String, solmeraPicpal> iImageHashMap;
	
	/**
	 * Picpals whose work is still running, keyed by ID; cleared for an ID on delete and on
	 * removeSharedImage.
	 *
	 * Picpals whose final image download is running, keyed by getmID. Entries are removed in the
	 * download callback.
	 */
	private HashMap<String, solmeraPicpal> iInProgressPicpalHashMap;
	ArrayList<Bitmap> iBitmapsToBeRecycled;

	private OnPicpalUpdateListener iOnPicpalUpdateListener;
	
	/**
	 * Interface definition for callbacks to be invoked when a picpal is updated.
	 */
	public interface OnPicpalUpdateListener {
		public void OnPicpalUpdated(String status, String errcode);
	}
	
	/**
	 * getView also removes entries from this list when it drops an invalid item from mImageList,
	 * so the two lists stay in step.
	 *
	 * Picpals that should be responded to, newest at index 0. Its size gives the length of the
	 * pending section in mImageList, so it must change together with that section.
	 *
	 * The entry at index 0 is the one shown on the contact card. showNextPendingPicpal removes it.
	 */
	public List<solmeraPicpal> iPendingPicpalsList;
	public List<solmeraPicpal> iCompletedPicpalsList;
	
	private ConcurrentHashMap<String, solmeraFacebookContact> iContactsHashmap;
	
	/**
	 * Contacts shown in the suggested-friends card. Entries 0 to 3 fill its four slots, so the
	 * list needs at least four entries, padded with "dummy" contacts when short.
	 */
	private ArrayList<solmeraFacebookContact> iSuggestedFriendsContacts;

	public GalleryImageAdapter(Activity aActivity,
			View.OnClickListener aParentClickListener,
			View.OnTouchListener aParentTouchListener, int resource,
			List<solmeraPicpal> objects, List<String> aSharedImagesList, solmeraPicpalEngine aEngine, HashMap<String, solmeraPicpal> aPicpalHashMap, boolean aShouldShowInvitation, List<solmeraPicpal> aPendingPicpalsList,
			List<solmeraPicpal> aCompletedPicpalsList, OnPicpalUpdateListener aOnPicpalUpdateListener) {
		// The adapter is built on the activity's base context, not the activity itself. The same
		// list reference goes to ArrayAdapter and to mImageList below, so getCount and getItem
		// read one list.
		super((Context) aActivity.getBaseContext(), resource, objects);
		this.iActivity = aActivity;
		this.mContext = (Context) aActivity.getBaseContext();
		this.mResourceID = resource;	
		this.iPendingContacts = new ArrayList<solmeraFacebookContact>();
		//get the list of pending and none friends only if we are to show invitations.
		if (aShouldShowInvitation) {
            // This runs before mImageList, the preference, the engine and the maps are assigned,
            // so at this point only iActivity, mContext, mResourceID and iPendingContacts are set.
            getAllPendingAndNoneFriendsList();
		}
		
		// show suggestions only when the suggestion card can be shown
		if (solmeraHuddleUtils.canShowSuggestionCard(mContext)) {
			// Needs mContext, which is why mContext is assigned before this check. Like the call
			// above, it runs before the later fields are set.
			getAllSuggestedFriends();
		}
		
		this.mImageList = objects;
		// Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
		this.iConfigPreference = this.mContext.getSharedPreferences(
				"HuddleConfig", 0);
		this.iParentClickListener = aParentClickListener;
		this.iParentTouchListener = aParentTouchListener;
		this.iSharedImagesList = aSharedImagesList;
		this.iPicpalEngine = aEngine;
		this.iImageHashMap = aPicpalHashMap;
		// Always starts empty; it is never taken from the caller.
		this.iInProgressPicpalHashMap = new HashMap<String, solmeraPicpal>();
		this.iBitmapsToBeRecycled = new ArrayList<Bitmap>();
		// Set after the constructor's friend lookups, which used the parameter directly.
		this.iShouldShowInvitation = aShouldShowInvitation;
		this.iOnPicpalUpdateListener = aOnPicpalUpdateListener;
		this.iPendingPicpalsList = aPendingPicpalsList;
		this.iCompletedPicpalsList = aCompletedPicpalsList;
		// The cast throws ClassCastException unless the manifest's application class is
		// PicpalApplication.
		PicpalApplication application = (PicpalApplication)aActivity.getApplicationContext();
		// Holds the map the application returns rather than a new one, so contact changes made
		// elsewhere are seen here.
		this.iContactsHashmap = application.getFacebookContacts();
	}


    /**
     * Holder for the start card layout. It is stored as the row's tag instead of a ViewHolder, so
     * any code reading a tag must check its type before casting.
     *
     * Start cards tag their views with this holder. The timestamp and visible-view updates skip
     * such views.
     *
     * Stored as a view tag. iUserImageOne carries an integer tag, where non-zero means the camera
     * preview is attached to it.
     *
     * Stored as a row view's tag. A tag of Integer 1 on iUserImageOne means the preview was
     * already started for that tile.
     */
    public class StartPicpalViewHolder {
        public ImageView iStartCardCameraButton;
        public ImageView iStartCardHideButton;
        public RelativeLayout iUserImageOne;
        RelativeLayout iUserImageContainer;
        ImageView iUserImageTwo;
        RelativeLayout iRootView;
    }

    /**
     * Attached as a keyed tag (setTag(id, details)) to each clickable child of a row. The shared
     * click listener reads it back to learn which item and position was tapped.
     *
     * Tagged on each clickable view of a gallery item, so the shared click listener can tell which
     * picpal and position was touched.
     */
    public class ViewDetails {
        public String iPicpalID;
        public int iPosition;
        public solmeraPicpal iSolmeraPicpal;
    }

    /**
     * Builds or rebinds one row. A recycled convertView is reused only when its tag's view type
     * matches the current one. Otherwise the old holder's image caches are released and a fresh
     * layout is inflated. Every reused row is first reset to default visibility, text and
     * listeners, and only then updated for the current item's state. Skipping that reset lets
     * state from the previous item show through.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 0 == contact_info
        // 1 == gallery_item_count_2
        // 2 == gallery_item_count_3
        // 3 == gallery_item_count_4
        // 4 == gallery_item_count_2_complete
        // 5 == gallery_item_count_4_complete
        // 6 == Start Picpal Card
        //7 == selfie
        //8 == convo_gallery_item_3_1_2
        //9 == convo_gallery_item_4_1_2_3
        int lViewType = 0;

        Logger.d(TAG, "getView()++ : " + position);
        Logger.d(TAG, "position " + position);

        solmeraPicpal imageItem = mImageList.get(position);
        lViewType = getItemViewType(position);
        String lPicpalID = imageItem.getmID();
        View currentView = convertView;
        StartPicpalViewHolder lCameraHolder;
        ViewDetails lViewDetails = new ViewDetails();
        boolean lIsHolderReused = false;

        // A null or empty ID marks a contacts card rather than a real Picpal, so it never reaches
        // the collage path below.
        if(lPicpalID!=null && !lPicpalID.isEmpty()) {
            if (!lPicpalID.equals("StartPicpalCard")) {
                Logger.d(TAG, "Info if of gallery. Displaying gallery info");
                // Details handed to the click listeners through the view tags
                lViewDetails.iPosition = position;
                lViewDetails.iPicpalID = mImageList.get(position).getmID();
                lViewDetails.iSolmeraPicpal = mImageList.get(position);

                // Check if the existing view is being reused, otherwise inflate the view
                Logger.d(TAG, "User Count : " + imageItem.getUsersCount());
                if (lViewDetails.iPicpalID != null && !lViewDetails.iPicpalID.isEmpty()) {
                    ViewHolder lHolder = null;
                    if (currentView == null) {
                        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (lViewType == 1) {
                            Logger.d(TAG, "inflating count 2 for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_2, parent, false);
                        } else if (lViewType == 2) {
                            Logger.d(TAG, "inflating 3 count for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_3, parent, false);
                        } else if (lViewType == 3) {
                            Logger.d(TAG, "inflating 3 count for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_4, parent, false);
                        } else if (lViewType == 4) {
                            Logger.d(TAG, "inflating 4 count complete for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_2_completed, parent, false);
                        } else if (lViewType == 5) {
                            Logger.d(TAG, "inflating 5 count complete for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_4_completed, parent, false);
                        } else if (lViewType == 6) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                        } else if (lViewType == 7) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.convo_gallery_item_selfie, parent, false);
                        } else if (lViewType == 8) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.convo_gallery_item_3_1_2, parent, false);
                        } else if (lViewType == 9) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.convo_gallery_item_4_1_2_3, parent, false);
                        }

                        // The start card layout has none of the collage views, so no ViewHolder is
                        // built for it here.
                        if (lViewType != 6) {

                            lHolder = new ViewHolder();
                            lHolder.iGalleryItemTopItem = (RelativeLayout) currentView.findViewById(R.id.description_layout);
                            lHolder.iImageViewContainer = (FrameLayout) currentView.findViewById(R.id.collage_image_layout);
                            lHolder.collageImage = (ImageView) currentView.findViewById(R.id.collage_image_item);

                            if (lHolder.collageImage != null) {
                                lHolder.collageImage.setOnClickListener(iParentClickListener);
                            }

                            lHolder.iGalleryItemLayout = (RelativeLayout) currentView.findViewById(R.id.gallery_item);
                            // Tags are keyed by the view's own ID, so several ViewDetails
                            // references can sit on views within the same row without overwriting
                            // each other.
                            lHolder.iGalleryItemLayout.setTag(R.id.gallery_item, lViewDetails);

                            lHolder.collageTime = (TextView) currentView.findViewById(R.id.collage_date_created);

                            lHolder.memberDetails = (TextView) currentView.findViewById(R.id.gallery_member_description);
                            lHolder.collageStatus = (TextView) currentView.findViewById(R.id.collage_error);

                            lHolder.sharePicpal = (ImageView) currentView.findViewById(R.id.post_picpal_image);

                            lHolder.iCommentButton = (ImageView) currentView.findViewById(R.id.comment_button);
                            lHolder.iCommentButton.setOnClickListener(iParentClickListener);
                            lHolder.iCommentButton.setTag(R.id.comment_button, lViewDetails);

                            lHolder.iLikeButton = (ImageView) currentView.findViewById(R.id.gallery_like_image);
                            lHolder.iLikeButton.setOnClickListener(iParentClickListener);
                            lHolder.iLikeButton.setTag(R.id.gallery_like_image, lViewDetails);

                            lHolder.iCommentCount = (TextView) currentView.findViewById(R.id.comment_count);
                            lHolder.iCommentCount.setOnClickListener(iParentClickListener);
                            lHolder.iCommentCount.setTag(R.id.comment_count, lViewDetails);

                            lHolder.iLikeCount = (TextView) currentView.findViewById(R.id.like_count);
                            lHolder.iLikeCount.setOnClickListener(iParentClickListener);
                            lHolder.iLikeCount.setTag(R.id.like_count, lViewDetails);

                            lHolder.iViewAllComment = (TextView) currentView.findViewById(R.id.view_comments);
                            lHolder.iViewAllComment.setOnClickListener(iParentClickListener);
                            lHolder.iViewAllComment.setTag(R.id.view_comments, lViewDetails);


                            lHolder.iHideButton = (ImageView) currentView.findViewById(R.id.hide_picpal_icon);
                            lHolder.iHideButton.setOnClickListener(iParentClickListener);
                            lHolder.iHideButton.setTag(R.id.hide_picpal_icon, lViewDetails);

                            lHolder.iCommentContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_comment_container);
                            lHolder.iComment1Username = (TextView) currentView.findViewById(R.id.comment1_username);
                            lHolder.iComment1Username.setOnClickListener(iParentClickListener);
                            lHolder.iComment1Username.setTag(R.id.comment1_username, lViewDetails);


                            lHolder.iComment2Username = (TextView) currentView.findViewById(R.id.comment2_username);
                            lHolder.iComment2Username.setOnClickListener(iParentClickListener);
                            lHolder.iComment2Username.setTag(R.id.comment2_username, lViewDetails);

                            lHolder.iCollageOptionLayout = (RelativeLayout) currentView.findViewById(R.id.picpal_option_layout);
                            lHolder.iSharePicpalLayout = (LinearLayout) currentView.findViewById(R.id.share_layout);
                            lHolder.iSharePicpalText = (TextView) currentView.findViewById(R.id.share_picpal_text);
                            lHolder.iImageShareDivider = currentView.findViewById(R.id.image_share_divider);

                            lHolder.iPreviewImages = new ImageView[4];
                            lHolder.iPreviewImages[0] = (ImageView) currentView.findViewById(R.id.intermediate_user_one);
                            lHolder.iPreviewImages[1] = (ImageView) currentView.findViewById(R.id.intermediate_user_two);
                            lHolder.iPreviewImages[2] = (ImageView) currentView.findViewById(R.id.intermediate_user_three);
                            lHolder.iPreviewImages[3] = (ImageView) currentView.findViewById(R.id.intermediate_user_four);

                            lHolder.iPreviewLayout = (RelativeLayout) currentView.findViewById(R.id.preview_container);

                            lHolder.iCameraLayout = new RelativeLayout[4];
                            lHolder.iCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_one);
                            lHolder.iCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_two);
                            lHolder.iCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_three);
                            lHolder.iCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_four);

                            lHolder.iPreviewContainer = new RelativeLayout[4];
                            lHolder.iPreviewContainer[0] = (RelativeLayout) currentView.findViewById(R.id.preview_container_one);
                            lHolder.iPreviewContainer[1] = (RelativeLayout) currentView.findViewById(R.id.preview_container_two);
                            lHolder.iPreviewContainer[2] = (RelativeLayout) currentView.findViewById(R.id.preview_container_three);
                            lHolder.iPreviewContainer[3] = (RelativeLayout) currentView.findViewById(R.id.preview_container_four);

                            lHolder.iPendingCoverRoot = new RelativeLayout[4];
                            lHolder.iBlurredImageText = new TextView[4];
                            lHolder.iMissedUserRoot = new RelativeLayout[4];
                            lHolder.iMissedUserText = new TextView[4];

                            // Layouts for fewer participants lack some of the four preview slots.
                            // The arrays always have length 4, and slots missing from the layout
                            // stay null. Every later access to these arrays checks for null.
                            int lPendingCoverPosition;
                            for (lPendingCoverPosition = 0; lPendingCoverPosition < 4; lPendingCoverPosition++) {
                                if (lHolder.iPreviewContainer[lPendingCoverPosition] != null) {
                                    lHolder.iPendingCoverRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.pending_inviation_layout_root);
                                    lHolder.iBlurredImageText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.picpal_pending_invitation_text_message);

                                    lHolder.iMissedUserRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_layout_root);
                                    lHolder.iMissedUserText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_info_text);
                                }
                            }

                            lHolder.iConvoCameraButton = new ImageView[4];
                            lHolder.iPreviewUpdateBorder = new View[4];

                            int lPreviewCount = 0;
                            int lResourceID;

                            for (lPreviewCount = 0; lPreviewCount < 4; lPreviewCount++) {
                                Logger.d(TAG, "For convo: lPreviewCount: " + lPreviewCount);
                                // Maps slot index 0 to 3 onto that slot's camera button ID. The
                                // loop bound means the default case is never taken.
                                switch (lPreviewCount) {
                                    case 0:
                                        lResourceID = R.id.convo_camera_button_one;
                                        break;
                                    case 1:
                                        lResourceID = R.id.convo_camera_button_two;
                                        break;
                                    case 2:
                                        lResourceID = R.id.convo_camera_button_three;
                                        break;
                                    case 3:
                                        lResourceID = R.id.convo_camera_button_four;
                                        break;
                                    default:
                                        lResourceID = 0;
                                        break;
                                }

                                if (lHolder.iPreviewContainer[lPreviewCount] != null) {
                                    Logger.d(TAG, "For convo: iPreviewContainer is not null. Checking for convocamerabutton");
                                    lHolder.iConvoCameraButton[lPreviewCount] = (ImageView) lHolder.iPreviewContainer[lPreviewCount].findViewById(lResourceID);
                                    lHolder.iPreviewUpdateBorder[lPreviewCount] = lHolder.iPreviewContainer[lPreviewCount].findViewById(R.id.preview_update_highlight);
                                    if (lHolder.iConvoCameraButton[lPreviewCount] != null) {
                                        Logger.d(TAG, "ConvoCameraButton is not null for position " + lPreviewCount + " Picpal at position: " + position);
                                    }
                                }
                            }

                            lHolder.iCompleteShareLayout = (RelativeLayout) currentView.findViewById(R.id.share_time_layout);

                            lHolder.iSocialShareIcon = (ImageView) currentView.findViewById(R.id.share_social_icon);
                            // Each camera layout carries the whole holder as its plain tag, so a
                            // handler given only the camera view can reach the rest of the row.
                            if (lHolder.iCameraLayout[0] != null) {
                                lHolder.iCameraLayout[0].setTag(lHolder);
                            }
                            if (lHolder.iCameraLayout[1] != null) {
                                lHolder.iCameraLayout[1].setTag(lHolder);
                            }
                            if (lHolder.iCameraLayout[2] != null) {
                                lHolder.iCameraLayout[2].setTag(lHolder);
                            }
                            if (lHolder.iCameraLayout[3] != null) {
                                lHolder.iCameraLayout[3].setTag(lHolder);
                            }

                            lHolder.iWaitingLayout = new RelativeLayout[4];
                            lHolder.iWaitingLayout[0] = (RelativeLayout) currentView.findViewById(R.id.user_status_one);
                            lHolder.iWaitingLayout[1] = (RelativeLayout) currentView.findViewById(R.id.user_status_two);
                            lHolder.iWaitingLayout[2] = (RelativeLayout) currentView.findViewById(R.id.user_status_three);
                            lHolder.iWaitingLayout[3] = (RelativeLayout) currentView.findViewById(R.id.user_status_four);

                            lHolder.iWaitingText = new TextView[4];
                            if (lHolder.iWaitingLayout[0] != null) {
                                lHolder.iWaitingText[0] = (TextView) lHolder.iWaitingLayout[0].findViewById(R.id.status_text);
                            }
                            if (lHolder.iWaitingLayout[1] != null) {
                                lHolder.iWaitingText[1] = (TextView) lHolder.iWaitingLayout[1].findViewById(R.id.status_text);
                            }
                            if (lHolder.iWaitingLayout[2] != null) {
                                lHolder.iWaitingText[2] = (TextView) lHolder.iWaitingLayout[2].findViewById(R.id.status_text);
                            }
                            if (lHolder.iWaitingLayout[3] != null) {
                                lHolder.iWaitingText[3] = (TextView) lHolder.iWaitingLayout[3].findViewById(R.id.status_text);
                            }

                            // Types 1 to 3 also resize the preview container, and only when that
                            // container exists in the layout. The other types resize just the
                            // collage image.
                            if (lViewType != 1 && lViewType != 2 && lViewType != 3) {
                                adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                            } else {
                                if (lHolder.iPreviewLayout != null) {
                                    adjustContainerSize(lHolder.iPreviewLayout, lViewType);
                                    adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                                }
                            }
                            lHolder.iLiveCameraLayout = new RelativeLayout[4];
                            lHolder.iLiveCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_one);
                            lHolder.iLiveCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_two);
                            lHolder.iLiveCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_three);
                            lHolder.iLiveCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_four);
                            // Recorded so that the next time this view is recycled, a type
                            // mismatch can be detected and the layout inflated again.
                            lHolder.iViewType = lViewType;
                        }

                        currentView.setTag(lHolder);

                    } else {
                        // Recycled view. If the holder was built for another view type, its
                        // Picasso/Glide caches are released before the layout is replaced. This
                        // stops image memory held by the old row from lingering. When the type
                        // matches, the holder is kept and lIsHolderReused is set, which later
                        // triggers explicit cache release.
                        lHolder = (ViewHolder) currentView.getTag();
                        if (lHolder.iViewType != lViewType) {
                            releaseCacheForCollage(lHolder);
                            releaseCacheForPreviews(lHolder);

                            Logger.d(TAG, "iViewType mismatch with lViewType. Loading it again.");

                            final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (lViewType == 1) {
                                Logger.d(TAG, "inflating count 2 for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_2, parent, false);
                            } else if (lViewType == 2) {
                                Logger.d(TAG, "inflating 3 count for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_3, parent, false);
                            } else if (lViewType == 3) {
                                Logger.d(TAG, "inflating 3 count for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_4, parent, false);
                            } else if (lViewType == 4) {
                                Logger.d(TAG, "inflating 4 count complete for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_2_completed, parent, false);
                            } else if (lViewType == 5) {
                                Logger.d(TAG, "inflating 5 count complete for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_4_completed, parent, false);
                            } else if (lViewType == 6) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                            } else if (lViewType == 7) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.convo_gallery_item_selfie, parent, false);
                            } else if (lViewType == 8) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.convo_gallery_item_3_1_2, parent, false);
                            } else if (lViewType == 9) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.convo_gallery_item_4_1_2_3, parent, false);
                            }

                            if (lViewType != 6) {

                                lHolder = new ViewHolder();
                                lHolder.iGalleryItemTopItem = (RelativeLayout) currentView.findViewById(R.id.description_layout);
                                lHolder.iImageViewContainer = (FrameLayout) currentView.findViewById(R.id.collage_image_layout);
                                lHolder.collageImage = (ImageView) currentView.findViewById(R.id.collage_image_item);

                                lHolder.iGalleryItemLayout = (RelativeLayout) currentView.findViewById(R.id.gallery_item);
                                lHolder.iGalleryItemLayout.setTag(R.id.gallery_item, lViewDetails);

                                lHolder.collageTime = (TextView) currentView.findViewById(R.id.collage_date_created);

                                lHolder.memberDetails = (TextView) currentView.findViewById(R.id.gallery_member_description);
                                lHolder.collageStatus = (TextView) currentView.findViewById(R.id.collage_error);

                                lHolder.sharePicpal = (ImageView) currentView.findViewById(R.id.post_picpal_image);

                                lHolder.iCommentButton = (ImageView) currentView.findViewById(R.id.comment_button);
                                lHolder.iCommentButton.setOnClickListener(iParentClickListener);
                                lHolder.iCommentButton.setTag(R.id.comment_button, lViewDetails);

                                lHolder.iLikeButton = (ImageView) currentView.findViewById(R.id.gallery_like_image);
                                lHolder.iLikeButton.setOnClickListener(iParentClickListener);
                                lHolder.iLikeButton.setTag(R.id.gallery_like_image, lViewDetails);

                                lHolder.iCommentCount = (TextView) currentView.findViewById(R.id.comment_count);
                                lHolder.iCommentCount.setOnClickListener(iParentClickListener);
                                lHolder.iCommentCount.setTag(R.id.comment_count, lViewDetails);

                                lHolder.iLikeCount = (TextView) currentView.findViewById(R.id.like_count);
                                lHolder.iLikeCount.setOnClickListener(iParentClickListener);
                                lHolder.iLikeCount.setTag(R.id.like_count, lViewDetails);

                                lHolder.iViewAllComment = (TextView) currentView.findViewById(R.id.view_comments);
                                lHolder.iViewAllComment.setOnClickListener(iParentClickListener);
                                lHolder.iViewAllComment.setTag(R.id.view_comments, lViewDetails);

                                lHolder.iHideButton = (ImageView) currentView.findViewById(R.id.hide_picpal_icon);
                                lHolder.iHideButton.setOnClickListener(iParentClickListener);
                                lHolder.iHideButton.setTag(R.id.hide_picpal_icon, lViewDetails);

                                lHolder.iCommentContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_comment_container);
                                lHolder.iComment1Username = (TextView) currentView.findViewById(R.id.comment1_username);
                                lHolder.iComment1Username.setOnClickListener(iParentClickListener);
                                lHolder.iComment1Username.setTag(R.id.comment1_username, lViewDetails);


                                lHolder.iComment2Username = (TextView) currentView.findViewById(R.id.comment2_username);
                                lHolder.iComment2Username.setOnClickListener(iParentClickListener);
                                lHolder.iComment2Username.setTag(R.id.comment2_username, lViewDetails);

                                lHolder.iCollageOptionLayout = (RelativeLayout) currentView.findViewById(R.id.picpal_option_layout);
                                lHolder.iSharePicpalLayout = (LinearLayout) currentView.findViewById(R.id.share_layout);
                                lHolder.iSharePicpalText = (TextView) currentView.findViewById(R.id.share_picpal_text);
                                lHolder.iImageShareDivider = currentView.findViewById(R.id.image_share_divider);

                                lHolder.iPreviewImages = new ImageView[4];
                                lHolder.iPreviewImages[0] = (ImageView) currentView.findViewById(R.id.intermediate_user_one);
                                lHolder.iPreviewImages[1] = (ImageView) currentView.findViewById(R.id.intermediate_user_two);
                                lHolder.iPreviewImages[2] = (ImageView) currentView.findViewById(R.id.intermediate_user_three);
                                lHolder.iPreviewImages[3] = (ImageView) currentView.findViewById(R.id.intermediate_user_four);

                                lHolder.iPreviewLayout = (RelativeLayout) currentView.findViewById(R.id.preview_container);
                                lHolder.iCameraLayout = new RelativeLayout[4];
                                lHolder.iCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_one);
                                lHolder.iCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_two);
                                lHolder.iCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_three);
                                lHolder.iCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_four);


                                lHolder.iPreviewContainer = new RelativeLayout[4];
                                lHolder.iPreviewContainer[0] = (RelativeLayout) currentView.findViewById(R.id.preview_container_one);
                                lHolder.iPreviewContainer[1] = (RelativeLayout) currentView.findViewById(R.id.preview_container_two);
                                lHolder.iPreviewContainer[2] = (RelativeLayout) currentView.findViewById(R.id.preview_container_three);
                                lHolder.iPreviewContainer[3] = (RelativeLayout) currentView.findViewById(R.id.preview_container_four);

                                lHolder.iPendingCoverRoot = new RelativeLayout[4];
                                lHolder.iBlurredImageText = new TextView[4];
                                lHolder.iMissedUserRoot = new RelativeLayout[4];
                                lHolder.iMissedUserText = new TextView[4];

                                int lPendingCoverPosition;
                                for (lPendingCoverPosition = 0; lPendingCoverPosition < 4; lPendingCoverPosition++) {
                                    if (lHolder.iPreviewContainer[lPendingCoverPosition] != null) {
                                        lHolder.iPendingCoverRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.pending_inviation_layout_root);
                                        lHolder.iBlurredImageText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.picpal_pending_invitation_text_message);

                                        lHolder.iMissedUserRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_layout_root);
                                        lHolder.iMissedUserText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_info_text);
                                    }
                                }

                                lHolder.iConvoCameraButton = new ImageView[4];
                                lHolder.iPreviewUpdateBorder = new View[4];

                                int lPreviewCount = 0;
                                int lResourceID;

                                for (lPreviewCount = 0; lPreviewCount < 4; lPreviewCount++) {
                                    Logger.d(TAG, "For convo: lPreviewCount: " + lPreviewCount);
                                    switch (lPreviewCount) {
                                        case 0:
                                            lResourceID = R.id.convo_camera_button_one;
                                            break;
                                        case 1:
                                            lResourceID = R.id.convo_camera_button_two;
                                            break;
                                        case 2:
                                            lResourceID = R.id.convo_camera_button_three;
                                            break;
                                        case 3:
                                            lResourceID = R.id.convo_camera_button_four;
                                            break;
                                        default:
                                            lResourceID = 0;
                                            break;
                                    }

                                    if (lHolder.iPreviewContainer[lPreviewCount] != null) {
                                        Logger.d(TAG, "For convo: lPreviewCount: " + lPreviewCount + " getting convo icon");
                                        lHolder.iConvoCameraButton[lPreviewCount] = (ImageView) lHolder.iPreviewContainer[lPreviewCount].findViewById(lResourceID);
                                        lHolder.iPreviewUpdateBorder[lPreviewCount] = lHolder.iPreviewContainer[lPreviewCount].findViewById(R.id.preview_update_highlight);
                                        if (lHolder.iConvoCameraButton[lPreviewCount] != null) {
                                            Logger.d(TAG, "ConvoCameraButton is not null for position " + lPreviewCount + " Picpal at position: " + position);
                                        }
                                    }
                                }

                                lHolder.iCompleteShareLayout = (RelativeLayout) currentView.findViewById(R.id.share_time_layout);

                                lHolder.iSocialShareIcon = (ImageView) currentView.findViewById(R.id.share_social_icon);
                                if (lHolder.iCameraLayout[0] != null) {
                                    lHolder.iCameraLayout[0].setTag(lHolder);
                                }
                                if (lHolder.iCameraLayout[1] != null) {
                                    lHolder.iCameraLayout[1].setTag(lHolder);
                                }
                                if (lHolder.iCameraLayout[2] != null) {
                                    lHolder.iCameraLayout[2].setTag(lHolder);
                                }
                                if (lHolder.iCameraLayout[3] != null) {
                                    lHolder.iCameraLayout[3].setTag(lHolder);
                                }

                                lHolder.iWaitingLayout = new RelativeLayout[4];
                                lHolder.iWaitingLayout[0] = (RelativeLayout) currentView.findViewById(R.id.user_status_one);
                                lHolder.iWaitingLayout[1] = (RelativeLayout) currentView.findViewById(R.id.user_status_two);
                                lHolder.iWaitingLayout[2] = (RelativeLayout) currentView.findViewById(R.id.user_status_three);
                                lHolder.iWaitingLayout[3] = (RelativeLayout) currentView.findViewById(R.id.user_status_four);

                                lHolder.iWaitingText = new TextView[4];
                                if (lHolder.iWaitingLayout[0] != null) {
                                    lHolder.iWaitingText[0] = (TextView) lHolder.iWaitingLayout[0].findViewById(R.id.status_text);
                                }
                                if (lHolder.iWaitingLayout[1] != null) {
                                    lHolder.iWaitingText[1] = (TextView) lHolder.iWaitingLayout[1].findViewById(R.id.status_text);
                                }
                                if (lHolder.iWaitingLayout[2] != null) {
                                    lHolder.iWaitingText[2] = (TextView) lHolder.iWaitingLayout[2].findViewById(R.id.status_text);
                                }
                                if (lHolder.iWaitingLayout[3] != null) {
                                    lHolder.iWaitingText[3] = (TextView) lHolder.iWaitingLayout[3].findViewById(R.id.status_text);
                                }

                                if (lViewType != 1 && lViewType != 2 && lViewType != 3) {
                                    adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                                } else {
                                    if (lHolder.iPreviewLayout != null) {
                                        adjustContainerSize(lHolder.iPreviewLayout, lViewType);
                                        adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                                    }
                                }
                                lHolder.iLiveCameraLayout = new RelativeLayout[4];
                                lHolder.iLiveCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_one);
                                lHolder.iLiveCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_two);
                                lHolder.iLiveCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_three);
                                lHolder.iLiveCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_four);
                                lHolder.iViewType = lViewType;

                            } else {
                                lIsHolderReused = true;
                            }

                            currentView.setTag(lHolder);
                        } else {
                            lIsHolderReused = true;
                        }

                        // Recycled rows may still carry click listeners on the waiting layouts
                        // from a previous item. They are cleared here and not set again in this
                        // method.
                        if (lHolder.iWaitingLayout[0] != null) {
                            lHolder.iWaitingLayout[0].setOnClickListener(null);
                        }
                        if (lHolder.iWaitingLayout[1] != null) {
                            lHolder.iWaitingLayout[1].setOnClickListener(null);
                        }
                        if (lHolder.iWaitingLayout[2] != null) {
                            lHolder.iWaitingLayout[2].setOnClickListener(null);
                        }
                        if (lHolder.iWaitingLayout[3] != null) {
                            lHolder.iWaitingLayout[3].setOnClickListener(null);
                        }

                        if (lHolder.collageImage != null) {
                            lHolder.collageImage.setOnClickListener(iParentClickListener);
                        }

                        // Rebound on every reuse, because the holder still points its tags at the
                        // ViewDetails of the item it showed before.
                        lHolder.iCommentButton = (ImageView) currentView.findViewById(R.id.comment_button);
                        lHolder.iCommentButton.setOnClickListener(iParentClickListener);
                        lHolder.iCommentButton.setTag(R.id.comment_button, lViewDetails);

                        lHolder.iLikeButton = (ImageView) currentView.findViewById(R.id.gallery_like_image);
                        lHolder.iLikeButton.setOnClickListener(iParentClickListener);
                        lHolder.iLikeButton.setTag(R.id.gallery_like_image, lViewDetails);

                        lHolder.iViewAllComment = (TextView) currentView.findViewById(R.id.view_comments);
                        lHolder.iViewAllComment.setOnClickListener(iParentClickListener);
                        lHolder.iViewAllComment.setTag(R.id.view_comments, lViewDetails);

                        lHolder.iComment1Username.setOnClickListener(iParentClickListener);
                        lHolder.iComment1Username.setTag(R.id.comment1_username, lViewDetails);

                        lHolder.iComment2Username.setOnClickListener(iParentClickListener);
                        lHolder.iComment2Username.setTag(R.id.comment2_username, lViewDetails);

                        lHolder.iCommentCount = (TextView) currentView.findViewById(R.id.comment_count);
                        lHolder.iCommentCount.setOnClickListener(iParentClickListener);
                        lHolder.iCommentCount.setTag(R.id.comment_count, lViewDetails);

                        lHolder.iLikeCount = (TextView) currentView.findViewById(R.id.like_count);
                        lHolder.iLikeCount.setOnClickListener(iParentClickListener);
                        lHolder.iLikeCount.setTag(R.id.like_count, lViewDetails);

                        lHolder.iHideButton = (ImageView) currentView.findViewById(R.id.hide_picpal_icon);
                        lHolder.iHideButton.setOnClickListener(iParentClickListener);
                        lHolder.iHideButton.setTag(R.id.hide_picpal_icon, lViewDetails);
                    }

                    Logger.d(TAG, "holder.iViewType: " + lHolder.iViewType);

                    // Runs for both new and reused holders, so the share icon always reports the
                    // current item.
                    lHolder.iSocialShareIcon.setOnClickListener(iParentClickListener);
                    lHolder.iSocialShareIcon.setTag(R.id.share_social_icon, lViewDetails);

                    lHolder.iCollageID = imageItem.getmID();

                    // The block from here to the waiting-text reset puts every per-slot view back
                    // to its default state. Status handling later turns on only what applies to
                    // this item.
                    if (lHolder.iCameraLayout[0] != null) {
                        lHolder.iCameraLayout[0].setVisibility(View.GONE);
                    }
                    if (lHolder.iCameraLayout[1] != null) {
                        lHolder.iCameraLayout[1].setVisibility(View.GONE);
                    }
                    if (lHolder.iCameraLayout[2] != null) {
                        lHolder.iCameraLayout[2].setVisibility(View.GONE);
                    }
                    if (lHolder.iCameraLayout[3] != null) {
                        lHolder.iCameraLayout[3].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[0] != null) {
                        lHolder.iLiveCameraLayout[0].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[1] != null) {
                        lHolder.iLiveCameraLayout[1].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[2] != null) {
                        lHolder.iLiveCameraLayout[2].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[3] != null) {
                        lHolder.iLiveCameraLayout[3].setVisibility(View.GONE);
                    }
                    //Setting the convo camera buttons as gone by default
                    if (lHolder.iConvoCameraButton[0] != null) {
                        lHolder.iConvoCameraButton[0].setVisibility(View.GONE);
                    }
                    if (lHolder.iConvoCameraButton[1] != null) {
                        lHolder.iConvoCameraButton[1].setVisibility(View.GONE);
                    }
                    if (lHolder.iConvoCameraButton[2] != null) {
                        lHolder.iConvoCameraButton[2].setVisibility(View.GONE);
                    }
                    if (lHolder.iConvoCameraButton[3] != null) {
                        lHolder.iConvoCameraButton[3].setVisibility(View.GONE);
                    }

                    //Setting the preview border layout as invisible
                    if (lHolder.iPreviewUpdateBorder[0] != null) {
                        lHolder.iPreviewUpdateBorder[0].setVisibility(View.INVISIBLE);
                    }

                    if (lHolder.iPreviewUpdateBorder[1] != null) {
                        lHolder.iPreviewUpdateBorder[1].setVisibility(View.INVISIBLE);
                    }
                    if (lHolder.iPreviewUpdateBorder[2] != null) {
                        lHolder.iPreviewUpdateBorder[2].setVisibility(View.INVISIBLE);
                    }
                    if (lHolder.iPreviewUpdateBorder[3] != null) {
                        lHolder.iPreviewUpdateBorder[3].setVisibility(View.INVISIBLE);
                    }


                    // Pending and missed-user covers are hidden, and the underlying preview image
                    // is shown again. A status-specific update may then cover a slot.
                    for (int lPendingCoverPosition = 0; lPendingCoverPosition < 4; lPendingCoverPosition++) {
                        if (lHolder.iPendingCoverRoot[lPendingCoverPosition] != null) {
                            lHolder.iPendingCoverRoot[lPendingCoverPosition].setVisibility(View.GONE);
                        }
                        if (lHolder.iMissedUserRoot[lPendingCoverPosition] != null) {
                            lHolder.iMissedUserRoot[lPendingCoverPosition].setVisibility(View.GONE);
                        }
                        if (lHolder.iPreviewImages[lPendingCoverPosition] != null) {
                            lHolder.iPreviewImages[lPendingCoverPosition].setVisibility(View.VISIBLE);
                        }
                    }

                    //Clearing the waiting texts by default
                    if (lHolder.iWaitingText[0] != null) {
                        lHolder.iWaitingText[0].setText("");
                    }
                    if (lHolder.iWaitingText[1] != null) {
                        lHolder.iWaitingText[1].setText("");
                    }
                    if (lHolder.iWaitingText[2] != null) {
                        lHolder.iWaitingText[2].setText("");
                    }
                    if (lHolder.iWaitingText[3] != null) {
                        lHolder.iWaitingText[3].setText("");
                    }

                    // Default share-layout state. The collage-type branches below may override it.
                    if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
                        alterVisibilityOfShareLayout(lHolder, false, false, true);
                    } else {
                        alterVisibilityOfShareLayout(lHolder, false, false, false);
                    }

                    lHolder.iSharePicpalLayout.setTag(R.id.share_layout, lViewDetails);
                    lHolder.iSharePicpalLayout.setOnClickListener(iParentClickListener);

                    // Pending image loads on this row's views are cancelled, so a slow load for
                    // the previously shown item cannot land on this row. The Picasso cancels for
                    // the preview images below run whether or not Picasso is enabled.
                    if (solmeraConfig.getInstance().isPicassoEnabled()) {
                        if (lHolder.collageImage != null) {
                            solmeraPicasso.with(getContext()).cancelRequest(lHolder.collageImage);
                        }
                        for (int lCount = 0; lCount < lHolder.iPreviewImages.length; lCount++) {
                            if (lHolder.iPreviewImages[lCount] != null) {
                                solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[lCount]);
                            }
                        }
                    } else {
                        Glide.clear(lHolder.collageImage);
                    }

                    if (lHolder.iPreviewImages[0] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[0]);
                    }

                    if (lHolder.iPreviewImages[1] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[1]);
                    }
                    if (lHolder.iPreviewImages[2] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[2]);
                    }
                    if (lHolder.iPreviewImages[3] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[3]);
                    }

                    // Defaults for the text and comment views. The comment rows stay hidden unless
                    // a count above zero and parsed comments turn them on.
                    lHolder.collageStatus.setVisibility(View.VISIBLE);
                    lHolder.collageTime.setText("");
                    lHolder.memberDetails.setText("");
                    lHolder.iCommentContainer.setVisibility(View.GONE);
                    lHolder.iComment1Username.setVisibility(View.GONE);
                    lHolder.iComment2Username.setVisibility(View.GONE);
                    lHolder.iHideButton.setVisibility(View.GONE);

                    Logger.d(TAG, "lastupdate epoch is " + imageItem.getiLastUpdated());
                    int lUsersCount = imageItem.getiUsersCount();
                    Logger.d(TAG, "lUserCount: " + lUsersCount);
                    Logger.d(TAG, "MediaItem infomration is " + imageItem.toString());

                    // Update the views based on the Picpal status
                    String status = imageItem.getmStatus();
                    Logger.d(TAG, "Huddle status is " + status + " for subject " + imageItem.getmSubject());
                    // Status-driven visibility is applied before the collage-type branches, which
                    // may change the same views again.
                    updateVisibilityOnStatus(lHolder, status, imageItem);

                    String lPicpalCollageType = imageItem.getPicpalCollageType();
                    // For a "memory" collage, a Done status shows the single final image and hides
                    // the previews. Any other status shows the per-user previews instead. Caches
                    // of the view being hidden are released only when the holder was reused,
                    // because a fresh holder has nothing loaded.
                    if (lPicpalCollageType != null && lPicpalCollageType.equals("memory")) {
                        if (imageItem.getmStatus().equals("Done")) {

                            //If view holder is reused, explicitly release the preview cache.
                            if (lHolder.iPreviewLayout != null) {
                                lHolder.iPreviewLayout.setVisibility(View.GONE);
                                if (lIsHolderReused) {
                                    releaseCacheForPreviews(lHolder);
                                }
                            }
                            if (lHolder.collageImage != null) {
                                lHolder.collageImage.setVisibility(View.VISIBLE);
                                if (lIsHolderReused) {
                                    releaseCacheForCollage(lHolder);
                                }
                            }
                            assignCollageImageTag(lHolder, imageItem, null);
                            adjustCollageImageViewSize(lHolder.collageImage, imageItem, null);
                            handleImageAndText(lHolder, imageItem, true, null);
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);

                            if (!imageItem.isiIsMine()) {
                                //Disabling share layout if Picpal is not for current user
                                Logger.w(TAG, "Picpal ismine false");
                                alterVisibilityOfShareLayout(lHolder, false, true, false);
                            } else {
                                Logger.d(TAG, "Picpal ismine true");
                                // A non-null value is treated as a path to the local final image.
                                // A file that reports a zero or negative width or height is
                                // deleted. Its stored path is cleared and its size is reset to 0 x
                                // 0, so later code treats the image as absent.
                                String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(imageItem.getmID());

                                Point lFileResolution;

                                lFileResolution = solmeraFileUtils.getFileResolution(lPicpalImagePath);
                                if (lFileResolution != null) {
                                    Logger.d(TAG, "getview lPicpalImagePath lFileResolution: x " + lFileResolution.x + " y: " + lFileResolution.y);
                                    if (lFileResolution.x <= 0 || lFileResolution.y <= 0) {
                                        Logger.w(TAG, "File resolution is not correct. Deleting file");
                                        solmeraFileUtils.deleteFileFromPath(lPicpalImagePath);

                                        solmeraPicpal.saveCollageImage(imageItem.getmID(), "");
                                        solmeraPicpal.setImageSize(imageItem.getmID(), new Point(0, 0));
                                        lPicpalImagePath = "";
                                        imageItem.setmPath("");
                                    }
                                }

                                // Share stays disabled only when neither the plain image nor the
                                // version with text exists locally. In that case the running-share
                                // setting decides, as for unfinished Picpals.
                                if (lPicpalImagePath == null && !iPicpalEngine.doesPicpalFileWithTextExist(mContext, imageItem.getmID())) {
                                    Logger.d(TAG, "getview lPicpalImagePath is null. Hiding Share layout");
                                    if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()){
                                        alterVisibilityOfShareLayout(lHolder, false, false, true);
                                    }
                                    else {
                                        alterVisibilityOfShareLayout(lHolder, false, false, false);
                                    }
                                } else {
                                    Logger.d(TAG, "getview lPicpalImagePath not null. Showing Share layout");
                                    alterVisibilityOfShareLayout(lHolder, true, false, true);
                                }

                            }

                        } else {
                            Logger.d(TAG, "Picpal not done. Showing intermediate images");

                            adjustCollageImageViewSize(lHolder.collageImage, imageItem, null);
                            assignCollageImageTag(lHolder, imageItem, null);

                            if (lHolder.iPreviewLayout != null) {
                                lHolder.iPreviewLayout.setVisibility(View.VISIBLE);
                                if (lIsHolderReused) {
                                    releaseCacheForPreviews(lHolder);
                                }
                            }

                            if (lHolder.collageImage != null) {
                                lHolder.collageImage.setVisibility(View.GONE);
                                if (lIsHolderReused) {
                                    releaseCacheForCollage(lHolder);
                                }
                            }
                            if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
                                alterVisibilityOfShareLayout(lHolder, false, false, true);
                            } else {
                                alterVisibilityOfShareLayout(lHolder, false, false, false);
                            }
                            // Preview tags are assigned before the images are displayed, so the
                            // display code can match each slot to this item.
                            assignIntermediateImageTag(lHolder, imageItem, lViewDetails);
                            displayAllIntermediateImages(lHolder, imageItem, true);
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                        }
                    } else {
                        // Convo and other non-memory types always show the per-user previews. The
                        // collage cache is still released on reuse, in case the previous item
                        // showed a final image.
                        if (lHolder.iPreviewLayout != null) {
                            if (lIsHolderReused) {
                                releaseCacheForPreviews(lHolder);
                            }
                        }
                        if (lHolder.collageImage != null) {
                            if (lIsHolderReused) {
                                releaseCacheForCollage(lHolder);
                            }
                        }

                        // A completed convo enables sharing only for the owner. For others the
                        // share layout is put in its disabled state, the same as a finished memory
                        // collage.
                        if (imageItem.isConvoCompleted()) {
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                            if (!imageItem.isiIsMine()) {
                                //Disabling share layout if Picpal is not for current user
                                Logger.w(TAG, "Picpal ismine false");
                                alterVisibilityOfShareLayout(lHolder, false, true, false);
                            } else {
                                Logger.d(TAG, "Picpal ismine true");
                                alterVisibilityOfShareLayout(lHolder, true, false, true);
                            }
                        } else {
                            if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
                                alterVisibilityOfShareLayout(lHolder, false, false, true);
                            } else {
                                alterVisibilityOfShareLayout(lHolder, false, false, false);
                            }
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                        }
                        assignIntermediateImageTag(lHolder, imageItem, lViewDetails);
                        displayAllIntermediateImages(lHolder, imageItem, true);

                    }

                    // A Pending item shows the word "Pending" instead of an age. Convos measure
                    // their age from the last selfie update, and all other types from the date
                    // received.
                    if (imageItem.getmStatus().equals("Pending")) {
                        lHolder.collageTime.setText("Pending");
                        Logger.d(TAG, "Picpal is pending. Showing intermediate images");
                    } else {
                        long lLastTimeUpdated = 0;
                        if (imageItem.isOfTypeConvo()) {
                            lLastTimeUpdated = imageItem.getLastSelfieUpdatedTimestamp();
                        } else {
                            lLastTimeUpdated = imageItem.getmDateReceived();
                        }
                        Logger.d(TAG, "Reveiced date epoch is " + lLastTimeUpdated);
                        String receivedTime = solmeraGenericUtils.getTimeDifference(lLastTimeUpdated);
                        Logger.d(TAG, "REceived invitation at " + receivedTime);
                        lHolder.collageTime.setText(receivedTime);
                    }

                    String collageSubject = imageItem.getmSubject();
                    String lCollageDescription = imageItem.getmDescription();
                    Logger.d(TAG, "Gallery COllage description is " + collageSubject);
                    // The line is hidden only when both subject and description are empty. A null
                    // in either one is treated as empty from here on.
                    if ((collageSubject == null || collageSubject.isEmpty()) && (lCollageDescription == null || lCollageDescription.isEmpty())) {
                        lHolder.memberDetails.setVisibility(View.GONE);
                    } else {
                        lHolder.memberDetails.setVisibility(View.VISIBLE);
                        if (collageSubject == null) {
                            collageSubject = "";
                        }
                        // The length is taken before the separator is appended, so the bold span
                        // covers only the subject. Example: a 4-character subject gets bold on 0
                        // to 4, and the thin typeface runs from 4 to the end of the appended text.
                        // An empty subject gives zero-length spans, and only the description
                        // shows.
                        int lCollageSubjectLength = collageSubject.length();

                        if (!collageSubject.isEmpty()) {
                            //Adding space only in case the string is not empty
                            collageSubject = collageSubject + " " + mContext.getResources().getString(R.string.with) + " ";
                        }


                        SpannableString lSpannableSubject = new SpannableString(collageSubject);
                        lSpannableSubject.setSpan(new StyleSpan(Typeface.BOLD), 0, lCollageSubjectLength, 0);
                        lSpannableSubject.setSpan(new TypefaceSpan("sans-serif-thin"), lCollageSubjectLength, lSpannableSubject.length(), 0);

                        lSpannableSubject.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableSubject.length(), 0);


                        if (lCollageDescription == null) {
                            lCollageDescription = "";
                        }

                        SpannableString lSpannableUserDescription = new SpannableString(lCollageDescription);
                        lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserDescription.length(), 0);
                        lSpannableUserDescription.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserDescription.length(), 0);

                        lHolder.memberDetails.setText(TextUtils.concat(lSpannableSubject, lSpannableUserDescription));


                    }

                    if (imageItem.getiIsShared()) {
                        Logger.d(TAG, "Image is shared. Changing bottom background");
                        lHolder.sharePicpal.setImageResource(R.drawable.shared_without_text_selector);
                        lHolder.iSharePicpalText.setText(R.string.shared);
                    } else {
                        Logger.d(TAG, "image is not shared");
                        lHolder.sharePicpal.setImageResource(R.drawable.share_without_text_selector);
                        lHolder.iSharePicpalText.setText(R.string.share_with_picpal_friends);
                    }

                    // The cached instance wins over imageItem for likes and comments. Like or
                    // comment changes made through the map survive a refresh of the list.
                    solmeraPicpal lPicpal = iImageHashMap.get(imageItem.getmID());
                    if (lPicpal == null) {
                        lPicpal = imageItem;
                        iImageHashMap.put(imageItem.getmID(), imageItem);
                    }

                    if (lPicpal.iIsLiked()) {
                        Logger.d(TAG, "Image is liked. Changing bottom background");
                        lHolder.iLikeButton.setImageResource(R.drawable.like_fill_33x31);
                    } else {
                        lHolder.iLikeButton.setImageResource(R.drawable.like_33x31);
                    }

                    long lLikeCount = lPicpal.getiLikesCount();
                    Logger.d(TAG, "Like count: " + lLikeCount);
                    lHolder.iLikeCount.setText("" + lLikeCount);
                    Logger.d("LikesCountTest:" + TAG, "3 : Likes " + lLikeCount);


                    long lCommentCount = lPicpal.getiCommentCount();

                    // Zero or a negative count hides both the comment container and the link. A
                    // count of exactly 1 uses the singular label, and higher counts use the
                    // plural.
                    if(lCommentCount <= 0){
                        lHolder.iCommentContainer.setVisibility(View.GONE);
                        lHolder.iViewAllComment.setVisibility(View.GONE);
                    } else if(lCommentCount ==1){
                        lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setText("view comment");
                    } else {
                        lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setText("view all comments");
                    }


                    Logger.d(TAG, "Comment count: " + lCommentCount);


                    lHolder.iCommentCount.setText("" + lCommentCount);

                    String commentList = lPicpal.getiLastComments();
                    if (commentList != null) {
                        Logger.d(TAG, "Comment list " + commentList);
                        try {
                            // The last comments are stored as a JSON array string. If parsing
                            // fails, only a log entry is written, and the comment rows keep the
                            // hidden state set above.
                            JSONArray lCommentArray = new JSONArray(commentList);
                            String lUsername;
                            String lUserComment;
                            SpannableString lSpannableUsername;
                            SpannableString lSpannableUserComment;


                            for (int i = 0; i < lCommentArray.length(); i++) {
                                JSONObject lCommentObject = lCommentArray.getJSONObject(i);
                                lUsername = lCommentObject.optString("iDisplayName");
                                lUserComment = lCommentObject.optString("comment");

                                lSpannableUsername = new SpannableString(lUsername + ": ");
                                lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length(), 0);
                                // Bold covers the whole "name: " text, but white stops two
                                // characters short of it, leaving ": " out. Example: "Ann: " has
                                // length 5, so white covers 0 to 3.
                                lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUsername.length() - 2, 0);

                                lSpannableUserComment = new SpannableString(lUserComment);
                                lSpannableUserComment.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserComment.length(), 0);
                                lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserComment.length(), 0);

                                if (i == 0) {
                                    lHolder.iComment2Username.setVisibility(View.VISIBLE);
                                    lHolder.iComment2Username.setText(TextUtils.concat(lSpannableUsername, lSpannableUserComment));
                                }
                            }
                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException ");
                            e.printStackTrace();
                        }
                    }

                    if (imageItem.getiServerStatusMessage() != null) {
                    }
                    // Status is re-queried for any item that is not Done once more than 20 have
                    // passed since its last download. The stored time is in milliseconds and is
                    // divided by 1000 before the call. The timestamp is written before
                    // enquirePicpal, so repeated getView calls within the window do not enquire
                    // again.
                    if (!imageItem.getmStatus().equals("Done") && (solmeraGenericUtils.getTimeDifferenceFromEpoch(imageItem.getLastTimeStatusDownloaded() / 1000) > 20)) {
                        Logger.d(TAG, "lTimeDifference is greater than 20 sec. Checking again");
                        imageItem.setLastTimeStatusDownloaded(System.currentTimeMillis());
                        enquirePicpal(imageItem.getmID());
                    }

                    // A finished memory collage with no local final image triggers a download.
                    // This is skipped while a download is already in progress for the item.
                    if (imageItem.getmStatus().equals("Done") && imageItem.getPicpalCollageType() != null && imageItem.getPicpalCollageType().equals("memory")) {
                        long lPicpalCompletedEpoch = 0, lTimeDifference = 0;

                        if (iPicpalEngine.doesPicpalFileExist(imageItem.getmID()) == null || iPicpalEngine.doesPicpalFileExist(imageItem.getmID()).isEmpty()) {

                            if (!imageItem.isDownloadInProgress()) {
                                Logger.d(TAG, "Picpal is completed and final image is not there. Downloading image");

                                lPicpalCompletedEpoch = imageItem.getPicpalCompletedEpoch();
                                // When no completion time is recorded yet, the current time is
                                // stored and the method returns early. The first download attempt
                                // then happens on a later getView, after the 20-unit window has
                                // passed.
                                if (lPicpalCompletedEpoch == 0) {
                                    Logger.d(TAG, "lPicpalCompletedEpoch is 0.");
                                    solmeraPicpal.setiPicpalCompletedEpoch(imageItem.getmID(), System.currentTimeMillis());
                                    return currentView;
                                }

                                Logger.d(TAG, "lPicpalCompletedEpoch is " + lPicpalCompletedEpoch + " getting time difference");

                                lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lPicpalCompletedEpoch / 1000);
                                Logger.d(TAG, "lTimeDifference: " + lTimeDifference + " for subject: " + imageItem.getmSubject());
                                // Downloads are retried at most once per window. The completion
                                // epoch is reset to now before each attempt, which restarts the
                                // window.
                                if (lTimeDifference > 20) {
                                    Logger.d(TAG, "lTimeDifference is greater than 20 sec. Checking again");
                                    solmeraPicpal.setiPicpalCompletedEpoch(imageItem.getmID(), System.currentTimeMillis());
                                    downloadPicpalFromEngine(imageItem.getmID());
                                }
                            }
                        }
                    }

                    Logger.d(TAG, "getview: Orderby: " + imageItem.getPicpalOrderByEpoch() + " last updated: " + imageItem.getiLastUpdated() + " graceEpoch: " + imageItem.getmGraceEpoch() + " for position: " + position);
                } else {
                    // Should not happen: drop the entry and refresh the list
                    Logger.d(TAG, "THIS SHOULD NOT OCCUR: PicpalID is either null or empty. removing and Refreshing");
                    // The invalid entry is removed from mImageList and from the pending list.
                    // notifyDataSetChanged is posted to the main looper, so the adapter is told
                    // only after this getView call returns rather than during it.
                    mImageList.remove(position);
                    int lIndexInPendingPicpals = getPicpalIndex(iPendingPicpalsList, lViewDetails.iPicpalID);
                    if (lIndexInPendingPicpals != -1) {
                        iPendingPicpalsList.remove(lIndexInPendingPicpals);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                Logger.d(TAG, "Position is " + position + " and it is start picpal card");
                Logger.d(TAG, "lViewType: " + lViewType);
                Logger.d(TAG, "Loading viewholder other than start Picpal card");
                // Inflate the Start Picpal Card
                if (currentView != null && currentView.getTag() == null && !((currentView.getTag()) instanceof ViewHolder)) {
                    if (lViewType == 6) {
                        lCameraHolder = (StartPicpalViewHolder) currentView.getTag();
                    } else {
                        if ((currentView.getTag()) instanceof ViewHolder) {
                            releaseCacheForCollage(((ViewHolder) (currentView.getTag())));
                            releaseCacheForPreviews(((ViewHolder) (currentView.getTag())));
                        }
                        Logger.d(TAG, "lViewtype mismatch for start picpal card. Loading again");
                        lCameraHolder = new StartPicpalViewHolder();
                        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                        lCameraHolder.iUserImageContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_image_container);
                        lCameraHolder.iRootView = (RelativeLayout) currentView.findViewById(R.id.gallery_start_picpal_root);
                        lCameraHolder.iUserImageOne = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_user_imageview_one);
                        lCameraHolder.iUserImageTwo = (ImageView) currentView.findViewById(R.id.gallery_start_card_user_imageview_two);
                        lCameraHolder.iStartCardCameraButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_camera_button);
                        lCameraHolder.iStartCardHideButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_hide);
                        currentView.setTag(lCameraHolder);
                    }
                } else {
                    Logger.d(TAG, "view is null. Inflating new start Picpal card");
                    lCameraHolder = new StartPicpalViewHolder();
                    final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                    lCameraHolder.iUserImageContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_image_container);
                    lCameraHolder.iRootView = (RelativeLayout) currentView.findViewById(R.id.gallery_start_picpal_root);
                    lCameraHolder.iUserImageOne = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_user_imageview_one);
                    lCameraHolder.iUserImageTwo = (ImageView) currentView.findViewById(R.id.gallery_start_card_user_imageview_two);
                    lCameraHolder.iStartCardCameraButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_camera_button);
                    lCameraHolder.iStartCardHideButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_hide);
                    adjustStartPicpalCardContainerViewSize(lCameraHolder.iRootView);
                    currentView.setTag(lCameraHolder);
                }


                // The start card's tap target goes to the same parent listener as the collage
                // rows. That listener must tell the two apart by the view it receives.
                lCameraHolder.iUserImageContainer.setOnClickListener(iParentClickListener);

                if (iConfigPreference.getInt("startPicpalUsageCount", 0) >= 3) {
                    lCameraHolder.iStartCardHideButton.setVisibility(View.GONE);
                } else {
                    lCameraHolder.iStartCardHideButton.setVisibility(View.GONE);
                }

            }
        }
        else{
            // Contacts card for items with a null or empty ID. Only a recycled view of type 0
            // reuses its holder. Any other recycled view is replaced, and a ViewHolder's image
            // caches are released first.
            Logger.d(TAG, "It is a dummy Picpal");
            ContactViewHolder lHolder;
            final ContactViewHolder lContactsCardHolder;
            if (currentView == null) {
                Logger.d(TAG, "Showing friends information");
                final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                currentView = layoutInflater.inflate(R.layout.gallery_friend_invites_item, parent, false);
                lHolder = inflateFriendsLayout(currentView);

            } else {
                if (lViewType == 0) {
                    lHolder = (ContactViewHolder) currentView.getTag();
                } else {
                    if ((currentView.getTag()) instanceof ViewHolder) {
                        releaseCacheForCollage(((ViewHolder) (currentView.getTag())));
                        releaseCacheForPreviews(((ViewHolder) (currentView.getTag())));
                    }

                    Logger.d(TAG, "For dummy picpal lViewtype doesn't match");
                    final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    currentView = layoutInflater.inflate(R.layout.gallery_friend_invites_item, parent, false);
                    lHolder = inflateFriendsLayout(currentView);
                }
            }

                lContactsCardHolder = lHolder;
                lContactsCardHolder.iUserInfoContainerLayout.setOnClickListener(iParentClickListener);
                // The card update is posted to the view's message queue, so it runs after getView
                // has returned the view. The holder is captured through a final local for the
                // Runnable.
                lHolder.iUserInfoContainerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        showAndUpdateContactsCard(lContactsCardHolder);
                    }
                });
        }
        return currentView;
    }

    /**
     * Attached to a collage image view as a tag under that view's own id.
     *
     * Per-view state attached to the collage image view as a tag.
     *
     * Tag payload for a collage image. It records the picpal, the current user and the view it
     * belongs to.
     *
     * Read back from the collage ImageView to find which picpal file to release from the cache.
     *
     * Like every nested class here, each instance holds a reference to the adapter that created
     * it.
     */
    public class CollageImageDetails {
		public String iPicpalID;
		/**
		 * If the image is already shown once
		 */
		public boolean iIsImageAlreadyShown;
		public ViewDetails iViewDetails;
		public String iUserID;
		/**
		 * If the position of collage view is updated
		 */
		public boolean iIsPositionUpdated;
	}

    public void setCollageDownloadListener(OnPicpalDownloadListener aListener) {
        iListener = aListener;
    }

    public void deleteHuddle(final String aHuddleID) {
        final GalleryImageAdapter adapter = this;
        // All list changes here run on the main thread, locked on the adapter.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable runnable = new Runnable() {
            public void run() {
                // The null check sits inside the posted runnable, so a null ID is only logged
                // later on the main thread.
                synchronized (adapter) {
                    Logger.d(TAG, "deleteHuddle called");
                    if (aHuddleID == null) {
                        Logger.e(TAG, "aHuddleID is null. Returning");
                        return;
                    }

                    boolean lIsPicpalDeleted = false;
                    if (!mImageList.isEmpty()) {
                        Logger.d(TAG, "mCollageImagesList is not empty. Searching for Huddle to delete");
                        // The map entry is dropped before the list is searched, so it goes even
                        // when the ID is not in mImageList.
                        iImageHashMap.remove(aHuddleID);
                        for (int i = 0; i < mImageList.size(); i++) {
                            solmeraPicpal item = mImageList.get(i);
                            String HuddleID = item.getmID();
                            if (HuddleID != null && HuddleID.equals(aHuddleID)) {
                                Logger.d(TAG, "Huddle found deleting");
                                // Only the first item with a matching ID is removed; the loop
                                // stops right after.
                                mImageList.remove(i);
                                int lIndexInPendingPicpals = getPicpalIndex(iPendingPicpalsList, aHuddleID);
                                if (lIndexInPendingPicpals != -1) {
                                    iPendingPicpalsList.remove(lIndexInPendingPicpals);
                                }
                                lIsPicpalDeleted = true;
                                break;
                            }
                        }
                    }

                    if (lIsPicpalDeleted) {
                        iInProgressPicpalHashMap.remove(aHuddleID);

                        // A single remaining item with a null or empty ID is treated as the dummy
                        // entry, which means every real picpal is gone.
                        if (!mImageList.isEmpty() && (mImageList.size() == 1)) {
                            Logger.d(TAG, "ImageList is empty and size is 1. Checking for dummy picpal");
                            solmeraPicpal lPicpal = mImageList.get(0);
                            if (lPicpal.getmID() == null || lPicpal.getmID().isEmpty()) {
                                Logger.d(TAG, "picpal at index 0 after deletion is dummy. Calling listener");
                                if (iGalleryActionListener != null) {
                                    iGalleryActionListener.OnAllPicpalsDeleted();
                                }
                            }
                        }

                        // The adapter is refreshed only when an item was actually removed.
                        notifyDataSetChanged();
                    }
                }
            }
        };

        mainHandler.post(runnable);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_picpal_image:
                Logger.d(TAG, "Share picpal with Friend is Clicked");
                break;

            case R.id.gallery_like_image:
                Logger.d(TAG, "Like b utton clicked");
                break;

            case R.id.start_picpal_card_hide:
                Logger.d(TAG, "Hide button start picpal card button clicked");
                // The card is hidden on the main thread. The other buttons only log.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        hideStartPicpalCard();
                    }
                };
                mainHandler.post(runnable);
                break;
        }
    }

    public void invalidateImagePath(String aImagePath) {
        if (aImagePath != null && !aImagePath.isEmpty()) {
            Logger.d(TAG, "invalidationg imagePath at " + aImagePath);
            // The Picasso cache entry is dropped only while Picasso is enabled; otherwise this is
            // a no-op.
            if (solmeraConfig.getInstance().isPicassoEnabled()) {
                solmeraPicasso.with(mContext).invalidate(new File(aImagePath));
            }
        } else {
            Logger.e(TAG, "aImagePath is either null or empty. Cannot invalidate");
        }
    }

    /**
     * \brief Loads the new picpal image into the given view.
     * If aPreviewDetails is not null the preview images are displayed, otherwise the final image is displayed
     * and the removal of preview picpals is accompolished via listeners.
     */

    public void loadNewPicpalImage(solmeraPicpal aPicpal, View aPicpalView, JSONObject aPreviewDetails) {
        final String TAG1 = "loadNewPicpalImage()";
        Logger.d(TAG, TAG1 + "++");

        // A picpal without a path, or a missing view, ends the call before anything is shown.
        if (aPicpal == null || aPicpal.getmPath() == null || aPicpalView == null) {
            Logger.e(TAG, "Picpal or PicpalView is null. REturn");
            Logger.d(TAG, TAG1 + "--");
            return;
        }

        ViewHolder lHolder = (ViewHolder) aPicpalView.getTag();

        if (null != aPreviewDetails) {
            Logger.d(TAG, "aPreviewDetail is NOT null. Displaying Preview images");
            if (lHolder.iPreviewLayout != null) {
                lHolder.iPreviewLayout.setVisibility(View.VISIBLE);
            }

            String lCollageID = lHolder.iCollageID;
            // optString yields "" when the user ID key is absent.
            String lUserID = aPreviewDetails.optString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
            displayIntermediateImage(lHolder, lCollageID, lUserID, false);
        } else {
            // Only acts when the view still shows this picpal; a view whose holder carries another
            // ID is left untouched.
            if (null != lHolder && lHolder.iCollageID.equals(aPicpal.getmID())) {
                Logger.d(TAG, "aPreviewDetail is NULL. Displaying final image");
                if (lHolder.collageImage != null) {
                    lHolder.collageImage.setVisibility(View.VISIBLE);
                }

                lHolder.iCompleteShareLayout.setVisibility(View.GONE);
                lHolder.iGalleryItemLayout.setBackgroundResource(R.color.gallery_card_grey);

                CollageImageDetails lDetails = null;
                if (lHolder.collageImage != null) {
                    // CollageImageDetails is stored as a tag keyed by the image view's own id;
                    // without it nothing further is drawn.
                    lDetails = (CollageImageDetails) lHolder.collageImage.getTag(lHolder.collageImage.getId());
                }

                if (lDetails != null) {
                    boolean lIsFileWithTextExists = false;
                    String lPicpalImageWithText = solmeraFileUtils.generatePicpalPathWithText(mContext, lHolder.iCollageID);
                    if (lPicpalImageWithText != null && !lPicpalImageWithText.isEmpty()) {
                        File lFileWithText = new File(lPicpalImageWithText);
                        if (lFileWithText.exists()) {
                            Logger.d(TAG, "File with text for collage exists");
                            lIsFileWithTextExists = true;
                        }
                    }

                    // The raw picpal file is rendered only when no text version exists on disk or
                    // in the Picasso cache and the conversation is not completed; otherwise the
                    // text version is shown directly.
                    if (!lIsFileWithTextExists && (!solmeraImageUtils.doesBitmapExistsInPicassoCache(mContext, new File(lPicpalImageWithText))) && !aPicpal.isConvoCompleted()) {

                        String lPicpalImagePath = iPicpalEngine
                                .doesPicpalFileExist(aPicpal.getmID());
                        if (null == lPicpalImagePath) {
                            Logger.e(TAG, "lPicpalImagePath is empty. Return");
                            return;
                        }

                        File file = new File(lPicpalImagePath);
                        if (!file.exists()) {
                            Logger.d(TAG, "Return due to non availability of the file");
                            return;
                        }

                        Point lFileResolution = solmeraFileUtils.getFileResolution(lPicpalImagePath);
                        if (lFileResolution != null) {
                            Logger.d(TAG, "getview lPicpalImagePath lFileResolution: x " + lFileResolution.x + " y: " + lFileResolution.y);
                            // A zero or negative resolution means the file cannot be decoded, so
                            // it is deleted and the saved path and size are reset to "" and (0, 0)
                            // before returning.
                            if (lFileResolution.x <= 0 || lFileResolution.y <= 0) {
                                solmeraFileUtils.deleteFileFromPath(lPicpalImagePath);
                                solmeraPicpal.saveCollageImage(aPicpal.getmID(), "");
                                solmeraPicpal.setImageSize(aPicpal.getmID(), new Point(0, 0));
                                return;
                            }
                        }

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable runnable = new Runnable() {
                            String iPicpalID = null;

                            // Init hands the picpal ID to the runnable, so the completion callback
                            // reports the ID this load was started for.
                            public Runnable Init(String aPicpalID) {
                                iPicpalID = aPicpalID;
                                return this;
                            }

                            @Override
                            public void run() {
                                adjustCollageImageViewSize(lHolder.collageImage, aPicpal, null);
                                alterVisibilityOfShareLayout(lHolder, true, false, true);
                                lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);

                                handleImageAndText(lHolder, aPicpal, true, new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
                                    @Override
                                    public void OnImgAndTxtRenderComplete(String aMessage) {
                                        Logger.d(TAG, "OnImgAndTxtRenderComplete()++");
                                        // "removepreviews" asks the listener to drop the preview
                                        // picpals once the final image and text are drawn.
                                        iOnPicpalUpdateListener.OnPicpalUpdated(iPicpalID, "removepreviews");
                                        Logger.d(TAG, "OnImgAndTxtRenderComplete()--");
                                    }
                                });
                            }
                        }.Init(aPicpal.getmID());
                        mainHandler.post(runnable);
                    } else {
                        Logger.d(TAG, "loadNewPicpalImage: Trying to display the image with text for collage");
                        alterVisibilityOfShareLayout(lHolder, true, false, true);
                        lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                        adjustCollageImageViewSize(lHolder, lPicpalImageWithText, aPicpal);
                        solmeraImageUtils.displayImage(mContext, lPicpalImageWithText, R.drawable.loading_gallery, lHolder.collageImage, false);
                    }
                }
            }
        }
    }

    public void removeSharedImage(String aSharedPicpalID) {
        Logger.d(TAG, "removedShareImage called");
        if (iSharedImagesList == null || aSharedPicpalID == null) {
            Logger.e(TAG, "Either iSharedImagesList  or aSharedPicpalID is null. Returning");
            return;
        }
        Logger.d(TAG, "Searching list to remove");
        boolean lIsRemoved = false;
        // The map entry and the in-progress entry are removed even when the ID is not in
        // iSharedImagesList.
        iImageHashMap.remove(aSharedPicpalID);
        for (int i = 0; i < iSharedImagesList.size(); i++) {
            String picpalID = iSharedImagesList.get(i);
            if (picpalID != null && aSharedPicpalID.equals(picpalID)) {
                Logger.d(TAG, "Image found. removing from list");
                iSharedImagesList.remove(i);
                lIsRemoved = true;
                break;
            }
        }

        iInProgressPicpalHashMap.remove(aSharedPicpalID);

        Logger.d(TAG, "notifyDataSetChanged() -4444");
        // The refresh is posted to the main thread and happens only when a list entry was removed.
        if (lIsRemoved) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };
            mainHandler.post(runnable);
        }
    }

    public void addSharedImage(String aSharedPicpalID) {
        Logger.d(TAG, "addSharedImage is called");
        if (iSharedImagesList == null || aSharedPicpalID == null) {
            Logger.e(TAG, "Either iSharedImagesList  or aSharedPicpalID is null. Returning");
            return;
        }

        // Only the flag on the matching picpal in mImageList changes. iSharedImagesList is checked
        // for null but not modified.
        solmeraPicpal lSharedPicpal = getPicpal(aSharedPicpalID);
        if (lSharedPicpal != null) {
            Logger.d(TAG, "Picpal found. Updating to shared");
            lSharedPicpal.setiIsShared(true);
        }

        Logger.d(TAG, "notifyDataSetChanged() -5555");
        // This runs on the calling thread, unlike the posted refresh in removeSharedImage, so call
        // it from the main thread.
        notifyDataSetChanged();
    }

    public void updateStatus(String aHuddleID, String aHuddleStatus, View aView) {
        Logger.d(TAG, "updateStatus called");
        if (aHuddleID == null || aHuddleStatus == null) {
            Logger.e(TAG, "Either aHuddleID or aHuddleStatus is null. Return");
            return;
        }

        Logger.d(TAG, "Searching for huddle to update");
        solmeraPicpal lSelectedPicpal = getPicpal(aHuddleID);
        if (lSelectedPicpal == null) {
            Logger.e(TAG, "lSelectedPicpal is null. Return");
            return;
        }

        Logger.d(TAG, "Updating status of picpal to " + aHuddleStatus);
        lSelectedPicpal.setmStatus(aHuddleStatus);

        ViewHolder lHolder;
        if (aView != null) {
            if (null != (lHolder = (ViewHolder) aView.getTag())) {
                // The background changes only for status "Done" on the view that shows this
                // picpal. Other statuses leave the background as it is.
                if (lHolder.iCollageID.equals(aHuddleID) && aHuddleStatus.equals("Done")) {
                    lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                }
            }
        }
    }

    public solmeraPicpal getPicpal(String huddleID) {
        if (!mImageList.isEmpty()) {
            Logger.d(TAG, "Collage list is not empty. Searching for particular huddle");
            for (solmeraPicpal item : mImageList) {
                Logger.d(TAG, "getPicpal: huddleID: " + huddleID + " itemID: " + item.getmID());
                if (item.getmID() != null && !item.getmID().isEmpty()) {
                    // huddleID must be non-null once any item has a non-empty ID. Items with null
                    // or empty IDs are skipped, and the first match wins.
                    if (huddleID.equals(item.getmID())) {
                        Logger.d(TAG, "Huddle found");
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public static int getPicpalIndex(List<solmeraPicpal> aList, String aPicpalID) {
        int lIndex = -1;
        if (!aList.isEmpty()) {
            Logger.d(TAG, "Collage list is not empty. Searching for particular huddle");
            for (solmeraPicpal item : aList) {
                Logger.d(TAG, "getPicpal: huddleID: " + aPicpalID + " itemID: " + item.getmID());
                if (item.getmID() != null && !item.getmID().isEmpty()) {
                    // aPicpalID must be non-null once any item has a non-empty ID. Returns -1 for
                    // an empty list or no match.
                    if (aPicpalID.equals(item.getmID())) {
                        Logger.d(TAG, "Huddle found");
                        // indexOf returns the first element that equals this item, found through
                        // the list's equals comparison.
                        lIndex = aList.indexOf(item);
                        break;
                    }
                }
            }
        }

        return lIndex;
    }

    public void changeShareStatus(String aPicpalID, boolean aIsShared, View aVisibleView) {
        Logger.d(TAG, "changeShareStatus callled");
        if (aPicpalID == null) {
            Logger.e(TAG, "ID is null");
            return;
        }

        Logger.d(TAG, "updating sharestatus of ID " + aPicpalID + " to " + aIsShared);
        solmeraPicpal lPicpal = getPicpal(aPicpalID);
        if (lPicpal != null) {
            Logger.d(TAG, "updating share status and putting to top");
            lPicpal.setiIsShared(aIsShared);
            // The picpal goes to the top whether it is being shared or unshared.
            moveToTop(aPicpalID, lPicpal);
        }

        if (aVisibleView == null) {
            Logger.e(TAG, "aVisible is null");
            return;
        }


        ViewHolder lHolder = (ViewHolder) aVisibleView.getTag();
        // The share button and text update only when the visible view shows this picpal.
        if (lHolder != null && lPicpal != null && lHolder.iCollageID.equals(lPicpal.getmID())) {
            Logger.d(TAG, "updating like and comment count");
            if (aIsShared) {
                Logger.d(TAG, "Image is shared. Changing bottom background");
                lHolder.sharePicpal.setImageResource(R.drawable.shared_without_text_selector);
                lHolder.iSharePicpalText.setText(R.string.shared);
            } else {
                Logger.d(TAG, "image is not shared");
                lHolder.sharePicpal.setImageResource(R.drawable.share_without_text_selector);
                lHolder.iSharePicpalText.setText(R.string.share_with_picpal_friends);
            }
        }
    }

    public void updatePicpal(String aShareID, long aReceivedTime, long aLikeCount, long aCommentCount, long aLatestTimestamp,
                             String aLastComment, String aDescription, int aUsersCount, String aSubject, String aStatus, boolean aIsMine,
                             String aInvitedUserJSONString) {

        Logger.d(TAG, "updatePicpal called");
        if (aShareID == null) {
            Logger.d(TAG, "ID null. Return");
            return;
        }

        Logger.d(TAG, "ID is " + aShareID);
        solmeraPicpal lPicpal = getPicpal(aShareID);
        if (lPicpal != null) {
            Logger.d(TAG, "Picpal found. Updating");
            if (aReceivedTime > 0) {
                lPicpal.setmDateReceived(aReceivedTime);
            }

            // -1 means "leave unchanged" for the like count, the comment count and the timestamp.
            // aReceivedTime is applied only when it is above 0.
            if (aLikeCount != -1) {
                lPicpal.setiLikesCount(aLikeCount);
            }

            if (aCommentCount != -1) {
                lPicpal.setiCommentCount(aCommentCount);
            }

            if (aLastComment != null) {
                lPicpal.setiLastComments(aLastComment);
            }

            if (aLatestTimestamp != -1) {
                lPicpal.setiLastUpdated(aLatestTimestamp);
            }
            if (aDescription != null) {
                lPicpal.setmDescription(aDescription);
            }

            if (aInvitedUserJSONString != null) {
                lPicpal.setiUsersList(aInvitedUserJSONString);
            }

            // aIsMine is always applied. For an existing picpal, aSubject, aStatus and aUsersCount
            // are ignored.
            lPicpal.setiIsMine(aIsMine);

            // An updated picpal is moved to the top of the wall.
            moveToTop(aShareID, lPicpal);
        } else {
            solmeraPicpal lPicpal1 = new solmeraPicpal();

            // A new picpal uses the same ID for its ID and its share ID.
            lPicpal1.setmID(aShareID);
            lPicpal1.setiShareID(aShareID);

            if (aLikeCount != -1) {
                lPicpal1.setiLikesCount(aLikeCount);
            }

            if (aCommentCount != -1) {
                lPicpal1.setiCommentCount(aCommentCount);
            }

            if (aLastComment != null) {
                lPicpal1.setiLastComments(aLastComment);
            }

            if (aLatestTimestamp != -1) {
                // A new picpal takes its received date from aLatestTimestamp, not aReceivedTime.
                lPicpal1.setmDateReceived(aLatestTimestamp);
                lPicpal1.setiLastUpdated(aLatestTimestamp);
            }
            if (aDescription != null) {
                lPicpal1.setmDescription(aDescription);
            }
            if (aSubject != null) {
                lPicpal1.setmSubject(aSubject);
            }

            if (aInvitedUserJSONString != null) {
                lPicpal1.setiUsersList(aInvitedUserJSONString);
            }
            // New entries start out marked as read.
            lPicpal1.setRead(true);
            lPicpal1.setiIsMine(aIsMine);
            if (aStatus != null) {
                lPicpal1.setmStatus(aStatus);
            }
            lPicpal1.setiUsersCount(aUsersCount);
            addNewPicpal(lPicpal1);
        }
    }

    private void addTextView(TextView aTextView, String text, int aWidth, int aHeight, int aPositionX, int aPositionY,
                             String aTextFontColor, float aTextSize, String aTextBackgroundColor) {
        Logger.d(TAG, "addTextView is called");
        if (text == null) {
            // A null text is only logged; the method still goes on and sets it on the view.
            Logger.e(TAG, "Either text or Relative layout is null. return");
        }

        Logger.d(TAG, "Displaying text : " + text);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lparams.width = aWidth;
        lparams.height = aHeight;


        // The position is in pixels relative to the parent layout.
        aTextView.setX(aPositionX);
        aTextView.setY(aPositionY);
        aTextView.setLayoutParams(lparams);
        aTextView.setText(text);

        int lTextSize = solmeraGenericUtils.convertSPToPixels(mContext, aTextSize);
        if (lTextSize != 0) {
            Logger.d(TAG, "lTextSize is " + lTextSize);
            aTextView.setTextSize(lTextSize);
        }

        if (aTextFontColor != null && !aTextFontColor.isEmpty()) {
            Logger.d(TAG, "iTextFontColor is " + aTextFontColor + ". Setting color");
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the color must be a valid color string.
            aTextView.setTextColor(Color.parseColor(aTextFontColor));
        }

        // When aTextSize is non-zero, this call replaces the size set just above.
        if (aTextSize != 0) {
            Logger.d(TAG, "iTextSize is " + aTextSize);
            aTextView.setTextSize(solmeraGenericUtils.pixelsToSp(mContext, aTextSize));
        }

        aTextView.setVisibility(View.VISIBLE);
    }

    public void setServerStatusMessage(String aHuddleID, String aServerMessage, String aHuddleStatus, View aViews){
        Logger.d(TAG,"setServerStatusMessage called");
        solmeraPicpal lPicpal = null;
        if(aHuddleID != null && aServerMessage != null){
            Logger.d(TAG,"ID "+aHuddleID+" Message "+aServerMessage);
            lPicpal = getPicpal(aHuddleID);
            if(lPicpal != null){
                Logger.d(TAG,"Found. Updating server status message");

                if(aHuddleStatus != null) {
                    lPicpal.setmStatus(aHuddleStatus);
                }
                lPicpal.setiServerStatusMessage(aServerMessage);
            }
            if(aViews == null){
                Logger.e(TAG, "aViews is null");
            }else {
                // Views are recycled, so the view is touched only if its holder still shows this
                // huddle ID.
                ViewHolder lViewHolder = (ViewHolder) aViews.getTag();
                if (lViewHolder != null && lViewHolder.iCollageID.equals(aHuddleID)) {

                    String lStatus = lPicpal.getmStatus();
                    if(lStatus == null){
                        Logger.d(TAG, "lStatus of setserverstatusmessage is null. Return");
                    }else {
                        if (lStatus.equals("Started") || lStatus.equals("Pending") || lStatus.equals("Done") ||
                                lStatus.equals("ConvoDone")) {
                            // These statuses hide the status view and free its space. Any other
                            // status keeps the space but hides it.
                            lViewHolder.collageStatus.setVisibility(View.GONE);
                        } else {
                            lViewHolder.collageStatus.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }else{
            Logger.e(TAG, "Either ID or Message is null. Return");
        }
    }

    public void addNewPicpal(solmeraPicpal aNewPicpal){
        Logger.d(TAG, "addNewPicpal called");
        if(aNewPicpal == null){
            Logger.d(TAG, "aNewPicpal is null. Return");
            return;
        }
        Logger.d(TAG, "Adding new Picpal to list and hashmap");

        iImageHashMap.put(aNewPicpal.getmID(), aNewPicpal);

        // The list change is deferred to the main thread, so right after this call the map holds
        // the picpal but the list may not.
        moveToTop(aNewPicpal.getmID(), aNewPicpal);

    }
    public void addSharedPicpal(solmeraPicpal aPicpal){
        Logger.d(TAG, "addSharedPicpal called");
        if(aPicpal == null){
            Logger.e(TAG, "aPicpal null. Return");
            return;
        }

        if(aPicpal.getmID() != null) {
            Logger.d(TAG, "checking if picpal exists");

            solmeraPicpal lExistsPicapl = iImageHashMap.get(aPicpal.getmID());

            // An existing entry is updated in place, so the instance already in the map and list
            // stays the one shown. A picpal with a null ID is ignored.
            if(lExistsPicapl == null) {
                iImageHashMap.put(aPicpal.getmID(), aPicpal);
                moveToTop(aPicpal.getmID(), aPicpal);
            }else{
                lExistsPicapl.setmDescription(aPicpal.getmDescription());
                lExistsPicapl.setiLastUpdated(aPicpal.getiLastUpdated());
                lExistsPicapl.setmSubject(aPicpal.getmSubject());
                lExistsPicapl.setmStatus(aPicpal.getmStatus());
                lExistsPicapl.setiLikesCount(aPicpal.getiLikesCount());
                lExistsPicapl.setiCommentCount(aPicpal.getiCommentCount());
                lExistsPicapl.setiLastComments(aPicpal.getiLastComments());
                moveToTop(aPicpal.getmID(), aPicpal);
            }
        }

    }

    /**
     * Only posts the work. The runnable locks this adapter, so list edits on the main thread are
     * serialized with other synchronized methods here.
     */
    public synchronized void moveToTop(String aPicpalID, solmeraPicpal aPicpal){
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            String iPicpalID = null;
            solmeraPicpal iPicpal = null;
            // Captures the arguments for use when the runnable runs on the main thread
            Runnable Init(String aPicpalID, solmeraPicpal aPicpal){
                iPicpalID = aPicpalID;
                iPicpal = aPicpal;
                return this;
            }
            @Override
            public void run() {
                synchronized (GalleryImageAdapter.this) {
                    Logger.d(TAG, "moveToTop called");
                    if (iPicpalID == null) {
                        Logger.e(TAG, "ID is null. Return");
                        return;
                    }
                    Logger.d(TAG, "Moving picpal to top with ID " + iPicpalID);
                    solmeraPicpal lPicpal = null;
                    int lIndex = 0;

                    lPicpal = getPicpal(iPicpalID);
                    int lInsertedAtIndex = 0;
                    if (mImageList == null) {
                        mImageList = new ArrayList<>();
                    }
                    if (lPicpal == null) {
                        Logger.e(TAG, "lPicpal is null");
                        if (iPicpal == null || iPicpal.getmID() == null || iPicpal.getmID().isEmpty()) {
                            Logger.e(TAG, "aPicpal is dummy and hence should not be added");
                        } else {
                            String lPicpalStatus = iPicpal.getmStatus();
                            if ((lPicpalStatus == null) || (lPicpalStatus.isEmpty())) {
                                Logger.d(TAG, "moveToTop: lPicpalStatus is null. Cannot update. Return");
                            } else {
                                int lTopIndex = 0;
                                int lBottomIndex = 0;
                                Logger.d(TAG, "moveToTop: lPicpalStatus " + lPicpalStatus);

                                // Inserts after the leading cards. The start card and the dummy
                                // card each add one slot when present.
                                lTopIndex = ((getStartPicpalCardPosition() != -1) ? 1 : 0) + ((doesDummyPicpalExists()) ? 1 : 0);
                                // A picpal that needs no response goes below the pending section,
                                // with the end of the list as the bottom bound. A picpal that
                                // needs a response is placed within the pending section and added
                                // to the front of iPendingPicpalsList.
                                if (!iPicpal.shouldRespond()) {
                                    lTopIndex = lTopIndex + iPendingPicpalsList.size();
                                    lBottomIndex = mImageList.size() - 1;
                                } else {
                                    // Computed before the picpal joins the pending list, so this
                                    // is the last index of the current pending section. With no
                                    // pending picpals it is top - 1, and linearInsert then inserts
                                    // at top.
                                    lBottomIndex = (lTopIndex + iPendingPicpalsList.size()) - 1;

                                    if (iPendingPicpalsList.size() == 0) {
                                        iPendingPicpalsList.add(iPicpal);
                                    } else {
                                        iPendingPicpalsList.add(0, iPicpal);
                                    }
                                }
                                lInsertedAtIndex = insertAtRightPlace(iPicpal, lTopIndex, lBottomIndex);
                                notifyDataSetChanged();
                                // Only a picpal landing at the head of its section triggers a
                                // scroll broadcast.
                                if (lInsertedAtIndex == lTopIndex) {
                                    solmeraBroadcastUtils.broadcastScrollToPicpal(mContext, iPicpal.getmID());
                                }
                                iPicpal = null;
                                iPicpalID = null;
                            }
                        }
                    } else {
                        lIndex = mImageList.indexOf(lPicpal);

                        if (lIndex == -1) {
                            Logger.d(TAG, "THIS CANNOT OCCUR: Assertion failed");
                        } else {
                            // As in the new-picpal branch, the start card and the dummy card each
                            // reserve one leading slot when present.
                            int lTopIndex = ((getStartPicpalCardPosition() != -1) ? 1 : 0) + (doesDummyPicpalExists() ? 1 : 0);
                            int lBottomIndex = 0;
                            int lIndexInPendingPicpals = getPicpalIndex(iPendingPicpalsList, lPicpal.getmID());
                            if (!lPicpal.shouldRespond()) {
                                if (lIndexInPendingPicpals != -1) {
                                    iPendingPicpalsList.remove(lIndexInPendingPicpals);
                                }
                                lTopIndex = lTopIndex + iPendingPicpalsList.size();
                                lBottomIndex = mImageList.size() - 2;//as we are about to remove one item from the list
                            } else {
                                // Minus two rather than minus one, because the picpal is removed
                                // from the list before insertion.
                                lBottomIndex = (lTopIndex + iPendingPicpalsList.size()) - 2;
                            }

                            mImageList.remove(lIndex);
                            lInsertedAtIndex = insertAtRightPlace(lPicpal, lTopIndex, lBottomIndex);

                            // If the picpal returns to the index it left, the listener is told
                            // instead of refreshing the whole list.
                            if (lInsertedAtIndex == lIndex) {
                                Logger.d(TAG, "index is Index is at the top");
                                iOnPicpalUpdateListener.OnPicpalUpdated(iPicpalID, null);
                            } else {
                                Logger.d(TAG, "notifyDataSetChanged() -EEEE");
                                notifyDataSetChanged();
                                if (lInsertedAtIndex == lTopIndex) {
                                    solmeraBroadcastUtils.broadcastScrollToPicpal(mContext, iPicpal.getmID());
                                }
                            }
                        }
                    }
                }
            }
        }.Init(aPicpalID, aPicpal));

    }

    public int insertAtRightPlace(solmeraPicpal aPicpal, int aStart, int aEnd){
        return linearInsert(aPicpal, aStart, aEnd);
    }

    /**
     * Scans aStart..aEnd and inserts before the first entry whose epoch is less than or equal to
     * aPicpal's, so ties go ahead of existing entries. Example: epochs [50, 40, 30] and new 35
     * give index 2. If nothing qualifies, the picpal goes at aEnd + 1. An empty range (aStart >
     * aEnd) inserts at aStart. aEnd must be below mImageList.size().
     */
    public int linearInsert(solmeraPicpal aPicpal, int aStart, int aEnd){
        int lIndexToBeInsertedAt = -1;

        Logger.d(TAG,"linearInsert: aStart: " + aStart + " aEnd: " + aEnd);

        if(aStart <= aEnd) {

            for (int i = aStart; i <= aEnd; i++) {
                solmeraPicpal lPicpal = mImageList.get(i);
                Logger.d(TAG,"linearInsert: Subject: " + aPicpal.getmSubject() + " aPicpal.getPicpalOrderByEpoch(): " + aPicpal.getPicpalOrderByEpoch()
                                    + " lPicpal.getPicpalOrderByEpoch(): " + lPicpal.getPicpalOrderByEpoch());
                if (aPicpal.getPicpalOrderByEpoch() >= lPicpal.getPicpalOrderByEpoch()) {
                    Logger.d(TAG,"linearInsert: order by of apicpal is greater than lPicpal");
                    lIndexToBeInsertedAt = i;
                    break;
                }
            }

            if(lIndexToBeInsertedAt == -1){
                lIndexToBeInsertedAt = aEnd+1;
            }
        }else{
            lIndexToBeInsertedAt = aStart;
        }

        Logger.d(TAG,"linearInsert: adding Picpal with subject: "+aPicpal.getmSubject()+" at position: "
                +lIndexToBeInsertedAt+ " with status in movetotop: "+aPicpal.getmStatus());
        // An index equal to the size appends to the end.
        if(mImageList.size() == lIndexToBeInsertedAt) {
            mImageList.add(aPicpal);
        }else{
            mImageList.add(lIndexToBeInsertedAt, aPicpal);
        }

        Logger.d(TAG,"linearInsert: lIndexToBeInsertedAt: "+ lIndexToBeInsertedAt);

        return lIndexToBeInsertedAt;
    }

    /**
     * Searches as if the range were in ascending epoch order, and inserts before an entry with an
     * equal epoch. Example: [10, 20, 30] on 0..2 with 25: mid 1 gives start 2, mid 2 gives end 1,
     * so it inserts at 2.
     */
    public int binaryInsert(solmeraPicpal aPicpal, int aStart, int aEnd){
        int lIndexToBeInsertedAt = -1;

        if(aStart <= aEnd) {
            int lStart = aStart;
            int lEnd = aEnd;
            int lMid = -1;

            do {
                lMid = (lStart + lEnd) / 2;
                solmeraPicpal lPicpal = mImageList.get(lMid);

                if (aPicpal.getPicpalOrderByEpoch() == lPicpal.getPicpalOrderByEpoch()) {
                    lIndexToBeInsertedAt = lMid;
                    break;
                } else if (aPicpal.getPicpalOrderByEpoch() < lPicpal.getPicpalOrderByEpoch()) {
                    lEnd = lMid - 1;
                } else if (aPicpal.getPicpalOrderByEpoch() > lPicpal.getPicpalOrderByEpoch()) {
                    lStart = lMid + 1;
                }
            } while (lStart <= lEnd);

            // No equal entry found: insert after the last smaller-range boundary
            if (lIndexToBeInsertedAt == -1) {
                lIndexToBeInsertedAt = lEnd + 1;
            }
        }else{
            lIndexToBeInsertedAt = aStart;
        }


        if(mImageList.size() == lIndexToBeInsertedAt){
            mImageList.add(aPicpal);
        }else {
            mImageList.add(lIndexToBeInsertedAt, aPicpal);
        }

        return lIndexToBeInsertedAt;
    }



    public void handleLike(View aLikedView, solmeraPicpal aPicpal, boolean aIsLiked){
        Logger.d(TAG, "handleLike called");
        if(aPicpal == null || aLikedView == null){
            Logger.e(TAG, "aPicpalID is null. Return");
            return;
        }

        Logger.d(TAG, "Updating like for ID : " + aIsLiked);
        Logger.d(TAG, "changin like state");
        // The count is stored unchanged. The like toggle alone does not alter it, and the count is
        // saved only when it is not negative.
        long lLikeCount = aPicpal.getiLikesCount();


        if ((aPicpal.isiIsLiked() && (aIsLiked == false)) || (aPicpal.isiIsLiked() == false && (aIsLiked == true))) {
            Logger.w(TAG, "like status are same. Not altering count");
        }
        aPicpal.setiIsLiked(aIsLiked);

        if(lLikeCount >= 0) {
            aPicpal.setiLikesCount(lLikeCount);
            iImageHashMap.put(aPicpal.getmID(), aPicpal);
            aPicpal.save();
        }

        ViewHolder lHolder = (ViewHolder)aLikedView.getTag();
        // Views are recycled, so the button and count are updated only while the view still shows
        // this picpal.
        if(lHolder.iCollageID.equals(aPicpal.getmID())) {
            Logger.d(TAG, "ID from picpal matches with holder. Changing status");
            lHolder.iLikeCount.setText(""+lLikeCount);
            Logger.d("LikesCountTest:"+TAG, "1 : Likes "+ lLikeCount);

            if(aIsLiked) {
                lHolder.iLikeButton.setImageResource(R.drawable.like_fill_33x31);
            }else{
                lHolder.iLikeButton.setImageResource(R.drawable.like_33x31);
            }
        }
    }

    /**
     * Rendering is posted to the image view's queue, so it runs on the UI thread. Nothing happens
     * if the holder has no image view. The caller's listener, if given, receives the render error
     * string.
     */
    private void handleImageAndText(final ViewHolder aHolder, final solmeraPicpal aPicpal, final boolean aShouldDeleteImageWithText, final solmeraImageUtils.OnImgAndTxtRenderCompletionListener aListener){
        if(aHolder.collageImage != null){
            aHolder.collageImage.post(new Runnable() {
                @Override
                public void run() {
                    if(aListener == null){
                        displayImageAndText(aHolder, aPicpal, null, false , aShouldDeleteImageWithText);
                    }else{
                        displayImageAndText(aHolder, aPicpal, new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
                            @Override
                            public void OnImgAndTxtRenderComplete(String aError) {
                                if(aListener != null){
                                    aListener.OnImgAndTxtRenderComplete(aError);
                                }
                            }
                        }, false,aShouldDeleteImageWithText);
                    }
                }
            });
        }

    }

	private void displayImageAndText(final ViewHolder aHolder, final solmeraPicpal aPicpal, final solmeraImageUtils.OnImgAndTxtRenderCompletionListener aListener, boolean aIsOfPreview, final boolean aShouldDeleteImageWithoutText) {
		Logger.d(TAG, "displayImageAndText called");
		if(aHolder == null || aPicpal == null)
		{
			Logger.e(TAG, "Either aHolder or aPicpal is null. Returning");
			return;
		}

		// The tag is stored under the view's own ID. Without it nothing is displayed.
		CollageImageDetails lDetails = (CollageImageDetails) aHolder.collageImage.getTag(aHolder.collageImage.getId());

		if(lDetails == null)
		{
			Logger.e(TAG, "lDetails is null. Return");
			return;
		}

		final String lFilePathWithText = solmeraFileUtils.generatePicpalPathWithText(mContext, aPicpal.getmID());

		boolean lIsFileWithTextExists = iPicpalEngine.doesPicpalFileWithTextExist(mContext, aPicpal.getmID());
		// Rendering runs only when the text version is neither on disk nor in the Picasso cache.
		// Otherwise the else branch shows the existing text image directly.
		if(!lIsFileWithTextExists && !solmeraImageUtils.doesBitmapExistsInPicassoCache(mContext, new File(lFilePathWithText)))
		{
			String lFilePathWithoutText = iPicpalEngine.doesPicpalFileExist(aPicpal.getmID());

			int lUsersCount = aPicpal.getiUsersCount();
			Logger.d(TAG, "Users count from picpal is " + lUsersCount);

			Logger.d(TAG, "File path is " + lFilePathWithoutText);
			if(lFilePathWithoutText != null)
			{
				ArrayList<solmeraTextInfo> lTextInfoList = iPicpalEngine.getTextInfoList(aPicpal.getmID());
				
				Point lPoint = adjustCollageImageViewSize(aHolder, lFilePathWithoutText, aPicpal);

				solmeraImageUtils.displayImageWithText(mContext, lFilePathWithoutText, lFilePathWithText, lPoint.x, lPoint.y, lTextInfoList, aHolder.collageImage, aPicpal.getiUsersCount(), new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
					@Override
					public void OnImgAndTxtRenderComplete(String error) {
						//Requested image is of a recycled holder. Do not save it to sdcard
						Logger.d(TAG, "Callback from picasso transform received for collage");
						if(error != null)
						{
							if(aListener != null)
							{
								aListener.OnImgAndTxtRenderComplete(error);
							}
						}
						else
						{
							// The holder may have been recycled for another row while rendering
							// ran, so the bitmap is saved only if the holder still shows this
							// picpal's ID. Otherwise the wrong image would be written under this
							// picpal's path, and the listener gets "Mismatch" instead.
							if(aHolder.iCollageID != null && !aHolder.iCollageID.isEmpty() && aHolder.iCollageID.equals(aPicpal.getmID())) {
								// Assumes the rendered drawable is a BitmapDrawable.
								Bitmap lBitmap = ((BitmapDrawable) aHolder.collageImage.getDrawable()).getBitmap();

								try {
									OutputStream os = new FileOutputStream(lFilePathWithText);

									try {
										lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
										os.flush();
									} finally {
										os.close();
									}
								} catch (Exception e) {
									Logger.d(TAG, "exception writing the file");

								}

								if (aShouldDeleteImageWithoutText) {
									Logger.d(TAG, "Will delete image without text");
									File lPicpalFile = new File(lFilePathWithoutText);
									if (lPicpalFile.exists()) {
										lPicpalFile.delete();
									}
								}

								if (aListener != null) {
									aListener.OnImgAndTxtRenderComplete(null);
								}
							}
							else
							{
								Logger.d(TAG, "Holder recycled and should not save wrong image");
								if(aListener != null) {
									aListener.OnImgAndTxtRenderComplete("Mismatch");
								}
							}
						}

					}
				}, aIsOfPreview, aShouldDeleteImageWithoutText, false);
				// Runs right after the render is requested, without waiting for its callback.
				releaseCacheForPreviews(aHolder);
			}//if image not present, download the picpal and wait for update from database
			else {
				Logger.e(TAG, "imagePath is either null or empty with users count: " + lUsersCount);
				
				int lPicpalWidth, lPicpalHeight;
				float lHeight = 0;
				// Measured width is 0 before the view is laid out, which makes both width and
				// height 0 below.
				float lWidth = Float.valueOf(aHolder.collageImage.getMeasuredWidth());
				lPicpalWidth = aPicpal.getImageWidth();
				lPicpalHeight = aPicpal.getImageHeight();
				Logger.d(TAG, "from database: lPicpalWidth" + lPicpalWidth + " lPicpalHeight: " + lPicpalHeight);
				if (lPicpalWidth == 0 || lPicpalHeight == 0) {
					Logger.d(TAG, "database values are 0. Getting from default images");
					Point lPoint = null;
					// The drawable's width is kept and its height replaced by a fixed ratio. Two
					// users give 3:2, e.g. x 600 gives y 400. Otherwise it is 3:4, e.g. x 600
					// gives y 800.
					if (lUsersCount == 2) {
						lPoint = solmeraImageUtils.getResourcesDrawableSize(mContext, R.drawable.gallery_default_background_2person);
						lPoint.y = (lPoint.x*2)/3;
					} else {
						lPoint = solmeraImageUtils.getResourcesDrawableSize(mContext, R.drawable.gallery_default_background);
						lPoint.y = (lPoint.x*4)/3;
					}
					if (lPoint != null && lPoint.x!= 0 && lPoint.y != 0) {
						Logger.d(TAG, "lPoint not null. Calculating height according to imagesize");
						// Scales the view to the default ratio, e.g. view width 300 with a 600x400
						// default gives height 200.
						lHeight = (lWidth * lPoint.y) / lPoint.x;
					}
				} else {
					Logger.d(TAG, "lPoint not null. Calculating height according to picpal image size");
					// Keeps the picpal's aspect ratio, e.g. view width 360 with a 1080x1920 image
					// gives height 640.
					lHeight = (lWidth * lPicpalHeight) / lPicpalWidth;
				}
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) aHolder.collageImage.getLayoutParams();
				// The float sizes are truncated, not rounded.
				layoutParams.height = (int) lHeight;
				layoutParams.width = (int) lWidth;
				aHolder.collageImage.setLayoutParams(layoutParams);
				Logger.d(TAG, "for subject: " + aPicpal.getmSubject());
				Logger.d(TAG, "lWidth: " + lWidth + " lHeight: " + lHeight);
				String lPicpalStatus = aPicpal.getmStatus();
				String lPicpalType = aPicpal.getPicpalCollageType();
				Logger.d(TAG, "collageStatus: " + lPicpalStatus + " lPicpalType: " + lPicpalType);
				// Only finished "memory" picpals are fetched. The in-progress flag and the map
				// entry stop a rebind of the same row from starting a second download while one is
				// running.
				if(lPicpalStatus.equals("Done") && !aPicpal.isDownloadInProgress() && lPicpalType != null && lPicpalType.equals("memory")) {
					aPicpal.setDownloadInProgress(true);
					iInProgressPicpalHashMap.put(aPicpal.getmID(), aPicpal);
					Logger.d(TAG, "Status is done.Download image from server");
					boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(mContext, aPicpal.getmID());
					Logger.d(TAG, "lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);
					if (!lDoesPicpalFileWithTextExiss) {
						String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(aPicpal.getmID());
						if (lPicpalImagePath != null) {
							Logger.d(TAG, "Final Picpal image is present. Return");
							Logger.d(TAG, "checkPicpalStatus --");
							// Clears the four preview slots so the holder no longer shows previews
							// once the final image exists.
							for (int lCount = 0; lCount < 4; lCount++) {
								if (aHolder.iPreviewImages[lCount] != null)
									aHolder.iPreviewImages[lCount].setImageBitmap(null);
							}
							return;
						}
						iPicpalEngine.getPicpalImage(aPicpal.getmID(), new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {
							@Override
							public void onMediaDownloadComplete(String aError, String aShareID, String aSavedPath) {
								// The flag and map entry are cleared before the error check, so a
								// failed download can be retried on the next bind.
								aPicpal.setDownloadInProgress(false);
								iInProgressPicpalHashMap.remove(aPicpal.getmID());

								if (aError == null) {
									Logger.d(TAG, "Download complete");

									if (aShareID != null && aSavedPath != null) {
										Logger.d(TAG, "ShareID " + aShareID + " at path " + aSavedPath + ". Saving in map and list");

										Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);

										// If the saved file cannot be read, status, maps and
										// listeners are left untouched.
										if (lFileResolution == null) {
											Logger.d(TAG, "File does'n't exists after saving. Return ");
											return;
										}

										// Stored status is set to "Done" before the in-memory
										// copies are updated.
										solmeraPicpal.updateCollageStatus(aShareID, "Done");

										// iImageHashMap is looked up by share ID here, while
										// iInProgressPicpalHashMap is keyed by getmID.
										solmeraPicpal lUpdatePicpal = iImageHashMap.get(aShareID);

										if (lUpdatePicpal != null) {
											Logger.d(TAG, "updating map");
											lUpdatePicpal.setmPath(aSavedPath);
											lUpdatePicpal.setIsFinalPicpalDownloaded(true);
											lUpdatePicpal.setHasUserJoined(true);
											lUpdatePicpal.setImageWidth(lFileResolution.x);
											lUpdatePicpal.setImageHeight(lFileResolution.y);
										}
										solmeraPicpal.setiIsFinalPicpalDownloaded(aShareID, true);
										solmeraPicpal.setImageSize(aShareID, lFileResolution);

										// Matches on share ID, and only the first matching entry
										// is updated.
										for (solmeraPicpal picpal : mImageList) {
											String ID = picpal.getiShareID();
											if (!ID.equals(aShareID)) {
												continue;
											}
											Logger.d(TAG, "Picpal found. Updating");
											picpal.setmPath(aSavedPath);
											picpal.setIsFinalPicpalDownloaded(true);
											picpal.setImageWidth(lFileResolution.x);
											picpal.setImageHeight(lFileResolution.y);
											break;
										}

										// The listener is told before the preview images are
										// deleted and the preview slots cleared.
										if (iListener != null)
											iListener.OnPicpalDownloadComplete(null, aShareID, aSavedPath);
										iPicpalEngine.deletePreviewImages(aShareID);
										for (int lCount = 0; lCount < 4; lCount++) {
											if (aHolder.iPreviewImages[lCount] != null)
												aHolder.iPreviewImages[lCount].setImageBitmap(null);
										}
									}
									// Runs whenever there is no error, even when the share ID or
									// saved path is null and nothing above was updated.
									solmeraBroadcastUtils.broadcastRefresFromDatabase(mContext, aShareID);
									solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aShareID);
									if (lPicpal == null) {
										Logger.d(TAG, "CompletionInfo: GalleryImageAdapter: lPicpal is null. Not showing notification");
									} else {
										String lStatus = lPicpal.getmStatus();
										Logger.d(TAG, "CompletionInfo: GalleryImageAdapter: lStatus: " + lStatus + " lPicpal.isCompletionNotified(): " + lPicpal.isCompletionNotified());
										// This branch only logs.
										if (lStatus != null && (!lStatus.equals("Done") || !lPicpal.isCompletionNotified())) {
											Logger.d(TAG, "CompletionInfo: GalleryImageAdapter: Showing notification for completion in shared image");
										}
									}
								}
							}
						});
					}
				}
			}
		}
		else
		{
			Logger.d(TAG, "Trying to display the image with text for collage");
			adjustCollageImageViewSize(aHolder, lFilePathWithText, aPicpal);
			solmeraImageUtils.displayImage(mContext, lFilePathWithText, R.drawable.loading_gallery, aHolder.collageImage, false);
		}

	}

	/**
	 * Scales each text box from image pixels to the given view size. Example: W 200 on a 1080-wide
	 * image in a 360-wide view gives 66. Integer division truncates.
	 */
	private void presentText(ViewHolder aHolder, solmeraPicpal aPicpal, int aWidthInDP, int aHeightInDP, int aImageViewX, int aImageViewY) {
		String lFilePathWithoutText = iPicpalEngine.doesPicpalFileExist(aPicpal.getmID());

		if(lFilePathWithoutText == null)
		{
			return;
		}

		// The file found by doesPicpalFileExist sets the source size that every position is
		// divided by.
		Point lImageSizeInDip = solmeraImageUtils.getImageSizeFromFile(lFilePathWithoutText);

		Logger.d(TAG, "Image width : " + lImageSizeInDip.x);
        Logger.d(TAG, "Image height : " + lImageSizeInDip.y);

        Logger.d(TAG, "parsing payload");
        JSONArray lTextJsonArray = null;
        try {

            // Any missing required key throws, which stops parsing of this and all later entries.
            lTextJsonArray = new JSONArray(aPicpal.getiTextInfo());
            for(int i=0;i<lTextJsonArray.length();i++)
            {
                JSONObject lTextPositionObject = lTextJsonArray.getJSONObject(i);
                JSONObject lTextPosition = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
                JSONObject lTextFont = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);
                int lPositionW,lPositionH,lPositionX,lPositionY;
                // Only entry 1 is offset by the image view's X/Y. Entries past index 3 skip
                // position handling but still read the common fields below.
                switch (i) {
                    case 0:
                        String lText0 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);


                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = (lPositionX*aWidthInDP)/(lImageSizeInDip.x);
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y));
                        Logger.d(TAG,"Position "+ i+"Text is "+ lText0);
                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);


                        break;
                    case 1:
                        String lText1 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = ((lPositionX*aWidthInDP)/(lImageSizeInDip.x))+aImageViewX;
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y))+aImageViewY;

                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);
                        Logger.d(TAG,"Text is "+ lText1);

                        break;
                    case 2:
                        String lText2 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = (lPositionX*aWidthInDP)/(lImageSizeInDip.x);
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y));
                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);
                        Logger.d(TAG,"Text is "+ lText2);

                        break;
                    case 3:
                        String lText3 = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                        lPositionW = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                        lPositionH = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                        lPositionX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                        lPositionY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);

                        lPositionW = (lPositionW*aWidthInDP)/lImageSizeInDip.x;
                        lPositionH = (lPositionH*aHeightInDP)/lImageSizeInDip.y;
                        lPositionX = (lPositionX*aWidthInDP)/(lImageSizeInDip.x);
                        lPositionY = ((lPositionY*aHeightInDP)/(lImageSizeInDip.y));
                        Logger.d(TAG," w: " + lPositionW + ", H: " + lPositionH + ", X " + lPositionX + "Y: " + lPositionY);
                        Logger.d(TAG,"Text is "+ lText3);

                        break;
                }

                String lTextUser = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
                Logger.d(TAG,"User is "+ lTextUser);
                // getInt truncates a fractional value, e.g. 0.5 becomes 0.
                double lTextFontOpacity = lTextFont.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);

                String lTextFontStyle = lTextFont.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE);
                String lTextFontColor = lTextFont.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
                String lTextFontName = lTextFont.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_NAME);
                float lTextSize = lTextFont.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE);
                Logger.d(TAG, "lTextFontOpacity " + lTextFontOpacity +  " lTextFontStyle: " + lTextFontStyle + " lTextFontColor: " + lTextFontColor + " lTextFontName" + lTextFontName + "lTextSize : " + lTextSize);

                JSONObject lTextBackgroundObject = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND);
                double lTextBackgroundOpacity = lTextBackgroundObject.getDouble(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);

                // optString returns an empty string when the key is absent, so the background
                // color is optional, unlike the other fields.
                String lTextBackgroundColor = lTextBackgroundObject.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
            }
        }
        catch (JSONException e) {
            Logger.e(TAG, "JSONException while parsing");
            e.printStackTrace();
        }
        String lHolderCollageID = aHolder.iCollageID;
        // The holder check comes after parsing, so a recycled holder still pays the parsing cost.
        if(lHolderCollageID == null || !(aPicpal.getmID()).equals(lHolderCollageID))
        {
            Logger.e(TAG, "Either Holder ID is null or not equal to picpalID. Return");
            return;
        }
	}

    /**
     * This method is invoked when text information has been downloaded from the server. The text
     * information contains information about the users whose images are present in the Picpal. When
     * text information is received, the user images should be displayed in intermediate form. This
     * method gets invoked when text information has been obtained.
     * @param aHuddleID - Picpal ID
     * @param aTextInfo - Text information JSON received from the server.
     * @param aView - View from which this method is invoked.
     */
    public void updateTextInfo(String aHuddleID, String aTextInfo, View aView) {
        Logger.d(TAG, "updateTextInfo()++");
        if(aHuddleID == null || aTextInfo == null) {
            Logger.e(TAG, "ID or TextInfo null. Return");
            return;
        }

        // The text info is stored on the Picpal before the view checks, so the model is updated
        // even when no view is on screen.
        solmeraPicpal lHuddle = getPicpal(aHuddleID);
        if(lHuddle != null) {
            Logger.d(TAG, "Updating Textinfo for ID: "+aHuddleID+" with textinfo: "+aTextInfo);
            lHuddle.setiTextInfo(aTextInfo);
            Logger.d(TAG, "After assigning text info is "+lHuddle.getiTextInfo());
        }

        if(aView == null) {
            Logger.e(TAG, "aView is null. Return");
            return;
        }

        ViewHolder aHolder = (ViewHolder) aView.getTag();
        if(aHolder == null) {
            Logger.e(TAG, "aHolder is null");
            return;
        }

        JSONArray lHuddleTextInfo = null;

        try {
            // A string that is not a JSON array throws here. It is only printed, and no user
            // images are shown.
            lHuddleTextInfo = new JSONArray(aTextInfo);
            if(lHuddleTextInfo != null) {
                Logger.d(TAG, "Iterating throught text info for user info");
                try {
                    for (int lTextInfoPosition = 0; lTextInfoPosition < lHuddleTextInfo.length(); lTextInfoPosition++) {
                        JSONObject lTextObject = lHuddleTextInfo.getJSONObject(lTextInfoPosition);
                        String lUserID = lTextObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
                        // Each user listed gets an intermediate image. An entry without the user
                        // key throws and stops the loop, and users already drawn stay drawn.
                        displayIntermediateImage(aHolder, aHuddleID, lUserID, false);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "JSONException while iterating through text");
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.e(TAG, "Generic exception occured");
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * This method replaces the given Picpal in the Gallery list and hash map and moves it to the top.
     * @param aPicpal - Picpal to be displayed in the CardView.
     */
    public void updatePicpal(final solmeraPicpal aPicpal) {
        Logger.d(TAG, "updatePicpal() ++");
        if (aPicpal == null) {
            Logger.d(TAG, "aPicpal is null. Return");
            return;
        }

        // Posting to the main looper keeps changes to the list and map that back this adapter on
        // the UI thread, whatever thread calls in. The work runs later, so when this method
        // returns the list has not yet been changed.
        Handler lMainHandler = new Handler(Looper.getMainLooper());
        lMainHandler.post(new Runnable() {
            @Override
            public void run() {
                String lPicpalID = aPicpal.getmID();

                if (mImageList == null) {
                    mImageList = new ArrayList<solmeraPicpal>();
                }

                //Now update the picpal image at correct location in the list.
                int lPosition = getPicpalPosition(lPicpalID);
                // A result of -1 means the Picpal is not in the list. The list is then left alone,
                // and only the map entry and moveToTop apply.
                if (lPosition != -1) {
                    mImageList.set(lPosition, aPicpal);
                }

                Logger.d(TAG, "adding to hashmap after removal");
                iImageHashMap.put(lPicpalID, aPicpal);
                moveToTop(lPicpalID, aPicpal);

                if(iGalleryActionListener != null) {
                    // This listener is called on every update, whether or not the list was empty
                    // before.
                    iGalleryActionListener.OnFirstPicpalAdded();
                }
            }
        });

        Logger.d(TAG, "updatePicpal() --");
    }

    /**
     * This method gives position of Picpal in the Gallery. It iterates over the images present in
     * the Gallery and returns the position of the Picpal if it is present.
     * @param aPicpalID - ID of the Picpal whose position is to be found
     * @return - position of the Picpal in the list. -1 if the Picpal is not present.
     */
    public int getPicpalPosition(String aPicpalID) {
        Logger.d(TAG, "getPicpalPosition ++");
        int lReturnVal = -1;
        if (aPicpalID == null) {
            Logger.e(TAG, "ID is null. Return");
            return lReturnVal;
        }

        // This requires mImageList to be non-null; unlike updatePicpal, this method does not
        // create it. The first match wins.
        for (int lPicpalPosition = 0; lPicpalPosition < mImageList.size(); lPicpalPosition++) {
            solmeraPicpal lPicpal = mImageList.get(lPicpalPosition);
            // Entries with a null or empty ID are skipped at any position. Only position 0 is
            // expected to hold one, so any later one is also logged.
            if (lPicpal.getmID() == null || lPicpal.getmID().isEmpty()) {
                //Only the first card may be without an ID. Skip it either way.
                if(lPicpalPosition == 0) {
                    continue;
                } else {
                    Logger.e(TAG, "Invalid picpal in the middle of the list : "+lPicpalPosition);
                    continue;
                }
            }
            if (aPicpalID.equals(lPicpal.getmID())) {
                Logger.d(TAG, "Picpal found at position " + lPicpalPosition);
                lReturnVal = lPicpalPosition;
                break;
            }
        }

        Logger.d(TAG, "getPicpalPosition --");
        return lReturnVal;
    }

    /**
     * This method asks the engine to check the Server for updates of the given Picpal.
     * @param aPicpalID - Picpal ID which has to be looked in the server.
     */
    public void enquirePicpal(String aPicpalID){
        Logger.d(TAG, "checkPicpalStatus ++");
        if(aPicpalID == null) {
            Logger.d(TAG, "aPicpalID is null. Return");
            Logger.d(TAG, "checkPicpalStatus --");
            return;
        }

        if(!solmeraNetworkUtils.checkInternetConnection(mContext)) {
            Logger.w(TAG, "internet not present. Return");
            return;
        }
        Logger.d(TAG, "enquiring for Picpal ID "+aPicpalID);

        solmeraPicpal lPicpal = getPicpal(aPicpalID);
        if(lPicpal == null) {
            Logger.d(TAG, "Picpal Complete");
            return;
        }

        String lStatus = lPicpal.getmStatus();
        String lPicpalType = lPicpal.getPicpalCollageType();
        if(lPicpalType == null) {
            Logger.d(TAG, "lPicpalType is null. Return");
            return;
        }

        Logger.d(TAG, "lPicpalType: " +lPicpalType+" lStatus: "+lStatus);
        // Only memory Picpals check for local files. If either the plain file or the file with
        // text exists, the method returns before any server call.
        if(lPicpalType.equals("memory")) {
            Logger.d(TAG, "Picpal type is memory. Checking to download appropriate image");
            Logger.d(TAG, "checkPicpalStatus: lStatus: "+lStatus);

            boolean lPicpalFileWithTextExists = iPicpalEngine.doesPicpalFileWithTextExist(mContext,
                    aPicpalID);
            String lPicpalFile = iPicpalEngine.doesPicpalFileExist(aPicpalID);
            if(lPicpalFileWithTextExists || ((lPicpalFile != null) && !lPicpalFile.isEmpty())) {
                Logger.w(TAG, "either picpal file or with text exists. Not updating");
                return;
            }
            if (! lStatus.equals("Done")) {
                Logger.d(TAG, "Picpal is not done. Enquiring Picpal from server");
                iPicpalEngine.checkAndUpdatePicpal(aPicpalID);
            }
        }
        Logger.d(TAG, "enquirePicpal: Checking for updates in Convo");
        // This is reached by convo Picpals and by memory Picpals that have no local file.
        iPicpalEngine.checkAndUpdatePicpal(aPicpalID);

        Logger.d(TAG, "checkPicpalStatus --");
    }

    /**
     * This method checks how long the given Picpal has been waiting since it was received. If that
     * time is longer than the configured offline waiting period (43200 by default), the Picpal is
     * deleted.
     * @param aPicpalID - Picpal which has to be checked.
     * @param aStartedEpoch - Date (in epoch) when the Picpal was received.
     */
    private void checkForEligibility(String aPicpalID, long aStartedEpoch) {
        Logger.d(TAG, "checkForEligibility(id, epoch) ++");
        // A zero epoch means no receive date is known. In that case the Picpal is kept, not
        // deleted.
        if(aPicpalID == null || aStartedEpoch == 0) {
            Logger.e(TAG, "Either aPicpalID is null or received date epoc is 0. Deleting");
            Logger.d(TAG, "checkForEligibility(id, epoch) --");
            return;
        }

        Logger.d(TAG, "ID : "+aPicpalID+" date received epoc: "+aStartedEpoch);
        long lTimeElapsed = solmeraGenericUtils.getTimeDifferenceFromEpoch(aStartedEpoch);

        // The default applies only when the preference is unset. It is compared directly with the
        // value from getTimeDifferenceFromEpoch, so both must use the same unit.
        long lRemainingTime = iConfigPreference.getLong("OfflinePicpalWaitingPeriod", 43200);
        Logger.d(TAG, "lTimeElapsed: "+lTimeElapsed+" lRemainingTime: "+lRemainingTime);

        // The comparison is strictly greater, so a Picpal whose elapsed time exactly equals the
        // period is kept. The engine deletes its data before the adapter entry is removed.
        if(lTimeElapsed > lRemainingTime) {
            Logger.w(TAG, "lTImeElapse is greater than 300. Removing");
            iPicpalEngine.deletePicpal(mContext, aPicpalID);
            deleteHuddle(aPicpalID);
        }

        Logger.d(TAG, "checkForEligibility(id, epoch) --");
    }

    /**
     * View type codes:
     * 0 - When picpal ID is null or empty,
     * 1 - When two users picture is present,
     * 2 - When three user pictures are present,
     * 3 - Other cases
     * 4 - Memories, width to height 3:2
     * 5 - Memories, other sizes
     * 6 - Start Picpal card
     * 7, 8, 9 - Convo layouts
     * @return number of view types
     */
    @Override
    public int getViewTypeCount() {
        // This must stay greater than every value getItemViewType can return. The list view
        // requires types in the range 0 to count-1, and 10 covers 0 to 9.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        Logger.d(TAG, "getItemViewType() for position: "+position);
        Logger.d(TAG, "getItemviewType Should show "+iShouldShowInvitation);
        int lViewTypeNo = 0;
        // The position must be a valid index into mImageList.
        solmeraPicpal lPicpal = mImageList.get(position);
        String lPicpalID = lPicpal.getmID();
        String lPicpalCollageType = lPicpal.getPicpalCollageType();
        String lPicpalSubject = lPicpal.getmSubject();
        Logger.d(TAG," lPicpalSubject: "+lPicpalSubject);
        int lImageSendersSize = 0;

        Logger.d(TAG, "lPicpalID: "+lPicpalID+" lPicpalCollageType: "+lPicpalCollageType+
                " lImageSendersSize: "+lImageSendersSize);
        // The empty-ID check comes first so that the equals call on the next branch never sees a
        // null ID.
        if(lPicpal != null && ((lPicpalID == null) || lPicpalID.isEmpty())) {
            lViewTypeNo = 0;
            Logger.d(TAG, "getItemViewType: returning 0");
        } else if(lPicpal != null && lPicpalID.equals("StartPicpalCard")) {
            Logger.d(TAG, "getItemViewType: returning 6");
            lViewTypeNo =  6;
        } else if(lPicpalCollageType != null && lPicpalCollageType.equals("memory")) {
            int lWidth = lPicpal.getImageWidth();
            int lHeight = lPicpal.getImageHeight();

            Logger.d(TAG, "Getting view type based on size: "+lWidth+" lHeight: "+lHeight);
            //Check to determine is memories completed during view rendering for memories
            if(lWidth == 0 || lHeight == 0 || !lPicpal.isMemoriesCompleted()) {
                // When the size is unknown or memories are not completed, the layout is chosen by
                // user count: 2 gives type 1, 3 gives type 2, anything else gives type 3.
                Logger.d(TAG, "lWidth and height are 0. Getting usercount");
                int lUsersCount = lPicpal.getiUsersCount();
                Logger.d(TAG, "lUsersCount: "+lUsersCount);
                if(lUsersCount == 2) {
                    lViewTypeNo = 1;
                    Logger.d(TAG, "getItemViewType: returning 1");
                } else if(lUsersCount == 3) {
                    Logger.d(TAG, "getItemViewType: returning 2");
                    lViewTypeNo = 2;
                } else {
                    Logger.d(TAG, "getItemViewType: returning 3");
                    lViewTypeNo = 3;
                }

            } else if((lWidth*2) == (lHeight*3)) {
                Logger.d(TAG, "Returning 4");
                lViewTypeNo = 4;
            } else {
                Logger.d(TAG, "Returning 5");
                lViewTypeNo = 5;
            }
        } else {
            Logger.d(TAG, "Getting itemview for convo");
            // With this config flag set, the server layout string alone picks the type. User count
            // is used only when the flag is off.
            if(solmeraConfig.getInstance().isConsiderCurrentUsers()) {
                //Get layout type
                String lLayoutType = lPicpal.getiPicpalLayout();
                Logger.d(TAG, "lLayoutType: "+lLayoutType);
                try {
                    //Remove unwanted characters like [] and ,
                    Logger.d(TAG, "Removing [ character");
                    // The layout string is flattened to digits and read as a number. For example,
                    // "[1,2]" becomes "12" and type 2, "[2,1]" becomes "21" and type 9, and "[2]"
                    // becomes 2 and type 1. A null or non-numeric value throws, is caught, and
                    // falls through to type 3.
                    lLayoutType = lLayoutType.replace("[", "");
                    Logger.d(TAG, "after removal of [ "+lLayoutType);

                    Logger.d(TAG, "Removing ] character");
                    lLayoutType = lLayoutType.replace("]", "");
                    Logger.d(TAG, "after removal of ] "+lLayoutType);

                    Logger.d(TAG, "Removing [ character");
                    lLayoutType = lLayoutType.replace(",", "");
                    Logger.d(TAG, "after removal of , "+lLayoutType);
                    int lType = Integer.valueOf(lLayoutType);
                    Logger.d(TAG, "int lType: "+lType);
                    // Layout codes with no case here, such as 3 or 13, leave the switch and end
                    // with the default type 3.
                    switch (lType) {
                        case 2:
                            return 1;
                        case 1:
                            return 7;
                        case 12:
                            return 2;
                        case 11:
                            return 8;
                        case 22:
                            return 3;
                        case 21:
                            return 9;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.d(TAG, "Nothing matched. Returning default");
                return 3;
            }
            int lWidth = lPicpal.getImageWidth();
            int lHeight = lPicpal.getImageHeight();
            Logger.d(TAG, "Getting view type based on size");
            Logger.d(TAG, "lWidth and height are 0. Getting usercount");
            int lUsersCount = lPicpal.getiUsersCount();
            Logger.d(TAG, "lUsersCount: "+lUsersCount);
            if(lUsersCount == 2) {
                Logger.d(TAG, "Returning 1");
                lViewTypeNo = 1;
            } else if(lUsersCount == 3) {
                Logger.d(TAG, "Returning 2");
                lViewTypeNo = 2;
            } else {
                Logger.d(TAG, "Returning 3");
                lViewTypeNo = 3;
            }
        }

        return lViewTypeNo;
    }

    /**
     * This method is called from the views from ListView or GridView for updating the timestamp of the
     * Picpal in the captrue card. If Picpal is still in pending state, then it is shown as Pending,
     * else Picpal elapsed timestamp is marked as the timestamp in the view.
     *
     * @param aVisibleView - View which is currently visible on the screen in ListView or GridView
     */
    public void updateTimeStamp(View aVisibleView) {
        Logger.d(TAG, "updateTimeStamp()++");
        if(aVisibleView == null) {
            Logger.e(TAG, "aVisibleView is null");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        // Contact and start cards carry other holder classes. Returning here avoids the ViewHolder
        // cast below, which would throw ClassCastException.
        if(aVisibleView.getTag() instanceof ContactViewHolder || aVisibleView.getTag() instanceof
                StartPicpalViewHolder) {
            return;
        }

        ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
        if(lViewHolder == null) {
            Logger.e(TAG, "lViewHolder is null. Return");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        String lPicpalID = lViewHolder.iCollageID;
        if(lPicpalID == null) {
            Logger.e(TAG, "lPicpalID is null");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        Logger.d(TAG, "getting picpal for ID "+lPicpalID);
        solmeraPicpal lPicpal = iImageHashMap.get(lPicpalID);
        if(lPicpal == null) {
            Logger.e(TAG, "lPicpal is null");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        String lStatus = lPicpal.getmStatus();
        // Pending Picpals show a label instead of a time. This is also where expired pending
        // Picpals get deleted, so refreshing a visible view can remove its Picpal.
        if(lStatus != null && lStatus.equals("Pending")) {
            lViewHolder.collageTime.setText("Pending");
            checkForEligibility(lPicpalID, lPicpal.getmDateReceived());
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        long lTimestamp;
        //For conversations, timestamp has to be from the last time user had taken picture
        if(lPicpal.isOfTypeConvo()) {
            lTimestamp = lPicpal.getLastSelfieUpdatedTimestamp();
        } else {
            lTimestamp = lPicpal.getmDateReceived();
        }

        String lElapsedTime= solmeraGenericUtils.getTimeDifference(lTimestamp);
        lViewHolder.collageTime.setText(lElapsedTime);

        Logger.d(TAG, "updateTimeStamp()--");
    }

    /**
     * This method is called from the views from ListView or GridView for updating the like and comment
     * count.
     * @param aVisibleView - View which is currently visible on the screen
     * @param aShouldUpdateImage - whether the image and text should be rendered again
     */
    public void updateVisibleView(View aVisibleView, boolean aShouldUpdateImage) {
        Logger.d(TAG, "updateVisibleView()++");

        if(aVisibleView == null) {
            Logger.e(TAG, "aVisibleView is null");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        // The other holder classes are excluded for the same reason, before the ViewHolder cast.
        if(aVisibleView.getTag() instanceof ContactViewHolder || aVisibleView.getTag() instanceof
                StartPicpalViewHolder) {
            return;
        }

        ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
        if(lViewHolder == null) {
            Logger.e(TAG, "lViewHolder is null. Return");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        String lPicpalID = lViewHolder.iCollageID;
        if(lPicpalID == null) {
            Logger.e(TAG, "lPicpalID is null");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        Logger.d(TAG, "getting picpal for ID "+lPicpalID);
        // The database lookup is required here. If it fails the method returns, even when the
        // adapter map holds a copy.
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
        // Adapter's own copy of the picpal, if any
        solmeraPicpal lAdapterPicpal = iImageHashMap.get(lPicpalID);
        if(lPicpal == null) {
            Logger.e(TAG, "lPicpal is null");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        // Without an adapter copy, keep the database picpal in the hash map
        if(lAdapterPicpal == null) {
            lAdapterPicpal = lPicpal;
            iImageHashMap.put(lPicpalID, lAdapterPicpal);
        }
        // Counts come from the adapter copy, while the image, text and status come from the
        // database copy.
        lViewHolder.iCommentCount.setText(""+lAdapterPicpal.getiCommentCount());
        lViewHolder.iLikeCount.setText(""+lAdapterPicpal.getiLikesCount());
        if(aShouldUpdateImage) {
            Logger.d(TAG, "aaShouldUpdateImage is true. Updating new image");
            handleImageAndText(lViewHolder, lPicpal, true, null);

        }
        String lPicpalStatus = lPicpal.getmStatus();

        updateVisibilityOnStatus(lViewHolder, lPicpalStatus, lPicpal);

        Logger.d(TAG, "updateVisibleView()--");
    }

    /**
     * This method updates the Like and Comment count for the picpal
     * @param aPicpalID - whose Like and Comment count has to be updated
     * @param aView - View which contains the Like and Comment count information
     */
    public void updateLikeAndCommentCount(String aPicpalID, View aView) {
        Logger.d(TAG, "updateLikeCommentCount()++");

        if(aPicpalID == null || aView == null) {
            Logger.e(TAG, "Picpal or PicpalView is null. REturn");
            Logger.d(TAG, "updateLikeCommentCount()--");
            return;
        }

        solmeraPicpal lPicpal = iImageHashMap.get(aPicpalID);
        if(lPicpal == null) {
            Logger.e(TAG, "lPicpal is null");
            Logger.d(TAG, "updateLikeCommentCount()--");
            return;
        }

        //Get the View Holder
        ViewHolder lHolder = (ViewHolder) aView.getTag();
        // Recycled views can hold a different Picpal by the time this runs. Views whose holder ID
        // no longer matches are left untouched.
        if (lHolder != null && lHolder.iCollageID.equals(lPicpal.getmID())) {
            Logger.d(TAG, "updating like and comment count");
            int lImageResource;
            if(lPicpal.iIsLiked()) {
                lImageResource = R.drawable.like_fill_33x31;
            } else {
                lImageResource = R.drawable.like_33x31;
            }
            Logger.d("LikesCountTest:"+TAG, "2 : Likes "+lPicpal.getiLikesCount());
            //Update like image and download count.
            lHolder.iLikeButton.setImageResource(lImageResource);
            lHolder.iLikeCount.setText(""+lPicpal.getiLikesCount());
            lHolder.iCommentCount.setText(""+lPicpal.getiCommentCount());

            /* To handle the comment scenario */
            long lCommentCount = lPicpal.getiCommentCount();
            // A count of zero or less hides the comment area. Exactly 1 uses singular wording, and
            // more than 1 uses the "all" wording.
            if(lCommentCount <= 0){
                lHolder.iCommentContainer.setVisibility(View.GONE);
                lHolder.iViewAllComment.setVisibility(View.GONE);
            }
            else if (lCommentCount == 1) {
                lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setText("view comment");
            } else  {
                lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setText("view all comments");
            }
            Logger.d(TAG, "Comment count: " + lCommentCount);

            lHolder.iCommentCount.setText(lCommentCount+"");
            // Both comment rows are hidden first. The loop below shows row 2 again only for the
            // first comment, so later entries are parsed but never shown.
            if(lCommentCount != 0) {
                lHolder.iComment2Username.setVisibility(View.GONE);
                lHolder.iComment1Username.setVisibility(View.GONE);
            }

            String commentList = lPicpal.getiLastComments();
            if(commentList != null) {
                Logger.d(TAG, "Comment list " + commentList);
                try {
                    JSONArray lCommentArray = new JSONArray(commentList);
                    for (int i = 0; i < lCommentArray.length(); i++) {
                        JSONObject lCommentObject = lCommentArray.getJSONObject(i);

                        // optString yields an empty string for a missing key, so a comment with no
                        // name still renders with its ": " prefix.
                        String lUsername = lCommentObject.optString("iDisplayName");
                        String lUserComment = lCommentObject.optString("comment");

                        SpannableString lSpannableUsername = new SpannableString(lUsername+": ");
                        lSpannableUsername.setSpan ( new StyleSpan(Typeface.BOLD) , 0 , lSpannableUsername.length() , 0);
                        // The white colour stops two characters short, leaving the ": " separator
                        // out, while bold covers the whole span. For example, "ab" becomes "ab: "
                        // of length 4, with white on 0..2.
                        lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0,lSpannableUsername.length()-2 , 0);

                        SpannableString lSpannableUserComment = new SpannableString(lUserComment);
                        lSpannableUserComment.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserComment.length
                                (), 0);
                        lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0,lSpannableUserComment.length() , 0);

                        if (i == 0) {
                            lHolder.iComment2Username.setVisibility(View.VISIBLE);
                            lHolder.iComment2Username.setText(TextUtils.concat(lSpannableUsername, lSpannableUserComment));
                        }
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "JSONException ");
                    e.printStackTrace();
                }

            }

        }
    }

    
    public boolean isAnyPicpalInProgress() {
        // Both a null map and an empty map mean nothing is in progress.
        if(iInProgressPicpalHashMap == null) {
            return false;
        } else if (iInProgressPicpalHashMap.isEmpty()) {
            return false;
        }

        return true;
    }

    public void clearAllInDownloadProgress() {
        if(iInProgressPicpalHashMap == null) {
            return;
        } else if (iInProgressPicpalHashMap.isEmpty()) {
            return;
        }

        // The download flag is reset on every Picpal before the map is emptied. Otherwise they
        // would stay marked as downloading with no entry left to clear them.
        Iterator<solmeraPicpal> lPicpalIterator = iInProgressPicpalHashMap.values().iterator();
        while (lPicpalIterator.hasNext()) {
            solmeraPicpal lPicpal = lPicpalIterator.next();
            lPicpal.setDownloadInProgress(false);
        }

        iInProgressPicpalHashMap.clear();
    }

    private void updateVisibilityOnStatus(ViewHolder aViewHolder, String aStatus, solmeraPicpal aPicpal){
        if(aPicpal != null && aViewHolder != null && aStatus != null && !aStatus.isEmpty()){
            aViewHolder.iCollageOptionLayout.setVisibility(View.VISIBLE);
            if(aStatus.equals("Done") || aStatus.equals("ConvoDone")){
                Logger.d(TAG, "mediaItem staus is done. Setting status view to invisible");
                aViewHolder.collageStatus.setVisibility(View.INVISIBLE);
                // The share layout is changed only for the user's own items.
                if(aPicpal.isiIsMine()){
                    alterVisibilityOfShareLayout(aViewHolder, true, false, true);
                }
            }else if(aStatus.equals("Error")){

            }else if(aStatus.equals("Pending")){
                aViewHolder.collageStatus.setVisibility(View.INVISIBLE);

                // For pending items the status view is hidden, and eligibility is checked by ID
                // and received date.
                checkForEligibility(aPicpal.getmID(), aPicpal.getmDateReceived());
            }else{
                Logger.d(TAG, "mediaItem staus is not done. Setting status view to visible");
                aViewHolder.collageStatus.setVisibility(View.INVISIBLE);
            }
        }
        else{
            // A null item, a null holder, or a null or empty status changes no views and only
            // logs.
            Logger.e(TAG, "Error in updateVisibilityOnStatus");
        }
    }

    private void recycleBitmaps(){
        // Locking on the list keeps bitmaps from being added while it is walked and cleared.
        synchronized(iBitmapsToBeRecycled){
            //recycle all collected bitmaps
            if(iBitmapsToBeRecycled.isEmpty()){
                Logger.e(TAG, "iBitmapToRecybled is empty");
            }else{
                for(Bitmap lBitmap : iBitmapsToBeRecycled){
                    try{
                        // Bitmaps already recycled are skipped. The list is cleared afterwards so
                        // no bitmap is recycled twice.
                        if(!lBitmap.isRecycled())
                            lBitmap.recycle();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                iBitmapsToBeRecycled.clear();
            }
        }
    }

    // Our invite Friends/Suggested Friends implementation
    /*
     * Reset all pending/None friends count to zero
     */
    public void resetFriendsNumberCount(){
        Logger.d(TAG, "resetFriendsNumberCount()++");
        iPendingFriendsCount = 0;
        iNoneFriendsCount = 0;
        Logger.d(TAG, "resetFriendsNumberCount()--");
    }

    /*
     * Get all facebook contacts, sort them by name and segregate
     *  them into the pending/None friends list
     */
    public void getAllPendingAndNoneFriendsList(){
        Logger.d(TAG, "getAllPendingAndNoneFriensList()++");
        // The contacts are copied into a new list, so the sort below reorders only this copy and
        // not the collection it came from.
        ArrayList<solmeraFacebookContact> lContacts = new ArrayList<>();
        lContacts.addAll(solmeraFacebookContact.getFacebookContacts());

        // With no contacts, iPendingContacts and both counts keep their earlier values.
        if(lContacts.isEmpty()){
            Logger.e(TAG, "lContact is empty. Return");
            Logger.d(TAG, "getAllPendingAndNoneFriensList()--");
            return;
        }

        //Sort users by name
        SortUsersList(lContacts);

        //segregate users accordingly
        segregateUsers(lContacts);

        Logger.d(TAG, "getAllPendingAndNoneFriensList()++");
    }

    /*
     *   @Method Name: SortUsersList
     *   Sort the lContacts array passed as a parameter
     *   @param aContactsList: ArrayList of contacts that is passed to be sorted by name
     *   @return: void
     */
    private void SortUsersList(ArrayList<solmeraFacebookContact> aContactsList){
        Logger.d(TAG, "SortUsersList()++");
        if(aContactsList.isEmpty()){
            Logger.d(TAG, "aContactList is empty. Return");
            Logger.d(TAG, "SortUsersList()--");
            return;
        }
        // A missing display name sorts as an empty one.
        Collections.sort(aContactsList, new Comparator<solmeraFacebookContact>() {
            @Override
            public int compare(solmeraFacebookContact o1, solmeraFacebookContact o2) {
                String contact1 = o1.getiDisplayName();
                String contact2 = o2.getiDisplayName();
                if (contact1 == null)
                    contact1 = "";
                if (contact2 == null)
                    contact2 = "";

                return contact1.compareToIgnoreCase(contact2);
            }
        });
        Logger.d(TAG, "SortUsersList()--");
    }

    /*
     *   @Method Name: segregateUsers
     *   @param: aContactList - An array containing all friends of current logged in user
     *
     *   Segregate all the users in this order: pending friends, then facebook friends
     */
    private void segregateUsers(ArrayList<solmeraFacebookContact> aContactsList){
        Logger.d(TAG, "segregateUsers()++");
        if(aContactsList.isEmpty()){
            Logger.d(TAG, "aContactList is empty. Return");
            Logger.d(TAG, "segregateUsers()--");
            return;
        }

        //Reset all pending and none friends number
        resetFriendsNumberCount();

        //Setup temporary list for pending friends
        List<solmeraFacebookContact> lPendingFriedsList  = new ArrayList<solmeraFacebookContact>();

        for (solmeraFacebookContact contact : aContactsList) {
            if(contact.getUserID() == null || contact.getUserID().isEmpty())
                continue;

            //Setup basic parameters
            String lStatus = contact.getUserStatus();
            String lDisplayName = contact.getiDisplayName();
            long lLastTimeShown = contact.getLastTimeShown();
            Logger.d(TAG, "lLastTimeShown: " + lLastTimeShown + " from database: " + solmeraFacebookContact.getLastTimeShown(contact.getUserID()));

            // The last-shown time is stored in milliseconds from System.currentTimeMillis(), so
            // dividing by 1000 puts it in the same unit as LAST_TIME_SHOWN_PERIOD. A value of 0
            // means never shown, and the check below lets such contacts through whatever the
            // difference is.
            long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeShown / 1000);
            Logger.d(TAG, "lUserID: " + contact.getUserID() + "lUserStatus: " + lStatus + " lDisplayName: " + lDisplayName + " last time shown " + lTimeDifference);

            //Segregate here
            if(lStatus != null && lStatus.equals("pending") && lDisplayName != null && !lDisplayName.isEmpty()){
                // A pending contact is held back only if it was marked shown, has a real
                // timestamp, and that timestamp is within the last 14 days. Failing any one of
                // these puts it back in the list.
                if(contact.isContactShown() && (lLastTimeShown != 0) && (lTimeDifference <= LAST_TIME_SHOWN_PERIOD)){
                    continue;
                }else{
                    Logger.d(TAG, "Adding user with display name " + lDisplayName + " to pending list");
                    boolean lShouldAddContact = true;
                    // The same user ID can occur more than once in the source list. Only the first
                    // copy is kept, so the count matches the list size.
                    for(solmeraFacebookContact lContact : lPendingFriedsList){
                        if(lContact.getUserID().equals(contact.getUserID())){
                            Logger.d(TAG, "contact is already in the list. Not adding again.");
                            lShouldAddContact = false;
                            break;
                        }
                    }

                    if(lShouldAddContact){
                        lPendingFriedsList.add(contact);
                        ++iPendingFriendsCount;

                    }
                }
            }
        }
        Logger.d(TAG, "Destroying temp lPendingFriedsList list");

        //Setup temp lists for facebook friends
        List<solmeraFacebookContact> lFacebookFriedsList = new ArrayList<solmeraFacebookContact>();

        for (solmeraFacebookContact contact : aContactsList) {
            if(contact.getUserID() == null || contact.getUserID().isEmpty())
                continue;

            //Setup basic parameters
            String lStatus = contact.getUserStatus();
            String lDisplayName = contact.getiDisplayName();
            long lLastTimeShown = contact.getLastTimeShown();
            Logger.d(TAG, "lLastTimeShown: " + lLastTimeShown + " from database: " + solmeraFacebookContact.getLastTimeShown(contact.getUserID()));

            //Check the time difference from last time shown in seconds
            long lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lLastTimeShown / 1000);
            Logger.d(TAG, "lUserID: " + contact.getUserID() + "lUserStatus: " + lStatus + " lDisplayName: " + lDisplayName + " last time shown " + lTimeDifference);

            //Segregate here
            if(lStatus != null && lStatus.equals("none") && lDisplayName != null && !lDisplayName.isEmpty()){
                // Unlike the pending pass, this pass ignores isContactShown and goes by the
                // timestamp alone.
                if((lLastTimeShown != 0) && (lTimeDifference <= LAST_TIME_SHOWN_PERIOD)){
                    continue;
                }else{
                    Logger.d(TAG, "Adding user with display name " + lDisplayName + " to FB friends list");
                    boolean lShouldAddContact = true;
                    for(solmeraFacebookContact lContact : lFacebookFriedsList){
                        if(lContact.getUserID().equals(contact.getUserID())){
                            Logger.d(TAG, "contact is already in the list. Not adding again.");
                            lShouldAddContact = false;
                            break;
                        }
                    }

                    if(lShouldAddContact){
                        lFacebookFriedsList.add(contact);
                        ++iNoneFriendsCount;
                    }
                }
            }
        }
        // Pending contacts go first and "none" contacts after, each group in name order.
        // showNextContactInAdapter always takes index 0, so this order decides who is shown next.
        iPendingContacts.clear();
        iPendingContacts.addAll(lPendingFriedsList);
        iPendingContacts.addAll(lFacebookFriedsList);

        Logger.d(TAG, "segregateUsers()--");
    }

    public void showStartPicpalCard(){
        // The list is changed and notifyDataSetChanged() is called inside, so the work is posted
        // to the main thread whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "showStartPicpalCard()++");
                // The flag is true after an insert and false after a removal. Show acts only when
                // it is false and hide only when it is true, so a second call in a row does
                // nothing.
                if(!iConfigPreference.getBoolean("shouldShowStartPicpalCard", true)){
                    insertTheStartPicpalCard();
                    Logger.d(TAG, "showStartPicpalCard()--");
                }
            }
        });
    }

    public void hideStartPicpalCard(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "hideStartPicpalCard()++");
                if(iConfigPreference.getBoolean("shouldShowStartPicpalCard", true)){
                    removeTheStartPicpalCard();
                    Logger.d(TAG, "hideStartPicpalCard()--");
                }
            }
        });
    }

    /**
     * Only one slot is checked: index 1 when a dummy item holds index 0, otherwise index 0.
     * Returns -1 if the card is not in that slot.
     */
    public int getStartPicpalCardPosition(){
        Logger.d(TAG, "getStartPicpalCardPosition()++");
        int lIndex = -1;

        if(doesDummyPicpalExists()){
            if(mImageList != null && mImageList.size() > 1){
                solmeraPicpal lPicpal = mImageList.get(1);
                if(lPicpal.getmID().equals("StartPicpalCard")){
                    lIndex = 1;
                }
            }
        }else{
            if(mImageList != null && mImageList.size() > 0){
                solmeraPicpal lPicpal = mImageList.get(0);
                if(lPicpal.getmID().equals("StartPicpalCard")){
                    lIndex = 0;
                }
            }
        }

        Logger.d(TAG, "getStartPicpalCardPosition()--");
        return lIndex;
    }

    //Add the start PAL card to the carousel
    public void insertTheStartPicpalCard(){
        Logger.d(TAG, "insertTheStartPicpalCard()++");
        // This guard stops a second card from being added while one is already in its slot.
        if(getStartPicpalCardPosition() == -1){
            solmeraPicpal lStartPicpalCard = new solmeraPicpal();
            lStartPicpalCard.setmID("StartPicpalCard");
            lStartPicpalCard.setImageWidth(640);
            lStartPicpalCard.setImageHeight(480);

            //set card where it has to be inserted
            int lIndex = 0;

            //If there's a dummy item at position 0 insert start card at 1
            if(doesDummyPicpalExists()){
                lIndex = 1;
            }

            if(mImageList == null){
                mImageList = new ArrayList<solmeraPicpal>();
            }

            //Do an insertion
            //This is to handle the case where there is no items in the gallery right now.
            if(lIndex > mImageList.size() - 1)
                mImageList.add(lStartPicpalCard);
            else
                mImageList.add(lIndex, lStartPicpalCard);

            // commit() writes the flag before the adapter refreshes, so the show and hide checks
            // see the new state.
            iConfigPreference.edit().putBoolean("shouldShowStartPicpalCard", true).commit();
            notifyDataSetChanged();
            Logger.d(TAG, "insertTheStartPicpalCard()--");
        }
    }

    public void removeTheStartPicpalCard(){
        Logger.d(TAG, "removeTheStartPicpalCard()++");
        int lIndex = getStartPicpalCardPosition();
        if(lIndex != -1){
            // The int overload is used, so this removes by position, not by object.
            mImageList.remove(lIndex);
            iConfigPreference.edit().putBoolean("shouldShowStartPicpalCard", false).commit();
            notifyDataSetChanged();
            Logger.d(TAG, "removeTheStartPicpalCard()--");
        }
    }

    public void showNextContactInAdapter(ContactViewHolder aHolder){
        Logger.d(TAG, "showNextContactInAdapter()++");
        if(aHolder == null || iPendingContacts == null){
            Logger.e(TAG, "Either aHolder or iPendingContacts is null. Return");
            return;
        }

        if(iPendingContacts != null && !iPendingContacts.isEmpty()){
            // The head of the list is the contact on screen now. It is marked shown in storage, on
            // this object and in the application map below, so the next segregation holds it back
            // for 14 days.
            solmeraFacebookContact lContactToMarkAsShown = iPendingContacts.get(0);

            //a. mark it as being shown
            solmeraFacebookContact.setIsContactShown(lContactToMarkAsShown.getUserID(), true);

            //b. set the last time shown
            long lLastTimeShown = System.currentTimeMillis();
            lContactToMarkAsShown.setLastTimeShown(lLastTimeShown);
            solmeraFacebookContact.setLastTimeShown(lContactToMarkAsShown.getUserID(), lLastTimeShown);

            //c. remove it from the array
            iPendingContacts.remove(0);

            //Also mark the contact as shown in the application level contact map,
            //which holds its own set of facebook contacts
            Logger.d(TAG, "Marking user as shown in application level");
            ConcurrentHashMap<String, solmeraFacebookContact> lFBContacts = ((PicpalApplication)mContext.getApplicationContext()).getFacebookContacts();
            solmeraFacebookContact lContactToMark = lFBContacts.get(lContactToMarkAsShown.getUserID());
            if(lContactToMark != null){
                Logger.d(TAG, "setting lContactToMark as shown in Hashmap");
                lContactToMark.setIsContactShown(true);
                lContactToMark.setLastTimeShown(lLastTimeShown);
            }
        }

        boolean lShouldShowSuggestedFriends = solmeraHuddleUtils.canShowSuggestionCard(mContext);
        Logger.d(TAG, "Should show suggested friends: " + lShouldShowSuggestedFriends);

        if(iPendingContacts.isEmpty() && lShouldShowSuggestedFriends && iSuggestedFriendsContacts != null && !iSuggestedFriendsContacts.isEmpty()){
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
            aHolder.iInviteTextDivider.setVisibility(View.GONE);
            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.VISIBLE);

            //Also save shared preference value
            new solmeraSharedPreference(mContext, "UserProfile").setIsSuggestedCardShown(true);
            try{
                // Exactly four suggestions are filled in. With fewer than four, get() throws after
                // the earlier slots are set, and the method returns with those already shown.
                for(int lSuggestedCount = 0; lSuggestedCount < 4; lSuggestedCount++){
                    assignSuggestedContactInfo(iSuggestedFriendsContacts.get(lSuggestedCount), aHolder.iSuggestedViewHolder, 0, lSuggestedCount);
                }
            }catch(Exception e){
                e.printStackTrace();
                return;
            }
        }else if(doesDummyPicpalExists()){
            // Once the list runs out, the counts are reset to match the empty list before the
            // invitation card is shown.
            if(iPendingContacts.isEmpty()){
                Logger.w(TAG, "iPendingContacts is empty after removal. ");

                //reset friends count and show invitation layout
                iPendingFriendsCount = 0;
                iNoneFriendsCount = 0;
                checkAndShowInvitationCard(aHolder);
            }else{

                //if you still have friends to be shown then show the friends card for 1st friend
                aHolder.iInviteFriendLayout.setVisibility(View.GONE);
                aHolder.iInviteFriendsTextLayout.setVisibility(View.VISIBLE);
                aHolder.iInviteFriendBodyContainer.setVisibility(View.VISIBLE);
                aHolder.iInviteTextDivider.setVisibility(View.VISIBLE);
                aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);

                solmeraFacebookContact lContact = null;
                try{
                    lContact = iPendingContacts.get(0);
                }catch(Exception e){
                    //Show invitation card
                    checkAndShowInvitationCard(aHolder);
                    return;
                }

                showUserInfo(lContact, aHolder);
                Logger.d(TAG, "showNextContactInAdapter()--");
            }
        }
    }

    /**
     * Tag payload for one member's preview slot. It records who the slot belongs to, whether it is
     * the current user's or the creator's, and the blur state now and before.
     *
     * Per-slot state kept as the preview image view's tag. This adapter reads and updates it
     * across calls, so the flags persist while the view keeps the same tag.
     *
     * Details stored as the tag of each preview ImageView. The lookup below matches a slot by
     * iUserID, and iPosition indexes the holder's per-slot arrays (waiting layout, waiting text,
     * container, camera button).
     *
     * Stored as the tag of preview image views and waiting layouts, which attachPreviewForView and
     * updateLeftUserInfo read back by casting.
     *
     * Plain tag of each preview ImageView. Its picpal and user IDs locate that participant's media
     * file.
     *
     * Stored as the tag of a preview border view. hideOrShowBorderForView reads iPicpalID and
     * iUserID from it to choose which borders to toggle.
     *
     * Per-preview state. It is stored as a tag on a preview container, keyed by that container's
     * own id, and read back that way in checkAndDisplayPendingInvitation.
     */
    public class PreviewImageDetails {
		/**
		 * current position of the preview
		 */
		public int iPosition; 
		/**
		 * userID in the current position
		 */
		public String iUserID;
		public String iPicpalID;
		public ViewDetails iViewDetails;
		/**
		 * true if the view is the creator's preview
		 */
		public boolean iIsOfCreatorImageView;
		/**
		 * If true preview is blurred
		 */
		public boolean iShouldBlurImage;
		public boolean iIsImageAlreadyShown;
		public boolean iBluredPreviousImage;
		/**
		 * If true means this preview should show the waiting state
		 */
		public boolean iIsWaitForPreviewShown;
		/**
		 * If preview image position is updated
		 */
		public boolean iIsPositionUpdated;
		public boolean iIsMine;
		
		public boolean iIsFileExists;
	}

    public void showAndUpdateContactsCard(final ContactViewHolder aHolder) {
        Logger.d(TAG, "showAndUpdateContactsCard()++");

        if (aHolder == null) {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "showAndUpdateContactsCard()--");
            return;
        }

        Logger.d(TAG, "Updating contacts card");

        aHolder.iCloseInvitation.setOnClickListener(iParentClickListener);

        // Falls back to the invitation card only when there is nothing to ask about: no pending or
        // non-friend count (or an empty pending list) and no suggestions that may be shown.
        if (((iPendingFriendsCount == 0) && (iNoneFriendsCount == 0)) || (iPendingContacts.size() == 0)) {
            if (!(solmeraHuddleUtils.canShowSuggestionCard(mContext)) || (iSuggestedFriendsContacts == null)
                    || (iSuggestedFriendsContacts.size() == 0)) {
                Logger.d(TAG, "empty list. Taking appropriate action");
                checkAndShowInvitationCard(aHolder);
                return;
            }
        }

        boolean lShouldShowSuggestedFriends = false;
        lShouldShowSuggestedFriends = solmeraHuddleUtils.canShowSuggestionCard(mContext);

        // Suggestions are shown only while the pending list is empty. Any other case reaches the
        // else branch, which reads the first pending contact.
        if (lShouldShowSuggestedFriends && (iPendingContacts.size() == 0) && (iSuggestedFriendsContacts != null) && (iSuggestedFriendsContacts.size() > 0)) {
            //Show suggested friends layout
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
            aHolder.iInviteTextDivider.setVisibility(View.GONE);

            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.VISIBLE);
            new solmeraSharedPreference(mContext, "UserProfile").setIsSuggestedCardShown(true);

            int lSuggestedCount = 0;


            // Fills at most four suggestion slots and stops at the first exception. With two
            // suggestions, slots 0 and 1 are filled, then get(2) throws and ends the loop, so the
            // remaining slots keep whatever they showed before.
            while (lSuggestedCount < 4) {
                solmeraFacebookContact lSuggestedContact = null;
                try {
                    lSuggestedContact = iSuggestedFriendsContacts.get(lSuggestedCount);
                    assignSuggestedContactInfo(lSuggestedContact, aHolder.iSuggestedViewHolder, 0, lSuggestedCount);
                    lSuggestedCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } else {
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);
            aHolder.iInviteFriendsTextLayout.setVisibility(View.VISIBLE);
            aHolder.iInviteFriendBodyContainer.setVisibility(View.VISIBLE);
            aHolder.iInviteTextDivider.setVisibility(View.VISIBLE);

            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);
            aHolder.iUserInfoContainerLayout.setVisibility(View.VISIBLE);
            aHolder.iYesButton.setVisibility(View.VISIBLE);
            aHolder.iSkipButton.setVisibility(View.VISIBLE);
            aHolder.iUserName.setVisibility(View.VISIBLE);
            // Reset to the default picture first, since the thumbnail below is loaded only when an
            // image exists and nothing else clears a photo left from an earlier contact.
            aHolder.iUserImage.setImageResource(R.drawable.default_profile_pic);


            solmeraFacebookContact lContact = iPendingContacts.get(0);


            // show name in bold
            String lUserName = lContact.getFirstNameToDisplay() + "?";
            SpannableString lSpannableUsername = new SpannableString(lUserName);
            // Bold and black cover everything but the trailing "?". For "Anna?" (length 5) the
            // spans run over 0..4, leaving "?" in the plain style.
            lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length() - 1, 0);
            lSpannableUsername.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableUsername.length() - 1, 0);

            // Pending friend requests take precedence over non-friend invitations when both counts
            // are nonzero.
            if (iPendingFriendsCount != 0) {
                aHolder.iYesButton.setText(R.string.gallery_friend_request_accept);
                if (iPendingFriendsCount == 1) {
                    // show \you have a friend request\ for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_single_one));
                } else {
                    // show \You have 2 friends request \ for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_one) +
                            " " + iPendingFriendsCount + " " + mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_two));
                }

                // The trailing space keeps the description apart from the name when the two are
                // concatenated.
                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_request_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            } else {

                // show the invite count text for a single or several non-friends
                if (iNoneFriendsCount == 1) {
                    // The count goes between two resource strings, with singular and plural
                    // wording chosen by the count.
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_single));
                } else {
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_multiple));
                }

                aHolder.iYesButton.setText(R.string.yes);

                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_invitation_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            }

            // show user image
            String lUserImage = null;
            // A null or empty result means no stored image, so the default picture set above
            // remains.
            lUserImage = iPicpalEngine.doesProfileImageExist(lContact.getUserImageID());
            if ((lUserImage != null) && (lUserImage.isEmpty() == false)) {
                solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lUserImage, 40, 40, aHolder.iUserImage);
            }

            aHolder.iContact = lContact;
            aHolder.iViewAll.setOnClickListener(iParentClickListener);
            // Views are tagged under their own resource keys so the shared parent listener can
            // find the holder of the clicked card.
            aHolder.iViewAll.setTag(R.id.friends_view_all, aHolder);

            aHolder.iYesButton.setOnClickListener(iParentClickListener);
            aHolder.iYesButton.setTag(R.id.gallery_friend_request_yes, aHolder);

            aHolder.iSkipButton.setOnClickListener(iParentClickListener);
            aHolder.iSkipButton.setTag(R.id.gallery_friend_request_no, aHolder);

            Logger.d(TAG, "showAndUpdateContactsCard()--");
        }

    }

    /**
     * Shows the invitation card when the contact or its user ID is missing. It shows the friend
     * invitation card when both counts are zero, and otherwise shows the request or invite prompt.
     */
    private void showUserInfo(solmeraFacebookContact aContact, final ContactViewHolder aHolder) {
        Logger.d(TAG, "showUserInfo()++");
        if ((aContact == null) || (aHolder == null)) {
            Logger.e(TAG, "Either aContact or holder is null. Return");
            if (aHolder != null) {
                checkAndShowInvitationCard(aHolder);
            }
            return;
        }

        if ((aContact.getUserID() == null) || (aContact.getUserID().isEmpty() == true)) {
            checkAndShowInvitationCard(aHolder);
            return;
        }

        if ((iPendingFriendsCount == 0) && (iNoneFriendsCount == 0)) {
            Logger.w(TAG, "Both iPending and None friends list count is 0. Nothing to show");
            showFriendInvitationCard(aHolder);
        } else {
            aHolder.iInviteFriendLayout.setVisibility(View.GONE);

            aHolder.iUserInfoContainerLayout.setVisibility(View.VISIBLE);
            aHolder.iYesButton.setVisibility(View.VISIBLE);
            aHolder.iSkipButton.setVisibility(View.VISIBLE);
            aHolder.iUserName.setVisibility(View.VISIBLE);


            // The name text comes from the first pending contact, while the image and the button
            // tags below use aContact.
            solmeraFacebookContact lContact = iPendingContacts.get(0);

            // show name in bold
            String lUserName = lContact.getFirstNameToDisplay() + "?";
            SpannableString lSpannableUsername = new SpannableString(lUserName);
            lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length() - 1, 0);
            lSpannableUsername.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableUsername.length() - 1, 0);

            if (iPendingFriendsCount != 0) {
                aHolder.iYesButton.setText(R.string.gallery_friend_request_accept);
                if (iPendingFriendsCount == 1) {
                    // show "you have a friend request" for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_single_one));
                } else {
                    // show \You have 2 friends request \ for messaging the user
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_one) +
                            " " + iPendingFriendsCount + " " + mContext.getResources().getString(R.string.gallery_pending_request_text_multiple_two));
                }

                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_request_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            } else {
                // show the invite count text for a single or several non-friends
                if (iNoneFriendsCount == 1) {
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_single));
                } else {
                    aHolder.iFriendsCount.setText(mContext.getResources().getString(R.string.gallery_friend_invite_text_one) +
                            " " + iNoneFriendsCount + " " + mContext.getResources().getString(R.string.gallery_friend_invite_text_two_multiple));
                }

                aHolder.iYesButton.setText(R.string.yes);

                SpannableString lSpannableUserDescription = new SpannableString(mContext.getResources().getString(R.string.gallery_friend_invitation_text) + " ");
                lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-bold"), 0, lSpannableUserDescription.length(), 0);
                Logger.d(TAG,"Display name is " + lContact.getNameToDisplay());
                aHolder.iUserName.setText(TextUtils.concat(lSpannableUserDescription, lSpannableUsername));
            }

            // show user image
            String lUserImage = null;
            lUserImage = iPicpalEngine.doesProfileImageExist(aContact.getUserImageID());
            if ((lUserImage != null) && (lUserImage.isEmpty() == false)) {
                solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lUserImage, 40, 40, aHolder.iUserImage);
            } else {
                aHolder.iUserImage.setImageResource(R.drawable.default_profile_pic);
            }

            aHolder.iViewAll.setOnClickListener(iParentClickListener);
            aHolder.iViewAll.setTag(R.id.friends_view_all, aHolder);

            aHolder.iYesButton.setOnClickListener(iParentClickListener);
            // Yes and Skip are tagged here with the contact under friends_view_all.
            // showAndUpdateContactsCard tags the holder under separate keys, so the click listener
            // must read the key that matches the card that set it.
            aHolder.iYesButton.setTag(R.id.friends_view_all, aContact);

            aHolder.iSkipButton.setOnClickListener(iParentClickListener);
            aHolder.iSkipButton.setTag(R.id.friends_view_all, aContact);

            aHolder.iContact = aContact;
            Logger.d(TAG, "showUserInfo()--");
        }
    }

    /**
     * Floored at zero; the matching increase has no upper bound.
     */
    public void decreasePendingContactCount() {
        if (iPendingFriendsCount > 0) {
            iPendingFriendsCount--;
        }
    }

    public void increasePendingContactCount() {
        iPendingFriendsCount++;
    }

    /**
     * Floored at zero, like the pending count.
     */
    public void decreaseNonFriendsCount() {
        if (iNoneFriendsCount > 0) {
            iNoneFriendsCount--;
        }
    }

    public void increaseNonFriendsCount() {
        iNoneFriendsCount++;
    }

    private void assignCollageImageTag(ViewHolder aHolder, solmeraPicpal aPicpal, ViewDetails aViewDetails) {

        ImageView lImageView = aHolder.collageImage;
        if (lImageView != null) {

            CollageImageDetails lDetails = new CollageImageDetails();

            lDetails.iIsImageAlreadyShown = false;
            lDetails.iViewDetails = aViewDetails;
            lDetails.iPicpalID = aPicpal.getmID();
            // The current profile user's ID, not the picpal owner's.
            lDetails.iUserID = iPicpalEngine.getProfileUser().getmUserID();
            lDetails.iIsPositionUpdated = false;
            aHolder.collageImage.setTag(R.id.collage_image_item, lDetails);
        }
    }


    /**
     * Builds one ID per entry of a JSON array. It prefers "mobile", then the user ID key, then the
     * Facebook user ID. optString gives "" for a missing key, so the fallbacks run. getString
     * throws when the Facebook key is also missing, which ends parsing and returns only the
     * entries read so far. A null payload returns null; a payload that is not an array returns an
     * empty list.
     */
    private ArrayList<String> getInvitedUserIDs(String aPayload) {
        Logger.d(TAG, "getInvitedUserIDs()++");

        ArrayList<String> lInvitedUsersIDsList = null;
        if (aPayload == null) {
            Logger.e(TAG, "aPayload is null. return");
            Logger.d(TAG, "getInvitedUserIDs()--");
            return lInvitedUsersIDsList;
        }
        Logger.d(TAG, "aPayload: " + aPayload);

        lInvitedUsersIDsList = new ArrayList<String>();

        try {
            JSONArray payload = new JSONArray(aPayload);

            for (int usersCount = 0; usersCount < payload.length(); usersCount++) {
                JSONObject lIndividualUserObject = payload.getJSONObject(usersCount);

                Logger.d(TAG, "Getting mobile from shared user details");

                String lUserID = lIndividualUserObject.optString("mobile");
                if ((lUserID == null) || (lUserID.isEmpty() == true)) {
                    Logger.d(TAG, "getInvitedUserIDs: lUserID is either null or empty");
                    lUserID = lIndividualUserObject.optString(HuddleJSONInfo.KEY_USER_ID);
                }

                if ((lUserID == null) || (lUserID.isEmpty() == true)) {
                    Logger.d(TAG, "getInvitedUserIDs: lUserID is either null or empty");
                    lUserID = lIndividualUserObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                }
                lInvitedUsersIDsList.add(lUserID);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Logger.d(TAG, "lInvitedUsersIDsList: " + lInvitedUsersIDsList.toString());
        Logger.d(TAG, "getInvitedUserIDs()--");
        return lInvitedUsersIDsList;
    }

    /**
     * Attaches a PreviewImageDetails to each member slot of the holder, in member-list order. It
     * returns without tagging when the holder, picpal or member list is missing.
     */
    public void assignIntermediateImageTag(ViewHolder aHolder, solmeraPicpal aPicpal, ViewDetails aViewDetails) {
        Logger.d(TAG, TAG1 + "assignIntermediateImageTag()++");
        if (aHolder == null || (aPicpal == null)) {
            Logger.d(TAG, TAG1 + "Either aHolder or picpal is null. Return");
            Logger.d(TAG, TAG1 + "assignIntermediateImageTag()--");
            return;
        }
        String lInvitedUsers = null;

        // Current members are used only when the config flag is set and the picpal is not of the
        // memories type; otherwise the invited list is used.
        if ((solmeraConfig.getInstance().isConsiderCurrentUsers() == true) && (aPicpal.isOfTypeMemories() == false)) {
            Logger.d(TAG, "assignIntermediateImageTag: getting Current members");
            lInvitedUsers = aPicpal.getCurrentMembersList();
        } else {
            Logger.d(TAG, "assignIntermediateImageTag: getting invited members");
            lInvitedUsers = aPicpal.getiUsersList();
        }

        if ((lInvitedUsers == null) || (lInvitedUsers.isEmpty())) {
            Logger.e(TAG, TAG1 + "lInvitedUsers: " + lInvitedUsers);
            Logger.d(TAG, TAG1 + "assignIntermediateImageTag()--");
            return;
        }
        Logger.d(TAG, "current Members: " + lInvitedUsers.toString());

        ArrayList<String> lInvitedUsersList = null;

        lInvitedUsersList = getInvitedUserIDs(lInvitedUsers);

        String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(aPicpal.getiOwner());

        ArrayList<String> lReassignedUsersList = lInvitedUsersList;

        int lCount = 0;
        // Can still be empty when the payload failed to parse, so nothing is tagged.
        if ((lInvitedUsersList == null) || (lInvitedUsersList.isEmpty())) {
            Logger.e(TAG, TAG1 + "lInvitedUsersList is null. Return");
            return;
        }

        // Holder arrays are indexed by the member's position in the list, so each array must be at
        // least as long as the member list.
        while (lCount < lReassignedUsersList.size()) {
            ImageView lImageView = aHolder.iPreviewImages[lCount];
            View lPreviewBorder = aHolder.iPreviewUpdateBorder[lCount];
            RelativeLayout lWaitingLayout = aHolder.iWaitingLayout[lCount];

            if (lImageView != null) {

                Logger.d(TAG, TAG1 + "lPreviewImageCount: " + lCount);

                PreviewImageDetails lDetails = new PreviewImageDetails();

                lDetails.iIsImageAlreadyShown = false;
                lDetails.iPicpalID = aPicpal.getmID();
                lDetails.iUserID = lReassignedUsersList.get(lCount);
                lDetails.iViewDetails = aViewDetails;
                lDetails.iPosition = lCount;
                lDetails.iIsPositionUpdated = false;
                lDetails.iIsFileExists = false;
                lDetails.iShouldBlurImage = false;
                lDetails.iIsOfCreatorImageView = false;

                // Any plain tag already on the image view is assumed to be a PreviewImageDetails.
                // Its blur flag is carried over so the new details record whether the slot was
                // blurred before.
                PreviewImageDetails lOldDetail = (PreviewImageDetails) lImageView.getTag();
                if (lOldDetail != null) {
                    lDetails.iBluredPreviousImage = lOldDetail.iShouldBlurImage;
                }

                // Marks the slot that belongs to the signed-in profile user.
                if ((iPicpalEngine.getProfileUser().getmUserID()).equals(lReassignedUsersList.get(lCount))) {
                    Logger.d(TAG, "myUserID matched at position " + lCount +
                            " ID is " + lReassignedUsersList.get(lCount));
                    lDetails.iIsMine = true;
                } else {
                    lDetails.iIsMine = false;
                }

                String lUserID = lReassignedUsersList.get(lCount);
                // lOwnerID must be non-null here, or equals throws.
                if ((lOwnerID.equals(lUserID))) {
                    Logger.d(TAG, "ImageView is of owner ID. Making true for position: " + lCount);
                    lDetails.iIsOfCreatorImageView = true;
                }

                // Blurring is decided only for the owner's slot, and only when the owner is not
                // the current user and the ID has at least four characters. It blurs when the
                // owner's contact status is not "both" and the picpal expects a response. In all
                // other cases it stays false, as set above.
                if ((lUserID != null) && !(iPicpalEngine.getProfileUser().getmUserID()).equals(lUserID)
                        && (lUserID.equals(lOwnerID)
                        && (lUserID.length() >= 4))) {
                    solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);
                    if ((lContact != null) && (lContact.getUserStatus() != null) && (lContact.getUserStatus().equals("both") == false) && (aPicpal.shouldRespond() == true)) {
                        lDetails.iShouldBlurImage = true;
                    } else {
                        lDetails.iShouldBlurImage = false;
                    }
                }

                lImageView.setTag(lDetails);

                if (lWaitingLayout != null) {
                    // The waiting layout is tagged under its own ID, while the image view and the
                    // border take the plain tag.
                    lWaitingLayout.setTag(lWaitingLayout.getId(), lDetails);
                }

                if (lPreviewBorder != null) {
                    lPreviewBorder.setTag(lDetails);
                }

                Logger.d(TAG, "lReassignedUsersList: ID " + lReassignedUsersList.get(lCount) +
                        " mobile user ID: " + iPicpalEngine.getProfileUser().getmUserID());
            }
            lCount++;


        }


        Logger.d(TAG, TAG1 + "assignIntermediateImageTag()--");

    }

    /**
     * Sizes one participant slot of a gallery item. On the UI thread it then shows either the
     * camera or the waiting or left-member state for that slot. The holder arrays are indexed by
     * the slot position taken from the image view's tag.
     */
    public void preparePreviewImageViewForDisplay(final ViewHolder aHolder,ImageView aImageView, boolean aDoInitialize)
    {
        Logger.d(TAG, TAG1 + "preparePreviewImageViewForDisplay()++");
        if(aImageView == null)
        {
            Logger.d(TAG, TAG1 + "ImageView is null");
            Logger.d(TAG, TAG1 + "preparePreviewImageViewForDisplay()--");
            return;
        }

        // The tag must be a PreviewImageDetails. With no tag, nothing is prepared.
        PreviewImageDetails lDetails = (PreviewImageDetails) aImageView.getTag();
        if(lDetails == null)
        {
            Logger.d(TAG, TAG1 + "ImageView Tag is null");
            Logger.d(TAG, TAG1 + "Cannot have Image tag as NULL: NOT PREPARING");
            Logger.d(TAG, TAG1 + "preparePreviewImageViewForDisplay()--");
            return;
        }
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(((PreviewImageDetails)aImageView.getTag()).iPicpalID);

        Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);

        Logger.d(TAG, TAG1 + "lScreen width: "+lScreenSize.x+" height: "+lScreenSize.y);

        // Without a stored picpal or a known screen size, neither the image view nor the border is
        // touched.
        if(lPicpal == null || lScreenSize.x == 0 || lScreenSize.y == 0) {
            Logger.e(TAG, TAG1 + "Screen size is 0 . Cannot proceed");
            return;
        }
        int lDividerStripWidth = 0;
        Logger.d(TAG, TAG1 + "lDividerStripWidth: " + lDividerStripWidth);
        // The default slot is half the screen width at 3:4, so a 1080 wide screen gives 540 x 720.
        // The divider width is 0 and does not change the result.
        int lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
        int lIndividualImageHeight = lIndividualImageWidth * 4 / 3;
        // The participant image with text is preferred.
        String lInvitedUsersPreviewImagePath = solmeraFileUtils.generateParticipantMediaFileWithText(mContext, lDetails.iPicpalID, lDetails.iUserID);

        // Fall back to the plain participant image when no image with text exists
        File lCheckFile = new File(lInvitedUsersPreviewImagePath);
        if(!lCheckFile.exists())
        {
            lInvitedUsersPreviewImagePath = solmeraFileUtils.generateParticipantMediaFile(mContext, lDetails.iPicpalID,lDetails.iUserID);
        }
        Logger.d(TAG, TAG1 + "lInvitedUsersPreviewImagePath: for userID "+lDetails.iUserID +" is " + lInvitedUsersPreviewImagePath);
        File lIntermiediateImageFile = new File(lInvitedUsersPreviewImagePath);
        if(lIntermiediateImageFile != null && lIntermiediateImageFile.exists())
        {
            Logger.d(TAG, TAG1 + "lIntermediateImageiFile exists. Getting file resolution");
            Point lResolution = solmeraFileUtils.getFileResolution(lInvitedUsersPreviewImagePath);
            lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
            // The height follows the file's aspect ratio. A 540 wide slot with a 1200 x 1600 file
            // gives 540 * 1600 / 1200 = 720.
            lIndividualImageHeight = lIndividualImageWidth * lResolution.y / lResolution.x;
            // Clearing iIsPositionUpdated the first time a file shows up makes the posted runnable
            // resize the view once more, using the file's aspect ratio instead of the default 3:4.
            if(!lDetails.iIsFileExists)
                lDetails.iIsPositionUpdated = false;
            lDetails.iIsFileExists = true;
        }
        else
        {
            Logger.d(TAG, "lIntermediateImageiFile is either null or doesn't exists");
        }

        // The top slot of a three-person collage overrides the size computed above. A landscape
        // file spans the full screen width at 2:3, so a 1080 wide screen gives 1080 x 720. A
        // portrait or square file, or no file, gets half the width at 3:4.
        if(lPicpal.getUsersCount() == 3 && lDetails.iPosition == 0)
        {
            Logger.d(TAG, "User count is 3 and user position 0");
            if(lIntermiediateImageFile != null && lIntermiediateImageFile.exists())
            {
                Point lResolution = solmeraFileUtils.getFileResolution(lInvitedUsersPreviewImagePath);
                Logger.d(TAG, TAG1+" 3personTOP lResolution.x: "+lResolution.x+ " lResolution.y: "+lResolution.y);
                if(lResolution.x > lResolution.y) {
                    Logger.d(TAG, TAG1+" 3personTOP image is of 2:3 resolution");
                    lIndividualImageWidth = lScreenSize.x;
                    lIndividualImageHeight = lIndividualImageWidth * 2 / 3;
                }
                else
                {
                    Logger.d(TAG, TAG1+" 3personTOP image is of 3:4 resolution");
                    lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
                    lIndividualImageHeight = lIndividualImageWidth * 4 / 3;

                }

                if(!lDetails.iIsFileExists)
                    lDetails.iIsPositionUpdated = false;
                lDetails.iIsFileExists = true;
            }
            else
            {
                lIndividualImageWidth = (lScreenSize.x - lDividerStripWidth) / 2;
                lIndividualImageHeight = lIndividualImageWidth * 4 / 3 ;
                Logger.d(TAG, TAG1+ " 3personTOP lIntermediate image file null. lIndividualImageWidth: " + lIndividualImageWidth + " lIndividualImageHeight: " + lIndividualImageHeight);
            }
        }
        Logger.d(TAG, TAG1+ "lIndividualImageWidth: " + lIndividualImageWidth + " lIndividualImageHeight: " + lIndividualImageHeight);

        // Uses the current members only when the config asks for them and the picpal is not of
        // type memories; otherwise it uses the full users list.
        final HashMap<String, solmeraFacebookContact> lInvitedUsersData = solmeraHuddleUtils.getInvitedMembersContactData(solmeraConfig.getInstance().isConsiderCurrentUsers()&& !lPicpal.isOfTypeMemories() ? lPicpal.getCurrentMembersList() : lPicpal.getiUsersList());
        // This runs before the camera flag passed to Init below is evaluated, so marking the
        // picpal as sent here already hides the camera for this call. The flags are changed and
        // saved only while isImageSentToServer() reports false.
        ArrayList<String> lImageSentUsersList = solmeraGenericUtils.getArrayListFromString(lPicpal.getiImageSentMembersList());
        if(lImageSentUsersList !=  null && !lImageSentUsersList.isEmpty())
        {
            Logger.d(TAG, TAG1+ " Iterating through lImageSentUsersList: "+lImageSentUsersList.toString() + "iPicpalEngine.getProfileUser().getmUserID(): "+iPicpalEngine.getProfileUser().getmUserID());
            for(String lUserID : lImageSentUsersList)
            {
                Logger.d(TAG, TAG1+ " lUserID: "+lUserID);
                if(lUserID != null && lUserID.equals(iPicpalEngine.getProfileUser().getmUserID()))
                {
                    Logger.d(TAG, TAG1+ " Image sent list contain this user. Not showing Camera");
                    if(!lPicpal.isImageSentToServer())
                    {
                        Logger.d(TAG, "preparePreviewImageViewForDisplay: setting image sent to server to true and saving in database");
                        lPicpal.setCanSendImage(true);
                        lPicpal.setImageSent(true);
                        lPicpal.setCanSendText(true);
                        lPicpal.setIsTextSent(true);
                        lPicpal.save();
                    }
                }
            }
        }
        Logger.d(TAG, TAG1+ " Assigning already left members");
        final HashMap<String, solmeraFacebookContact> lAlreadyLeftUsersList = solmeraHuddleUtils.getInvitedMembersContactData(lPicpal.getAlreadyLeftMembersList());
        Logger.d(TAG, TAG1+" preparePreviewImageViewForDisplay:  Subject:  "+lPicpal.getmSubject()+" isiIsMine(): "+lPicpal.isiIsMine()+" isImageSentToServer: "+lPicpal.isImageSentToServer()+" cansendImage: "+lPicpal.canSendImage());

        if(aImageView != null)
            aImageView.post(new Runnable() {
                int iPosition = 0;
                ImageView iImageView = null;
                boolean iCanShowCameraIcon = false;
                int iWidth = 0;
                int iHeight = 0;
                boolean iDoInitialize = false;

                // Values are captured now because the runnable runs later on the UI thread.
                // iPosition is fixed from the tag at post time, while run() reads the picpal and
                // user ID from whatever tag the view holds at that point.
                public Runnable Init(ImageView aImageView, boolean aCanShowCameraIcon, int aWidth, int aHeight, boolean aDoInitialize) {
                    Logger.d(TAG, TAG1 + " Preview image init: aCanShowCameraIcon: " + aCanShowCameraIcon + " aWidth: " + aWidth + " aHeight: " + aHeight);
                    iImageView = aImageView;
                    iCanShowCameraIcon = aCanShowCameraIcon;
                    iPosition = ((PreviewImageDetails) aImageView.getTag()).iPosition;
                    iWidth = aWidth;
                    iHeight = aHeight;
                    iDoInitialize = aDoInitialize;
                    return this;
                }

                public void run() {

                    // Locks on the engine so this UI update does not interleave with other code
                    // synchronized on the same engine. A null engine throws here.
                    synchronized (iPicpalEngine) {
                        if(iImageView.getTag() == null)
                        {
                            Logger.e(TAG, TAG1+" iImageView.getTag() is null. Return");
                            return;
                        }

                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(((PreviewImageDetails) iImageView.getTag()).iPicpalID);

                        // Once the final collage has been downloaded, the slot is neither resized
                        // nor relabeled.
                        if (lPicpal == null || lPicpal.isiIsFinalPicpalDownloaded())
                        {
                            Logger.w(TAG, TAG1+" lPicpal is null or isiIsFinalPicpalDownloaded is true. Return");
                            return;
                        }

                        // The size is applied on every run until a file has existed. After one run
                        // with iIsFileExists set, later runs keep the current size.
                        if(!((PreviewImageDetails) iImageView.getTag()).iIsPositionUpdated) {
                            Logger.d(TAG, TAG1+ " iIsPositionUpdated is false. Setting previewimageiviewsize");
                            setPreviewImageViewSize(iImageView,iWidth, iHeight);
                            if(((PreviewImageDetails)iImageView.getTag()).iIsFileExists)
                            {
                                Logger.d(TAG, TAG1 +" iIsFileExists is true. Updating position updated to true");
                                ((PreviewImageDetails) iImageView.getTag()).iIsPositionUpdated = true;
                            }
                        }

                        if(lPicpal.getUsersCount() == 3 && iPosition == 0) {
                            iImageView.setImageResource(R.color.gallery_preview_background_grey);
                        }
                        else
                        {
                            iImageView.setImageResource(R.color.gallery_preview_background_grey);
                        }
                        // The camera is offered only for the user's own slot, and only while the
                        // picpal cannot send an image yet and has not sent one to the server.
                        if (iCanShowCameraIcon)
                        {
                            Logger.d(TAG, TAG1+" Showing camera at for user at position: "+iPosition);
                            if(aHolder.iWaitingLayout[iPosition] != null)
                            {
                                Logger.d(TAG, TAG1+ " Hiding waiting layout ");
                                aHolder.iWaitingLayout[iPosition].setVisibility(View.GONE);
                            }
                            if(aHolder.iWaitingText[iPosition] != null)
                            {
                                Logger.d(TAG, TAG1+ " Hiding waiting text ");
                                aHolder.iWaitingText[iPosition].setVisibility(View.GONE);
                            }
                            if (aHolder.iCameraLayout[iPosition] != null) {
                                getViewCoOrdinates(aHolder.iCameraLayout[iPosition]);
                                if(aHolder.iLiveCameraLayout[iPosition] != null)
                                {
                                    Logger.d(TAG, TAG1+ " Hiding live camera layout ");
                                    // INVISIBLE keeps the live camera's space in the layout while
                                    // the static camera layout is shown.
                                    aHolder.iLiveCameraLayout[iPosition].setVisibility(View.INVISIBLE);
                                }
                                Logger.d(TAG, TAG1+ " Showing camera layout ");
                                aHolder.iCameraLayout[iPosition].setVisibility(View.VISIBLE);

                                // The holder's shared camera and leave fields are overwritten with
                                // this slot's views, so they point at the last slot that showed
                                // the camera.
                                aHolder.iUserCamera = (ImageView) aHolder.iCameraLayout[iPosition].findViewById(R.id.gallery_camera_icon);
                                aHolder.iLeavePicpal = (TextView) aHolder.iCameraLayout[iPosition].findViewById(R.id.gallery_leave_text);

                                if(solmeraConfig.getInstance().canShowPoke()) {
                                    aHolder.iCameraPokeText = (TextView) aHolder.iCameraLayout[iPosition].findViewById(R.id.poke_text);
                                    // The text is cleared first so a recycled view shows no
                                    // earlier poke. When several entries target this user, the
                                    // last one wins, and a parse failure leaves the text empty.
                                    aHolder.iCameraPokeText.setText("");
                                    String lPoke = lPicpal.getiPokeInfo();
                                    if (lPoke != null && !lPoke.isEmpty()) {
                                        try {
                                            JSONArray lPokeInfoJSONArray = new JSONArray(lPoke);
                                            for (int lPokerCount = 0; lPokerCount < lPokeInfoJSONArray.length(); lPokerCount++) {
                                                JSONObject lIndividualPokeObject = lPokeInfoJSONArray.getJSONObject(lPokerCount);
                                                String lPokedUser = lIndividualPokeObject.optString("poked");
                                                if (lPokedUser != null && ((PreviewImageDetails) iImageView.getTag()).iUserID != null && lPokedUser.equals(((PreviewImageDetails) iImageView.getTag()).iUserID))
                                                {
                                                    lPoke = lIndividualPokeObject.optString("message");
                                                    if(lPoke != null)
                                                        aHolder.iCameraPokeText.setText(lPoke);
                                                }
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            aHolder.iCameraPokeText.setText("");
                                        } catch (Exception ex)
                                        {
                                            ex.printStackTrace();
                                            aHolder.iCameraPokeText.setText("");
                                        }
                                    }
                                }
                                if (aHolder.iUserCamera != null) {
                                    Logger.d(TAG, TAG + " Setting onclick listener for Camera");
                                    aHolder.iUserCamera.setOnClickListener(iParentClickListener);
                                    // Tags are keyed by view id so the parent click listener can
                                    // read this slot's details back from the clicked view.
                                    aHolder.iUserCamera.setTag(R.id.gallery_camera_icon, (PreviewImageDetails) iImageView.getTag());
                                    if(iCameraTipsListener != null)
                                    {
                                        Logger.d(TAG, TAG+" calling iCameraTipsListener");
                                        iCameraTipsListener.OnCameraTipsAvailable(aHolder.iUserCamera);
                                    }
                                }

                                if(aHolder.iLeavePicpal != null)
                                {
                                    Logger.d(TAG, TAG+" Setting onclick listener for Camera");
                                    aHolder.iLeavePicpal.setOnClickListener(iParentClickListener);
                                    aHolder.iLeavePicpal.setTag(R.id.gallery_leave_text, ((PreviewImageDetails) iImageView.getTag()).iViewDetails);
                                    SpannableString lSpannableSubject = new SpannableString("Or do you want to\nleave the Picpal collage?");

                                    lSpannableSubject.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableSubject.length(), 0);
                                    lSpannableSubject.setSpan(new ForegroundColorSpan(0xFF000000), 0, lSpannableSubject.length(), 0);

                                    SpannableString lSpannableUserDescription = new SpannableString("\n\nLeave collage");
                                    lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserDescription.length(), 0);
                                    lSpannableUserDescription.setSpan(new ForegroundColorSpan(0xFF000000), 0, lSpannableUserDescription.length(), 0);

                                    aHolder.iLeavePicpal.setText(TextUtils.concat(lSpannableSubject, lSpannableUserDescription));
                                }
                            }
                        }
                        else
                        {
                            if (aHolder.iCameraLayout[iPosition] != null)
                            {
                                Logger.e(TAG, TAG+" Hiding iCameralayout for position "+iPosition);
                                // Detaches the camera preview if it sits in this slot. A failure
                                // is only printed, and hiding continues.
                                try{ aHolder.iCameraLayout[iPosition].removeView(iPreview);} catch (Exception ex) {ex.printStackTrace();}
                                aHolder.iCameraLayout[iPosition].setVisibility(View.GONE);
                            }
                            if (lInvitedUsersData == null) {
                                Logger.e(TAG, "lInvitedUsersData is null");
                                // Returning here also skips the waiting and left-member text for
                                // this slot.
                                return;
                            }

                            solmeraFacebookContact aUserData = lInvitedUsersData.get(((PreviewImageDetails) iImageView.getTag()).iUserID);
                            if(solmeraConfig.getInstance().canShowPoke())
                            {
                                Logger.d(TAG, "Poke is enabled. Showing poke");
                                // Buzz is offered only for other users, never for the profile
                                // user's own slot.
                                if(aUserData != null && aHolder.iWaitingLayout[iPosition] != null && !aUserData.getUserID().equals(iPicpalEngine.getProfileUser().getmUserID()))
                                {
                                    aHolder.iWaitingLayout[iPosition].setVisibility(View.VISIBLE);
                                    Button iBuzzButton = (Button) aHolder.iWaitingLayout[iPosition].findViewById(R.id.poke_button);
                                    if(iBuzzButton != null)
                                    {
                                        iBuzzButton.setVisibility(View.VISIBLE);
                                        iBuzzButton.setText("Buzz "+aUserData.getFirstNameToDisplay());
                                        iBuzzButton.setOnClickListener(iParentClickListener);
                                        iBuzzButton.setTag(R.id.poke_button, iImageView.getTag());
                                    }
                                }
                            }

                            if (aUserData != null)
                            {
                                if(aHolder.iWaitingText[iPosition] != null)
                                {
                                    aHolder.iWaitingLayout[iPosition].setVisibility(View.VISIBLE);

                                    // A member who has left gets "You" or their first name
                                    // followed by the left-picpal string, in place of the preview.
                                    // This happens only when the slot has a preview image view.
                                    if(lAlreadyLeftUsersList != null && lAlreadyLeftUsersList.get(aUserData.getUserID()) != null)
                                    {

                                        boolean iSelfPicpal = (iPicpalEngine.getProfileUser().getmUserID().equals(aUserData.getUserID())) ? true : false;
                                        String lUserStatusToDisplay = (iSelfPicpal ? "You" : aUserData.getFirstNameToDisplay())+" "+ mContext.getResources().getString(R.string.user_left_picpal);
                                        if(aHolder.iPreviewImages[iPosition] != null) {
                                            aHolder.iWaitingText[iPosition].setVisibility(View.INVISIBLE);
                                            aHolder.iPreviewImages[iPosition].setVisibility(View.INVISIBLE);
                                            if (aHolder.iMissedUserRoot[iPosition] != null)
                                                aHolder.iMissedUserRoot[iPosition].setVisibility(View.VISIBLE);
                                            if (aHolder.iMissedUserText[iPosition] != null) {
                                                aHolder.iMissedUserText[iPosition].setVisibility(View.VISIBLE);
                                                aHolder.iMissedUserText[iPosition].setText(lUserStatusToDisplay);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        aHolder.iWaitingText[iPosition].setVisibility(View.VISIBLE);
                                        if (aHolder.iMissedUserRoot[iPosition] != null)
                                            aHolder.iMissedUserRoot[iPosition].setVisibility(View.GONE);
                                        if (aHolder.iMissedUserText[iPosition] != null)
                                            aHolder.iMissedUserText[iPosition].setVisibility(View.GONE);

                                        SpannableString lSpannableUsername = new SpannableString(aUserData.getFirstNameToDisplay() + " ");
                                        lSpannableUsername.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lSpannableUsername.length(), 0);
                                        lSpannableUsername.setSpan(new ForegroundColorSpan(0xFF000000), 0, lSpannableUsername.length(), 0);

                                        // Shows "Waiting for " followed by the first name in bold
                                        // black, then "..".
                                        aHolder.iWaitingText[iPosition].setText(TextUtils.concat("Waiting for ", lSpannableUsername, ".."));
                                    }
                                    aHolder.iWaitingLayout[iPosition].setOnClickListener(iParentClickListener);
                                    aHolder.iWaitingText[iPosition].setGravity(Gravity.CENTER);
                                }
                            }
                        }
                    }

                }
            }.Init(aImageView, (lDetails.iIsMine && !((solmeraPicpal) lPicpal).canSendImage() && !((solmeraPicpal) lPicpal).isImageSentToServer()), lIndividualImageWidth, lIndividualImageHeight, aDoInitialize));
        // The border is sized in its own post with the same width and height. This runs outside
        // the engine lock and without the final-download check. Its tag must also be a
        // PreviewImageDetails.
        View lView = aHolder.iPreviewUpdateBorder[lDetails.iPosition];
        if(lView != null)
            lView.post(new Runnable() {
                int iPosition = 0;
                View iView = null;
                int iWidth = 0;
                int iHeight = 0;
                public Runnable Init(View aView, int aWidth, int aHeight) {
                    Logger.d(TAG, "Preview border init: "+" aWidth: " + aWidth + " aHeight: " + aHeight);
                    iView = aView;
                    iPosition = ((PreviewImageDetails) aView.getTag()).iPosition;
                    iWidth = aWidth;
                    iHeight = aHeight;
                    return this;
                }

                public void run() {
                    setPreviewImageBorderSize(iView,iWidth,iHeight);
                }
            }.Init(lView, lIndividualImageWidth, lIndividualImageHeight));

    }

    /**
     * Shows one participant's intermediate preview in the slot tagged with aUserID. If a local
     * file exists, with or without text, it is shown and the method returns. Otherwise a download
     * is requested. Null or empty ids or a null holder return at once, and nothing is downloaded.
     */
    public void displayIntermediateImage(final ViewHolder aHolder, final String aPicpalID, final String aUserID,
                                         final boolean aDoInitialize) {
        // The same class lock is taken again by every runnable posted below, because they run
        // later and outside this block. Monitors are reentrant, so a nested call on the same
        // thread does not block.
        synchronized (solmeraPicpalEngine.class) {
            Logger.d(TAG, TAG1 + "displayIntermediateImage()++");
            if (aHolder == null || aPicpalID == null || aPicpalID.isEmpty() || aUserID == null || aUserID.isEmpty()) {
                Logger.d(TAG, TAG1 + "Either aHolder or picpal is null. Return");
                Logger.d(TAG, TAG1 + "displayIntermediateImage()--");
                return;
            }

            ImageView lImageView = null;

            // Only the first four preview slots are scanned, so aHolder.iPreviewImages must hold
            // at least four entries. Slots without a tag are skipped, and the first slot whose tag
            // user equals aUserID wins.
            for (int lCount = 0; lCount < 4; lCount++) {
                ImageView lTempView = aHolder.iPreviewImages[lCount];
                if (lTempView != null && lTempView.getTag() != null) {
                    PreviewImageDetails lDetails = (PreviewImageDetails) lTempView.getTag();
                    if (lDetails != null) {
                        String lUserID = ((PreviewImageDetails) lTempView.getTag()).iUserID;
                        Logger.d(TAG, TAG1 + "lUserID " + lUserID + " aUserID: " + aUserID);
                        if (lUserID != null && lUserID.equals(aUserID)) {
                            lImageView = lTempView;
                            break;
                        }
                    }
                }
            }

            // No slot is assigned to this user, so nothing is shown and no download is started.
            if (lImageView == null) {
                Logger.e(TAG, TAG1 + "lImageView is null. Return");
                return;
            }

            // The view is prepared before the picpal lookup, so it is reset even when one of the
            // checks below returns early.
            preparePreviewImageViewForDisplay(aHolder, lImageView, aDoInitialize);
            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

            if (lPicpal == null) {
                Logger.e(TAG, TAG1 + " lPicpal is null");
                return;
            }

            // A memories picpal whose final image is already downloaded no longer shows
            // intermediate previews.
            if (lPicpal.isiIsFinalPicpalDownloaded() && lPicpal.isOfTypeMemories()) {
                Logger.e(TAG, TAG1 + " lPicpal is null");
                return;
            }

            // The tag is checked again after preparation because the runnable's Init casts it. A
            // null tag there would throw.
            if (lImageView.getTag() == null) {
                Logger.e(TAG, TAG1 + " lPicpal is null");
                return;
            }

            // Every participant has two files: the plain preview and a copy with the text already
            // drawn on it. Either one is enough to display without downloading.
            final String lInvitedUsersPreviewImagePath =
                    solmeraFileUtils.generateParticipantMediaFile(mContext, aPicpalID, aUserID);

            final String lInvitedUsersPreviewImagePathWithText =
                    solmeraFileUtils.generateParticipantMediaFileWithText(mContext, aPicpalID, aUserID);
            boolean lIsFileWithTextExists =
                    iPicpalEngine.doesParticipantFileWithTextExist(aPicpalID, aUserID);

            Logger.d(TAG, "lIsFileWithTextExists: " + lIsFileWithTextExists);

            Logger.d(TAG, TAG1 + " lInvitedUsersPreviewImagePath: for userID " + aUserID + " is " + lInvitedUsersPreviewImagePath);

            final File lIntermiediateImageFile = new File(lInvitedUsersPreviewImagePath);
            File lIndermediateImageFileWithText = new File(lInvitedUsersPreviewImagePathWithText);

            // If either variant is on disk, it is displayed locally and the method returns. Only
            // when both are missing does control fall through to the download.
            if ((lIntermiediateImageFile != null && lIntermiediateImageFile.exists())
                    || (lIndermediateImageFileWithText != null && lIndermediateImageFileWithText.exists())) {
                // When the user's own preview exists in a memories picpal, the user is allowed to
                // send both image and text. The flags are saved right away.
                if (aUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                    Logger.d(TAG, TAG1 + " aUserID equals to this user");
                    if (lPicpal.isOfTypeMemories()) {
                        Logger.d(TAG, TAG1 + " Preview belong to user updating can send image and text to true");
                        lPicpal.setCanSendImage(true);
                        lPicpal.setCanSendText(true);
                        lPicpal.save();
                    }

                    if (lPicpal.isOfTypeConvo()) {

                    }
                }

                // This is posted to the view so it runs after layout, when getMeasuredWidth and
                // getMeasuredHeight are meaningful for rendering.
                lImageView.post(
                        new Runnable() {
                            ImageView iImageView = null;
                            int iPosition = 0;
                            String iUserID = null;
                            String iPicpalID = null;
                            int iWidth = 0;
                            int iHeight = 0;

                            // Init copies position, user and picpal id from the tag at post time.
                            // A later re-tag of a recycled view does not change which slot and
                            // files this run works on. lIsMine and lDetail, by contrast, are read
                            // from the tag at run time.
                            public Runnable Init(ImageView aImageView) {
                                iImageView = aImageView;
                                iPosition = ((PreviewImageDetails) aImageView.getTag()).iPosition;
                                iUserID = ((PreviewImageDetails) aImageView.getTag()).iUserID;
                                iPicpalID = ((PreviewImageDetails) aImageView.getTag()).iPicpalID;
                                return this;
                            }

                            @Override
                            public void run() {
                                // The lock is taken again because this runs later on the UI
                                // thread, after the outer block has released it.
                                synchronized (solmeraPicpalEngine.class) {
                                    String lPathWithoutText = solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID);
                                    String lPathWithText = solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID);

                                    // The tag can be cleared between post and run, for example
                                    // when the view is reused. In that case this run does nothing.
                                    if (iImageView.getTag() == null) {
                                        Logger.e(TAG, TAG1 + "displayIntermediateImage:  iImageview getTag  is null. Return");
                                        return;
                                    }

                                    boolean lIsMine = false;
                                    int lUsersCount = 0;

                                    {
                                        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(iPicpalID);

                                        // A final picpal that arrived while this run was queued
                                        // makes the intermediate preview obsolete.
                                        if (iPicpalID != null && !iPicpalID.isEmpty()) {
                                            if (lPicpal == null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage: lPicpal is null. Return");
                                                return;
                                            }
                                            lUsersCount = lPicpal.getiUsersCount();

                                            if (lPicpal.isiIsFinalPicpalDownloaded()) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage: final picpal downloaded. Return");
                                                return;
                                            }
                                        }
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage lPreviewImageCount: " + iPosition);
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: user ID matches with imageview tag. Assiging image");
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: For " + iPosition + " aHolder.iPreviewImage1.getWidth(): " + iImageView.getMeasuredWidth()
                                                + " aHolder.iPreviewImage1.getHeight(): " + iImageView.getMeasuredHeight());
                                        // iPosition comes from the tag and must be a valid index
                                        // into every holder array used below.
                                        if (aHolder.iWaitingLayout[iPosition] != null) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  hiding iWaitingLayout");
                                            aHolder.iWaitingLayout[iPosition].setVisibility(View.GONE);
                                        }

                                        if (aHolder.iWaitingText[iPosition] != null) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Hiding user text ");
                                            aHolder.iWaitingText[iPosition].setVisibility(View.GONE);
                                        }

                                        Point lResolution = null;

                                        // The resolution is read from the plain image first and
                                        // from the with-text image only if the plain one is
                                        // missing. If neither exists, lResolution stays null.
                                        if (iPicpalEngine.doesParticipantFileExists(iPicpalID, iUserID)) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  getting resolution of imagefile without text");
                                            lResolution = solmeraFileUtils.getFileResolution(lPathWithoutText);
                                        } else if (iPicpalEngine.doesParticipantFileWithTextExist(iPicpalID, iUserID)) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  getting resolution of imagefile with text");
                                            lResolution = solmeraFileUtils.getFileResolution(lPathWithText);
                                        }

                                        if (lResolution != null) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Before sending participant image for showing: lResolution: X: " + lResolution.x
                                                    + " y: " + lResolution.y);
                                        }
                                        String lPicpalSubject = lPicpal.getmSubject();
                                        Logger.d(TAG, TAG1 + "displayIntermediateImage:  finding textinfo for userID " + iUserID + " for subject: " + lPicpalSubject);
                                        lIsMine = ((PreviewImageDetails) iImageView.getTag()).iIsMine;
                                        ArrayList<solmeraTextInfo> lTextInfos = null;
                                        Logger.d(TAG, "displayIntermediate image lIsMine: " + lIsMine);
                                        // For the user's own slot, the text entered for the
                                        // preview is used first. Only its first entry is adjusted
                                        // to the image resolution.
                                        if (iUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage: userEnteredPreviewTextInfoObject12 for user at position: " + iPosition);
                                            lTextInfos = solmeraPicpal.getUserEnteredPreviewTextInfoObject(iPicpalID);
                                            if (lTextInfos != null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  userEnteredPreviewTextInfoObject12: lTextInfos is not null");
                                                solmeraTextInfo lTextInfo = lTextInfos.get(0);
                                                if (lTextInfo != null) {
                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage:  Orginal Image width for preview: width" + lTextInfo.getOriginalImageWidth()
                                                            + " Height: " + lTextInfo.getOriginalImageHeight());
                                                    adjustPreviewTextInfo(lTextInfo, lResolution);
                                                }
                                            }
                                        }

                                        // The participant's stored text is the fallback. Its
                                        // coordinates are scaled per slot, based on this slot's
                                        // position and the picpal's user count.
                                        if (lTextInfos == null || lTextInfos.isEmpty()) {
                                            lTextInfos = solmeraPicpal.getTextInfoForParticipant(iPicpalID,
                                                    iUserID, lIsMine);
                                            if (lTextInfos != null) {
                                                Logger.d(TAG, TAG1 + " lTextInfos for preview images: " + lTextInfos.toString() + " for UserID: " + iUserID);
                                                for (solmeraTextInfo lTextInfo : lTextInfos) {
                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage:  The text is : " + lTextInfo.getText() + " Position is " + iPosition + " User Count " + lUsersCount);
                                                    adjustTextCoOrdinatesForPreviewImages(lTextInfo, iPosition, lUsersCount);
                                                }
                                            }

                                        }

                                        // The last fallback for the user's own slot is the text
                                        // entered in the main editor.
                                        if (iUserID.equals(iPicpalEngine.getProfileUser().getmUserID()) &&
                                                (lTextInfos == null || lTextInfos.isEmpty())) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Getting user entered text info");
                                            lTextInfos = solmeraPicpal.getUserEnteredSolmeraTextInfoObject(iPicpalID);
                                        }

                                        // The details are taken from the current tag, not from the
                                        // snapshot made in Init.
                                        final PreviewImageDetails lDetail = (PreviewImageDetails) iImageView.getTag();
                                        aHolder.iPreviewContainer[iPosition].setVisibility(View.VISIBLE);
                                        // The camera button appears only on the user's own slot of
                                        // a convo picpal. The container is made clickable in both
                                        // branches. Details are stored under each view's id so the
                                        // parent click listener can fetch them with getTag(id).
                                        if (aHolder.iConvoCameraButton[iPosition] != null) {
                                            if (lIsMine && lPicpal.isOfTypeConvo()) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  showing convo camea button for user");
                                                aHolder.iConvoCameraButton[iPosition].setVisibility(View.VISIBLE);
                                                aHolder.iConvoCameraButton[iPosition].setTag(aHolder.iConvoCameraButton[iPosition].getId(), lDetail);
                                                aHolder.iConvoCameraButton[iPosition].setOnClickListener(iParentClickListener);
                                                aHolder.iPreviewContainer[iPosition].setTag(aHolder.iPreviewContainer[iPosition].getId(), lDetail);
                                                aHolder.iPreviewContainer[iPosition].setOnClickListener(iParentClickListener);
                                                if (iCameraTipsListener != null)
                                                    iCameraTipsListener.OnConvoImageAvailable(aHolder.iConvoCameraButton[iPosition]);
                                            } else {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  hiding convo camea button for user");
                                                aHolder.iConvoCameraButton[iPosition].setVisibility(View.GONE);
                                                aHolder.iPreviewContainer[iPosition].setTag(aHolder.iPreviewContainer[iPosition].getId(), lDetail);
                                                aHolder.iPreviewContainer[iPosition].setOnClickListener(iParentClickListener);
                                            }
                                        }

                                        // The waiting views are hidden again at the tag's current
                                        // position. This can differ from the snapshot position if
                                        // the view was re-tagged.
                                        if (lDetail != null) {
                                            int lPosition = lDetail.iPosition;
                                            Logger.d(TAG, TAG1 + " displayintermediate: imagewith text: " + lPosition);
                                            if (aHolder.iWaitingLayout[lPosition] != null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  hiding iWaitingLayout");
                                                aHolder.iWaitingLayout[lPosition].setVisibility(View.GONE);
                                            }
                                            if (aHolder.iWaitingText[lPosition] != null) {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  Hiding user text ");
                                                aHolder.iWaitingText[lPosition].setVisibility(View.GONE);
                                            }
                                        }

                                        // A rendered bitmap still held in the Picasso cache counts
                                        // the same as a with-text file on disk.
                                        boolean lDoesBitmapExistsInPicassoCache =
                                                solmeraImageUtils.doesBitmapExistsInPicassoCache(mContext, new File(lInvitedUsersPreviewImagePathWithText));

                                        // The plain image can be dropped for other users at any
                                        // time. For the user's own slot it is kept until both
                                        // image and text have been sent, because it is still the
                                        // source for re-rendering the text.
                                        boolean lShouldDeleteImageWithoutText = false;
                                        if ((lIsMine && lPicpal.canSendImageAndText() && lPicpal.isImageAndTextSent()) || !lIsMine) {
                                            lShouldDeleteImageWithoutText = true;
                                        }

                                        Logger.d(TAG, TAG1 + "displayIntermediateImage:  lIsFileWithTextExists: "
                                                + iPicpalEngine.doesParticipantFileWithTextExist(iPicpalID, iUserID) +
                                                " lDoesBitmapExistsInPicassoCache: " + lDoesBitmapExistsInPicassoCache + " for Position: " + lDetail.iPosition);
                                        Logger.d(TAG, "Visiblity of preview image at position: " + iPosition + " is : " + iImageView.getVisibility());
                                        // If a rendered image is available, it is shown directly
                                        // and nothing is re-rendered.
                                        if (iPicpalEngine.doesParticipantFileWithTextExist(iPicpalID, iUserID) || lDoesBitmapExistsInPicassoCache) {
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage:  Trying to display the image wih text for preview");
                                            solmeraImageUtils.displayImage(mContext, lPathWithText, R.drawable.loading_gallery, iImageView, lDetail.iShouldBlurImage);
                                            // A blurred first slot also triggers the
                                            // pending-invitation check.
                                            if (lDetail.iShouldBlurImage && lDetail.iPosition == 0) {
                                                checkAndDisplayPendingInvitation(aHolder, iUserID);
                                            }
                                            Logger.d(TAG, TAG1 + "displayIntermediateImage: lShouldDeleteImageWithoutText: " + lShouldDeleteImageWithoutText);
                                            {
                                                // The plain file is deleted only if the with-text
                                                // file also exists. At least one copy of the preview
                                                // always stays on disk.
                                                new Handler(Looper.getMainLooper())
                                                        .post(new Runnable() {
                                                            String iImagePath;
                                                            String iImageWithTextPath;

                                                            public Runnable Init(String aImagePath, String aImageWithTextPath) {
                                                                iImagePath = aImagePath;
                                                                iImageWithTextPath = aImageWithTextPath;
                                                                return this;
                                                            }

                                                            @Override
                                                            public void run() {
                                                                synchronized (solmeraPicpalEngine.class) {
                                                                    Logger.d(TAG, TAG1 + " Will delete image without text");
                                                                    File lPreviewFile = new File(iImagePath);
                                                                    File lPreviewFileWithText = new File(iImageWithTextPath);
                                                                    if (lPreviewFile != null && lPreviewFile.exists() && lPreviewFileWithText != null && lPreviewFileWithText.exists()) {
                                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: file without text exist. Deleting");
                                                                        lPreviewFile.delete();
                                                                    }
                                                                }
                                                            }
                                                        }.Init(lInvitedUsersPreviewImagePath, lPathWithText));
                                            }

                                        } else {
                                            // With no text and no rendered image, both files are
                                            // removed. The next call then finds neither file and
                                            // downloads the preview again.
                                            if (lTextInfos == null || lTextInfos.isEmpty()) {
                                                Logger.w(TAG, TAG1 + " displayIntermediateImage:  lTextInfo is empty. Deleting image");

                                                String lPath = solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID);
                                                Logger.d(TAG, " Path for the preview picpal ID " + iPicpalID + " friend id " + iUserID + " is " + lPath);
                                                File lFile = new File(lPath);
                                                if (lFile != null) {
                                                    if (lFile.exists()) {
                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: File exists. deleting and creating new one");
                                                        lFile.delete();
                                                    }
                                                }

                                                String lParticipantImageWithText =
                                                        solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID);

                                                if (lParticipantImageWithText != null) {
                                                    File lParticipantFileWithText = new File(lParticipantImageWithText);
                                                    if (lParticipantFileWithText != null && lParticipantFileWithText.exists()) {
                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: lParticipantFileWithtext exists. Deleting");
                                                        lParticipantFileWithText.delete();
                                                    }
                                                }
                                            } else {
                                                Logger.d(TAG, TAG1 + "displayIntermediateImage: Trying to display preview file without text");
                                                for (solmeraTextInfo lTextInfo : lTextInfos) {
                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage: 2 The text is : " + lTextInfo.getText() + " Position is " + iPosition + " User Count " + lUsersCount);
                                                }
                                                // Both URIs are evicted from the Picasso cache so
                                                // the new render is not replaced by a stale bitmap.
                                                String lUriString = Uri.fromFile(new File(solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID))).toString();
                                                solmeraPicasso.with(mContext).invalidate(lUriString);
                                                lUriString = Uri.fromFile(new File(solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID))).toString();
                                                solmeraPicasso.with(mContext).invalidate(lUriString);
                                                Logger.d(TAG, "Visiblity of preview image at position: " + iPosition + " is : " + iImageView.getVisibility());
                                                final boolean lShouldDeleteWithoutText = lShouldDeleteImageWithoutText;


                                                // The text is drawn over the plain image at the
                                                // view's measured size. When the callback succeeds,
                                                // the result is written to the with-text path.
                                                solmeraImageUtils.displayImageWithText(mContext,
                                                        solmeraFileUtils.generateParticipantMediaFile(mContext, iPicpalID, iUserID),
                                                        solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID),
                                                        iImageView.getMeasuredWidth(),
                                                        iImageView.getMeasuredHeight(),
                                                        lTextInfos,
                                                        iImageView,
                                                        2,
                                                        new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
                                                            @Override
                                                            public void OnImgAndTxtRenderComplete(String aError) {
                                                                Logger.d(TAG, TAG1 + "displayIntermediateImage:  Callback from picasso transform received for preview");
                                                                if (aError != null) {
                                                                    Logger.e(TAG, TAG1 + aError);
                                                                } else {
                                                                    // The result is saved only while the holder still
                                                                    // shows this picpal. After recycling, the bitmap in
                                                                    // the view belongs to another row and must not
                                                                    // overwrite this file.
                                                                    if (aHolder.iCollageID != null && !aHolder.iCollageID.isEmpty() && aHolder.iCollageID.equals(lPicpal.getmID())) {
                                                                        solmeraBroadcastUtils.broadcastRenderCompletion(mContext, iPicpalID, iUserID);
                                                                        // This cast assumes the renderer left a
                                                                        // BitmapDrawable in the view.
                                                                        final Bitmap lBitmap = ((BitmapDrawable) iImageView.getDrawable()).getBitmap();
                                                                        try {
                                                                            Logger.d(TAG, TAG1 + " displayIntermediateImage: Writing imagewith text into file");
                                                                            // The image is written as a JPEG at quality 100 to
                                                                            // the with-text path. A failure is only logged, and
                                                                            // the plain image is kept because the delete below
                                                                            // requires the with-text file to exist.
                                                                            OutputStream os = new FileOutputStream(lInvitedUsersPreviewImagePathWithText);
                                                                            try {
                                                                                lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                                                                os.flush();
                                                                            } finally {
                                                                                os.close();
                                                                            }
                                                                        } catch (Exception e) {
                                                                            Logger.d(TAG, "displayIntermediateImage: exception writing the file");
                                                                        }
                                                                        // For another user's blurred first slot, the saved
                                                                        // file is shown blurred. The invitation check is
                                                                        // posted so it runs after the view updates.
                                                                        if (iImageView.getTag() != null && ((PreviewImageDetails) iImageView.getTag()).iShouldBlurImage && ((PreviewImageDetails) iImageView.getTag()).iPosition == 0) {
                                                                            if (iUserID != null && !iUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                                                                                solmeraImageUtils.displayImage(mContext, solmeraFileUtils.generateParticipantMediaFileWithText(mContext, iPicpalID, iUserID),
                                                                                        R.drawable.loading_gallery, iImageView, ((PreviewImageDetails) iImageView.getTag()).iShouldBlurImage);
                                                                                iImageView.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        checkAndDisplayPendingInvitation(aHolder, iUserID);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }

                                                                        // The plain file is deleted only after the with-text
                                                                        // file has been written, and only when both exist.
                                                                        if (lShouldDeleteWithoutText) {
                                                                            new Handler(Looper.getMainLooper())
                                                                                    .post(new Runnable() {
                                                                                        String iImagePath;
                                                                                        String iImageWithTextPath;

                                                                                        public Runnable Init(String aImagePath, String aImageWithTextPath) {
                                                                                            iImagePath = aImagePath;
                                                                                            iImageWithTextPath = aImageWithTextPath;
                                                                                            return this;
                                                                                        }

                                                                                        @Override
                                                                                        public void run() {
                                                                                            synchronized (solmeraPicpalEngine.class) {
                                                                                                Logger.d(TAG, TAG1 + " Will delete image without text");
                                                                                                File lPreviewFile = new File(iImagePath);
                                                                                                File lPreviewFileWithText = new File(iImageWithTextPath);

                                                                                                if (lPreviewFile != null && lPreviewFile.exists() && lPreviewFileWithText != null && lPreviewFileWithText.exists()) {
                                                                                                    Logger.d(TAG, TAG1 + "displayIntermediateImage: file without text exist. Deleting");
                                                                                                    lPreviewFile.delete();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }.Init(lInvitedUsersPreviewImagePath, lPathWithText));
                                                                        }

                                                                        // The view reference is dropped after use so this
                                                                        // listener no longer holds it.
                                                                        iImageView = null;
                                                                    } else {
                                                                        Logger.d(TAG, TAG1 + "displayIntermediateImage: Holder recycled and should not save wrong image");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        , true
                                                        , lShouldDeleteImageWithoutText
                                                        , lDetail.iShouldBlurImage
                                                );
                                            }
                                        }
                                    }

                                }
                            }
                        }.Init(lImageView)
                );


                // The border is shown or hidden based on the picpal's state at call time. The
                // change is posted to the main looper.
                if (lPicpal.shouldShowPreviewBorderUserID(aUserID)) {
                    Logger.d(TAG, TAG1 + "displayIntermediateImage: Showing border for preview image");
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    hideOrShowBorderForView(aHolder, aPicpalID, aUserID, true);
                                }
                            });
                } else {
                    Logger.d(TAG, TAG1 + "displayIntermediateImage: hiding border for preview image");
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    hideOrShowBorderForView(aHolder, aPicpalID, aUserID, false);
                                }
                            });
                }

                Logger.d(TAG, TAG1 + "displayIntermediateImage()--");
                // This returns here so a preview already on disk never starts a download.
                return;
            } else {
                Logger.e(TAG, TAG1 + "lIntermediateImageFile is either null or doesn't exists. Downloading");
            }

            // The download result is only broadcast. A broadcast happens only when the picpal
            // exists locally, there is no error, and every id, the path and the details are
            // non-null.
            iPicpalEngine.downloadIntermediateImage(aPicpalID, aUserID, new solmeraPicpalEngineCallbacks.OnPreviewListener() {
                @Override
                public void onPreviewAvailable(String aError, String aPicpalID, String aImageID, String aSavedPath, JSONObject aPreviewDetails) {
                    solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

                    if (lDownloadedPicpal == null) {
                        Logger.e(TAG, TAG1 + " onPreviewAvailable: lDownloadedPicpal is null");
                    } else if (aError != null) {
                        Logger.e(TAG, "onPreviewAvailable: onIntermediateCollageDownload: Error " + aError);
                    } else if (aPicpalID == null || aImageID == null || aSavedPath == null || aPreviewDetails == null) {
                        Logger.d(TAG, TAG1 + " onIntermediateCollageDownload: Either ID or saved path is null. Return");
                    } else {
                        Logger.d(TAG, TAG1 + " onPreviewAvailable: aPreviewDetails: " + aPreviewDetails.toString() + " aSavedPath: " + aSavedPath);
                        solmeraBroadcastUtils.broadcastPreviewImage(mContext, aPicpalID, aPreviewDetails, false);
                    }
                }
            });
        }
    }

	/**
	 * Moves the owner's ID to index 0 in place and keeps the others in order, e.g. [a, b, owner,
	 * c] becomes [owner, a, b, c]. The list is unchanged if the owner is absent, and only the
	 * first match moves.
	 */
	private void reassignOwner(ArrayList<String> aInvitedUsersList, String aOwnerID) {
		Logger.d(TAG, "reassignOwner()++");
		if (aInvitedUsersList == null || aInvitedUsersList.isEmpty() || aOwnerID == null) {
			Logger.e(TAG, "aInvitedUsersList is either null or empty");
			Logger.d(TAG, "reassignOwner()--");
			return;
		}

		Logger.d(TAG, "before reassigning aInvitedUsersList: " + aInvitedUsersList.toString());
		for (int i = 0; i < aInvitedUsersList.size(); i++) {
			String lUserID = aInvitedUsersList.get(i);
			Logger.d(TAG, "lUserID: " + lUserID);
			if (lUserID != null && lUserID.equals(aOwnerID)) {
				Logger.d(TAG, "owner found at position " + i);
				aInvitedUsersList.remove(i);
				aInvitedUsersList.add(0, aOwnerID);
				// Stopping here is required. After the remove and add, the indices have shifted,
				// and continuing would revisit the owner at index 0 onwards.
				break;
			}
		}
		Logger.d(TAG, "after assigning aInvitedUsersList: " + aInvitedUsersList.toString());
		Logger.d(TAG, "reassignOwner()--");
	}

	private void displayAllIntermediateImages(final ViewHolder aHolder, final solmeraPicpal aPicpal, final boolean aDoInitialize) {
		Logger.d(TAG, "displayAllIntermediateImages level 1()++");

		if (aHolder.iPreviewLayout == null) {
			Logger.d(TAG, "displayAllIntermediateImages level 1()--");
			return;
		}

		// Posting defers the work to the view's UI-thread queue, after any pending layout pass.
		aHolder.iPreviewLayout.post(new Runnable() {
			@Override
			public void run() {
				displayAvailableIntermediateImages(aHolder, aPicpal, aDoInitialize);
			}
		});
		Logger.d(TAG, "displayAllIntermediateImages level 1()++");
	}

	private void displayAvailableIntermediateImages(final ViewHolder aHolder, final solmeraPicpal aPicpal, boolean aDoInitialize) {
		Logger.d(TAG, "displayAvailableIntermediateImages()++");
		if (aHolder == null || aPicpal == null) {
			Logger.e(TAG, "Either aHolder or aPicpal is null. Return");
			Logger.d(TAG, "displayAvailableIntermediateImages()--");
			return;
		}
		String lInvitedUsers = null;

		// Memories always use the invited users list. The config flag chooses current members only
		// for other picpal types.
		if (solmeraConfig.getInstance().isConsiderCurrentUsers() && !aPicpal.isOfTypeMemories()) {
			Logger.d(TAG, "displayAvailableIntermediateImages geting current users list");
			lInvitedUsers = aPicpal.getCurrentMembersList();
		}
		else {
			Logger.d(TAG, "displayAvailableIntermediateImages geting invited users list");
			lInvitedUsers = aPicpal.getiUsersList();
		}

		if (lInvitedUsers == null || lInvitedUsers.isEmpty()) {
			Logger.e(TAG, "lInvitedUsers: " + lInvitedUsers);
			Logger.d(TAG, "displayAvailableIntermediateImages()--");
			return;
		}
		Logger.d(TAG, "current Members: " + lInvitedUsers.toString());
		ArrayList<String> lInvitedUsersList = getInvitedUserIDs(lInvitedUsers);

		String lOwner = aPicpal.getiOwner();
		String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwner);

		if (lInvitedUsersList == null || lInvitedUsersList.isEmpty()) {
			Logger.e(TAG, "lInvitedUsersList is null. Return");
			return;
		}
		// One intermediate image is shown per user ID, in list order.
		for (String aUserID : lInvitedUsersList) {
			Logger.e(TAG, "Display preview image for userID : " + aUserID);
			displayIntermediateImage(aHolder, aPicpal.getmID(), aUserID, aDoInitialize);
		}
		Logger.d(TAG, "displayAvailableIntermediateImages()--");
	}

	private void setPreviewImageViewSize(ImageView aPreviewImageView, int aWidth, int aHeight) {
		Logger.d(TAG, TAG1 + "setPreviewImageViewSize()++");
		// A zero width or height leaves the existing layout params in place.
		if (aPreviewImageView == null || aWidth == 0 || aHeight == 0) {
			Logger.d(TAG, TAG1 + "aPreviewImageView is null or widht or height is 0. Return");
			return;
		}

		Logger.d(TAG, TAG1 + "setPreviewImageViewSize: width: " + aWidth + " height: " + aHeight);
		// The view's parent must be a RelativeLayout, or this cast throws.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) aPreviewImageView.getLayoutParams();
		lParams.width = aWidth;
		lParams.height = aHeight;
		aPreviewImageView.setLayoutParams(lParams);

		// The measured size logged here is from the last measure pass. setLayoutParams only
		// requests a new layout.
		Logger.d(
				TAG,
				TAG1 + "after setting params width : " + aPreviewImageView.getMeasuredWidth() + " height: "
						+ aPreviewImageView.getMeasuredHeight());
		Logger.d(TAG, TAG1 + "setPreviewImageViewSize()--");
	}

	private void setPreviewImageBorderSize(View aPreviewImageBorderView, int aWidth, int aHeight) {
		Logger.d(TAG, TAG1 + "setPreviewImageViewSize()++");
		if (aPreviewImageBorderView == null || aWidth == 0 || aHeight == 0) {
			Logger.d(TAG, TAG1 + "aPreviewImageView is null or widht or height is 0. Return");
			return;
		}

		Logger.d(TAG, TAG1 + "setPreviewImageViewSize: width: " + aWidth + " height: " + aHeight);
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) aPreviewImageBorderView.getLayoutParams();
		lParams.width = aWidth;
		lParams.height = aHeight;
		aPreviewImageBorderView.setLayoutParams(lParams);

		Logger.d(
				TAG,
				TAG1 + "after setting params width : " + aPreviewImageBorderView.getMeasuredWidth() + " height: "
						+ aPreviewImageBorderView.getMeasuredHeight());
		Logger.d(TAG, TAG1 + "setPreviewImageViewSize()--");
	}

	private void setPreviewContainerSize(RelativeLayout aContainerView, int aWidth, int aHeight) {
		Logger.d(TAG, TAG1 + "setPreviewImageViewSize()++");
		if (aContainerView == null || aWidth == 0 || aHeight == 0) {
			Logger.d(TAG, TAG1 + "aPreviewImageView is null or widht or height is 0. Return");
			return;
		}

		Logger.d(TAG, TAG1 + "setPreviewImageViewSize: width: " + aWidth + " height: " + aHeight);
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) aContainerView.getLayoutParams();
		lParams.width = aWidth;
		lParams.height = aHeight;
		aContainerView.setLayoutParams(lParams);

		Logger.d(TAG, TAG1 + "after setting params width : " + aContainerView.getMeasuredWidth() + " height: "
				+ aContainerView.getMeasuredHeight());
		Logger.d(TAG, TAG1 + "setPreviewImageViewSize()--");
	}

	private void delelePreviewImageFiles(String aPicpalID) {
		Logger.d(TAG, "delelePreviewImageFiles()++");
		if (aPicpalID == null || aPicpalID.isEmpty()) {
			Logger.d(TAG, "Null picpal ID");
			return;
		}

		// The picpal is reloaded by ID. Its member list is chosen by the same rule as display, so
		// the same per-user files are targeted.
		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
		if (lPicpal == null) {
			Logger.d(TAG, TAG1 + "picpal is null. Return");
			Logger.d(TAG, TAG1 + "delelePreviewImageFiles()--");
			return;
		}

		String lInvitedUsers = null;

		if (solmeraConfig.getInstance().isConsiderCurrentUsers() && !lPicpal.isOfTypeMemories()) {
			lInvitedUsers = lPicpal.getCurrentMembersList();
		}
		else {
			lInvitedUsers = lPicpal.getiUsersList();
		}

		if (lInvitedUsers == null || lInvitedUsers.isEmpty()) {
			Logger.d(TAG, TAG1 + "lInvitedUsers: " + lInvitedUsers);
			Logger.d(TAG, TAG1 + "delelePreviewImageFiles()--");
			Logger.d(TAG, TAG1 + "delelePreviewImageFiles()--");
			return;
		}

		Logger.d(TAG, "current Members: " + lInvitedUsers.toString());
		ArrayList<String> lInvitedUsersList = getInvitedUserIDs(lInvitedUsers);
		for (String lUserID : lInvitedUsersList) {
			Logger.d(TAG, TAG1 + "Deleting the file for user : " + lUserID);
			iPicpalEngine.deleteParticipantFile(aPicpalID, lUserID);
		}
		Logger.d(TAG, TAG1 + "delelePreviewImageFiles()--");

	}

	public void deleteTempPicpalImageFile(String aPicpalID) {
		iPicpalEngine.deleteTempFile(aPicpalID);
	}

	public void addNewPreviewImage(final solmeraPicpal aPicpal, View aPicpalView, JSONObject aPreviewDetails) {
		Logger.d(TAG, "addNewPreviewImage()++");
		if (aPicpal == null || aPicpalView == null) {
			Logger.e(TAG, "Picpal or PicpalView is null. REturn");
			Logger.d(TAG, "addNewPreviewImage()--");
			return;
		}

		// The view must carry a ViewHolder tag set by this adapter.
		final ViewHolder lHolder = (ViewHolder) aPicpalView.getTag();

		if (aPreviewDetails != null) {
			Logger.d(TAG, "aPreviewDetail is NOT null. Displaying Preview images");
			if (lHolder.iPreviewLayout != null) {
				lHolder.iPreviewLayout.setVisibility(View.VISIBLE);
			}
			String lFriendID = aPreviewDetails.optString(HuddleJSONInfo.KEY_FRIEND_ID);
			// optString returns an empty string for a missing key. An absent or empty friend ID
			// therefore falls back to the wall item user ID.
			if (lFriendID.isEmpty()) {
				lFriendID = aPreviewDetails.optString(HuddleJSONInfo.KEY_WALL_ITEM_USER_ID);
			}

			displayIntermediateImage(lHolder, lHolder.iCollageID, lFriendID, false);

			// Both branches move the picpal to the top; preview details only add the intermediate
			// image display.
			moveToTop(aPicpal.getmID(), aPicpal);
		}
		else {
			moveToTop(aPicpal.getmID(), aPicpal);
		}
	}

	/**
	 * Runs under the adapter's lock and may be called off the main thread, so the list refresh is
	 * posted to the main looper.
	 */
	public void hideInvitation() {
		synchronized (this) {
			Logger.d(TAG, "hideInvitation()++");
			// The flag is cleared even when no dummy entry is present.
			iShouldShowInvitation = false;
			if (doesDummyPicpalExists()) {
				// The dummy invitation picpal is expected at index 0.
				mImageList.remove(0);
				Handler lHandler = new Handler(Looper.getMainLooper());

				lHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
			Logger.d(TAG, "hideInvitation()--");
		}
	}

	public void setOnShowCameraTipsListener(OnTipsListener aListener) {
		Logger.d(TAG, "setOnShowCameraTipsListener()++");
		iCameraTipsListener = aListener;
		Logger.d(TAG, "setOnShowCameraTipsListener()--");
	}

	private void adjustContainerSize(RelativeLayout aContainer, int aViewType) {
		Logger.d(TAG, "adjustContainerSize()++");
		if (aContainer == null) {
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
			return;
		}
		aContainer.post(new Runnable() {
			RelativeLayout iContainer = null;
			int iViewType = 0;

			// An anonymous class cannot declare a constructor, so Init stores the arguments and
			// returns this, letting the instance be posted in one expression.
			public Runnable Init(RelativeLayout aContainer, int aViewType) {
				iContainer = aContainer;
				iViewType = aViewType;
				return this;
			}

			@Override
			public void run() {
				Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);
				Logger.d(TAG, "lScreen width: " + lScreenSize.x + " height: " + lScreenSize.y);
				// A zero dimension would give a zero-height container, so the resize is skipped.
				if (lScreenSize.x == 0 || lScreenSize.y == 0) {
					Logger.e(TAG, "Screen size is 0 . Cannot proceed");
					return;
				}

				// The container's parent must be a FrameLayout, or this cast throws.
				FrameLayout.LayoutParams lParams = (android.widget.FrameLayout.LayoutParams) iContainer.getLayoutParams();

				int lContainerHeight = 0;
				int lDeltaY = 0;
				int lDeltaX = 0;

				// View type 1 uses a 3:2 container, all others 3:4
				if (iViewType == 1) {
					Logger.d(TAG, "Ratio is 3:2 preview container for type");
					lContainerHeight = (lScreenSize.x - lDeltaX) * 2 / 3;
				}
				else {
					Logger.d(TAG, "Ratio is 3:4 preview container for type");
					lContainerHeight = ((lScreenSize.x - lDeltaX) * 4) / 3 + lDeltaY;
				}
				Logger.d(TAG, "PreviewType lContainerHeight: " + lContainerHeight);
				lParams.width = lScreenSize.x;
				lParams.height = lContainerHeight;
				iContainer.setLayoutParams(lParams);
				// This drops the view reference once the one-shot resize is done.
				iContainer = null;
			}
		}.Init(aContainer, aViewType));
		Logger.d(TAG, "adjustContainerSize()--");
	}

	private void adjustCollageImageViewSize(ImageView aCollageView, int aViewType) {
		Logger.d(TAG, "adjustContainerSize()++");
		if (aCollageView == null) {
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
			return;
		}
		aCollageView.post(new Runnable() {
			ImageView iCollageView = null;
			int iViewType = 0;

			public Runnable Init(ImageView aCollageView, int aViewType) {
				iCollageView = aCollageView;
				iViewType = aViewType;
				return this;
			}

			@Override
			public void run() {
				Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);
				Logger.d(TAG, "lScreen width: " + lScreenSize.x + " height: " + lScreenSize.y);
				if (lScreenSize.x == 0 || lScreenSize.y == 0) {
					Logger.e(TAG, "Screen size is 0 . Cannot proceed");
					return;
				}

				android.widget.FrameLayout.LayoutParams lParams = (android.widget.FrameLayout.LayoutParams) iCollageView
						.getLayoutParams();

				int lContainerHeight = 0;

				// View types 1 and 4 use a 3:2 image, all others 3:4
				if (iViewType == 1 || iViewType == 4) {
					Logger.d(TAG, "Ratio is 3:2 type");
					lContainerHeight = ((lScreenSize.x) * 2) / 3;
				}
				else {
					Logger.d(TAG, "Ratio is 3:4 type");
					lContainerHeight = (lScreenSize.x * 4) / 3;
				}
				Logger.d(TAG, "lContainerHeight: " + lContainerHeight);
				lParams.width = lScreenSize.x;
				lParams.height = lContainerHeight;
				iCollageView.setLayoutParams(lParams);
				iCollageView = null;
			}
		}.Init(aCollageView, aViewType));
		Logger.d(TAG, "adjustContainerSize()--");
	}

	private void adjustStartPicpalCardContainerViewSize(RelativeLayout aView) {
		Logger.d(TAG, "adjustContainerSize()++");
		if (aView == null) {
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
			return;
		}
		aView.post(new Runnable() {
			RelativeLayout iView = null;

			public Runnable Init(RelativeLayout aView) {
				iView = aView;
				return this;
			}

			@Override
			public void run() {
				Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);
				Logger.d(TAG, "lScreen width: " + lScreenSize.x + " height: " + lScreenSize.y);
				if (lScreenSize.x == 0 || lScreenSize.y == 0) {
					Logger.e(TAG, "Screen size is 0 . Cannot proceed");
					return;
				}

				// The cast requires the view to be a direct child of a list, since its params must
				// be AbsListView.LayoutParams.
				AbsListView.LayoutParams lParams = (AbsListView.LayoutParams) iView.getLayoutParams();

				int lContainerHeight = 0;

				// The card uses a 4:3 ratio
				lContainerHeight = (lScreenSize.x * 3) / 4;

				Logger.d(TAG, "lContainerHeight for startPicpal: " + lContainerHeight);
				lParams.width = lScreenSize.x;
				lParams.height = lContainerHeight;
				iView.setLayoutParams(lParams);
				iView = null;
			}
		}.Init(aView));
		Logger.d(TAG, "adjustContainerSize()--");
	}

	private void adjustStartPicpalImageContainerViewSize(RelativeLayout aView) {
		Logger.d(TAG, "adjustContainerSize()++");
		if (aView == null) {
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
			return;
		}
		aView.post(new Runnable() {
			RelativeLayout iView = null;

			public Runnable Init(RelativeLayout aView) {
				iView = aView;
				return this;
			}

			// This scales whatever size the view has when the runnable runs. It reads the laid-out
			// width and height rather than the screen size.
			@Override
			public void run() {
				int lContainerWidth = iView.getWidth();
				Logger.d(TAG, "lContainer width: " + lContainerWidth);

				int lContainerHeight = iView.getHeight();

				boolean lDoesDummyPicpalExists = doesDummyPicpalExists();

				int lPicpalSize = mImageList.size();
				Logger.d(TAG, "lDoesDummyPicpalExists: " + lDoesDummyPicpalExists + " lPicpalSize: " + lPicpalSize);

				// A dummy invitation entry counts as one extra item, so both tests mean "more than
				// one real picpal". Only then is the container shrunk by ten percent, e.g.
				// 1000x750 becomes 900x675.
				if ((lDoesDummyPicpalExists && lPicpalSize > 2) || (!lDoesDummyPicpalExists && lPicpalSize > 1)) {
					// The compound assignment narrows the double result back to int, dropping the
					// fraction, e.g. 333 * 0.9 gives 299.
					lContainerWidth *= 0.9;
					lContainerHeight *= 0.9;
				}

				Logger.d(TAG, "lContainerHeight for startPicpal: " + lContainerHeight + " lContainerWidth: " + lContainerWidth);

				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) iView.getLayoutParams();
				lParams.width = lContainerWidth;
				lParams.height = lContainerHeight;
				iView.setLayoutParams(lParams);
				iView = null;
			}
		}.Init(aView));
		Logger.d(TAG, "adjustContainerSize()--");
	}

	private void adjustStartPicpalImageViewSize(View aView) {
		Logger.d(TAG, "adjustContainerSize()++");
		if (aView == null) {
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
			return;
		}
		aView.post(new Runnable() {
			View iUserRelativeLayout = null;

			public Runnable Init(View aView) {
				iUserRelativeLayout = aView;
				return this;
			}

			@Override
			public void run() {
				if (iUserRelativeLayout == null) {
					return;
				}
				int lImageViewWidth = iUserRelativeLayout.getWidth();
				Logger.d(TAG, "lImageViewWidth: " + lImageViewWidth);

				// A width of 0 means the view is not laid out yet, and its params are left
				// untouched.
				if (lImageViewWidth == 0) {
					return;
				}
				// The cast applies before the division by 2, so the division is integer. E.g.
				// width 300 and 5dp = 10px gives (290 * 3) / 2 = 435.
				int lImageViewHeight = (int) ((lImageViewWidth - solmeraGenericUtils.convertDpToPixel(5, mContext)) * 3) / 2;
				Logger.d(TAG, TAG1 + "lImageViewHeight " + lImageViewHeight);
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) iUserRelativeLayout.getLayoutParams();
				lParams.width = lImageViewWidth;
				lParams.height = lImageViewHeight;
				iUserRelativeLayout.setLayoutParams(lParams);
				iUserRelativeLayout = null;
			}
		}.Init(aView));
		Logger.d(TAG, "adjustContainerSize()--");
	}

	
	public interface OnCompletionListener{
		public void OnComplete();
	}
	
	/***
	 * Sets the collage view to screen width and a height that keeps the picpal's aspect ratio.
	 * Runs on the view's message queue and notifies aListener when done.
	 * 
	 * **/
	private void adjustCollageImageViewSize(ImageView aContainer,solmeraPicpal aPicpal,OnCompletionListener aListener){
		Logger.d(TAG, "adjustContainerSize()++");
		if(aContainer!=null && aPicpal!=null){
			// The work is posted to the view's queue, so it runs later on the UI thread and the
			// method returns before any size is set. Init copies the arguments into fields and
			// returns this so it can be chained inside post.
			aContainer.post(new Runnable() {
				ImageView iCollageView = null;
				solmeraPicpal iPicpal = null;
				OnCompletionListener iListener = null;
				
				public Runnable Init(ImageView aCollageView,solmeraPicpal aPicpal,OnCompletionListener aListener){
					iCollageView = aCollageView;
					iPicpal = aPicpal;
					iListener = aListener;
					return this;
				}

			    @Override
			    public void run() {
			    	Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);
			        Logger.d(TAG, "lScreen width: "+lScreenSize.x+" height: "+lScreenSize.y);
			        if(lScreenSize.x==0||lScreenSize.y==0){
			        	Logger.d(TAG, "Screen size is 0 . Cannot proceed");
			        	return;
			        }
			        int lWidth = iPicpal.getImageWidth();
				    int lHeight = iPicpal.getImageHeight();
				    
				    // A zero width would divide by zero below. This return and the zero screen
				    // size return above both leave aListener uncalled.
				    if(lWidth==0 || lHeight==0){
				    	return;
				    }
				    
				    Logger.d(TAG, "Ratio is final collage"+lWidth+":"+lHeight);
			    
				    // Multiplying before dividing keeps the ratio from truncating to zero; for a
				    // 1080 px wide screen and a 1200x1600 picpal the height is 1080*1600/1200 =
				    // 1440. Integer division drops any fraction.
				    int lContainerHeight = lScreenSize.x*lHeight/lWidth;
				    
				    Logger.d(TAG, "Final collage lContainerHeight: "+lContainerHeight);
				    
				    // The cast requires the collage view's parent to be a FrameLayout; any other
				    // parent throws ClassCastException here.
				    FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) iCollageView.getLayoutParams();
					params.width = lScreenSize.x;
					params.height = lContainerHeight;
					iCollageView.setLayoutParams(params);
					
					String lPicpalFilePath = iPicpalEngine.doesPicpalFileExist(iPicpal.getmID());
					
					// With no local file this branch only logs which default applies: wider than
					// tall means the two person image, otherwise the four person one.
					if(lPicpalFilePath==null||lPicpalFilePath.isEmpty()){
						int lUsersCount = iPicpal.getUsersCount();
						Logger.d(TAG, "lPicpalFilePath doesn't exists. Showing default image depending on count: "+lUsersCount+" for subject: "+iPicpal.getmSubject());
						if(lWidth>lHeight){
				    		Logger.d(TAG, "Assigning two person picpal image for collageview");
				    	}else{
				    		Logger.d(TAG, "Assigning 4 person picpal image for collageview");
				    	}
					}
					
					// Drops the view and picpal references before the listener runs, so the
					// finished runnable keeps neither alive.
					iCollageView = null;
					iPicpal = null;
					if(iListener!=null){
						iListener.OnComplete();
					}
			    }
			}.Init(aContainer, aPicpal, aListener));
			Logger.d(TAG, "adjustContainerSize()--");
		}else{
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
		}
	}
	
	/***
	 * Sets the start picpal container to screen width and a height that keeps the picpal's aspect ratio.
	 * Runs on the view's message queue and notifies aListener when done.
	 * 
	 * **/
	private void adjustStartPicpalContainerSize(RelativeLayout aContainer,solmeraPicpal aPicpal,OnCompletionListener aListener){
		Logger.d(TAG, "adjustContainerSize()++");
		if(aContainer!=null && aPicpal!=null){
			aContainer.post(new Runnable() {
				RelativeLayout iCollageView = null;
				solmeraPicpal iPicpal = null;
				OnCompletionListener iListener = null;
				
				public Runnable Init(RelativeLayout aCollageView,solmeraPicpal aPicpal,OnCompletionListener aListener){
					iCollageView = aCollageView;
					iPicpal = aPicpal;
					iListener = aListener;
					return this;
				}

			    @Override
			    public void run() {
			    	Point lScreenSize = solmeraImageUtils.getScreenSize(mContext);
			        Logger.d(TAG, "lScreen width: "+lScreenSize.x+" height: "+lScreenSize.y);
			        if(lScreenSize.x==0||lScreenSize.y==0){
			        	Logger.d(TAG, "Screen size is 0 . Cannot proceed");
			        	return;
			        }
			        int lWidth = iPicpal.getImageWidth();
				    int lHeight = iPicpal.getImageHeight();
				    
				    if(lWidth==0 || lHeight==0){
				    	return;
				    }
				    
				    Logger.d(TAG, "Ratio is final collage"+lWidth+":"+lHeight);
			    
				    int lContainerHeight = lScreenSize.x*lHeight/lWidth;
				    
				    Logger.d(TAG, "Final collage lContainerHeight: "+lContainerHeight);
				    
				    // The cast requires the container's parent to be a RelativeLayout.
				    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iCollageView.getLayoutParams();
					params.width = lScreenSize.x;
					params.height = lContainerHeight;
					iCollageView.setLayoutParams(params);
					
					iCollageView = null;
					iPicpal = null;
					if(iListener!=null){
						iListener.OnComplete();
					}
			    }
			}.Init(aContainer, aPicpal, aListener));
			Logger.d(TAG, "adjustContainerSize()--");
		}else{
			Logger.e(TAG, "aContainer is null");
			Logger.d(TAG, "adjustContainerSize()--");
		}
	}
	
	public void setOnGalleryActionListener(OnGalleryActionListener aListener){
		iGalleryActionListener = aListener;
	}
	
	/**** Shows or hides the friends invitation entry (a dummy picpal at the top of the list)
	 * @param aShouldShowInvitationLayout - show friends invitation layout
	 * @return true if the list was changed*/
	public boolean setFriendsInvitationLayout(boolean aShouldShowInvitationLayout){
		// Holds the adapter's lock while the dummy entry is added or removed.
		synchronized (this) {
			Logger.d(TAG, "setFriendsInvitationLayout()++");
			boolean isChanged = false;
			if(iShouldShowInvitation == aShouldShowInvitationLayout){
				Logger.d(TAG, " iShouldShowInvitation == aShouldShowInvitationLayout ");
				Logger.d(TAG, "setFriendsInvitationLayout()--");
				return isChanged;
			}else{
				// The flag is stored before the list is checked, so it changes even when the list
				// is left as it was.
				iShouldShowInvitation = aShouldShowInvitationLayout;
				
				if(mImageList == null)
					mImageList = new ArrayList<solmeraPicpal>();
					
				if(iShouldShowInvitation){
					Logger.d(TAG, "Setting to show invitation");
					if(mImageList.isEmpty()){
						Logger.d(TAG, "mImagelist is empty. Adding dummy Picpal");
						mImageList.add(new solmeraPicpal());
						isChanged = true;
					}else{
						Logger.d(TAG, "Checking for dummy picpal");
						boolean lDummyPicpalExists = doesDummyPicpalExists();
						Logger.d(TAG, "lDummyPicpalExists: "+lDummyPicpalExists);
						if(lDummyPicpalExists){
							//dummy view exists so not adding again
							Logger.d(TAG, "Dummy picpal exists. Not adding");
							Logger.d(TAG, "setFriendsInvitationLayout()--");
							return isChanged;
						}
						// The dummy goes to index 0 because doesDummyPicpalExists and
						// isDummyViewPresent only look there.
						mImageList.add(0,new solmeraPicpal());
						isChanged = true;
					}
				}else{
					Logger.d(TAG, "Setting to hide invitation");
					if(mImageList.isEmpty()){
						Logger.d(TAG, "mImagelist is empty. cannot delete");
					}else{
						Logger.d(TAG, "Checking for dummy picpal");
						boolean lDummyPicpalExists = doesDummyPicpalExists();
						Logger.d(TAG, "lDummyPicpalExists: "+lDummyPicpalExists);
						if(!lDummyPicpalExists){
							Logger.d(TAG, "Dummy picpal exists. cannot delete");
							Logger.d(TAG, "setFriendsInvitationLayout()--");
							return isChanged;
						}
						// The dummy was just confirmed at index 0, so removing that index takes
						// out the dummy and no real picpal.
						mImageList.remove(0);
						Logger.d(TAG, "setFriendsInvitationLayout()--");
						isChanged = true;
					}
				}
			}
			return isChanged;
		}
	}
	
	/*****
	 * @return boolean - true if reached null view (dummy picpal)
	 * **/
	private boolean doesDummyPicpalExists(){
		// Only index 0 is checked, so any picpal with a null or empty ID at the top counts as the
		// dummy entry.
		boolean lFound = false;
		//check if first view is null view
		if(mImageList!=null && !mImageList.isEmpty()){
			solmeraPicpal aViewHolder = mImageList.get(0);
			String lID = aViewHolder.getmID();
			if((lID==null || lID.isEmpty())){
				lFound = true;
			}
		}
		return lFound;
	}
	
	/*****
	 * @return boolean - true if reached null view (dummy view)
	 * **/
	public boolean isDummyViewPresent(){
		Logger.d(TAG, "isDummyViewPresent()++");
		boolean lFound = false;
		//check if first view is null view
		if(mImageList!=null && !mImageList.isEmpty()){
			solmeraPicpal aViewHolder = mImageList.get(0);
			String lID = aViewHolder.getmID();
			if(lID==null||lID.isEmpty()){
				Logger.d(TAG, "Dummy view present");
				lFound = true;
			}else{
				Logger.d(TAG, "isDummyViewPresent()--");
			}
		}else{
			Logger.w(TAG, "mImageViewList is empty");
			Logger.d(TAG, "isDummyViewPresent()--");
		}
		return lFound;
	}
	
	public void AddContactsToList(ArrayList<solmeraFacebookContact> lContactsList) {
		Logger.d(TAG, "AddContactsToList()++");
		
		// A null pending list is not created here; nothing is added until it exists.
		if(iPendingContacts==null||lContactsList==null){
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}
		
		String lcurrentUserID = "";
		solmeraFacebookContact lContactToAdd = null;
		
		// Contacts already present by user ID are skipped, so duplicates in lContactsList are
		// added once. Each new contact goes to the front and is counted as pending, which reverses
		// the input order. Every stored contact must have a non-null user ID or equals throws.
		for (solmeraFacebookContact lContact : lContactsList) {
			lcurrentUserID = lContact.getUserID();

			boolean lMatchFound = false;
			lContactToAdd = lContact;
			for (solmeraFacebookContact contact : iPendingContacts) {
				if (contact.getUserID().equals(lcurrentUserID)) {
					Logger.d(TAG, "contact is already in the list. Not adding again.");
					lMatchFound = true;
					break;
				}
			}

			if (!lMatchFound) {
				Logger.d(TAG, "AddContactsToList: Adding user to pending contacts and hashmap " + lContactToAdd.getiDisplayName());
				iPendingContacts.add(0, lContactToAdd);	
				iPendingFriendsCount++;
			}
		}
		
		Logger.d(TAG, "AddContactsToList()--");
	}	
	
	/**
	 * Adds aContact to the pending list: "pending" contacts at the top, "none" contacts at the bottom.
	 * 
	 * */
	public void addContactsToList(solmeraFacebookContact aContact) {
		Logger.d(TAG, "AddContactsToList()++");
		
		if(aContact==null){
			Logger.e(TAG, "aContact is null. Return");
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}
		
		String lStatus = aContact.getUserStatus();
		if(lStatus==null){
			Logger.e(TAG, "lstatus is null. Return");
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}else{
			Logger.d(TAG, "lStatus: "+lStatus);
		}
		
		// On an empty list the contact is added whatever its status, but counted only when the
		// status is "pending" or "none". With a non-empty list any other status is neither added
		// nor counted.
		if(iPendingContacts.isEmpty()){
			iPendingContacts.add(aContact);
		}else if(lStatus.equals("pending")){
			// Add to top of list
			Logger.d(TAG, "Adding to top of Pending");
			iPendingContacts.add(0, aContact);
		}else if(lStatus.equals("none")){
			//add to bottom of the list
			Logger.d(TAG, "Adding to bottom of Pending");
			iPendingContacts.add(aContact);
		}
		
		if(lStatus.equals("pending")){
			Logger.d(TAG, "increaeing Pending count");
			increasePendingContactCount();
		}else if(lStatus.equals("none")){	
			Logger.d(TAG, "increasing FB friends count");
			increaseNonFriendsCount();
		}
		
		
		Logger.d(TAG, "AddContactsToList()--");
	}
	
	/*****
	 * @param aUserID
	 * @param aUserStatus - only logged
	 * ****/
	public void removeContactFromList(String aUserID,String aUserStatus){
		
		Logger.d(TAG, "AddContactsToList()++");
		
		if(iPendingContacts==null||iPendingContacts.isEmpty()||aUserID==null){
			Logger.e(TAG, "AddContactsToList(): contactlist or ID either null or empty");
			Logger.d(TAG, "AddContactsToList()--");
			return;
		}
		
		Logger.d(TAG, "aUserID: "+aUserID+ " aUserStatus: "+aUserStatus);
		String lUserID = "", lUserStatus = "";
		solmeraFacebookContact lContactToDelete = null;
		int lUserCount = 0;
		
		Logger.d(TAG, "Removing user from pendinglist");
		for ( lUserCount=0; lUserCount<iPendingContacts.size(); lUserCount++) {
			lContactToDelete = iPendingContacts.get(lUserCount);
			if(lContactToDelete==null){
				continue;
			}
			lUserID = lContactToDelete.getUserID();
			lUserStatus = lContactToDelete.getUserStatus();
			Logger.d(TAG, "lUserID: "+lUserID+ " lUserStatus: "+lUserStatus);
			if(lContactToDelete.getUserID()!=null && lContactToDelete.getUserID().equals(aUserID)){
				Logger.d(TAG, "aUserID found in pending list deleting");
				iPendingContacts.remove(lUserCount);
				// Entries below index iPendingFriendsCount count as pending and the rest as
				// non-friends, so pending contacts must stay in the leading slots of
				// iPendingContacts. Only the first match is removed, and the break right after
				// remove keeps the loop from reading shifted indexes.
				if(lUserCount<iPendingFriendsCount){
					decreasePendingContactCount();
					break;
				}
				//NonFriends
				decreaseNonFriendsCount();
				break;
			}
		}
		
		Logger.d(TAG, "AddContactsToList()--");
	}
	
	/*****
	 * @param aUserID
	 * @return aContact - if exists it is returned else null
	 * ****/
	public solmeraFacebookContact doesUserPresentInList(String aUserID){
		Logger.d(TAG, "doesUserPresentInList()++");
		if(aUserID==null){
			Logger.e(TAG, "aUserID is null. Return");
			Logger.d(TAG, "doesUserPresentInList()--");
			return null;
		}
		Logger.d(TAG, "doesUserPresentInList: aUserID: "+aUserID);
		solmeraFacebookContact lContactToDelete = null;
		int lUserCount =0;
		
		Logger.d(TAG, "checking if user exists from pendinglist");
		for ( lUserCount=0; lUserCount<iPendingContacts.size(); lUserCount++) {
			lContactToDelete = iPendingContacts.get(lUserCount);
			// Returns the stored object itself, first match only. Unlike removeContactFromList,
			// null entries are not skipped here.
			if(lContactToDelete.getUserID()!=null && lContactToDelete.getUserID().equals(aUserID)){
				Logger.d(TAG, "aUserID found in pending list");
				return lContactToDelete;
			}
		}
		
		Logger.d(TAG, "doesUserPresentInList()--");
		return null;
	}
	
	/**
	 * Update the like count, comment count, time and last comment of the row for aPicpalID
	 * 
	 * @param aPicpalID
	 * @param aVisibleView
	 * */
	public void updateAllHolderData(String aPicpalID,View aVisibleView){
		Logger.d(TAG, "updateAllHolderData()++");
		if(aPicpalID==null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "updateAllHolderData()--");
			return;
		}
		if(aVisibleView==null){
			Logger.e(TAG, "VisibleView is null. Return");
			Logger.d(TAG, "updateAllHolderData()--");
			return;
		}
		ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
		// The picpal is looked up by the holder's iCollageID, not by aPicpalID, which is only
		// checked for null. The view's tag must be a ViewHolder.
		solmeraPicpal lPicpalToUpdate = getPicpal(lViewHolder.iCollageID);
		if(lPicpalToUpdate==null){
			Logger.e(TAG, "lPicpalToUpdate is null. Return");
			return;
		}
		Logger.d(TAG, "Updating whole data of Holder");
		long lLikeCount = lPicpalToUpdate.getiLikesCount() ;
		Logger.d(TAG, "Like count: "+lLikeCount);
		lViewHolder.iLikeCount.setText((lLikeCount)+"");
		
		long lCommentCount = lPicpalToUpdate.getiCommentCount() ;
		if(lCommentCount<=0){
			lViewHolder.iCommentContainer.setVisibility(View.GONE);
			lViewHolder.iViewAllComment.setVisibility(View.GONE);
		}else{
			// One comment shows "view comment", more than one "view all comments"; zero or a
			// negative count hides both views.
			if(lCommentCount==1){
				lViewHolder.iCommentContainer.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setText("view comment");
			}else{
				lViewHolder.iCommentContainer.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setVisibility(View.VISIBLE);
				lViewHolder.iViewAllComment.setText("view all comments");
			}
		}
		Logger.d(TAG, "Comment count: "+lCommentCount);
		lViewHolder.iCommentCount.setText((lCommentCount)+"");
		
		String commentList = lPicpalToUpdate.getiLastComments();
		// Conversations show the time of the last selfie update; other picpals show the received
		// date.
		String receivedTime = solmeraGenericUtils.getTimeDifference(lPicpalToUpdate.isOfTypeConvo()?lPicpalToUpdate.getLastSelfieUpdatedTimestamp():lPicpalToUpdate.getmDateReceived());
		lViewHolder.collageTime.setText(receivedTime);
		
		if(commentList!=null){
			Logger.d(TAG, "Comment list "+ commentList);
			JSONArray lCommentArray = null;
			JSONObject lCommentObject = null;
			try {
				// commentList must be a JSON array of objects with "iDisplayName" and "comment".
				// optString yields an empty string for a missing key. A parse error skips the rest
				// but keeps any visibility already set.
				lCommentArray = new JSONArray(commentList);
				int lCommentSize = lCommentArray.length();
				if(lCommentSize == 0){
					lViewHolder.iComment1Username.setVisibility(View.GONE);
					lViewHolder.iComment2Username.setVisibility(View.GONE);
				}else if(lCommentSize == 1){
					lViewHolder.iComment1Username.setVisibility(View.GONE);
					lViewHolder.iComment2Username.setVisibility(View.VISIBLE);
				}else{
					lViewHolder.iComment1Username.setVisibility(View.GONE);
					lViewHolder.iComment2Username.setVisibility(View.VISIBLE);
				}
				
				
				for (int i = 0; i < lCommentArray.length(); i++) {
					lCommentObject = lCommentArray.getJSONObject(i);
					
					String lUsername = lCommentObject.optString("iDisplayName");
					String lUserComment = lCommentObject.optString("comment");
					SpannableString lSpannableUsername = new SpannableString(lUsername+": ");
					lSpannableUsername.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lSpannableUsername.length(), 0);
					// Bold covers the whole "name: " prefix, while white stops two characters
					// early to leave out ": "; for "Ann: " (length 5) white spans 0 to 3.
					lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUsername.length()-2, 0);
					
					SpannableString lSpannableUserComment = new SpannableString(lUserComment);
					lSpannableUserComment.setSpan (new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserComment.length(), 0);
					lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserComment.length(), 0);
					
					// only the first comment is shown
					if(i==0){
						lViewHolder.iComment2Username.setVisibility(View.VISIBLE);
						lViewHolder.iComment2Username.setText(TextUtils.concat(lSpannableUsername,lSpannableUserComment));
					}
				}
				
			} catch (JSONException e) {
				Logger.e(TAG, "JSONException ");
				e.printStackTrace();
			}
		}
		Logger.d(TAG, "updateAllHolderData()--");
	}
	
	/*****
	 * 
	 * Hides the preview images layout of the row
	 * 
	 * @param aPicpalID - ID of picpal whose preview images are hidden
	 * @param aVisibleView - View from which tag data (view holder) can be derived
	 * 
	 * ****/
	public void removePreviewImages(String aPicpalID,View aVisibleView){
		Logger.d(TAG, "removePreviewImages()++");
		if(aPicpalID==null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "removePreviewImages()--");
			return;
		}
		if(aVisibleView==null){
			Logger.e(TAG, "VisibleView is null. Return");
			Logger.d(TAG, "removePreviewImages()--");
			return;
		}
		
		ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
		// aPicpalID is only checked for null; the row is taken from the view's tag.
		if(lViewHolder.iPreviewLayout!=null){
			lViewHolder.iPreviewLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show picpal for the given @param aPicpalID
	 * Currently only looks up and logs the position of the picpal
	 * @param aPicpalID
	 * **/
	public void showPicpal(String aPicpalID){
		Logger.d(TAG, "showPicpal()++");
		if(aPicpalID==null){
			Logger.e(TAG, "aPicpalID is null. Return");
			Logger.d(TAG, "showPicpal()--");
			return;
		}
		Logger.d(TAG, "Showing Picpal for ID "+aPicpalID);
		int position = getPicpalPosition(aPicpalID);
		// getPicpalPosition returns -1 when no picpal has that ID.
		if(position==-1){
			Logger.e(TAG, "position is -1. Return");
			Logger.d(TAG, "showPicpal()--");
			return;
		}
		Logger.d(TAG, "Picpal found at position "+position);
		Logger.d(TAG, "showPicpal()--");
		return;
	}
	
	
	/*****
	 * 
	 * Utility method to request download of all preview images of aPicpal
	 * 
	 * ****/
	private void downloadAllPreviewImages(solmeraPicpal aPicpal){
		Logger.d(TAG, "downloadAllPreviewImages()++");
		String lPicpalUsersList ="";
		if(aPicpal==null||aPicpal.getmID()==null||aPicpal.getiUsersList()==null|| aPicpal.getiUsersList().isEmpty()){
			Logger.e(TAG, "anyone of the aPicpal value is null or empty. Return");
			Logger.d(TAG, "downloadAllPreviewImages()--");
			return;
		}
		String lPicpalID = aPicpal.getmID();
		// Current members are used only when the config flag is set and the picpal is not a
		// memories picpal; otherwise the full users list is used.
		if(solmeraConfig.getInstance().isConsiderCurrentUsers() && !aPicpal.isOfTypeMemories()){
			lPicpalUsersList = aPicpal.getCurrentMembersList();
		}else{
			lPicpalUsersList = aPicpal.getiUsersList();
		}
		Logger.d(TAG, "Logger.d(TAG, current Members: Downloading intermediate image for ID: "+lPicpalID+" for users list: "+lPicpalUsersList);
		
		ArrayList<String> lUserIDsList = solmeraHuddleUtils.getInvitedUserIDs(lPicpalUsersList);
		// The parsed user IDs only decide whether a download is requested; the engine receives
		// just the picpal ID.
		if(lUserIDsList==null || lUserIDsList.isEmpty()){
			Logger.e(TAG, "lPicpalUsersList is either null or empty. Return");
			return;
		}
		Logger.d(TAG, "lPicpalUsersList: "+lUserIDsList.toString());
		iPicpalEngine.downloadAllPreviewImages(lPicpalID);
		Logger.d(TAG, "downloadAllPreviewImages()--");
	}

    /*
    Function description: Downloads final picpal image from engine and updates stored and listed picpals
    */
    private void downloadPicpalFromEngine(final String aPicpalID) {
        Logger.d(TAG, "downloadPicpalFromEngine()++");
        if (aPicpalID == null) {
            Logger.e(TAG, "aPicpalID is null. Return");
            Logger.d(TAG, "downloadPicpalFromEngine()--");
            return;
        }

        // Returns if picpal is null
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal == null) {
            Logger.d(TAG, "lPicpal is null. Return");
            return;
        }

        // Returns if picpal status is null or picpal is in ConvoDone state
        String lPicpalStatus = lPicpal.getmStatus();
        Logger.d(TAG, "lPicpalStatus: " + lPicpalStatus);
        // Null status and "ConvoDone" both end the method before any engine call.
        if (lPicpalStatus == null || lPicpalStatus.equals("ConvoDone")) {
            Logger.e(TAG, "lPicpal status is either null or convo done. Return");
            return;
        }

        // A picpal that already has a text-overlaid file is never downloaded again.
        boolean lDoesPicpalFileWithTextExiss = iPicpalEngine.doesPicpalFileWithTextExist(mContext, aPicpalID);
        Logger.d(TAG, "lDoesPicpalFileWithTextExiss: " + lDoesPicpalFileWithTextExiss);

        // Return if a picpal file with text already exists
        if (lDoesPicpalFileWithTextExiss) {
            return;
        }

        // Gets final picpal image path if available
        String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(aPicpalID);
        if (lPicpalImagePath != null) {
            Logger.d(TAG, "Final Picpal image is present. Return");
            Logger.d(TAG, "checkPicpalStatus --");
            return;
        }
        // Requests engine to download final picpal image
        iPicpalEngine.getPicpalImage(aPicpalID, new solmeraPicpalEngineCallbacks.OnMediaDownloadListener() {
            @Override
            public void onMediaDownloadComplete(String aError, final String aShareID, String aSavedPath) {
                Logger.d(TAG, "checkPicpalStatus: onMediaDownloadComplete: ");
                if (aError != null) {
                    Logger.e(TAG, aError);
                    // Deletes picpal if download fails
                    iPicpalEngine.deletePicpal(mContext, aShareID);
                }
                else {

                    // Notifies update listener to remove previews
                    if (iOnPicpalUpdateListener != null) {
                        // The update listener hears "removepreviews" before the saved file is
                        // checked, so it fires even when the resolution lookup below fails and the
                        // method returns early.
                        iOnPicpalUpdateListener.OnPicpalUpdated(aShareID, "removepreviews");
                    }

                    // Gets resolution of downloaded picpal
                    Point lFileResolution = solmeraFileUtils.getFileResolution(aSavedPath);
                    // A null resolution is taken to mean the saved file is missing. Returning here
                    // leaves the stored record's status, path and preview images untouched.
                    if (lFileResolution == null) {
                        Logger.d(TAG, "File does'n't exists after saving. Return ");
                        return;
                    }

                    // Retrieves picpal matching aShareID
                    solmeraPicpal lDownloadedPicpal = solmeraPicpal.getMediaByMediaID(aShareID);
                    if (lDownloadedPicpal != null) {

                        // Deletes corresponding preview images and temp file
                        iPicpalEngine.deletePreviewImages(aShareID);
                        iPicpalEngine.deleteTempFile(aShareID);

                        // Assigns information to retrieved picpal
                        lDownloadedPicpal.setmStatus("Done");
                        lDownloadedPicpal.setmPath(aSavedPath);
                        lDownloadedPicpal.setImageWidth(lFileResolution.x);
                        lDownloadedPicpal.setImageHeight(lFileResolution.y);
                        lDownloadedPicpal.setIsFinalPicpalDownloaded(true);
                        lDownloadedPicpal.setHasUserJoined(true);
                        //Saves the picpal
                        lDownloadedPicpal.save();

                        solmeraPicpal lUpdatePicpal = iImageHashMap.get(aShareID);
                        if (lUpdatePicpal != null) {
                            Logger.d(TAG, "updating map");
                            lUpdatePicpal.setmPath(aSavedPath);
                            lUpdatePicpal.setIsFinalPicpalDownloaded(true);
                            // This also records the final-download flag by share ID, in addition
                            // to the in-memory map entry.
                            solmeraPicpal.setiIsFinalPicpalDownloaded(aShareID, true);
                            lUpdatePicpal.setImageWidth(lFileResolution.x);
                            lUpdatePicpal.setImageHeight(lFileResolution.y);
                        }

                        // Finds matching picpal in image list and updates its path and size
                        for (solmeraPicpal picpal : mImageList) {
                            String ID = picpal.getiShareID();
                            // Every entry in mImageList must have a non-null share ID, or this
                            // equals call throws.
                            if (ID.equals(aShareID)) {
                                Logger.d(TAG, "Picpal found. Updating");
                                if (picpal != null) {
                                    picpal.setmPath(aSavedPath);
                                    picpal.setIsFinalPicpalDownloaded(true);
                                    picpal.setImageWidth(lFileResolution.x);
                                    picpal.setImageHeight(lFileResolution.y);
                                }
                            }
                        }

                        // Logs completion notification info
                        if (lDownloadedPicpal == null) {
                            Logger.d(TAG, "CompletionInfo: downloadPicpalFromEngine: lPicpal is null. Not showing notification");
                        }
                        else {
                            String lStatus = lDownloadedPicpal.getmStatus();
                            Logger.d(TAG, "CompletionInfo: downloadPicpalFromEngine: lStatus: " + lStatus + " lPicpal.isCompletionNotified(): " + lDownloadedPicpal.isCompletionNotified());
                            if ((lStatus == null) || (lStatus.equals("Done") && lDownloadedPicpal.isCompletionNotified())) {
                            }
                            else {
                                Logger.d(TAG, "CompletionInfo: downloadPicpalFromEngine: Showing notification for completion in shared image");
                            }

                            // Calls back picpal download
                            if (iListener != null) {
                                // The listener is called only after a successful download whose
                                // file resolution was read and whose stored record was found. The
                                // error argument is always null here.
                                iListener.OnPicpalDownloadComplete(null, aShareID, aSavedPath);
                            }
                        }
                    }
                }
            }
        });
        Logger.d(TAG, "downloadPicpalFromEngine()--");
    }

    /*
    Function description: Adjusts text co ordinates as per number of participants in picpal
    */
    private void adjustTextCoOrdinatesForPreviewImages(solmeraTextInfo aTextInfo, int aPosition, int aNumberOfUsers) {
        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages()++");

        // Returns if text info is null or number of users is 0
        if ((aTextInfo == null) || (aNumberOfUsers == 0)) {
            Logger.e(TAG, "adjustTextCoOrdinatesForPreviewImages: Either aTextinfo is null or aNumberOfUsers is 0. Return");
            return;
        }
        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages: aNumberOfUsers: " + aNumberOfUsers + " aPosition: " + aPosition);

        // Returns if position is 0
        if (aPosition == 0) {
            return;
        }

        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages: before calculation text: " + aTextInfo.getText() + " XPosition: " +
                aTextInfo.getTextX() + " YPosition" + aTextInfo.getTextY());

        // Adjusting texts as per  number of images and their position.
        int lXOffset = 0, lYOffset = 0;
        if (aNumberOfUsers == 2 && aPosition == 1) {
            if ((aTextInfo.getTextX() >= 480))
                lXOffset = -480;
            if ((aTextInfo.getTextY() >= 640))
                lYOffset = -640;
        }
        if (aNumberOfUsers == 3) {
            if (aPosition == 1) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
            if (aPosition == 2) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
        }
        if (aNumberOfUsers == 4) {
            if (aPosition == 1) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
            if (aPosition == 2) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
            if (aPosition == 3) {
                if ((aTextInfo.getTextX() >= 480))
                    lXOffset = -480;
                if ((aTextInfo.getTextY() >= 640))
                    lYOffset = -640;
            }
        }
        // Worked example with 2 users at position 1: text at (600, 700) becomes (120, 60), and
        // text at (300, 700) becomes (300, 60). The shift is applied once, so an X of 1000 ends at
        // 520.
        aTextInfo.setTextX(aTextInfo.getTextX() + lXOffset);
        aTextInfo.setTextY(aTextInfo.getTextY() + lYOffset);

        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages: after calculation text: " + aTextInfo.getText() + " XPosition: " +
                aTextInfo.getTextX() + " YPosition" + aTextInfo.getTextY());
        Logger.d(TAG, "adjustTextCoOrdinatesForPreviewImages()--");
    }

    /*
    Function description: Adds style to texts displayed on contact card
    */
    private SpannableStringBuilder getInviteTextsStyle(int aResource) {
        SpannableStringBuilder lSpannableString = new SpannableStringBuilder(mContext.getString(aResource));

        // Nine trailing spaces are appended only to the message label. The spans below are applied
        // afterwards, so they cover the padding too.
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

        // Both spans run from 0 to the full length, including any padding, with no span flags.
        lSpannableString.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableString.length(), 0);

        lSpannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableString.length(), 0);
        return lSpannableString;
    }

    /*
    Function description: Sorts the picpal list as per date received
    */
    private void sortPicpalList(ArrayList<solmeraPicpal> aPicpalList) {
        Logger.d(TAG, "SortPicpalList()++");
        if (aPicpalList == null || aPicpalList.isEmpty()) {
            Logger.e(TAG, "aPicpalList is either null or empty. Return");
            return;
        }

        // Ascending by date received, so the oldest is first. Collections.sort is stable, so equal
        // dates keep their prior order. Long compareTo avoids the overflow that subtracting two
        // longs could cause. The list is sorted in place.
        Collections.sort(aPicpalList, new Comparator<solmeraPicpal>() {
            @Override
            public int compare(solmeraPicpal o1, solmeraPicpal o2) {
                long picpal1 = o1.getmDateReceived();
                long picpal2 = o2.getmDateReceived();

                return Long.valueOf(picpal1).compareTo(picpal2);
            }
        });

        Logger.d(TAG, "Sorted pending picpal list is \n");
        for (solmeraPicpal lPicpal : aPicpalList) {
            Logger.d(TAG, "date received: " + lPicpal.getmDateReceived());
        }
    }

    /*
    Function description: Removes the first pending picpal and refreshes the contact card
    */
    public void showNextPendingPicpal(ContactViewHolder aHolder) {
        Logger.d(TAG, "showNextPendingPicpal()++");
        if (aHolder == null || iPendingPicpalsList == null || iPendingPicpalsList.isEmpty()) {
            Logger.e(TAG, "iPendingPicpalsList is either null or empty");
            return;
        }
        // Removes the first pending picpal from the list and refreshes the contact card
        iPendingPicpalsList.remove(0);
        showAndUpdateContactsCard(aHolder);
        Logger.d(TAG, "showNextPendingPicpal()--");
    }

    /*
    Function description: Prepares the first pending picpal info for the contact card
    */
    private void showPendingPicpals(ContactViewHolder aHolder) {
        Logger.d(TAG, "showPendingPicpals()++");
        if (aHolder == null) {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "showPendingPicpals()--");
            return;
        }
        // With no pending picpals the close button is shown. Otherwise only the head of the list
        // (index 0) is used.
        if (iPendingPicpalsList == null || iPendingPicpalsList.isEmpty()) {
            // Shows close button when no pending picpals exist
            aHolder.iCloseInvitation.setVisibility(View.VISIBLE);
            return;
        }
        aHolder.iCloseInvitation.setVisibility(View.GONE);

        solmeraPicpal lPendingPicpalToShow = iPendingPicpalsList.get(0);
        Logger.w(TAG, "lPendingPicpalToShow is not null. Showing pending picpal card layout");

        // Hides close button on contact card
        aHolder.iCloseInvitation.setVisibility(View.GONE);

        // Builds styled subject and description of the pending picpal
        String collageSubject = lPendingPicpalToShow.getmSubject();
        String lCollageDescription = lPendingPicpalToShow.getmDescription();
        Logger.d(TAG, "Gallery COllage description is " + collageSubject);
        if (collageSubject == null)
            collageSubject = "";

        // The length is taken before " with " is appended, so the bold span covers only the
        // subject. For "Trip", bold covers 0 to 4 and the thin typeface covers 4 to the end. An
        // empty subject stays empty and gets zero-length spans.
        int lSubjectLength = collageSubject.length();
        if (!collageSubject.isEmpty())
            collageSubject = collageSubject + " " + mContext.getResources().getString(R.string.with) + " ";
        SpannableString lSpannableSubject = new SpannableString(collageSubject);

        lSpannableSubject.setSpan(new StyleSpan(Typeface.BOLD), 0, lSubjectLength, 0);
        lSpannableSubject.setSpan(new TypefaceSpan("sans-serif-thin"), lSubjectLength, lSpannableSubject.length(), 0);
        lSpannableSubject.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableSubject.length(), 0);

        if (lCollageDescription == null)
            lCollageDescription = "";
        SpannableString lSpannableUserDescription = new SpannableString(lCollageDescription);

        lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserDescription.length(), 0);
        lSpannableUserDescription.setSpan(new ForegroundColorSpan(Color.BLACK), 0, lSpannableUserDescription.length(), 0);

        Logger.d(TAG, "showAndUpdateContactsCard: lSpannableSubject: " + lSpannableSubject + " lSpannableUserDescription: " + lSpannableUserDescription);
    }

    /*
    Function description: Marks the picpal with the given ID as able to send an image
    */
    public void updateImageTakenStatus(String aPicpalID) {
        Logger.d(TAG, "updateImageTakenStatus()++");
        if (aPicpalID == null || aPicpalID.isEmpty()) {
            Logger.e(TAG, "aPicpalID is either null or empty. Cannot update");
            Logger.d(TAG, "updateImageTakenStatus()--");
        }
        Logger.d(TAG, "updating image taken status for ID: " + aPicpalID);
        solmeraPicpal lPicpalToUpdate = getPicpal(aPicpalID);
        if (lPicpalToUpdate == null) {
            Logger.d(TAG, "lPicpalToUpdate is null. return");
            Logger.d(TAG, "updateImageTakenStatus()--");
            return;
        }
        Logger.d(TAG, "Updating image taken status to Picpal");
        // Only the picpal returned by getPicpal is flagged. Nothing in this method saves it.
        lPicpalToUpdate.setCanSendImage(true);
        Logger.d(TAG, "updateImageTakenStatus()--");
    }

    /*
    Function description: Shows the invitation card on the contact card holder
    */
    private void showFriendInvitationCard(ContactViewHolder aHolder) {
        Logger.d(TAG, "showFriendInvitationCard()++");

        if (aHolder == null) {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "showFriendInvitationCard()--");
            return;
        }

        Logger.d(TAG, "Showing Invitation card");
        // Changes contact card to invitation card for invitation
        aHolder.iInviteFriendLayout.setVisibility(View.VISIBLE);
        aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
        aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
        aHolder.iInviteTextDivider.setVisibility(View.GONE);

        // Shows pending picpal info if available
        if (solmeraConfig.getInstance().canShowPendingPicpalOnCard())
            showPendingPicpals(aHolder);
        else
            Logger.d(TAG, "Hiding Pending picpal layout");

        // Sets string values to textview on buttons
        SpannableStringBuilder lFacebookSpannableString = getInviteTextsStyle(R.string.invite_on_facebook);
        SpannableStringBuilder lWhatsappSpannableString = getInviteTextsStyle(R.string.invite_on_whatsapp);
        SpannableStringBuilder lSMSSpannableString = getInviteTextsStyle(R.string.invite_on_message);
        aHolder.iInviteFacebookTextview.setText(lFacebookSpannableString);
        aHolder.iInviteWhatsappTextview.setText(lWhatsappSpannableString);
        aHolder.iInviteMessageTextview.setText(lSMSSpannableString);

        // Hides whatsapp button if whatsapp is not installed on device
        if (solmeraGenericUtils.isWhatsAppInstalled(mContext)) {
            Logger.d(TAG, "Whatsapp installed. Hiding message");
            aHolder.iInviteWhatsappButton.setVisibility(View.VISIBLE);
            aHolder.iInviteWhatsappButton.setOnClickListener(iParentClickListener);
            aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
            aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
        } else {
            Logger.d(TAG, "Whatsapp not installed. Hiding whatsapp");
            aHolder.iInviteWhatsappButton.setVisibility(View.GONE);
            aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
            aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
        }

        // Hides facebook button
        aHolder.iInviteFacebookButton.setVisibility(View.GONE);

        // Notifies tips listener that the invitation layout is shown
        if (iCameraTipsListener != null) {
            Logger.d(TAG, "iCameraTipsListener not null. Calling OnInviteFriendsShown");
            iCameraTipsListener.OnInviteFriendsShown(aHolder.iInviteFriendLayout);
        }
        Logger.d(TAG, "showFriendInvitationCard()--");
    }

    /*
    Function description: Stops and detaches the camera preview from the tagged start card or picpal card view
    */
    public void detachCameraPreviewForView(View aView) {
        Logger.d(TAG, "detachCameraPreviewForView()++");

        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "detachCameraPreviewForView()--");
            return;
        }

        if (aView.getTag() == null) {
            Logger.e(TAG, "getTag is null. Return");
            Logger.d(TAG, "detachCameraPreviewForView()--");
            return;
        }

        // Checks corresponding tagged start card
        if (aView.getTag() instanceof StartPicpalViewHolder) {
            Logger.d(TAG, "getTag is an instance of startPicpalViewHolder");
            StartPicpalViewHolder lHolder = (StartPicpalViewHolder) aView.getTag();
            // A non-zero integer tag on iUserImageOne marks that the preview is attached there.
            // The tag must be an Integer for this cast.
            if ((lHolder != null) && lHolder.iUserImageOne != null && lHolder.iUserImageOne.getTag() != null && (int) (lHolder.iUserImageOne.getTag()) != 0) {
                Logger.d(TAG, "Stopping previous preview and assigning new preview to startPicpalViewHolder");

                if (iPreview == null) {
                    Logger.e(TAG, "iPreview is null. Continue");
                } else {
                    Logger.d(TAG, "Stopping camera preview");
                    // The parent must be a RelativeLayout for this cast. On the start card the
                    // view is removed before the preview is stopped.
                    if (iPreview.getParent() != null) {
                        ((RelativeLayout) iPreview.getParent()).removeView(iPreview);
                    }
                    iPreview.stopCameraPreview();
                    Logger.d(TAG, "Assigning tag 0 to userImageOne");
                    // Resetting the tag to 0 makes later calls skip this holder. When iPreview is
                    // null the tag is left as it was.
                    lHolder.iUserImageOne.setTag(0);
                }
            } else {
                Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
            }
        } else if (aView.getTag() instanceof ViewHolder) {
            Logger.d(TAG, "getTag is an instance of ViewHolder");
            // Checks corresponding tagged ViewHolder
            ViewHolder lHolder = (ViewHolder) aView.getTag();

            if (lHolder == null) {
                Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
                Logger.d(TAG, "detachCameraPreviewForView()--");
                return;
            } else {
                // All four live-camera slots are checked, so iLiveCameraLayout needs at least four
                // entries. The same iPreview serves every slot. Once it has been removed, later
                // marked slots only stop it again and reset their tags.
                for (int lCount = 0; lCount < 4; lCount++) {

                    // A non-zero integer tag means the preview is attached to this slot. Null or 0
                    // skips the slot.
                    if ((lHolder.iLiveCameraLayout[lCount] != null) && (lHolder.iLiveCameraLayout[lCount].getTag() != null) && ((int) (lHolder.iLiveCameraLayout[lCount].getTag()) != 0)) {
                        if (iPreview == null) {
                            Logger.e(TAG, "iPreview is null. Continue");
                        } else {
                            Logger.d(TAG, "Stopping camerapreview for view holder at position " + lCount);
                            iPreview.stopCameraPreview();
                            if (iPreview.getParent() != null) {
                                ((RelativeLayout) iPreview.getParent()).removeView(iPreview);
                            }
                            Logger.d(TAG, "Assigning tag 0 to livecameralayout at position " + lCount);
                            lHolder.iLiveCameraLayout[lCount].setTag(0);
                        }
                    } else {
                        Logger.d(TAG, "lHolder.iLiveCameraLayout[lCount] is null. Continue");
                    }
                }
            }
        }
    }

    /**
     * Creates and opens the camera preview if none exists yet
     * @param aListener : notified when the preview is ready
     */
    public void initializePreview(final OnCameraPreviewListener aListener)
    {
        Logger.d(TAG, "initializePreview()++");

        // When a preview already exists, nothing is reopened and aListener is not registered, so
        // that caller gets no OnPreviewComplete.
        if (iPreview != null)
        {
            Logger.d(TAG, "Stopping camera");
        }
        else
        {
            // Open the saved camera
            iPreview = new ResizableCameraPreview(iActivity,
                                                  solmeraGenericUtils.getSavedCameraPosition(mContext),
                                                  0,
                                                  false,
                                                  1);
            iPreview.openCamera();
            iPreview.setAutofocus();
            iPreview.extractSupportedPreviewAndCameraSizesList();

            // Flash is forced off on open, whatever mode the camera starts in.
            if (iPreview.isFlashPresent()) iPreview.turnOffFlash();

            // The preview is passed back as the second argument; the path is always null here.
            iPreview.setOnPreviewReady(new CameraPreview.PreviewReadyCallback()
            {

                @Override
                public void onSurfaceLayoutChanged( final int[] aSurfaceDimensions )
                {

                }

                @Override
                public void onPreviewReady( )
                {
                    Logger.d(TAG, "onPreviewReady");
                    if (aListener != null) aListener.OnPreviewComplete(null, iPreview);

                }
            });

            Logger.d(TAG, "initializePreview()--");

        }
    }

    /**
     * Synchronized with stopPreview so start and stop never interleave. Does nothing when no
     * preview exists, and failures are only logged, so callers cannot tell whether the preview
     * started.
     */
    public synchronized void startPreview( )
    {
        Logger.d(TAG, "startPreview()++");

        if (iPreview == null)
        {
            Logger.e(TAG, "iPreview is null. Cannot do");
            Logger.d(TAG, "startPreview()--");
            return;
        }

        Logger.d(TAG, "calling preview.stop");
        try
        {
            iPreview.startPreview();
        }
        catch (Exception ex)
        {
            Logger.e(TAG, "exception while starting preview");
            ex.printStackTrace();
        }
        Logger.d(TAG, "startPreview()--");
    }

    /**
     * Same rules as startPreview: no-op without a preview, exceptions only printed.
     */
    public synchronized void stopPreview( )
    {
        Logger.d(TAG, "stopPreview()++");

        if (iPreview == null)
        {
            Logger.e(TAG, "iPreview is null. Cannot do");
            Logger.d(TAG, "stopPreview()--");
            return;
        }

        Logger.d(TAG, "calling preview.stop preview");
        try
        {
            iPreview.stopCameraPreview();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        Logger.d(TAG, "stopPreview()--");
    }

    /**
     * releases the camera from preview
     */
    public void stopCameraAndRelease( )
    {
        Logger.d(TAG, "stopCameraAndRelease()++");

        if (iPreview == null)
        {
            Logger.e(TAG, "iPreview is null. Return");
            Logger.d(TAG, "releaseCamera()--");
            return;
        }

        // Resets the old container's tag to 0 so a later assignCamera on it is not skipped as
        // already attached.
        if (iPreview.getParent() != null)
        {
            Logger.d(TAG, "Removing iPreview from its parent and setting Tag to 0");
            ((RelativeLayout) iPreview.getParent()).setTag(0);
            ((RelativeLayout) iPreview.getParent()).removeView(iPreview);
        }

        // Removes the preview's own surface callback so surface events that arrive later are not
        // handled by a preview whose camera is released.
        if (iPreview.getHolder() != null)
        {
            Logger.d(TAG, "iPreview removing callback");
            iPreview.getHolder().removeCallback(iPreview);
        }

        Logger.d(TAG, "Stopping preview and releasing camera");
        // Preview must stop before the camera is released.
        iPreview.stopCameraPreview();
        iPreview.releaseCamera();
        // Clearing the field lets the next initializePreview or assignCamera build a fresh
        // preview.
        iPreview = null;

        Logger.d(TAG, "stopCameraAndRelease()--");

    }

    /**
     * finds the on-screen position of the view
     * @param aView : View to locate
     * @return the top-left point of the view, or null if aView is null
     */
    private Point getViewCoOrdinates(final View aView)
    {
        Logger.d(TAG, "getViewCoOrdinates()++");

        if (aView == null)
        {
            Logger.e(TAG, "aView is null");
            Logger.d(TAG, "getViewCoOrdinates()--");
            return null;
        }

        Logger.d(TAG, "Finding top and left of view");
        Point lViewCoOrdinates = new Point();
        int[] lCoOrdinates = new int[2];
        // Coordinates are absolute on the screen in pixels, not relative to the parent, and are
        // only valid after layout.
        aView.getLocationOnScreen(lCoOrdinates);

        Logger.d(TAG, "assinging to point");
        lViewCoOrdinates.x = lCoOrdinates[0];
        lViewCoOrdinates.y = lCoOrdinates[1];

        Logger.d(TAG, "x: " + lCoOrdinates[0] + " y: " + lCoOrdinates[1]);
        Logger.d(TAG, "getViewCoOrdinates()--");
        return lViewCoOrdinates;
    }

    public void setPreviewListener(OnCameraPreviewListener aListener)
    {
        Logger.d(TAG, "setPreviewListener()++");
        iPreviewListener = aListener;

        // The listener is kept even with no preview, but the frame callback is only wired here, so
        // this must be called again after a preview is created.
        if (iPreview == null)
        {
            Logger.e(TAG, "setPreviewListener: ipreview is null. Return");
            return;
        }

        if (aListener != null)
        {
            Logger.d(TAG, "setPreviewListener: aListener is not null. setting preview callback");
            iPreview.setOnPreviewActionCallback(this);
        }
        else
        {
            Logger.d(TAG, "setPreviewListener: aListener is null.  removing preview callback");
            iPreview.setOnPreviewActionCallback(null);
        }

        Logger.d(TAG, "setPreviewListener()--");

    }

    /* (non-Javadoc)
     * @see com.solmera.picpal.customview.ResizableCameraPreview.onPreviewActionCallback#onPreviewFrameAvailable(byte[], android.hardware.Camera)
     */
    @Override
    public void onPreviewFrameAvailable( byte[] aData,
                                         Camera aCamera )
    {
        // The Camera argument is dropped; the listener receives only the raw frame bytes.
        if (iPreviewListener != null) iPreviewListener.onPreviewFrameAvailable(aData);
    }

    /**
     * attaches the camera preview to aView, filling it
     * @param aView
     */
    public void assignCamera(final RelativeLayout aView)
    {
        Logger.d(TAG, "assignCamera()++");

        if (aView == null)
        {
            Logger.d(TAG, "aView is null");
            return;
        }

        // View-hierarchy changes must run on the main thread, so the attach is posted to the main
        // looper; this method can return before the preview is actually added.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run( )
            {
                Logger.d(TAG, "Tag is " + (aView.getTag() != null ? aView.getTag().toString() : "empty"));

                // A container tag of Integer 1 marks a container that already holds the preview,
                // so repeated calls for the same container add nothing.
                if (aView.getTag() == null || (int) aView.getTag() != 1)
                    try
                    {
                        if (iPreview != null)
                        {
                            Logger.w(TAG, "iPreview not null. Destroying previous camera");

                            // The single shared preview can only have one parent, so it is
                            // detached from its old container first; that container's tag goes
                            // back to 0 so it can take the preview again later.
                            if (iPreview.getParent() != null)
                            {
                                Logger.d(TAG, "Removing iPreview from its parent");
                                ((RelativeLayout) iPreview.getParent()).setTag(0);
                                ((RelativeLayout) iPreview.getParent()).removeView(iPreview);

                            }
                        }

                        // An existing preview is moved as is and not recreated; a new one is built
                        // only after stopCameraAndRelease has cleared it.
                        if (iPreview == null)
                        {
                            Logger.d(TAG, "Creating new resizable camera preview to assign");
                            iPreview = ResizableCameraPreview.getInstance(iActivity,
                                                                          solmeraGenericUtils.checkForFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK,
                                                                          0,
                                                                          false,
                                                                          1);
                        }

                        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                        // Index 0 puts the preview under the container's other children, so
                        // overlays added later are drawn on top of the camera.
                        aView.addView(iPreview, 0, lLayoutParams);
                        Logger.d(TAG, "setting tag1 to view");
                        // Set only after addView succeeds; if adding throws, the tag stays unset
                        // and the next call tries again.
                        aView.setTag(1);

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

            }
        });

        Logger.d(TAG, "assignCamera()--");
    }

    /**
     * attaches the preview for view
     */
    public void attachPreviewForView(final View aView) {
        Logger.d(TAG, "attachPreviewForView()++");

        if (aView == null) {
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "attachPreviewForView()--");
            return;
        }

        if (aView.getTag() == null) {
            Logger.e(TAG, "getTag is null. Return");
            Logger.d(TAG, "attachPreviewForView()--");
            return;
        }
        else {

            if (aView.getTag() instanceof StartPicpalViewHolder) {
                Logger.d(TAG, "getTag is an instance of startPicpalViewHolder");
                final StartPicpalViewHolder lHolder = (StartPicpalViewHolder) aView.getTag();

                // Skips when the tile is already marked as started with tag 1.
                if (lHolder == null || lHolder.iUserImageOne == null || (lHolder.iUserImageOne.getTag() != null && ((int) lHolder.iUserImageOne.getTag() == 1))) {
                    Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
                    return;
                }

                // Posting to the view delays the start until the view has been laid out.
                lHolder.iUserImageOne.post(new Runnable() {

                    @Override
                    public void run() {
                        getViewCoOrdinates(lHolder.iUserImageOne);

                        Logger.d(TAG, "Creating new surfaceHolder");
                        Logger.d(TAG, "getting holder from surfaceholder");

                        Logger.d(TAG, "Starting preview");
                        try {
                            iPreview.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The tile is marked started even if startPreview threw, so it is not
                        // retried on later calls.
                        lHolder.iUserImageOne.setTag(1);

                    }
                });

            }
            else
                if (aView.getTag() instanceof ViewHolder) {
                    Logger.d(TAG, "getTag is an instance of ViewHolder");
                    ViewHolder lHolder = (ViewHolder) aView.getTag();

                    if (lHolder == null) {
                        Logger.d(TAG, "Tag is either null or not instanceof StartPicpalViewHolder");
                        return;
                    }

                    // A row holds four preview slots; iPreviewImages must have at least four
                    // entries.
                    for (int lCount = 0; lCount < 4; lCount++) {

                        ImageView lImageView = lHolder.iPreviewImages[lCount];

                        if (lImageView == null || lImageView.getTag() == null) {
                            Logger.w(TAG, "lImageView or its tag is null for position " + lCount);
                            continue;
                        }

                        PreviewImageDetails lUserDetail = null;

                        // Slots whose tag is some other type are skipped rather than failing the
                        // whole row.
                        try {
                            Logger.d(TAG, "Getting previewimagedetail from tag");
                            lUserDetail = (PreviewImageDetails) lImageView.getTag();
                        } catch (ClassCastException ex) {
                            ex.printStackTrace();
                            continue;
                        }

                        if (lUserDetail == null) {
                            Logger.e(TAG, "luserDetail is null");
                            continue;
                        }
                        else {
                            Logger.d(TAG, "lUserDetail.iUserID: " + lUserDetail.iUserID + "iPicpalEngine.getProfileUser().getmUserID(): " + iPicpalEngine.getProfileUser().getmUserID());

                            // Only the slot belonging to the profile user can show the live
                            // camera.
                            if (!lUserDetail.iUserID.equals(iPicpalEngine.getProfileUser().getmUserID())) {
                                Logger.d(TAG, "not of user");
                                continue;
                            }

                            final int lFinalCount = lCount;
                            lHolder.iPreviewImages[lCount].post(new Runnable() {
                                @Override
                                public void run() {
                                    getViewCoOrdinates(lHolder.iPreviewImages[lFinalCount]);
                                }
                            });

                            solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lUserDetail.iPicpalID);

                            if (lPicpal == null) {
                                Logger.e(TAG, "lPicpal is null. Return");
                                continue;
                            }

                            Logger.d(TAG, "lPicpal.isiIsMine(): " + lPicpal.isiIsMine() + " lPicpal.isImageSentToServer(): " + lPicpal.isImageSentToServer());
                            // Continues unless the picpal is mine and its image has not yet been
                            // sent to the server.
                            if (!(lPicpal.isiIsMine() && !lPicpal.isImageSentToServer())) {
                                Logger.w(TAG, "Picpal is eiher not of user or already image sent to sever. Return");
                                continue;
                            }

                            //checking if get user file exists
                            String lUserImagePath = solmeraFileUtils.generateParticipantMediaPath(mContext, lUserDetail.iUserID, lUserDetail.iPicpalID);
                            Logger.d(TAG, "UserFile exists: lUserImagePath: " + lUserImagePath);
                            // A media file already on disk for this user and picpal means the
                            // photo was taken, so no camera is shown on the tile.
                            if (lUserImagePath != null) {
                                File lUserImageFile = new File (lUserImagePath);
                                if (lUserImageFile != null && lUserImageFile.exists()) {
                                    //file exists, no need to show the camera on this tile
                                    Logger.w(TAG, "lUserImageFile exists. Not showing live camera. Return");
                                    continue;
                                }
                            }
                            Logger.d(TAG, "Checking condition to show live camera layout for position " + lCount);
                            if (lHolder.iLiveCameraLayout[lCount] != null) {
                                Logger.d(TAG, "File doesn't exists. Showing live camera tile");

                                Logger.d(TAG, "lFinalCount: " + lFinalCount);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d(TAG, "Stopping previous preview and assigning new preview to startPicpalViewHolder");
                                    }
                                });

                            }


                        }
                    }

                }
        }

        Logger.d(TAG, "attachPreviewForView()--");
    }

    /**
     * finds the index of Picpal in the lisdt with the passed Picpal ID
     * @param aPicpalID
     * @return
     */
    public int getIndexOfPicpal(String aPicpalID)
    {
        Logger.d(TAG, "getIndexOfPicpal()++");

        // Returns -1 for a null or empty ID and when no entry matches.
        if (aPicpalID == null || aPicpalID.isEmpty())
        {
            Logger.e(TAG, "aPicpalID is either null or empty. Return");
            Logger.d(TAG, "getIndexOfPicpal()--");
            return -1;
        }

        Logger.d(TAG, "Looking for Picpal with ID " + aPicpalID);
        for (int lPicpalIndex = 0; lPicpalIndex < mImageList.size(); lPicpalIndex++)
        {
            solmeraPicpal lPicpal = mImageList.get(lPicpalIndex);

            if (lPicpal == null)
            {
                Logger.e(TAG, "lPicpal is null. Continue");
                continue;
            }

            String lPicpalID = lPicpal.getmID();

            if (lPicpalID == null || lPicpalID.isEmpty())
            {
                Logger.w(TAG, "lPicpalID is either null or empty. Continue");
                continue;
            }

            Logger.d(TAG, "lPicpalID: " + lPicpalID + " aPicpalID: " + aPicpalID);
            // The first matching index wins if the list holds duplicate IDs; null entries and
            // entries with empty IDs are never matched.
            if (lPicpalID.equals(aPicpalID))
            {
                Logger.d(TAG, "match found at index: " + lPicpalIndex);
                return lPicpalIndex;
            }
        }

        Logger.d(TAG, "Could not find the match");
        Logger.d(TAG, "getIndexOfPicpal()--");
        return -1;
    }

    public void updatePreviewReceived(String aPicpalID, String aUserID)
    {
        Logger.d(TAG, "removePreviewMask()++");
        if (aPicpalID == null || aPicpalID.isEmpty() || aUserID == null || aUserID.isEmpty())
        {
            Logger.e(TAG, "either aViewHolder, aPicpalID and aUserID is null or empty. Return");
            Logger.d(TAG, "removePreviewMask()--");
            return;
        }

        Logger.d(TAG, "updating and removing mask for PicpalID: " + aPicpalID);

        solmeraPicpal lPicpalToUpdate = getPicpal(aPicpalID);

        if (lPicpalToUpdate == null)
        {
            Logger.e(TAG, "lPicpalToUpdate is null. Return");
            return;
        }

        Logger.d(TAG, "updating preview received");

        // Only the model flag changes; notifyDataSetChanged is not called, so visible rows show it
        // only when next rebound.
        lPicpalToUpdate.setIsPreviewReceived(true);

        Logger.d(TAG, "removePreviewMask()--");
    }

    public void updatePicpalUpdateProgress( boolean aShouldShowPicpalProgress )
    {
        Logger.d(TAG, "showIndividualPicpalUpdateProgress()++");

        // Only the flag is stored; no views are refreshed here.
        iShouldShowPicpalProgress = aShouldShowPicpalProgress;

        Logger.d(TAG, "showIndividualPicpalUpdateProgress()--");
    }

    public void updateProgressbarForViewHolder( ViewHolder aHolder,
                                                boolean aShouldShow )
    {
        Logger.d(TAG, "updateProgressbarForViewHolder()++");

        if (aHolder == null)
        {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "updateProgressbarForViewHolder()--");
            return;
        }

        if (aHolder.iPicpalUpdateProgress == null)
        {
            Logger.e(TAG, "iPicpalUpdateProgress is null. Return");
            Logger.d(TAG, "updateProgressbarForViewHolder()--");
            return;
        }

        Logger.d(TAG, "aShouldShow: " + aShouldShow);
        if (aShouldShow)
        {
            aHolder.iPicpalUpdateProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the bar's space, so the row layout does not shift
            // when progress toggles.
            aHolder.iPicpalUpdateProgress.setVisibility(View.INVISIBLE);
        }

        Logger.d(TAG, "updateProgressbarForViewHolder()--");

    }

    /**
     * updates the status text of waiting for user
     * @param aHolder
     * @param aPicpalID
     * @param aLeftUserID
     * @param aUserDisplayName
     */
    public void updateLeftUserInfo( ViewHolder aHolder,
                                    String aPicpalID,
                                    String aLeftUserID,
                                    String aUserDisplayName )
    {
        Logger.d(TAG, "updateLeftUserInfo()++");

        if (aHolder == null || aPicpalID == null || aLeftUserID == null || aUserDisplayName == null)
        {
            Logger.e(TAG, "aHolder is null");
            Logger.d(TAG, "updateLeftUserInfo()--");
            return;
        }

        Logger.d(TAG, "Updating left for user ID: " + aLeftUserID + " aPicpalID: " + aPicpalID + ". Iterating");

        // Checks all four waiting slots and updates every one whose user matches; there is no
        // break after a match.
        for (int lWaitingUsersCount = 0; lWaitingUsersCount < 4; lWaitingUsersCount++)
        {
            RelativeLayout lWaitingLayout = aHolder.iWaitingLayout[lWaitingUsersCount];

            if (lWaitingLayout == null)
            {
                Logger.w(TAG, "lWaitingLayout is null for position: " + lWaitingUsersCount);
                continue;
            }

            PreviewImageDetails lDetail = (PreviewImageDetails) lWaitingLayout.getTag();

            if (lDetail == null)
            {
                Logger.w(TAG, "lDetail is null for positoin " + lWaitingUsersCount);
                continue;
            }

            Logger.d(TAG, "checking if userID matches");

            String lUserID = lDetail.iUserID;
            if (lUserID == null)
            {
                Logger.w(TAG, "lUserID is null");
                continue;
            }

            Logger.d(TAG, "lUserID: " + lUserID + " aLeftUserID: " + aLeftUserID);
            if (lUserID.equals(aLeftUserID))
            {

                TextView lTextView = (TextView) lWaitingLayout.findViewById(R.id.status_text);

                if (lTextView == null)
                {
                    Logger.e(TAG, "lTextView is null. Cannot update");
                    // A matching slot without a status_text view ends the loop, so later slots are
                    // not updated.
                    break;
                }

                Logger.d(TAG, "Updating left text for displayname: " + aUserDisplayName);

                // When the leaving user is the profile user the text starts with "You", otherwise
                // with aUserDisplayName, followed by a space and the user_left_picpal string.
                String lTextToUpdate = (iPicpalEngine.getProfileUser().getmUserID().equals(aLeftUserID) ? "You" : aUserDisplayName) + " " + mContext.getResources().getString(R.string.user_left_picpal);

                updateWaitingTextForUser(lTextView, lTextToUpdate);
            }

        }

        Logger.d(TAG, "updateLeftUserInfo()--");
    }

    /**
     * updates the textView for waiting text
     * @param aTextView
     * @param aTextToUpdate
     */
    private void updateWaitingTextForUser( final TextView aTextView,
                                           final String aTextToUpdate )
    {
        Logger.d(TAG, "updateWaitingTextForUser()++");

        if (aTextView == null || aTextToUpdate == null)
        {
            Logger.e(TAG, "Either aTextView or aTextToUpdate is null. Return");
            Logger.d(TAG, "updateWaitingTextForUser()--");
            return;
        }

        Logger.d(TAG, "aTextToUpdate: " + aTextToUpdate);

        aTextView.setText(aTextToUpdate);

        Logger.d(TAG, "updateWaitingTextForUser()--");
    }

	
	/**
	 * inflates an appropriate view according to the view type and fills the holder with its child views
	 * @param aHolder holder to fill
	 * @param aViewType int denoting the type of layout to be inflated
	 * @param aViewDetails details set as tag on the clickable views
	 * @param aParent parent for the inflated layout
	 */
	private void inflateAppropriateLayoutToHolder(ViewHolder aHolder, int aViewType, ViewDetails aViewDetails, ViewGroup aParent) {
		Logger.d(TAG, "inflateAppropritateLayoutToHolder()++");
		View aView = null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		if(aViewType == 1) {
			Logger.d(TAG, "inflating count 2 for position ");
			aView = inflater.inflate(R.layout.gallery_item_count_2, aParent, false); 
		}
		else if(aViewType == 2) {
			Logger.d(TAG, "inflating 3 count for position ");
			aView = inflater.inflate(R.layout.gallery_item_count_3, aParent, false); 
		}
		else if(aViewType == 3) {
			Logger.d(TAG, "inflating 3 count for position ");
			aView = inflater.inflate(R.layout.gallery_item_count_4, aParent, false); 
		}
		else if(aViewType == 4) {
			Logger.d(TAG, "inflating 4 count complete for position ");
			aView = inflater.inflate(R.layout.gallery_item_count_2_completed, aParent, false);
		}
		else if(aViewType == 5) {
			Logger.d(TAG, "inflating 5 count complete for position ");
			aView = inflater.inflate(R.layout.gallery_item_count_4_completed, aParent, false);
		}
		else if(aViewType == 6) {
			Logger.d(TAG, "inflating start picpal card ");
			aView = inflater.inflate(R.layout.gallery_start_picpal_card, aParent, false);
		}
		
		// A view type outside 1 to 6 inflates nothing, and no tag is set.
		if(aView != null) {
			// the start picpal card has none of the collage views
			if(aViewType != 6) {
				// View types 1 to 5 get a new holder, which becomes the inflated view's tag. Type
				// 6 tags the view with the holder as it was passed in.
				aHolder = new ViewHolder();
				aHolder.iGalleryItemTopItem = (RelativeLayout) aView.findViewById(R.id.description_layout);
				aHolder.iImageViewContainer = (FrameLayout) aView.findViewById(R.id.collage_image_layout);
				aHolder.collageImage = (ImageView) aView.findViewById(R.id.collage_image_item);
				aHolder.iGalleryItemLayout = (RelativeLayout) aView.findViewById(R.id.gallery_item);;
				// The same ViewDetails goes on every clickable view, keyed by that view's own id,
				// so one listener can read it with getTag(view.getId()).
				aHolder.iGalleryItemLayout.setTag(R.id.gallery_item, aViewDetails);
				aHolder.collageTime = (TextView) aView.findViewById(R.id.collage_date_created);
				aHolder.memberDetails = (TextView) aView.findViewById(R.id.gallery_member_description);
				aHolder.collageStatus = (TextView) aView.findViewById(R.id.collage_error);
				aHolder.sharePicpal = (ImageView) aView.findViewById(R.id.post_picpal_image);
				// These views are used without null checks, so every layout for types 1 to 5 must
				// contain these ids.
				aHolder.iCommentButton = (ImageView) aView.findViewById(R.id.comment_button);
				aHolder.iCommentButton.setOnClickListener(iParentClickListener);
				aHolder.iCommentButton.setTag(R.id.comment_button, aViewDetails);
				aHolder.iLikeButton = (ImageView) aView.findViewById(R.id.gallery_like_image);
				aHolder.iLikeButton.setOnClickListener(iParentClickListener);
				aHolder.iLikeButton.setTag(R.id.gallery_like_image, aViewDetails);
				aHolder.iCommentCount = (TextView) aView.findViewById(R.id.comment_count);
				aHolder.iCommentCount.setOnClickListener(iParentClickListener);
				aHolder.iCommentCount.setTag(R.id.comment_count, aViewDetails);
				aHolder.iLikeCount = (TextView) aView.findViewById(R.id.like_count);
				aHolder.iLikeCount.setOnClickListener(iParentClickListener);
				aHolder.iLikeCount.setTag(R.id.like_count, aViewDetails);
				aHolder.iViewAllComment = (TextView) aView.findViewById(R.id.view_comments);
				aHolder.iViewAllComment.setOnClickListener(iParentClickListener);
				aHolder.iViewAllComment.setTag(R.id.view_comments, aViewDetails);
				aHolder.iHideButton = (ImageView) aView.findViewById(R.id.hide_picpal_icon);
				aHolder.iHideButton.setOnClickListener(iParentClickListener);
				aHolder.iHideButton.setTag(R.id.hide_picpal_icon, aViewDetails);
				aHolder.iCommentContainer = (RelativeLayout) aView.findViewById(R.id.gallery_comment_container);
				aHolder.iComment1Username = (TextView) aView.findViewById(R.id.comment1_username);
				aHolder.iComment1Username.setOnClickListener(iParentClickListener);
				aHolder.iComment1Username.setTag(R.id.comment1_username, aViewDetails);
				aHolder.iComment2Username = (TextView) aView.findViewById(R.id.comment2_username);
				aHolder.iComment2Username.setOnClickListener(iParentClickListener);
				aHolder.iComment2Username.setTag(R.id.comment2_username, aViewDetails);
				
				aHolder.iCollageOptionLayout = (RelativeLayout) aView.findViewById(R.id.picpal_option_layout);
				aHolder.iSharePicpalLayout = (LinearLayout) aView.findViewById(R.id.share_layout);
				aHolder.iSharePicpalText = (TextView) aView.findViewById(R.id.share_picpal_text);
				aHolder.iImageShareDivider = (View) aView.findViewById(R.id.image_share_divider);
				aHolder.iPreviewImages = new ImageView[4];
				aHolder.iPreviewImages[0] = (ImageView) aView.findViewById(R.id.intermediate_user_one);
				aHolder.iPreviewImages[1] = (ImageView) aView.findViewById(R.id.intermediate_user_two);
				aHolder.iPreviewImages[2] = (ImageView) aView.findViewById(R.id.intermediate_user_three);
				aHolder.iPreviewImages[3] = (ImageView) aView.findViewById(R.id.intermediate_user_four);
				aHolder.iPreviewLayout = (RelativeLayout) aView.findViewById(R.id.preview_container);
				aHolder.iCameraLayout = new RelativeLayout[4];
				aHolder.iCameraLayout[0] = (RelativeLayout) aView.findViewById(R.id.camera_layout_one);
				aHolder.iCameraLayout[1] = (RelativeLayout) aView.findViewById(R.id.camera_layout_two);
				aHolder.iCameraLayout[2] = (RelativeLayout) aView.findViewById(R.id.camera_layout_three);
				aHolder.iCameraLayout[3] = (RelativeLayout) aView.findViewById(R.id.camera_layout_four);
				aHolder.iCompleteShareLayout = (RelativeLayout) aView.findViewById(R.id.share_time_layout);
				aHolder.iSocialShareIcon = (ImageView) aView.findViewById(R.id.share_social_icon);
				// Camera layouts carry the holder so code holding only the camera view can reach
				// the whole item. A layout may lack some slots, so the arrays can hold nulls.
				if(aHolder.iCameraLayout[0] != null)
					aHolder.iCameraLayout[0].setTag(aHolder);
				if(aHolder.iCameraLayout[1] != null)
					aHolder.iCameraLayout[1].setTag(aHolder);
				if(aHolder.iCameraLayout[2] != null)
					aHolder.iCameraLayout[2].setTag(aHolder);
				if(aHolder.iCameraLayout[3] != null)
					aHolder.iCameraLayout[3].setTag(aHolder);
				aHolder.iWaitingLayout = new RelativeLayout[4];
				aHolder.iWaitingLayout[0] = (RelativeLayout) aView.findViewById(R.id.user_status_one);
				aHolder.iWaitingLayout[1] = (RelativeLayout) aView.findViewById(R.id.user_status_two);
				aHolder.iWaitingLayout[2] = (RelativeLayout) aView.findViewById(R.id.user_status_three);
				aHolder.iWaitingLayout[3] = (RelativeLayout) aView.findViewById(R.id.user_status_four);
				aHolder.iWaitingText = new TextView[4];
				if(aHolder.iWaitingLayout[0] != null)
					aHolder.iWaitingText[0] = (TextView) aHolder.iWaitingLayout[0].findViewById(R.id.status_text);
				if(aHolder.iWaitingLayout[1] != null)
					aHolder.iWaitingText[1] = (TextView) aHolder.iWaitingLayout[1].findViewById(R.id.status_text);
				if(aHolder.iWaitingLayout[2] != null)
					aHolder.iWaitingText[2] = (TextView) aHolder.iWaitingLayout[2].findViewById(R.id.status_text);
				if(aHolder.iWaitingLayout[3] != null)
					aHolder.iWaitingText[3] = (TextView) aHolder.iWaitingLayout[3].findViewById(R.id.status_text);
				
				// Only the in-progress layouts (types 1 to 3) resize the preview container.
				// Completed types resize just the collage image.
				if(aViewType == 1 || aViewType == 2 || aViewType == 3) {
					if(aHolder.iPreviewLayout != null) {
						adjustContainerSize(aHolder.iPreviewLayout, aViewType);
						adjustCollageImageViewSize(aHolder.collageImage,aViewType);
					}
				} else {
					adjustCollageImageViewSize(aHolder.collageImage,aViewType);
				}
				aHolder.iLiveCameraLayout = new RelativeLayout[4];
				aHolder.iLiveCameraLayout[0] = (RelativeLayout) aView.findViewById(R.id.live_preview_holder_one);
				aHolder.iLiveCameraLayout[1] = (RelativeLayout) aView.findViewById(R.id.live_preview_holder_two);
				aHolder.iLiveCameraLayout[2] = (RelativeLayout) aView.findViewById(R.id.live_preview_holder_three);
				aHolder.iLiveCameraLayout[3] = (RelativeLayout) aView.findViewById(R.id.live_preview_holder_four);
				aHolder.iViewType = aViewType;
			}
			aView.setTag(aHolder);
		}
	}
	
	private void adjustPreviewTextInfo(solmeraTextInfo aTextInfoObject, Point lFileSizeToAdjust) {
		Logger.d(TAG, "adjustPreviewTextInfo()++");
		// Missing info or a non-positive target size leaves the text info untouched.
		if(aTextInfoObject != null && lFileSizeToAdjust != null && lFileSizeToAdjust.x > 0 && lFileSizeToAdjust.y > 0) {
			Logger.d(TAG, "adjusting text info");
			int lFileImageWidth = lFileSizeToAdjust.x;
			int lFileImageHeight = lFileSizeToAdjust.y;
			int lOriginalImageHeight = aTextInfoObject.getOriginalImageHeight();
			int lOriginalImageWidth = aTextInfoObject.getOriginalImageWidth();
			// A zero original size would divide by zero below, so scaling is skipped.
			if(lOriginalImageHeight > 0 && lOriginalImageWidth > 0) {
				int lTextX = aTextInfoObject.getTextX();
				int lTextY = aTextInfoObject.getTextY();
				int lTextWidth = aTextInfoObject.getTextWidth();
				int lTextHeight = aTextInfoObject.getTextHeight();
				Logger.d(TAG, "lImageHeight: " + lOriginalImageHeight + " lImageWidth: " + lOriginalImageWidth + " lFileImageHeight: " + lFileImageHeight + " lFileImageWidth: " + lFileImageWidth + " lTextX: " + lTextX + " lTextY: " + lTextY + " lTextWidth: " + lTextWidth + " lTextHeight: " + lTextHeight);
				
				try {
					// scale the text rectangle from the original image size to the file size
					int lNewTextX = (lTextX * lFileImageWidth)/lOriginalImageWidth;
					int lNewTextY = (lTextY * lFileImageHeight)/lOriginalImageHeight;
					int lNewTextWidth = (lTextWidth * lFileImageWidth)/lOriginalImageWidth;
					int lNewTextHeight = (lTextHeight * lFileImageHeight)/lOriginalImageHeight;
					Logger.d(TAG, "lNewTextX: " + lNewTextX + " lNewTextY: " + lNewTextY + " lNewTextWidth: " + lNewTextWidth + " lNewTextHeight: " + lNewTextHeight );
					
					aTextInfoObject.setTextX(lNewTextX);
					aTextInfoObject.setTextY(lNewTextY);
					aTextInfoObject.setTextWidth(lNewTextWidth);
					aTextInfoObject.setTextHeight(lNewTextHeight);
					// The stored original size becomes the file size, so a second call with the
					// same size leaves every value unchanged.
					aTextInfoObject.setOriginalImageHeight(lFileImageHeight);
					aTextInfoObject.setOriginalImageWidth(lFileImageWidth);					
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				Logger.d(TAG, "adjustPreviewTextInfo()--");
			} else {
				Logger.d(TAG, "originalImageHeight or width is 0. Return");
			}
		} else {
			Logger.e(TAG, "aTextInfoObject is null");
			Logger.d(TAG, "adjustPreviewTextInfo()--");
		}
	}
	
	public int getContactsSize() {
		// iPendingContacts must be set before this is called.
		return this.iPendingContacts.size();
	}
	
	public int getSuggestedContactsSize() {
		// Returns 0 when there is no suggested list.
		return this.iSuggestedFriendsContacts == null ? 0 : this.iSuggestedFriendsContacts.size();
	}
	
	/**
	 * This function takes a viewHolder, clears its preview images and releases
	 * their files from the Picasso cache
	 * @param aHolder
	 */
	public void releaseCacheForPreviews(ViewHolder aHolder) {
		Logger.d(TAG, "releaseCacheForPreviews()++");
		// Each of the four preview slots is checked, and empty slots are skipped. The holder must
		// come from a layout of types 1 to 5, since iPreviewImages is used without a null check.
		for(int lCount = 0; lCount < 4; lCount++) {
			if(aHolder.iPreviewImages[lCount] != null) {
				// The bitmap is cleared before the cache entry is released, so the view no longer
				// shows the released image.
				aHolder.iPreviewImages[lCount].setImageBitmap(null);
				ImageView lImageView = aHolder.iPreviewImages[lCount];
				PreviewImageDetails lPreviewDetails = (PreviewImageDetails) lImageView.getTag();
				if(lPreviewDetails != null) {
					// Each preview file is located by picpal ID and user ID.
					String lUsersPreviewImagePath = solmeraFileUtils.generateParticipantMediaPath(mContext, lPreviewDetails.iPicpalID, lPreviewDetails.iUserID);
					if((lUsersPreviewImagePath != null) && (!lUsersPreviewImagePath.isEmpty())) {
						Logger.d(TAG, "releaseCacheForPreviews() : Releasing");
						solmeraImageUtils.releaseBitmapFromPicassoCache(mContext, new File(lUsersPreviewImagePath));
					}
					// The tag is dropped after release, so a second call on the same holder does
					// not release the file again.
					aHolder.iPreviewImages[lCount].setTag(null);
				}
			}
		}
		Logger.d(TAG, "releaseCacheForPreviews()--");
	}
	
	/**
	 * This function takes a viewHolder, clears its collage image and releases
	 * the collage file from the Picasso cache
	 * @param aHolder
	 */
	public void releaseCacheForCollage(ViewHolder aHolder) {
		Logger.d(TAG, "releaseCacheForCollage()++");
		if(aHolder.collageImage != null) {
			aHolder.collageImage.setImageBitmap(null);
			// The details are stored as a tag keyed by the image view's own id.
			CollageImageDetails lDetails = (CollageImageDetails) aHolder.collageImage.getTag(aHolder.collageImage.getId());
			if(lDetails != null) {
				// The collage file path is derived from the picpal ID alone. An empty or null path
				// skips the release.
				String lPath = solmeraFileUtils.generatePicpalPath(mContext, lDetails.iPicpalID);
				if((lPath != null) && (!lPath.isEmpty())) {
					Logger.d(TAG, "releaseCacheForCollage() : Releasing");
					solmeraImageUtils.releaseBitmapFromPicassoCache(mContext, new File(lPath));
				}
				aHolder.collageImage.setTag(null);
			}
		}
		Logger.d(TAG, "releaseCacheForCollage()--");
	}
	
	/**
	 * adjust the height of collage view according to the size of the picpal image, the file or the users count
	 * @param aHolder
	 * @param aFilePath
	 * @param aPicpal
	 */
	public Point adjustCollageImageViewSize(ViewHolder aHolder, String aFilePath, solmeraPicpal aPicpal) {
		// Measured width is zero until the view has been through a layout pass, and then the
		// height is zero too. Height comes from the picpal's stored size first, then from the
		// file's resolution, then from the user count. For example, width 600 with a 800x1200
		// picpal gives height 900.
		Point lPoint = null;
		if(aHolder.collageImage == null) {
			return new Point();
		} else {
			float lWidth =  (float) aHolder.collageImage.getMeasuredWidth();
			int lPicpalWidth = aPicpal.getImageWidth();
			int lPicpalHeight = aPicpal.getImageHeight();
			
			float lHeight = 0;
			if(lPicpalWidth != 0 && lPicpalHeight != 0) {
				Logger.d(TAG, "lPoint not null. Calculating height according to picpal image size");
				lHeight = ((float)lPicpalHeight * lWidth)/ ((float)lPicpalWidth);
			} else {
				lPoint = solmeraFileUtils.getFileResolution(aFilePath);
				if(lPoint != null && lPoint.x != 0 && lPoint.y != 0) {
					Logger.d(TAG, "lPoint not null. Calculating height according to imagesize");
					lHeight = ((float) lPoint.y * lWidth)/((float) lPoint.x);
				} else {
					Logger.d(TAG, "lPoint is null. Calculating according to users count");
					// Two users give a height of two thirds of the width (600 wide gives 400), any
					// other count four thirds (600 gives 800).
					if(aPicpal.getUsersCount() == 2) {
						lHeight = ((float)2*lWidth)/3.0f;
					} else {
						lHeight = ((float)4*lWidth)/3.0f;
					}
				}
			}
			// The cast requires the collage image to sit directly in a FrameLayout.
			FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) aHolder.collageImage.getLayoutParams();
			lParams.height = (int) lHeight;
			lParams.width = (int) lWidth;
			aHolder.collageImage.setLayoutParams(lParams);
			
			Logger.d(TAG, "Calculated width : " + lWidth);
			Logger.d(TAG, "Calculated height : " + lHeight);
			// Both values are truncated toward zero by the int cast.
			return new Point((int)lWidth, (int) lHeight);
		}
		
	}
	
	/**
	 * shows/hides the share divider, the complete share layout, the share picpal layout,
	 * the social share icon and the hide button
	 * @param aShowCompleteShareLayout flag denoting whether to show the share divider
	 * @param aShowHeadingLayout flag denoting whether to show the hide button
	 * @param aShowSharePicpalHeading flag denoting whether to show the complete share layout
	 */
	private synchronized void alterVisibilityOfShareLayout(ViewHolder aHolder, boolean aShowCompleteShareLayout, boolean aShowHeadingLayout, boolean aShowSharePicpalHeading) {
		Logger.d(TAG, "alterVisibilityOfShareLayout()++");
		if(aHolder == null) {
			Logger.e(TAG, "aHolder is null. Return");
			Logger.d(TAG, "alterVisibilityOfShareLayout()--");
			return;
		}
		
		// If any flag is set, each part follows its own flag. Otherwise everything is hidden, and
		// the social icon is hidden only when running picpals may not be shared.
		if(aShowCompleteShareLayout || aShowHeadingLayout || (aShowSharePicpalHeading)) {
			if(aHolder.iImageShareDivider != null) {
				if(aShowCompleteShareLayout)
					aHolder.iImageShareDivider.setVisibility(View.VISIBLE);
				else
					aHolder.iImageShareDivider.setVisibility(View.GONE);
			}
			
			if(aHolder.iCompleteShareLayout != null) {
				if((aShowSharePicpalHeading)) {
					aHolder.iCompleteShareLayout.setVisibility(View.VISIBLE);
					if(aHolder.iSharePicpalLayout != null)
						aHolder.iSharePicpalLayout.setVisibility(View.GONE);
					boolean lShouldShowSocialShare = false;
					// Sharing is offered for a running picpal only if the config allows it.
					// Otherwise it waits until every preview file of the collage exists.
					if(solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
						lShouldShowSocialShare = true;
					} else {
						// check if all preview files of the picpal exist
						lShouldShowSocialShare = iPicpalEngine.doesAllPreviewFileExists(aHolder.iCollageID);
					}
					Logger.d(TAG, "lShouldShowSocialShare: " + lShouldShowSocialShare);
					hideOrShowView(aHolder.iSocialShareIcon, lShouldShowSocialShare);
				} else {
					aHolder.iCompleteShareLayout.setVisibility(View.GONE);
					aHolder.iSharePicpalLayout.setVisibility(View.GONE);
					aHolder.iSocialShareIcon.setVisibility(View.GONE);
				}
			}
			
			if(aHolder.iHideButton != null) {
				if(aShowHeadingLayout)
					aHolder.iHideButton.setVisibility(View.VISIBLE);
				else
					aHolder.iHideButton.setVisibility(View.GONE);
			}
			Logger.d(TAG, "alterVisibilityOfShareLayout()--");
		} else {
			if(aHolder.iSharePicpalLayout != null) {
				aHolder.iSharePicpalLayout.setVisibility(View.GONE);
			}
			
			if(aHolder.iHideButton != null) {
				aHolder.iHideButton.setVisibility(View.GONE);
			}
			
			if(!solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
				if(aHolder.iSocialShareIcon != null) {
					aHolder.iSocialShareIcon.setVisibility(View.GONE);
				}
			}
			
			if(aHolder.iImageShareDivider != null) {
				aHolder.iImageShareDivider.setVisibility(View.GONE);
			}
			
			if(aHolder.iCompleteShareLayout != null) {
				if(aShowCompleteShareLayout)
					aHolder.iCompleteShareLayout.setVisibility(View.VISIBLE);
				else
					aHolder.iCompleteShareLayout.setVisibility(View.GONE);
			}
		}
	}	
	
	public void setBorderForUser(String aPicpalID, String aUserID) {
		Logger.d(TAG, "setBorderForUser()++");
		// If either ID is null, nothing changes.
		if(aPicpalID != null && aUserID != null) {
			Logger.d(TAG, "setBorderForUser: aPicpalID: " + aPicpalID + " aUserID: " + aUserID);
			solmeraPicpal lPicpal = getPicpal(aPicpalID);
			if(lPicpal != null) {
				Logger.d(TAG, "Setting preview border ID");
				// Only the model changes here. This method does not refresh any view.
				lPicpal.setPreviewBorderUserID(aUserID);
			} else {
				Logger.e(TAG, "lPicpal is null");
			}
		} else {
			Logger.e(TAG, "Either aPicpalID or userId is null. Return");
		}
		Logger.d(TAG, "setBorderForUser()--");
	}

    /**
     * Holds the views and per-slot data of the suggested friends strip. Every array has four
     * entries, one per slot, filled in by inflateFriendsLayout.
     *
     * The arrays are parallel and indexed by slot position 0 to 3. iUserSelectButton1 to 4 match
     * positions 0 to 3 in changeSuggestedSelectorVisibilty.
     */
    public class SuggestedFriendsViewHolder
    {
        LinearLayout iSuggestedFriendsRoot;
        RelativeLayout mainLayout;
        TextView iSuggestedTitle;
        TextView iSuggestedFriendsCategoryStrip;
        ImageView iSuggestedFriendCloseButton;
        RelativeLayout iUserInfoContainer[];
        RelativeLayout iUserSelectButton1;
        RelativeLayout iUserSelectButton2;
        RelativeLayout iUserSelectButton3;
        RelativeLayout iUserSelectButton4;
        ImageView userProfileImage[];
        TextView userName[];
        ImageView userSelectButton[];
        public String iUserID[];
        public int iUserPosition[];
        public String iUserImageID[];
        public solmeraFacebookContact[] contactData;
    }

    /**
     * Does nothing when either ID is null or getPicpal returns null for the picpal ID. Otherwise
     * it removes the user's preview border ID from that picpal.
     */
    public void removeBorderForUser(String aPicpalID, String aUserID) {
        Logger.d(TAG, "removeBorderForUser()++");
        if (aPicpalID == null || aUserID == null) {
            Logger.e(TAG, "Either aPicpalID or userId is null. Return");
            Logger.d(TAG, "removeBorderForUser()--");
        } else {
            Logger.d(TAG, "removeBorderForUser: aPicpalID: " + aPicpalID + " aUserID: " + aUserID);
            solmeraPicpal lPicpal = getPicpal(aPicpalID);
            if (lPicpal == null) {
                Logger.e(TAG, "lPicpal is null");
                Logger.d(TAG, "removeBorderForUser()--");
            } else {
                Logger.d(TAG, "Removing preview border ID");
                lPicpal.removePreviewBorderUserID(aUserID);
                Logger.d(TAG, "removeBorderForUser()--");
            }
        }
    }

    /**
     * Synchronized on the adapter instance, so two calls never toggle borders at the same time. A
     * null holder, picpal ID or user ID is logged and nothing changes.
     */
    synchronized public void hideOrShowBorderForView(ViewHolder aHolder, String aPicpalID, String aUserID, boolean aShow) {
        Logger.d(TAG, "hideBorderForView()++");
        if (aHolder == null || aPicpalID == null || aUserID == null) {
            Logger.e(TAG, "Either aHolder or Picpal ID or UserID is null. Return");
            Logger.d(TAG, "hideBorderForView()--");
        } else {

            // Walks all four preview border slots. Every slot whose tag is a PreviewImageDetails
            // with the same picpal ID and user ID is toggled, so duplicates are all changed. A
            // slot with no view, no tag or null IDs is skipped. Any other tag type throws
            // ClassCastException.
            for (int lUserPosition = 0; lUserPosition < 4; lUserPosition++) {
                if (aHolder.iPreviewUpdateBorder[lUserPosition] != null && aHolder.iPreviewUpdateBorder[lUserPosition].getTag() != null) {
                    Logger.d(TAG, "Checking previewimagedetail for hiding");
                    PreviewImageDetails lDetail = (PreviewImageDetails) aHolder.iPreviewUpdateBorder[lUserPosition].getTag();
                    String lPicpalID = lDetail.iPicpalID;
                    String lUserID = lDetail.iUserID;

                    Logger.d(TAG, "lPicpalID: " + lPicpalID + " lUserID: " + lUserID);

                    if (lPicpalID != null && lUserID != null) {
                        if (lUserID.equals(aUserID) && lPicpalID.equals(aPicpalID)) {
                            Logger.d(TAG, "Hiding border for position: lUserPosition: " + lUserPosition + " aShow: " + aShow);
                            if (aShow) {
                                aHolder.iPreviewUpdateBorder[lUserPosition].setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE keeps the border's layout space, so showing it again
                                // does not shift neighbouring views. hideOrShowView uses GONE
                                // instead.
                                aHolder.iPreviewUpdateBorder[lUserPosition].setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Logger.w(TAG, "UserID or PicpalID not matching");
                        }
                    } else {
                        Logger.w(TAG, "Either Picpal id or user id is null. COntinue");
                    }
                } else {
                    Logger.w(TAG, "iPreviewUpdateBorder is null or tag is null. Continue");
                }
            }

            Logger.d(TAG, "hideBorderForView()--");
        }
    }

    /**
     * GONE removes the view from layout, so surrounding views move into its space. A null view is
     * logged and ignored.
     */
    private void hideOrShowView(View aView, boolean aShow) {
        Logger.d(TAG, "hideOrShowView()++");
        if (aView == null) {
            Logger.e(TAG, "hideOrShowView: aView is null. Return");
            Logger.d(TAG, "hideOrShowView()--");
        } else {
            Logger.d(TAG, "hideOrShowView: aShow: " + aShow);
            if (aShow) {
                aView.setVisibility(View.VISIBLE);
            } else {
                aView.setVisibility(View.GONE);
            }
            Logger.d(TAG, "hideOrShowView()--");
        }
    }


    /**
     * Replaces any previous listener. Passing null stops completion notifications.
     */
    public void setOnScaleAnimationListener(solmeraAnimationCallback.onAnimationCompleteListener aListener) {
        iScaleAnimationListener = aListener;
    }

    /**
     * Grows the camera ring image to twice its size over aDuration, then notifies
     * iScaleAnimationListener. With a null image the listener is notified at once.
     */
    public void startCameraRippleAnimation(final ImageView aCameraRingImage, final long aDuration) {
        Logger.d(TAG, "startCameraRippleAnimation()++");

        if (aCameraRingImage == null) {
            Logger.e(TAG, "aCameraRingImage is null. Return");
            Logger.d(TAG, "startCameraRippleAnimation()--");

            // The listener is still notified, with a null view, so a caller waiting for completion
            // is not left waiting when there is nothing to animate.
            if (iScaleAnimationListener != null) {
                iScaleAnimationListener.onAnimationComplete(null);
            }

        } else {

            // Posting defers the work until after the view's pending layout pass. Run directly
            // before layout, getWidth and getHeight can return 0 and the animation target would be
            // 0x0.
            aCameraRingImage.post(new Runnable() {
                @Override
                public void run() {
                    int lCameraRingWidth = aCameraRingImage.getWidth();
                    // The target size is double the current one, for example a 60x60 ring grows to
                    // 120x120.
                    int lNewCameraRingWidth = lCameraRingWidth * 2;
                    int lCameraRingHeight = aCameraRingImage.getHeight();
                    int lnewCameraRingHeight = lCameraRingHeight * 2;

                    Logger.d(TAG, "lHolderToAnimate: lCameraRingWidth: " + lCameraRingWidth + " lCameraRingHeight: " + lCameraRingHeight +
                            " lNewCameraRingWidth: " + lNewCameraRingWidth + " lnewCameraRingHeight: " + lnewCameraRingHeight);

                    Animation lRippleAnimation = solmeraAnimationUtils.createChangeSizeAnimation(aCameraRingImage, lNewCameraRingWidth, lnewCameraRingHeight);
                    // Animation durations are in milliseconds.
                    lRippleAnimation.setDuration(aDuration);

                    lRippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");

                            Rect lScreenRect = solmeraImageUtils.getScreenRect(mContext);

                            if (lScreenRect == null) {
                                lScreenRect = new Rect();
                            }

                            if (iScaleAnimationListener != null) {
                                // The listener receives the animated ring view. It runs only when
                                // a listener was set before the animation ended.
                                iScaleAnimationListener.onAnimationComplete(aCameraRingImage);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    aCameraRingImage.startAnimation(lRippleAnimation);
                }
            });

            Logger.d(TAG, "startCameraRippleAnimation()--");
        }
    }

    /**
     * Looks up the friends row views, hides the invite sections and the suggested title, and
     * starts the four suggested slots as INVISIBLE so they keep their space until filled. Each
     * per-slot array has four entries, index 0 to 3 matching the one to four view IDs.
     */
    private ContactViewHolder inflateFriendsLayout(View aReferenceView) {

        ContactViewHolder lHolder = new ContactViewHolder();

        lHolder.iUserInfoContainerLayout = (LinearLayout)aReferenceView.findViewById(R.id.gallery_user_info_container_layout);
        lHolder.iInviteFriendsTextLayout = (RelativeLayout) aReferenceView.findViewById(R.id.gallery_friend_invite_text);
        lHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
        lHolder.iInviteFriendBodyContainer = (RelativeLayout) aReferenceView.findViewById(R.id.gallery_friend_body_container);
        lHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
        lHolder.iInviteTextDivider = aReferenceView.findViewById(R.id.gallery_friend_invite_divider);
        lHolder.iInviteTextDivider.setVisibility(View.GONE);
        lHolder.iFriendsCount = (TextView)aReferenceView.findViewById(R.id.gallery_friends_count);
        lHolder.iViewAll = (TextView)aReferenceView.findViewById(R.id.friends_view_all);
        lHolder.iUserName = (TextView)aReferenceView.findViewById(R.id.gallery_friend_name);
        lHolder.iUserImage = (ImageView)aReferenceView.findViewById(R.id.gallery_contact_profile_image);
        lHolder.iYesButton = (Button)aReferenceView.findViewById(R.id.gallery_friend_request_yes);
        lHolder.iSkipButton = (Button)aReferenceView.findViewById(R.id.gallery_friend_request_no);

        lHolder.iInviteFriendLayout = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_friends_layout);
        lHolder.iInviteFriendLayout.setVisibility(View.GONE);

        lHolder.iInviteFacebookButton = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_facebook);
        lHolder.iInviteWhatsappButton = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_whatsapp);
        lHolder.iInviteMessageButton = (RelativeLayout)aReferenceView.findViewById(R.id.gallery_invite_message);

        lHolder.iInviteFacebookTextview = (TextView)aReferenceView.findViewById(R.id.gallery_invite_facebook_textview);
        lHolder.iInviteWhatsappTextview = (TextView)aReferenceView.findViewById(R.id.gallery_invite_whatsapp_textview);
        lHolder.iInviteMessageTextview = (TextView)aReferenceView.findViewById(R.id.gallery_invite_message_textview);

        lHolder.iInviteFriendTitle = (TextView)aReferenceView.findViewById(R.id.gallery_invite_friend_title);
        lHolder.iCloseInvitation = (ImageView)aReferenceView.findViewById(R.id.invite_hide);

        lHolder.iInviteFriendTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

        // Suggested friends holder
        lHolder.iSuggestedViewHolder = new SuggestedFriendsViewHolder();
        lHolder.iSuggestedViewHolder.iSuggestedFriendsRoot = (LinearLayout)aReferenceView.findViewById(R.id.suggested_friends_root);
        lHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setBackgroundResource(android.R.color.white);
        lHolder.iSuggestedViewHolder.iSuggestedFriendsCategoryStrip = (TextView)aReferenceView.findViewById(R.id.suggested_friends_category_strip);
        lHolder.iSuggestedViewHolder.iSuggestedFriendsCategoryStrip.setBackgroundResource(R.color.cyan_light);
        lHolder.iSuggestedViewHolder.iSuggestedFriendCloseButton = (ImageView)aReferenceView.findViewById(R.id.friend_category_close);
        // This captures the value of iParentClickListener at this moment. A later change to the
        // field does not reach views already built here.
        lHolder.iSuggestedViewHolder.iSuggestedFriendCloseButton.setOnClickListener(iParentClickListener);

        lHolder.iSuggestedViewHolder.iUserInfoContainer = new RelativeLayout[4];
        lHolder.iSuggestedViewHolder.iUserInfoContainer[0] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_one);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[0].setVisibility(View.INVISIBLE);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[1] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_two);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[1].setVisibility(View.INVISIBLE);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[2] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_three);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[2].setVisibility(View.INVISIBLE);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[3] = (RelativeLayout)aReferenceView.findViewById(R.id.select_image_container_four);
        lHolder.iSuggestedViewHolder.iUserInfoContainer[3].setVisibility(View.INVISIBLE);

        lHolder.iSuggestedViewHolder.userName = new TextView[4];
        lHolder.iSuggestedViewHolder.userName[0] = (TextView)aReferenceView.findViewById(R.id.contact_name_one);
        lHolder.iSuggestedViewHolder.userName[1] = (TextView)aReferenceView.findViewById(R.id.contact_name_two);
        lHolder.iSuggestedViewHolder.userName[2] = (TextView)aReferenceView.findViewById(R.id.contact_name_three);
        lHolder.iSuggestedViewHolder.userName[3] = (TextView)aReferenceView.findViewById(R.id.contact_name_four);

        lHolder.iSuggestedViewHolder.userSelectButton = new ImageView[4];
        lHolder.iSuggestedViewHolder.userSelectButton[0] = (ImageView)aReferenceView.findViewById(R.id.select_button_one);
        lHolder.iSuggestedViewHolder.userSelectButton[1] = (ImageView)aReferenceView.findViewById(R.id.select_button_two);
        lHolder.iSuggestedViewHolder.userSelectButton[2] = (ImageView)aReferenceView.findViewById(R.id.select_button_three);
        lHolder.iSuggestedViewHolder.userSelectButton[3] = (ImageView)aReferenceView.findViewById(R.id.select_button_four);

        lHolder.iSuggestedViewHolder.iUserSelectButton1 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_one);
        lHolder.iSuggestedViewHolder.iUserSelectButton2 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_two);
        lHolder.iSuggestedViewHolder.iUserSelectButton3 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_three);
        lHolder.iSuggestedViewHolder.iUserSelectButton4 = (RelativeLayout)aReferenceView.findViewById(R.id.select_button_container_four);

        lHolder.iSuggestedViewHolder.userProfileImage = new ImageView[4];
        lHolder.iSuggestedViewHolder.userProfileImage[0] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_one);
        lHolder.iSuggestedViewHolder.userProfileImage[1] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_two);
        lHolder.iSuggestedViewHolder.userProfileImage[2] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_three);
        lHolder.iSuggestedViewHolder.userProfileImage[3] = (ImageView)aReferenceView.findViewById(R.id.contact_profile_image_four);

        lHolder.iSuggestedViewHolder.iSuggestedTitle = (TextView)aReferenceView.findViewById(R.id.suggested_friends_title);
        lHolder.iSuggestedViewHolder.iSuggestedTitle.setVisibility(View.GONE);

        lHolder.iSuggestedViewHolder.contactData = new solmeraFacebookContact[4];
        lHolder.iSuggestedViewHolder.iUserPosition = new int[4];
        lHolder.iSuggestedViewHolder.iUserID = new String[4];
        lHolder.iSuggestedViewHolder.iUserImageID = new String[4];

        // The holder is stored as a tag on both the row and the close button, so a click handler
        // can recover it from the clicked view.
        aReferenceView.setTag(lHolder);
        lHolder.iSuggestedViewHolder.iSuggestedFriendCloseButton.setTag(lHolder);
        return lHolder;
    }

    /**
     * Rebuilds iSuggestedFriendsContacts from the current Facebook contacts. The old entries are
     * cleared first, so with no contacts or no matches the list ends empty, or stays null if it
     * was never created.
     */
    public void getAllSuggestedFriends() {
        Logger.d(TAG, "getAllSuggestedFriends()++");
        ArrayList<solmeraFacebookContact> lSuggestedFriendsList = new ArrayList<solmeraFacebookContact>();
        ArrayList<solmeraFacebookContact> lFriendsList = new ArrayList<solmeraFacebookContact>();
        // Sorting and filtering act on this local list rather than on the collection returned by
        // getFacebookContacts.
        lFriendsList.addAll(solmeraFacebookContact.getFacebookContacts());
        if (iSuggestedFriendsContacts != null && !iSuggestedFriendsContacts.isEmpty()) {
            Logger.d(TAG, "iSuggestedFriendsContacts is not empty. Clearing");
            iSuggestedFriendsContacts.clear();
        }
        if (lFriendsList.isEmpty()) {
            Logger.e(TAG, "lSuggestedFriendsList is either null or empty. Return");
            Logger.d(TAG, "getAllSuggestedFriends()--");
        } else {
            SortUsersList(lFriendsList);
            for(solmeraFacebookContact contact: lFriendsList) {
                if (contact != null) {
                    String lStatus = contact.getUserStatus();
                    String lShownStatus = contact.getContactShownStatus();
                    Logger.d(TAG, "lStatus: " + lStatus + " lShownStatus: " + lShownStatus);
                    if(lStatus != null && lShownStatus != null) {
                        // A contact is kept only when its status is "suggested" and its shown
                        // status is anything but "never". A null contact or a null status is
                        // skipped. Kept contacts follow the order left by SortUsersList.
                        if (lStatus.equals("suggested") && lShownStatus.equals("never") == false) {
                            lSuggestedFriendsList.add(contact);
                        }
                    }
                }
            }


            if (lSuggestedFriendsList.isEmpty() == false) {
                Logger.d(TAG, "Suggested friends Size: " + lSuggestedFriendsList.size());
                if (iSuggestedFriendsContacts == null) {
                    Logger.d(TAG, "iSuggestedFriendsContacts is null. Creating new instance");
                    iSuggestedFriendsContacts = new ArrayList<solmeraFacebookContact>();
                }
                // The list is created lazily, only when there is at least one match.
                iSuggestedFriendsContacts.addAll(lSuggestedFriendsList);
                if(iSuggestedFriendsContacts.size() > 0) {
                    addExtraDummyData(iSuggestedFriendsContacts, 4);
                }

                Logger.d(TAG, "getAllSuggestedFriends()--");
            }
        }
	}

    /**
     * Row holder for the contact and invitation cards. The suggested-friends card has its own
     * holder nested in it.
     */
    public class ContactViewHolder
    {
        RelativeLayout iInviteFacebookButton;
        TextView iInviteFacebookTextview;
        RelativeLayout iInviteWhatsappButton;
        TextView iInviteWhatsappTextview;
        RelativeLayout iInviteMessageButton;
        TextView iInviteMessageTextview;
        ImageView iCloseInvitation;
        RelativeLayout iInviteFriendsTextLayout;
        View iInviteTextDivider;
        RelativeLayout iInviteFriendBodyContainer;
        TextView iInviteFriendTitle;
        RelativeLayout iInviteFriendLayout;
        LinearLayout iUserInfoContainerLayout;
        TextView iUserName;
        ImageView iUserImage;
        TextView iViewAll;
        Button iYesButton;
        Button iSkipButton;
        public SuggestedFriendsViewHolder iSuggestedViewHolder;
        LinearLayout iPendingPicpalCardLayout;
        TextView iFriendsCount;
        public solmeraFacebookContact iContact;
        TextView iPendingPicpalCardDescription;
        public solmeraPicpal iPicpal;
        public String iFriendType;
    }

    /**
     * Assigns the contact's name and profile image to the suggested friend view at the given position
     * @param aContact
     * @param aHolder
     * @param aRowPosition
     * @param aViewPosition
     */
    public void assignSuggestedContactInfo(solmeraFacebookContact aContact, SuggestedFriendsViewHolder aHolder, int aRowPosition, int aViewPosition)
    {
        Logger.d(TAG, "assignContactInfo()++");
        // A recycled slot with no contact is hidden and loses its click listener, so it can't show
        // or act on the last contact bound to it.
        if(aContact == null || aHolder == null)
        {
            Logger.e(TAG, "Either aContact or holder is null. Return");
            // aViewPosition must be a valid index into the holder arrays. An out-of-range value
            // throws here before anything is hidden.
            if(aHolder != null && aHolder.iUserInfoContainer[aViewPosition] != null)
            {
                aHolder.iUserInfoContainer[aViewPosition].setVisibility(View.GONE);
                aHolder.iUserInfoContainer[aViewPosition].setOnClickListener(null);
            }
            Logger.d(TAG, "assignContactInfo()--");
            return;
        }

        String lUserID = aContact.getUserID();
        Logger.d(TAG, "lUserID: " + lUserID);
        // "dummy" IDs come from addExtraDummyData padding. Those slots are hidden rather than
        // drawn empty.
        if(lUserID == null || lUserID.isEmpty() || lUserID.equals("dummy"))
        {
            aHolder.iUserInfoContainer[aViewPosition].setVisibility(View.GONE);
            aHolder.iUserInfoContainer[aViewPosition].setOnClickListener(null);
            return;
        }

        // The holder goes in the slot's tag so the shared parent click listener can find the
        // slot's data arrays.
        aHolder.iUserInfoContainer[aViewPosition].setVisibility(View.VISIBLE);
        aHolder.iUserInfoContainer[aViewPosition].setOnClickListener(iParentClickListener);
        aHolder.iUserInfoContainer[aViewPosition].setTag(aHolder);
        aHolder.userProfileImage[aViewPosition].setTag(aViewPosition);
        aHolder.userProfileImage[aViewPosition].setBackgroundResource(android.R.color.transparent);
        aHolder.userName[aViewPosition].setText(aContact.getiDisplayName());
        // All per-slot arrays are overwritten together. A partial update would leave a recycled
        // slot mixing two contacts.
        aHolder.iUserID[aViewPosition] = lUserID;
        aHolder.iUserImageID[aViewPosition] = aContact.getUserImageID();
        aHolder.contactData[aViewPosition] = aContact;

        Logger.d(TAG, "Contact imageID to download is " + aContact.getUserImageID() + " and display name is " + aContact.getiDisplayName());

        if(iSuggestedFriendsContacts.contains(lUserID))
        {
            changeSuggestedSelectorVisibilty(aHolder, aViewPosition, true);
        }
        else
        {
            changeSuggestedSelectorVisibilty(aHolder, aViewPosition, false);
        }

        // A missing ID, an empty one or the literal text "null" all count as no image and get the
        // default picture.
        if(aContact.getUserImageID() != null && !aContact.getUserImageID().isEmpty() && !aContact.getUserImageID().equals("null"))
        {
            if (iPicpalEngine != null)
            {
                solmeraFacebookContact lContactData = aContact;
                Logger.d(TAG, "checking image for display name " + lContactData.getiDisplayName());
                // Returns the local file path, or null when the image has not been downloaded.
                String lFilePath = iPicpalEngine.doesProfileImageExist(lContactData.getUserImageID());
                if (lFilePath == null)
                {
                    Logger.d(TAG, "iFilepath is null for display name " + lContactData.getiDisplayName());

                    // The default picture shows until the file exists. A later bind after the
                    // download listener fires picks up the file.
                    aHolder.userProfileImage[aViewPosition].setImageResource(R.drawable.default_profile_pic);

                    // The flag is set on the contact before the download starts. Rebinding the
                    // same contact while scrolling then doesn't start a second download.
                    if (!lContactData.isDownloadInProgress())
                    {
                        Logger.d(TAG, "isDownloadInProgress: " + lContactData.isDownloadInProgress());

                        lContactData.setDownloadInProgress(true);
                        downloadImage(aHolder.iUserImageID[aViewPosition], aHolder.iUserID[aViewPosition]);
                    }
                }
                else
                {
                    Logger.d(TAG, "ImageFile exists for username " + lContactData.getiDisplayName());

                    String lUserImageID = aHolder.iUserImageID[aViewPosition];
                    if (lUserImageID != null && lUserImageID.equals(lContactData.getUserImageID()))
                    {
                        Logger.d(TAG, "circular image for username " + lContactData.getiDisplayName());
                        if (solmeraConfig.getInstance().isPicassoEnabled())
                        {
                            // Both branches draw a 40x40 circular thumbnail. The config chooses
                            // the image library.
                            solmeraImageUtils.displayPicassoCircularThumbnail(mContext, lFilePath, 40, 40, aHolder.userProfileImage[aViewPosition]);
                        }
                        else
                        {
                            solmeraImageUtils.displayGlideCircularThumbnail(mContext, lFilePath, 40, 40, aHolder.userProfileImage[aViewPosition]);
                        }
                    }
                    else
                    {
                        Logger.d(TAG, "defualt for username " + aContact.getiDisplayName());
                        aHolder.userProfileImage[aViewPosition].setImageResource(R.drawable.default_profile_pic);
                    }
                }
            }
        }
        else
        {
            Logger.w(TAG, "imageID is null for display name " + aContact.getiDisplayName());
            aHolder.userProfileImage[aViewPosition].setImageResource(R.drawable.default_profile_pic);
        }

        Logger.d(TAG, "assignContactInfo()--");
    }

    public void refreshSuggestedUsers(SuggestedFriendsViewHolder aSuggestedViewHolder)
    {
        Logger.d(TAG, "refreshSuggestedUsers()++");
        if(aSuggestedViewHolder == null)
        {
            Logger.d(TAG, "refreshSuggestedUsers: aSuggestedViewHolder is null. Return");
            Logger.d(TAG, "refreshSuggestedUsers()--");
            return;
        }

        Logger.d(TAG, "refreshSuggestedUsers: assigning images to user");

        // Always binds exactly four slots, reading entries 0 to 3. A list with fewer than four
        // entries throws IndexOutOfBoundsException.
        for (int lUserPosition = 0; lUserPosition < 4; lUserPosition++)
        {
            assignSuggestedContactInfo(iSuggestedFriendsContacts.get(lUserPosition), aSuggestedViewHolder, 0, lUserPosition);
        }
    }

    /**
     * Change the visibility of the selector at the top right of the image view
     * @param aHolder
     * @param position
     * @param shouldShow
     */
    private void changeSuggestedSelectorVisibilty(SuggestedFriendsViewHolder aHolder, int position, boolean shouldShow)
    {
        Logger.d(TAG, "changeSelectorVisibilty()++");
        // -1 means no slot. Positions other than 0 to 3 fall through the switch and change
        // nothing.
        if(position == -1 || aHolder == null)
        {
            return;
        }
        int lVisibility;
        if(shouldShow)
        {
            lVisibility = View.VISIBLE;
        }
        else
        {
            // INVISIBLE rather than GONE keeps the selector's space, so the slot layout doesn't
            // shift when the selection changes.
            lVisibility = View.INVISIBLE;
        }
        switch (position)
        {
            case 0:
                aHolder.iUserSelectButton1.setVisibility(lVisibility);
                break;
            case 1:
                aHolder.iUserSelectButton2.setVisibility(lVisibility);
                break;
            case 2:
                aHolder.iUserSelectButton3.setVisibility(lVisibility);
                break;
            case 3:
                aHolder.iUserSelectButton4.setVisibility(lVisibility);
                break;
        }
        Logger.d(TAG, "changeSelectorVisibilty()--");
    }

    /**
     * Starts the download of the user's profile image and notifies the listener when done
     * @param aID
     * @param aUserID
     */
    private void downloadImage(String aID, String aUserID)
    {
        Logger.d(TAG, "downloadImage()++");

        if(aID == null || aUserID == null)
        {
            //Invalid parameter

            return;
        }

        if(iPicpalEngine != null)
        {
            // The listener is called whether or not error is set, and always with null as its
            // first argument. It cannot rely on the download having succeeded.
            iPicpalEngine.getProfileImagePath(aUserID, aID, new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener()
            {
                @Override
                public void onProfileImageDownloadComplete(
                        String error, String userID, String savedLocation)
                {
                    if (iListener != null)
                    {
                        iListener.OnUserProfileDownloadComplete(null, userID);
                    }
                }
            });
        }

        Logger.d(TAG, "downloadImage()--");
    }

    /**
     * Sets the pending request cover of the first preview and its text
     * when the previewed picpal is owned by another user.
     *
     * @param aHolder
     * @param aUserID
     */
    private void checkAndDisplayPendingInvitation(ViewHolder aHolder, String aUserID)
    {
        Logger.d(TAG, "checkAndDisplayPendingInvitation()++");
        // An empty user ID is treated like a missing one.
        if(aHolder == null || aUserID == null || aUserID.isEmpty())
        {
            Logger.e(TAG, "aHolder is null. Return");
            Logger.d(TAG, "checkAndDisplayPendingInvitation()--");
            return;
        }

        // Only the first preview, index 0, gets a pending cover.
        RelativeLayout lUserInfo = aHolder.iPreviewContainer[0];
        if(lUserInfo == null)
        {
            Logger.e(TAG, "checkAndDisplayPendingInvitation: lUserInfo is null for position: " + 0);
            return;
        }

        if(aHolder.iPendingCoverRoot[0] == null && aHolder.iPendingCoverRoot[0].getVisibility() != View.VISIBLE)
        {
            return;
        }

        try
        {
            PreviewImageDetails lUserPreviewDetail = (PreviewImageDetails) aHolder.iPreviewContainer[0].getTag(aHolder.iPreviewContainer[0].getId());
            if(lUserPreviewDetail == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lUserPreviewDetail is null. Continue");
                return;
            }
            if(aHolder.iPendingCoverRoot[0] == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lPendingCover is null. Continue");
                return;
            }
            String lUserID = lUserPreviewDetail.iUserID;
            ViewDetails lPicpalViewDetail = lUserPreviewDetail.iViewDetails;
            Logger.d(TAG, "checkAndDisplayPendingInvitation: lUserID: " + lUserID + " lPicpalViewDetail: " + lPicpalViewDetail);
            // No cover is set for the profile user's own previews, or when the preview has no user
            // or picpal details.
            if(lUserID == null || lPicpalViewDetail == null || lUserID.equals(iPicpalEngine.getProfileUser().getmUserID()))
            {
                return;
            }

            solmeraPicpal lPicpal = lPicpalViewDetail.iSolmeraPicpal;
            if(lPicpal == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lPicpal is null. Return");
                return;
            }
            String lOwnerString = lPicpal.getiOwner();
            Logger.d(TAG, "checkAndDisplayPendingInvitation: lOwnerString: " + lOwnerString);
            String lOwnerID = solmeraHuddleUtils.getOwnerIDFromString(lOwnerString);
            Logger.d(TAG, "checkAndDisplayPendingInvitation: getting contact for userID: " + lUserID);
            if(lOwnerID == null)
            {
                Logger.e(TAG, "checkAndDisplayPendingInvitation: lOwnerID is null. Continue");
                return;
            }
            // The cover only applies when the previewed user is the picpal's owner, as parsed from
            // the owner string.
            if(!lUserID.equals(lOwnerID))
            {
                Logger.w(TAG, "checkAndDisplayPendingInvitation: lUserID does not match with owner ID. Continue");
                return;
            }
            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lUserID);
            // The cover stays wanted unless a known contact has status "both". An unknown contact
            // keeps it.
            boolean lShouldShowCover = true;
            if(lContact == null)
            {
                Logger.d(TAG, "checkAndDisplayPendingInvitation: lContact is null. Showing cover");
            }
            else
            {
                String lStatus = lContact.getUserStatus();
                if(!lStatus.equals("both"))
                {
                    Logger.d(TAG, "checkAndDisplayPendingInvitation: status is not both. Hiding");
                }
                else
                {
                    lShouldShowCover = false;
                }
            }

            Logger.d(TAG, "checkAndDisplayPendingInvitation: lShouldShowCover: " + lShouldShowCover + " for position: " + 0);
            int lVisibilty = (lShouldShowCover?View.VISIBLE:View.VISIBLE);
            aHolder.iPendingCoverRoot[0].setVisibility(lVisibilty);

            if(aHolder.iPreviewImages[0] != null)
            {
                Logger.d(TAG, "checkAndDisplayPendingInvitation: visibility of preview image is :" + aHolder.iPreviewImages[0].getVisibility());
            }
            if(aHolder.iPreviewContainer[0] != null)
            {
                Logger.d(TAG, "checkAndDisplayPendingInvitation: visibility of preview container is :" + aHolder.iPreviewContainer[0].getVisibility());
            }

            if (aHolder.iBlurredImageText[0] != null)
            {
                String lContactName = lContact.getiDisplayName();

                // The contact name is set in bold white and placed between the two cover texts.
                SpannableString lSpannableName = new SpannableString(lContactName);
                lSpannableName.setSpan(new StyleSpan(Typeface.BOLD), 0, lContactName.length(), 0);
                lSpannableName.setSpan(new TypefaceSpan("sans-serif-thin"), lContactName.length(), lSpannableName.length(), 0);
                lSpannableName.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableName.length(), 0);

                // The trailing and leading spaces keep the name apart from the surrounding texts.
                SpannableString lSpannableUserDescriptionOne = new SpannableString(mContext.getResources().getString(R.string.suggested_picpal_cover_text_one) + " ");
                SpannableString lSpannableUserDescriptionTwo = new SpannableString(" " + mContext.getResources().getString(R.string.suggested_picpal_cover_text_two));

                // TextUtils.concat keeps the spans of each part in the joined text.
                aHolder.iBlurredImageText[0].setText(TextUtils.concat(lSpannableUserDescriptionOne, lSpannableName, lSpannableUserDescriptionTwo));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Logger.d(TAG, "checkAndDisplayPendingInvitation()--");
    }

    /**
     * Pads the contact list with dummy contacts so that the last page is filled
     *
     */
    private void addExtraDummyData(List<solmeraFacebookContact> aContact, int aMaxSize)
    {
        Logger.d(TAG, "addExtraDummyData()++");
        if(aContact == null)
        {
            Logger.d(TAG, "addExtraDummyData()--");
            return;
        }
        int lContactSize = aContact.size();
        Logger.d(TAG, "addExtraDummyData: lContactSize: " + lContactSize);
        // aMaxSize must not be zero, or the modulo throws ArithmeticException. With aMaxSize 4, 6
        // contacts get 4 - 2 = 2 dummies, making 8. 8 contacts get 4 - 4 = 0.
        int lListSizeToFill = aMaxSize - (lContactSize%aMaxSize == 0?4:lContactSize%aMaxSize);
        Logger.d(TAG, "addExtraDummyData: lListSizeToFill: " + lListSizeToFill);

        for (int i = 0; i < lListSizeToFill; i++)
        {
            // Each dummy has only its user ID set to "dummy", which assignSuggestedContactInfo
            // hides.
            solmeraFacebookContact lDummyContact = new solmeraFacebookContact();
            lDummyContact.setUserID("dummy");
            aContact.add(lDummyContact);
        }

        Logger.d(TAG, "addExtraDummyData()--");
    }

    /**
     * Stores in the preferences that the suggested friends layout is closed
     * Also hides the view
     * @param aHolder
     */
    public void markAndCloseSuggestedFriends(ContactViewHolder aHolder)
    {
        Logger.d(TAG, "markAndCloseSuggestedFriends()++");
        if(aHolder != null && aHolder.iSuggestedViewHolder != null)
        {
            Logger.d(TAG, "Hiding suggested friends card");
            // The flag is written to the "UserProfile" preferences, so the card stays closed after
            // the adapter is rebuilt.
            solmeraSharedPreference lPreference = new solmeraSharedPreference(mContext, "UserProfile");
            lPreference.setShouldShowSuggestedFriends(false);
            aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);
            Logger.d(TAG, "markAndCloseSuggestedFriends()--");
            return;
        }
        else
        {
            Logger.d(TAG, "Either holder or isuggestedViewHolder is null. Return");
        }
        Logger.d(TAG, "markAndCloseSuggestedFriends()--");
    }

    /**
     * Shows the invitation card with its invite options, or hides the invitation layout
     * when the card may not be shown
     */
    private void checkAndShowInvitationCard(ContactViewHolder aHolder)
    {
        if (aHolder != null)
        {
            // When the card may not be shown, the data set is refreshed only if
            // setFriendsInvitationLayout returns true. Calling notifyDataSetChanged on every bind
            // would rebind the rows again.
            boolean lShouldShowCard = solmeraHuddleUtils.canShowInvitationCard(mContext);
            Logger.d(TAG, "lShouldShowCard: " + lShouldShowCard);
            if (!lShouldShowCard)
            {
                Logger.d(TAG, "canshowInvitationCard is false. Hiding");
                if (setFriendsInvitationLayout(false)) {
                    notifyDataSetChanged();
                }
            }
            else
            {
                Logger.w(TAG, "Both iPending and None friends list count is 0. Nothing to show");
                if(solmeraConfig.getInstance().canShowPendingPicpalOnCard())
                {
                    Logger.d(TAG, "Showing Pending picpal layout");
                    showPendingPicpals(aHolder);
                }
                else
                {
                    Logger.d(TAG, "Hiding Pending picpal layout");
                }

                // Only the invite buttons area is shown. The text, body, divider and
                // suggested-friends card are hidden.
                aHolder.iInviteFriendLayout.setVisibility(View.VISIBLE);
                aHolder.iInviteFriendsTextLayout.setVisibility(View.GONE);
                aHolder.iInviteFriendBodyContainer.setVisibility(View.GONE);
                aHolder.iInviteTextDivider.setVisibility(View.GONE);
                aHolder.iSuggestedViewHolder.iSuggestedFriendsRoot.setVisibility(View.GONE);

                SpannableStringBuilder lFacebookSpannableString = getInviteTextsStyle(R.string.invite_on_facebook);
                SpannableStringBuilder lWhatsappSpannableString = getInviteTextsStyle(R.string.invite_on_whatsapp);
                SpannableStringBuilder lSMSSpannableString = getInviteTextsStyle(R.string.invite_on_message);

                aHolder.iInviteFacebookTextview.setText(lFacebookSpannableString);
                aHolder.iInviteWhatsappTextview.setText(lWhatsappSpannableString);
                aHolder.iInviteMessageTextview.setText(lSMSSpannableString);
                // The message button is always shown and clickable. The WhatsApp button is shown
                // only when WhatsApp is installed.
                if (solmeraGenericUtils.isWhatsAppInstalled(mContext))
                {
                    Logger.d(TAG, "Whatsapp installed. Hiding message");
                    aHolder.iInviteWhatsappButton.setVisibility(View.VISIBLE);
                    aHolder.iInviteWhatsappButton.setOnClickListener(iParentClickListener);
                    aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
                    aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
                }
                else
                {
                    Logger.d(TAG, "Whatsapp not installed. Hiding whatsapp");
                    aHolder.iInviteWhatsappButton.setVisibility(View.GONE);
                    aHolder.iInviteMessageButton.setVisibility(View.VISIBLE);
                    aHolder.iInviteMessageButton.setOnClickListener(iParentClickListener);
                }

                // The Facebook invite button is hidden in both cases.
                aHolder.iInviteFacebookButton.setVisibility(View.GONE);

                // The listener receives the invite layout view that was just made visible.
                if(iCameraTipsListener != null)
                {
                    Logger.d(TAG, "iCameraTipsListener not null. Calling OnInviteFriendsShown");
                    iCameraTipsListener.OnInviteFriendsShown(aHolder.iInviteFriendLayout);
                }
            }
        }
    }

	
	/**
	 * This is a non-static inner class, so each holder keeps a reference to its adapter and can
	 * only be created through one. Its private fields are still reachable from the adapter,
	 * because Java lets an enclosing class access a nested class's private members.
	 */
	public class ViewHolder
	{
		RelativeLayout iRelativeLayout;
		public RelativeLayout iGalleryItemLayout;
		RelativeLayout iCompleteShareLayout;
		TextView iMemeberNames;
		TextView memberDetails;
		public FrameLayout iImageViewContainer;
		TextView collageStatus;
		ImageView sharePicpal;
		Button buttonDelete;
		TextView iTimeCreated;
		TextView collageTime;
		public TextView iLeavePicpal;
		public ImageView collageImage;
		public ImageView iUserCamera;
		
		public RelativeLayout iGalleryItemTopItem;
		ImageView iSocialShareIcon;
		public TextView iCameraPokeText;
		/**
		 * The array fields start as null and their lengths are not fixed here. Index them only
		 * after the adapter has filled them.
		 */
		public RelativeLayout[] iCameraLayout;
        public RelativeLayout[] iLiveCameraLayout;
		public RelativeLayout[] iMissedUserRoot;
		private LinearLayout[]  iPendingInvitationLayout;
        public RelativeLayout[] iPendingCoverRoot;
		public TextView[] iMissedUserText;
		public TextView[] iBlurredImageText;
		private ProgressBar				iPicpalUpdateProgress;
		public View[] iPreviewUpdateBorder;
		RelativeLayout[] iWaitingLayout;
		TextView[] iWaitingText;
		public RelativeLayout iPreviewLayout;
		RelativeLayout[] iPreviewContainer;
		TextView iCommentCount;
		TextView iLikeCount;
		ImageView iLikeButton;
		TextView iViewAllComment;
		ImageView iCommentButton;
		RelativeLayout iCollageOptionLayout;
		TextView iComment1Username;
		TextView iComment2Username;
		RelativeLayout iCommentContainer;
		ImageView iConvoCameraButton[];
		public String iCollageID;
		ImageView iCreaterImage;
		public ImageView[] iPreviewImages;
		LinearLayout iSharePicpalLayout;
		TextView iSharePicpalText;
		Button[] iPokeButtons;
		TextView[] iPokeStatuses;
		int iViewType;
        ImageView iHideButton;
        View iImageShareDivider;
		
	}
}
