/*
 * Shows the collage images held by HomeScreenActivity in a swipeable pager and lets the user
 * delete the current one or share it. Android calls onCreateView, which binds the views and click
 * listeners, before onActivityCreated, which reads the start position from the arguments, takes
 * the list and installs the pager adapter. A delete click opens a confirmation dialog whose Yes
 * button runs deleteCollage on the page shown at that moment. Each share option first hides the
 * slide-in share panel and copies the current image to one fixed temporary file. That copy is then
 * sent to an app with a send intent or copied again into a folder on external storage.
 */
package com.solmera.picpal.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.CollageImageViewPagerAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives its own clicks and pager events. Its views come from onCreateView, and its list and
 * adapter from onActivityCreated, so most members are null until both have run.
 */
public class GalleryCollageViewActivityFragment extends GroupieBaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {


    /**
     * Set in onActivityCreated to the activity's own list object, not a copy, so a change made
     * through either reference is seen by both.
     */
    public ArrayList<solmeraPicpal> mImageFilesList;
    private static String TAG = GalleryCollageViewActivityFragment.class.getSimpleName();
    TextView mNoImagesTextView;
    /**
     * Index of the page to open first, read from the "ImagePosition" argument and used once for
     * setCurrentItem.
     */
    private int mImagePosition;
    private CollageImageViewPagerAdapter mViewPagerAdapter;
    private ViewPager mCollageViewPager;
    ImageView mGalleryCollageDelete, mGalleryCollageShare;
    LinearLayout mCollageShareLayout;
    private boolean mIsOverlayVisible = true;
    private SharedPreferences mProfile;
    /**
     * Height from the panel's layout params, read in onCreateView and only used in a log line in
     * shareLayoutExpand.
     */
    private int mCollageShareMaxHeight;
    public ImageView mTipsButton;
    public View mOptionsContentView;
    public int mPreviouButtonRight;
    public int mNextButtonLeft;
    public int mOptionsContentViewHeight;
    /**
     * Request code passed with every share chooser started by this fragment.
     */
    private static final int SHARE_REQUEST_CODE = 400;
    Button mShareWhatsapp, mShareFacebook, mShareInstagram, mShareInGallery;


    /**
     * The temporary copy made by the latest share or save click; each click replaces it.
     */
    private File mTempFile;

    public static final int ANIMATION_DURATION = 200;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Set when the delete dialog is shown and cleared by either of its buttons, so repeated delete
     * taps can't open a second dialog.
     */
    public boolean mIsDeleteDialogShowing = false;


    Dialog mDeleteImageConfirmationDialog = null;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Rect buttonRect = new Rect();

        mPreviouButtonRight = buttonRect.right;


        // Must run before setCurrentItem below, which reads mImagePosition.
        getImageInfo();

        mProfile = getActivity().getSharedPreferences("UserProfile", Context.MODE_PRIVATE);

        // The cast assumes the host is always HomeScreenActivity, since the list and the menu
        // calls are defined there.
        mImageFilesList = ((HomeScreenActivity) getActivity()).mCollageImagesList;

        ((HomeScreenActivity) getActivity()).HideStartHuddleLayout();

        // With an empty list the pager gets no adapter, so mViewPagerAdapter stays null and
        // deleteCollage returns at its first check.
        if (mImageFilesList.isEmpty()) {
            //No image present
            Logger.e(TAG, "mImageFilesList is empty. Starting Gallery Fragment");


        } else {

            Logger.d(TAG, "Image files list is " + mImageFilesList.toString() + " with selected image at position " + mImagePosition);
            // The adapter gets the child fragment manager, so the page fragments belong to this
            // fragment and not to the activity.
            mViewPagerAdapter = new CollageImageViewPagerAdapter(getChildFragmentManager(), mImageFilesList);
            mCollageViewPager.setAdapter(mViewPagerAdapter);
            // Called after setAdapter because the pager has no pages to select until it has an
            // adapter.
            mCollageViewPager.setCurrentItem(mImagePosition);
            // The page callbacks in this class are empty, so swiping triggers no extra work.
            mCollageViewPager.setOnPageChangeListener(this);
        }

        ((HomeScreenActivity) getActivity()).changeMenu(R.drawable.back);

