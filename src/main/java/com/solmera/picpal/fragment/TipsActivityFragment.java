/*
 * Hosts a paged tips screen with three indicator dots. onCreateView inflates the pager and the
 * dots, onActivityCreated attaches a TipsViewPagerAdapter built on the child fragment manager, and
 * each page change recolours the dots. The "isFromGallery" argument decides whether the hamburger
 * menu and the start layout are shown. It also decides what the back button does: pop back to the
 * gallery and re-enable the reminder bell, or toggle the drawer. Resume and pause set the host's
 * mIsFragmentShowing flag.
 */
package com.solmera.picpal.fragment;

import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.TipsViewPagerAdapter;
import com.solmera.picpal.solmeraCommon.Logger;

public class TipsActivityFragment extends GroupieBaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "TipsActivityFragment";

    View mMainView;
    ViewPager mTipsViewPager;
    TipsViewPagerAdapter mTipsViewPagerAdapter;
    FragmentManager mManager;

    /**
     * Each dot's background must be a GradientDrawable, or the casts in ActivateView and
     * DeactivateView throw ClassCastException.
     */
    View mFirstDot, mSecondDot, mThirdDot;
    public TextView mActionbarTitle;
    public ImageView mTipsButton;
    /**
     * Read in onActivityCreated and used later by onClick to choose the back behaviour.
     */
    private boolean mIsFromGallery = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.activity_tips, container, false);
        mTipsViewPager = (ViewPager) mMainView.findViewById(R.id.tips_view);
        mFirstDot = mMainView.findViewById(R.id.tips_dot_one);
        mSecondDot = mMainView.findViewById(R.id.tips_dot_two);
        mThirdDot = mMainView.findViewById(R.id.tips_dot_three);
        return mMainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTipsButton.setVisibility(View.GONE);


        //check which activity called this
        mIsFromGallery = getArguments().getBoolean("isFromGallery");

        // The child fragment manager is used because the pages are fragments nested in this one.
        // When the "isFromGallery" argument read above is absent, getBoolean returns false, but a
        // null arguments Bundle would throw.
        mTipsViewPagerAdapter = new TipsViewPagerAdapter(getActivity(), getChildFragmentManager());

        //if from gallery activity, disable hamburger menu else enable it
        if(mIsFromGallery){
            Logger.d(TAG, "Started from Gallery activity. Disabling hamburger menu");
            ((HomeScreenActivity)getActivity()).disableHamburgerMenu();
            ((HomeScreenActivity)getActivity()).HideStartHuddleLayout();
        }
        else{
            Logger.d(TAG, "Started from beginning. Enabling hamburger menu");
            ((HomeScreenActivity)getActivity()).enableHanburgerMenu();
            ((HomeScreenActivity)getActivity()).ShowStartHuddleLayout();
        }

        mTipsViewPager.setAdapter(mTipsViewPagerAdapter);
        // The page listener is attached after setCurrentItem, so no callback fires for page 0;
        // setIndicator(0) colours the first dot explicitly instead.
        mTipsViewPager.setCurrentItem(0); // start with the first
        mTipsViewPager.setOnPageChangeListener(this);
        setIndicator(0);
        ((HomeScreenActivity) getActivity()).changeActionbarTitle(R.string.tips);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Positions 0 to 2 each highlight one dot. Positions 3 and 4 turn all three white; for
     * example, swiping to page 3 clears every dot. Any other position leaves the colours
     * unchanged.
     */
    private void setIndicator(int position){
        Logger.d(TAG, "Setting indicator for position "+position);
        switch (position){
            case 0:
                this.ActivateView(mFirstDot);
                this.DeactivateView(mSecondDot);
                this.DeactivateView(mThirdDot);
                break;
            case 1:
                this.DeactivateView(mFirstDot);
                this.ActivateView(mSecondDot);
                this.DeactivateView(mThirdDot);
                break;
            case 2:
                this.DeactivateView(mFirstDot);
                this.DeactivateView(mSecondDot);
                this.ActivateView(mThirdDot);
                break;
            case 3:
                this.DeactivateView(mFirstDot);
                this.DeactivateView(mSecondDot);
                this.DeactivateView(mThirdDot);
                break;
            case 4:
                this.DeactivateView(mFirstDot);
                this.DeactivateView(mSecondDot);
                this.DeactivateView(mThirdDot);
                break;
        }
    }

    /**
     * The highlighted dot takes the SignupButtonUnselected colour resource, and an inactive dot is
     * set to white.
     */
    private void ActivateView(View view){
        GradientDrawable bgShape = (GradientDrawable) view.getBackground();
        bgShape.setColor(getResources().getColor(R.color.SignupButtonUnselected));
    }

    private void  DeactivateView(View view){
        GradientDrawable bgShape = (GradientDrawable) view.getBackground();
        bgShape.setColor(Color.WHITE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * From the gallery, the back button pops back to the gallery fragment and turns the reminder
     * bell back on; otherwise the same button opens or closes the drawer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.actionbar_menu:
                Logger.d(TAG, "Back button clicked");
                if(mIsFromGallery) {
                    Logger.d(TAG, "Going back to Gallery fragment");
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((HomeScreenActivity) getActivity()).enableReminderBell();
                }
                else {
                    ((HomeScreenActivity) getActivity()).toggleDrawer();
                }
                break;
        }
    }

    /**
     * Clears the host's mIsFragmentShowing flag, and onResume sets it again, so the flag follows
     * this fragment's resumed state.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeScreenActivity) getActivity()).mIsFragmentShowing = true;
    }
}
