/*
 * Feeds a list of shared wall images, binding each entry's relative received time, subject,
 * description and picture into a recycled row. When an entry has no local image path, getView
 * starts a MediaDownloadEngine download. Its success callback writes the saved path into the
 * matching list entry and the model's static store, then refreshes the list. The row is then bound
 * again and takes the display branch, which scales the picture to screen width. addNewWall
 * prepends entries unless their share ID is already present, and unshareFromWall removes one by
 * share ID.
 */
package com.solmera.picpal.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.MediaDownloadEngine;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraSharedPicpal;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.util.Iterator;
import java.util.List;

public class MyWallAdapter extends ArrayAdapter<solmeraSharedPicpal> {
	private static String TAG = "MyWallAdapter";
	private Context iContext;
	private List<solmeraSharedPicpal> iImageList;
	private String iAccessToken = "";
	private String iRefreshToken = "";
	private String iUserID = "";
	
	public MyWallAdapter(Context context, List<solmeraSharedPicpal> mImageList) {
		super(context, R.layout.picpal_list_item, mImageList);
		iContext = context;
		iImageList = mImageList;
		
		// The context's application object must be a PicpalApplication with a non-null profile.
		// The tokens and user ID are copied once here, so this adapter does not see later profile
		// changes.
		solmeraProfile lUserProfile = ((PicpalApplication) context.getApplicationContext()).getProfileUser();
		
		iAccessToken = lUserProfile.getAccessToken();
		iRefreshToken = lUserProfile.getRefreshToken();
		iUserID = lUserProfile.getmUserID();
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows rather than failing.
		return iImageList == null ? 0 : iImageList.size();
	}	
	
	@Override
	public solmeraSharedPicpal getItem(int position) {
		return super.getItem(position);
	}	
	
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        // Rows are inflated only when the list has no recycled view; otherwise the holder stored
        // in the tag supplies the child views without repeated lookups.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) iContext .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.picpal_list_item, null);

            holder = new ViewHolder();

            holder.comment = (TextView) rowView.findViewById(R.id.item_text);
            holder.collageImage = (ImageView) rowView.findViewById(R.id.wall_image_item);
            holder.collageTime = (TextView) rowView.findViewById(R.id.wall_date_created);
            holder.collageSubject = (TextView) rowView.findViewById(R.id.share_picpal_subject);
            holder.collageDescription = (TextView) rowView.findViewById(R.id.wall_image_description);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        
        // A recycled row still shows the previous entry's values, so every field is cleared before
        // binding. Subject and description stay blank when the entry's value is null.
        holder.collageImage.setImageResource(R.drawable.gallery_default_background);
        holder.collageTime.setText("");
        holder.collageDescription.setText("");
        holder.collageSubject.setText("");

        Logger.d(TAG, "Position is " +position);
        
        final solmeraSharedPicpal imageItem = iImageList.get(position);

        Logger.d(TAG, "MediaItem infomration is " +imageItem.toString());
        
        long dateCreated = imageItem.getReceivedDate();

        Logger.d(TAG, "Reveiced date epoch is " +dateCreated);
        
        String receivedTime = solmeraGenericUtils.getTimeDifference(dateCreated);

        Logger.d(TAG, "REceived invitation at " +receivedTime);

        holder.collageTime.setText(receivedTime);

        String collageSubject = imageItem.getiSubject();
        
        if(null != collageSubject) {
        	Logger.d(TAG, "wall subject is " +collageSubject);
        	holder.collageSubject.setText(collageSubject);
        }
        
        String lCollageDescription = imageItem.getiWallDescription();

        if(null != lCollageDescription) {
            Logger.d(TAG, "COllage description is " +lCollageDescription);
            holder.collageDescription.setText(lCollageDescription);
        }

        String imagePath = imageItem.getiSharedImagePath();
        
