package com.solmera.picpal.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import com.solmera.picpal.R;
import com.solmera.picpal.customview.ResizableCameraPreview;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for gallery cards. The list is laid out as optional leading cards (a start card and a
 * dummy card), then the section of picpals whose shouldRespond() is true, then all others. Each
 * section is kept in descending getPicpalOrderByEpoch() order.
 */
public class GalleryImageAdapter extends ArrayAdapter<solmeraPicpal> implements View.OnClickListener, ResizableCameraPreview.onPreviewActionCallback{

    private static String TAG = "GalleryImageAdapter";
    private Context mContext;
    private List<solmeraPicpal> mImageList;
    /**
     * Keyed by picpal ID. addNewPicpal and addSharedPicpal update it at once, while the list
     * catches up later on the main thread.
     */
    public HashMap<String, solmeraPicpal> iImageHashMap;
    private OnPicpalUpdateListener iOnPicpalUpdateListener;
    /**
     * Picpals that should be responded to, newest at index 0. Its size gives the length of the
     * pending section in mImageList, so it must change together with that section.
     */
    public List<solmeraPicpal> iPendingPicpalsList;

    public void setServerStatusMessage(String aHuddleID, String aServerMessage, String aHuddleStatus, View aViews){
        Logger.d(TAG,"setServerStatusMessage called");
        solmeraPicpal lPicpal = null;
        if(aHuddleID != null && aServerMessage != null){
            Logger.d(TAG,"ID "+aHuddleID+" Message "+aServerMessage);
            lPicpal = getPicpal(aHuddleID);
            if(lPicpal != null){
                Logger.d(TAG,"Found. Updating server status message");

                if(aHuddleStatus != null) {
                    lPicpal.setmStatus(aHuddleStatus);
                }
                lPicpal.setiServerStatusMessage(aServerMessage);
            }
            if(aViews == null){
                Logger.e(TAG, "aViews is null");
            }else {
                // Views are recycled, so the view is touched only if its holder still shows this
                // huddle ID.
                ViewHolder lViewHolder = (ViewHolder) aViews.getTag();
                if (lViewHolder != null && lViewHolder.iCollageID.equals(aHuddleID)) {

                    String lStatus = lPicpal.getmStatus();
                    if(lStatus == null){
                        Logger.d(TAG, "lStatus of setserverstatusmessage is null. Return");
                    }else {
                        if (lStatus.equals("Started") || lStatus.equals("Pending") || lStatus.equals("Done") ||
                                lStatus.equals("ConvoDone")) {
                            // These statuses hide the status view and free its space. Any other
                            // status keeps the space but hides it.
                            lViewHolder.collageStatus.setVisibility(View.GONE);
                        } else {
                            lViewHolder.collageStatus.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }else{
            Logger.e(TAG, "Either ID or Message is null. Return");
        }
    }

    public void addNewPicpal(solmeraPicpal aNewPicpal){
        Logger.d(TAG, "addNewPicpal called");
        if(aNewPicpal == null){
            Logger.d(TAG, "aNewPicpal is null. Return");
            return;
        }
        Logger.d(TAG, "Adding new Picpal to list and hashmap");

        iImageHashMap.put(aNewPicpal.getmID(), aNewPicpal);

        // The list change is deferred to the main thread, so right after this call the map holds
        // the picpal but the list may not.
        moveToTop(aNewPicpal.getmID(), aNewPicpal);

    }
    public void addSharedPicpal(solmeraPicpal aPicpal){
        Logger.d(TAG, "addSharedPicpal called");
        if(aPicpal == null){
            Logger.e(TAG, "aPicpal null. Return");
            return;
        }

        if(aPicpal.getmID() != null) {
            Logger.d(TAG, "checking if picpal exists");

            solmeraPicpal lExistsPicapl = iImageHashMap.get(aPicpal.getmID());

            // An existing entry is updated in place, so the instance already in the map and list
            // stays the one shown. A picpal with a null ID is ignored.
            if(lExistsPicapl == null) {
                iImageHashMap.put(aPicpal.getmID(), aPicpal);
                moveToTop(aPicpal.getmID(), aPicpal);
            }else{
                lExistsPicapl.setmDescription(aPicpal.getmDescription());
                lExistsPicapl.setiLastUpdated(aPicpal.getiLastUpdated());
                lExistsPicapl.setmSubject(aPicpal.getmSubject());
                lExistsPicapl.setmStatus(aPicpal.getmStatus());
                lExistsPicapl.setiLikesCount(aPicpal.getiLikesCount());
                lExistsPicapl.setiCommentCount(aPicpal.getiCommentCount());
                lExistsPicapl.setiLastComments(aPicpal.getiLastComments());
                moveToTop(aPicpal.getmID(), aPicpal);
            }
        }

    }

    /**
     * Only posts the work. The runnable locks this adapter, so list edits on the main thread are
     * serialized with other synchronized methods here.
     */
    public synchronized void moveToTop(String aPicpalID, solmeraPicpal aPicpal){
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            String iPicpalID = null;
            solmeraPicpal iPicpal = null;
            // Captures the arguments for use when the runnable runs on the main thread
            Runnable Init(String aPicpalID, solmeraPicpal aPicpal){
                iPicpalID = aPicpalID;
                iPicpal = aPicpal;
                return this;
            }
            @Override
            public void run() {
                synchronized (GalleryImageAdapter.this) {
                    Logger.d(TAG, "moveToTop called");
                    if (iPicpalID == null) {
                        Logger.e(TAG, "ID is null. Return");
                        return;
                    }
                    Logger.d(TAG, "Moving picpal to top with ID " + iPicpalID);
                    solmeraPicpal lPicpal = null;
                    int lIndex = 0;

                    lPicpal = getPicpal(iPicpalID);
                    int lInsertedAtIndex = 0;
                    if (mImageList == null) {
                        mImageList = new ArrayList<>();
                    }
                    if (lPicpal == null) {
                        Logger.e(TAG, "lPicpal is null");
                        if (iPicpal == null || iPicpal.getmID() == null || iPicpal.getmID().isEmpty()) {
                            Logger.e(TAG, "aPicpal is dummy and hence should not be added");
                        } else {
                            String lPicpalStatus = iPicpal.getmStatus();
                            if ((lPicpalStatus == null) || (lPicpalStatus.isEmpty())) {
                                Logger.d(TAG, "moveToTop: lPicpalStatus is null. Cannot update. Return");
                            } else {
                                int lTopIndex = 0;
                                int lBottomIndex = 0;
                                Logger.d(TAG, "moveToTop: lPicpalStatus " + lPicpalStatus);

                                // Inserts after the leading cards. The start card and the dummy
                                // card each add one slot when present.
                                lTopIndex = ((getStartPicpalCardPosition() != -1) ? 1 : 0) + ((doesDummyPicpalExists()) ? 1 : 0);
                                // A picpal that needs no response goes below the pending section,
                                // with the end of the list as the bottom bound. A picpal that
                                // needs a response is placed within the pending section and added
                                // to the front of iPendingPicpalsList.
                                if (!iPicpal.shouldRespond()) {
                                    lTopIndex = lTopIndex + iPendingPicpalsList.size();
                                    lBottomIndex = mImageList.size() - 1;
                                } else {
                                    // Computed before the picpal joins the pending list, so this
                                    // is the last index of the current pending section. With no
                                    // pending picpals it is top - 1, and linearInsert then inserts
                                    // at top.
                                    lBottomIndex = (lTopIndex + iPendingPicpalsList.size()) - 1;

                                    if (iPendingPicpalsList.size() == 0) {
                                        iPendingPicpalsList.add(iPicpal);
                                    } else {
                                        iPendingPicpalsList.add(0, iPicpal);
                                    }
                                }
                                lInsertedAtIndex = insertAtRightPlace(iPicpal, lTopIndex, lBottomIndex);
                                notifyDataSetChanged();
                                // Only a picpal landing at the head of its section triggers a
                                // scroll broadcast.
                                if (lInsertedAtIndex == lTopIndex) {
                                    solmeraBroadcastUtils.broadcastScrollToPicpal(mContext, iPicpal.getmID());
                                }
                                iPicpal = null;
                                iPicpalID = null;
                            }
                        }
                    } else {
                        lIndex = mImageList.indexOf(lPicpal);

                        if (lIndex == -1) {
                            Logger.d(TAG, "THIS CANNOT OCCUR: Assertion failed");
                        } else {
                            // Unlike the new-picpal branch, this always reserves one leading slot,
                            // plus one more if the dummy card exists.
                            int lTopIndex = (doesDummyPicpalExists() ? 1 : 0) + 1;
                            int lBottomIndex = 0;
                            int lIndexInPendingPicpals = getPicpalIndex(iPendingPicpalsList, lPicpal.getmID());
                            if (!lPicpal.shouldRespond()) {
                                if (lIndexInPendingPicpals != -1) {
                                    iPendingPicpalsList.remove(lIndexInPendingPicpals);
                                }
                                lTopIndex = lTopIndex + iPendingPicpalsList.size();
                                lBottomIndex = mImageList.size() - 2;//as we are about to remove one item from the list
                            } else {
                                // Minus two rather than minus one, because the picpal is removed
                                // from the list before insertion.
                                lBottomIndex = (lTopIndex + iPendingPicpalsList.size()) - 2;
                            }

                            mImageList.remove(lIndex);
                            lInsertedAtIndex = insertAtRightPlace(lPicpal, lTopIndex, lBottomIndex);

                            // If the picpal returns to the index it left, the listener is told
                            // instead of refreshing the whole list.
                            if (lInsertedAtIndex == lIndex) {
                                Logger.d(TAG, "index is Index is at the top");
                                iOnPicpalUpdateListener.OnPicpalUpdated(iPicpalID, null);
                            } else {
                                Logger.d(TAG, "notifyDataSetChanged() -EEEE");
                                notifyDataSetChanged();
                                if (lInsertedAtIndex == lTopIndex) {
                                    solmeraBroadcastUtils.broadcastScrollToPicpal(mContext, iPicpal.getmID());
                                }
                            }
                        }
                    }
                }
            }
        }.Init(aPicpalID, aPicpal));

    }

    public int insertAtRightPlace(solmeraPicpal aPicpal, int aStart, int aEnd){
        return linearInsert(aPicpal, aStart, aEnd);
    }

    /**
     * Scans aStart..aEnd and inserts before the first entry whose epoch is less than or equal to
     * aPicpal's, so ties go ahead of existing entries. Example: epochs [50, 40, 30] and new 35
     * give index 2. If nothing qualifies, the picpal goes at aEnd + 1. An empty range (aStart >
     * aEnd) inserts at aStart. aEnd must be below mImageList.size().
     */
    public int linearInsert(solmeraPicpal aPicpal, int aStart, int aEnd){
        int lIndexToBeInsertedAt = -1;

        Logger.d(TAG,"linearInsert: aStart: " + aStart + " aEnd: " + aEnd);

        if(aStart <= aEnd) {

            for (int i = aStart; i <= aEnd; i++) {
                solmeraPicpal lPicpal = mImageList.get(i);
                Logger.d(TAG,"linearInsert: Subject: " + aPicpal.getmSubject() + " aPicpal.getPicpalOrderByEpoch(): " + aPicpal.getPicpalOrderByEpoch()
                                    + " lPicpal.getPicpalOrderByEpoch(): " + lPicpal.getPicpalOrderByEpoch());
                if (aPicpal.getPicpalOrderByEpoch() >= lPicpal.getPicpalOrderByEpoch()) {
                    Logger.d(TAG,"linearInsert: order by of apicpal is greater than lPicpal");
                    lIndexToBeInsertedAt = i;
                    break;
                }
            }

            if(lIndexToBeInsertedAt == -1){
                lIndexToBeInsertedAt = aEnd+1;
            }
        }else{
            lIndexToBeInsertedAt = aStart;
        }

        Logger.d(TAG,"linearInsert: adding Picpal with subject: "+aPicpal.getmSubject()+" at position: "
                +lIndexToBeInsertedAt+ " with status in movetotop: "+aPicpal.getmStatus());
        // An index equal to the size appends to the end.
        if(mImageList.size() == lIndexToBeInsertedAt) {
            mImageList.add(aPicpal);
        }else{
            mImageList.add(lIndexToBeInsertedAt, aPicpal);
        }

        Logger.d(TAG,"linearInsert: lIndexToBeInsertedAt: "+ lIndexToBeInsertedAt);

        return lIndexToBeInsertedAt;
    }

    /**
     * Searches as if the range were in ascending epoch order, and inserts before an entry with an
     * equal epoch. Example: [10, 20, 30] on 0..2 with 25: mid 1 gives start 2, mid 2 gives end 1,
     * so it inserts at 2.
     */
    public int binaryInsert(solmeraPicpal aPicpal, int aStart, int aEnd){
        int lIndexToBeInsertedAt = -1;

        if(aStart <= aEnd) {
            int lStart = aStart;
            int lEnd = aEnd;
            int lMid = -1;

            do {
                lMid = (lStart + lEnd) / 2;
                solmeraPicpal lPicpal = mImageList.get(lMid);

                if (aPicpal.getPicpalOrderByEpoch() == lPicpal.getPicpalOrderByEpoch()) {
                    lIndexToBeInsertedAt = lMid;
                    break;
                } else if (aPicpal.getPicpalOrderByEpoch() < lPicpal.getPicpalOrderByEpoch()) {
                    lEnd = lMid - 1;
                } else if (aPicpal.getPicpalOrderByEpoch() > lPicpal.getPicpalOrderByEpoch()) {
                    lStart = lMid + 1;
                }
            } while (lStart <= lEnd);

            // No equal entry found: insert after the last smaller-range boundary
            if (lIndexToBeInsertedAt == -1) {
                lIndexToBeInsertedAt = lEnd + 1;
            }
        }else{
            lIndexToBeInsertedAt = aStart;
        }


        if(mImageList.size() == lIndexToBeInsertedAt){
            mImageList.add(aPicpal);
        }else {
            mImageList.add(lIndexToBeInsertedAt, aPicpal);
        }

        return lIndexToBeInsertedAt;
    }



    public void handleLike(View aLikedView, solmeraPicpal aPicpal, boolean aIsLiked){
        Logger.d(TAG, "handleLike called");
        if(aPicpal == null || aLikedView == null){
            Logger.e(TAG, "aPicpalID is null. Return");
            return;
        }

        Logger.d(TAG, "Updating like for ID : " + aIsLiked);
        Logger.d(TAG, "changin like state");
        // The count is stored unchanged. The like toggle alone does not alter it, and the count is
        // saved only when it is not negative.
        long lLikeCount = aPicpal.getiLikesCount();


        if ((aPicpal.isiIsLiked() && (aIsLiked == false)) || (aPicpal.isiIsLiked() == false && (aIsLiked == true))) {
            Logger.w(TAG, "like status are same. Not altering count");
        }
        aPicpal.setiIsLiked(aIsLiked);

        if(lLikeCount >= 0) {
            aPicpal.setiLikesCount(lLikeCount);
            iImageHashMap.put(aPicpal.getmID(), aPicpal);
            aPicpal.save();
        }

        ViewHolder lHolder = (ViewHolder)aLikedView.getTag();
        // Views are recycled, so the button and count are updated only while the view still shows
        // this picpal.
        if(lHolder.iCollageID.equals(aPicpal.getmID())) {
            Logger.d(TAG, "ID from picpal matches with holder. Changing status");
            lHolder.iLikeCount.setText(""+lLikeCount);
            Logger.d("LikesCountTest:"+TAG, "1 : Likes "+ lLikeCount);

            if(aIsLiked) {
                lHolder.iLikeButton.setImageResource(R.drawable.like_fill_33x31);
            }else{
                lHolder.iLikeButton.setImageResource(R.drawable.like_33x31);
            }
        }
    }

    /**
     * Rendering is posted to the image view's queue, so it runs on the UI thread. Nothing happens
     * if the holder has no image view. The caller's listener, if given, receives the render error
     * string.
     */
    private void handleImageAndText(final ViewHolder aHolder, final solmeraPicpal aPicpal, final boolean aShouldDeleteImageWithText, final solmeraImageUtils.OnImgAndTxtRenderCompletionListener aListener){
        if(aHolder.collageImage != null){
            aHolder.collageImage.post(new Runnable() {
                @Override
                public void run() {
                    if(aListener == null){
                        displayImageAndText(aHolder, aPicpal, null, false , aShouldDeleteImageWithText);
                    }else{
                        displayImageAndText(aHolder, aPicpal, new solmeraImageUtils.OnImgAndTxtRenderCompletionListener() {
                            @Override
                            public void OnImgAndTxtRenderComplete(String aError) {
                                if(aListener != null){
                                    aListener.OnImgAndTxtRenderComplete(aError);
                                }
                            }
                        }, false,aShouldDeleteImageWithText);
                    }
                }
            });
        }

    }

}
