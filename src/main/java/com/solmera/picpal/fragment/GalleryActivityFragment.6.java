package com.solmera.picpal.fragment;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.activity.LoginActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.HuddleEngineCallbacks;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryActivityFragment extends GroupieBaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener,
		GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener,
		AbsListView.OnScrollListener, AbsListView.RecyclerListener,
		GalleryImageAdapter.OnCameraPreviewListener {
	RelativeLayout iAnimationLayout;
	private ToolTipRelativeLayout iToolTipsRelativeLayout;
	private SharedPreferences iConfig;
	private static String TAG = "GalleryActivityFragment";
	public HuddleEngine iHuddleEngine;
	public solmeraPicpalEngine iPicpalEngine;
	private ProgressDialog iProgress;
	private String destinationFilename;
	private solmeraTimer iSolmeraTimer;

	private boolean iIsFragmentStarted = false;
	private ArrayList<solmeraTipsInfo> iToolsTipsViewList;
	private solmeraTipsTimer iSolmeraTipsTimer;

	GalleryActivityFragment myThis = this;
	public HashMap<String, solmeraPicpal> iPicpalHashMap;
	private GalleryImageAdapter mAdapter;

	private boolean iIsGalleryStarted = false;

	Dialog UnPostConfirmationDialog = null;
	Dialog PostConfirmationDialog = null;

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

}
