package com.solmera.picpal.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solmera.picpal.fragment.GalleryCollageViewPagerFragment;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraPicpal;

import java.util.ArrayList;

/**
 * Pages through the collage list; each page fragment receives only its position, not the list
 * item.
 */
public class CollageImageViewPagerAdapter extends FragmentStatePagerAdapter {
    private static String TAG = "CollageImageViewPagerAdapter";
    private ArrayList<solmeraPicpal> mCollageImageList;
    int mCurrentImageNumber;

    public CollageImageViewPagerAdapter(FragmentManager fm, ArrayList<solmeraPicpal> collageImageList) {
        super(fm);

        mCollageImageList = collageImageList;
    }

    @Override
    public Fragment getItem(int position) {
        Logger.d(TAG, "getItem method called with currentImagenumber " + mCurrentImageNumber);
        GalleryCollageViewPagerFragment newCollage = GalleryCollageViewPagerFragment.newInstance(position);
        return newCollage;
    }

    @Override
    public int getCount() {
        Logger.d(TAG, "getCount is called");
        // A null list shows no pages.
        return (mCollageImageList == null) ? 0 : mCollageImageList.size();
    }

    public void deleteFileAtPosition(int position) {
        // Removes the item from the same list object passed to the constructor; pages rebuild only
        // after notifyDataSetChanged.
        mCollageImageList.remove(position);
    }

    /**
     * With FragmentStatePagerAdapter the cost of storing fragment states is
     * low. By returning POSITION_NONE, the adapter knows that it needs to
     * destroy all current page fragments so that a new set will be created
     * due to notifyDataSetChanged().
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
