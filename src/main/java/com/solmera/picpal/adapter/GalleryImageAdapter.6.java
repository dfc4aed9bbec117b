package com.solmera.picpal.adapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraCommon.solmeraConfig;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * iImageHashMap is keyed by Picpal ID and looked up by the ID stored in each view holder. It can
 * also hold entries added from the database that are not in mImageList.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener,
                                                                                ResizableCameraPreview.onPreviewActionCallback {
    private static String TAG = "GalleryImageAdapter";
    private OnGalleryActionListener iGalleryActionListener;
    public HashMap<String, solmeraPicpal> iImageHashMap;

    private HashMap<String , solmeraPicpal> iInProgressPicpalHashMap;
    public boolean iShouldShowInvitation = true;
    private SharedPreferences iConfigPreference;
    private Context mContext;
    private List<solmeraPicpal> mImageList;
    public solmeraPicpalEngine iPicpalEngine;
    /**
     * Start cards tag their views with this holder. The timestamp and visible-view updates skip
     * such views.
     */
    public class StartPicpalViewHolder {
        RelativeLayout iRootView;
        RelativeLayout iUserImageContainer;
        public RelativeLayout iUserImageOne;
        ImageView iUserImageTwo;
        public ImageView iStartCardCameraButton;
        public ImageView iStartCardHideButton;
    }
    /**
     * This method is invoked when text information has been downloaded from the server. The text
     * information contains information about the users whose images are present in the Picpal. When
     * text information is received, the user images should be displayed in intermediate form. This
     * method gets invoked when text information has been obtained.
     * @param aHuddleID - Picpal ID
     * @param aTextInfo - Text information JSON received from the server.
     * @param aView - View from which this method is invoked.
     */
    public void updateTextInfo(String aHuddleID, String aTextInfo, View aView) {
        Logger.d(TAG, "updateTextInfo()++");
        if(aHuddleID == null || aTextInfo == null) {
            Logger.e(TAG, "ID or TextInfo null. Return");
            return;
        }

        // The text info is stored on the Picpal before the view checks, so the model is updated
        // even when no view is on screen.
        solmeraPicpal lHuddle = getPicpal(aHuddleID);
        if(lHuddle != null) {
            Logger.d(TAG, "Updating Textinfo for ID: "+aHuddleID+" with textinfo: "+aTextInfo);
            lHuddle.setiTextInfo(aTextInfo);
            Logger.d(TAG, "After assigning text info is "+lHuddle.getiTextInfo());
        }

        if(aView == null) {
            Logger.e(TAG, "aView is null. Return");
            return;
        }

        ViewHolder aHolder = (ViewHolder) aView.getTag();
        if(aHolder == null) {
            Logger.e(TAG, "aHolder is null");
            return;
        }

        JSONArray lHuddleTextInfo = null;

        try {
            // A string that is not a JSON array throws here. It is only printed, and no user
            // images are shown.
            lHuddleTextInfo = new JSONArray(aTextInfo);
            if(lHuddleTextInfo != null) {
                Logger.d(TAG, "Iterating throught text info for user info");
                try {
                    for (int lTextInfoPosition = 0; lTextInfoPosition < lHuddleTextInfo.length(); lTextInfoPosition++) {
                        JSONObject lTextObject = lHuddleTextInfo.getJSONObject(lTextInfoPosition);
                        String lUserID = lTextObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
                        // Each user listed gets an intermediate image. An entry without the user
                        // key throws and stops the loop, and users already drawn stay drawn.
                        displayIntermediateImage(aHolder, aHuddleID, lUserID, false);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "JSONException while iterating through text");
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.e(TAG, "Generic exception occured");
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * This method replaces the given Picpal in the Gallery list and hash map and moves it to the top.
     * @param aPicpal - Picpal to be displayed in the CardView.
     */
    public void updatePicpal(final solmeraPicpal aPicpal) {
        Logger.d(TAG, "updatePicpal() ++");
        if (aPicpal == null) {
            Logger.d(TAG, "aPicpal is null. Return");
            return;
        }

        // Posting to the main looper keeps changes to the list and map that back this adapter on
        // the UI thread, whatever thread calls in. The work runs later, so when this method
        // returns the list has not yet been changed.
        Handler lMainHandler = new Handler(Looper.getMainLooper());
        lMainHandler.post(new Runnable() {
            @Override
            public void run() {
                String lPicpalID = aPicpal.getmID();

                if (mImageList == null) {
                    mImageList = new ArrayList<solmeraPicpal>();
                }

                //Now update the picpal image at correct location in the list.
                int lPosition = getPicpalPosition(lPicpalID);
                // A result of -1 means the Picpal is not in the list. The list is then left alone,
                // and only the map entry and moveToTop apply.
                if (lPosition != -1) {
                    mImageList.set(lPosition, aPicpal);
                }

                Logger.d(TAG, "adding to hashmap after removal");
                iImageHashMap.put(lPicpalID, aPicpal);
                moveToTop(lPicpalID, aPicpal);

                if(iGalleryActionListener != null) {
                    // This listener is called on every update, whether or not the list was empty
                    // before.
                    iGalleryActionListener.OnFirstPicpalAdded();
                }
            }
        });

        Logger.d(TAG, "updatePicpal() --");
    }

    /**
     * This method gives position of Picpal in the Gallery. It iterates over the images present in
     * the Gallery and returns the position of the Picpal if it is present.
     * @param aPicpalID - ID of the Picpal whose position is to be found
     * @return - position of the Picpal in the list. -1 if the Picpal is not present.
     */
    public int getPicpalPosition(String aPicpalID) {
        Logger.d(TAG, "getPicpalPosition ++");
        int lReturnVal = -1;
        if (aPicpalID == null) {
            Logger.e(TAG, "ID is null. Return");
            return lReturnVal;
        }

        // This requires mImageList to be non-null; unlike updatePicpal, this method does not
        // create it. The first match wins.
        for (int lPicpalPosition = 0; lPicpalPosition < mImageList.size(); lPicpalPosition++) {
            solmeraPicpal lPicpal = mImageList.get(lPicpalPosition);
            // Entries with a null or empty ID are skipped at any position. Only position 0 is
            // expected to hold one, so any later one is also logged.
            if (lPicpal.getmID() == null || lPicpal.getmID().isEmpty()) {
                //Only the first card may be without an ID. Skip it either way.
                if(lPicpalPosition == 0) {
                    continue;
                } else {
                    Logger.e(TAG, "Invalid picpal in the middle of the list : "+lPicpalPosition);
                    continue;
                }
            }
            if (aPicpalID.equals(lPicpal.getmID())) {
                Logger.d(TAG, "Picpal found at position " + lPicpalPosition);
                lReturnVal = lPicpalPosition;
                break;
            }
        }

        Logger.d(TAG, "getPicpalPosition --");
        return lReturnVal;
    }

    /**
     * This method asks the engine to check the Server for updates of the given Picpal.
     * @param aPicpalID - Picpal ID which has to be looked in the server.
     */
    public void enquirePicpal(String aPicpalID){
        Logger.d(TAG, "checkPicpalStatus ++");
        if(aPicpalID == null) {
            Logger.d(TAG, "aPicpalID is null. Return");
            Logger.d(TAG, "checkPicpalStatus --");
            return;
        }

        if(!solmeraNetworkUtils.checkInternetConnection(mContext)) {
            Logger.w(TAG, "internet not present. Return");
            return;
        }
        Logger.d(TAG, "enquiring for Picpal ID "+aPicpalID);

        solmeraPicpal lPicpal = getPicpal(aPicpalID);
        if(lPicpal == null) {
            Logger.d(TAG, "Picpal Complete");
            return;
        }

        String lStatus = lPicpal.getmStatus();
        String lPicpalType = lPicpal.getPicpalCollageType();
        if(lPicpalType == null) {
            Logger.d(TAG, "lPicpalType is null. Return");
            return;
        }

        Logger.d(TAG, "lPicpalType: " +lPicpalType+" lStatus: "+lStatus);
        // Only memory Picpals check for local files. If either the plain file or the file with
        // text exists, the method returns before any server call.
        if(lPicpalType.equals("memory")) {
            Logger.d(TAG, "Picpal type is memory. Checking to download appropriate image");
            Logger.d(TAG, "checkPicpalStatus: lStatus: "+lStatus);

            boolean lPicpalFileWithTextExists = iPicpalEngine.doesPicpalFileWithTextExist(mContext,
                    aPicpalID);
            String lPicpalFile = iPicpalEngine.doesPicpalFileExist(aPicpalID);
            if(lPicpalFileWithTextExists || ((lPicpalFile != null) && !lPicpalFile.isEmpty())) {
                Logger.w(TAG, "either picpal file or with text exists. Not updating");
                return;
            }
            if (! lStatus.equals("Done")) {
                Logger.d(TAG, "Picpal is not done. Enquiring Picpal from server");
                iPicpalEngine.checkAndUpdatePicpal(aPicpalID);
            }
        }
        Logger.d(TAG, "enquirePicpal: Checking for updates in Convo");
        // This is reached by convo Picpals and by memory Picpals that have no local file.
        iPicpalEngine.checkAndUpdatePicpal(aPicpalID);

        Logger.d(TAG, "checkPicpalStatus --");
    }

    /**
     * This method checks how long the given Picpal has been waiting since it was received. If that
     * time is longer than the configured offline waiting period (43200 by default), the Picpal is
     * deleted.
     * @param aPicpalID - Picpal which has to be checked.
     * @param aStartedEpoch - Date (in epoch) when the Picpal was received.
     */
    private void checkForEligibility(String aPicpalID, long aStartedEpoch) {
        Logger.d(TAG, "checkForEligibility(id, epoch) ++");
        // A zero epoch means no receive date is known. In that case the Picpal is kept, not
        // deleted.
        if(aPicpalID == null || aStartedEpoch == 0) {
            Logger.e(TAG, "Either aPicpalID is null or received date epoc is 0. Deleting");
            Logger.d(TAG, "checkForEligibility(id, epoch) --");
            return;
        }

        Logger.d(TAG, "ID : "+aPicpalID+" date received epoc: "+aStartedEpoch);
        long lTimeElapsed = solmeraGenericUtils.getTimeDifferenceFromEpoch(aStartedEpoch);

        // The default applies only when the preference is unset. It is compared directly with the
        // value from getTimeDifferenceFromEpoch, so both must use the same unit.
        long lRemainingTime = iConfigPreference.getLong("OfflinePicpalWaitingPeriod", 43200);
        Logger.d(TAG, "lTimeElapsed: "+lTimeElapsed+" lRemainingTime: "+lRemainingTime);

        // The comparison is strictly greater, so a Picpal whose elapsed time exactly equals the
        // period is kept. The engine deletes its data before the adapter entry is removed.
        if(lTimeElapsed > lRemainingTime) {
            Logger.w(TAG, "lTImeElapse is greater than 300. Removing");
            iPicpalEngine.deletePicpal(mContext, aPicpalID);
            deleteHuddle(aPicpalID);
        }

        Logger.d(TAG, "checkForEligibility(id, epoch) --");
    }

    /**
     * View type codes:
     * 0 - When picpal ID is null or empty,
     * 1 - When two users picture is present,
     * 2 - When three user pictures are present,
     * 3 - Other cases
     * 4 - Memories, width to height 3:2
     * 5 - Memories, other sizes
     * 6 - Start Picpal card
     * 7, 8, 9 - Convo layouts
     * @return number of view types
     */
    @Override
    public int getViewTypeCount() {
        // This must stay greater than every value getItemViewType can return. The list view
        // requires types in the range 0 to count-1, and 10 covers 0 to 9.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        Logger.d(TAG, "getItemViewType() for position: "+position);
        Logger.d(TAG, "getItemviewType Should show "+iShouldShowInvitation);
        int lViewTypeNo = 0;
        // The position must be a valid index into mImageList.
        solmeraPicpal lPicpal = mImageList.get(position);
        String lPicpalID = lPicpal.getmID();
        String lPicpalCollageType = lPicpal.getPicpalCollageType();
        String lPicpalSubject = lPicpal.getmSubject();
        Logger.d(TAG," lPicpalSubject: "+lPicpalSubject);
        int lImageSendersSize = 0;

        Logger.d(TAG, "lPicpalID: "+lPicpalID+" lPicpalCollageType: "+lPicpalCollageType+
                " lImageSendersSize: "+lImageSendersSize);
        // The empty-ID check comes first so that the equals call on the next branch never sees a
        // null ID.
        if(lPicpal != null && ((lPicpalID == null) || lPicpalID.isEmpty())) {
            lViewTypeNo = 0;
            Logger.d(TAG, "getItemViewType: returning 0");
        } else if(lPicpal != null && lPicpalID.equals("StartPicpalCard")) {
            Logger.d(TAG, "getItemViewType: returning 6");
            lViewTypeNo =  6;
        } else if(lPicpalCollageType != null && lPicpalCollageType.equals("memory")) {
            int lWidth = lPicpal.getImageWidth();
            int lHeight = lPicpal.getImageHeight();

            Logger.d(TAG, "Getting view type based on size: "+lWidth+" lHeight: "+lHeight);
            //Check to determine is memories completed during view rendering for memories
            if(lWidth == 0 || lHeight == 0 || !lPicpal.isMemoriesCompleted()) {
                // When the size is unknown or memories are not completed, the layout is chosen by
                // user count: 2 gives type 1, 3 gives type 2, anything else gives type 3.
                Logger.d(TAG, "lWidth and height are 0. Getting usercount");
                int lUsersCount = lPicpal.getiUsersCount();
                Logger.d(TAG, "lUsersCount: "+lUsersCount);
                if(lUsersCount == 2) {
                    lViewTypeNo = 1;
                    Logger.d(TAG, "getItemViewType: returning 1");
                } else if(lUsersCount == 3) {
                    Logger.d(TAG, "getItemViewType: returning 2");
                    lViewTypeNo = 2;
                } else {
                    Logger.d(TAG, "getItemViewType: returning 3");
                    lViewTypeNo = 3;
                }

            } else if((lWidth*2) == (lHeight*3)) {
                Logger.d(TAG, "Returning 4");
                lViewTypeNo = 4;
            } else {
                Logger.d(TAG, "Returning 5");
                lViewTypeNo = 5;
            }
        } else {
            Logger.d(TAG, "Getting itemview for convo");
            // With this config flag set, the server layout string alone picks the type. User count
            // is used only when the flag is off.
            if(solmeraConfig.getInstance().isConsiderCurrentUsers()) {
                //Get layout type
                String lLayoutType = lPicpal.getiPicpalLayout();
                Logger.d(TAG, "lLayoutType: "+lLayoutType);
                try {
                    //Remove unwanted characters like [] and ,
                    Logger.d(TAG, "Removing [ character");
                    // The layout string is flattened to digits and read as a number. For example,
                    // "[1,2]" becomes "12" and type 2, "[2,1]" becomes "21" and type 9, and "[2]"
                    // becomes 2 and type 1. A null or non-numeric value throws, is caught, and
                    // falls through to type 3.
                    lLayoutType = lLayoutType.replace("[", "");
                    Logger.d(TAG, "after removal of [ "+lLayoutType);

                    Logger.d(TAG, "Removing ] character");
                    lLayoutType = lLayoutType.replace("]", "");
                    Logger.d(TAG, "after removal of ] "+lLayoutType);

                    Logger.d(TAG, "Removing [ character");
                    lLayoutType = lLayoutType.replace(",", "");
                    Logger.d(TAG, "after removal of , "+lLayoutType);
                    int lType = Integer.valueOf(lLayoutType);
                    Logger.d(TAG, "int lType: "+lType);
                    // Layout codes with no case here, such as 3 or 13, leave the switch and end
                    // with the default type 3.
                    switch (lType) {
                        case 2:
                            return 1;
                        case 1:
                            return 7;
                        case 12:
                            return 2;
                        case 11:
                            return 8;
                        case 22:
                            return 3;
                        case 21:
                            return 9;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.d(TAG, "Nothing matched. Returning default");
                return 3;
            }
            int lWidth = lPicpal.getImageWidth();
            int lHeight = lPicpal.getImageHeight();
            Logger.d(TAG, "Getting view type based on size");
            Logger.d(TAG, "lWidth and height are 0. Getting usercount");
            int lUsersCount = lPicpal.getiUsersCount();
            Logger.d(TAG, "lUsersCount: "+lUsersCount);
            if(lUsersCount == 2) {
                Logger.d(TAG, "Returning 1");
                lViewTypeNo = 1;
            } else if(lUsersCount == 3) {
                Logger.d(TAG, "Returning 2");
                lViewTypeNo = 2;
            } else {
                Logger.d(TAG, "Returning 3");
                lViewTypeNo = 3;
            }
        }

        return lViewTypeNo;
    }

    /**
     * This method is called from the views from ListView or GridView for updating the timestamp of the
     * Picpal in the captrue card. If Picpal is still in pending state, then it is shown as Pending,
     * else Picpal elapsed timestamp is marked as the timestamp in the view.
     *
     * @param aVisibleView - View which is currently visible on the screen in ListView or GridView
     */
    public void updateTimeStamp(View aVisibleView) {
        Logger.d(TAG, "updateTimeStamp()++");
        if(aVisibleView == null) {
            Logger.e(TAG, "aVisibleView is null");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        // Contact and start cards carry other holder classes. Returning here avoids the ViewHolder
        // cast below, which would throw ClassCastException.
        if(aVisibleView.getTag() instanceof ContactViewHolder || aVisibleView.getTag() instanceof
                StartPicpalViewHolder) {
            return;
        }

        ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
        if(lViewHolder == null) {
            Logger.e(TAG, "lViewHolder is null. Return");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        String lPicpalID = lViewHolder.iCollageID;
        if(lPicpalID == null) {
            Logger.e(TAG, "lPicpalID is null");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        Logger.d(TAG, "getting picpal for ID "+lPicpalID);
        solmeraPicpal lPicpal = iImageHashMap.get(lPicpalID);
        if(lPicpal == null) {
            Logger.e(TAG, "lPicpal is null");
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        String lStatus = lPicpal.getmStatus();
        // Pending Picpals show a label instead of a time. This is also where expired pending
        // Picpals get deleted, so refreshing a visible view can remove its Picpal.
        if(lStatus != null && lStatus.equals("Pending")) {
            lViewHolder.collageTime.setText("Pending");
            checkForEligibility(lPicpalID, lPicpal.getmDateReceived());
            Logger.d(TAG, "updateTimeStamp()--");
            return;
        }

        long lTimestamp;
        //For conversations, timestamp has to be from the last time user had taken picture
        if(lPicpal.isOfTypeConvo()) {
            lTimestamp = lPicpal.getLastSelfieUpdatedTimestamp();
        } else {
            lTimestamp = lPicpal.getmDateReceived();
        }

        String lElapsedTime= solmeraGenericUtils.getTimeDifference(lTimestamp);
        lViewHolder.collageTime.setText(lElapsedTime);

        Logger.d(TAG, "updateTimeStamp()--");
    }

    /**
     * This method is called from the views from ListView or GridView for updating the like and comment
     * count.
     * @param aVisibleView - View which is currently visible on the screen
     * @param aShouldUpdateImage - whether the image and text should be rendered again
     */
    public void updateVisibleView(View aVisibleView, boolean aShouldUpdateImage) {
        Logger.d(TAG, "updateVisibleView()++");

        if(aVisibleView == null) {
            Logger.e(TAG, "aVisibleView is null");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        // The other holder classes are excluded for the same reason, before the ViewHolder cast.
        if(aVisibleView.getTag() instanceof ContactViewHolder || aVisibleView.getTag() instanceof
                StartPicpalViewHolder) {
            return;
        }

        ViewHolder lViewHolder = (ViewHolder) aVisibleView.getTag();
        if(lViewHolder == null) {
            Logger.e(TAG, "lViewHolder is null. Return");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        String lPicpalID = lViewHolder.iCollageID;
        if(lPicpalID == null) {
            Logger.e(TAG, "lPicpalID is null");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        Logger.d(TAG, "getting picpal for ID "+lPicpalID);
        // The database lookup is required here. If it fails the method returns, even when the
        // adapter map holds a copy.
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);
        // Adapter's own copy of the picpal, if any
        solmeraPicpal lAdapterPicpal = iImageHashMap.get(lPicpalID);
        if(lPicpal == null) {
            Logger.e(TAG, "lPicpal is null");
            Logger.d(TAG, "updateVisibleView()--");
            return;
        }

        // Without an adapter copy, keep the database picpal in the hash map
        if(lAdapterPicpal == null) {
            lAdapterPicpal = lPicpal;
            iImageHashMap.put(lPicpalID, lAdapterPicpal);
        }
        // Counts come from the adapter copy, while the image, text and status come from the
        // database copy.
        lViewHolder.iCommentCount.setText(""+lAdapterPicpal.getiCommentCount());
        lViewHolder.iLikeCount.setText(""+lAdapterPicpal.getiLikesCount());
        if(aShouldUpdateImage) {
            Logger.d(TAG, "aaShouldUpdateImage is true. Updating new image");
            handleImageAndText(lViewHolder, lPicpal, true, null);

        }
        String lPicpalStatus = lPicpal.getmStatus();

        updateVisibilityOnStatus(lViewHolder, lPicpalStatus, lPicpal);

        Logger.d(TAG, "updateVisibleView()--");
    }

    /**
     * This method updates the Like and Comment count for the picpal
     * @param aPicpalID - whose Like and Comment count has to be updated
     * @param aView - View which contains the Like and Comment count information
     */
    public void updateLikeAndCommentCount(String aPicpalID, View aView) {
        Logger.d(TAG, "updateLikeCommentCount()++");

        if(aPicpalID == null || aView == null) {
            Logger.e(TAG, "Picpal or PicpalView is null. REturn");
            Logger.d(TAG, "updateLikeCommentCount()--");
            return;
        }

        solmeraPicpal lPicpal = iImageHashMap.get(aPicpalID);
        if(lPicpal == null) {
            Logger.e(TAG, "lPicpal is null");
            Logger.d(TAG, "updateLikeCommentCount()--");
            return;
        }

        //Get the View Holder
        ViewHolder lHolder = (ViewHolder) aView.getTag();
        // Recycled views can hold a different Picpal by the time this runs. Views whose holder ID
        // no longer matches are left untouched.
        if (lHolder != null && lHolder.iCollageID.equals(lPicpal.getmID())) {
            Logger.d(TAG, "updating like and comment count");
            int lImageResource;
            if(lPicpal.iIsLiked()) {
                lImageResource = R.drawable.like_fill_33x31;
            } else {
                lImageResource = R.drawable.like_33x31;
            }
            Logger.d("LikesCountTest:"+TAG, "2 : Likes "+lPicpal.getiLikesCount());
            //Update like image and download count.
            lHolder.iLikeButton.setImageResource(lImageResource);
            lHolder.iLikeCount.setText(""+lPicpal.getiLikesCount());
            lHolder.iCommentCount.setText(""+lPicpal.getiCommentCount());

            /* To handle the comment scenario */
            long lCommentCount = lPicpal.getiCommentCount();
            // A count of zero or less hides the comment area. Exactly 1 uses singular wording, and
            // more than 1 uses the "all" wording.
            if(lCommentCount <= 0){
                lHolder.iCommentContainer.setVisibility(View.GONE);
                lHolder.iViewAllComment.setVisibility(View.GONE);
            }
            else if (lCommentCount == 1) {
                lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setText("view comment");
            } else  {
                lHolder.iCommentContainer.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setVisibility(View.VISIBLE);
                lHolder.iViewAllComment.setText("view all comments");
            }
            Logger.d(TAG, "Comment count: " + lCommentCount);

            lHolder.iCommentCount.setText(lCommentCount+"");
            // Both comment rows are hidden first. The loop below shows row 2 again only for the
            // first comment, so later entries are parsed but never shown.
            if(lCommentCount != 0) {
                lHolder.iComment2Username.setVisibility(View.GONE);
                lHolder.iComment1Username.setVisibility(View.GONE);
            }

            String commentList = lPicpal.getiLastComments();
            if(commentList != null) {
                Logger.d(TAG, "Comment list " + commentList);
                try {
                    JSONArray lCommentArray = new JSONArray(commentList);
                    for (int i = 0; i < lCommentArray.length(); i++) {
                        JSONObject lCommentObject = lCommentArray.getJSONObject(i);

                        // optString yields an empty string for a missing key, so a comment with no
                        // name still renders with its ": " prefix.
                        String lUsername = lCommentObject.optString("iDisplayName");
                        String lUserComment = lCommentObject.optString("comment");

                        SpannableString lSpannableUsername = new SpannableString(lUsername+": ");
                        lSpannableUsername.setSpan ( new StyleSpan(Typeface.BOLD) , 0 , lSpannableUsername.length() , 0);
                        // The white colour stops two characters short, leaving the ": " separator
                        // out, while bold covers the whole span. For example, "ab" becomes "ab: "
                        // of length 4, with white on 0..2.
                        lSpannableUsername.setSpan(new ForegroundColorSpan(Color.WHITE), 0,lSpannableUsername.length()-2 , 0);

                        SpannableString lSpannableUserComment = new SpannableString(lUserComment);
                        lSpannableUserComment.setSpan(new TypefaceSpan("sans-serif-thin"), 0, lSpannableUserComment.length
                                (), 0);
                        lSpannableUserComment.setSpan(new ForegroundColorSpan(Color.WHITE), 0,lSpannableUserComment.length() , 0);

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

        }
    }

    
    public boolean isAnyPicpalInProgress() {
        // Both a null map and an empty map mean nothing is in progress.
        if(iInProgressPicpalHashMap == null) {
            return false;
        } else if (iInProgressPicpalHashMap.isEmpty()) {
            return false;
        }

        return true;
    }

    public void clearAllInDownloadProgress() {
        if(iInProgressPicpalHashMap == null) {
            return;
        } else if (iInProgressPicpalHashMap.isEmpty()) {
            return;
        }

        // The download flag is reset on every Picpal before the map is emptied. Otherwise they
        // would stay marked as downloading with no entry left to clear them.
        Iterator<solmeraPicpal> lPicpalIterator = iInProgressPicpalHashMap.values().iterator();
        while (lPicpalIterator.hasNext()) {
            solmeraPicpal lPicpal = lPicpalIterator.next();
            lPicpal.setDownloadInProgress(false);
        }

        iInProgressPicpalHashMap.clear();
    }
}
