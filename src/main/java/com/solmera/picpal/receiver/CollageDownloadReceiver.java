/*
 * Hands each result delivered to this ResultReceiver, on the Handler given to the constructor, to
 * whichever Receiver was last passed to setReceiver.
 */
package com.solmera.picpal.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.solmera.picpal.solmeraCommon.Logger;

public class CollageDownloadReceiver extends ResultReceiver
{

    private static final String TAG = "CollageDownloadReceiver";
    private Receiver mReceiver;

    public interface Receiver
    {

        public void onReceiveResult(int resultCode, Bundle resultData);

    }

    public CollageDownloadReceiver(Handler handler)
    {

        super(handler);
        Logger.d(TAG, "Constructor is called");

    }

    public void setReceiver(Receiver receiver)
    {

        mReceiver = receiver;
        Logger.d(TAG, "setting receiver");
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {

        // Results that arrive while no Receiver is set are dropped, so setReceiver must be called
        // before results are sent.
        if (mReceiver != null)
        {

            mReceiver.onReceiveResult(resultCode, resultData);

        }

    }

}
