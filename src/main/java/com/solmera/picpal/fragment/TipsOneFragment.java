/*
 * Shows one static tips page by inflating fragment_tips_one, logs pause and resume, and records
 * its TAG in the inherited iChildName field when it is created.
 */
package com.solmera.picpal.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;

public class TipsOneFragment extends GroupieBaseFragment{
    private static final String TAG = "TipsOneFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // iChildName is set from TAG in onCreate, before onCreateView inflates any layout.
        iChildName = TAG;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "TipsOneFragment: OnPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "TipsOneFragment: OnResume()");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_tips_one, container, false);
        return mainView;
    }
}