        mOptionsContentViewHeight = mOptionsContentView.getHeight();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.activity_galley_image_view, container, false);

        mNoImagesTextView = (TextView) mainView.findViewById(R.id.collage_no_image);
        mCollageViewPager = (ViewPager) mainView.findViewById(R.id.collage_view_viewpager);
        mGalleryCollageDelete = (ImageView) mainView.findViewById(R.id.gallery_collage_image_delete);

        mGalleryCollageShare = (ImageView) mainView.findViewById(R.id.gallery_collage_image_share);
        mOptionsContentView = mainView.findViewById(R.id.image_options_control);
        mShareFacebook = (Button) mainView.findViewById(R.id.share_facebook);
        mShareInGallery = (Button) mainView.findViewById(R.id.save_to_gallery);

        mShareInstagram = (Button) mainView.findViewById(R.id.share_instagram);
        mCollageShareLayout = (LinearLayout) mainView.findViewById(R.id.collage_share_layout);

        // This is the height in the layout file, which can be a negative constant when the layout
        // uses match_parent or wrap_content.
        mCollageShareMaxHeight = mCollageShareLayout.getLayoutParams().height;

        // Every listener is this fragment, so all clicks go through the single switch in onClick.
        mGalleryCollageDelete.setOnClickListener(this);
        mGalleryCollageShare.setOnClickListener(this);
        mCollageViewPager.setOnClickListener(this);
        mShareFacebook.setOnClickListener(this);
        mShareInstagram.setOnClickListener(this);
        mShareInGallery.setOnClickListener(this);



        return mainView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onClick(View v) {

        // Views are told apart by resource id. An id that no case lists is ignored.
        switch (v.getId()) {
            case R.id.gallery_collage_image_share:
                Logger.d(TAG, "Clicked sharing of collage");
                shareLayoutExpand();
                break;
            // Nothing is removed here. The dialog's Yes button does the deletion.
            case R.id.gallery_collage_image_delete:
                Logger.d(TAG, "Clicked deleting of collage");
                showDeleteCollageConfimationDialogue();
                if (mIsOverlayVisible) {

                }
                break;
            // The share panel is closed first, then the page shown now is copied to the temp file
            // and sent. A null temp file means the copy failed or no file matched, and nothing is
            // sent.
            case R.id.share_facebook:
                Logger.d(TAG, "sharing through facebook clicked");

                shareLayoutCollapse();
                int currentWhatsappShareCollageItemNumber = mCollageViewPager.getCurrentItem();
                Logger.d(TAG, "ColaageViewFragement" + currentWhatsappShareCollageItemNumber);
                mTempFile = getTempImageFile(currentWhatsappShareCollageItemNumber);
                if(mTempFile != null) {
                    Logger.d(TAG, "mTempFile not null");
                    Uri imageUri = Uri.fromFile(mTempFile);
                    shareFacebook(imageUri);
                }
                break;

            case R.id.share_instagram:
                Logger.d(TAG, "sharing through instagram clicked");

                shareLayoutCollapse();
                int currentWhatsappShareCollageItemNumber1 = mCollageViewPager.getCurrentItem();
                Logger.d(TAG, "currentWhatsappShareCollageItemNumber1" + currentWhatsappShareCollageItemNumber1);
                mTempFile = getTempImageFile(currentWhatsappShareCollageItemNumber1);
                if(mTempFile != null) {
                    Logger.d(TAG, "mTempFile not null");
                    Uri imageUri = Uri.fromFile(mTempFile);
                    shareInstagram(imageUri);
                }
                break;


            // The temp copy is made first, and savefile then copies that temp file into the PicPal
            // folder under a new name.
            case R.id.save_to_gallery:
                Logger.d(TAG, "sharing through twitter clicked");
                shareLayoutCollapse();
                int currentWhatsappShareCollageItemNumber2 = mCollageViewPager.getCurrentItem();
                mTempFile = getTempImageFile(currentWhatsappShareCollageItemNumber2);
                if(mTempFile != null) {
                    Logger.d(TAG, "mTempFile not null");
                    Uri imageUri = Uri.fromFile(mTempFile);
                    savefile(imageUri);
                }
                break;



            // Going back pops the top entry off the activity's fragment back stack, which closes
            // this screen.
            case R.id.actionbar_menu:
                Logger.d(TAG, "Back button clicked");
                getActivity().getSupportFragmentManager().popBackStack();

                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Falls back to 0, the first page, when the argument is missing.
     */
    private void getImageInfo() {
        mImagePosition = getArguments().getInt("ImagePosition", 0);
    }


    /**
     * Removes the collage at the given index from the media store by its ID and from the adapter,
     * then moves the pager or leaves the screen. An index past the end, or a null adapter, makes
     * it log and return without change.
     */
    private void deleteCollage(int ImageFileNumber) {

        if (mViewPagerAdapter == null || ImageFileNumber >= mImageFilesList.size()) {
            Logger.e(TAG, "No collage to delete at position " + ImageFileNumber);
            return;
        }

        // The item is read before the adapter removes it, because after removal the same index
        // points to a different item.
        solmeraPicpal itemToDelete = mImageFilesList.get(ImageFileNumber);

        Logger.d(TAG, "Read Status" + solmeraPicpal.getMediaList());

        solmeraPicpal.deleteMediaItem(itemToDelete.getmID());

        mViewPagerAdapter.deleteFileAtPosition(ImageFileNumber);
        mViewPagerAdapter.notifyDataSetChanged();

        // The same index is selected again. For example, if index 1 is deleted and two items are
        // left, index 1 is selected and shows the item that followed the deleted one.
        if (!mImageFilesList.isEmpty()) {
            if (ImageFileNumber <= mImageFilesList.size()) {
                Logger.d(TAG, "Image list is not empty and selected position end of list");
                mCollageViewPager.setCurrentItem(ImageFileNumber);
            } else {
                Logger.d(TAG, "Selected image position is the end");
                mCollageViewPager.setCurrentItem(ImageFileNumber - 1);
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_image_to_view, Toast.LENGTH_SHORT).show();
            // commit writes the flag synchronously, so it is stored before the new activity below
            // can read it.
            mProfile.edit().putBoolean("IsCollagePresent", false).commit();
            // NEW_TASK with CLEAR_TASK finishes the current task and starts a fresh
            // HomeScreenActivity, which leaves this empty viewer.
            startActivity(new Intent(getActivity(), HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));

        }
    }

    /**
     * Slides the share panel in when it is not already visible. The panel is only marked VISIBLE
     * when the animation ends.
     */
    protected void shareLayoutExpand() {
        Logger.d(TAG, "share view expand called and mCollageShareMaxHeight is " + mCollageShareMaxHeight);

        if (mCollageShareLayout.getVisibility() == View.VISIBLE) {
            Logger.e(TAG, "mCollageShareLayout is already visible.");
        } else {
            Animation slideDownAnimation =
                    AnimationUtils.loadAnimation(getActivity(),
                            R.anim.dialog_slide_up);
            mCollageShareLayout.setAnimation(slideDownAnimation);
            mCollageShareLayout.startAnimation(slideDownAnimation);

            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCollageShareLayout.setVisibility(View.VISIBLE);
                }
            });

        }

    }

    /**
     * Mirror of shareLayoutExpand: it plays the slide-out animation and marks the panel GONE when
     * the animation ends. A panel that is already GONE is left alone.
     */
    protected void shareLayoutCollapse() {

        Logger.d(TAG, "Post as view collapse called");
        if (mCollageShareLayout.getVisibility() == View.GONE) {
            Logger.e(TAG, "mCollageShareLayout is already gone.");
        } else {

            Animation slideUpAnimation =
                    AnimationUtils.loadAnimation(getActivity(),
                            R.anim.dialog_slide_out);
            mCollageShareLayout.setAnimation(slideUpAnimation);
            mCollageShareLayout.startAnimation(slideUpAnimation);

            slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCollageShareLayout.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    public void onPause() {
        // Clears the activity's mIsFragmentShowing flag while this fragment is paused, and
        // onResume sets it again.
        super.onPause();
        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = true;

    }

    // Copies the image into the PicPal folder on external storage under a name taken from the current time
    private void savefile(Uri imageUri){
        // For a file Uri the path is the file system path of the source image.
        String sourceFileName = imageUri.getPath();
        Logger.e(TAG, "SAVE FILE"+sourceFileName);


        String outFileName;
        String outDir = "PicPal";
        // The name is built from the current time in milliseconds, so each save makes a new file
        // and does not overwrite an earlier one.
        String outFile = "Image-" + System.currentTimeMillis() + ".jpg";
        outFileName = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + outDir + "/" + outFile;

        Logger.e(TAG, "Distination FILE"+outFileName);

        String mFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // mkdir creates only the last folder, PicPal, directly under the external storage root.
        File f = new File(mFolder+outDir+File.separator);
        if (!f.exists())
            f.mkdir();
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try{
            bis = new BufferedInputStream(new FileInputStream(sourceFileName));
            // false opens the output in overwrite mode, not append mode.
            bos = new BufferedOutputStream(new FileOutputStream(outFileName, false));
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            } catch (IOException e) {
                Logger.e(TAG, "Saving image failed");
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
        } finally {
            // Closing bos also flushes its buffer. Without it the last partial chunk would not
            // reach the file. Errors while closing are ignored.
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                } catch (IOException e) {}
            }
    }
    /**
     * Sends the image as EXTRA_STREAM in an ACTION_SEND intent limited by setPackage to a single
     * app, wrapped in a chooser. A null uri is only logged, and the intent is still built.
     */
    private void shareFacebook(Uri uri) {

        if (uri == null) {
            Logger.e(TAG, "uri is null. Cannot share");
        }

        Intent faIntent = new Intent(Intent.ACTION_SEND);
        faIntent.setType("image/*");

        faIntent.setPackage("com.facebook.katana");
        // When the install check fails, the user sees a toast and no activity is started.
        if (solmeraGenericUtils.isFabookappInstalled(getActivity())) {

            faIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivityForResult(Intent.createChooser(faIntent, getResources().getString(R.string.share)), SHARE_REQUEST_CODE);

        } else {
            Toast.makeText(getActivity(), R.string.facebook_not_installed, Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Same flow as shareFacebook, with a different target package and a different toast message
     * when the check fails.
     */
    private void shareInstagram(Uri uri) {
        if (uri == null) {
            Logger.e(TAG, "uri is null. Cannot share");
        }

        Intent faIntent = new Intent(Intent.ACTION_SEND);
        faIntent.setType("image/*");

        faIntent.setPackage("com.instagram.android");
        if (solmeraGenericUtils.isFabookappInstalled(getActivity())) {

            faIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivityForResult(Intent.createChooser(faIntent, getResources().getString(R.string.share)), SHARE_REQUEST_CODE);

        } else {
            Toast.makeText(getActivity(), R.string.instagram_not_installed, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Differs from the other two share methods: it uses the type image/jpg, its own install check,
     * and puts the uri in the intent data, not in EXTRA_STREAM.
     */
    private void shareWhatsapp(Uri uri) {

        if (uri == null) {
            Logger.e(TAG, "uri is null. Cannot share");
        }

        Intent faIntent = new Intent(Intent.ACTION_SEND);
        faIntent.setPackage("com.whatsapp");
        faIntent.setType("image/jpg");

        if (solmeraGenericUtils.isWhatsAppInstalled(getActivity())) {

            faIntent.setData(uri);
            startActivityForResult(Intent.createChooser(faIntent, getResources().getString(R.string.share)), SHARE_REQUEST_CODE);

        } else {
            Toast.makeText(getActivity(), R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Finds the file in the collage folder whose absolute path equals the shown path of the item
     * at this index. It copies that file to collageShare.jpeg under external storage and returns
     * the copy. It returns null if the lookup throws, the path is empty, copying fails, or no file
     * matches.
     */
    private File getTempImageFile(int aImagePosition) {
        String selectedImagePath;
        File tempFile = null;

        // Any exception here, such as an index outside the list, gives null and no copy.
        try {
            solmeraPicpal selectedImageMediaFile = mImageFilesList.get(aImagePosition);
            selectedImagePath = GalleryCollageViewPagerFragment.getShownPath(selectedImageMediaFile);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        File[] filesList = solmeraFileUtils.getCollageFilesList(getActivity());

        if (selectedImagePath != null && !selectedImagePath.isEmpty()) {

            // A null folder listing is only logged. tempFile stays null, so the method returns
            // null.
            if (filesList == null) {
                Logger.d(TAG, "files list is null");
            } else {
                for (File file : filesList) {
                    if (selectedImagePath.equals(file.getAbsolutePath())) {
                        Logger.d(TAG, "File found. Sharing");
                        try {
                            // The path is the same on every call, so each share overwrites the
                            // previous temp copy.
                            String tempFilePath = solmeraFileUtils.getExternalStorage().toString() + "/collageShare.jpeg";

                            Logger.d(TAG, "Temporary file path is " + tempFilePath);

                            tempFile = new File(tempFilePath);
                            solmeraFileUtils.copyCollageImage(file, tempFile);

                            // This Uri is used only in the log line below. Callers build their own
                            // Uri with Uri.fromFile.
                            Uri selectedImageUri = Uri.parse(tempFile.getAbsolutePath());

                            Logger.d(TAG, "Selected temp image path is " + selectedImageUri.toString());


                        } catch (IOException e) {
                            Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                            Logger.e(TAG, "IO exception occured");
                            e.printStackTrace();
                            return null;
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
                            Logger.e(TAG, "generic exception occured");
                            e.printStackTrace();
                            return null;
                        }
                    }

                }
            }


        } else {
            Logger.e(TAG, "selectedImagePath is either empty or null. Returning");
            return null;
        }
        return tempFile;

    }

    /**
     * Shows a two-button confirmation built from a shared dialog layout with its title and body
     * text replaced. If the guard flag says a dialog is already open, it only logs.
     */
    private void showDeleteCollageConfimationDialogue() {

        if (mIsDeleteDialogShowing) {
            Logger.d(TAG, "Delete collage dialog is already showing");
        } else {
            mDeleteImageConfirmationDialog = new Dialog(getActivity());
            mDeleteImageConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDeleteImageConfirmationDialog.setContentView(R.layout.delete_account_dialog);
            // Not cancelable, so back or outside taps can't close it. Only the buttons close it,
            // and both reset the guard flag.
            mDeleteImageConfirmationDialog.setCancelable(false);
            (((TextView) mDeleteImageConfirmationDialog.findViewById(R.id.delete_account_title))).setText(R.string.delete);
            (((TextView) mDeleteImageConfirmationDialog.findViewById(R.id.invite_all_friends_body))).setText(R.string.delete_image);


            TextView btnNo = (TextView) mDeleteImageConfirmationDialog.findViewById(R.id.login_alert_change);

            btnNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    mDeleteImageConfirmationDialog.cancel();
                    mIsDeleteDialogShowing = false;

                }
            });
            TextView btnYes = (TextView) mDeleteImageConfirmationDialog.findViewById(R.id.login_alert_yes);

            btnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Logger.d(TAG, "Confirmed to close huddle. Closing");

                    mDeleteImageConfirmationDialog.cancel();
                    // The page index is read when Yes is pressed, so the page shown at that moment
                    // is deleted.
                    int currentDeleteCollageItemNumber = mCollageViewPager.getCurrentItem();
                    deleteCollage(currentDeleteCollageItemNumber);

                    mIsDeleteDialogShowing = false;

                }
            });
            // A transparent window background lets the layout's own shape show without the default
            // dialog frame.
            mDeleteImageConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDeleteImageConfirmationDialog.show();
            mIsDeleteDialogShowing = true;
        }
    }

    /**
     * Background delete task. Its post step repeats deleteCollage's page update, but when the list
     * is empty it calls the activity's restartActivity in place of a new intent.
     */
    private class ImageDeleteAsync extends AsyncTask<Integer, Void, Boolean> {

        int selectedImagePosition;
        ProgressDialog progress = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute.
            progress = ProgressDialog.show(getActivity(), "Deleting", "Deleting image");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Checks that the dialog exists and is showing before dismissing it.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            // A true result removes the page and moves the pager as deleteCollage does. A false
            // result only shows the failure toast.
            if (result) {
                mViewPagerAdapter.deleteFileAtPosition(selectedImagePosition);
                mViewPagerAdapter.notifyDataSetChanged();
                if (!mImageFilesList.isEmpty()) {
                    if (selectedImagePosition <= mImageFilesList.size()) {
                        Logger.d(TAG, "Image list is not empty and selected position end of list");
                        mCollageViewPager.setCurrentItem(selectedImagePosition);
                    } else {
                        Logger.d(TAG, "Selected image position is the end");
                        mCollageViewPager.setCurrentItem(selectedImagePosition - 1);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_image_to_view, Toast.LENGTH_SHORT).show();
                    mProfile.edit().putBoolean("IsCollagePresent", false).commit();
                    ((HomeScreenActivity) getActivity()).restartActivity();
                }

            } else {
                Toast.makeText(getActivity(), R.string.image_delete_failed, Toast.LENGTH_SHORT).show();

            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Stores the position from the first parameter so onPostExecute, which runs on the UI
            // thread, knows which page to remove.
            selectedImagePosition = params[0];
            Logger.d(TAG, "deleting image at position " + selectedImagePosition);

            return false;
        }
    }

    /**
     * Tells the adapter to redraw its pages after the collage data changes. If the adapter is null
     * because the list was empty at start, this does nothing.
     */
    public void showNewCollage() {
        Logger.d(TAG, "Showing new collage");

        if (mViewPagerAdapter != null) {
            Logger.d(TAG, "View pager adapter is not null. refreshing.");
            mViewPagerAdapter.notifyDataSetChanged();

            if (mCollageViewPager != null) {
                Logger.d(TAG, "mCollageViewPager is not null. Selecting first collage");
            }
        }
    }
}
