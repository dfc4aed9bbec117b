package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.io.File;
import java.util.ArrayList;

public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener,
		ResizableCameraPreview.onPreviewActionCallback {
	
	private static String TAG = "GalleryImageAdapter";
	
	public solmeraPicpalEngine iPicpalEngine;
	private Context mContext;
	private ArrayList<solmeraFacebookContact> iSuggestedFriendsContacts;
	private ArrayList<solmeraFacebookContact> iPendingContacts;
	/**
	 * Receives every button click of an item, so clicks are handled outside the adapter.
	 */
	private View.OnClickListener iParentClickListener;
	
	/**
	 * Tagged on each clickable view of a gallery item, so the shared click listener can tell which
	 * picpal and position was touched.
	 */
	public class ViewDetails {
		public solmeraPicpal iSolmeraPicpal;
		public int iPosition;
		public String iPicpalID;
	}
	
	/**
	 * Read back from the collage ImageView to find which picpal file to release from the cache.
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
	
	/**
	 * Plain tag of each preview ImageView. Its picpal and user IDs locate that participant's media
	 * file.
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
}
