/*
 * Listens for broadcasts and, when the action is the connectivity-change action and
 * solmeraNetworkUtils reports an internet connection, re-broadcasts that presence through
 * solmeraBroadcastUtils.
 */
package com.solmera.picpal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "NetworkChangeBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d(TAG, "Broadcast message received");

        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {
            Logger.d(TAG, "Connectivity change broadcast received");
            // Losing the connection sends nothing; only a connected state is passed on, and
            // intents with any other action are ignored.
            if (solmeraNetworkUtils.checkInternetConnection(context) == true)
            {
                Logger.d(TAG, "Internet is present. Starting service");
                solmeraBroadcastUtils.broadcastInternetPresence(context);
            }
        }
    }
}
