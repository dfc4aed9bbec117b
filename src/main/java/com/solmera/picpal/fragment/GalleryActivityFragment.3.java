package com.solmera.picpal.fragment;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.HuddleEngineCallbacks;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gallery list screen. It must be hosted by HomeScreenActivity, because onActivityCreated casts
 * the activity and takes the activity's lists and map by reference. Changes made here are
 * therefore seen by the activity, and the reverse.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnTouchListener, CollageDownloadReceiver.Receiver,
        GalleryImageAdapter.OnPicpalDownloadListener, GalleryImageAdapter.OnTipsListener,
        GalleryImageAdapter.OnGalleryActionListener, AbsListView.OnScrollListener,AbsListView.RecyclerListener,GalleryImageAdapter.OnCameraPreviewListener {

    private static String TAG = "GalleryActivityFragment";
    public ArrayList<solmeraPicpal> mCollageImagesList;
    public ImageView iStartButton;
    RelativeLayout iStartPicpalButtonContainer;
    public List<solmeraPicpal> iCompletedPicpalsList;
    public List<solmeraPicpal> iPendingPicpalsList;
    public ArrayList<String> iSharedImagesList;
    public SocketConnectionService iService;
    public HashMap<String, solmeraPicpal> iPicpalHashMap;
    public SwipeRefreshLayout iSwipeRefershLayout;
    public solmeraPicpalEngine iPicpalEngine;
    public HuddleEngine iHuddleEngine;
    public solmeraFacebookUtils iGalleryFacebookUtils;
    private SharedPreferences mProfile, iConfig;
    private TextView iEmptyGalleryUserName, iOnEmptyGalleryUserName;
    private LinearLayout iInviteFriendsLayout;
    private solmeraTimer iSolmeraTimer;
    private solmeraTipsTimer iSolmeraTipsTimer;
    private ToolTipRelativeLayout iToolTipsRelativeLayout;
    private ArrayList<solmeraTipsInfo> iToolsTipsViewList;
    private ListView mGalleryView;
    private int mImagePosition;
    private GalleryImageAdapter mAdapter;
    RelativeLayout iActionbar;
    ProgressBar iShareUpdateProgress;
    private Rect iScreenRect = null;
    private boolean iIsGalleryStarted = false;
    private int iListviewHeight = 0;
    int iInitialActionbarMargin = 0;
    private boolean iIsShowingShareUpdateProgress = false;

    LinearLayout iOnEmptyLayoutWithContactsLayout;
    Dialog UnPostConfirmationDialog = null;
    Dialog PostConfirmationDialog = null;
    Dialog SaveGalleryConfirmationDialog = null;
    Dialog iDeleteConfirmationDialog = null;
    Dialog ReplaceNameDialog = null;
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


}