        // Sanity check
        if(null == imagePath  || imagePath.isEmpty() ) {
        	// With no path, every bind of this row creates a new engine and request until a
        	// download succeeds and the path is filled in.
        	Logger.e(TAG, "imagePath is either null or empty. Removing image from view");
            holder.collageImage.setImageResource(R.drawable.gallery_default_background);

        	// Since image is not downloaded yet. Go ahead and download it..
        	MediaDownloadEngine sharedImageDownloadEngine = new MediaDownloadEngine(iContext);
        	sharedImageDownloadEngine.registerForCollageDownloadListener(new MediaDownloadEngine.onCollageDownloadListener() {
				@Override
				public void onCollageDownloadSuccess(String aMediaID,
						String aSavedImagePath) {
					Logger.d(TAG, "onCollageDownloadSuccess called");
					
					// Both values are needed: the ID finds the entry, and the path is what the
					// next bind displays.
					if(aMediaID != null && aSavedImagePath != null) {
						Logger.d(TAG, "SharedImage downloaded with ID " +aMediaID+ " and path " +aSavedImagePath);
						
						// Found the wall. Update the shared image path with saved shared image path
						addImageToList(aMediaID, aSavedImagePath);
						
						// The same ID and path are also handed to the model class's static
						// addShareImagePath.
						solmeraSharedPicpal.addShareImagePath(aMediaID, aSavedImagePath);
						
			        	// Notifiy the adapter to show the newly added image
			        	notifyDataSetChanged();

					}
				}
				
				// Failure is ignored: the row keeps the default background. Because the path is
				// still empty, the next bind requests the download again.
				@Override
				public void onCollageDownloadFailed(String aMediaID,
						String aError) {
				}
				
			});
        	// The request is identified by share ID and type. The success callback's media ID is
        	// matched against share IDs in addImageToList.
        	sharedImageDownloadEngine.downloadSharedImage(imageItem.getiShareID(), imageItem.getiShareType());
        	
        } else {
	        Point lScreenSize = solmeraImageUtils.getScreenSize(iContext);
	        
	        int lWidth = lScreenSize.x;
	        
	        // The height follows the file's aspect ratio at full screen width, in integer math
	        // with the multiply first: an 800 x 600 file on a 1080-wide screen gives 600 * 1080 /
	        // 800 = 810.
	        Point lImageSizeInDip = solmeraImageUtils.getImageSizeFromFile(imagePath);
	        
	        // Scale the height to keep the image's aspect ratio at screen width
	        int lHeight = lImageSizeInDip.y * lWidth / lImageSizeInDip.x;
	        
	        Logger.d(TAG, "Image width : " +lWidth);
	        Logger.d(TAG, "Image height : " +lHeight);
	
	        // Download the image to the imageview
	        solmeraImageUtils.displayThumbnailImage(iContext, imagePath, lWidth, lHeight, holder.collageImage);
        }
        
        return rowView;
    }

	/**
	 * Searches linearly for the first entry whose share ID equals aShareID and sets only that
	 * entry's path; with no match the list is unchanged. It does not refresh the view; the caller
	 * does.
	 */
	private void addImageToList(String aShareID, String aSavedPath) {
		Logger.d(TAG, "addImageToList called");
		
		if(aShareID == null || aSavedPath == null) {
			Logger.e(TAG, "Either aShareID or aSavedPath is null. Returning");
			return;
		}
		
		Logger.d(TAG, "Adding imagepath is to list with ID " +aShareID);
		
		solmeraSharedPicpal lWall = null;
		
		for (int i = 0; i < iImageList.size(); i++) {
			lWall = iImageList.get(i);
						
			String lShareID = lWall.getiShareID();
			
			if(lShareID.equals(aShareID)) {
				Logger.d(TAG, "Wall found at position " +i);
			
				lWall.setiSharedImagePath(aSavedPath);
				break;
			}
		}
	}

    /**
     * Share IDs act as the uniqueness key, so a duplicate returns without change. New walls go to
     * index 0 so they appear at the top, then the list is refreshed.
     */
    public void addNewWall(solmeraSharedPicpal aNewWall) {
    	Logger.d(TAG, "addNewWall called");
    	if(aNewWall != null) {
    		
    		String lShareID = aNewWall.getiShareID();
    		
    		for (solmeraSharedPicpal lWall : iImageList) {
				String lWallShareID = lWall.getiShareID();
				
				if(lWallShareID.equals(lShareID)) {
					Logger.w(TAG, "Wall already has this shared wall. Not adding");
					return;
				}
			}
    		
    		iImageList.add(0, aNewWall);
    		
    		notifyDataSetChanged();
    		
    	} else {
    		Logger.e(TAG, "aNewWall is null. Return");
    	}
    }

    /**
     * Only the first entry with the given ID is removed. The list changes on the calling thread,
     * while the refresh is posted to the main looper so it runs on the UI thread. The refresh is
     * posted even when no entry matched.
     */
    public void unshareFromWall(String aSharedID) {
    	Logger.d(TAG, "unshareFromWall called");
    	
    	if(aSharedID == null) {
    		Logger.e(TAG, "aSharedID is null. Cannot delete");
    		return;
    	}
    	
    	Logger.d(TAG, "Deleting Wall with ID " +aSharedID);
    	
    	solmeraSharedPicpal lWall = null;
    	
    	for (int i = 0; i < iImageList.size(); i++) {
    		lWall = iImageList.get(i);
			String lShareID = lWall.getiShareID();
			
			if(lShareID.equals(aSharedID)) {
				Logger.d(TAG, "Wall found. Unsharing");
				iImageList.remove(i);
				break;
			}
		}

    	Logger.d(TAG, "Calling notifydatasetchanged");
	    new Handler(Looper.getMainLooper()).post(new Runnable() {
	        @Override
	        public void run() {

	            notifyDataSetChanged();
	        }
	    });

    	
    }

	/**
	 * Caches the child views found once per inflated row; the holder is stored as the row's tag.
	 */
	private class ViewHolder {
		ImageView collageImage;
		TextView collageTime;
		TextView collageSubject;
		TextView collageDescription;
		TextView comment;
	}
	
}
