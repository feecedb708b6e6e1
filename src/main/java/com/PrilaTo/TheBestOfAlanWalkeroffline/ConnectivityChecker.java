package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
	/**
	 * The application context, set by AudioCacheService.onCreate().
	 */
	static Context context;

	/**
	 * @return True if the device has a connected network.
	 */
	public static boolean isConnected() {
		// context must be set first; with a null context this throws NullPointerException.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		return (network != null) && network.isConnected();
	}
}
