package com.solmera.picpal.fragment;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.customview.solmeraTextView;
import com.solmera.picpal.solmeraEngine.HuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.solmeraUtils.solmeraToolTipsUtils;
import com.solmera.picpal.receiver.CollageDownloadReceiver;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gallery screen: holds the gallery's state, views, listeners and timers.
 */
public class GalleryActivityFragment extends GroupieBaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnTouchListener
		,CollageDownloadReceiver.Receiver, GalleryImageAdapter.OnPicpalDownloadListener,GalleryImageAdapter.OnTipsListener, GalleryImageAdapter.OnGalleryActionListener
		, AbsListView.OnScrollListener,AbsListView.RecyclerListener,GalleryImageAdapter.OnCameraPreviewListener{

	private static String TAG = "GalleryActivityFragment";

    private static String SHOULD_SHOW_INVITATION = "IsShowingInvitationLayout";
	/**
	 * This key is public and not final, so any class can read it or reassign it at run time.
	 */
	public static String LAST_TIME_INVITATION_SHOWN = "LastTimeInvitationShown";
    private static String IS_GALLERY_CAMERA_TIPS_SHOWN = "IsGalleryCameraTipsShown";
    private static String IS_CONVO_CAMERA_TIPS_SHOWN = "IsGalleryCameraTipsShown";
	
	solmeraTextView iCount;
    private solmeraDialogUtils iSolmeraDialogUtil;

	private CollageDownloadReceiver mCollageDownloadReceiver ;
	private ListView mGalleryView;
	private TextView mEmptyTextView;

	ImageView share;

    public solmeraPicpalEngine iPicpalEngine;
	int mPosition;
	private SharedPreferences mProfile;
	private SharedPreferences iConfig;
	private File mTempFile;
	File createDir;
	private String destinationFilename;
	private boolean isTouched = false;

    RelativeLayout iStartPicpalButtonContainer;
	
	String mClickedImagePath;
	int mClickedImagePosition;
	public int lPostImageID;
	private String mClickedCollageID;
	
	private boolean iShouldUpdateContactsCard = false;
	private Rect iScreenRect = null;

    //***************** Code to show Tool Tips on first time app launch
    private boolean iIsFragmentStarted = false;
    private ToolTipRelativeLayout iToolTipsRelativeLayout;
    private solmeraToolTipsUtils iSolmeraToolTipsUtils;
    private ToolTipView iToolTipsView;
    private solmeraTipsTimer iSolmeraTipsTimer;
    private ArrayList<solmeraTipsInfo> iToolsTipsViewList;
    //**************** End of Tool Tips Code

    //**************** Invitation API related Code
    private LinearLayout iInviteFriendsLayout;
    private TextView iInviteMessageTextView;
    //**************** End Invitation API related Code
    ProgressBar iShareUpdateProgress;
	private int iFrameCount = 0;
	private boolean iHasSmoothScrollStarted = false;
    /**
     * Holds the fragment itself so that anonymous or inner listener classes can reach it, because
     * inside those classes this refers to the listener and not to the fragment.
     */
    GalleryActivityFragment myThis = this;

    private solmeraTimer iSolmeraTimer;
	private boolean iShouldStartCameraActivity = false;
	private ImageView iMenuFriendsAlert;

    private boolean iIsGalleryStarted = false;
    private boolean iIsScrolling = false;
    private int iListviewHeight = 0;
    private ProgressDialog iProgress;
    ImageView mGalleryCollageShare;
    Button mShareFacebook;
    Button mShareInstagram;
    Button mShareCancel;
    Button mShareInGallery;
    Button mCollageDelete;
    RelativeLayout mCollageShareLayout;
    View mCollageShareView;
    private int mImagePosition;
    public solmeraFacebookUtils iGalleryFacebookUtils;
    private int mCollageShareMaxHeight;
    /**
     * These two request codes must stay distinct so that a returned result can be matched to the
     * share that started it: 400 for the general share and 401 for the Instagram share.
     */
    private final static int SHARE_REQUEST_CODE = 400;
    private final static int SHARE_INSTAGRAM_REQUEST_CODE = 401;
    public ImageView mReminderBell;
    public ImageView mHamburger;
    public ImageView mTipsButton;
    public ImageView iPromotionIcon;
    RelativeLayout iAnimationLayout;
	private View iConvoImage;
	RelativeLayout iActionbar;
	RelativeLayout iRootView;
	View iGalleryCover;
	public SwipeRefreshLayout iSwipeRefershLayout;
	  //Linear Layout
	LinearLayout iOnEmptyLayoutWithContactsLayout;
	
	//Text Views
	private TextView iOnEmptyGalleryBody;
	private TextView iEmptyGalleryUserName;
	private TextView iOnEmptyGalleryUserName;

	  View mRelativeLayout;
	  int mCurrentID;
	  private View iPendingCameraImage;
	  
	  private solmeraTimer iTipsViewTimer;
      LinearLayout linearLayoutParent;
	  int mReceivedTime;
	  String ireceivedTime;
      int iInitialActionbarMargin = 0; 
      private boolean iIsShowingShareUpdateProgress = false;
	  RelativeLayout iRelativeLayout;
	  Animator iCurrentAnimator;
	  
	  /**
	   * These lists are public, so code outside this fragment can replace them or change their
	   * contents.
	   */
	  public ArrayList<solmeraPicpal> mCollageImagesList;
	  public List<solmeraPicpal> iCompletedPicpalsList;
	  public List<solmeraPicpal> iPendingPicpalsList;
      public ArrayList<String> iSharedImagesList;
	  private GalleryImageAdapter mAdapter;
	  String mClickedCollageNewID;
	  float iActionbarBottomCoOrdinate = 0.0F;
	  boolean iIsLikeOrCommentUpdateInProgress = false;

	  public SocketConnectionService iService;
	  
	  private boolean iIsCommentButtonClicked = false;
	  public ImageView iStartButton;
	  
	public HuddleEngine iHuddleEngine;
    /**
     * A put with a key that is already present replaces the earlier picpal, so each key maps to at
     * most one entry.
     */
    public HashMap<String, solmeraPicpal> iPicpalHashMap;

    // Like related code
    ImageView iLikeButton;
    
    // Collage like related code
    ImageView iCreaterImage;

    RelativeLayout iActionbarLayout;


}
