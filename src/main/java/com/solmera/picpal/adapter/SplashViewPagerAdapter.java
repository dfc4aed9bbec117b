/*
 * Supplies a two-page splash pager: position 0 builds the first splash fragment and position 1 the
 * second, each created when the pager asks for it.
 */
package com.solmera.picpal.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solmera.picpal.fragment.SplashOneFragment;
import com.solmera.picpal.fragment.SplashTwoFragment;

public class SplashViewPagerAdapter extends FragmentPagerAdapter {
  private static int mTotalPages = 2;
  Context _context;
  public SplashViewPagerAdapter(Context context, FragmentManager fm) {
    super(fm);
    _context = context;
  }

  @Override
  public Fragment getItem(int position) {
    Fragment fragment = null;
    // Other positions return null; the fixed count of 2 keeps the pager from requesting them.
    switch (position) {
    case 0:
      fragment = new SplashOneFragment();
      break;
    case 1:
      fragment = new SplashTwoFragment();
      break;
    }
    return fragment;
  }

  @Override
  public int getCount() {
    return mTotalPages;
  }

}
