package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraTipsInfo;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

/**
 * Shows one tooltip at a time over a ToolTipRelativeLayout. Subclasses are told through
 * onTipsShownCompleteForView when the tip ends, either because the timer expired or because the
 * user tapped the layout.
 */
public abstract class solmeraTipsTimer implements View.OnClickListener {

    private static String TAG = solmeraTipsTimer.class.getSimpleName();

    Context iContext = null;

    private boolean iIsShowingTips = false;

    ToolTipRelativeLayout iToolTipsRelativeLayout = null;

    ToolTipView iToolTipsView = null;

    solmeraTimer iSolmeraTimer = null;

    solmeraToolTipsUtils iSolmeraToolTipsUtils = null;

    private final Handler iMainHandler = new Handler(Looper.getMainLooper());

    private Runnable iShowTipsRunnable = null;

    public solmeraTipsTimer(Context aContext, ToolTipRelativeLayout aToolTipsRelativeLayout) {
        iContext = aContext;
        iToolTipsRelativeLayout = aToolTipsRelativeLayout;
        // Tapping anywhere on the layout hides it early through onClick below.
        iToolTipsRelativeLayout.setOnClickListener(this);
    }

    /**
     * Runs on the main looper. The argument is null if the tip was ended before the delayed show
     * ran, or if showing it failed.
     */
    public abstract void onTipsShownCompleteForView(ToolTipView aToolTipView);

    //Show the tips for the view for the aDuration mentioned. The timer takes care of discarding the tips after aDuration expires.
    public synchronized void showTipForView(final solmeraTipsInfo aViewInfo, final int aInitialDelayInSec, final int aDurationInSec) {
        Logger.d(TAG, "showTipForView()++");
        // Only zero is rejected here. A negative duration or delay is passed through.
        if(aViewInfo == null || aDurationInSec == 0 ) {
            Logger.e(TAG, "Either aView or duration is wrong");
            Logger.d(TAG, "showTipForView()--");
            return;
        }

        // The flag stays set from here until the timer callback, a click or stopTimer clears it.
        // Calls made in that window are dropped, not queued.
        if(iIsShowingTips) {
            //Already a tip is being shown. Return
            Logger.e(TAG, "Either aView or duration is wrong");
            Logger.d(TAG, "showTipForView()--");
            return;
        }

        //Reset the tooltipUtils if it already existed.
        if(iSolmeraToolTipsUtils!=null) {
            // This detaches the previous tooltip view from its parent before a new utils object
            // takes over the same layout.
            iSolmeraToolTipsUtils.resetToolTipsUtils();
            iSolmeraToolTipsUtils = null;
        }

        //Create a new object.
        iSolmeraToolTipsUtils = new solmeraToolTipsUtils(iContext, iToolTipsRelativeLayout);

        //Show the tips for the view for aDuration
        Logger.d(TAG, " Showing tips for view for initialdelay "+aInitialDelayInSec + " aDuration "+aDurationInSec);
        Logger.d(TAG, "Trying to show the tips with title : "+aViewInfo.getTitle() + " and with body : " + aViewInfo.getBody());
        iSolmeraToolTipsUtils.setTipsTitleAndBody(aViewInfo.getTitle(), aViewInfo.getBody());
        iSolmeraToolTipsUtils.generateToolTip(ToolTip.AnimationType.FROM_TOP);
        if (iSolmeraTimer != null) {
            Logger.d(TAG, "iTipsViewTimer is not null. Destroying");
            iSolmeraTimer.stop();
            iSolmeraTimer = null;
        }
        iSolmeraTimer = new solmeraTimer() {
            @Override
            public void onTimerCallback() {
                // View changes and the subclass callback are posted to the main looper, so they
                // always run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(iToolTipsRelativeLayout != null) {
                            Logger.d(TAG, " Hiding iToolTipRelativelayout ");
                            iToolTipsRelativeLayout.setVisibility(View.GONE);
                            //Mark the tips as no longer shown.
                            iIsShowingTips = false;
                            iSolmeraToolTipsUtils.resetToolTipsUtils();
                            //Notify user about the completion of the timer.
                            onTipsShownCompleteForView(iToolTipsView);
                        }
                    }
                });
            }
        };
        // The timer covers both the initial delay and the visible time. For example, a 2 s delay
        // and a 5 s duration hide the layout after 7000 ms, leaving the tip visible for about 5 s.
        // The int product overflows above about 2,147,483 seconds in total.
        iSolmeraTimer.scheduleAtOnce((aDurationInSec+aInitialDelayInSec)*1000);

        // Set before the delayed show, so a second call made during the initial delay is also
        // rejected.
        iIsShowingTips = true;

        //Show the tips with delay of aInitialDelayInSec seconds.
        iShowTipsRunnable = new Runnable() {
            @Override
            public void run() {
                // The fields are read when this runs, not when it was posted. If a later call
                // replaced iSolmeraToolTipsUtils, the newer instance is used.
                if(iToolTipsRelativeLayout != null && iSolmeraToolTipsUtils!=null) {
                    //Show the view after aInitialDelayInSec seconds
                    Logger.d(TAG, " Showing tips for view ");
                    Logger.d(TAG, " Showing iToolTipRelativelayout for info "+aViewInfo.getBody());
                    iIsShowingTips = true;
                    iToolTipsRelativeLayout.setVisibility(View.VISIBLE);
                    // iToolTipsView stays unset until this runs. A click or timeout before then
                    // passes the previous or null value to the callback.
                    iToolTipsView = iSolmeraToolTipsUtils.showToolTipsForView(aViewInfo.getViewToShow());
                }
            }
        };
        iMainHandler.postDelayed(iShowTipsRunnable, aInitialDelayInSec * 1000);

        //Start the timer so that tips can be discarded in aDuration time.
        Logger.d(TAG, " Starting timer for tipsview ");
        iSolmeraTimer.start();

        Logger.d(TAG, "showTipForView()--");
    }

    //Stop the timer
    public void stopTimer() {
        Logger.d(TAG, "stopTimer()++");
        //Stop the timer and remove the tips view.
        if(iSolmeraTimer != null) {
            // This does not hide the layout or call onTipsShownCompleteForView.
            iSolmeraTimer.stop();
        }
        if(iShowTipsRunnable != null) {
            iMainHandler.removeCallbacks(iShowTipsRunnable);
        }
        iIsShowingTips = false;

        if(iToolTipsView!=null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because the field may have changed between
                    // posting and running.
                    if(iToolTipsView != null) {
                        if(iToolTipsView.getParent()!=null) {
                            ((ViewGroup) iToolTipsView.getParent()).removeView(iToolTipsView);
                        }
                        iToolTipsView = null;
                    }
                }
            });
        }
        Logger.d(TAG, "stopTimer()--");
    }

    @Override
    public void onClick(View v) {
        if(iSolmeraTimer != null) {
            iSolmeraTimer.stop();
        }
        if(iShowTipsRunnable != null) {
            iMainHandler.removeCallbacks(iShowTipsRunnable);
        }
        //Hide the relative layout of tips.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(iToolTipsRelativeLayout != null) {
                    Logger.d(TAG, " Hiding iToolTipRelativelayout ");
                    iToolTipsRelativeLayout.setVisibility(View.GONE);
                    //Mark the tips as no longer shown.
                    iIsShowingTips = false;
                    //Update the user about the tips completion by user cancelling.
                    onTipsShownCompleteForView(iToolTipsView);
                }
            }
        });
    }

    public boolean isShowingTips() {
        return iIsShowingTips;
    }
}
