/*
 * Supplies a ViewPager with four tip pages. It builds one of four fixed fragment types for each
 * position and reports a constant page count, so the pager only requests positions 0 to 3.
 */
package com.solmera.picpal.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solmera.picpal.fragment.GroupieBaseFragment;
import com.solmera.picpal.fragment.TipsFourFragment;
import com.solmera.picpal.fragment.TipsOneFragment;
import com.solmera.picpal.fragment.TipsThreeFragment;
import com.solmera.picpal.fragment.TipsTwoFragment;

import java.util.List;

public class TipsPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;
	protected Context mContext = null;
	/**
	 * This must match the number of cases in getItem, because a larger count would make the pager
	 * request positions that return null.
	 */
	private static int mTotalPages = 4;
	
	
	public TipsPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.fragments = fragments;
		this.mContext = context;
	}
	
	@Override
	public Fragment getItem(int pos) {
		GroupieBaseFragment mFragment;
		switch(pos)	{
		
		case 0:
			mFragment = new TipsOneFragment();
			break;
		case 1:
			mFragment = new TipsTwoFragment();
			break;
		case 2:
			mFragment = new TipsThreeFragment();
			break;
		case 3:
			mFragment = new TipsFourFragment();
			break;
		default:
			mFragment = null;
			break;
		}
		return mFragment;
	}
	
	@Override
	public int getCount() {
		return mTotalPages;
	}
}
