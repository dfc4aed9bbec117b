package com.solmera.picpal.adapter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraModel.solmeraPicpal;

/**
 * The adapter is its own click listener and preview callback, so a single instance can be
 * registered for events from every row it builds.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback
{
	/**
	 * Like every nested class here, each instance holds a reference to the adapter that created
	 * it.
	 */
	public class CollageImageDetails {
		public String iUserID;
		public String iPicpalID;
		public boolean iIsPositionUpdated;
		public boolean iIsImageAlreadyShown;
        public ViewDetails iViewDetails;
	}

	public class ViewDetails
    {
        public String iPicpalID;
        public int iPosition;
        public solmeraPicpal iSolmeraPicpal;
    }

	public class PreviewImageDetails {
		public String iUserID;
		public String iPicpalID;
		public boolean iIsPositionUpdated;
		public boolean iIsImageAlreadyShown;
		public boolean iBluredPreviousImage;
		public boolean iShouldBlurImage;
		public boolean iIsMine;
		public boolean iIsFileExists;
		public boolean iIsOfCreatorImageView;
		public boolean iIsWaitForPreviewShown;
		public ViewDetails iViewDetails;
		/**
		 * This is stored apart from iViewDetails.iPosition, and writing one does not change the
		 * other.
		 */
		public int iPosition;
	}

	public interface OnCameraPreviewListener {
		public void OnPreviewComplete(String aImagePath, ResizableCameraPreview aCameraPreview);
		public void onPreviewFrameAvailable(byte[] aData);
	}
	
	public interface OnTipsListener {
		public void OnInviteFriendsShown(View aTipsLayout);
		public void OnCameraTipsAvailable(View aTipsLayout);
		public void OnConvoImageAvailable(View aTipsLayout);
	}
	
	public interface OnPicpalUpdateListener {
		public void OnPicpalUpdated(String aUserId,String aPicpalId);
	}
	
	public interface OnPicpalDownloadListener {
		/**
		 * The picture URL comes before the picpal ID here, while OnPicpalUpdated takes the picpal
		 * ID as its second argument.
		 */
		public void OnPicpalDownloadComplete(String aUserId,String aCompleteProfilePicURL ,String aPicpalID);
		public void OnUserProfileDownloadComplete(String aUserId,String aCompleteProfilePicURL);
	}

	public interface OnCompletionListener {
		public void OnComplete();
	}

	public interface OnGalleryActionListener {
		public void OnAllPicpalsDeleted();
		public void OnCameraEmbeddedCardVisible(View aTipsLayout, boolean aIsFromViewPager);
		public void OnFirstPicpalAdded();
		public void onMoveToTopCalled();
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

    public class StartPicpalViewHolder {
        RelativeLayout iRootView;
        RelativeLayout iUserImageContainer;
        public RelativeLayout iUserImageOne;
        ImageView iUserImageTwo;
        public ImageView iStartCardCameraButton;
        public ImageView iStartCardHideButton;
    }
}
