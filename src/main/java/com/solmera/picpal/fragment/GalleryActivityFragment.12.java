package com.solmera.picpal.fragment;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gallery list fragment. It reacts to scroll and recycler events and to adapter callbacks for
 * downloads, tips, actions and the camera preview.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener,
		GalleryImageAdapter.OnTipsListener,
		GalleryImageAdapter.OnGalleryActionListener, AbsListView.OnScrollListener,
		AbsListView.RecyclerListener, GalleryImageAdapter.OnCameraPreviewListener {
	private static String TAG = "GalleryActivityFragment";

	private ListView mGalleryView;

	private GalleryImageAdapter mAdapter;

	public solmeraPicpalEngine iPicpalEngine;

	/**
	 * Null until first needed; it then holds the screen bounds used for visibility checks and
	 * scroll offsets.
	 */
	private Rect iScreenRect = null;

	private View iConvoImage;

	private View iPendingCameraImage;

	ProgressBar iShareUpdateProgress;

	/**
	 * Set when a scroll to the start card is posted; here it is only logged.
	 */
	private boolean iHasSmoothScrollStarted = false;

	private boolean iIsScrolling = false;

	/**
	 * The fallback height for the scroll offset when the screen rect is not yet known.
	 */
	private int iListviewHeight = 0;

	/**
	 * While true, recycled views keep their bitmaps.
	 */
	private boolean iIsShowingShareUpdateProgress = false;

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
}
