package com.solmera.picpal.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAnimationCallback;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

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

	public boolean iShouldShowInvitation = true;
	
	private OnGalleryActionListener iGalleryActionListener;
	private OnTipsListener iCameraTipsListener;
	
	public OnPicpalDownloadListener iListener;
	
	private ResizableCameraPreview iPreview;
	
	//tracks the scrolling state of the list view.
	private boolean iIsScrolling = false;

	private static final String FRIEND_DUMMY = "dummy";
	private int mResourceID;
	private Activity iActivity;
	private Context mContext;
	private View.OnTouchListener iParentTouchListener;
	private View.OnClickListener iParentClickListener;
	private List<solmeraPicpal> mImageList;
	/**
	 * Stays zero unless invitations are shown and the friend lookup fills it.
	 */
	private int iPendingFriendsCount = 0;
	private ArrayList<solmeraFacebookContact> iPendingContacts;
	private int iNoneFriendsCount = 0;
	
	private OnCameraPreviewListener iPreviewListener = null;

	//Flag to choose whether to show picpal progress bar in gallery or not. It is shown by default.
    private boolean iShouldShowPicpalProgress = true;

    //animation callback to control the scaling of the big camera preview.
	private solmeraAnimationCallback.onAnimationCompleteListener iScaleAnimationListener = null;

    /**
     * The value is in seconds: 14 * 24 * 60 * 60 = 1,209,600.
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
	      
		public void OnPicpalDownloadComplete(String aMessage, String aPicpalPath, String aPicpalStatus);

		public void OnUserProfileDownloadComplete(String aMessage, String aAuthorImageUrl);
	   }
	
	private SharedPreferences iConfigPreference;
	
	public List<String> iSharedImagesList;
	
	public solmeraPicpalEngine iPicpalEngine;
	
	public HashMap<String, solmeraPicpal> iImageHashMap;
	
	private HashMap<String, solmeraPicpal> iInProgressPicpalHashMap;
	ArrayList<Bitmap> iBitmapsToBeRecycled;

	private OnPicpalUpdateListener iOnPicpalUpdateListener;
	
	/**
	 * Interface definition for callbacks to be invoked when a picpal is updated.
	 */
	public interface OnPicpalUpdateListener {
		public void OnPicpalUpdated(String status, String errcode);
	}
	
	public List<solmeraPicpal> iPendingPicpalsList;
	public List<solmeraPicpal> iCompletedPicpalsList;
	
	private ConcurrentHashMap<String, solmeraFacebookContact> iContactsHashmap;
	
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

}
