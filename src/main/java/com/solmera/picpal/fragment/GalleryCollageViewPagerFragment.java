/*
 * Shows one collage from the home screen's shared image list as a pager page. newInstance stores
 * the page index in the arguments, and onCreate reads it back. onCreateView inflates the layout
 * and finds its views. onActivityCreated picks the entry from HomeScreenActivity's list, hands its
 * file to Picasso and hides the progress views for finished entries. mPictureCallBack swaps the
 * spinner for the image or the failure text once Picasso reports back, and onDestroy recycles the
 * bitmap being shown.
 */
package com.solmera.picpal.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.customview.ProgressDotView;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryCollageViewPagerFragment extends Fragment implements
        View.OnClickListener {
    private TextView mCollageFailedTextView;
    private ImageView mCollageImageView;
    private ProgressBar mProgress;
    private static String TAG = "CollageViewFragment";
    public ArrayList<solmeraPicpal> mImageFilesList;
    ProgressDotView iImageProgressView;
    private View mMainView;
    private int mSelectedImageNumber;
    private static String IMAGE_NUMBER_KEY = "ImageNumber";
    /**
     * Keeping the index in the arguments rather than in a field lets it survive the framework
     * recreating the fragment; onCreate reads it back.
     */
    public static GalleryCollageViewPagerFragment newInstance(
            int aImageNumberToDisplay) {
        Logger.d(TAG, "New instance of collageviewfragment is called");
        GalleryCollageViewPagerFragment newFragmentInstace = new GalleryCollageViewPagerFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_NUMBER_KEY, aImageNumberToDisplay);
        newFragmentInstace.setArguments(args);
        return newFragmentInstace;
    }

    /**
     * Picasso calls one of these on the main thread after into() finishes. Both hide the spinner,
     * then reveal either the image or the failure text.
     */
    public Callback mPictureCallBack = new Callback() {

        @Override
        public void onSuccess() {
            Logger.d(TAG, "Loading of image complete successfully");
            mProgress.setVisibility(View.INVISIBLE);
            mCollageImageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError() {
            Logger.d(TAG, "Loading of image failed");
            mProgress.setVisibility(View.INVISIBLE);
            mCollageFailedTextView.setVisibility(View.VISIBLE);
        }

    };

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mMainView = inflater
                .inflate(R.layout.gallery_collage_view, container, false);
        Logger.d(TAG, "oncreateView is called");
        Logger.d(TAG, "Selected image number from argument is "
                + mSelectedImageNumber);
        mCollageImageView = (ImageView) mMainView
                .findViewById(R.id.gallery_collage_image);
        mProgress = (ProgressBar) mMainView
                .findViewById(R.id.gallery_collage_wait_progress);
        mCollageFailedTextView = (TextView) mMainView
                .findViewById(R.id.gallery_collage_load_fail);
        iImageProgressView = ((ProgressDotView) mMainView
                .findViewById(R.id.collage_progress_indicator));
        return mMainView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires a HomeScreenActivity host. The list is the activity's own, and
        // mSelectedImageNumber must be a valid index in it or get() throws.
        mImageFilesList = ((HomeScreenActivity) getActivity()).mCollageImagesList;
        final String imagePath = getShownPath(mImageFilesList.get(mSelectedImageNumber));
        // getShownPath returns null only when the entry has no path. Then nothing is loaded, and
        // the spinner stays unless the status check below removes it.
        if (imagePath != null) {
            final File imageFile = new File(imagePath);
            if (imageFile != null) {
                Logger.d(TAG, "Displaying image in path " + imagePath);
                Picasso.with(getActivity()).load(imageFile)
                        .into(mCollageImageView, mPictureCallBack);
            }
        }
        final String imageStatus = mImageFilesList.get(mSelectedImageNumber)
                .getmStatus();
        // Done and Error entries need no progress views. For any other status, the dot view stays
        // visible and only Picasso's callback hides the spinner. getmStatus() must not be null
        // here.
        if (imageStatus.equals("Done") || imageStatus.equals("Error")) {
            Logger.d(TAG,
                    "Collage status is either done or error. Removing progressbar");
            mProgress.setVisibility(View.GONE);
            iImageProgressView.setVisibility(View.GONE);
        }
        mCollageImageView.setOnClickListener(this);
    }

    /**
     * The entry's file while it holds a picture; once the feed has drawn the captions on it and
     * deleted it (or it is empty), the captioned copy the feed keeps beside it ("a.jpg" gives
     * "a_withText.jpg").
     */
    public static String getShownPath(solmeraPicpal aPicpal) {
        String lPath = aPicpal.getmPath();
        // File.length() is 0 for a missing file as well as an empty one, so both fall back. Only a
        // lowercase .jpg or .jpeg ending is rewritten, and $1 keeps the matched extension, so
        // "b.jpeg" gives "b_withText.jpeg". Any other path comes back unchanged.
        return (lPath == null || new File(lPath).length() > 0) ? lPath : lPath.replaceFirst("(\\.jpe?g)$", "_withText$1");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to index 0 when the fragment was built without arguments.
        mSelectedImageNumber = (getArguments() != null) ? getArguments()
                .getInt(IMAGE_NUMBER_KEY) : 0;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.gallery_collage_image:
            Logger.d(TAG, "ImageView is clicked. Toggling");
            break;
        }

    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy of collageviewpager is called");
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory at once, and clearing the drawable afterwards
        // keeps the view from drawing a recycled bitmap. The cast expects the view to hold a
        // BitmapDrawable.
        if (mCollageImageView != null) {
            final BitmapDrawable imageDrawable = (BitmapDrawable) mCollageImageView
                    .getDrawable();
            if (imageDrawable != null) {
                final Bitmap imageBitmap = imageDrawable.getBitmap();
                if (imageBitmap != null && !imageBitmap.isRecycled()) {
                    try {
                        imageBitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Logger.d(TAG,
                    "mCollageImageView is not null. Destroying assigned image");
            mCollageImageView.setImageDrawable(null);
        }
    }
}
