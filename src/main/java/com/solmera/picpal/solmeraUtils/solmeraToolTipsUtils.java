package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;

//Utility class to show the toolTips into the app.
public class solmeraToolTipsUtils implements View.OnClickListener {

    private static final String TAG = "solmeraToolTipsUtils";

    private ToolTipRelativeLayout iToolTipsRelativeLayout = null;

    private ToolTip iToolTip = null;

    private solmeraTimer iSolmeraTimer = null;

    private ToolTipView iToolTipView = null;

    private String iTipsTitle = null;

    private String iTipsBody = null;

    private ArrayList<View> iViewList = null;

    private Context iContext = null;

    public solmeraToolTipsUtils(Context aContext, View aRelativeLayoutView) {
        Logger.d(TAG, "solmeraToolTipsUtils()++");
        iContext = aContext;
        // The cast throws ClassCastException unless the view passed in is a ToolTipRelativeLayout.
        iToolTipsRelativeLayout = (ToolTipRelativeLayout) aRelativeLayoutView;
        Logger.d(TAG, "solmeraToolTipsUtils()--");
    }

    //Reset the tips data so that tips can be shown for another view afresh
    public void resetToolTipsUtils() {
        //Remove the toolTipView from its parent if it is attached and set it to null
        if(iToolTipView != null) {
            // The field is cleared only when the view is attached. A detached view keeps its
            // reference.
            if(iToolTipView.getParent()!=null) {
                ((ViewGroup)iToolTipView.getParent()).removeView(iToolTipView);
                iToolTipView = null;
            }
        }
    }

    //Set the tips title and tips body so that these can be used later.
    public void setTipsTitleAndBody(String aTipsTitle, String aTipsBody) {
        Logger.d(TAG, "setTipsTitleAndBody()++");
        // Null arguments keep the values from an earlier call, so a null title reuses the last
        // title set on this instance.
        if (aTipsTitle != null) {
            iTipsTitle = aTipsTitle;
        }

        if (aTipsBody != null) {
            iTipsBody = aTipsBody;
        }
        Logger.d(TAG, "setTipsTitleAndBody()--");
    }

    //Generate the tooltip
    public ToolTip generateToolTip(ToolTip.AnimationType aAnimationType) {
        Logger.d(TAG, "generateToolTip()++");
        //If there is already a tips there, clear it before generating a new one.
        if (iToolTip != null) {
            Logger.w(TAG, "iToolTips not null. Destroying");
            //Destroy the contentview
            View lView = iToolTip.getContentView();
            if(lView!=null)
            {
                //Remove the content view from its parent if it is still there
                if(lView.getParent()!=null) {
                    Logger.w(TAG, "Removing the content view first");
                    ((ViewGroup) (lView.getParent())).removeView(lView);
                }
            }

            Logger.w(TAG, "Clearing the previous tips");
            iToolTip = null;
        }

        Logger.w(TAG, "Creating the new tooltip tips");

        //Now create a fresh new tip
        iToolTip = new ToolTip()
                .withAnimationType(aAnimationType)
                .withColor(iContext.getResources().getColor(R.color.tooltips_backgournd_color));

        //Now create a solmera tips content view
        View lView = View.inflate(iContext, R.layout.tool_tip_layout, null);
        if (lView == null) {
            Logger.e(TAG, "lView is null. Return");
            Logger.d(TAG, "generateToolTip()--");
            return null;
        }

        TextView lTitle = (TextView) lView.findViewById(R.id.tool_tip_title);
        TextView lBody2 = (TextView) lView.findViewById(R.id.tool_tip_body);

        //Now show the tips title and body.
        if (iTipsTitle != null && lTitle != null) {
            Logger.d(TAG, "title is not null. Setting : " + iTipsTitle);
            lTitle.setText(iTipsTitle);
        }

        if (iTipsBody != null && lBody2 != null) {
            Logger.d(TAG, "Body is not null. Setting : " + iTipsBody);
            lBody2.setText(iTipsBody);
        }

        Logger.d(TAG, "Setting content view");
        // View.inflate with a null root returns a view with no parent, so this only matters if the
        // inflation path changes.
        if(lView.getParent()!=null) {
            Logger.d(TAG, "Removing View content view");
            ((ViewGroup) (lView.getParent())).removeView(lView);
        }
        iToolTip.withContentView(lView);

        Logger.d(TAG, "generateToolTip()--");
        return iToolTip;
    }

