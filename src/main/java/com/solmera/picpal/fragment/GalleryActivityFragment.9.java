package com.solmera.picpal.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmera.picpal.R;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import java.util.ArrayList;

public class GalleryActivityFragment extends GroupieBaseFragment
							implements AdapterView.OnItemClickListener, 
							View.OnClickListener, View.OnTouchListener, 
							CollageDownloadReceiver.Receiver,  
							GalleryImageAdapter.OnPicpalDownloadListener, 
							GalleryImageAdapter.OnTipsListener,
							GalleryImageAdapter.OnGalleryActionListener,
							AbsListView.OnScrollListener,
							AbsListView.RecyclerListener,
							GalleryImageAdapter.OnCameraPreviewListener {
	
	private static String TAG = "GalleryActivityFragment";
	private SharedPreferences iConfig;
	private ProgressDialog iProgress;
	private solmeraTipsTimer iSolmeraTipsTimer;
	private GalleryImageAdapter mAdapter;
	private ToolTipRelativeLayout iToolTipsRelativeLayout;
	private ArrayList<solmeraTipsInfo> iToolsTipsViewList;	
	private View iConvoImage;
	private boolean iHasSmoothScrollStarted = false;
	private boolean iShouldStartCameraActivity = false;
	private int iFrameCount = 0;
	private boolean iIsScrolling = false;
	LinearLayout iOnEmptyLayoutWithContactsLayout;

	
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

	Dialog mIncompletePicpalDialog = null;
	Dialog mPicpalDeleteFailDialog = null;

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
}
