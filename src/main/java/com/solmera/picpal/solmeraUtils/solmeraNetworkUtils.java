package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;

/**
 * Answers whether the device has a usable network connection, and tells the user when it has none.
 */
public class solmeraNetworkUtils {

	private static final String TAG = "solmeraNetworkUtils";

	/**
	 * Reads the active network from the device's ConnectivityManager.
	 * @return true only when there is an active network and it is connected.
	 */
	public static boolean checkInternetConnection(Context aContext) {
		boolean lIsConnected = false;
		if (aContext == null) {
			Logger.e(TAG, "checkInternetConnection: aContext is null");
			return lIsConnected;
		}
		ConnectivityManager lManager = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (lManager == null) {
			Logger.e(TAG, "checkInternetConnection: no connectivity service");
		} else {
			NetworkInfo lActiveNetwork = lManager.getActiveNetworkInfo();
			lIsConnected = (lActiveNetwork != null) && lActiveNetwork.isConnected();
		}
		Logger.d(TAG, "checkInternetConnection: " + lIsConnected);
		return lIsConnected;
	}

	/**
	 * Shows the short "no network" toast. It is posted to the main looper, so callers on any
	 * thread may use it.
	 */
	public static void showNoInternetToast(final Context aContext) {
		Logger.d(TAG, "showNoInternetToast called");
		if (aContext == null) {
			Logger.e(TAG, "showNoInternetToast: aContext is null");
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(aContext, R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
