/*
 * Shows one of three tip screens, picked by the integer "TipsNumber" in the fragment's arguments.
 * onCreate reads that number before onCreateView inflates the matching layout, so the arguments
 * bundle must be set when the fragment is created. Any value other than 1, 2 or 3 falls back to
 * the first layout.
 */
package com.solmera.picpal.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;

public class TipsViewPagerFragment extends Fragment {
    RelativeLayout mMainLayout;
    View mMainView;
    private static final String TAG = "TipsViewFragment";
    int mTipsNumber; // Indicating which tip layout to load

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // This fills in mMainView, so it must run before the findViewById call on the next line.
        loadAppropriateLayout(inflater,container);
        mMainLayout = (RelativeLayout)mMainView.findViewById(R.id.tips_root);

        return mMainView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInt returns 0 when the key is absent, and 0 then takes the default branch in
        // loadAppropriateLayout.
        mTipsNumber = getArguments().getInt("TipsNumber");
    }

    private void loadAppropriateLayout(LayoutInflater inflater,ViewGroup container){
        switch(mTipsNumber){
            case 1: {
                Logger.d(TAG, "Loading first layout");
                // attachToRoot is false because the fragment manager adds the returned view to the
                // container itself.
                mMainView = inflater.inflate(R.layout.fragment_tips_one, container, false);
                break;
            }
            case 2: {
                Logger.d(TAG,"Loading second layout");
                mMainView = inflater.inflate(R.layout.fragment_tips_two, container, false);
                break;
            }
            case 3: {
                Logger.d(TAG,"Loading third layout");
                mMainView = inflater.inflate(R.layout.fragment_tips_three, container, false);
                break;
            }
            // For example, a TipsNumber of 0 or 4 loads fragment_tips_one, the same layout as case
            // 1.
            default:{
                Logger.d(TAG,"No layout selected. Adding default one");
                mMainView = inflater.inflate(R.layout.fragment_tips_one, container, false);
                break;
            }
        }
    }
}
