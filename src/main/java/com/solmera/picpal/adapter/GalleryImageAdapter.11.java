package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener,
		ResizableCameraPreview.onPreviewActionCallback {
	private static String TAG = GalleryImageAdapter.class.getSimpleName();
	private static String TAG1 = "GIAFilter : ";
	public solmeraPicpalEngine iPicpalEngine;
	/**
	 * Starts true and is cleared only by hideInvitation.
	 */
	public boolean iShouldShowInvitation = true;
	private OnTipsListener iCameraTipsListener;
	private List<solmeraPicpal> mImageList;
	private Context mContext;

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

	public interface OnTipsListener {
		void OnConvoImageAvailable(View view);

		void OnInviteFriendsShown(View view);

		void OnCameraTipsAvailable(View view);
	}

}
