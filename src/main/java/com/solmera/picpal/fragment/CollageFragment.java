/*
 * Shows the photo held by CameraActivity, lets the user place one draggable, multi-line text
 * overlay on it, and ends the screen by calling the activity's setResultAndFinish to send, time
 * out, or report an edit error, or by asking the activity to retake or edit. onResume takes the
 * activity's image bytes and showImage scales them off the main thread. A posted step then sets
 * iImageDrawableRect, iMarginDiff and iInitialEditTextPosition. The touch, keyboard and send code
 * all read these. sendCollage turns the text box geometry into coordinates for the image and packs
 * them as JSON into the result intent. A one-shot timer, then a ten-step countdown, closes the
 * screen when the activity's remaining time runs out, unless stopTimers has run first.
 */
package com.solmera.picpal.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine.IntentType;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraMediaUtils;
import com.solmera.picpal.solmeraUtils.solmeraTimer;
import com.solmera.picpal.solmeraUtils.solmeraTipsTimer;
import com.solmera.picpal.solmeraUtils.solmeraToolTipsUtils;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageFragment extends Fragment implements
	View.OnClickListener, View.OnTouchListener,
	TextWatcher, View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Log tag passed to every Logger call in this class.
	 */
	private static String TAG = "CollageFragment";

	/**
	 * Encoded image bytes, copied from the activity's iSelfieByteData on every onResume, so an
	 * image returned by the editor is shown on the next resume; showImage and compressImage decode
	 * it.
	 */
	public byte[] mImageData;
	private ImageView mUserImage;
	private ImageView iAlphabet;
	private Button iSendEditedCollage;
	ImageView iSendArrowButton;
	private Button iSendEditedCollage2;
	ImageView iSendArrowButton2;
	private EditText iEdittext;
	private RelativeLayout _root;
	private RelativeLayout iTopOptionStrip;
	/**
	 * Top margin that puts the text box at the top edge of the shown image, 10 px inside it; set
	 * in showImage and reapplied by changeEditTextViewPosition whenever the keyboard opens or the
	 * text is toggled on.
	 */
	private int iInitialEditTextPosition;
	/**
	 * Copied from the activity in onCreate. IntentFriendInvitation skips tips and timers and
	 * changes file paths; null or IntentSocketInvited shows the text send buttons instead of the
	 * arrows.
	 */
	public IndividualHuddleEngine.IntentType mHuddeIntentType;
	/**
	 * Original image size reported by the async scaler; sendCollage scales text geometry by it
	 * when the sent file's resolution comes back as zero.
	 */
	private Point iOriginalSize;
	private ImageView mCancel;
	private RelativeLayout mWaitingLayout;
	/**
	 * Gap between the text box's laid-out top and its layout topMargin, measured once in
	 * showImage; subtracting it turns a wanted on-screen top into the margin that produces it.
	 */
	private int iMarginDiff;
	private TextView mWaitingMessage;
	/**
	 * Tracks whether ShowKeyBoard or HideKeyBoard ran last; ToggleEditTexts reads it to decide
	 * which one to call.
	 */
	private boolean iIsKeyboardShown;
	private RelativeLayout iRetakeStrip1;
	private RelativeLayout.LayoutParams iEditTextLayoutParams;
	private RelativeLayout iRetakeStrip2;
	private SharedPreferences iConfigPrefs;
	private int iSnoozeTime;
	WindowManager iWindowManager;
	/**
	 * Size in dp of the shown image area, with its origin at 0,0; sendCollage divides by its width
	 * and height to rescale text geometry to image pixels.
	 */
	private Rect iImageViewRect;
	private String iRemainingTime;
	private ImageView iEditButton;
	/**
	 * Text box Y at ACTION_DOWN and ACTION_UP; their difference tells a tap from a drag.
	 */
	private float iFinalYPosition;
	private float iInitialYPosition;
	/**
	 * Pixel rectangle of the shown image, assumed centred vertically on the screen and inset 10 px
	 * at top and bottom; it bounds text dragging and is the origin for the text coordinates that
	 * are sent.
	 */
	private Rect iImageDrawableRect;
	/**
	 * Display size in pixels; it is the scaling target in showImage and the height used to centre
	 * the image rectangle.
	 */
	private int iScreenWidth;
	private int iScreenHeight;
	private int iCurrentKeyboardHeight;
	private int iKeyboardHeight;
	private String iPicpalID;
	View mMainView;
	/**
	 * Member IDs copied from the activity for every intent type except friend invitation.
	 */
	public ArrayList<String> iHuddleMembersIDList; 
	private solmeraPicpalEngine iPicpalEngine;
	/**
	 * Keeps the countdown blink animation from restarting on each tick.
	 */
	private boolean iIsBlinkAnimationStarted = false;
	/**
	 * True between ACTION_MOVE and ACTION_UP on the text box, so keyBoardHeightChanged does not
	 * hide an empty text box while it is being dragged.
	 */
	private boolean iIsEditTextMoving = false;
	/**
	 * Reference to this fragment, used inside anonymous runnables and the click handler to read
	 * iPicpalID and the class name for analytics events.
	 */
	CollageFragment myThis = this;
	/**
	 * Text just before the latest edit, captured in beforeTextChanged; afterTextChanged restores
	 * it when an edit pushes the text past three lines.
	 */
	private String iPreviousText = null;

	private solmeraToolTipsUtils iSolmeraToolTip;
	/**
	 * One-shot timer built in onResume; when it fires it starts the ten-step countdown.
	 */
	private solmeraTimer iTextEnterTimer;
	/**
	 * Periodic timer that drives the countdown shown in mWaitingMessage.
	 */
	private solmeraTimer iTextCountdownPeriodicTimer;
	/**
	 * Set by stopTimers once the screen is being sent, edited or retaken, so onResume never
	 * schedules the timers again.
	 */
	private boolean iTimersStopped = false;

	/**
	 * Distance between the raw touch Y and the text box top margin at ACTION_DOWN, so a drag moves
	 * the box by the finger's movement without a jump.
	 */
	private int iY0;
	/**
	 * Tips timer shared by the first-run tips in onActivityCreated and the swipe tooltip;
	 * showSwipeTooltip creates it if needed.
	 */
	private solmeraTipsTimer iSolmeraTipsTimer;

	// oncreate of fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myThis = this;
		// The host must be a CameraActivity; any other activity makes this cast throw
		// ClassCastException.
		mHuddeIntentType = ((CameraActivity) getActivity()).mIntentType;
		iPicpalEngine = solmeraPicpalEngine.getInstance(getActivity());
	}

	// on activity created
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d(TAG, "onActivityCreated is called");
		// Reads the display size once the activity exists; showImage reads it again after the
		// image is placed.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		iScreenWidth = size.x;
		iScreenHeight = size.y;
		iPicpalID = ((CameraActivity) getActivity()).iReceivedPicpalID;
		Logger.d(TAG, "Resolution of Display screen is width: " + iScreenWidth
				+ " and height: " + iScreenHeight);
		// Tips, member list and snooze period apply to every intent type except friend invitation.
		if (mHuddeIntentType != IntentType.IntentFriendInvitation) {
			Logger.d(TAG,
					"Intent type is not of Friend invitation. onActivityCreated()");
			iHuddleMembersIDList = ((CameraActivity) getActivity()).iPicpalMembersUsersIDsList;
			SharedPreferences lSharedPreference = getActivity()
					.getSharedPreferences("HuddleConfig", Context.MODE_PRIVATE);
			int lScreenShownCount = lSharedPreference.getInt(
					"ScreenShownCount", 0);
			boolean lIsFriendSelectTipShown = lSharedPreference.getBoolean(
					"IsFriendSelectTipsShown", false);
			boolean lIsSendImageTipsShown = lSharedPreference.getBoolean(
					"IsSendImageTipsShown", false);
			boolean lIsEditImageShown = lSharedPreference.getBoolean(
					"IsEditImageShown", false);
			boolean lIsAddTextShown = lSharedPreference.getBoolean(
					"IsAddTextShown", false);
			Logger.d(TAG, "lScreenShownCount: " + lScreenShownCount
					+ " lIsSendImageTipsShown: " + lIsSendImageTipsShown
					+ " lIsFriendSelectTipShown: " + lIsFriendSelectTipShown);
			solmeraTipsInfo lTipsInfo = null;
			// Picks at most one tip per visit from the shared counter and flags. Count 0, or an
			// invited or created visit whose tip flag is unset, shows the send tip and sets the
			// count to 1 whatever it was. Count 1 with the edit tip unshown shows the edit tip and
			// sets 2. Count 2 with the add-text tip unshown shows that tip and sets 3. Once all
			// flags are set no tip appears.
			if (lScreenShownCount == 0
					|| (mHuddeIntentType == IntentType.IntentSocketInvited && !lIsSendImageTipsShown)
					|| (mHuddeIntentType == IntentType.IntentCreated && !lIsFriendSelectTipShown)) {
				Logger.d(TAG, "Showing send tips");
				lTipsInfo = new solmeraTipsInfo(getActivity());
				lSharedPreference.edit().putInt("ScreenShownCount", 1).commit();
				// A null intent type points the tip at the text send button, matching the
				// visibility rule at the end of this method where null also shows the text
				// buttons.
				if (mHuddeIntentType == null || mHuddeIntentType == IntentType.IntentSocketInvited) {
					lTipsInfo.setViewToShow(iSendEditedCollage);
				} else {
					lTipsInfo.setViewToShow(iSendArrowButton);
				}
				if (mHuddeIntentType == IntentType.IntentSocketInvited) {
					lTipsInfo
							.setTitle(R.string.preview_send_button_invited_title);
					lTipsInfo
							.setBody(R.string.preview_send_button_invited_body_invited);
					lSharedPreference.edit().putBoolean("IsSendImageTipsShown",
							true).commit();
				} else if (mHuddeIntentType == IntentType.IntentCreated) {
					lTipsInfo
							.setTitle(R.string.preview_send_button_created_title);
					lTipsInfo
							.setBody(R.string.preview_send_button_invited_body_created);
					lSharedPreference.edit().putBoolean(
							"IsFriendSelectTipsShown", true).commit();
				}
			} else {
				if (lScreenShownCount == 1 && !lIsEditImageShown) {
					lTipsInfo = new solmeraTipsInfo(getActivity());
					lSharedPreference.edit().putInt("ScreenShownCount", 2)
							.commit();
					lSharedPreference.edit().putBoolean("IsEditImageShown",
							true).commit();
					lTipsInfo.setViewToShow(iEditButton);
					lTipsInfo.setTitle(R.string.preview_edit_photo_title);
					lTipsInfo.setBody(R.string.preview_edit_photo_body);
				} else {
					if (lScreenShownCount == 2 && !lIsAddTextShown) {
						lTipsInfo = new solmeraTipsInfo(getActivity());
						lSharedPreference.edit().putInt("ScreenShownCount", 3)
								.commit();
						lSharedPreference.edit().putBoolean("IsAddTextShown",
								true).commit();
						lTipsInfo.setViewToShow(iAlphabet);
						lTipsInfo.setTitle(R.string.preview_add_text_title);
						lTipsInfo.setBody(R.string.preview_add_text_body);
					}
				}
			}
			if (lTipsInfo != null) {
				// The tip is drawn inside the tooltip layout from the inflated view, so
				// onCreateView must already have run.
				iSolmeraTipsTimer = new solmeraTipsTimer(getActivity(),
						(ToolTipRelativeLayout) mMainView
								.findViewById(R.id.selfie_view_tooltipRelativeLayout)) {
					@Override
					public void onTipsShownCompleteForView(final ToolTipView aTipsView) {
						Logger.d(TAG, "onTipsShownCompleteForView()++");
						Logger.d(TAG,
								"aTipsView not null. Removing target view");
						// Posting to the main looper makes the tip view removal run on the UI
						// thread, whatever thread the timer calls back on.
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {
									@Override
									public void run() {

										if (aTipsView != null
												&& (ViewGroup) aTipsView
														.getParent() != null) {
											((ViewGroup) aTipsView.getParent())
													.removeView(aTipsView);
										}
									}
								});
						Logger.d(TAG, "onTipsShownCompleteForView()--");
					}
				};
				iSolmeraTipsTimer.showTipForView(lTipsInfo, 0, 5);
			}
			iConfigPrefs = getActivity().getSharedPreferences("HuddleConfig",
					Context.MODE_PRIVATE);
			Set<String> lSnoozeTimeList = iConfigPrefs.getStringSet(
					HuddleJSONInfo.KEY_ASYNC_ACCEPT_PERIOD,
					new HashSet<String>());
			Logger.d(TAG, "Snooze String set" + lSnoozeTimeList.toString());
			iSnoozeTime = 86400;

			// The set holds the server's last period alone (see the service's saveConfig). A
			// non-numeric entry makes parseInt throw NumberFormatException. An empty set leaves
			// the 86400 default.
			Object[] lStringArray = lSnoozeTimeList.toArray();
			if (lStringArray.length == 0) {
				iSnoozeTime = 86400; // Taking default value here.
			}
			// Each pass overwrites iSnoozeTime, so if the set held several entries the value kept
			// would be whichever the set's iterator yields last.
			for (int lCount = 0; lCount < lStringArray.length; lCount++) {
				iSnoozeTime = Integer.parseInt(lStringArray[lCount]
						.toString());
			}
			Logger.d(TAG, "Snooze String set value" + iSnoozeTime);
		}
		Logger.d(TAG, "this.mHuddeIntentType: " + this.mHuddeIntentType);
		// Exactly one pair of send controls is visible: the arrow images for created and other
		// typed intents, the text buttons for invited or null intents; onClick treats all four
		// alike.
		if (mHuddeIntentType != null
				&& mHuddeIntentType != IntentType.IntentSocketInvited) {
			iSendArrowButton.setVisibility(View.VISIBLE);
			iSendArrowButton2.setVisibility(View.VISIBLE);
			iSendEditedCollage2.setVisibility(View.GONE);
			iSendEditedCollage.setVisibility(View.GONE);
		} else {
			iSendArrowButton.setVisibility(View.GONE);
			iSendArrowButton2.setVisibility(View.GONE);
			iSendEditedCollage2.setVisibility(View.VISIBLE);
			iSendEditedCollage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(TAG, "onCreateView is called");
		// Inflated without attaching to the container because the fragment manager adds the
		// returned view itself.
		mMainView = inflater.inflate(R.layout.fragment_collage_view, container,
				false);
		mUserImage = (ImageView) mMainView.findViewById(R.id.user_image);
		iAlphabet = (ImageView) mMainView
				.findViewById(R.id.text_alphabet_imageview);
		iSendEditedCollage = (Button) mMainView
				.findViewById(R.id.send_edited_collage);
		iSendArrowButton = (ImageView) mMainView
				.findViewById(R.id.send_edited_collage_arrow);
		iSendEditedCollage2 = (Button) mMainView
				.findViewById(R.id.send_edited_collage2);
		iSendArrowButton2 = (ImageView) mMainView
				.findViewById(R.id.send_edited_collage2_arrow);
		iEdittext = (EditText) mMainView.findViewById(R.id.editText);
		_root = (RelativeLayout) mMainView.findViewById(R.id.root);
		mCancel = (ImageView) mMainView.findViewById(R.id.collage_cancel);
		mWaitingLayout = (RelativeLayout) mMainView
				.findViewById(R.id.waiting_layout);
		mWaitingMessage = (TextView) mMainView.findViewById(R.id.waiting_text);
		iRetakeStrip1 = (RelativeLayout) mMainView
				.findViewById(R.id.retake_strip);
		iRetakeStrip2 = (RelativeLayout) mMainView
				.findViewById(R.id.retake_strip_2);
		iTopOptionStrip = (RelativeLayout) mMainView
				.findViewById(R.id.collage_top_strip);
		iEditButton = (ImageView) mMainView.findViewById(R.id.image_edit);
		// Every clickable control routes to onClick, which picks the action by view id.
		mUserImage.setOnClickListener(this);
		iAlphabet.setOnClickListener(this);
		iSendEditedCollage.setOnClickListener(this);
		iSendArrowButton.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		iSendEditedCollage2.setOnClickListener(this);
		iSendArrowButton2.setOnClickListener(this);
		iEditButton.setOnClickListener(this);
		// The text box starts hidden; it becomes visible through the text toggle, a single tap, a
		// drag, the keyboard opening, or saved text restored in showImage.
		iEdittext.setVisibility(View.INVISIBLE);
		iEdittext.addTextChangedListener(this);
		iRetakeStrip2.setVisibility(View.GONE);
		iCurrentKeyboardHeight = 0;
		// Measures the keyboard on every layout pass through onGlobalLayout; the send path removes
		// this listener before hiding the keyboard.
		_root.getViewTreeObserver().addOnGlobalLayoutListener(this);
		RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) iEdittext.getLayoutParams();
		// The root has not been laid out yet, so its width and height are 0 and both margins start
		// at 0; showImage later sets the real top margin.
		lLayoutParams.leftMargin = _root.getWidth() / 2;
		lLayoutParams.topMargin = _root.getHeight() / 2;
		iEdittext.setLayoutParams(lLayoutParams);
		iEdittext.setOnFocusChangeListener(this);
		// Touches on the image feed the gesture detector, and touches on the text box drive
		// dragging, both in onTouch.
		mUserImage.setOnTouchListener(this);
		_root.invalidate();
		iEdittext.setOnTouchListener(this);
		iIsKeyboardShown = false;
		// Below API 16 full screen is requested through window flags.
		if (Build.VERSION.SDK_INT < 16) {
			getActivity().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Tooltip helper bound to the same tooltip layout that the tips timers use.
		iSolmeraToolTip = new solmeraToolTipsUtils(getActivity(),
				mMainView.findViewById(R.id.selfie_view_tooltipRelativeLayout));
		return mMainView;
	}

	/**
	 * Starts the final countdown. The periodic timer's callback lowers a local count from 10 and
	 * reports it, so the first report is 9 and the tenth is 0, which closes the screen and stops
	 * the timer.
	 */
	void onTextEnterPeriodComplete() {
		Logger.d(TAG, "onTextEnterPeriodComplete()++");
		final CollageFragment fragment = this;
		iTextCountdownPeriodicTimer = new solmeraTimer() {
			long iNoOfSecs = 10;

			@Override
			public void onTimerCallback() {
				Logger.d(
						TAG,
						"onTimerCallback of lTextCountdownPeriodicTimer called. iNoSecs if "
								+ iNoOfSecs);
				iNoOfSecs--;
				fragment.onTextCounddownTimerTicked(iNoOfSecs);
				if (iNoOfSecs == 0) {
					stop();
					
				}
			}
		};
		// The timer is scheduled with its arguments 0 and 1000 before start is called; its
		// callbacks call onTextCounddownTimerTicked, which posts all view work to the main looper.
		iTextCountdownPeriodicTimer.scheduleAtFixedRate(0, 1000);
		iTextCountdownPeriodicTimer.start();
		Logger.d(TAG, "onTextEnterPeriodComplete()--");
	}

	/**
	 * Runs on the timer's callback thread, so both branches post to the main looper. At 0 it logs
	 * the expiry to both analytics services and finishes the activity with
	 * CAMERA_TIME_OVER_ERRROR, the picpal id and the intent type. Any other second shows the
	 * remaining count and starts the blink once.
	 */
	void onTextCounddownTimerTicked(final long aSecond) {
		if (aSecond == 0) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mWaitingMessage
							.setText("Picpal collage closes in 0 sec");
						try {
							HashMap<String, String> lParams = solmeraFlurryUtils.getCommonParams();
							lParams.put("id",myThis.iPicpalID);
							solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal closed due to timer expiry",lParams);
							JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
							Logger.d(TAG, "lEventArray: " + lEventArray.toString());
							solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal closed due to timer expiry"),lEventArray);
							Intent lTimeOverIntent = new Intent();
							lTimeOverIntent .putExtra(CameraActivity.SELFIE_PICPAL_ID, ((CameraActivity) getActivity()).iReceivedPicpalID);
							lTimeOverIntent.putExtra(CameraActivity.INTENT_TYPE,((CameraActivity) getActivity()).mIntentType);
							((CameraActivity) getActivity()).setResultAndFinish(Constants.CAMERA_TIME_OVER_ERRROR,lTimeOverIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			});
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					startBlinkAnimation();
					mWaitingMessage.setText("Picpal collage closes in "
							+ aSecond + " sec");
				}
			});
		}
	}

	// on pause of fragment
	@Override
	public void onPause() {
		super.onPause();
		Logger.d(TAG, "On pause is called");
		// Only the one-shot timer is stopped here; onResume builds a new one from the activity's
		// remaining time unless stopTimers has run.
		if (mHuddeIntentType != IntentType.IntentFriendInvitation) {
			Logger.d(TAG, "Intent is not of Friend invitation. onPause");
			if (iTextEnterTimer != null) {
				iTextEnterTimer.stop();
			}
		}
	}

	// on destroy of fragment
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy is called");
		super.onDestroy();
		// Frees the bitmap, then walks the view tree to drop drawable callbacks and images before
		// hinting a garbage collection.
		cleanUpCollageFragment();
		unbindDrawables(mMainView.findViewById(R.id.preview_fragment_root_view));
		System.gc();
	}

	/**
	 * Recycles the shown bitmap and clears the image view. A second call, such as edit followed by
	 * destroy, finds no drawable and does nothing but hide the keyboard.
	 */
	private void cleanUpCollageFragment() {
		if (mUserImage != null) {
			// The image is always set through setImageBitmap, so the drawable read here is a
			// BitmapDrawable.
			BitmapDrawable imageDrawable = (BitmapDrawable) mUserImage
					.getDrawable();
			if (imageDrawable != null) {
				Bitmap imageBitmap = imageDrawable.getBitmap();
				if (imageBitmap != null && !imageBitmap.isRecycled()) {
					try {
						Logger.d(TAG, "Recycling bitmap");
						imageBitmap.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Clearing the drawable after recycling means the view never tries to draw the
			// recycled bitmap.
			mUserImage.setImageDrawable(null);
			HideKeyBoard();
		}
		System.gc();
	}

	// on resume of fragment
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "On resume is called");
		if (mHuddeIntentType != IntentType.IntentFriendInvitation) {
			// Scheduling happens only until stopTimers has run, so after sending, editing or
			// retaking, resume does not restart timing.
			if (!iTimersStopped) {
				// Remaining time is multiplied by 1000 below, so it is in seconds. Example: 100
				// leaves 70 and fires at 70000 ms; exactly 30 leaves 0 and fires at once. With 20
				// the countdown starts now and the one-shot timer is still scheduled for 20000 ms.
				long lRemainingTime = ((CameraActivity) getActivity()).iRemaningTime;
				if (lRemainingTime > 0) {
					Logger.d(TAG, "lRemainingTime: " + lRemainingTime);
					if (lRemainingTime < 30) {
						onTextEnterPeriodComplete();
					} else {
						lRemainingTime = lRemainingTime - 30;
						
					}
				} else {
					// With no remaining time the long default is used and is multiplied by 1000
					// like the other cases.
					lRemainingTime = 86400000L;
				}
				// When this one-shot timer fires it starts the ten-step countdown and stops
				// itself.
				iTextEnterTimer = new solmeraTimer() {
					@Override
					public void onTimerCallback() {
						Logger.d(TAG, "onTimerCallback");
						onTextEnterPeriodComplete();
						stop();
					}
				};
				Logger.d(TAG, "scheduling at once for lTextEnterPeriod "
						+ lRemainingTime);
				iTextEnterTimer.scheduleAtOnce(1 * 1000 * lRemainingTime);
				iTextEnterTimer.start();
				iTextEnterTimer.start();
			}
		}
		// Picks up the activity's current image bytes and shows them, including an image written
		// back by the editor.
		mImageData = ((CameraActivity) getActivity()).iSelfieByteData;
		showImage();
	}

	/**
	 * Decodes mImageData and re-encodes it as JPEG at quality 50. It returns null when there is no
	 * data, when decoding fails, or when compress returns false.
	 */
	private byte[] compressImage() {
		byte byteArray[] = null;
		if (mImageData == null) {
			Logger.e(TAG, "mImageData is null");
			byteArray = mImageData;
		} else {
			Bitmap decodedBitmap = BitmapFactory.decodeByteArray(mImageData, 0,
					mImageData.length);
			if (decodedBitmap == null) {
				Logger.e(TAG, "decoded image is null. Returning");
			} else {
				Logger.d(TAG,
						"Original image size is "
								+ decodedBitmap.getByteCount());
				ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
				boolean isImageCompressed = decodedBitmap.compress(
						Bitmap.CompressFormat.JPEG, 50,
						lByteArrayOutputStream);
				if (isImageCompressed == true) {
					Logger.e(TAG, "Image compressed and size is "
							+ lByteArrayOutputStream.size());
					byteArray = lByteArrayOutputStream.toByteArray();
				}
			}
		}
		return byteArray;
	}

	// show image on imageview.
	private void showImage() {
		Logger.d(TAG, "showImage is called");
		if (mImageData == null) {
			Logger.e(TAG, "mImageData is null. Return");
		} else {
			Logger.d(TAG, "mImageData size is " + mImageData.length);
			solmeraImageUtils.AsyncByteArrayScale lTask = Objects
					.requireNonNull(new solmeraImageUtils())
					.new AsyncByteArrayScale() {
				@Override
				public void onTargetBitmapAvailable(
						Bitmap aBitmap, Point aOriginalSize) {
					Logger.d(TAG,
							"onTargetBitmapAvailable called");
					Logger.d(TAG,
							"Original cropped rect is ");
					if (aBitmap == null) {
						Logger.e(TAG,
								"aBitmap is null. Return");
					} else {
						iOriginalSize = aOriginalSize;
						mUserImage.setImageBitmap(aBitmap);
						Logger.w(
								TAG,
								"Bitmap: width: "
										+ aBitmap.getWidth()
										+ " Height: "
										+ aBitmap.getHeight());
						mUserImage.post(new Runnable() {
							public void run() {
								// Text saved by saveEditedTextStatus before an edit or retake is
								// shown again over the new image.
								String lCollageText = ((CameraActivity) getActivity()).iCollageScreenText;
								if (lCollageText != null
										&& !lCollageText
												.isEmpty()) {
									iEdittext
											.setVisibility(View.VISIBLE);
									iEdittext
											.setText(lCollageText);

								}
								RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) iEdittext
										.getLayoutParams();
								int lTextMargin = 10;
								// The image is taken to be centred vertically on the screen.
								// Example: screen height 1920 and drawable height 1080 give lTop
								// 420 and lBottom 1500, so the rectangle spans 430 to 1490 after
								// the 10 px inset.
								int lTop = (iScreenHeight - mUserImage
										.getDrawable().getBounds()
										.height()) / 2;
								int lBottom = (iScreenHeight + mUserImage
										.getDrawable().getBounds()
										.height()) / 2;
								iImageDrawableRect = new Rect(
										mUserImage.getLeft(), // Left of imageview
										lTop + lTextMargin, // Top of imageview
										mUserImage.getRight(), // Right of imageview
										lBottom - lTextMargin); // Bottom of imageview
								Logger.w(TAG,
										"iImageDrawableRect: Top: "
												+ iImageDrawableRect.top
												+ " Left: "
												+ iImageDrawableRect.left
												+ " Right: "
												+ iImageDrawableRect.right
												+ " Bottom: "
												+ iImageDrawableRect.bottom);
								Display display = getActivity()
										.getWindowManager()
										.getDefaultDisplay();
								Point size = new Point();
								display.getSize(size);
								iScreenWidth = size.x;
								iScreenHeight = size.y;
								// iMarginDiff is the laid-out top minus the current margin.
								// Example: top 50 with margin 0 gives 50, so a margin of 430 - 50
								// = 380 puts the box at y 430.
								iEdittext.getLeft();
								int lPositionY = iEdittext.getTop();
								iInitialEditTextPosition = lPositionY;
								iMarginDiff = iInitialEditTextPosition
										- lLayoutParams.topMargin;
								lLayoutParams.topMargin = lTop
										+ lTextMargin - iMarginDiff;
								iInitialEditTextPosition = lTop
										+ lTextMargin - iMarginDiff;
								Logger.d(
										TAG,
										"iInitialEditTextPosition at show Image "
												+ iInitialEditTextPosition);
								iEdittext
										.setLayoutParams(lLayoutParams);
							}
						});
					}
				}
			};
			// The scaling target is the screen size read in onActivityCreated.
			lTask.init(mImageData, iScreenWidth, iScreenHeight, false);
			lTask.execute();
		}
	}

	/**
	 * Builds the text overlay description for both the full-size and the reduced image and returns
	 * it as the activity result. It needs iImageDrawableRect, which is only set once showImage's
	 * posted step has run.
	 */
	void sendCollage() {
		Logger.d(TAG,
				"Before DP of Imageview size: Left: " + iImageDrawableRect.left
				+ ". Top: " + iImageDrawableRect.top);
		int lLeft = solmeraGenericUtils.convertPixelsToDp(
				iImageDrawableRect.left, getActivity());
		int lTop = solmeraGenericUtils.convertPixelsToDp(
				iImageDrawableRect.top, getActivity());
		int lRight = solmeraGenericUtils.convertPixelsToDp(
				iImageDrawableRect.right, getActivity());
		int lBottom = solmeraGenericUtils.convertPixelsToDp(
				iImageDrawableRect.bottom, getActivity());
		Logger.w(TAG, "After DP of Imageview size: Left: " + lLeft
				+ ". Top: " + lTop);
		// The image area in dp, moved to the origin. Example: a rectangle from 0 to 1080 px wide
		// at density 3 gives a width of 360.
		iImageViewRect = new Rect(0, 0, lRight - lLeft, lBottom
				- lTop);
		Logger.d(TAG, "Left: " + lLeft + "lTop: " + lTop
				+ " lRight " + lRight + " lBottom " + lBottom);
		// Timers stop before the result is built, so the countdown cannot finish the activity
		// partway through a send.
		stopTimers();
		
		if (getActivity() != null) {
			int lEditTextWidth = 0;
			int lEditTextHeight = 0;
			int lEditTextX = 0;
			int lEditTextY = 0;
			int lPreviousEditTextWidth = 0;
			int lPreviousEditTextHeight = 0;
			int lPreviousEditTextX = 0;
			int lPreviousEditTextY = 0;
			float lEditTextSize = 0;
			String lEditTextBackgrounHex = null;
			String lEditTextColorHex = null;
			float lEditTextScaleX = 0;
			String lString = "";
			if (iEdittext.getText() != null) {
				lString = iEdittext.getText().toString();
				Logger.d(TAG,
						"Text string in Edittext box is : "
								+ lString);
				String lResultString = "";
				String lPrevSubString = "";
				int lNoOfLines = iEdittext.getLayout().getLineCount();
				// Rebuilds the text line by line as the layout wrapped it and inserts a newline
				// wherever a line ended by wrapping rather than by a typed newline. Example:
				// "hello world" wrapped after "hello " becomes "hello \nworld", so the receiver
				// reproduces the same breaks.
				for (int lCounts = 0; lCounts < lNoOfLines; lCounts++) {
					int lCharStart = iEdittext.getLayout()
							.getLineStart(lCounts);
					int lCharEnd = iEdittext.getLayout().getLineEnd(
							lCounts);
					Logger.d(TAG,
									"Text string in Edittext box is for line "
											+ lCounts
											+ " : "
											+ lString.substring(lCharStart,
													lCharEnd));
					if (lCounts != 0) {
						if ((lPrevSubString.length() - 1) >= 0) {
							// Insert a line break where the layout wrapped the text
							if (lPrevSubString.charAt(lPrevSubString.length() - 1) != '\n') {
								lResultString = lResultString + '\n';
							}
						}
					}
					lPrevSubString = lString.substring(lCharStart, lCharEnd);
					lResultString = lResultString + lPrevSubString;
				}
				lString = lResultString;

				// scale by density
				Logger.d(TAG,
						"iEdittext.getWidth(): "
								+ iEdittext.getWidth());
				// Size and position are converted to dp, then the position is made relative to the
				// image's top-left corner by subtracting lLeft and lTop.
				lEditTextWidth = solmeraGenericUtils
						.convertPixelsToDp(iEdittext.getWidth(),
								getActivity());
				lEditTextHeight = solmeraGenericUtils
						.convertPixelsToDp(iEdittext.getHeight(),
								getActivity());
				// getTextSize is in pixels; pixelsToSp converts it further down.
				lEditTextSize = iEdittext.getTextSize();
				lEditTextScaleX = iEdittext.getScaleX();
				// A background that is not a ColorDrawable throws ClassCastException here; the
				// catch leaves the background hex as null.
				try {
					ColorDrawable lDrawable = ((ColorDrawable) iEdittext
							.getBackground());
					int lColor = lDrawable.getColor();
					// Masking with 0xFFFFFF drops the alpha byte. Example: 0x80FF0000 formats as
					// "#FF0000".
					lEditTextBackgrounHex = String.format(
							"#%06X",
							(0xFFFFFF & lColor));
				} catch (Exception e) {
					e.printStackTrace();
				}
				int lTextColor = iEdittext.getCurrentTextColor();
				lEditTextColorHex = String.format("#%06X",
						(0xFFFFFF & lTextColor));
				lEditTextX = solmeraGenericUtils
						.convertPixelsToDp(iEdittext.getLeft(),
								getActivity());
				lEditTextY = solmeraGenericUtils
						.convertPixelsToDp(iEdittext.getTop(),
								getActivity());
				lEditTextX = lEditTextX - lLeft;
				lEditTextY = lEditTextY - lTop;
			} else {
				Logger.d(TAG, "Edit Text is null");
			}
			Logger.w(TAG, "Before calculation: lEditTextWidth: "
					+ lEditTextWidth + " .lEditTextHeight: "
					+ lEditTextHeight + " lEditTextX: " + lEditTextX
					+ " lEditTextY: " + lEditTextY
					+ " lEditTextBackgrounHex: "
					+ lEditTextBackgrounHex);
			String lMediaDir = null;
			if (mHuddeIntentType == IntentType.IntentFriendInvitation) {
				Logger.d(TAG,
						"Invitation type is of friends invitation. sendCollage()");
				lMediaDir = iPicpalEngine
						.generateInvitationFilePath();
			} else {
				Logger.d(TAG,
						"Invitation type is not of friends invitation. sendCollage()");
				lMediaDir = solmeraFileUtils
						.generatePicpalSelfTempFile(getActivity());
			}
			// The resolution of the stored file is kept unchanged as the preview reference, while
			// a copy is divided by the sample size that the util computes for a 240 by 320 target.
			Point lSentImageSize = solmeraFileUtils.getFileResolution(lMediaDir);
			int lPreviewImageSizeX = lSentImageSize.x;
			int lPreviewImageSizeY = lSentImageSize.y;
			Point lPreviewReferenceImageSize = new Point();
			lPreviewReferenceImageSize.x = lPreviewImageSizeX;
			lPreviewReferenceImageSize.y = lPreviewImageSizeY;
			Logger.d(TAG,
					"before dividing by 4 sendCollage(): Original Image lSentImageSize:x "
							+ lSentImageSize.x + " y: " + lSentImageSize.y);
			int lQuarterValue = solmeraImageUtils.CalculateSampleSizeToTargetWidthAndHeight(lMediaDir, 240, 320);
			lSentImageSize.x = lSentImageSize.x / lQuarterValue;
			lSentImageSize.y = lSentImageSize.y / lQuarterValue;
			Logger.d(TAG,
					"after dividing by 4 sendCollage(): lSentImageSize:x "
							+ lSentImageSize.x + " y: " + lSentImageSize.y);
			// Each value is scaled as value times image size divided by view size, in integer
			// arithmetic. Example: a box 120 dp wide over a 360 dp view on a 1080-pixel-wide
			// original gives 360.
			if (lSentImageSize.x == 0 || lSentImageSize.y == 0) {
				Logger.d(TAG,
						"Didn't Get sent image size. So Original image size is x "
								+ iOriginalSize.x + " y: " + iOriginalSize.y);
				lEditTextWidth = (iOriginalSize.x * lEditTextWidth)
						/ iImageViewRect.width();
				lEditTextHeight = (iOriginalSize.y * lEditTextHeight)
						/ iImageViewRect.height();
				lEditTextX = (iOriginalSize.x * lEditTextX)
						/ iImageViewRect.width();
				lEditTextY = (iOriginalSize.y * lEditTextY)
						/ iImageViewRect.height();
			} else {
				Logger.d(TAG, "Got sent image size x "
						+ lSentImageSize.x + " y: " + lSentImageSize.y);
				// The preview values use the full file resolution and the sent values use the
				// reduced one. Example: x 60 dp over a 360 dp view gives 180 on a 1080 wide file
				// and 45 on a 270 wide reduced file.
				lPreviousEditTextWidth = (lPreviewReferenceImageSize.x * lEditTextWidth)/ iImageViewRect.width();
				lPreviousEditTextHeight = (int) ((lPreviewReferenceImageSize.y * lEditTextHeight)/ iImageViewRect.height());
				lPreviousEditTextX = (lPreviewReferenceImageSize.x * lEditTextX)/ iImageViewRect.width();
				lPreviousEditTextY = (lPreviewReferenceImageSize.y * lEditTextY)/ iImageViewRect.height();
				
				lEditTextWidth = (lSentImageSize.x * lEditTextWidth)/ iImageViewRect.width();
				lEditTextHeight = (int) ((lSentImageSize.y * lEditTextHeight)/ iImageViewRect.height());
				lEditTextX = (lSentImageSize.x * lEditTextX)/ iImageViewRect.width();
				lEditTextY = (lSentImageSize.y * lEditTextY)/ iImageViewRect.height();
			}
			
			// Text size goes from pixels to sp for both JSON objects, which share it unscaled.
			lEditTextSize = solmeraGenericUtils.pixelsToSp(getActivity(), lEditTextSize);
			Logger.d(TAG,
					"Original Image size is X: " + iOriginalSize.x
							+ ". Y: " + iOriginalSize.y);
			Logger.w(TAG, "After calculation: lEditTextWidth: "
					+ lEditTextWidth + " .lEditTextHeight: "
					+ lEditTextHeight + " lEditTextX: " + lEditTextX
					+ " lEditTextY: " + lEditTextY
					+ " lEditTextBackgrounHex: "
					+ lEditTextBackgrounHex + ". TextSize: "
					+ lEditTextSize + ". TextScaleX: "
					+ lEditTextScaleX);
			// The picpal id falls back to "invite" when the activity has none, and the profile
			// user's id and tokens travel with the text info.
			JSONObject lTextInfoForFriendRequest = solmeraHuddleUtils
					.generateTextInfoJSONObject(
							lString, lEditTextWidth,
							lEditTextHeight, lEditTextX,
							lEditTextY, lEditTextSize,
							lEditTextBackgrounHex, lEditTextColorHex,
							((CameraActivity) getActivity()).iReceivedPicpalID != null ? ((CameraActivity) getActivity()).iReceivedPicpalID
										: "invite",
							iPicpalEngine.getProfileUser().getmUserID(), iPicpalEngine.getProfileUser().getAccessToken(), iPicpalEngine.getProfileUser().getRefreshToken());

			JSONObject lPreviewTextInfo = solmeraHuddleUtils
					.generateTextInfoJSONObject(
							lString, lPreviousEditTextWidth,
							lPreviousEditTextHeight, lPreviousEditTextX,
							lPreviousEditTextY, lEditTextSize,
							lEditTextBackgrounHex, lEditTextColorHex,
							((CameraActivity) getActivity()).iReceivedPicpalID != null ? ((CameraActivity) getActivity()).iReceivedPicpalID
										: "invite",
							iPicpalEngine.getProfileUser().getmUserID(), iPicpalEngine.getProfileUser().getAccessToken(), iPicpalEngine.getProfileUser().getRefreshToken());
			Logger.d(TAG, "Adding image resolution to previewTextInfo");
			try {
				// The preview JSON carries the full file resolution, so its coordinates can be
				// read against that image size.
				lPreviewTextInfo.put("ImageWidth", lPreviewReferenceImageSize.x);
				lPreviewTextInfo.put("ImageHeight", lPreviewReferenceImageSize.y);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (lTextInfoForFriendRequest != null && lPreviewTextInfo != null) {
				Logger.d(TAG, "lTextInfoForFriendRequest: "
						+ lTextInfoForFriendRequest.toString()
						+ " lPreviewTextInfo: "
						+ lPreviewTextInfo.toString());
				Intent lInviteFriendResultData = new Intent();
				lInviteFriendResultData
						.putExtra(
								CameraActivity.SELFIE_PICPAL_ID,
								((CameraActivity) getActivity()).iReceivedPicpalID);
				lInviteFriendResultData.putExtra(
						CameraActivity.SELFIE_IMAGE_PATH, lMediaDir);
				lInviteFriendResultData.putExtra(CameraActivity.INTENT_TYPE,
						mHuddeIntentType);
				// The activity's retake count is raised only when it equals the stored count for
				// this picpal. Example: stored 2 and activity 2 gives 3; stored 2 and activity 3
				// stays 3.
				int lRetakeCount = solmeraPicpal
						.getRetakeCount(((CameraActivity) getActivity()).iReceivedPicpalID);
				if (lRetakeCount == ((CameraActivity) getActivity()).iRetakeCount) {
					((CameraActivity) getActivity()).iRetakeCount++;
				}
				lInviteFriendResultData.putExtra(
						CameraActivity.SELFIE_RETAKE_COUNT,
						((CameraActivity) getActivity()).iRetakeCount);
				if (((CameraActivity) getActivity()).iPicpalSubject != null) {
					lInviteFriendResultData.putExtra(
							CameraActivity.PICPAL_SUBJECT,
							((CameraActivity) getActivity()).iPicpalSubject);
				}
				lInviteFriendResultData.putExtra(
						CameraActivity.USERS_LIST_JSON,
						((CameraActivity) getActivity()).iUsersJSONString);
				lInviteFriendResultData.putExtra(
						CameraActivity.SELFIE_TEXT_INFO,
						lTextInfoForFriendRequest.toString());
				// The result carries the image path, the intent type, the retake count, the
				// optional subject, the users JSON and both text info strings.
				lInviteFriendResultData.putExtra(CameraActivity.SELFIE_PREVIEW_TEXT_INFO, lPreviewTextInfo.toString());
				((CameraActivity) getActivity()).setResultAndFinish(
						Activity.RESULT_OK, lInviteFriendResultData);
			} else {
				// Reached only when the util returns null for either JSON object; the activity
				// finishes with TEXT_INFO_GENERATION_ERRROR and no data.
				Logger.e(TAG, "generated text info is null");
				((CameraActivity) getActivity()).setResultAndFinish(
						Constants.TEXT_INFO_GENERATION_ERRROR, null);
			}
		}
	}

	// on click calling
	@Override
	public void onClick(View v) {
		// All four send controls share one path, since onActivityCreated shows only one pair of
		// them.
		switch (v.getId()) {
		case R.id.send_edited_collage:
		case R.id.send_edited_collage_arrow:
		case R.id.send_edited_collage2:
		case R.id.send_edited_collage2_arrow:
			// Only invited visits log the send and respond events. The duration is the seconds
			// since the picpal entry was created, and stays "-1" if the lookup or the arithmetic
			// throws.
			if (mHuddeIntentType == IntentType.IntentSocketInvited) {
				HashMap<String,String> lParams = solmeraFlurryUtils.getCommonParams();
				lParams.put("id",myThis.iPicpalID);
				solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(myThis.iPicpalID);
				String lDuration = "-1";
				try{ 
					lDuration = String.valueOf((System.currentTimeMillis()/1000)-lPicpal.getPicpalEntryCreatedEpoch());
				}catch(Exception e){}
				lParams.put("dur", lDuration);
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picture Send",lParams);
				JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
				Logger.d(TAG, "lEventArray: " + lEventArray.toString());
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picture Send"),lEventArray);
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal Responded",lParams);
				JSONArray lEventArray1 = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
				Logger.d(TAG, "lEventArray1: " + lEventArray1.toString());
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal Responded"),lEventArray1);
			}
			Logger.d(TAG, "Send edited Collage button is clicked");
			// Removing the layout listener first keeps the keyboard hide that follows from calling
			// keyBoardHeightChanged while the send runs.
			if (_root != null && _root.getViewTreeObserver() != null ) {
				_root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					HideKeyBoard();
				}
			});

			Logger.d(TAG,
					"Intent is of Friend invitation. just sendCollage()");
			// The notification delete broadcast goes out before sendCollage finishes the activity.
			solmeraBroadcastUtils.broadcastDeleteNotification(getActivity(), iPicpalID);
			sendCollage();
			break;
		// Cancel retakes the photo. The text and its margin are saved to the activity first, so
		// showImage can restore them over the new picture.
		case R.id.collage_cancel:
			Logger.d(TAG, "Collage Cancel is clicked");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					HideKeyBoard();
				}
			});
			saveEditedTextStatus();
				HashMap<String,String> lParams = solmeraFlurryUtils.getCommonParams();
				lParams.put("id",myThis.iPicpalID);
				solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Retake button pressed",lParams);
				JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams);
				Logger.d(TAG, "lEventArray: " + lEventArray.toString());
				solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Retake button pressed"),lEventArray);
			retakePicpal();
			break;
		// A tap on the photo only logs events; the single-tap toggle comes from the gesture
		// detector in onTouch.
		case R.id.user_image:
			HashMap<String,String> lParams1 = solmeraFlurryUtils.getCommonParams();
			lParams1.put("id",myThis.iPicpalID);
			solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":User image pressed",lParams1);
			JSONArray lEventArray1 = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams1);
			Logger.d(TAG, "lEventArray: " + lEventArray1.toString());
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":User image pressed"),lEventArray1);
			Logger.d(TAG, "User Image pressed");
			break;
		case R.id.text_alphabet_imageview:
			HashMap<String,String> lParams2 = solmeraFlurryUtils.getCommonParams();
			lParams2.put("id",myThis.iPicpalID);
			solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Text button pressed",lParams2);
			JSONArray lEventArray2 = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams2);
			Logger.d(TAG, "lEventArray: " + lEventArray2.toString());
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Text button pressed"),lEventArray2);
			Logger.d(TAG, "Pencil Button pressed");
			// Posted so the toggle runs after this click has been handled.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ToggleEditTexts();
				}
			});
			break;
		// Prepares the input and output files for the editor, then frees the bitmap and asks the
		// activity to open the editor with file URIs. Every failure path ends with break, so the
		// editor is not opened.
		case R.id.image_edit:
			HashMap<String,String> lParams3 = solmeraFlurryUtils.getCommonParams();
			lParams3.put("id",myThis.iPicpalID);
			solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ImageEdit pressed",lParams3);
			JSONArray lEventArray3 = solmeraGenericUtils.generateJSONArrayFromHashmap(lParams3);
			Logger.d(TAG, "lEventArray: " + lEventArray3.toString());
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":ImageEdit pressed"),lEventArray3);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					HideKeyBoard();
				}
			});
			saveEditedTextStatus();
			String lImageEditingFilePath = null;
			String lImageEditingOutputFilePath = null;
			if (mHuddeIntentType != IntentType.IntentFriendInvitation) {
				Logger.d(TAG, "Intent type is not of friend invitation");
				// Timers stop for non-invitation edits, so the countdown cannot close the screen
				// while the editor is open.
				stopTimers();
				// Names include the picpal id, e.g. temp_<id>_editin.jpg and temp_<id>_editout.jpg
				// in the pending media folder.
				lImageEditingFilePath = solmeraFileUtils
						.generateFileInPendingMediaFolder(
								getActivity(),
								"temp_"
										+ ((CameraActivity) getActivity()).iReceivedPicpalID
										+ "_editin.jpg");
				lImageEditingOutputFilePath = solmeraFileUtils
						.generateFileInPendingMediaFolder(
								getActivity(),
								"temp_"
										+ ((CameraActivity) getActivity()).iReceivedPicpalID
										+ "_editout.jpg");
				// A missing input path, a missing temp selfie or a failed copy finishes the
				// activity with EDIT_IMAGE_NOT_FOUNT_ERRROR or EDIT_COPY_FILE_ERRROR, with the
				// picpal id and intent type attached.
				if (lImageEditingFilePath == null) {
					Logger.e(TAG,
							"lImageEditingFilePath is null.Couldn't generate path. Return");
					Intent lImageNotFoundIntent = new Intent();
					lImageNotFoundIntent
							.putExtra(
									CameraActivity.SELFIE_PICPAL_ID,
									((CameraActivity) getActivity()).iReceivedPicpalID);
					lImageNotFoundIntent.putExtra(CameraActivity.INTENT_TYPE,
							((CameraActivity) getActivity()).mIntentType);
					((CameraActivity) getActivity()).setResultAndFinish(Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR, lImageNotFoundIntent);
					break;
				} else {
					((CameraActivity) getActivity()).iEditImageInputFilePath = lImageEditingFilePath;
					String lTempImagePath = solmeraFileUtils
							.generatePicpalSelfTempFile(getActivity());
					if (lTempImagePath == null) {
						Logger.e(TAG, "lTmepImagePath is null. Return");
						Intent lImageNotFoundIntent = new Intent();
						lImageNotFoundIntent
								.putExtra(
										CameraActivity.SELFIE_PICPAL_ID,
										((CameraActivity) getActivity()).iReceivedPicpalID);
						lImageNotFoundIntent.putExtra(
								CameraActivity.INTENT_TYPE,
								((CameraActivity) getActivity()).mIntentType);
						((CameraActivity) getActivity())
								.setResultAndFinish(
										Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR,
										lImageNotFoundIntent);
						break;
					} else {
						File lTmepImageFile = new File(lTempImagePath);
						if (lTmepImageFile == null
								|| lTmepImageFile.exists() == false) {
							Logger.d(
									TAG,
									"lTmepImageFile is either null or doesn't exist. Return");
							Intent lImageNotFoundIntent = new Intent();
							lImageNotFoundIntent
									.putExtra(
											CameraActivity.SELFIE_PICPAL_ID,
											((CameraActivity) getActivity()).iReceivedPicpalID);
							lImageNotFoundIntent.putExtra(
									CameraActivity.INTENT_TYPE,
									((CameraActivity) getActivity()).mIntentType);
							((CameraActivity) getActivity())
									.setResultAndFinish(
											Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR,
											lImageNotFoundIntent);
							break;
						}

						else {
							File lImageEditingFile = new File(
									lImageEditingFilePath);
							try {
								solmeraFileUtils.copyCollageImage(
										lTmepImageFile, lImageEditingFile);

							} catch (IOException e) {
								Logger.e(TAG,
										"IOexception while copying file");
								Intent lImageNotFoundIntent = new Intent();
								lImageNotFoundIntent
										.putExtra(
												CameraActivity.SELFIE_PICPAL_ID,
												((CameraActivity) getActivity()).iReceivedPicpalID);
								lImageNotFoundIntent
										.putExtra(
												CameraActivity.INTENT_TYPE,
												((CameraActivity) getActivity()).mIntentType);
								((CameraActivity) getActivity())
										.setResultAndFinish(
												Constants.EDIT_COPY_FILE_ERRROR,
												lImageNotFoundIntent);
								break;
							}
							// A null output path only breaks out of the switch, so no result is
							// set and the screen stays open.
							if (lImageEditingOutputFilePath == null) {
								Logger.e(TAG,
										"lImageEditingFilePath is null. Return");
								break;
							} else {
								((CameraActivity) getActivity()).iEditImageOutputFilePath = lImageEditingOutputFilePath;
							}
						}
					}
				}
			} else {
				// For invitations the source is the engine's invitation file and the names are
				// fixed. The output path is stored on the activity before copying, and a copy
				// failure only breaks without setting a result.
				Logger.d(TAG, "Intent type is of friend invitation");
				String lMediaDir = iPicpalEngine
						.generateInvitationFilePath();
				File lInvitationFile = new File(lMediaDir);
				if (lInvitationFile == null || lInvitationFile.exists() == false) {
					Logger.e(TAG,
							"lInvitationFile either null or doesn't exists");
					Intent lImageNotFoundIntent = new Intent();
					lImageNotFoundIntent.putExtra(
							CameraActivity.INTENT_TYPE,
							((CameraActivity) getActivity()).mIntentType);
					((CameraActivity) getActivity()).setResultAndFinish(
							Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR,
							lImageNotFoundIntent);
					break;
				} else {
					Logger.d(TAG,
							"Settting selfie invitation image path in camera activity");
					lImageEditingFilePath = solmeraFileUtils
							.generateFileInPendingMediaFolder(getActivity(),
									"selfie_invite_editin.jpg");
					if (lImageEditingFilePath == null) {
						Logger.e(TAG,
								"lImageEditingFilePath is null. Return");
						Intent lImageNotFoundIntent = new Intent();
						lImageNotFoundIntent
								.putExtra(
										CameraActivity.SELFIE_PICPAL_ID,
										((CameraActivity) getActivity()).iReceivedPicpalID);
						lImageNotFoundIntent.putExtra(
								CameraActivity.INTENT_TYPE,
								((CameraActivity) getActivity()).mIntentType);
						((CameraActivity) getActivity())
								.setResultAndFinish(
										Constants.EDIT_IMAGE_NOT_FOUNT_ERRROR,
										lImageNotFoundIntent);
						break;
					} else {
						((CameraActivity) getActivity()).iEditImageInputFilePath = lImageEditingFilePath;
						Logger.d(TAG, "Copying selfie invitation file to path "
								+ lImageEditingFilePath);

						lImageEditingOutputFilePath = solmeraFileUtils
								.generateFileInPendingMediaFolder(
										getActivity(),
										"selfie_invite_editout.jpg");
						if (lImageEditingOutputFilePath == null) {
							Logger.e(TAG,
									"lImageEditingFilePath is null. Return");
							break;
						} else {
							((CameraActivity) getActivity()).iEditImageOutputFilePath = lImageEditingOutputFilePath;
							Logger.d(TAG, "Copying temp file to path "
									+ lImageEditingFilePath);
							File lImageEditingFile = new File(
									lImageEditingFilePath);
							try {
								solmeraFileUtils.copyCollageImage(
										lInvitationFile, lImageEditingFile);

							} catch (IOException e) {
								Logger.e(TAG,
										"IOexception while copying file");
								break;
							}
						}
					}
				}
			}
			Logger.d(TAG, "image_edit: lImageEditingFilePath: "
					+ lImageEditingFilePath
					+ " lImageEditingOutputFilePath: "
					+ lImageEditingOutputFilePath);
			final String lInputPath = lImageEditingFilePath;
			final String lOutputPath = lImageEditingOutputFilePath;
			// The bitmap is freed before the editor opens; onResume shows the image again from the
			// activity's bytes.
			cleanUpCollageFragment();
			final Uri lInputFileUri = Uri
					.parse("file://" + lInputPath);
			final Uri lOutputFileUri = Uri
					.parse("file://" + lOutputPath);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					((CameraActivity) getActivity()).editPreviewedImage(
							lInputFileUri, lOutputFileUri);
				}
			});
			break;
		}
	}

	/**
	 * Shows the keyboard for the text box and swaps the bottom strips. Flag 2 is
	 * InputMethodManager.SHOW_FORCED.
	 */
	private void ShowKeyBoard() {
		iIsKeyboardShown = true;
		Logger.d(TAG, "ShowKeyBoard called");
		iCurrentKeyboardHeight = iKeyboardHeight;
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(iEdittext, 2);
		iRetakeStrip2.setVisibility(View.VISIBLE);
		iRetakeStrip1.setVisibility(View.GONE);
		// With a known keyboard height the second send button is made that tall, with a bottom
		// margin of the same size.
		if (iCurrentKeyboardHeight != 0) {
			// Size the second send button to the keyboard height
			ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) iSendEditedCollage2
					.getLayoutParams();
			lParams.height = iKeyboardHeight;
			lParams.setMargins(lParams.leftMargin, lParams.topMargin,
					lParams.rightMargin, lParams.height);
			iSendEditedCollage2
					.setLayoutParams(lParams);
		}
	}

	/**
	 * Swaps the strips back and hides the keyboard through the decor view's window token. The
	 * catch covers calls from posted runnables that run after detach, where getActivity returns
	 * null and the window call throws NullPointerException.
	 */
	private void HideKeyBoard() {
		iIsKeyboardShown = false;
		Logger.d(TAG, "HideKeyBoard called");
		try {
			if (iRetakeStrip2 != null) {
				iRetakeStrip2.setVisibility(View.GONE);
			}
			if (iRetakeStrip1 != null) {
				iRetakeStrip1.setVisibility(View.VISIBLE);
			}
			getActivity().getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
									| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getActivity() == null) {
				Logger.e(TAG, "getActivity is null");
			} else if (getActivity().getWindow() == null) {
				Logger.e(TAG, "getWindow is null. Return");
			} else if (getActivity().getWindow().getDecorView() == null) {
				Logger.e(TAG, "getDecorView is null");
			} else {
				IBinder lBinder = getActivity().getWindow().getDecorView()
						.getWindowToken();
				if (imm != null && lBinder != null) {
					Logger.d(TAG, "lManager is not ");
					imm.hideSoftInputFromWindow(lBinder, 0);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Exception in hidekeyboard()");
			e.printStackTrace();
		}
	}

	Dialog CancelHuddleConfirmationDialog = null;

	/**
	 * Builds a confirmation dialog on the delete-account layout with new title and body text. No
	 * cancels it and Yes only logs; any earlier dialog reference is dropped first.
	 */
	private void showCancelHuddleDialogue() {
		if (CancelHuddleConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			CancelHuddleConfirmationDialog = null;
		}
		CancelHuddleConfirmationDialog = new Dialog(getActivity());
		CancelHuddleConfirmationDialog
				.requestWindowFeature(Window.FEATURE_NO_TITLE);
		CancelHuddleConfirmationDialog.setContentView(R.layout.delete_account_dialog);
		TextView lDialogTitle = (TextView) CancelHuddleConfirmationDialog.findViewById(R.id.delete_account_title);
		lDialogTitle.setText(R.string.warning);
		TextView lDialogBody = (TextView) CancelHuddleConfirmationDialog.findViewById(R.id.invite_all_friends_body);
		lDialogBody.setText(R.string.cancel_huddl);
		TextView btnNo = (TextView) CancelHuddleConfirmationDialog
				.findViewById(R.id.login_alert_change);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CancelHuddleConfirmationDialog.cancel();
			}
		});
		TextView btnYes = (TextView) CancelHuddleConfirmationDialog
				.findViewById(R.id.login_alert_yes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "Confirmed to close huddle. Closing");
			}
		});
		CancelHuddleConfirmationDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(0));
		CancelHuddleConfirmationDialog.show();
	}

	/**
	 * Returning true from onDown lets the detector receive the rest of the gesture. A single tap
	 * toggles the text box.
	 */
	final GestureDetector gesture = new GestureDetector(getActivity(),
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							ToggleEditTexts();
						}
					});
					return super.onSingleTapUp(e);
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					try {
						// Flings that move more than 250 px vertically are ignored. A horizontal
						// move over 120 px at more than 200 px/s either way shows the swipe
						// tooltip. Example: 300 px left at 900 px/s shows it; 100 px does not.
						if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
							return false;
						}

						// right to left corner swipe
						if (e1.getX() - e2.getX() > 120.0F
								&& Math.abs(velocityX) > 200.0F) {

							showSwipeTooltip();
						} else if (e2.getX() - e1.getX() > 120.0F
								&& Math.abs(velocityX) > 200.0F) {
							showSwipeTooltip();
						}
					} catch (Exception e) {
					}
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			});

	//on touch events
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw Y is in screen coordinates, so it stays steady while the text box it belongs to
		// moves.
		int Y = (int) event.getRawY();
		if (v.getId() == R.id.editText) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Logger.d(TAG,
						"MotionEvent: MotionEvent.ACTION_DOWN");
				Logger.d(TAG, "EDiT TEXT is Touched");
				iEdittext.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) iEdittext
						.getLayoutParams();
				// Example: raw Y 800 with top margin 380 gives iY0 420; a move to raw Y 900 then
				// sets the margin to 480.
				iY0 = Y - lLayoutParams.topMargin;
				iInitialYPosition = iEdittext.getY();
				break;
			case MotionEvent.ACTION_UP:
				Logger.d(TAG, "MotionEvent: MotionEvent.ACTION_UP");
				iIsEditTextMoving = false;
				iFinalYPosition = iEdittext.getY();
				int lDisplacedDistance = (int) Math.abs(iInitialYPosition
						- iFinalYPosition);
				Logger.d(TAG, "InitialY: " + iInitialYPosition
						+ ". Final Y : " + iFinalYPosition
						+ " DisplaceDistance: " + lDisplacedDistance);
				// Moving more than 3 px counts as a drag, so the keyboard is hidden instead of
				// being left open for typing.
				if (lDisplacedDistance > 3) {
					Logger.d(TAG,
							"Displaced distance is more than 5 not showing keyboard");
					new Handler(Looper.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {
									HideKeyBoard();
								}
							});
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Logger.d(TAG,
						"MotionEvent: MotionEvent.ACTION_POINTER_DOWN");
				break;
			case MotionEvent.ACTION_POINTER_UP:
				Logger.d(TAG,
						"MotionEvent: MotionEvent.ACTION_POINTER_UP");
				break;
			case MotionEvent.ACTION_MOVE:
				Logger.d(TAG,
						"MotionEvent: MotionEvent.ACTION_MOVE");
				iIsEditTextMoving = true;
				if (iEdittext.isFocused()) {
					HideKeyBoard();
				}
				RelativeLayout.LayoutParams lSelectedTextView = (RelativeLayout.LayoutParams) iEdittext
						.getLayoutParams();
				int lNewMargin = Y - iY0;
				// The margin is clamped so the box stays inside the image rectangle. Example:
				// rectangle 430 to 1490, iMarginDiff 50 and box height 100 allow margins from 380
				// to 1340.
				if (iImageDrawableRect != null) {
					if (lNewMargin < (iImageDrawableRect.top - iMarginDiff)) {
						// Moving up above imageview. Restrict
						Logger.d(TAG, "moving above top");
						lSelectedTextView.topMargin = iImageDrawableRect.top
								- iMarginDiff;
						iEdittext
								.setLayoutParams(lSelectedTextView);
						// Clamped moves return true and so skip showEditText and the root
						// invalidate below.
						return true;
					} else if (lNewMargin > (iImageDrawableRect.bottom
							- iEdittext.getHeight() - iMarginDiff)) {
						// Moving below imageview. Restrict.
						Logger.d(TAG, "Moving below bottom");
						lSelectedTextView.topMargin = iImageDrawableRect.bottom
								- iEdittext.getHeight() - iMarginDiff;
						iEdittext
								.setLayoutParams(lSelectedTextView);
						return true;
					}
				}
				lSelectedTextView.topMargin = lNewMargin;
				iEdittext.setLayoutParams(lSelectedTextView);
				showEditText();
				break;
			}
			_root.invalidate();
		} else if (v.getId() == R.id.user_image) {
			// Touches on the photo go only to the gesture detector, for taps and flings.
			gesture.onTouchEvent(event);
		}
		// Returning false lets the EditText still handle the touch for focus and cursor placement.
		return false;

	}
	
	/**
	 * Both timers are set to null after stopping, and the stopped flag stops onResume from
	 * scheduling them again.
	 */
	private void stopTimers(){
		Logger.d(TAG, "stopTImer called");
		iTimersStopped = true;
		if(iTextCountdownPeriodicTimer != null){
			Logger.d(TAG, "iTextCountdownPeriodicTimer is not null. Stop and destroying");
			iTextCountdownPeriodicTimer.stop();
			iTextCountdownPeriodicTimer = null;
		}
		if(iTextEnterTimer != null){
			Logger.d(TAG, "iTextEnterTimer is not null. Stop and destroying");
			iTextEnterTimer.stop();
			iTextEnterTimer = null;
		}
	}

	/**
	 * Called from onGlobalLayout with the measured keyboard height. Exactly 0 counts as closed: an
	 * empty text box is hidden unless it is being dragged, and the first strip returns. Any other
	 * value shows the box at its initial position and shows the second strip.
	 */
	public void keyBoardHeightChanged(int aKeyboardHeight) {
		iCurrentKeyboardHeight = aKeyboardHeight;
		Logger.d(TAG, "keyBoardHeightChanged is called  " + aKeyboardHeight);
		if (aKeyboardHeight == 0) {
			if(!iIsEditTextMoving) {
			checkAndHideEditText();	
			}
			iRetakeStrip2.setVisibility(View.GONE);
			iRetakeStrip1.setVisibility(View.VISIBLE);
		} else {
			showEditText();
			changeEditTextViewPosition();
			iRetakeStrip2.setVisibility(View.VISIBLE);
			iRetakeStrip1.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d(TAG, "onConfiguarationChagned()++");
		Logger.d(TAG, "onConfiguarationChagned()--");
	}
	
	/**
	 * Loads the blink animation on the countdown text once; a load failure is logged and the flag
	 * stays false, so the next tick tries again.
	 */
	private void startBlinkAnimation(){
		if(iIsBlinkAnimationStarted == false){
			TextView strikePoseTextView = (TextView) mMainView.findViewById(R.id.waiting_text);
			if(strikePoseTextView != null){
				Logger.d(TAG, "Starting blink animation");
				try {
					Animation blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_animation);
					strikePoseTextView.startAnimation(blinkAnimation);
					iIsBlinkAnimationStarted = true;
				} catch (Exception e) {
					Logger.e(TAG, "Exception in loadAnimation");
					e.printStackTrace();
				}
			}
		}
	}

	
	//on focus change
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus changes are only logged; the keyboard is driven by ToggleEditTexts and
		// keyBoardHeightChanged.
		switch (v.getId()) {
		case R.id.editText:
			Logger.d(TAG, "Focus of edit text changed to " + hasFocus
					+ " iIsKeyboardShown: " + iIsKeyboardShown);
			if (hasFocus == true) {
				Logger.d(TAG,
						"Edit text has focus changed to true");
			} else {
				Logger.d(TAG,
						"Edit text has focus changed to false");
			}
			break;
		}
	}
	
	/**
	 * Keeps the text box visible only while it holds text, so an empty box disappears when the
	 * keyboard closes.
	 */
	private void checkAndHideEditText(){
		Logger.d(TAG, "checkAndHideEditText()++");
		String lEnteredText = iEdittext.getText().toString();
		if(lEnteredText != null && lEnteredText.isEmpty() == false){
			Logger.d(TAG, "lEnteredText is either null or has some text");
			iEdittext.setVisibility(View.VISIBLE);
			Logger.d(TAG, "checkAndHideEditText()--");
		}else{
			iEdittext.setVisibility(View.INVISIBLE);
			Logger.d(TAG, "checkAndHideEditText()--");
		}
	}
	
	private void showEditText(){
		Logger.d(TAG, "showEditText()++");
		if(iEdittext!=null){
			iEdittext.setVisibility(View.VISIBLE);
		}
		Logger.d(TAG, "showEditText()--");
	}
	
	/**
	 * Moves the text box back to the top of the image, whatever position it was dragged to.
	 */
	private void changeEditTextViewPosition(){
		Logger.d(TAG, "changeEditTextViewPosition()++");	
		Logger.d(TAG, "iInitialEditTextPosition: " + iInitialEditTextPosition);
		Logger.d(TAG, "Setting layout params to editText");
		RelativeLayout.LayoutParams lSelectedTextView = (RelativeLayout.LayoutParams) iEdittext
				.getLayoutParams();
		lSelectedTextView.topMargin = iInitialEditTextPosition;
		iEdittext.setLayoutParams(lSelectedTextView);
		Logger.d(TAG, "changeEditTextViewPosition()--");
	}
	
	/**
	 * The keyboard hide is posted, while timers are stopped and the bitmap is freed at once,
	 * before the activity retakes the picture.
	 */
	private void retakePicpal(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				HideKeyBoard();
			}
		});		
		stopTimers();
		cleanUpCollageFragment();
		((CameraActivity) getActivity()).retakeThePicture();
	}

	@Override
	public void beforeTextChanged(CharSequence s,
			int start, int count, int after) {
		// Snapshot used by afterTextChanged to undo an edit that adds a fourth line.
		iPreviousText = s.toString();
		Logger.d(TAG, "beforeTextChanged: s: " + s
				+ " start: " + start + " count: " + count
				+ " after: " + after);
	}

	@Override
	public void onTextChanged(CharSequence s,
			int start, int before, int count) {
		Logger.d(TAG, "onTextChanged: s: " + s + " start: "
				+ start + " count: " + count + " before: "
				+ before);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Two limits apply. More than three lines reverts to the text before the edit, and a
		// length at or over the resource maximum cuts the text to maximum minus one. Example: with
		// a maximum of 40, typing the 40th character keeps 39. Both resets are posted, since the
		// Editable is still being delivered to watchers. If both hold, both posts run in order.
		if (s != null) {
			int lLength = s.length();
			final int lMaxLength = getActivity().getResources().getInteger(R.integer.preview_text_length);
			final int lNoOfLines = iEdittext.getLineCount();
			Logger.d(TAG, "afterTextChanged: lLength: " + lLength
					+ " lMaxLength: " + lMaxLength
					);
			if (lNoOfLines > 3){
				final String lSubstring = iPreviousText;
			if (lSubstring != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						checkAndGiveAppropriateAlert();
						iEdittext.setText(lSubstring);
						iEdittext.setSelection(lSubstring.length());
					}
				});
			}
			
			} if (lLength >= lMaxLength) {
				final String lSubstring = String.valueOf(s.subSequence(0,
						lMaxLength - 1));
				if (lSubstring != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							checkAndGiveAppropriateAlert();
							iEdittext.setText(lSubstring);
							iEdittext.setSelection(lMaxLength - 1);
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * With text present a tap only opens or closes the keyboard. With no text it shows the empty
	 * box at the top of the image with the keyboard, or hides it if it is already visible.
	 */
	private void ToggleEditTexts() {
		Logger.d(TAG, "ToggleEditTexts()++");
		if (iEdittext == null) {
			Logger.e(TAG, "iEditText or iEditTextView is null. Return");
			Logger.d(TAG, "ToggleEditTexts()--");
		} else if(iEdittext.getText() != null && iEdittext.getText().toString().isEmpty() == false){
			if(iIsKeyboardShown){
				HideKeyBoard();
			} else{
				iEdittext.requestFocus();
				changeEditTextViewPosition();
				ShowKeyBoard();
			}
		} else {
				if(iEdittext.getVisibility() == View.VISIBLE){
					Logger.d(TAG, "Setting Visibility of edittext to Gone");
					iEdittext.setVisibility(View.GONE);
					HideKeyBoard();
				} else {
					Logger.d(TAG, "Setting Visibility of edittext to visible");
					iEdittext.setVisibility(View.VISIBLE);
					iEdittext.requestFocus();
					changeEditTextViewPosition();
					ShowKeyBoard();
				}
				Logger.d(TAG, "ToggleEditTexts()--");
			}
	}
	
	private void showUserEnteredText() {
		
	}
	/**
	 * Stores the text and its top margin on the activity for showImage to restore. Empty text
	 * stores "" and leaves the saved margin unchanged.
	 */
	private void saveEditedTextStatus(){
		Logger.d(TAG, "saveEditedTextStatus()++");
		if(iEdittext != null && iEdittext.getText() != null && iEdittext.getText().toString().isEmpty() ==false){
			((CameraActivity) getActivity()).iCollageScreenText = iEdittext.getText().toString();
			RelativeLayout.LayoutParams lLayoutParams = (RelativeLayout.LayoutParams) iEdittext.getLayoutParams();
			((CameraActivity) getActivity()).iEditTextTopMargin = lLayoutParams.topMargin;
		} else{
			((CameraActivity) getActivity()).iCollageScreenText = "";
		}
		Logger.d(TAG, "saveEditedTextStatus()--");
	}

	@Override
	public void onGlobalLayout() {
		// The keyboard height is the root view's height minus the visible window frame. Example:
		// root 1920 with a visible frame of 1100 gives 820.
		Rect r = new Rect();
		mMainView.getWindowVisibleDisplayFrame(r);
		int screenHeight = mMainView.getRootView().getHeight();
		int heightDifference = screenHeight - (r.bottom - r.top);
		Logger.d("Keyboard Size", "Size: " + heightDifference);
		keyBoardHeightChanged(heightDifference);
	}
	
	/**
	 * Shows the edit-photo tip after a swipe on the image. It builds the shared tips timer if
	 * onActivityCreated did not, and skips the tip while another is showing.
	 */
	private void showSwipeTooltip(){
		solmeraTipsInfo lTipsInfo = new solmeraTipsInfo(getActivity());
		lTipsInfo.setViewToShow(iEditButton);
		lTipsInfo.setTitle(R.string.preview_edit_photo_title);
		lTipsInfo.setBody(R.string.preview_edit_photo_body);
		if (iSolmeraTipsTimer == null) {
			iSolmeraTipsTimer = new solmeraTipsTimer(
					getActivity(),
					(ToolTipRelativeLayout) mMainView
							.findViewById(R.id.selfie_view_tooltipRelativeLayout)) {
				@Override
				public void onTipsShownCompleteForView(
						final ToolTipView aTipsView) {
					Logger.d(TAG,
							"onTipsShownCompleteForView()++");
					Logger.d(TAG,
							"aTipsView not null. Removing target view");
					new Handler(Looper.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {
									if (aTipsView != null
											&& (ViewGroup) aTipsView
													.getParent() != null) {
										((ViewGroup) aTipsView
												.getParent())
												.removeView(aTipsView);
									}
								}
							});

					Logger.d(TAG,
							"onTipsShownCompleteForView()--");
				}
			};
		}
		if (iSolmeraTipsTimer.isShowingTips() == false) {
			iSolmeraTipsTimer.showTipForView(lTipsInfo, 0, 2);
		}
	}

	/**
	 * Walks the view tree from the given view, drops background callbacks and image bitmaps, and
	 * empties each group. AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ImageView) {
	      ImageView imageView = (ImageView) view; 
	      imageView.setImageBitmap(null);
	    }
	    else if (view instanceof ViewGroup) {
	      ViewGroup viewGroup = (ViewGroup) view;
	      for (int i = 0; i < viewGroup.getChildCount(); i++)
	        unbindDrawables(viewGroup.getChildAt(i));
	      if (!(view instanceof AdapterView)) {
	        viewGroup.removeAllViews();
	      }
	    }
	}
	
	/**
	 * Signals a rejected edit by ringer mode: nothing in silent mode, vibration in vibrate mode,
	 * and the completion sound in normal mode, each posted to the main looper.
	 */
	private void checkAndGiveAppropriateAlert(){
		 AudioManager am = (AudioManager) getActivity() .getSystemService(Context.AUDIO_SERVICE);
		 switch (am.getRingerMode()) {
	        case AudioManager.RINGER_MODE_SILENT:
	        	Logger.d(TAG, "Silent mode");
	            break;
	        case AudioManager.RINGER_MODE_VIBRATE:
	        	Logger.d(TAG, "Vibrate mode");
	        	new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						solmeraGenericUtils.vibrate(getActivity());
					}
				});
	        	
	            break;
	        case AudioManager.RINGER_MODE_NORMAL:
	        	Logger.d(TAG, "Normal mode");
	        	new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								solmeraMediaUtils lMediaUtil = solmeraMediaUtils.getInstance();
								lMediaUtil.playAudio(getActivity(),R.raw.picpal_complete_sound,
										new solmeraMediaUtils.onSoundPlayListener() {
											@Override
											public void onSoundPlayComplete(String aError) {
												Logger.d(TAG, "onSoundPlayComplete()");
											}
										});
							}
						});
					}
				});
	            break;
	    }

	}
}