    //Show the tooltips for the view.
    public ToolTipView showToolTipsForView(View aView) {
        Logger.d(TAG, "showToolTips()++");
        // generateToolTip must have run first. Otherwise iToolTip is null and nothing is shown.
        if ((iToolTipsRelativeLayout == null) || iToolTip == null || aView ==null) {
            Logger.e(TAG, "Either iToolstip or layout is null. Return");
            Logger.d(TAG, "showToolTips()--");
            return null;
        }

        // Exceptions from the library are printed and swallowed. iToolTipView then keeps its
        // earlier value, so it can still be removed, and null is returned.
        ToolTipView lShown = null;
        try {
            lShown = iToolTipsRelativeLayout.showToolTipForView(iToolTip, aView);
            iToolTipView = lShown;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "showToolTips()--");
        return lShown;
    }

    //Set this class as the click listener of the tooltips layout
    public void setOnClick() {
        Logger.d(TAG, "setOnClick()++");
        if (iToolTipsRelativeLayout == null) {
            Logger.e(TAG, "iToolTipsRelativeLayout is null. Return");
            Logger.d(TAG, "setOnClick()--");
            return;
        }

        //Set on click listener for the current class
        iToolTipsRelativeLayout.setOnClickListener(this);
        Logger.d(TAG, "setOnClick()--");
    }

    //Actual onclick of the relativeLayout where tooltips are to be shown.
    @Override
    public void onClick(View v) {
        Logger.d(TAG, "onClick()++");
        // Apart from the null check, this listener only logs.
        if (iToolTipsRelativeLayout == null) {
            Logger.d(TAG, "iToolTipsRelativeLayout is null. Return");
            Logger.d(TAG, "onClick()--");
            return;
        }

        Logger.d(TAG, "onClick()--");
    }

    //Show the tips for the views in sequence with aTimeDelayInSec between them
    public void showTipsInSequence(ArrayList<View> aViewsList, ArrayList<String>aTitleList, ArrayList<String>aDescriptionList, int aTimeDelayInSec) {
        Logger.d(TAG, "TipsInSequence()++");
        if (aViewsList == null || aViewsList.isEmpty()) {
            Logger.e(TAG, "aViewsList is either null or empty");
            Logger.d(TAG, "TipsInSequence()--");
            return;
        }
        // The caller's list is kept and consumed from the front, so it empties as tips are shown.
        iViewList = aViewsList;
        Logger.d(TAG, "Scheduling timer for aTimer delay "+aTimeDelayInSec);
        stopTimer();
        iSolmeraTimer = new solmeraTimer() {
            @Override
            public void onTimerCallback() {
                //Hide the existing Tips View.
                removeToolTipsView();
                //Now pick the new view
                if (iViewList == null || iViewList.isEmpty()) {
                    // The timer stops itself here, as no views are left to show.
                    Logger.e(TAG, "iViewList is either null or empty. Stopping timer");
                    stop();
                    return;
                }

                // Captured before remove(0), because the posted show runs later on the main
                // thread.
                final View lTargetView = iViewList.get(0);
                setTipsTitleAndBody("Hi", "hello");
                generateToolTip(ToolTip.AnimationType.FROM_TOP);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showToolTipsForView(lTargetView);
                    }
                });
                iViewList.remove(0);
            }
        };

        // The first tick has no delay, then ticks repeat every aTimeDelayInSec*1000 ms. For
        // example, 3 gives 3000 ms.
        iSolmeraTimer.scheduleAtFixedRate(0L, aTimeDelayInSec * 1000);
        iSolmeraTimer.start();
        Logger.d(TAG, "TipsInSequence()--");
    }

    //Remove the tips View from its parent
    private void removeToolTipsView() {
        Logger.d(TAG, "removeToolTipsView()++");
        if(iToolTipView!=null) {
            Logger.d(TAG, "iToolTipView not null. Destroying");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because the field may have been cleared
                    // after this was posted.
                    if(iToolTipView != null) {
                        if(iToolTipView.getParent()!=null) {
                            ((ViewGroup) (iToolTipView.getParent())).removeView(iToolTipView);
                        }
                        iToolTipView = null;
                    }
                }
            });
        }
        Logger.d(TAG, "removeToolTipsView()--");
    }

    /**
     * Stop the timer for a tips.
     */
    public void stopTimer() {
        Logger.d(TAG, "stopTimer()++");
        // Only the timer is stopped. A tooltip that is already shown stays attached.
        if (iSolmeraTimer != null) {
            Logger.d(TAG, "iSolmeraTimer is not null. Destroying");
            iSolmeraTimer.stop();
            iSolmeraTimer = null;
        }
        Logger.d(TAG, "stopTimer()--");
    }
}
