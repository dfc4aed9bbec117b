/*
 * Shows one stored collage item in a frameless full-screen dialog, found by the id in the fragment
 * arguments, with its subject and members line, like and comment counts, the image and a slot that
 * opens the camera for the current user. onCreate loads the record and dismisses on any failure;
 * onCreateView picks a layout and wires listeners; onActivityCreated fills in text, counts and the
 * image. Touch events feed a gesture detector and collage callbacks that share zoom, scale and
 * pointer flags. Like, unlike, delete and hide go through the engine, and view updates from its
 * callbacks are posted to the main looper.
 */
package com.solmera.picpal.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.activity.CameraActivity;
import com.solmera.picpal.activity.CommentListActivity;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.activity.ShowLikedMemberActivity;
import com.solmera.picpal.customview.CollageImageView;
import com.solmera.picpal.solmeraCommon.Constants;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.IndividualHuddleEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngineCallbacks;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraAnimationCallback;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activities hear about cancel and dismiss only if they implement the matching
 * DialogInterface listener. The fragment is also the tap, touch, click and collage-gesture
 * listener for its own views.
 */
public class FragmentPicpalDetailView extends DialogFragment implements GestureDetector.OnDoubleTapListener, View.OnTouchListener,
        View.OnClickListener, CollageImageView.OnCollageImageViewListener{

    private static final String TAG = "FragmentPicpalDetailView";

    /**
     * Not final: onCreate overwrites it with the pixel size of 300 dp. Because it is static, the
     * latest value is shared by every instance of the fragment.
     */
    private static int SWIPE_MAX_OFF_PATH = 300;

    /**
     * Minimum travel in pixels between the down and up events of a fling before onFling treats it
     * as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;

    /**
     * Minimum fling speed in pixels per second on the swipe axis; slower flings over the same
     * distance are ignored.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Whether the option bar, convo image and cancel button are shown. A confirmed single tap
     * flips it, and zoom in and zoom out force it.
     */
    private boolean iAreDetailsShown = true;

    /**
     * Upper bound on how many contacts assignMembers visits in one pass.
     */
    private int iProfileImageCount = 4;

    /**
     * Latest finger count reported by the collage view; above one, onFling takes no action.
     */
    private int iPointerCount = 0;

    /**
     * True from the start of a pinch until 500 ms after it ends, so a fling made while lifting the
     * fingers does not dismiss the dialog.
     */
    private boolean iIsScaling = false;

    private Point iImageViewSize = null;

    /**
     * Path of the detail image file. onActivityCreated sets it, and clearCacheAndShowNewImage
     * reuses it to invalidate and redraw the same file.
     */
    private String iImagePath = null;

    /**
     * Set while the image is zoomed in. A single tap then resets the zoom instead of toggling the
     * details, and flings are ignored.
     */
    private boolean iIsZooming = false;

    /**
     * The record being shown. It is null only when onCreate failed to load it, and it is replaced
     * whenever it is reloaded from the database.
     */
    private solmeraPicpal iSolmeraPicpal;

    private solmeraPicpalEngine iSolmeraPicpalEngine;

    private CollageImageView iPicpalImage;

    private View iMainView;

    private View iRootview;

    private RelativeLayout iMainContainer;

    private RelativeLayout iDetailOptionsLayout;

    private TextView iPicpalSubject;

    private ImageView iPicpalLikeImage;

    private ImageView iPicpalCommentImage;

    private ImageView iPicpalShareImage;

    private ImageView iPicpalHideImage;

    private ImageView iDetailViewCancel;

    private TextView iPicpalLikeCount;

    private TextView iPicpalCommentCount;

    /**
     * Overlay layer that holds the temporary ripple and black circle views drawn over the convo
     * slot; onResume empties and hides it.
     */
    RelativeLayout iAnimationLayout;

    /**
     * One convo image per slot, indexed like iConvoContainer. An entry stays null when its
     * container or image is absent from the chosen layout.
     */
    private ImageView[] iConvoImages;

    Dialog mCollageShareDialog     = null;

    Dialog iDeleteConfirmationDialog = null;

    /**
     * The convo view disabled on tap so the camera cannot be started twice; onResume enables it
     * again and clears this reference.
     */
    private View iConvoImageToDisable;

    /**
     * Four slot containers looked up in onCreateView; layouts with fewer slots leave the missing
     * entries null.
     */
    private RelativeLayout [] iConvoContainer;

    /**
     * Built in onCreate only when the record loads. onTouch forwards every image touch to it so
     * DetailViewGestureDetector can catch flings.
     */
    private GestureDetector iGestureDetector;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the comments screen started for a result is handled here; other request codes fall
        // through untouched.
        switch (requestCode){
            case Constants.COMMENT_REQUEST_CODE:
                // Asks other listeners to reload this id from the database; this view reloads its
                // own copy through the two posts that follow.
                solmeraBroadcastUtils.broadcastRefresFromDatabase(getActivity(), iSolmeraPicpal.getmID());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshFromDatabase();
                    }
                });
                // Both runnables join the main looper queue in order. The reload posted above
                // therefore replaces iSolmeraPicpal before this one reads the like flag and
                // counts. Swapping the two posts would show the values from before the reload.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        changeLikeStatus(iSolmeraPicpal.iIsLiked());
                        updateLikeAndComment();
                    }
                });
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog frame and applies a Holo light theme, so the inflated layout draws the
        // whole window.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

        // Converts the 300 dp swipe limit to pixels for this device. It needs the activity, so it
        // can only run once the fragment is attached.
        SWIPE_MAX_OFF_PATH = (int)solmeraGenericUtils.convertDpToPixel(300, getActivity());

        Logger.d(TAG, "getting PicpalID from argument");
        // Each failure branch below dismisses and leaves iSolmeraPicpal null. That makes
        // onCreateView return no view and makes onActivityCreated skip all setup.
        if(getArguments() == null) {
            Logger.e(TAG, "argument is null");
            dismiss();
        } else{
            Bundle lInfoBundle = getArguments();

            if(lInfoBundle == null){
                Logger.e(TAG, "lInfoBundle is null. Dismiss");
                dismiss();
            } else {
                String lPicpalID = lInfoBundle.getString("PicpalID");

                if(lPicpalID == null){
                    Logger.e(TAG, "lPicpalID is null. Dismiss");
                    dismiss();
                } else {
                    Logger.d(TAG, "lPicpalID: " + lPicpalID);
                    // Looks the record up by id; null means there is no such item, which dismisses
                    // like the other failures.
                    iSolmeraPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
                    if (iSolmeraPicpal == null) {
                        Logger.e(TAG, "iSolmeraPicpal is null. Dismiss");
                        dismiss();
                    } else {
                        // The engine and the detector are created only on this success path, so
                        // code reached after a failed load cannot rely on them.
                        iSolmeraPicpalEngine = solmeraPicpalEngine.getInstance(getActivity());
                        iGestureDetector = new GestureDetector(getActivity(), new DetailViewGestureDetector());
                    }
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel and dismiss both run cleanupViews. Dialog.cancel also dismisses, so cleanup can
        // run twice; the second run finds no file to delete.
        cleanupViews();

        Activity lActivityToAlert = getActivity();

        // Forwards the cancel to the host activity only when it implements the listener; other
        // hosts are not told.
        if(lActivityToAlert != null && lActivityToAlert instanceof DialogInterface.OnCancelListener){
            ((DialogInterface.OnCancelListener)lActivityToAlert).onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        cleanupViews();

        Activity lActivityToAlert = getActivity();

        // Same forwarding for dismiss, which also fires after a cancel.
        if(lActivityToAlert != null && lActivityToAlert instanceof DialogInterface.OnDismissListener){
            ((DialogInterface.OnDismissListener)lActivityToAlert).onDismiss(dialog);
        }
    }

    private void cleanupViews(){
        // Invalidates the Picasso cache entry before deleting the file, so a later open cannot
        // show a cached copy of a deleted image. Skipped when iSolmeraPicpal is null.
        String lPicpalDetailViewPath = iSolmeraPicpal == null ? null : solmeraFileUtils.generatePicpalDetailViewFile(getActivity(), iSolmeraPicpal.getmID());
        if(lPicpalDetailViewPath != null) {
            File lDetailViewFile = new File(lPicpalDetailViewPath);
            solmeraPicasso.with(getActivity()).invalidate(lDetailViewFile);
            if (lDetailViewFile.exists()) {
                lDetailViewFile.delete();
            }
        }

        // Clearing the bitmap is posted to the main looper, so the view stops holding the shown
        // image after the current callback finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(iPicpalImage != null){
                    iPicpalImage.setImageBitmap(null);
                }
            }
        });


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // All view setup depends on the record; a failed load skips it entirely, matching the null
        // view from onCreateView.
        if(iSolmeraPicpal != null){
            changeLikeStatus(iSolmeraPicpal.iSelfLiked());
            updateLikeAndComment();

            String lCollageSubject = iSolmeraPicpal.getmSubject();

            Logger.d(TAG, "Gallery COllage description is " + lCollageSubject);

            // handling null for subject
            if(lCollageSubject == null){
                lCollageSubject = "";
            }

            // The length is taken before the " with " suffix is added, so it marks where the bold
            // subject ends and the thin suffix starts. Example: subject "Beach" gives length 5 and
            // text "Beach with ", with bold over 0 to 5 and thin over 5 to 11. An empty subject
            // gets no suffix, and both spans have zero length.
            int lSubjectLength = lCollageSubject.length();

            if(!lCollageSubject.isEmpty()){
                lCollageSubject += " " + getResources().getString(R.string.with) + " ";
            }

            SpannableString lSpannableSubject = new SpannableString(lCollageSubject);
            lSpannableSubject.setSpan(new StyleSpan(Typeface.BOLD), 0, lSubjectLength, 0);
            lSpannableSubject.setSpan(new TypefaceSpan("sans-serif-thin"), lSubjectLength, lCollageSubject.length(), 0);
            lSpannableSubject.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableSubject.length(), 0);

            // prepare the members description
            SpannableString lSpannableUserDescription = new SpannableString(createDescription());
            lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserDescription.length(), 0);
            lSpannableUserDescription.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserDescription.length(), 0);

            Logger.d(TAG, "showAndUpdateContactsCard: lSpannableSubject: " + lSpannableSubject + " lSpannableUserDescription: " + lSpannableUserDescription);
            // TextUtils.concat keeps the spans of both parts, so the bold subject and the thin
            // members line show in one view.
            iPicpalSubject.setText(TextUtils.concat(lSpannableSubject, lSpannableUserDescription));

            updateLikeAndComment();

            // Kept in a field so clearCacheAndShowNewImage can later invalidate and redraw the
            // same file.
            iImagePath = solmeraFileUtils.generatePicpalDetailViewFile(getActivity(), iSolmeraPicpal.getmID());

            // The listener receives null on success; only then is the container resized to the
            // decoded image.
            solmeraImageUtils.displayImage(getActivity(), iImagePath, -1, iPicpalImage, new solmeraImageUtils.OnImageRenderCompleteListener() {
                @Override
                public void onImageRenderComplete(String aError) {
                    if (aError == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The drawable may still be absent when the post runs; in that
                                // case the container keeps its layout size.
                                if(iPicpalImage.getDrawable() == null){
                                    Logger.e(TAG, "iPicpalImage is null. Return");
                                    return;
                                }
                                int lImageWidth = iPicpalImage.getDrawable().getIntrinsicWidth();
                                int lImageHeight = iPicpalImage.getDrawable().getIntrinsicHeight();

                                Logger.d(TAG, "lImageWidth: " + lImageWidth + " lImageHeight: " + lImageHeight);


                                // The container takes the drawable's intrinsic size. A 720 by 960
                                // image, for example, sets width 720 and height 960 pixels
                                // whatever the layout declared.
                                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)iMainContainer.getLayoutParams();
                                lParams.width = lImageWidth;
                                lParams.height = lImageHeight;
                                iMainContainer.setLayoutParams(lParams);
                            }
                        });
                    }
                }
            });

            // Runs after the views exist so it can show and tag the current user's convo slot,
            // which showOrHideInfoLayout later relies on.
            highlightAppropriteConvo();
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning no view pairs with the dismiss issued in onCreate when the record could not be
        // loaded.
        if(iSolmeraPicpal == null){
            Logger.e(TAG, "iSolmeraPicpal is null. No view");
            return null;
        }
        // The layout depends on the record's type, its member count or its stored layout code; see
        // loadAppropriateLayout.
        iMainView = inflater.inflate(loadAppropriateLayout(), container, false);

        iMainContainer = (RelativeLayout)iMainView.findViewById(R.id.detail_view_image_container);
        iRootview = iMainView.findViewById(R.id.detail_view_root);
        iDetailOptionsLayout = (RelativeLayout)iMainView.findViewById(R.id.picpal_detail_option_layout);
        iPicpalImage = (CollageImageView)iMainView.findViewById(R.id.picpal_detail_collage_image);
        iPicpalLikeImage = (ImageView)iMainView.findViewById(R.id.picpal_detail_like_image);
        iPicpalCommentImage = (ImageView)iMainView.findViewById(R.id.picpal_detail_comment_button);
        iPicpalShareImage = (ImageView)iMainView.findViewById(R.id.picpal_detail_share_icon);
        iPicpalHideImage = (ImageView)iMainView.findViewById(R.id.picpal_detail_hide_picpal_icon);
        iPicpalSubject = (TextView)iMainView.findViewById(R.id.detail_view_picpal_subject);
        iPicpalLikeCount = (TextView)iMainView.findViewById(R.id.picpal_detail_like_count);
        iPicpalCommentCount = (TextView)iMainView.findViewById(R.id.picpal_detail_comment_count);
        iDetailViewCancel = (ImageView)iMainView.findViewById(R.id.detail_cancel);
        iAnimationLayout = (RelativeLayout)iMainView.findViewById(R.id.gallery_animation_layer);

        // Slots are looked up by fixed ids. Layouts with fewer members lack some of them, hence
        // the null checks below.
        iConvoContainer = new RelativeLayout[4];
        iConvoContainer[0] = (RelativeLayout)iMainView.findViewById(R.id.convo_container_one);
        iConvoContainer[1] = (RelativeLayout)iMainView.findViewById(R.id.convo_container_two);
        iConvoContainer[2] = (RelativeLayout)iMainView.findViewById(R.id.convo_container_three);
        iConvoContainer[3] = (RelativeLayout)iMainView.findViewById(R.id.convo_container_four);


        // Every convo image starts hidden; highlightAppropriteConvo later shows only the one that
        // belongs to the current user.
        iConvoImages = new ImageView[4];
        if(iConvoContainer[0] != null) {
            iConvoImages[0] = (ImageView) iConvoContainer[0].findViewById(R.id.detail_view_convo);
            if(iConvoImages[0] != null){
                iConvoImages[0].setVisibility(View.GONE);
            }
        }

        if(iConvoContainer[1] != null) {
            iConvoImages[1] = (ImageView) iConvoContainer[1].findViewById(R.id.detail_view_convo);
            if(iConvoImages[1] != null){
                iConvoImages[1].setVisibility(View.GONE);
            }
        }
        if(iConvoContainer[2] != null) {
            iConvoImages[2] = (ImageView) iConvoContainer[2].findViewById(R.id.detail_view_convo);
            if(iConvoImages[2] != null){
                iConvoImages[2].setVisibility(View.GONE);
            }
        }
        if(iConvoContainer[3] != null) {
            iConvoImages[3] = (ImageView) iConvoContainer[3].findViewById(R.id.detail_view_convo);
            if(iConvoImages[3] != null){
                iConvoImages[3].setVisibility(View.GONE);
            }
        }

        // Owners get the share icon and others the hide icon. Both ids land in the same onClick
        // case, which checks ownership again.
        if(!iSolmeraPicpal.isiIsMine()){
            iPicpalShareImage.setVisibility(View.GONE);
            iPicpalHideImage.setVisibility(View.VISIBLE);
            iPicpalHideImage.setOnClickListener(this);
        } else {
            iPicpalShareImage.setVisibility(View.VISIBLE);
            iPicpalShareImage.setOnClickListener(this);
            iPicpalHideImage.setVisibility(View.GONE);
        }

        // The collage view reports taps, zoom and scale events back here. It is also handed its
        // own DetailViewGestureDetector, which reads the same flags as the one in
        // iGestureDetector.
        iPicpalImage.setOnDoubleTapListener(this);
        iPicpalImage.setOnCollageImageViewListener(this);
        iPicpalImage.setOnSimpleGestureListener(new DetailViewGestureDetector());
        iPicpalLikeImage.setOnClickListener(this);
        iPicpalLikeCount.setOnClickListener(this);
        iPicpalCommentCount.setOnClickListener(this);
        iPicpalCommentImage.setOnClickListener(this);
        iPicpalShareImage.setOnClickListener(this);
        iDetailViewCancel.setOnClickListener(this);
        // onTouch passes each event on the image to iGestureDetector and then reports it consumed.
        iPicpalImage.setOnTouchListener(this);

        // The measured size is only known after layout, so a one-shot global layout listener waits
        // for it.
        ViewTreeObserver vto = iPicpalImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = iPicpalImage.getMeasuredWidth();
                int height = iPicpalImage.getMeasuredHeight();

                // A zero size means layout has not finished; the listener stays registered and
                // tries again on the next pass.
                if(width != 0 && height != 0){
                    // removeOnGlobalLayoutListener exists only from API 16, so older devices use
                    // the earlier name of the same call.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                        iPicpalImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else{
                        iPicpalImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Runs once per created view, because the listener removes itself first.
                    setIndividualContainerSize();
                    setWholeContainerSize(new Point(width, height));
                }
            }
        });

        return iMainView;
    }

    /**
     * Memory items always use the default layout. Otherwise one of two rules applies: by member
     * count when the config does not use current users, or else by the stored layout code. Values
     * outside the listed cases keep the default.
     */
    private int loadAppropriateLayout(){
        Logger.d(TAG, "loadAppropriateLayout()++");

        // Parsed up front, even when the member-count rule below decides the layout.
        int lLayoutType = getLayoutType();
        int lLayoutID = R.layout.fragment_picpal_detail_view;

        if(!iSolmeraPicpal.isOfTypeMemories()){
            if (!solmeraConfig.getInstance().isConsiderCurrentUsers()) {
                int lWidth = iSolmeraPicpal.getImageWidth();
                int lHeight = iSolmeraPicpal.getImageHeight();
                Logger.d(TAG, "Getting view type based on size: " + lWidth + " lHeight: " + lHeight);
                // setting layout ID on the basis of users count
                Logger.d(TAG, "lWidth and height are 0. Getting usercount");
                int lUsersCount = iSolmeraPicpal.getiUsersCount();

                // Example: three users give detail_view_item_3, while zero or five users keep the
                // default.
                switch (lUsersCount) {
                    case 1:
                        lLayoutID = R.layout.detail_view_item_selfie;
                        break;
                    case 2:
                        lLayoutID = R.layout.detail_view_item_2;
                        break;
                    case 3:
                        lLayoutID = R.layout.detail_view_item_3;
                        break;
                    case 4:
                        lLayoutID = R.layout.detail_view_item_4;
                        break;
                    default:
                        break;
                }
            } else {
                Logger.d(TAG, "loadAppropriateLayout: lLayoutType: " + lLayoutType);
                // Codes come from getLayoutType: "[1,1]" becomes 11 and selects
                // detail_view_item_3_1_2, and "[2,2]" becomes 22 and selects detail_view_item_4.
                switch (lLayoutType) {
                    case 2:
                        lLayoutID = R.layout.detail_view_item_2;
                        break;
                    case 1:
                        lLayoutID = R.layout.detail_view_item_selfie;
                        break;
                    case 11:
                        lLayoutID = R.layout.detail_view_item_3_1_2;
                        break;
                    case 12:
                        lLayoutID = R.layout.detail_view_item_3;
                        break;
                    case 21:
                        lLayoutID = R.layout.detail_view_item_4_1_2_3;
                        break;
                    case 22:
                        lLayoutID = R.layout.detail_view_item_4;
                        break;
                }
                Logger.d(TAG, "loadAppropriateLayout()--");
            }
        }
        return lLayoutID;
    }

    /**
     * Turns the stored layout string into a number by dropping brackets and commas and parsing
     * what is left. Example: "[2,1]" becomes "21" and then 21. Returns -1 when the string is null
     * or the rest is not a number; "[1, 2]" leaves "1 2", which fails to parse.
     */
    private int getLayoutType(){
        String lLayoutType = iSolmeraPicpal.getiPicpalLayout();
        int lLayoutTypeInt = -1;

        Logger.d(TAG, "lLayoutType: " + lLayoutType);

        try {

            Logger.d(TAG, "Removing [ character");
            lLayoutType = lLayoutType.replace("[", "");
            Logger.d(TAG, "after removal of [ " + lLayoutType);

            Logger.d(TAG, "Removing ] character");
            lLayoutType = lLayoutType.replace("]", "");
            Logger.d(TAG, "after removal of ] " + lLayoutType);

            Logger.d(TAG, "Removing [ character");
            lLayoutType = lLayoutType.replace(",", "");
            Logger.d(TAG, "after removal of , " + lLayoutType);

            // Integer.valueOf throws NumberFormatException for empty or non-digit text, and a null
            // string already throws in replace. Both land in the catch and leave -1.
            lLayoutTypeInt = Integer.valueOf(lLayoutType);

            Logger.d(TAG, "int lType: " + lLayoutTypeInt);
        } catch (Exception e){
            e.printStackTrace();
        }

        return lLayoutTypeInt;
    }

    /**
     * Stores the id under the "PicpalID" key that onCreate reads back; creating the fragment
     * through this method is what gives it arguments.
     */
    public static FragmentPicpalDetailView getInstance(String aPicpalID){
        FragmentPicpalDetailView lNewFragment = new FragmentPicpalDetailView();

        Bundle lInfoBundle = new Bundle();
        lInfoBundle.putString("PicpalID", aPicpalID);

        lNewFragment.setArguments(lInfoBundle);

        return lNewFragment;
    }

    /**
     * Visits up to iProfileImageCount contacts in the order the member map yields them, and starts
     * a download for any whose profile image is not on disk. A finished download calls this method
     * again, which walks the list once more.
     */
    private void assignMembers(){
        Logger.d(TAG, "assignMembers()++");

        String lInvitedUsers;

        // Current members are used only when the config asks for them and the item is not a
        // memory; otherwise the invited list is used. highlightAppropriteConvo makes the same
        // choice.
        if(solmeraConfig.getInstance().isConsiderCurrentUsers() && !iSolmeraPicpal.isOfTypeMemories()){
            Logger.d(TAG, "assignMembers geting current users list");
            lInvitedUsers = iSolmeraPicpal.getCurrentMembersList();
        } else {
            Logger.d(TAG, "assignMembers geting invited users list");
            lInvitedUsers = iSolmeraPicpal.getiUsersList();
        }

        HashMap<String, solmeraFacebookContact> lUsersMap = solmeraHuddleUtils.getOrderedInvitedMembersContactData(lInvitedUsers);

        if(lUsersMap == null || lUsersMap.isEmpty()){
            Logger.e(TAG, "assignMembers lUsersMap is either null or empty. Return");
        } else {

            List<solmeraFacebookContact> lContactsList = new ArrayList<>(lUsersMap.values());

            int lUserPosition = 0;

            // The loop stops at four contacts or at the end of the list, whichever comes first.
            // With two contacts it visits positions 0 and 1 and then breaks.
            for (int i = 0; i < iProfileImageCount; i++) {


                solmeraFacebookContact lContact = lContactsList.get(lUserPosition);

                String lUserImageID = lContact.getUserImageID();
                Logger.d(TAG, "assignMembers lUserImageID: " + lUserImageID);
                // The literal text "null" counts the same as a missing id.
                if (lUserImageID == null || lUserImageID.isEmpty() || lUserImageID.equals("null")) {
                    Logger.w(TAG, "assignMembers imageID is null for display name " + lContact.getiDisplayName());
                } else {
                    if(iSolmeraPicpalEngine != null) {
                        String lFilePath = iSolmeraPicpalEngine.doesProfileImageExist(lContact.getUserImageID());
                        if (lFilePath == null) {
                            Logger.d(TAG, "assignMembers iFilepath is null for display name " + lContact.getiDisplayName());
                            // Contacts already downloading are skipped, so repeated passes do not
                            // start the same download twice.
                            if (!lContact.isDownloadInProgress()) {
                                downloadImage(lContact.getUserImageID(), lContact.getUserID());
                            }
                        } else {
                            Logger.d(TAG, "assignMembers ImageFile exists for username " + lContact.getiDisplayName());
                            if (lUserImageID != null) {
                                Logger.d(TAG, "assignMembers circular image for username " + lContact.getiDisplayName());
                                if (solmeraConfig.getInstance().isPicassoEnabled()) {
                                }
                            } else {
                                Logger.d(TAG, "assignMembers defualt for username " + lContact.getiDisplayName());
                            }
                        }

                    }
                }

                lUserPosition++;

                if(lUserPosition >= lContactsList.size()){
                    Logger.w(TAG, "lUserPostion is equal to or greater than lContactlist size. Breaking");
                    break;
                }
            }
        }
    }

    /**
     * Finds the current user's position in the member list and shows the convo image in the slot
     * with the same index. That image is tagged with the user id and its clicks go to onClick.
     */
    private void highlightAppropriteConvo(){
        Logger.d(TAG, "highlightAppropriteConvo()++");

        String lInvitedUsers;

        if(solmeraConfig.getInstance().isConsiderCurrentUsers() && !iSolmeraPicpal.isOfTypeMemories()){
            Logger.d(TAG, "highlightAppropriteConvo geting current users list");
            lInvitedUsers = iSolmeraPicpal.getCurrentMembersList();
        } else {
            Logger.d(TAG, "highlightAppropriteConvo geting invited users list");
            lInvitedUsers = iSolmeraPicpal.getiUsersList();
        }

        HashMap<String, solmeraFacebookContact> lUsersMap = solmeraHuddleUtils.getOrderedInvitedMembersContactData(lInvitedUsers);

        if(lUsersMap == null || lUsersMap.isEmpty()){
            Logger.e(TAG, "highlightAppropriteConvo lUsersMap is either null or empty. Return");
        } else {

            // Users who already sent an image; a null list turns off the completed-convo rule
            // below.
            ArrayList<String> lImageSentUsersList = solmeraGenericUtils.getArrayListFromString(iSolmeraPicpal.getiImageSentMembersList());

            List<solmeraFacebookContact> lContactsList = new ArrayList<>(lUsersMap.values());

            for (int i = 0; i < lContactsList.size(); i++) {

                solmeraFacebookContact lContact = lContactsList.get(i);

                String lUserID = lContact.getUserID();
                Logger.d(TAG, "highlightAppropriteConvo: lUserID: " + lUserID);
                // Contact index i doubles as the slot index, so the user's slot is the one that
                // matches their place in the member map.
                if (lUserID != null && lUserID.equals(iSolmeraPicpalEngine.getProfileUser().getmUserID()) && iConvoImages[i] != null) {
                    int lVisibility = View.VISIBLE;
                    // hide the convo when it is completed and the current user has not sent an image
                    if(lImageSentUsersList != null && iSolmeraPicpal.isConvoCompleted() && !lImageSentUsersList.contains(iSolmeraPicpalEngine.getProfileUser().getmUserID())){
                        lVisibility = View.GONE;
                    }
                    iConvoImages[i].setVisibility(lVisibility);
                    iConvoImages[i].setTag(lUserID);
                    iConvoImages[i].setOnClickListener(this);
                }

            }
        }
    }


    /**
     * Both ids are required. A download that succeeds with a saved path runs assignMembers again
     * so the remaining contacts are checked.
     */
    private void downloadImage(String aID, String aUserID){
        Logger.d(TAG, "downloadImage()++");
        if (aID != null && aUserID != null) {
            if(iSolmeraPicpalEngine != null) {
                iSolmeraPicpalEngine.getProfileImagePath(aUserID, aID, new solmeraPicpalEngineCallbacks.OnProfileImageDownloadListener() {
                    @Override
                    public void onProfileImageDownloadComplete(String aError, String aUserID, String aSavedPath) {
                        if (aError != null) {
                            Logger.d(TAG, "Error download image " + aError);
                        } else {
                            if (aSavedPath == null) {
                                Logger.e(TAG, "saved path is null");
                            } else {
                                assignMembers();
                            }
                        }
                    }
                });
            }
            Logger.d(TAG, "downloadImage()--");
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Flipped on every confirmed tap. While zoomed, the tap only resets the zoom and leaves
        // the details as they are.
        iAreDetailsShown = !iAreDetailsShown;

        if(!iIsZooming) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showOrHideInfoLayout(iAreDetailsShown);
                }
            });
        } else {
            // restore the scale
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    iPicpalImage.resetZoom();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Applies one visibility to the option bar and the cancel button. A convo image follows it
     * only when tagged with the current user's id; other slots are always hidden. A completed
     * convo the user sent nothing to stays hidden even when showing.
     */
    private void showOrHideInfoLayout(boolean aShow){
        Logger.d(TAG, "showOrHideInfoLayout()++");
        Logger.d(TAG, "showOrHideInfoLayout aShow " + aShow);

        int lVisibility;

        if(aShow){
            lVisibility = View.VISIBLE;
        } else {
            lVisibility = View.GONE;
        }

        iDetailOptionsLayout.setVisibility(lVisibility);

        ArrayList<String> lImageSentUsersList = solmeraGenericUtils.getArrayListFromString(iSolmeraPicpal.getiImageSentMembersList());

        for(int j=0; j < iConvoImages.length; j++){
            if(iConvoImages[j] == null){
                continue;
            } else {
                if(iConvoImages[j].getTag() != null && iConvoImages[j].getTag().equals(iSolmeraPicpalEngine.getProfileUser().getmUserID())) {
                    // keep the convo hidden when it is completed and the current user has not sent an image
                    if(lImageSentUsersList != null && iSolmeraPicpal.isConvoCompleted() && !lImageSentUsersList.contains(iSolmeraPicpalEngine.getProfileUser().getmUserID()) && aShow){
                        iConvoImages[j].setVisibility(View.GONE);
                    } else {
                        iConvoImages[j].setVisibility(lVisibility);
                    }
                } else {
                    iConvoImages[j].setVisibility(View.GONE);
                }

            }
        }

        iDetailViewCancel.setVisibility(lVisibility);

        Logger.d(TAG, "showOrHideInfoLayout()--");
    }

    /**
     * Each touch goes to iGestureDetector so flings are seen. The switch below only logs the
     * action, and returning true marks every event as consumed by this listener.
     */
    @Override
    public boolean onTouch(View v, android.view.MotionEvent event) {
        Logger.d(TAG, "onTouch()++");
        Logger.d(TAG, "onTouch()--");


        // send this event to the gesture detector
        iGestureDetector.onTouchEvent(event);


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.d(TAG, "action down");
                break;
            case MotionEvent.ACTION_UP:
                Logger.d(TAG, "action up");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.d(TAG, "action pointer down");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Logger.d(TAG, "action pointer up");
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {

        // Clicks from the image overlay, the share dialog buttons and the convo slot all arrive
        // here and are told apart by view id.
        switch(v.getId()){
            // Comes from the delete button of the dialog built by showCollageOption.
            case R.id.share_delete:
                DeleteConfirmationDialog();
                break;
            case R.id.detail_view_convo:
                final View lConvoViewToAnimate = v;
                // disable this convo element temporarily so that the camera activity is not invoked twice
                // restored in onResume
                iConvoImageToDisable = v;
                iConvoImageToDisable.setEnabled(false);

                // The slot's screen rectangle is read in a posted runnable. The ripple, the black
                // circle and the camera then run strictly in that order through their completion
                // callbacks.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(lConvoViewToAnimate != null) {
                            int[] lPosition = new int[2];
                            lConvoViewToAnimate.getLocationOnScreen(lPosition);

                            int lTop = lPosition[1];
                            int lLeft = lPosition[0];
                            // Screen coordinates of the slot: a 100 by 100 view at left 40 and top
                            // 900 gives the rectangle 40, 900, 140, 1000, which places both
                            // animations.
                            int lBottom = lTop + lConvoViewToAnimate.getHeight();
                            int lRight = lLeft + lConvoViewToAnimate.getWidth();

                            Logger.d(TAG, "lTopPosition: " + lTop + " lLeftPosition: " + lLeft);

                            final Rect lViewRectToAnimate = new Rect(lLeft, lTop, lRight, lBottom);
                            AnimateRipple(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                @Override
                                public void onAnimationComplete(View aView) {
                                    AnimateExpandBlack(lViewRectToAnimate, new solmeraAnimationCallback.onAnimationCompleteListener() {
                                        @Override
                                        public void onAnimationComplete(View aView) {
                                            // The camera start is posted to the main looper rather
                                            // than run inside the animation callback.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startCameraActivity();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                break;
            case R.id.detail_cancel:
                // The dismiss is posted, so it runs after the click handling finishes.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                break;
            case R.id.picpal_detail_like_image:
                handleLike();
                break;
            case R.id.picpal_detail_like_count:

                // Opens the list of users who liked this item, passing its id under "iPicpalId".
                Intent iLikerIntent = new Intent(getActivity(), ShowLikedMemberActivity.class);
                iLikerIntent.putExtra("iPicpalId", iSolmeraPicpal.getmID());
                startActivity(iLikerIntent);

                break;
            case R.id.picpal_detail_comment_button:
            case R.id.picpal_detail_comment_count:

                String lPicpalToCommentsCount = iSolmeraPicpal.getmID();

                String lViewMode="view";                                                    // Send this Mode while startng CommentActivity

                Intent intentCommentCount = new Intent(getActivity(), CommentListActivity.class);

                intentCommentCount.putExtra("iPicpalId",lPicpalToCommentsCount);
                intentCommentCount.putExtra("iMode",lViewMode);

                // Started for a result so onActivityResult can reload the counts when the comments
                // screen closes.
                startActivityForResult(intentCommentCount, Constants.COMMENT_REQUEST_CODE);

                break;
            case R.id.picpal_detail_hide_picpal_icon:
            case R.id.picpal_detail_share_icon:
                // Owners broadcast a request to show sharing options. Others are asked to confirm
                // hiding, which deletes through the same server call as deleting.
                if(iSolmeraPicpal.isiIsMine()){
                    solmeraBroadcastUtils.broadcastShowSocialShare(getActivity(), iSolmeraPicpal.getmID());
                } else {
                    showPicpalHideDialog();
                }

                break;
        }

    }

    @Override
    public void onMove() {
        Logger.d(TAG, "onMove()++");
        Logger.d(TAG, "onMove()--");
    }

    @Override
    public void onScaleBegins() {
        Logger.d(TAG, "onScaleBegins()++");

        // Cleared 500 ms after onScaleEnds, not right away.
        iIsScaling = true;


        Logger.d(TAG, "onScaleBegins()--");
    }

    @Override
    public void onScaleEnds() {
        Logger.d(TAG, "onScaleEnds()++");

        // While the flag is still set, onFling ignores flings, so the motion of lifting fingers
        // after a pinch cannot dismiss the dialog.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                iIsScaling = false;
            }
        }, 500);
        
        Logger.d(TAG, "onScaleEnds()--");
    }

    @Override
    public void pointerCount(int aPointerCount) {
        // Read by onFling; any count above one blocks swipe-to-dismiss.
        iPointerCount = aPointerCount;
    }

    @Override
    public void onPointDown() {
    }

    @Override
    public void onPointUp() {
    }

    @Override
    public void onZoomIn() {
        Logger.d(TAG, "onZoomIn()++");
        // Zooming hides the details and blocks flings until onZoomOut clears the flag.
        iIsZooming = true;
        iAreDetailsShown = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showOrHideInfoLayout(iAreDetailsShown);
            }
        });
        Logger.d(TAG, "onZoomIn()--");
    }

    @Override
    public void onZoomOut() {
        Logger.d(TAG, "onZoomOut()++");

        // Leaving zoom shows the details again, whatever their state was before the zoom.
        iIsZooming = false;
        iAreDetailsShown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showOrHideInfoLayout(iAreDetailsShown);
            }
        });

        Logger.d(TAG, "onZoomOut()--");
    }

    /**
     * Lists slot positions to leave out for the stored layout code, parsed the same way as in
     * getLayoutType. Example: "[1,1]" gives 11 and the list 0, 2; "[2,1]" gives 21 and just 2.
     * Memory items, codes 2 and 22, unknown codes and unparsable strings all return an empty list.
     */
    private ArrayList<Integer> getUserPositionToSkip(){
        ArrayList<Integer> lListToSkip = new ArrayList<Integer>();

        String lPicpalCollageType = iSolmeraPicpal.getPicpalCollageType();

        // The null check comes first, so a missing collage type counts as not a memory.
        if(lPicpalCollageType != null && lPicpalCollageType.equals("memory")){
            // no need to to do anything
            Logger.d(TAG, "type is memory. Showing all profile users");
        } else {
            Logger.d(TAG, "layout type for convo");

            String lLayoutType = iSolmeraPicpal.getiPicpalLayout();

            Logger.d(TAG, "lLayoutType: " + lLayoutType);

            try {

                Logger.d(TAG, "Removing [ character");
                lLayoutType = lLayoutType.replace("[", "");
                Logger.d(TAG, "after removal of [ " + lLayoutType);

                Logger.d(TAG, "Removing ] character");
                lLayoutType = lLayoutType.replace("]", "");
                Logger.d(TAG, "after removal of ] " + lLayoutType);

                Logger.d(TAG, "Removing [ character");
                lLayoutType = lLayoutType.replace(",", "");
                Logger.d(TAG, "after removal of , " + lLayoutType);

                // A parse failure jumps to the catch before any index is added, so the result is
                // empty rather than partial.
                final int lType = Integer.valueOf(lLayoutType);

                Logger.d(TAG, "int lType: " + lType);

                switch (lType) {
                    case 2:
                        // no need to skip for this
                        break;
                    case 11:
                        lListToSkip.add(0);
                        lListToSkip.add(2);
                        break;
                    case 1:
                    case 12:
                        lListToSkip.add(0);
                        break;
                    case 21:
                        lListToSkip.add(2);
                        break;
                    case 22:
                        // no need to skip for this
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return lListToSkip;


    }

    /**
     * Only swaps the like icon between filled and outline; the counts are left alone.
     */
    private void changeLikeStatus(boolean aLiked){
        if(aLiked){
            iPicpalLikeImage.setImageResource(R.drawable.like_fill_33x31);
        } else {
            iPicpalLikeImage.setImageResource(R.drawable.like_33x31);
        }
    }

    /**
     * Writes both counts. It also sets the like icon from the record's liked flag, the same way
     * changeLikeStatus does.
     */
    public void updateLikeAndComment(){

        // Joining with "" turns the numeric counts into text; a plain int passed to setText would
        // be read as a string resource id.
        iPicpalCommentCount.setText("" + iSolmeraPicpal.getiCommentCount());
        iPicpalLikeCount.setText("" + iSolmeraPicpal.getiLikesCount());

        if(iSolmeraPicpal.iIsLiked())
        {
            Logger.d(TAG,"Image is liked. Changing bottom background");
            iPicpalLikeImage.setImageResource(R.drawable.like_fill_33x31);

        } else {
            iPicpalLikeImage.setImageResource(R.drawable.like_33x31);
        }
    }


    /**
     * Handles only flings for this dialog. One instance is fed by onTouch through
     * iGestureDetector, and another is given to the collage view.
     */
    class DetailViewGestureDetector extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            Logger.d(TAG, "onDown()++");

            Logger.d(TAG, "onDown()--");

            // Defers to the default, which reports the down event as not handled.
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.d(TAG, "onFling()++");

            boolean lHandled = false;

            // Any multi-finger gesture, or a pinch that ended within the last 500 ms, blocks the
            // swipe.
            if(iPointerCount > 1 || iIsScaling){
                Logger.d(TAG, "Multiple finger present. Not taking any action");
            } else {
                if (iIsZooming) {
                    Logger.d(TAG, "Zooming in progress Return");
                } else {

                    // Horizontal flings are tested first and take the match. A fling that passes a
                    // horizontal test never reaches the vertical ones. Example: moving 150 px down
                    // at 400 px/s with under 120 px of sideways travel dismisses, while moving
                    // only 50 px down does not.
                    try {

                        // left or right
                        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                            // fling left: no action
                        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                            // fling right: no action
                        } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                            // Both up and down flings dismiss the dialog and report the fling as
                            // handled.
                            dismiss();
                            lHandled = true;
                        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                            dismiss();
                            lHandled = true;
                        }
                    } catch (Exception e) {
                        // Reached when reading the events throws, for example on a null first
                        // event; the fling is then reported unhandled.
                        Logger.d(TAG, "onFling()--");
                    }
                }
            }
            return lHandled;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore the convo
        if(iConvoImageToDisable != null) {
            iConvoImageToDisable.setEnabled(true);
            iConvoImageToDisable = null;
        }

        // The black circle from AnimateExpandBlack stays on screen after its animation, because
        // fillAfter is set and the view is not removed. Clearing the layer here hides it when the
        // user comes back from the camera.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(iAnimationLayout != null) {
                    iAnimationLayout.removeAllViews();
                    iAnimationLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void handleLike(){
        // The flag is read once before any request. Both callbacks and the flip below work from
        // the value at tap time.
        final boolean lLiked = iSolmeraPicpal.iIsLiked();

        Logger.d(TAG, "lLiked: " + lLiked);

        // No request is sent while offline; a toast appears and the icon is left unchanged.
        if(!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
            solmeraNetworkUtils.showNoInternetToast(getActivity());
        } else {
            if (!lLiked) {
                Logger.d(TAG, "Liking pic");
                iSolmeraPicpalEngine.likePicpal(iSolmeraPicpal.getmID(), new solmeraPicpalEngineCallbacks.onPicpalLikeListener() {
                    @Override
                    public void onResponse(String aError, long aTimeStamp, int aLikeCount, int aCommentCount) {
                        if (aError != null) {
                            Logger.d(TAG, "Error response is not null");
                        } else {
                            // The liked time is stored in seconds, so 5250 ms becomes 5. The
                            // unlike path later sends this value back.
                            long lTimeStamp = System.currentTimeMillis()/1000;
                            Logger.d(TAG, "success for liked at time stamp " + lTimeStamp);
                            iSolmeraPicpal.setiLikedTimeStamp(lTimeStamp);
                            iSolmeraPicpal.setiLikesCount(aLikeCount);
                            iSolmeraPicpal.setiCommentCount(aCommentCount);
                            iSolmeraPicpal.setiLastUpdated(lTimeStamp);
                            iSolmeraPicpal.setiIsLiked(true);
                            // Saving before broadcasting lets listeners that reload from the
                            // database pick up the new counts.
                            iSolmeraPicpal.save();
                            solmeraBroadcastUtils.broadcastRefresFromDatabase(getActivity(), iSolmeraPicpal.getmID());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updateLikeAndComment();
                                    changeLikeStatus(iSolmeraPicpal.iIsLiked());
                                }
                            });
                        }
                    }
                });
            } else {
                //Unliking pic
                iSolmeraPicpalEngine.unlikePicpal(iSolmeraPicpal.getmID(), iSolmeraPicpal.getiLikedTimeStamp(), new solmeraPicpalEngineCallbacks.OnPicpalUnLikedListener() {
                    @Override
                    public void onResponse(String aError, int aLikeCount, int aCommentCount) {
                        if (aError != null) {
                            Logger.d(TAG, "Error response is null" + aError);
                            // Restores the value read at tap time, undoing the flip made after
                            // this request was sent.
                            iSolmeraPicpal.setiIsLiked(lLiked);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    changeLikeStatus(iSolmeraPicpal.iIsLiked());
                                }
                            });
                        } else {
                            iSolmeraPicpal.setiLastUpdated(System.currentTimeMillis()/1000);
                            iSolmeraPicpal.setiLikesCount(aLikeCount);
                            iSolmeraPicpal.setiCommentCount(aCommentCount);
                            iSolmeraPicpal.setiIsLiked(false);
                            iSolmeraPicpal.save();
                            solmeraBroadcastUtils.broadcastRefresFromDatabase(getActivity(), iSolmeraPicpal.getmID());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    updateLikeAndComment();
                                    changeLikeStatus(iSolmeraPicpal.iIsLiked());
                                }
                            });
                        }
                    }
                });


                // On the unlike path the local like flag and icon flip right away, before the
                // server answers. The success callback sets the flag to false again and saves it,
                // and an error restores the earlier flag and icon.
                // The like path changes nothing locally until the server reports success.
                iSolmeraPicpal.setiIsLiked(!lLiked);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        changeLikeStatus(iSolmeraPicpal.iIsLiked());
                    }
                });
            }
        }
    }

    private void refreshFromDatabase(){
        // Replaces the record with the stored copy under the same id, so changes saved while
        // another screen was open show up here.
        iSolmeraPicpal = solmeraPicpal.getMediaByMediaID(iSolmeraPicpal.getmID());
    }

    /**
     * Needs the record's owner and invitee strings and a HomeScreenActivity host, because it casts
     * getActivity to that type. assignUsersList fills the host's iUsersListJSONString, which is
     * read right after, so the two calls must stay in this order.
     */
    private void startCameraActivity(){

        String lOwnerString = iSolmeraPicpal.getiOwner();
        String lInviteesString = iSolmeraPicpal.getiUsersList();

        if((lOwnerString == null || lOwnerString.isEmpty()) || (lInviteesString == null || lInviteesString.isEmpty())){
            Logger.e(TAG, "lOwnerSring or Invitees String is null. Return");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Logger.d(TAG, "lOwnerString: " + lOwnerString + "\n lInviteesString: " + lInviteesString);
            ((HomeScreenActivity) getActivity()).assignUsersList(lOwnerString, lInviteesString);

            String lHomeScreenUsersList = ((HomeScreenActivity)getActivity()).iUsersListJSONString;

            // An empty list from the host stops the launch with the same toast as missing owner or
            // invitee data.
            if(lHomeScreenUsersList == null || lHomeScreenUsersList.isEmpty()){
                Logger.e(TAG, "lHomeScreenUsersList is null. Return");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Failed to start Camera", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {

                Logger.d(TAG, "iReceivedHuddleID: " + iSolmeraPicpal.getmID() + " iUsersListJSONString: " + lHomeScreenUsersList);

                Intent lReceivedPicpalIntent = new Intent(getActivity(), CameraActivity.class);
                // The intent type, the item id and the users list go to the camera screen, which
                // the host starts with the join request code.
                lReceivedPicpalIntent.putExtra(CameraActivity.INTENT_TYPE, IndividualHuddleEngine.IntentType.IntentSocketInvited);
                lReceivedPicpalIntent.putExtra(CameraActivity.SELFIE_PICPAL_ID, iSolmeraPicpal.getmID());
                // getting Users list
                lReceivedPicpalIntent.putExtra(CameraActivity.USERS_LIST_JSON, lHomeScreenUsersList);
                ((HomeScreenActivity) getActivity()).startCameraActivity(lReceivedPicpalIntent, Constants.JOIN_PICPAL_REQUEST_CODE);
            }
        }
    }

    /**
     * Rejects a null size or a zero height; otherwise it only logs the measured width and height.
     */
    private void setWholeContainerSize(final Point aSize){
        Logger.d(TAG, "setWholeContainerSize()++");
        if(aSize == null || aSize.y == 0){
            Logger.e(TAG, "setWholeContainerSize: a size is null");
        } else {
            Logger.d(TAG, "setWholeContainerSize: width: " + aSize.x + " height: " + aSize.y);
            Logger.d(TAG, "setWholeContainerSize()--");
        }
    }

    /**
     * Gives each slot whose convo image is visible half the screen width, for example 540 pixels
     * on a screen 1080 pixels wide. It runs from the global layout listener, after
     * highlightAppropriteConvo has set visibility.
     */
    private void setIndividualContainerSize(){
        Rect lScreenRect = solmeraImageUtils.getScreenRect(getActivity());
        // A null rectangle or a zero width leaves every slot at its layout width.
        if(lScreenRect == null || lScreenRect.width() == 0){
            Logger.e(TAG, "lScreenRect is null. Return");
        } else {
            int lIndividualWidth = lScreenRect.width()/2;

            Logger.d(TAG,"lIndividualWidth: " + lIndividualWidth);

            for(int i=0; i < iConvoContainer.length; i++){
                if(iConvoContainer[i] != null && iConvoImages[i].getVisibility() == View.VISIBLE){
                    final int j = i;
                    // Each change is posted to its container, so the new width is applied after
                    // the layout callback returns. j copies i because the runnable needs a final
                    // value.
                    iConvoContainer[i].post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)iConvoContainer[j].getLayoutParams();
                            lParams.width = lIndividualWidth;
                            iConvoContainer[j].setLayoutParams(lParams);

                        }
                    });

                }
            }
        }
    }

    /**
     * Builds a full-width share dialog whose four buttons report to this fragment's onClick.
     */
    private void showCollageOption(){
        Logger.d(TAG, "showCollageOption called");
        mCollageShareDialog = new Dialog(getActivity());
        mCollageShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCollageShareDialog.setContentView(R.layout.collage_share_layout);
        mCollageShareDialog.setCancelable(true);
        Button lShareFacebookButton = (Button)mCollageShareDialog.findViewById(R.id.share_facebook);
        Button lShareInstagramButton = (Button)mCollageShareDialog.findViewById(R.id.share_instagram);
        Button lSaveButton = (Button)mCollageShareDialog.findViewById(R.id.save_to_gallery);
        Button lDeleteButton = (Button)mCollageShareDialog.findViewById(R.id.share_delete);
        lShareFacebookButton.setOnClickListener(this);
        lShareInstagramButton.setOnClickListener(this);
        lSaveButton.setOnClickListener(this);
        lDeleteButton.setOnClickListener(this);

        // makes the background of customized dialog as transparent.
        mCollageShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Shown first, then the window's current attributes are copied and widened to match the
        // parent. The transparent background lets the layout draw its own shape.
        mCollageShareDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = mCollageShareDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

    }


    /***
     * show the dialog to confirm that you want to hide the Picpal
     */
    private void showPicpalHideDialog(){
        Logger.d(TAG, "showPicpalHideDialog()++");

        // Yes hides the item through deleteOrHidePicpal with the hiding message; no leaves it
        // untouched.
        solmeraDialogUtils lSolmeraDialogUtil = solmeraDialogUtils.getInstance();
        lSolmeraDialogUtil.showDialogWithoutTitleAndTwoOptions(getActivity(),
                getActivity().getResources().getString(R.string.gallery_hide_picpal),
                getActivity().getResources().getString(R.string.yes),
                getActivity().getResources().getString(R.string.cancel),
                new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
            @Override
            public void onYesButtonClick() {
                deleteOrHidePicpal(iSolmeraPicpal.getmID(), getResources().getString(R.string.hiding));
            }

            @Override
            public void onNoButtonClick() {
            }
        });

        Logger.d(TAG, "showPicpalHideDialog()--");
    }

    /**
     * Builds a new confirmation dialog each time, dropping the reference to any earlier one.
     * Cancel closes it. OK checks the network, logs analytics events, closes the dialog and
     * deletes the item with the deleting message.
     */
    private void DeleteConfirmationDialog(){
        if(iDeleteConfirmationDialog != null){
            Logger.w(TAG, "Dialog is not null. Destroying");
            iDeleteConfirmationDialog = null;
        }

        iDeleteConfirmationDialog = new Dialog(getActivity());
        iDeleteConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iDeleteConfirmationDialog.setContentView(R.layout.notification_alert_dialog_layout);

        TextView lTitle = (TextView)iDeleteConfirmationDialog.findViewById(R.id.notification_alert_title);
        lTitle.setText("Delete");

        TextView lBody = (TextView)iDeleteConfirmationDialog.findViewById(R.id.dismiss_alert_body);
        lBody.setText("Are you sure you want to delete this Picpal collage?");

        TextView btnNo = (TextView)iDeleteConfirmationDialog.findViewById(R.id.notification_alert_dismiss);
        btnNo.setText(R.string.cancel);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iDeleteConfirmationDialog.cancel();
            }
        });

        TextView btnYes = (TextView)iDeleteConfirmationDialog.findViewById(R.id.notification_alert_yes);
        btnYes.setText(R.string.ok);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When offline, the dialog stays open and only a toast appears.
                if(!solmeraNetworkUtils.checkInternetConnection(getActivity())){
                    solmeraNetworkUtils.showNoInternetToast(getActivity());
                } else{
                    // delete the picpal

                    solmeraFlurryUtils.logEvent(FragmentPicpalDetailView.this.getClass().getSimpleName() + ":Picpal deletion");
                    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal deletion"), null);

                    if(iDeleteConfirmationDialog != null && iDeleteConfirmationDialog.isShowing()){
                        iDeleteConfirmationDialog.dismiss();
                    }

                    deleteOrHidePicpal(iSolmeraPicpal.getmID(), getResources().getString(R.string.deleting));
                }

            }
        });

        iDeleteConfirmationDialog.show();
    }

    /**
     * Shows a progress dialog, asks the engine to delete the item on the server, then closes the
     * progress dialog. After that it either removes the item locally and dismisses this view, or
     * shows a failure toast. A null id or message does nothing.
     */
    private void deleteOrHidePicpal(String aPicpalID, String aMessage){
        Logger.d(TAG, "deleteOrHidePicpal()++");
        if(aPicpalID == null || aMessage == null){
            Logger.d(TAG, "aPicpalID is null. Return");
            Logger.d(TAG, "deleteOrHidePicpal()--");
        } else {
            // Empty title, the given message and an indeterminate spinner until the server
            // answers.
            final ProgressDialog lProgress = ProgressDialog.show(getActivity(), "", aMessage , true);
            iSolmeraPicpalEngine.deletePicpalFromServer(aPicpalID, new solmeraPicpalEngineCallbacks.OnPicpalDeleteFromServerListener() {
                @Override
                public void onPicpalDeletedFromServer(String aError, boolean aIsFileDeleted) {
                    Logger.d(TAG, "onPicpalDeletedFromServer() ++");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss failures are swallowed. ProgressDialog.dismiss throws
                            // IllegalArgumentException when its window is no longer attached, for
                            // example after the activity is gone.
                            try {
                                lProgress.dismiss();
                            } catch (IllegalArgumentException e) {
                            } catch (Exception e) {
                            }
                        }
                    });

                    if (aError != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.cannot_delete, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Logger.d(TAG, "onPicpalDeletedFromServer() --");
                    } else {
                        Logger.d(TAG, "aIsFileDeleted: " + aIsFileDeleted);
                        // A successful response with no file deleted counts as a failure and shows
                        // the same toast as an error.
                        if (aIsFileDeleted) {
                            // broadcast to delete this picpal
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d(TAG, "searching for picpal to delete ");
                                    // Reads the id from the current record rather than from
                                    // aPicpalID; both callers in this class pass that same id.
                                    iSolmeraPicpalEngine.deletePicpal(getActivity(), iSolmeraPicpal.getmID());
                                }
                            });


                            // The view is dismissed at once, while the local delete is still
                            // queued on the main looper.
                            dismiss();
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), R.string.cannot_delete, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        Logger.d(TAG, "onPicpalDeletedFromServer() --");
                    }
                }
            });
            Logger.d(TAG, "deleteOrHidePicpal()--");
        }
    }


    /**
     * Builds "creator, member and last member" from the owner and invitee JSON, using "You" for
     * the current user and skipping the creator in the invitee list. Example: the owner is the
     * current user and the invitees are owner, B and C. That gives "You", the owner is skipped,
     * then ", B", then " and C" for the last index: "You, B and C". Any missing input returns an
     * empty string.
     */
    private String createDescription(){

        Logger.d(TAG, "createDescription()++");

        String lInviteesJSONString = iSolmeraPicpal.getiUsersList();
        String lOwnersJSONString = iSolmeraPicpal.getiOwner();
        String lUserID = iSolmeraPicpalEngine.getProfileUser().getmUserID();

        String lInvitedUserName;
        String lInvitedUserID;

        StringBuilder lDescription = new StringBuilder();

        if(lInviteesJSONString == null || lOwnersJSONString == null || lInviteesJSONString.isEmpty() || lOwnersJSONString.isEmpty() || lUserID == null){
            Logger.e(TAG, "either invitees or owner string is either empty or null. Return");
            Logger.d(TAG, "createDescription()--");
        } else {
            Logger.d(TAG, "createDescription iOwnersJSONString: " + lOwnersJSONString + "\n" + "iInviteesJSONString: " +lInviteesJSONString);
            try {
                JSONArray usersArray = new JSONArray(lInviteesJSONString);
                JSONObject ownerObject = new JSONObject(lOwnersJSONString);
                // A user is identified by the mobile key, then the user id key, then a third id
                // key. That last lookup uses getString, which throws JSONException when the key is
                // absent, leaving only the text built so far.
                String creatorID = ownerObject.optString(HuddleJSONInfo.KEY_MOBILE);
                if (creatorID == null || creatorID.isEmpty()) {
                    creatorID = ownerObject.optString(HuddleJSONInfo.KEY_USER_ID);
                }

                if(creatorID == null || creatorID.isEmpty()){
                    creatorID = ownerObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                }

                String creatorName = null;
                // A match with the current user's id replaces the name with "You".
                if(creatorID.equals(lUserID)){
                    creatorName = "You";
                } else {
                    creatorName = ownerObject.optString(HuddleJSONInfo.KEY_NAME);
                    // optString returns "" for a missing key, so the display name key is tried
                    // when the name key is absent or empty.
                    if (creatorName == null || creatorName.isEmpty()) {
                        creatorName = ownerObject.optString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
                    }
                }

                Logger.d(TAG, "Creator name is " + creatorName);

                lDescription.append(creatorName);

                for (int i = 0; i < usersArray.length(); i++) {
                    JSONObject lUsersJSONObject = usersArray.getJSONObject(i);
                    lInvitedUserID = lUsersJSONObject.optString(HuddleJSONInfo.KEY_MOBILE);

                    if (lInvitedUserID == null || lInvitedUserID.isEmpty()) {
                        lInvitedUserID = lUsersJSONObject.optString(HuddleJSONInfo.KEY_USER_ID);
                    }

                    if (lInvitedUserID == null || lInvitedUserID.isEmpty()) {
                        // fall back to the facebook user ID key
                        lInvitedUserID = lUsersJSONObject.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
                    }

                    // The owner can appear among the invitees and is skipped so the name is not
                    // repeated.
                    if (lInvitedUserID.equals(creatorID)) {
                        continue;
                    }

                    if (lInvitedUserID.equals(lUserID)) {
                        lInvitedUserName = "You";
                    } else {
                        lInvitedUserName = lUsersJSONObject.optString(HuddleJSONInfo.KEY_NAME);
                        if (lInvitedUserName == null || lInvitedUserName.isEmpty()) {
                            lInvitedUserName = lUsersJSONObject.optString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
                        }
                    }

                    Logger.d(TAG, "Invited user name " + lInvitedUserName);

                    // " and " depends on the array index, not on how many names remain, so it goes
                    // before whatever entry sits at the last index.
                    if(i == (usersArray.length() -1)){
                        lDescription.append(" and " + lInvitedUserName);
                    } else {
                        lDescription.append(", " + lInvitedUserName);
                    }
                }
            } catch (JSONException e) {
                // A parse error keeps whatever was appended before it, so a partial description
                // can be returned.
                Logger.e(TAG, "JSONException while parsing");
                e.printStackTrace();
            } catch (Exception e) {
                Logger.e(TAG, "Exception occured");
                e.printStackTrace();
            }

            Logger.d(TAG, "createDescription: lDescription: " + lDescription);


            Logger.d(TAG, "createDescription()--");


        }


        return lDescription.toString();
    }

    /**
     * Lets callers decide whether a broadcast about an id concerns this view; null never matches.
     */
    public boolean doesPicpalIDMatches(String aPicpalID){
        boolean lMatches = false;
        if(aPicpalID == null){
            lMatches = false;
        } else {
            lMatches = iSolmeraPicpal.getmID().equals(aPicpalID);
        }
        return lMatches;
    }

    /**
     * Callable from any thread; the reload itself always runs on the main looper.
     */
    public void updateNewImage(boolean aShouldShowDialogue){
        Logger.d(TAG, "updateNewImage()++");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                clearCacheAndShowNewImage();
            }
        });

        Logger.d(TAG, "updateNewImage()--");
    }

    /**
     * Reloads the record by its current id, and the result replaces the field even when the lookup
     * returns null.
     */
    public void updatePicpalDetail(){
        Logger.d(TAG, "updatePicpalDetail()++");
        iSolmeraPicpal = solmeraPicpal.getMediaByMediaID(iSolmeraPicpal.getmID());
        if(iSolmeraPicpal == null){
            Logger.e(TAG, "iSolmeraPicpal is null. Return");
            Logger.d(TAG, "updatePicpalDetail()--");
        } else{
            Logger.d(TAG, "updatePicpalDetail()--");
        }
    }

    /**
     * Relies on iImagePath from onActivityCreated. The cache entry is invalidated before the
     * redisplay, so the new file contents are decoded instead of the cached bitmap.
     */
    private void clearCacheAndShowNewImage(){
        Logger.d(TAG, "clearCacheAndShowNewImage()++");

        solmeraPicasso.with(getActivity()).invalidate(new File(iImagePath));

        if( iPicpalImage != null){
            Logger.d(TAG, "clearCacheAndShowNewImage(): displaying new image");
            iPicpalImage.setImageBitmap(null);

            solmeraImageUtils.displayImage(getActivity(), iImagePath, -1, iPicpalImage, false);
        }

        Logger.d(TAG, "clearCacheAndShowNewImage()--");
    }

    /**
     * Places a ring image over the given screen rectangle in the animation layer and plays the
     * scale-and-fade animation once. It then removes the ring and calls the listener with null. A
     * null rectangle does nothing, and the listener is never called.
     */
    public void AnimateRipple(Rect aViewCoOrdinate, final solmeraAnimationCallback.onAnimationCompleteListener aListener){
        Logger.d(TAG, "AnimateRipple()++");

        if(aViewCoOrdinate == null){
            Logger.e(TAG, "aViewCoOrdinate is null. return");
        } else {
            iAnimationLayout.setVisibility(View.VISIBLE);
            final ImageView lAnimationDot = new ImageView(getActivity());
            lAnimationDot.setBackgroundResource(R.drawable.ripple_ring);
            int lViewLeft = aViewCoOrdinate.left;
            int lViewTop = aViewCoOrdinate.top;

            Logger.d(TAG, "lViewTop: " + lViewTop + " lViewTop: " + lViewTop);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(aViewCoOrdinate.width(), aViewCoOrdinate.height());
            params.leftMargin = lViewLeft;
            params.topMargin = lViewTop;
            // The rectangle's left and top become margins in the layer, and the ring gets the same
            // width and height as the tapped view.
            iAnimationLayout.addView(lAnimationDot, params);

            // The animation starts in a post, so the newly added view is laid out first.
            lAnimationDot.post(new Runnable() {
                @Override
                public void run() {
                    Rect lScreenRect = solmeraImageUtils.getScreenRect(getActivity());
                    if(lScreenRect == null){
                        lScreenRect = new Rect();
                    }

                    Animation lRippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scalewithalpha_around_center_anim);
                    lRippleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    // Without fill after, the ring returns to its normal state at the end, and it
                    // is removed in onAnimationEnd anyway.
                    lRippleAnimation.setFillAfter(false);

                    lRippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");
                            iAnimationLayout.removeView(lAnimationDot);
                            if(aListener != null){
                                aListener.onAnimationComplete(null);
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    lAnimationDot.startAnimation(lRippleAnimation);
                }
            });
            Logger.d(TAG, "AnimateRipple()--");
        }

    }

    /**
     * Same placement as AnimateRipple with a black circle and a scale animation. Here the circle
     * is kept and fillAfter holds its final scale until onResume clears the layer.
     */
    public void AnimateExpandBlack(Rect aViewCoOrdinate, final solmeraAnimationCallback.onAnimationCompleteListener aListener){
        Logger.d(TAG, "AnimateExpandBlack()++");

        if(aViewCoOrdinate == null){
            Logger.e(TAG, "aViewCoOrdinate is null. return");
        } else {
            iAnimationLayout.setVisibility(View.VISIBLE);
            final ImageView lAnimationDot = new ImageView(getActivity());
            lAnimationDot.setBackgroundResource(R.drawable.black_circular_view);
            int lViewLeft = aViewCoOrdinate.left;
            int lViewTop = aViewCoOrdinate.top;

            Logger.d(TAG, "lViewTop: " + lViewTop + " lViewTop: " + lViewTop);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(aViewCoOrdinate.width(), aViewCoOrdinate.height());
            params.leftMargin = lViewLeft;
            params.topMargin = lViewTop;
            iAnimationLayout.addView(lAnimationDot, params);

            lAnimationDot.post(new Runnable() {
                @Override
                public void run() {
                    Rect lScreenRect = solmeraImageUtils.getScreenRect(getActivity());
                    if(lScreenRect == null){
                        lScreenRect = new Rect();
                    }

                    Animation lBlackAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_around_centre_anim);
                    lBlackAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    lBlackAnimation.setFillAfter(true);

                    lBlackAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationStart");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationEnd");
                            if(aListener != null){
                                aListener.onAnimationComplete(null);
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Logger.d(TAG, "RippleAnimation: onAnimationRepeat");
                        }
                    });

                    lAnimationDot.startAnimation(lBlackAnimation);
                }
            });
            Logger.d(TAG, "AnimateExpandBlack()--");
        }

    }

    /**
     * Disables the view and enables it again after the given delay on the main looper, so 1000
     * gives one second without clicks. A null view does nothing.
     */
    private void disableClickForView(View aView, long aDurationInMillis){
        Logger.d(TAG, "disableClickForView()++");
        if(aView == null){
            Logger.e(TAG, "aView is null. Return");
            Logger.d(TAG, "disableClickForView()--");
        }else {
            Logger.d(TAG, "Disabling click for view for duration: " + aDurationInMillis);
            aView.setEnabled(false);
            final View lViewToModify = aView;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    lViewToModify.setEnabled(true);
                }
            }, aDurationInMillis);
            Logger.d(TAG, "disableClickForView()--");
        }

    }
}
