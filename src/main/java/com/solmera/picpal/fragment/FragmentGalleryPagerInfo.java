/*
 * A help page that keeps its title and body as strings resolved ahead of time, before it has any
 * views. The host first calls setResource, then setInfo and setTitleInfo. onCreateView finds the
 * two text views, and onResume copies the stored strings into them.
 */
package com.solmera.picpal.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;

/*
    Implements a fragment to be shown for each help menu info.
    Fragment inlfates a layout which has a title and a body,
    identifies them, inflates them when resuming using the resources.
 */
public class FragmentGalleryPagerInfo extends GroupieBaseFragment {

    private static final String TAG = "FragmentGalleryPagerInfo";

    /**
     * These are filled by the setters before the view exists and read only in onResume.
     */
    private String      iBodyString;
    private String      iTitleString;
    /**
     * Needed by setInfo and setTitleInfo, so it has to be set before either one is called.
     */
    private Resources   iResource;
    private View        iMainView;
    private TextView    iInfoContainer;
    private TextView    iInfoTitle;

    public FragmentGalleryPagerInfo()
    {
    }

    public void setResource(Resources aResource)
    {
        iResource = aResource;
    }


    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        iMainView = inflater.inflate(R.layout.fragment_gallery_help_info, container, false);
        iInfoContainer = (TextView) iMainView.findViewById(R.id.help_info_container);
        iInfoTitle = (TextView) iMainView.findViewById(R.id.help_info_container_title);
        return iMainView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void setInfo(int aInfoResource)
    {
        Logger.d(TAG, "setInfo()++");

        // If the lookup fails, for example because setResource was not called first or the id is
        // unknown, the stack trace is printed and iBodyString keeps its earlier value, which
        // starts as null.
        try {
            String   lStringToSet;
            lStringToSet = iResource.getString(aInfoResource);
            iBodyString = lStringToSet;
            Logger.d(TAG, "setInfo: lStringToSet: " + lStringToSet);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Logger.d(TAG, "setInfo()--");
    }

    public void setTitleInfo(int aInfoResource)
    {
        Logger.d(TAG, "setInfo()++");

        // Failures are handled as in setInfo: the stack trace is printed and iTitleString keeps
        // its earlier value.
        try {
            String   lStringToSet;
            lStringToSet = iResource.getString(aInfoResource);
            iTitleString = lStringToSet;
            Logger.d(TAG, "setTitleInfo: lStringToSet: " + lStringToSet);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Logger.d(TAG, "setInfo()--");
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the text views always show the latest strings that were set. A
        // string that was never set is passed as null to setText.
        try
        {
            iInfoContainer.setText(iBodyString);
            iInfoTitle.setText(iTitleString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
