/*
 * Shows a non-cancelable dialog with a three-page ViewPager of help texts, three indicator dots
 * and one button. onCreateView finds the views and requests the left-icon window feature.
 * onActivityCreated sets the icon, builds the page fragments and attaches the pager listener and
 * adapter. The listener keeps iPagerPosition, the dot colors and the button label in step with the
 * visible page. The button then either moves one page ahead or, on the last page, dismisses the
 * dialog. onResume colors the dots for the page shown when the dialog comes back.
 */
package com.solmera.picpal.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.adapter.GalleryHelpPagerAdapter;
import com.solmera.picpal.solmeraCommon.Logger;

import java.util.Vector;

/*
    This fragment being created to help users who are new to PicPal,
    how to use it. This fragment implements a pager of fragments to introduce
    the user into the application.
 */
public class FragmentGalleryHelp extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "FragmentGalleryHelp";

    private View         iMainView;
    private ViewPager    iViewPager;
    private TextView     iDoneButton;
    private GalleryHelpPagerAdapter iAdapter;
    private View         mFirstDot;
    private View mSecondDot;
    private View         mThirdDot;
    /**
     * Last page reported by onPageSelected; onClick reads it to decide between advancing and
     * dismissing.
     */
    private int          iPagerPosition = 0;

    /**
     * A public no-argument constructor lets the framework re-create this fragment.
     */
    public FragmentGalleryHelp()
    {

    }


    /**
     * Highlights the dot for the current page. The dot views exist by now because onCreateView has already run.
     */
    @Override
    public void onResume() {
        super.onResume();
        setIndicator(iViewPager.getCurrentItem());
    }


    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        iMainView = inflater.inflate(R.layout.fragment_gallery_help, container, false);
        iViewPager = (ViewPager) iMainView.findViewById(R.id.gallery_help_pager);
        iDoneButton = (TextView) iMainView.findViewById(R.id.gallery_help_done);
        mFirstDot = (View)iMainView.findViewById(R.id.tips_dot_one);
        mSecondDot = (View)iMainView.findViewById(R.id.tips_dot_two);
        mThirdDot = (View)iMainView.findViewById(R.id.tips_dot_three);

        // The left-icon feature has to be requested here, before the dialog's content is set, so
        // that onActivityCreated can later assign its drawable.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        iDoneButton.setOnClickListener(this);
        return iMainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // setLayout takes the width first, so the value read from the width dimension becomes
            // the window width and the value read from the height dimension becomes the window
            // height.
            int height = getResources().getDimensionPixelSize(R.dimen.gallery_help_container_width);
            int width = getResources().getDimensionPixelSize(R.dimen.gallery_help_container_height);

            getDialog().getWindow().setLayout(height, width);
            getDialog().setTitle(R.string.app_name);
            // With cancel turned off, back presses and outside taps do not close the dialog;
            // dismiss in onClick on the last page closes it.
            getDialog().setCancelable(false);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // This only works because onCreateView already requested FEATURE_LEFT_ICON.
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

        Vector<FragmentGalleryPagerInfo> lInfoList = new Vector<FragmentGalleryPagerInfo>();

        // Builds one page per pass for i = 0, 1 and 2, so the pager has three pages and they match
        // the three dots.
        for (int i = 0; i < 3; i++)
        {
            FragmentGalleryPagerInfo lFragment = new FragmentGalleryPagerInfo();


            // setResource has to come before setInfo and setTitleInfo, because those look up their
            // strings straight away through the stored Resources.
            lFragment.setResource(getResources());

            switch (i)
            {
                case 0:
                    lFragment.setInfo(R.string.gallery_help_info_one);
                    lFragment.setTitleInfo(R.string.gallery_help_info_one_title);
                    break;

                case 1:
                    lFragment.setInfo(R.string.gallery_help_info_two);
                    lFragment.setTitleInfo(R.string.gallery_help_info_two_title);
                    break;

                case 2:
                    lFragment.setInfo(R.string.gallery_help_info_three);
                    lFragment.setTitleInfo(R.string.gallery_help_info_three_title);
                    break;

                case 3:
                    lFragment.setInfo(R.string.gallery_help_info_four);
                    break;

                case 4:
                    lFragment.setInfo(R.string.gallery_help_info_fifth);
                    break;
            }

            lInfoList.add(lFragment);
        }

        // On each page change it recolors the dots, stores the position and sets the button label.
        // Pages 0 and 1 show "next"; page 2 shows the ready text. The label change is posted to
        // the main looper, so it runs after the current callback returns.
        ViewPager.OnPageChangeListener lPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setIndicator(position);
                iPagerPosition = position;
                switch (position)
                {
                    case 0:
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                iDoneButton.setText(R.string.next);
                            }
                        });
                        break;

                    case 1:
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                iDoneButton.setText(R.string.next);
                            }
                        });
                        break;

                    case 2:
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                iDoneButton.setText(R.string.i_am_ready);
                            }
                        });
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };


        // The page fragments go into the child fragment manager, so they belong to this dialog and
        // not to the host activity.
        iViewPager.addOnPageChangeListener(lPageChangeListener);
        iAdapter = new GalleryHelpPagerAdapter(getChildFragmentManager(), lInfoList);
        iViewPager.setAdapter(iAdapter);
    }

    /**
     * Positions 0 to 2 highlight exactly one dot and dim the other two. Position 3 dims all three,
     * and any other value leaves the dots unchanged.
     */
    private void setIndicator(int aPosition)
    {
        Logger.d(TAG, "Setting indicator for position " + aPosition);
        switch (aPosition)
        {
            case 0:
                ActivateView(mFirstDot);
                DeactivateView(mSecondDot);
                DeactivateView(mThirdDot);
                break;

            case 1:
                DeactivateView(mFirstDot);
                ActivateView(mSecondDot);
                DeactivateView(mThirdDot);
                break;

            case 2:
                DeactivateView(mFirstDot);
                DeactivateView(mSecondDot);
                ActivateView(mThirdDot);
                break;

            case 3:
                DeactivateView(mFirstDot);
                DeactivateView(mSecondDot);
                DeactivateView(mThirdDot);
                break;

        }
    }

    /**
     * Each dot's background has to be a GradientDrawable, or the cast throws. setColor changes the
     * fill of that drawable in place.
     */
    private void ActivateView(View aView)
    {
        GradientDrawable bgShape = (GradientDrawable)aView.getBackground();
        bgShape.setColor(getResources().getColor(R.color.hamburger_menu_item_background_1_1_3_touch));
    }

    private void DeactivateView(View aView)
    {
        GradientDrawable bgShape = (GradientDrawable)aView.getBackground();
        bgShape.setColor(getResources().getColor(R.color.app_divider));
    }


    /**
     * The runnable reads iPagerPosition when it runs, not when the button was tapped. Example: on
     * page 1 a tap posts setCurrentItem(2), which fires onPageSelected(2), highlights the third
     * dot and sets the ready label. A tap on page 2 then reaches the else branch and dismisses the
     * dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.gallery_help_done:
                if (iPagerPosition < 2)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            iViewPager.setCurrentItem(iPagerPosition + 1);
                        }
                    });
                }
                else
                {
                    dismiss();
                }
                break;
        }
    }
}
