package com.solmera.picpal.adapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraPicasso;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the gallery list. One backing list, mImageList, feeds three kinds of rows. An item
 * with a null or empty ID gets the friends/contacts card. The ID "StartPicpalCard" gets the start
 * card. Any other ID gets a collage or preview row. Row layouts are picked by getItemViewType, and
 * a ViewHolder records which type it was built for.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback {
    private static String TAG = "GalleryImageAdapter";

    private Context mContext;
    private List<solmeraPicpal> mImageList;
    public solmeraPicpalEngine iPicpalEngine;
    /**
     * Keyed by Picpal ID. In getView the entry stored here takes precedence over the list item for
     * like and comment state. An item is added only the first time its ID is seen.
     */
    public HashMap<String, solmeraPicpal> iImageHashMap;
    private View.OnClickListener iParentClickListener;
    private SharedPreferences iConfigPreference;
    /**
     * getView also removes entries from this list when it drops an invalid item from mImageList,
     * so the two lists stay in step.
     */
    public List<solmeraPicpal> iPendingPicpalsList;

    /**
     * Holder for the start card layout. It is stored as the row's tag instead of a ViewHolder, so
     * any code reading a tag must check its type before casting.
     */
    public class StartPicpalViewHolder {
        public ImageView iStartCardCameraButton;
        public ImageView iStartCardHideButton;
        public RelativeLayout iUserImageOne;
        RelativeLayout iUserImageContainer;
        ImageView iUserImageTwo;
        RelativeLayout iRootView;
    }

    /**
     * Attached as a keyed tag (setTag(id, details)) to each clickable child of a row. The shared
     * click listener reads it back to learn which item and position was tapped.
     */
    public class ViewDetails {
        public String iPicpalID;
        public int iPosition;
        public solmeraPicpal iSolmeraPicpal;
    }

    /**
     * Builds or rebinds one row. A recycled convertView is reused only when its tag's view type
     * matches the current one. Otherwise the old holder's image caches are released and a fresh
     * layout is inflated. Every reused row is first reset to default visibility, text and
     * listeners, and only then updated for the current item's state. Skipping that reset lets
     * state from the previous item show through.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 0 == contact_info
        // 1 == gallery_item_count_2
        // 2 == gallery_item_count_3
        // 3 == gallery_item_count_4
        // 4 == gallery_item_count_2_complete
        // 5 == gallery_item_count_4_complete
        // 6 == Start Picpal Card
        //7 == selfie
        //8 == convo_gallery_item_3_1_2
        //9 == convo_gallery_item_4_1_2_3
        int lViewType = 0;

        Logger.d(TAG, "getView()++ : " + position);
        Logger.d(TAG, "position " + position);

        solmeraPicpal imageItem = mImageList.get(position);
        lViewType = getItemViewType(position);
        String lPicpalID = imageItem.getmID();
        View currentView = convertView;
        StartPicpalViewHolder lCameraHolder;
        ViewDetails lViewDetails = new ViewDetails();
        boolean lIsHolderReused = false;

        // A null or empty ID marks a contacts card rather than a real Picpal, so it never reaches
        // the collage path below.
        if(lPicpalID!=null && !lPicpalID.isEmpty()) {
            if (!lPicpalID.equals("StartPicpalCard")) {
                Logger.d(TAG, "Info if of gallery. Displaying gallery info");
                // Details handed to the click listeners through the view tags
                lViewDetails.iPosition = position;
                lViewDetails.iPicpalID = mImageList.get(position).getmID();
                lViewDetails.iSolmeraPicpal = mImageList.get(position);

                // Check if the existing view is being reused, otherwise inflate the view
                Logger.d(TAG, "User Count : " + imageItem.getUsersCount());
                if (lViewDetails.iPicpalID != null && !lViewDetails.iPicpalID.isEmpty()) {
                    ViewHolder lHolder = null;
                    if (currentView == null) {
                        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (lViewType == 1) {
                            Logger.d(TAG, "inflating count 2 for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_2, parent, false);
                        } else if (lViewType == 2) {
                            Logger.d(TAG, "inflating 3 count for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_3, parent, false);
                        } else if (lViewType == 3) {
                            Logger.d(TAG, "inflating 3 count for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_4, parent, false);
                        } else if (lViewType == 4) {
                            Logger.d(TAG, "inflating 4 count complete for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_2_completed, parent, false);
                        } else if (lViewType == 5) {
                            Logger.d(TAG, "inflating 5 count complete for position " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_item_count_4_completed, parent, false);
                        } else if (lViewType == 6) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                        } else if (lViewType == 7) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.convo_gallery_item_selfie, parent, false);
                        } else if (lViewType == 8) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.convo_gallery_item_3_1_2, parent, false);
                        } else if (lViewType == 9) {
                            Logger.d(TAG, "inflating start picpal card " + position);
                            currentView = layoutInflater.inflate(R.layout.convo_gallery_item_4_1_2_3, parent, false);
                        }

                        // The start card layout has none of the collage views, so no ViewHolder is
                        // built for it here.
                        if (lViewType != 6) {

                            lHolder = new ViewHolder();
                            lHolder.iGalleryItemTopItem = (RelativeLayout) currentView.findViewById(R.id.description_layout);
                            lHolder.iImageViewContainer = (FrameLayout) currentView.findViewById(R.id.collage_image_layout);
                            lHolder.collageImage = (ImageView) currentView.findViewById(R.id.collage_image_item);

                            if (lHolder.collageImage != null) {
                                lHolder.collageImage.setOnClickListener(iParentClickListener);
                            }

                            lHolder.iGalleryItemLayout = (RelativeLayout) currentView.findViewById(R.id.gallery_item);
                            // Tags are keyed by the view's own ID, so several ViewDetails
                            // references can sit on views within the same row without overwriting
                            // each other.
                            lHolder.iGalleryItemLayout.setTag(R.id.gallery_item, lViewDetails);

                            lHolder.collageTime = (TextView) currentView.findViewById(R.id.collage_date_created);

                            lHolder.memberDetails = (TextView) currentView.findViewById(R.id.gallery_member_description);
                            lHolder.collageStatus = (TextView) currentView.findViewById(R.id.collage_error);

                            lHolder.sharePicpal = (ImageView) currentView.findViewById(R.id.post_picpal_image);

                            lHolder.iCommentButton = (ImageView) currentView.findViewById(R.id.comment_button);
                            lHolder.iCommentButton.setOnClickListener(iParentClickListener);
                            lHolder.iCommentButton.setTag(R.id.comment_button, lViewDetails);

                            lHolder.iLikeButton = (ImageView) currentView.findViewById(R.id.gallery_like_image);
                            lHolder.iLikeButton.setOnClickListener(iParentClickListener);
                            lHolder.iLikeButton.setTag(R.id.gallery_like_image, lViewDetails);

                            lHolder.iCommentCount = (TextView) currentView.findViewById(R.id.comment_count);
                            lHolder.iCommentCount.setOnClickListener(iParentClickListener);
                            lHolder.iCommentCount.setTag(R.id.comment_count, lViewDetails);

                            lHolder.iLikeCount = (TextView) currentView.findViewById(R.id.like_count);
                            lHolder.iLikeCount.setOnClickListener(iParentClickListener);
                            lHolder.iLikeCount.setTag(R.id.like_count, lViewDetails);

                            lHolder.iViewAllComment = (TextView) currentView.findViewById(R.id.view_comments);
                            lHolder.iViewAllComment.setOnClickListener(iParentClickListener);
                            lHolder.iViewAllComment.setTag(R.id.view_comments, lViewDetails);


                            lHolder.iHideButton = (ImageView) currentView.findViewById(R.id.hide_picpal_icon);
                            lHolder.iHideButton.setOnClickListener(iParentClickListener);
                            lHolder.iHideButton.setTag(R.id.hide_picpal_icon, lViewDetails);

                            lHolder.iCommentContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_comment_container);
                            lHolder.iComment1Username = (TextView) currentView.findViewById(R.id.comment1_username);
                            lHolder.iComment1Username.setOnClickListener(iParentClickListener);
                            lHolder.iComment1Username.setTag(R.id.comment1_username, lViewDetails);


                            lHolder.iComment2Username = (TextView) currentView.findViewById(R.id.comment2_username);
                            lHolder.iComment2Username.setOnClickListener(iParentClickListener);
                            lHolder.iComment2Username.setTag(R.id.comment2_username, lViewDetails);

                            lHolder.iCollageOptionLayout = (RelativeLayout) currentView.findViewById(R.id.picpal_option_layout);
                            lHolder.iSharePicpalLayout = (LinearLayout) currentView.findViewById(R.id.share_layout);
                            lHolder.iSharePicpalText = (TextView) currentView.findViewById(R.id.share_picpal_text);
                            lHolder.iImageShareDivider = currentView.findViewById(R.id.image_share_divider);

                            lHolder.iPreviewImages = new ImageView[4];
                            lHolder.iPreviewImages[0] = (ImageView) currentView.findViewById(R.id.intermediate_user_one);
                            lHolder.iPreviewImages[1] = (ImageView) currentView.findViewById(R.id.intermediate_user_two);
                            lHolder.iPreviewImages[2] = (ImageView) currentView.findViewById(R.id.intermediate_user_three);
                            lHolder.iPreviewImages[3] = (ImageView) currentView.findViewById(R.id.intermediate_user_four);

                            lHolder.iPreviewLayout = (RelativeLayout) currentView.findViewById(R.id.preview_container);

                            lHolder.iCameraLayout = new RelativeLayout[4];
                            lHolder.iCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_one);
                            lHolder.iCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_two);
                            lHolder.iCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_three);
                            lHolder.iCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_four);

                            lHolder.iPreviewContainer = new RelativeLayout[4];
                            lHolder.iPreviewContainer[0] = (RelativeLayout) currentView.findViewById(R.id.preview_container_one);
                            lHolder.iPreviewContainer[1] = (RelativeLayout) currentView.findViewById(R.id.preview_container_two);
                            lHolder.iPreviewContainer[2] = (RelativeLayout) currentView.findViewById(R.id.preview_container_three);
                            lHolder.iPreviewContainer[3] = (RelativeLayout) currentView.findViewById(R.id.preview_container_four);

                            lHolder.iPendingCoverRoot = new RelativeLayout[4];
                            lHolder.iBlurredImageText = new TextView[4];
                            lHolder.iMissedUserRoot = new RelativeLayout[4];
                            lHolder.iMissedUserText = new TextView[4];

                            // Layouts for fewer participants lack some of the four preview slots.
                            // The arrays always have length 4, and slots missing from the layout
                            // stay null. Every later access to these arrays checks for null.
                            int lPendingCoverPosition;
                            for (lPendingCoverPosition = 0; lPendingCoverPosition < 4; lPendingCoverPosition++) {
                                if (lHolder.iPreviewContainer[lPendingCoverPosition] != null) {
                                    lHolder.iPendingCoverRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.pending_inviation_layout_root);
                                    lHolder.iBlurredImageText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.picpal_pending_invitation_text_message);

                                    lHolder.iMissedUserRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_layout_root);
                                    lHolder.iMissedUserText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_info_text);
                                }
                            }

                            lHolder.iConvoCameraButton = new ImageView[4];
                            lHolder.iPreviewUpdateBorder = new View[4];

                            int lPreviewCount = 0;
                            int lResourceID;

                            for (lPreviewCount = 0; lPreviewCount < 4; lPreviewCount++) {
                                Logger.d(TAG, "For convo: lPreviewCount: " + lPreviewCount);
                                // Maps slot index 0 to 3 onto that slot's camera button ID. The
                                // loop bound means the default case is never taken.
                                switch (lPreviewCount) {
                                    case 0:
                                        lResourceID = R.id.convo_camera_button_one;
                                        break;
                                    case 1:
                                        lResourceID = R.id.convo_camera_button_two;
                                        break;
                                    case 2:
                                        lResourceID = R.id.convo_camera_button_three;
                                        break;
                                    case 3:
                                        lResourceID = R.id.convo_camera_button_four;
                                        break;
                                    default:
                                        lResourceID = 0;
                                        break;
                                }

                                if (lHolder.iPreviewContainer[lPreviewCount] != null) {
                                    Logger.d(TAG, "For convo: iPreviewContainer is not null. Checking for convocamerabutton");
                                    lHolder.iConvoCameraButton[lPreviewCount] = (ImageView) lHolder.iPreviewContainer[lPreviewCount].findViewById(lResourceID);
                                    lHolder.iPreviewUpdateBorder[lPreviewCount] = lHolder.iPreviewContainer[lPreviewCount].findViewById(R.id.preview_update_highlight);
                                    if (lHolder.iConvoCameraButton[lPreviewCount] != null) {
                                        Logger.d(TAG, "ConvoCameraButton is not null for position " + lPreviewCount + " Picpal at position: " + position);
                                    }
                                }
                            }

                            lHolder.iCompleteShareLayout = (RelativeLayout) currentView.findViewById(R.id.share_time_layout);

                            lHolder.iSocialShareIcon = (ImageView) currentView.findViewById(R.id.share_social_icon);
                            // Each camera layout carries the whole holder as its plain tag, so a
                            // handler given only the camera view can reach the rest of the row.
                            if (lHolder.iCameraLayout[0] != null) {
                                lHolder.iCameraLayout[0].setTag(lHolder);
                            }
                            if (lHolder.iCameraLayout[1] != null) {
                                lHolder.iCameraLayout[1].setTag(lHolder);
                            }
                            if (lHolder.iCameraLayout[2] != null) {
                                lHolder.iCameraLayout[2].setTag(lHolder);
                            }
                            if (lHolder.iCameraLayout[3] != null) {
                                lHolder.iCameraLayout[3].setTag(lHolder);
                            }

                            lHolder.iWaitingLayout = new RelativeLayout[4];
                            lHolder.iWaitingLayout[0] = (RelativeLayout) currentView.findViewById(R.id.user_status_one);
                            lHolder.iWaitingLayout[1] = (RelativeLayout) currentView.findViewById(R.id.user_status_two);
                            lHolder.iWaitingLayout[2] = (RelativeLayout) currentView.findViewById(R.id.user_status_three);
                            lHolder.iWaitingLayout[3] = (RelativeLayout) currentView.findViewById(R.id.user_status_four);

                            lHolder.iWaitingText = new TextView[4];
                            if (lHolder.iWaitingLayout[0] != null) {
                                lHolder.iWaitingText[0] = (TextView) lHolder.iWaitingLayout[0].findViewById(R.id.status_text);
                            }
                            if (lHolder.iWaitingLayout[1] != null) {
                                lHolder.iWaitingText[1] = (TextView) lHolder.iWaitingLayout[1].findViewById(R.id.status_text);
                            }
                            if (lHolder.iWaitingLayout[2] != null) {
                                lHolder.iWaitingText[2] = (TextView) lHolder.iWaitingLayout[2].findViewById(R.id.status_text);
                            }
                            if (lHolder.iWaitingLayout[3] != null) {
                                lHolder.iWaitingText[3] = (TextView) lHolder.iWaitingLayout[3].findViewById(R.id.status_text);
                            }

                            // Types 1 to 3 also resize the preview container, and only when that
                            // container exists in the layout. The other types resize just the
                            // collage image.
                            if (lViewType != 1 && lViewType != 2 && lViewType != 3) {
                                adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                            } else {
                                if (lHolder.iPreviewLayout != null) {
                                    adjustContainerSize(lHolder.iPreviewLayout, lViewType);
                                    adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                                }
                            }
                            lHolder.iLiveCameraLayout = new RelativeLayout[4];
                            lHolder.iLiveCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_one);
                            lHolder.iLiveCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_two);
                            lHolder.iLiveCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_three);
                            lHolder.iLiveCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_four);
                            // Recorded so that the next time this view is recycled, a type
                            // mismatch can be detected and the layout inflated again.
                            lHolder.iViewType = lViewType;
                        }

                        currentView.setTag(lHolder);

                    } else {
                        // Recycled view. If the holder was built for another view type, its
                        // Picasso/Glide caches are released before the layout is replaced. This
                        // stops image memory held by the old row from lingering. When the type
                        // matches, the holder is kept and lIsHolderReused is set, which later
                        // triggers explicit cache release.
                        lHolder = (ViewHolder) currentView.getTag();
                        if (lHolder.iViewType != lViewType) {
                            releaseCacheForCollage(lHolder);
                            releaseCacheForPreviews(lHolder);

                            Logger.d(TAG, "iViewType mismatch with lViewType. Loading it again.");

                            final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (lViewType == 1) {
                                Logger.d(TAG, "inflating count 2 for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_2, parent, false);
                            } else if (lViewType == 2) {
                                Logger.d(TAG, "inflating 3 count for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_3, parent, false);
                            } else if (lViewType == 3) {
                                Logger.d(TAG, "inflating 3 count for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_4, parent, false);
                            } else if (lViewType == 4) {
                                Logger.d(TAG, "inflating 4 count complete for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_2_completed, parent, false);
                            } else if (lViewType == 5) {
                                Logger.d(TAG, "inflating 5 count complete for position " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_item_count_4_completed, parent, false);
                            } else if (lViewType == 6) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                            } else if (lViewType == 7) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.convo_gallery_item_selfie, parent, false);
                            } else if (lViewType == 8) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.convo_gallery_item_3_1_2, parent, false);
                            } else if (lViewType == 9) {
                                Logger.d(TAG, "inflating start picpal card " + position);
                                currentView = layoutInflater.inflate(R.layout.convo_gallery_item_4_1_2_3, parent, false);
                            }

                            if (lViewType != 6) {

                                lHolder = new ViewHolder();
                                lHolder.iGalleryItemTopItem = (RelativeLayout) currentView.findViewById(R.id.description_layout);
                                lHolder.iImageViewContainer = (FrameLayout) currentView.findViewById(R.id.collage_image_layout);
                                lHolder.collageImage = (ImageView) currentView.findViewById(R.id.collage_image_item);

                                lHolder.iGalleryItemLayout = (RelativeLayout) currentView.findViewById(R.id.gallery_item);
                                lHolder.iGalleryItemLayout.setTag(R.id.gallery_item, lViewDetails);

                                lHolder.collageTime = (TextView) currentView.findViewById(R.id.collage_date_created);

                                lHolder.memberDetails = (TextView) currentView.findViewById(R.id.gallery_member_description);
                                lHolder.collageStatus = (TextView) currentView.findViewById(R.id.collage_error);

                                lHolder.sharePicpal = (ImageView) currentView.findViewById(R.id.post_picpal_image);

                                lHolder.iCommentButton = (ImageView) currentView.findViewById(R.id.comment_button);
                                lHolder.iCommentButton.setOnClickListener(iParentClickListener);
                                lHolder.iCommentButton.setTag(R.id.comment_button, lViewDetails);

                                lHolder.iLikeButton = (ImageView) currentView.findViewById(R.id.gallery_like_image);
                                lHolder.iLikeButton.setOnClickListener(iParentClickListener);
                                lHolder.iLikeButton.setTag(R.id.gallery_like_image, lViewDetails);

                                lHolder.iCommentCount = (TextView) currentView.findViewById(R.id.comment_count);
                                lHolder.iCommentCount.setOnClickListener(iParentClickListener);
                                lHolder.iCommentCount.setTag(R.id.comment_count, lViewDetails);

                                lHolder.iLikeCount = (TextView) currentView.findViewById(R.id.like_count);
                                lHolder.iLikeCount.setOnClickListener(iParentClickListener);
                                lHolder.iLikeCount.setTag(R.id.like_count, lViewDetails);

                                lHolder.iViewAllComment = (TextView) currentView.findViewById(R.id.view_comments);
                                lHolder.iViewAllComment.setOnClickListener(iParentClickListener);
                                lHolder.iViewAllComment.setTag(R.id.view_comments, lViewDetails);

                                lHolder.iHideButton = (ImageView) currentView.findViewById(R.id.hide_picpal_icon);
                                lHolder.iHideButton.setOnClickListener(iParentClickListener);
                                lHolder.iHideButton.setTag(R.id.hide_picpal_icon, lViewDetails);

                                lHolder.iCommentContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_comment_container);
                                lHolder.iComment1Username = (TextView) currentView.findViewById(R.id.comment1_username);
                                lHolder.iComment1Username.setOnClickListener(iParentClickListener);
                                lHolder.iComment1Username.setTag(R.id.comment1_username, lViewDetails);


                                lHolder.iComment2Username = (TextView) currentView.findViewById(R.id.comment2_username);
                                lHolder.iComment2Username.setOnClickListener(iParentClickListener);
                                lHolder.iComment2Username.setTag(R.id.comment2_username, lViewDetails);

                                lHolder.iCollageOptionLayout = (RelativeLayout) currentView.findViewById(R.id.picpal_option_layout);
                                lHolder.iSharePicpalLayout = (LinearLayout) currentView.findViewById(R.id.share_layout);
                                lHolder.iSharePicpalText = (TextView) currentView.findViewById(R.id.share_picpal_text);
                                lHolder.iImageShareDivider = currentView.findViewById(R.id.image_share_divider);

                                lHolder.iPreviewImages = new ImageView[4];
                                lHolder.iPreviewImages[0] = (ImageView) currentView.findViewById(R.id.intermediate_user_one);
                                lHolder.iPreviewImages[1] = (ImageView) currentView.findViewById(R.id.intermediate_user_two);
                                lHolder.iPreviewImages[2] = (ImageView) currentView.findViewById(R.id.intermediate_user_three);
                                lHolder.iPreviewImages[3] = (ImageView) currentView.findViewById(R.id.intermediate_user_four);

                                lHolder.iPreviewLayout = (RelativeLayout) currentView.findViewById(R.id.preview_container);
                                lHolder.iCameraLayout = new RelativeLayout[4];
                                lHolder.iCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_one);
                                lHolder.iCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_two);
                                lHolder.iCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_three);
                                lHolder.iCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.camera_layout_four);


                                lHolder.iPreviewContainer = new RelativeLayout[4];
                                lHolder.iPreviewContainer[0] = (RelativeLayout) currentView.findViewById(R.id.preview_container_one);
                                lHolder.iPreviewContainer[1] = (RelativeLayout) currentView.findViewById(R.id.preview_container_two);
                                lHolder.iPreviewContainer[2] = (RelativeLayout) currentView.findViewById(R.id.preview_container_three);
                                lHolder.iPreviewContainer[3] = (RelativeLayout) currentView.findViewById(R.id.preview_container_four);

                                lHolder.iPendingCoverRoot = new RelativeLayout[4];
                                lHolder.iBlurredImageText = new TextView[4];
                                lHolder.iMissedUserRoot = new RelativeLayout[4];
                                lHolder.iMissedUserText = new TextView[4];

                                int lPendingCoverPosition;
                                for (lPendingCoverPosition = 0; lPendingCoverPosition < 4; lPendingCoverPosition++) {
                                    if (lHolder.iPreviewContainer[lPendingCoverPosition] != null) {
                                        lHolder.iPendingCoverRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.pending_inviation_layout_root);
                                        lHolder.iBlurredImageText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.picpal_pending_invitation_text_message);

                                        lHolder.iMissedUserRoot[lPendingCoverPosition] = (RelativeLayout) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_layout_root);
                                        lHolder.iMissedUserText[lPendingCoverPosition] = (TextView) lHolder.iPreviewContainer[lPendingCoverPosition].findViewById(R.id.missed_user_info_text);
                                    }
                                }

                                lHolder.iConvoCameraButton = new ImageView[4];
                                lHolder.iPreviewUpdateBorder = new View[4];

                                int lPreviewCount = 0;
                                int lResourceID;

                                for (lPreviewCount = 0; lPreviewCount < 4; lPreviewCount++) {
                                    Logger.d(TAG, "For convo: lPreviewCount: " + lPreviewCount);
                                    switch (lPreviewCount) {
                                        case 0:
                                            lResourceID = R.id.convo_camera_button_one;
                                            break;
                                        case 1:
                                            lResourceID = R.id.convo_camera_button_two;
                                            break;
                                        case 2:
                                            lResourceID = R.id.convo_camera_button_three;
                                            break;
                                        case 3:
                                            lResourceID = R.id.convo_camera_button_four;
                                            break;
                                        default:
                                            lResourceID = 0;
                                            break;
                                    }

                                    if (lHolder.iPreviewContainer[lPreviewCount] != null) {
                                        Logger.d(TAG, "For convo: lPreviewCount: " + lPreviewCount + " getting convo icon");
                                        lHolder.iConvoCameraButton[lPreviewCount] = (ImageView) lHolder.iPreviewContainer[lPreviewCount].findViewById(lResourceID);
                                        lHolder.iPreviewUpdateBorder[lPreviewCount] = lHolder.iPreviewContainer[lPreviewCount].findViewById(R.id.preview_update_highlight);
                                        if (lHolder.iConvoCameraButton[lPreviewCount] != null) {
                                            Logger.d(TAG, "ConvoCameraButton is not null for position " + lPreviewCount + " Picpal at position: " + position);
                                        }
                                    }
                                }

                                lHolder.iCompleteShareLayout = (RelativeLayout) currentView.findViewById(R.id.share_time_layout);

                                lHolder.iSocialShareIcon = (ImageView) currentView.findViewById(R.id.share_social_icon);
                                if (lHolder.iCameraLayout[0] != null) {
                                    lHolder.iCameraLayout[0].setTag(lHolder);
                                }
                                if (lHolder.iCameraLayout[1] != null) {
                                    lHolder.iCameraLayout[1].setTag(lHolder);
                                }
                                if (lHolder.iCameraLayout[2] != null) {
                                    lHolder.iCameraLayout[2].setTag(lHolder);
                                }
                                if (lHolder.iCameraLayout[3] != null) {
                                    lHolder.iCameraLayout[3].setTag(lHolder);
                                }

                                lHolder.iWaitingLayout = new RelativeLayout[4];
                                lHolder.iWaitingLayout[0] = (RelativeLayout) currentView.findViewById(R.id.user_status_one);
                                lHolder.iWaitingLayout[1] = (RelativeLayout) currentView.findViewById(R.id.user_status_two);
                                lHolder.iWaitingLayout[2] = (RelativeLayout) currentView.findViewById(R.id.user_status_three);
                                lHolder.iWaitingLayout[3] = (RelativeLayout) currentView.findViewById(R.id.user_status_four);

                                lHolder.iWaitingText = new TextView[4];
                                if (lHolder.iWaitingLayout[0] != null) {
                                    lHolder.iWaitingText[0] = (TextView) lHolder.iWaitingLayout[0].findViewById(R.id.status_text);
                                }
                                if (lHolder.iWaitingLayout[1] != null) {
                                    lHolder.iWaitingText[1] = (TextView) lHolder.iWaitingLayout[1].findViewById(R.id.status_text);
                                }
                                if (lHolder.iWaitingLayout[2] != null) {
                                    lHolder.iWaitingText[2] = (TextView) lHolder.iWaitingLayout[2].findViewById(R.id.status_text);
                                }
                                if (lHolder.iWaitingLayout[3] != null) {
                                    lHolder.iWaitingText[3] = (TextView) lHolder.iWaitingLayout[3].findViewById(R.id.status_text);
                                }

                                if (lViewType != 1 && lViewType != 2 && lViewType != 3) {
                                    adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                                } else {
                                    if (lHolder.iPreviewLayout != null) {
                                        adjustContainerSize(lHolder.iPreviewLayout, lViewType);
                                        adjustCollageImageViewSize(lHolder.collageImage, lViewType);
                                    }
                                }
                                lHolder.iLiveCameraLayout = new RelativeLayout[4];
                                lHolder.iLiveCameraLayout[0] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_one);
                                lHolder.iLiveCameraLayout[1] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_two);
                                lHolder.iLiveCameraLayout[2] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_three);
                                lHolder.iLiveCameraLayout[3] = (RelativeLayout) currentView.findViewById(R.id.live_preview_holder_four);
                                lHolder.iViewType = lViewType;

                            } else {
                                lIsHolderReused = true;
                            }

                            currentView.setTag(lHolder);
                        } else {
                            lIsHolderReused = true;
                        }

                        // Recycled rows may still carry click listeners on the waiting layouts
                        // from a previous item. They are cleared here and not set again in this
                        // method.
                        if (lHolder.iWaitingLayout[0] != null) {
                            lHolder.iWaitingLayout[0].setOnClickListener(null);
                        }
                        if (lHolder.iWaitingLayout[1] != null) {
                            lHolder.iWaitingLayout[1].setOnClickListener(null);
                        }
                        if (lHolder.iWaitingLayout[2] != null) {
                            lHolder.iWaitingLayout[2].setOnClickListener(null);
                        }
                        if (lHolder.iWaitingLayout[3] != null) {
                            lHolder.iWaitingLayout[3].setOnClickListener(null);
                        }

                        if (lHolder.collageImage != null) {
                            lHolder.collageImage.setOnClickListener(iParentClickListener);
                        }

                        // Rebound on every reuse, because the holder still points its tags at the
                        // ViewDetails of the item it showed before.
                        lHolder.iCommentButton = (ImageView) currentView.findViewById(R.id.comment_button);
                        lHolder.iCommentButton.setOnClickListener(iParentClickListener);
                        lHolder.iCommentButton.setTag(R.id.comment_button, lViewDetails);

                        lHolder.iLikeButton = (ImageView) currentView.findViewById(R.id.gallery_like_image);
                        lHolder.iLikeButton.setOnClickListener(iParentClickListener);
                        lHolder.iLikeButton.setTag(R.id.gallery_like_image, lViewDetails);

                        lHolder.iViewAllComment = (TextView) currentView.findViewById(R.id.view_comments);
                        lHolder.iViewAllComment.setOnClickListener(iParentClickListener);
                        lHolder.iViewAllComment.setTag(R.id.view_comments, lViewDetails);

                        lHolder.iComment1Username.setOnClickListener(iParentClickListener);
                        lHolder.iComment1Username.setTag(R.id.comment1_username, lViewDetails);

                        lHolder.iComment2Username.setOnClickListener(iParentClickListener);
                        lHolder.iComment2Username.setTag(R.id.comment2_username, lViewDetails);

                        lHolder.iCommentCount = (TextView) currentView.findViewById(R.id.comment_count);
                        lHolder.iCommentCount.setOnClickListener(iParentClickListener);
                        lHolder.iCommentCount.setTag(R.id.comment_count, lViewDetails);

                        lHolder.iLikeCount = (TextView) currentView.findViewById(R.id.like_count);
                        lHolder.iLikeCount.setOnClickListener(iParentClickListener);
                        lHolder.iLikeCount.setTag(R.id.like_count, lViewDetails);

                        lHolder.iHideButton = (ImageView) currentView.findViewById(R.id.hide_picpal_icon);
                        lHolder.iHideButton.setOnClickListener(iParentClickListener);
                        lHolder.iHideButton.setTag(R.id.hide_picpal_icon, lViewDetails);
                    }

                    Logger.d(TAG, "holder.iViewType: " + lHolder.iViewType);

                    // Runs for both new and reused holders, so the share icon always reports the
                    // current item.
                    lHolder.iSocialShareIcon.setOnClickListener(iParentClickListener);
                    lHolder.iSocialShareIcon.setTag(R.id.share_social_icon, lViewDetails);

                    lHolder.iCollageID = imageItem.getmID();

                    // The block from here to the waiting-text reset puts every per-slot view back
                    // to its default state. Status handling later turns on only what applies to
                    // this item.
                    if (lHolder.iCameraLayout[0] != null) {
                        lHolder.iCameraLayout[0].setVisibility(View.GONE);
                    }
                    if (lHolder.iCameraLayout[1] != null) {
                        lHolder.iCameraLayout[1].setVisibility(View.GONE);
                    }
                    if (lHolder.iCameraLayout[2] != null) {
                        lHolder.iCameraLayout[2].setVisibility(View.GONE);
                    }
                    if (lHolder.iCameraLayout[3] != null) {
                        lHolder.iCameraLayout[3].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[0] != null) {
                        lHolder.iLiveCameraLayout[0].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[1] != null) {
                        lHolder.iLiveCameraLayout[1].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[2] != null) {
                        lHolder.iLiveCameraLayout[2].setVisibility(View.GONE);
                    }
                    if (lHolder.iLiveCameraLayout[3] != null) {
                        lHolder.iLiveCameraLayout[3].setVisibility(View.GONE);
                    }
                    //Setting the convo camera buttons as gone by default
                    if (lHolder.iConvoCameraButton[0] != null) {
                        lHolder.iConvoCameraButton[0].setVisibility(View.GONE);
                    }
                    if (lHolder.iConvoCameraButton[1] != null) {
                        lHolder.iConvoCameraButton[1].setVisibility(View.GONE);
                    }
                    if (lHolder.iConvoCameraButton[2] != null) {
                        lHolder.iConvoCameraButton[2].setVisibility(View.GONE);
                    }
                    if (lHolder.iConvoCameraButton[3] != null) {
                        lHolder.iConvoCameraButton[3].setVisibility(View.GONE);
                    }

                    //Setting the preview border layout as invisible
                    if (lHolder.iPreviewUpdateBorder[0] != null) {
                        lHolder.iPreviewUpdateBorder[0].setVisibility(View.INVISIBLE);
                    }

                    if (lHolder.iPreviewUpdateBorder[1] != null) {
                        lHolder.iPreviewUpdateBorder[1].setVisibility(View.INVISIBLE);
                    }
                    if (lHolder.iPreviewUpdateBorder[2] != null) {
                        lHolder.iPreviewUpdateBorder[2].setVisibility(View.INVISIBLE);
                    }
                    if (lHolder.iPreviewUpdateBorder[3] != null) {
                        lHolder.iPreviewUpdateBorder[3].setVisibility(View.INVISIBLE);
                    }


                    // Pending and missed-user covers are hidden, and the underlying preview image
                    // is shown again. A status-specific update may then cover a slot.
                    for (int lPendingCoverPosition = 0; lPendingCoverPosition < 4; lPendingCoverPosition++) {
                        if (lHolder.iPendingCoverRoot[lPendingCoverPosition] != null) {
                            lHolder.iPendingCoverRoot[lPendingCoverPosition].setVisibility(View.GONE);
                        }
                        if (lHolder.iMissedUserRoot[lPendingCoverPosition] != null) {
                            lHolder.iMissedUserRoot[lPendingCoverPosition].setVisibility(View.GONE);
                        }
                        if (lHolder.iPreviewImages[lPendingCoverPosition] != null) {
                            lHolder.iPreviewImages[lPendingCoverPosition].setVisibility(View.VISIBLE);
                        }
                    }

                    //Clearing the waiting texts by default
                    if (lHolder.iWaitingText[0] != null) {
                        lHolder.iWaitingText[0].setText("");
                    }
                    if (lHolder.iWaitingText[1] != null) {
                        lHolder.iWaitingText[1].setText("");
                    }
                    if (lHolder.iWaitingText[2] != null) {
                        lHolder.iWaitingText[2].setText("");
                    }
                    if (lHolder.iWaitingText[3] != null) {
                        lHolder.iWaitingText[3].setText("");
                    }

                    // Default share-layout state. The collage-type branches below may override it.
                    if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
                        alterVisibilityOfShareLayout(lHolder, false, false, true);
                    } else {
                        alterVisibilityOfShareLayout(lHolder, false, false, false);
                    }

                    lHolder.iSharePicpalLayout.setTag(R.id.share_layout, lViewDetails);
                    lHolder.iSharePicpalLayout.setOnClickListener(iParentClickListener);

                    // Pending image loads on this row's views are cancelled, so a slow load for
                    // the previously shown item cannot land on this row. The Picasso cancels for
                    // the preview images below run whether or not Picasso is enabled.
                    if (solmeraConfig.getInstance().isPicassoEnabled()) {
                        if (lHolder.collageImage != null) {
                            solmeraPicasso.with(getContext()).cancelRequest(lHolder.collageImage);
                        }
                        for (int lCount = 0; lCount < lHolder.iPreviewImages.length; lCount++) {
                            if (lHolder.iPreviewImages[lCount] != null) {
                                solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[lCount]);
                            }
                        }
                    } else {
                        Glide.clear(lHolder.collageImage);
                    }

                    if (lHolder.iPreviewImages[0] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[0]);
                    }

                    if (lHolder.iPreviewImages[1] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[1]);
                    }
                    if (lHolder.iPreviewImages[2] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[2]);
                    }
                    if (lHolder.iPreviewImages[3] != null) {
                        solmeraPicasso.with(getContext()).cancelRequest(lHolder.iPreviewImages[3]);
                    }

                    // Defaults for the text and comment views. The comment rows stay hidden unless
                    // a count above zero and parsed comments turn them on.
                    lHolder.collageStatus.setVisibility(View.VISIBLE);
                    lHolder.collageTime.setText("");
                    lHolder.memberDetails.setText("");
                    lHolder.iCommentContainer.setVisibility(View.GONE);
                    lHolder.iComment1Username.setVisibility(View.GONE);
                    lHolder.iComment2Username.setVisibility(View.GONE);
                    lHolder.iHideButton.setVisibility(View.GONE);

                    Logger.d(TAG, "lastupdate epoch is " + imageItem.getiLastUpdated());
                    int lUsersCount = imageItem.getiUsersCount();
                    Logger.d(TAG, "lUserCount: " + lUsersCount);
                    Logger.d(TAG, "MediaItem infomration is " + imageItem.toString());

                    // Update the views based on the Picpal status
                    String status = imageItem.getmStatus();
                    Logger.d(TAG, "Huddle status is " + status + " for subject " + imageItem.getmSubject());
                    // Status-driven visibility is applied before the collage-type branches, which
                    // may change the same views again.
                    updateVisibilityOnStatus(lHolder, status, imageItem);

                    String lPicpalCollageType = imageItem.getPicpalCollageType();
                    // For a "memory" collage, a Done status shows the single final image and hides
                    // the previews. Any other status shows the per-user previews instead. Caches
                    // of the view being hidden are released only when the holder was reused,
                    // because a fresh holder has nothing loaded.
                    if (lPicpalCollageType != null && lPicpalCollageType.equals("memory")) {
                        if (imageItem.getmStatus().equals("Done")) {

                            //If view holder is reused, explicitly release the preview cache.
                            if (lHolder.iPreviewLayout != null) {
                                lHolder.iPreviewLayout.setVisibility(View.GONE);
                                if (lIsHolderReused) {
                                    releaseCacheForPreviews(lHolder);
                                }
                            }
                            if (lHolder.collageImage != null) {
                                lHolder.collageImage.setVisibility(View.VISIBLE);
                                if (lIsHolderReused) {
                                    releaseCacheForCollage(lHolder);
                                }
                            }
                            assignCollageImageTag(lHolder, imageItem, null);
                            adjustCollageImageViewSize(lHolder.collageImage, imageItem, null);
                            handleImageAndText(lHolder, imageItem, true, null);
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);

                            if (!imageItem.isiIsMine()) {
                                //Disabling share layout if Picpal is not for current user
                                Logger.w(TAG, "Picpal ismine false");
                                alterVisibilityOfShareLayout(lHolder, false, true, false);
                            } else {
                                Logger.d(TAG, "Picpal ismine true");
                                // A non-null value is treated as a path to the local final image.
                                // A file that reports a zero or negative width or height is
                                // deleted. Its stored path is cleared and its size is reset to 0 x
                                // 0, so later code treats the image as absent.
                                String lPicpalImagePath = iPicpalEngine.doesPicpalFileExist(imageItem.getmID());

                                Point lFileResolution;

                                lFileResolution = solmeraFileUtils.getFileResolution(lPicpalImagePath);
                                if (lFileResolution != null) {
                                    Logger.d(TAG, "getview lPicpalImagePath lFileResolution: x " + lFileResolution.x + " y: " + lFileResolution.y);
                                    if (lFileResolution.x <= 0 || lFileResolution.y <= 0) {
                                        Logger.w(TAG, "File resolution is not correct. Deleting file");
                                        solmeraFileUtils.deleteFileFromPath(lPicpalImagePath);

                                        solmeraPicpal.saveCollageImage(imageItem.getmID(), "");
                                        solmeraPicpal.setImageSize(imageItem.getmID(), new Point(0, 0));
                                        lPicpalImagePath = "";
                                        imageItem.setmPath("");
                                    }
                                }

                                // Share stays disabled only when neither the plain image nor the
                                // version with text exists locally. In that case the running-share
                                // setting decides, as for unfinished Picpals.
                                if (lPicpalImagePath == null && !iPicpalEngine.doesPicpalFileWithTextExist(mContext, imageItem.getmID())) {
                                    Logger.d(TAG, "getview lPicpalImagePath is null. Hiding Share layout");
                                    if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()){
                                        alterVisibilityOfShareLayout(lHolder, false, false, true);
                                    }
                                    else {
                                        alterVisibilityOfShareLayout(lHolder, false, false, false);
                                    }
                                } else {
                                    Logger.d(TAG, "getview lPicpalImagePath not null. Showing Share layout");
                                    alterVisibilityOfShareLayout(lHolder, true, false, true);
                                }

                            }

                        } else {
                            Logger.d(TAG, "Picpal not done. Showing intermediate images");

                            adjustCollageImageViewSize(lHolder.collageImage, imageItem, null);
                            assignCollageImageTag(lHolder, imageItem, null);

                            if (lHolder.iPreviewLayout != null) {
                                lHolder.iPreviewLayout.setVisibility(View.VISIBLE);
                                if (lIsHolderReused) {
                                    releaseCacheForPreviews(lHolder);
                                }
                            }

                            if (lHolder.collageImage != null) {
                                lHolder.collageImage.setVisibility(View.GONE);
                                if (lIsHolderReused) {
                                    releaseCacheForCollage(lHolder);
                                }
                            }
                            if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
                                alterVisibilityOfShareLayout(lHolder, false, false, true);
                            } else {
                                alterVisibilityOfShareLayout(lHolder, false, false, false);
                            }
                            // Preview tags are assigned before the images are displayed, so the
                            // display code can match each slot to this item.
                            assignIntermediateImageTag(lHolder, imageItem, lViewDetails);
                            displayAllIntermediateImages(lHolder, imageItem, true);
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                        }
                    } else {
                        // Convo and other non-memory types always show the per-user previews. The
                        // collage cache is still released on reuse, in case the previous item
                        // showed a final image.
                        if (lHolder.iPreviewLayout != null) {
                            if (lIsHolderReused) {
                                releaseCacheForPreviews(lHolder);
                            }
                        }
                        if (lHolder.collageImage != null) {
                            if (lIsHolderReused) {
                                releaseCacheForCollage(lHolder);
                            }
                        }

                        // A completed convo enables sharing only for the owner. For others the
                        // share layout is put in its disabled state, the same as a finished memory
                        // collage.
                        if (imageItem.isConvoCompleted()) {
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                            if (!imageItem.isiIsMine()) {
                                //Disabling share layout if Picpal is not for current user
                                Logger.w(TAG, "Picpal ismine false");
                                alterVisibilityOfShareLayout(lHolder, false, true, false);
                            } else {
                                Logger.d(TAG, "Picpal ismine true");
                                alterVisibilityOfShareLayout(lHolder, true, false, true);
                            }
                        } else {
                            if (solmeraConfig.getInstance().ShouldAllowRunningPicpalShare()) {
                                alterVisibilityOfShareLayout(lHolder, false, false, true);
                            } else {
                                alterVisibilityOfShareLayout(lHolder, false, false, false);
                            }
                            lHolder.iGalleryItemLayout.setBackgroundResource(R.color.charcoal_grey);
                        }
                        assignIntermediateImageTag(lHolder, imageItem, lViewDetails);
                        displayAllIntermediateImages(lHolder, imageItem, true);

                    }

                    // A Pending item shows the word "Pending" instead of an age. Convos measure
                    // their age from the last selfie update, and all other types from the date
                    // received.
                    if (imageItem.getmStatus().equals("Pending")) {
                        lHolder.collageTime.setText("Pending");
                        Logger.d(TAG, "Picpal is pending. Showing intermediate images");
                    } else {
                        long lLastTimeUpdated = 0;
                        if (imageItem.isOfTypeConvo()) {
                            lLastTimeUpdated = imageItem.getLastSelfieUpdatedTimestamp();
                        } else {
                            lLastTimeUpdated = imageItem.getmDateReceived();
                        }
                        Logger.d(TAG, "Reveiced date epoch is " + lLastTimeUpdated);
                        String receivedTime = solmeraGenericUtils.getTimeDifference(lLastTimeUpdated);
                        Logger.d(TAG, "REceived invitation at " + receivedTime);
                        lHolder.collageTime.setText(receivedTime);
                    }

                    String collageSubject = imageItem.getmSubject();
                    String lCollageDescription = imageItem.getmDescription();
                    Logger.d(TAG, "Gallery COllage description is " + collageSubject);
                    // The line is hidden only when both subject and description are empty. A null
                    // in either one is treated as empty from here on.
                    if ((collageSubject == null || collageSubject.isEmpty()) && (lCollageDescription == null || lCollageDescription.isEmpty())) {
                        lHolder.memberDetails.setVisibility(View.GONE);
                    } else {
                        lHolder.memberDetails.setVisibility(View.VISIBLE);
                        if (collageSubject == null) {
                            collageSubject = "";
                        }
                        // The length is taken before the separator is appended, so the bold span
                        // covers only the subject. Example: a 4-character subject gets bold on 0
                        // to 4, and the thin typeface runs from 4 to the end of the appended text.
                        // An empty subject gives zero-length spans, and only the description
                        // shows.
                        int lCollageSubjectLength = collageSubject.length();

                        if (!collageSubject.isEmpty()) {
                            //Adding space only in case the string is not empty
                            collageSubject = collageSubject + " " + mContext.getResources().getString(R.string.with) + " ";
                        }


                        SpannableString lSpannableSubject = new SpannableString(collageSubject);
                        lSpannableSubject.setSpan(new StyleSpan(Typeface.BOLD), 0, lCollageSubjectLength, 0);
                        lSpannableSubject.setSpan(new TypefaceSpan("sans-serif-thin"), lCollageSubjectLength, lSpannableSubject.length(), 0);

                        lSpannableSubject.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableSubject.length(), 0);


                        if (lCollageDescription == null) {
                            lCollageDescription = "";
                        }

                        SpannableString lSpannableUserDescription = new SpannableString(lCollageDescription);
                        lSpannableUserDescription.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserDescription.length(), 0);
                        lSpannableUserDescription.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserDescription.length(), 0);

                        lHolder.memberDetails.setText(TextUtils.concat(lSpannableSubject, lSpannableUserDescription));


                    }

                    if (imageItem.getiIsShared()) {
                        Logger.d(TAG, "Image is shared. Changing bottom background");
                        lHolder.sharePicpal.setImageResource(R.drawable.shared_without_text_selector);
                        lHolder.iSharePicpalText.setText(R.string.shared);
                    } else {
                        Logger.d(TAG, "image is not shared");
                        lHolder.sharePicpal.setImageResource(R.drawable.share_without_text_selector);
                        lHolder.iSharePicpalText.setText(R.string.share_with_picpal_friends);
                    }

                    // The cached instance wins over imageItem for likes and comments. Like or
                    // comment changes made through the map survive a refresh of the list.
                    solmeraPicpal lPicpal = iImageHashMap.get(imageItem.getmID());
                    if (lPicpal == null) {
                        lPicpal = imageItem;
                        iImageHashMap.put(imageItem.getmID(), imageItem);
                    }

                    if (lPicpal.iIsLiked()) {
                        Logger.d(TAG, "Image is liked. Changing bottom background");
                        lHolder.iLikeButton.setImageResource(R.drawable.like_fill_33x31);
                    } else {
                        lHolder.iLikeButton.setImageResource(R.drawable.like_33x31);
                    }

                    long lLikeCount = lPicpal.getiLikesCount();
                    Logger.d(TAG, "Like count: " + lLikeCount);
                    lHolder.iLikeCount.setText("" + lLikeCount);
                    Logger.d("LikesCountTest:" + TAG, "3 : Likes " + lLikeCount);


                    long lCommentCount = lPicpal.getiCommentCount();

                    // Zero or a negative count hides both the comment container and the link. A
                    // count of exactly 1 uses the singular label, and higher counts use the
                    // plural.
                    if(lCommentCount <= 0){
                        lHolder.iCommentContainer.setVisibility(View.GONE);
                        lHolder.iViewAllComment.setVisibility(View.GONE);
                    } else if(lCommentCount ==1){
                        lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setText("view comment");
                    } else {
                        lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                        lHolder.iViewAllComment.setText("view all comments");
                    }


                    Logger.d(TAG, "Comment count: " + lCommentCount);


                    lHolder.iCommentCount.setText("" + lCommentCount);

                    String commentList = lPicpal.getiLastComments();
                    if (commentList != null) {
                        Logger.d(TAG, "Comment list " + commentList);
                        try {
                            // The last comments are stored as a JSON array string. If parsing
                            // fails, only a log entry is written, and the comment rows keep the
                            // hidden state set above.
                            JSONArray lCommentArray = new JSONArray(commentList);
                            String lUsername;
                            String lUserComment;
                            SpannableString lSpannableUsername;
                            SpannableString lSpannableUserComment;


                            for (int i = 0; i < lCommentArray.length(); i++) {
                                JSONObject lCommentObject = lCommentArray.getJSONObject(i);
                                lUsername = lCommentObject.optString("iDisplayName");
                                lUserComment = lCommentObject.optString("comment");

                                lSpannableUsername = new SpannableString(lUsername + ": ");
                                lSpannableUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, lSpannableUsername.length(), 0);
                                // Bold covers the whole "name: " text, but white stops two
                                // characters short of it, leaving ": " out. Example: "Ann: " has
                                // length 5, so white covers 0 to 3.
                                lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUsername.length() - 2, 0);

                                lSpannableUserComment = new SpannableString(lUserComment);
                                lSpannableUserComment.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserComment.length(), 0);
                                lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0, lSpannableUserComment.length(), 0);

                                if (i == 0) {
                                    lHolder.iComment2Username.setVisibility(View.VISIBLE);
                                    lHolder.iComment2Username.setText(TextUtils.concat(lSpannableUsername, lSpannableUserComment));
                                }
                            }
                        } catch (JSONException e) {
                            Logger.e(TAG, "JSONException ");
                            e.printStackTrace();
                        }
                    }

                    if (imageItem.getiServerStatusMessage() != null) {
                    }
                    // Status is re-queried for any item that is not Done once more than 20 have
                    // passed since its last download. The stored time is in milliseconds and is
                    // divided by 1000 before the call. The timestamp is written before
                    // enquirePicpal, so repeated getView calls within the window do not enquire
                    // again.
                    if (!imageItem.getmStatus().equals("Done") && (solmeraGenericUtils.getTimeDifferenceFromEpoch(imageItem.getLastTimeStatusDownloaded() / 1000) > 20)) {
                        Logger.d(TAG, "lTimeDifference is greater than 20 sec. Checking again");
                        imageItem.setLastTimeStatusDownloaded(System.currentTimeMillis());
                        enquirePicpal(imageItem.getmID());
                    }

                    // A finished memory collage with no local final image triggers a download.
                    // This is skipped while a download is already in progress for the item.
                    if (imageItem.getmStatus().equals("Done") && imageItem.getPicpalCollageType() != null && imageItem.getPicpalCollageType().equals("memory")) {
                        long lPicpalCompletedEpoch = 0, lTimeDifference = 0;

                        if (iPicpalEngine.doesPicpalFileExist(imageItem.getmID()) == null || iPicpalEngine.doesPicpalFileExist(imageItem.getmID()).isEmpty()) {

                            if (!imageItem.isDownloadInProgress()) {
                                Logger.d(TAG, "Picpal is completed and final image is not there. Downloading image");

                                lPicpalCompletedEpoch = imageItem.getPicpalCompletedEpoch();
                                // When no completion time is recorded yet, the current time is
                                // stored and the method returns early. The first download attempt
                                // then happens on a later getView, after the 20-unit window has
                                // passed.
                                if (lPicpalCompletedEpoch == 0) {
                                    Logger.d(TAG, "lPicpalCompletedEpoch is 0.");
                                    solmeraPicpal.setiPicpalCompletedEpoch(imageItem.getmID(), System.currentTimeMillis());
                                    return currentView;
                                }

                                Logger.d(TAG, "lPicpalCompletedEpoch is " + lPicpalCompletedEpoch + " getting time difference");

                                lTimeDifference = solmeraGenericUtils.getTimeDifferenceFromEpoch(lPicpalCompletedEpoch / 1000);
                                Logger.d(TAG, "lTimeDifference: " + lTimeDifference + " for subject: " + imageItem.getmSubject());
                                // Downloads are retried at most once per window. The completion
                                // epoch is reset to now before each attempt, which restarts the
                                // window.
                                if (lTimeDifference > 20) {
                                    Logger.d(TAG, "lTimeDifference is greater than 20 sec. Checking again");
                                    solmeraPicpal.setiPicpalCompletedEpoch(imageItem.getmID(), System.currentTimeMillis());
                                    downloadPicpalFromEngine(imageItem.getmID());
                                }
                            }
                        }
                    }

                    Logger.d(TAG, "getview: Orderby: " + imageItem.getPicpalOrderByEpoch() + " last updated: " + imageItem.getiLastUpdated() + " graceEpoch: " + imageItem.getmGraceEpoch() + " for position: " + position);
                } else {
                    // Should not happen: drop the entry and refresh the list
                    Logger.d(TAG, "THIS SHOULD NOT OCCUR: PicpalID is either null or empty. removing and Refreshing");
                    // The invalid entry is removed from mImageList and from the pending list.
                    // notifyDataSetChanged is posted to the main looper, so the adapter is told
                    // only after this getView call returns rather than during it.
                    mImageList.remove(position);
                    int lIndexInPendingPicpals = getPicpalIndex(iPendingPicpalsList, lViewDetails.iPicpalID);
                    if (lIndexInPendingPicpals != -1) {
                        iPendingPicpalsList.remove(lIndexInPendingPicpals);
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                Logger.d(TAG, "Position is " + position + " and it is start picpal card");
                Logger.d(TAG, "lViewType: " + lViewType);
                Logger.d(TAG, "Loading viewholder other than start Picpal card");
                // Inflate the Start Picpal Card
                if (currentView != null && currentView.getTag() == null && !((currentView.getTag()) instanceof ViewHolder)) {
                    if (lViewType == 6) {
                        lCameraHolder = (StartPicpalViewHolder) currentView.getTag();
                    } else {
                        if ((currentView.getTag()) instanceof ViewHolder) {
                            releaseCacheForCollage(((ViewHolder) (currentView.getTag())));
                            releaseCacheForPreviews(((ViewHolder) (currentView.getTag())));
                        }
                        Logger.d(TAG, "lViewtype mismatch for start picpal card. Loading again");
                        lCameraHolder = new StartPicpalViewHolder();
                        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                        lCameraHolder.iUserImageContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_image_container);
                        lCameraHolder.iRootView = (RelativeLayout) currentView.findViewById(R.id.gallery_start_picpal_root);
                        lCameraHolder.iUserImageOne = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_user_imageview_one);
                        lCameraHolder.iUserImageTwo = (ImageView) currentView.findViewById(R.id.gallery_start_card_user_imageview_two);
                        lCameraHolder.iStartCardCameraButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_camera_button);
                        lCameraHolder.iStartCardHideButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_hide);
                        currentView.setTag(lCameraHolder);
                    }
                } else {
                    Logger.d(TAG, "view is null. Inflating new start Picpal card");
                    lCameraHolder = new StartPicpalViewHolder();
                    final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    currentView = layoutInflater.inflate(R.layout.gallery_start_picpal_card, parent, false);
                    lCameraHolder.iUserImageContainer = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_image_container);
                    lCameraHolder.iRootView = (RelativeLayout) currentView.findViewById(R.id.gallery_start_picpal_root);
                    lCameraHolder.iUserImageOne = (RelativeLayout) currentView.findViewById(R.id.gallery_start_card_user_imageview_one);
                    lCameraHolder.iUserImageTwo = (ImageView) currentView.findViewById(R.id.gallery_start_card_user_imageview_two);
                    lCameraHolder.iStartCardCameraButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_camera_button);
                    lCameraHolder.iStartCardHideButton = (ImageView) currentView.findViewById(R.id.start_picpal_card_hide);
                    adjustStartPicpalCardContainerViewSize(lCameraHolder.iRootView);
                    currentView.setTag(lCameraHolder);
                }


                // The start card's tap target goes to the same parent listener as the collage
                // rows. That listener must tell the two apart by the view it receives.
                lCameraHolder.iUserImageContainer.setOnClickListener(iParentClickListener);

                if (iConfigPreference.getInt("startPicpalUsageCount", 0) >= 3) {
                    lCameraHolder.iStartCardHideButton.setVisibility(View.GONE);
                } else {
                    lCameraHolder.iStartCardHideButton.setVisibility(View.GONE);
                }

            }
        }
        else{
            // Contacts card for items with a null or empty ID. Only a recycled view of type 0
            // reuses its holder. Any other recycled view is replaced, and a ViewHolder's image
            // caches are released first.
            Logger.d(TAG, "It is a dummy Picpal");
            ContactViewHolder lHolder;
            final ContactViewHolder lContactsCardHolder;
            if (currentView == null) {
                Logger.d(TAG, "Showing friends information");
                final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                currentView = layoutInflater.inflate(R.layout.gallery_friend_invites_item, parent, false);
                lHolder = inflateFriendsLayout(currentView);

            } else {
                if (lViewType == 0) {
                    lHolder = (ContactViewHolder) currentView.getTag();
                } else {
                    if ((currentView.getTag()) instanceof ViewHolder) {
                        releaseCacheForCollage(((ViewHolder) (currentView.getTag())));
                        releaseCacheForPreviews(((ViewHolder) (currentView.getTag())));
                    }

                    Logger.d(TAG, "For dummy picpal lViewtype doesn't match");
                    final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    currentView = layoutInflater.inflate(R.layout.gallery_friend_invites_item, parent, false);
                    lHolder = inflateFriendsLayout(currentView);
                }
            }

                lContactsCardHolder = lHolder;
                lContactsCardHolder.iUserInfoContainerLayout.setOnClickListener(iParentClickListener);
                // The card update is posted to the view's message queue, so it runs after getView
                // has returned the view. The holder is captured through a final local for the
                // Runnable.
                lHolder.iUserInfoContainerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        showAndUpdateContactsCard(lContactsCardHolder);
                    }
                });
        }
        return currentView;
    }



}
