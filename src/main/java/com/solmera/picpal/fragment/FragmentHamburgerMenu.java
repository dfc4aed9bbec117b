/*
 * Builds the slide-out menu: a profile header with picture, display name and user name, and a list
 * of five options. Each tap is forwarded as posted calls into HomeScreenActivity, so it only works
 * inside that activity. onActivityCreated fills the header from the current profile and registers
 * a local broadcast receiver. That receiver handles "HamburgerUpdateData" by re-reading the
 * profile through the engine and refreshing the header, and onDestroyView unregisters it.
 * setVisibiltyOfDummyCover lets the host show or hide a covering view that takes taps.
 */
package com.solmera.picpal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.activity.HomeScreenActivity;
import com.solmera.picpal.adapter.HambergurMenuAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraProfile;

import java.util.ArrayList;

/*
    This fragment implements the hamburger menu, which is the menu which pops up from left hand side.
 */
public class FragmentHamburgerMenu extends GroupieBaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String   TAG = "FragmentHamburgerMenu";

    /**
     * These view fields are package-private, not private; they are set in onCreateView and reused
     * by refreshUserData and setVisibiltyOfDummyCover.
     */
    ListView    iMenuList;
    solmeraProfile      iUserProfile;

    solmeraPicpalEngine iEngine;
    ImageView    iUserProfileImage;
    TextView    iUserDisplayName;
    TextView    iProfileEditText;
    TextView    iUserName;
    View        iCoverView;

    /**
     * The engine and profile are fetched here, before any view exists, so onActivityCreated can
     * read iUserProfile straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iEngine = solmeraPicpalEngine.getInstance(getActivity());
        iUserProfile = solmeraProfile.getCurrentProfile(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View    mainView = inflater.inflate(R.layout.fragment_hamburger_menu, container, false);

        iMenuList = (ListView) mainView.findViewById(R.id.hamburger_menu_list);
        iUserProfileImage = (ImageView) mainView.findViewById(R.id.hamburger_profile_pic);
        iUserDisplayName = (TextView) mainView.findViewById(R.id.hamburger_profile_display_name);
        iProfileEditText = (TextView) mainView.findViewById(R.id.hamburger_profile_edit);
        iUserName = (TextView) mainView.findViewById(R.id.hamburger_profile_user_name);
        iCoverView = mainView.findViewById(R.id.hamuburger_dummy_cover);

        //Adding on click listeners for confirming to
        // tapping of user name, display name and profile pic

        iUserProfileImage.setOnClickListener(this);
        iUserDisplayName.setOnClickListener(this);
        iProfileEditText.setOnClickListener(this);
        iUserName.setOnClickListener(this);

        return mainView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Obtaining Profile information and populating them
        String lProfilePicPath = iUserProfile.getProfilePic();
        String lProfileDisplayName = iUserProfile.getName();
        String lProfileUserName = iUserProfile.getmUserName();

        // A null or empty path leaves whatever image the layout already provides.
        if (lProfilePicPath != null && !lProfilePicPath.isEmpty())
        {
            Logger.d(TAG, "user profile pic is not null or empty. Displaying. Path is " + lProfilePicPath);
            iUserProfileImage.setImageURI(Uri.parse(lProfilePicPath));
        }

        iUserDisplayName.setText(lProfileDisplayName);
        iUserName.setText(lProfileUserName);

        Resources   lResouce = getResources();

        //Obtaining all the menu information entity options
        ArrayList<String>   lMenuList = new ArrayList<>();
        // The order of adds fixes the positions onItemClick switches on: 0 tell a friend, 1 my
        // friends, 2 settings, 3 help, 4 feedback.
        lMenuList.add(lResouce.getString(R.string.homescreen_hambuger_menu_tell_a_friend));
        lMenuList.add(lResouce.getString(R.string.homescreen_hambuger_menu_my_friends));
        lMenuList.add(lResouce.getString(R.string.homescreen_hambuger_menu_settings));
        lMenuList.add(lResouce.getString(R.string.homescreen_hambuger_menu_help));
        lMenuList.add(lResouce.getString(R.string.homescreen_hambuger_menu_feedback));

        //Setting custom Adapter for menu options
        HambergurMenuAdapter    lAdapter = new HambergurMenuAdapter(getActivity(), lMenuList);

        //Setting a list adapter and on Click listener on the list
        iMenuList.setOnItemClickListener(this);
        iMenuList.setAdapter(lAdapter);

        // Registered once per view creation; onDestroyView removes it, so the pair follows the
        // view's lifetime.
        registerBroadcastReceiver();
    }

    /**
     * Both runnables go to the main looper queue in order, so the drawer close runs before the
     * chosen action. getActivity is cast to HomeScreenActivity when each runnable runs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //On clicking any of the items close the drawer first and then start processing the click

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run() {
                ((HomeScreenActivity)getActivity()).closeHamburgerMenu();
            }
        });

        switch (position)
        {
            case 0:
                //Show Tell a friend Dialog for the menu option tell a friend
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        ((HomeScreenActivity) getActivity()).logAndShowTellAFriendDialog();
                    }
                });
                break;

            case 1:
                //Start Search friends screen
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).logAndStartSearchFriendsActivity();
                    }
                });

                break;

            case 2:
                // Start Settings screen when this option is clicked
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).logAndStartSettingActivity();
                    }
                });
                break;

            case 3:
                // Start Tips Screen in this option is clicked
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run() {
                        ((HomeScreenActivity)getActivity()).logAndStartTipsActivity();
                    }
                });
                break;

            case 4:
                //Start Feedback screen when this option is clicked
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).logAndStartFeedbackActivity();
                    }
                });
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "OnPause of Hamburger menu");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume of Hamburger menu");
    }

    /**
     * The cover view also sends its taps here once it is shown. Its id matches no case, so those
     * taps are only absorbed.
     */
    @Override
    public void onClick(View v) {

        //When user clicks on profile of user
        switch (v.getId()) {

            case R.id.hamburger_profile_pic:
            case R.id.hamburger_profile_display_name:
            case R.id.hamburger_profile_user_name:
            case R.id.hamburger_profile_edit:

                // The close and the profile-edit call run in one posted runnable, so the close
                // always comes first.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeScreenActivity) getActivity()).closeHamburgerMenu();
                        ((HomeScreenActivity)getActivity()).logAndProfileEditActivity();
                    }
                });
                break;
        }
    }

    /**
     * Shows the cover (VISIBLE) or removes it from layout (GONE). The click listener is set only
     * while the cover is visible, so a hidden cover keeps no reference to this fragment.
     * iCoverView is assigned in onCreateView, so calls before then fail.
     */
    public void setVisibiltyOfDummyCover(boolean aShouldShow)
    {
        Logger.d(TAG, "setVisibiltyOfDummyCover()++");
        Logger.d(TAG, "setVisibiltyOfDummyCover: aShouldShow: " + aShouldShow);
        int lVisibility = aShouldShow ? View.VISIBLE : View.GONE;
        iCoverView.setVisibility(lVisibility);

        if (aShouldShow)
        {
            iCoverView.setOnClickListener(this);
        }
        else
        {
            iCoverView.setOnClickListener(null);
            Logger.d(TAG, "setVisibiltyOfDummyCover()--");
        }
    }

    /**
     * Ignores intents without an action and any action other than "HamburgerUpdateData".
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "Local broadcast received");

            String action = intent.getAction();
            if (action == null) {
                Logger.e(TAG, "Action is null. returning");
                return;
            }

            if (action.equals("HamburgerUpdateData"))
            {
                FragmentHamburgerMenu.this.refreshUserData();
            }
        }
    };

    private void registerBroadcastReceiver()
    {
        IntentFilter filter = new IntentFilter("HamburgerUpdateData");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    /**
     * The receiver is unregistered before super.onDestroyView, while getActivity is still
     * available for the LocalBroadcastManager lookup.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroyView();
    }


    /**
     * Unlike onActivityCreated, this takes the profile from the engine after readUserProfile and
     * replaces iUserProfile with it. If the new picture path is null or empty, the picture shown
     * before stays.
     */
    private void refreshUserData()
    {
        iEngine.readUserProfile();
        iUserProfile = iEngine.getProfileUser();
        //Obtaining Profile information and populating them
        String lProfilePicPath = iUserProfile.getProfilePic();
        String lProfileDisplayName = iUserProfile.getName();
        String lProfileUserName = iUserProfile.getmUserName();

        if (lProfilePicPath != null && !lProfilePicPath.isEmpty())
        {
            Logger.d(TAG, "user profile pic is not null or empty. Displaying. Path is " + lProfilePicPath);
            iUserProfileImage.setImageURI(Uri.parse(lProfilePicPath));
        }

        iUserDisplayName.setText(lProfileDisplayName);
        iUserName.setText(lProfileUserName);
    }

}
