/*
 * Base fragment that reports whether it is in the foreground. onResume clears and onPause sets
 * both iIsFragmentInBackground and the application-wide background flag, so whichever fragment
 * changes state last decides the application's value.
 */
package com.solmera.picpal.fragment;

import android.support.v4.app.Fragment;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.Logger;

public class GroupieBaseFragment extends Fragment {
    protected boolean iIsFragmentInBackground = false;
    private static final String TAG = "groupieBaseFragment";
    protected String iChildName = "";

    @Override
    public void onResume(){
        super.onResume();
        iIsFragmentInBackground = false;
        Logger.d(TAG, "onresume for child: " + iChildName);
        ((PicpalApplication)getActivity().getApplicationContext()).setIsAppInBackground(false);
    }

    @Override
    public void onPause(){
        super.onPause();
        iIsFragmentInBackground = true;
        Logger.d(TAG, "onpause for child: " + iChildName);
        ((PicpalApplication)getActivity().getApplicationContext()).setIsAppInBackground(true);
    }

}
