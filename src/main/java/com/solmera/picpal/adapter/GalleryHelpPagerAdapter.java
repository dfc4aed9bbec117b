/*
 * Feeds a view pager fragments taken from the list given at construction. The page count is fixed
 * at three, and getItem returns null for a null list or for a position past its end.
 */
package com.solmera.picpal.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solmera.picpal.fragment.FragmentGalleryPagerInfo;

import java.util.List;

public class GalleryHelpPagerAdapter extends FragmentPagerAdapter {
    
    private List<FragmentGalleryPagerInfo> iPagers;
    
    public GalleryHelpPagerAdapter(FragmentManager aFragmentManager,
            List<FragmentGalleryPagerInfo> aFragmentsList) {
        super(aFragmentManager);
        iPagers = aFragmentsList;
    }

    @Override
    public Fragment getItem(int aPosition) {
        return (iPagers!=null && aPosition < iPagers.size())?iPagers.get(aPosition):null;
    }

    @Override
    public int getCount() {
        return 3;
    }

}
