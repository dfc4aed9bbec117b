package com.solmera.picpal.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solmera.picpal.fragment.TipsViewPagerFragment;
import com.solmera.picpal.solmeraCommon.Logger;

/**
 * Pager over three tip pages that share one fragment class and differ only by the "TipsNumber"
 * argument.
 */
public class TipsViewPagerAdapter extends FragmentPagerAdapter {
	private static final String TAG = "TipsViewPagerAdapter";
	
	Context _mContext;
	private static int mTotalPages = 3;

	private TipsViewPagerFragment mTipsFragmentOne;
	private TipsViewPagerFragment mTipsFragmentTwo;
	private TipsViewPagerFragment mTipsFragmentThree;
	private TipsViewPagerFragment mTipsFragmentFour;
	private TipsViewPagerFragment mTipsFragmentFive;
	
	public TipsViewPagerAdapter(Context _mContext, FragmentManager fm) {
		super(fm);
		this._mContext = _mContext;
	}
	
	@Override
	public Fragment getItem(int i) {
		Fragment lFragment;
		
		switch(i) {	
		case 0:
			Logger.d(TAG, "returning fist tips fragment");
			// Each fragment is built once and cached, so asking again for a position returns the
			// same instance with its arguments already set.
			if (mTipsFragmentOne == null) {
				
				mTipsFragmentOne = new TipsViewPagerFragment();

				//Create a bundle and put our arguments in the bundle
				//The bundle contains name-value pair
				Bundle infoBundle = new Bundle();
				// Position 0 maps to tips number 1; the number is always one more than the
				// position.
				infoBundle.putInt("TipsNumber", 1);
				mTipsFragmentOne.setArguments(infoBundle);
			}
			lFragment = mTipsFragmentOne;
			break;
		case 1:
			Logger.d(TAG, "returning second tips fragment");
			if (mTipsFragmentTwo == null) {
				
				mTipsFragmentTwo = new TipsViewPagerFragment();
				
				//Create a bundle and put our arguments in the bundle
				//The bundle contains name-value pair
				Bundle infoBundle = new Bundle();
				infoBundle.putInt("TipsNumber", 2);
				mTipsFragmentTwo.setArguments(infoBundle);
			}
			lFragment = mTipsFragmentTwo;
			break;
		case 2:
			Logger.d(TAG, "returning third tips fragment");
			if (mTipsFragmentThree == null) {
				
				mTipsFragmentThree = new TipsViewPagerFragment();
				
				//Create a bundle and put our arguments in the bundle
				//The bundle contains name-value pair
				Bundle infoBundle = new Bundle();
				infoBundle.putInt("TipsNumber", 3);
				mTipsFragmentThree.setArguments(infoBundle);
			}
			lFragment = mTipsFragmentThree;
			break;
		// Positions past 2 fall back to the first page's cached fragment.
		default:
			lFragment = mTipsFragmentOne;
		}
		
		return lFragment;
	}
	
	@Override
	public int getCount() {
		return mTotalPages;
	}
}
