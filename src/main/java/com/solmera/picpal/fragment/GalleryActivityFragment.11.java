package com.solmera.picpal.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.solmeraUtils.solmeraToolTipsUtils;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gallery screen fragment. It handles picpal deletion, the timed tooltip tips and the Facebook
 * contact checks. Engine and service callbacks can arrive off the main thread, so every UI change
 * here is posted to the main looper.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener ,
		GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener,AbsListView.OnScrollListener , AbsListView.RecyclerListener, GalleryImageAdapter.OnCameraPreviewListener
{

	private static String TAG="GalleryActivityFragment";
	
	private GalleryImageAdapter mAdapter;
	
	private SharedPreferences iConfig;

	private ToolTipView iToolTipsView;

	private ArrayList<solmeraTipsInfo> iToolsTipsViewList;

	private solmeraTimer iTipsViewTimer;
	
	private solmeraTipsTimer iSolmeraTipsTimer;

	private solmeraToolTipsUtils iSolmeraToolTipsUtils;
	
	private ToolTipRelativeLayout iToolTipsRelativeLayout;

	/**
	 * These may be null at first. deleteOrHidePicpal fills iService and iHuddleEngine from
	 * HomeScreenActivity when it needs them.
	 */
	public HuddleEngine iHuddleEngine;
	public SocketConnectionService iService;
	public solmeraPicpalEngine iPicpalEngine;


	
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
	

}
