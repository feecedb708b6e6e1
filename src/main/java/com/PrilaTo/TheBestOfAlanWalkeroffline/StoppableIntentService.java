package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the audio cache's worker services: it tells the intent being handled that the
 * service has been stopped, and echoes requests in local broadcasts.
 */
abstract class StoppableIntentService extends IntentService {
	/**
	 * Volatile because onDestroy sets it on the main thread while the worker thread that handles
	 * intents reads it.
	 */
	volatile boolean stopped;

	StoppableIntentService(String name) {
		super(name);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/**
	 * Sends a local broadcast of the action with the extras of the request.
	 */
	void broadcast(String action, Intent request) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries every extra of the request, so receivers can tell which request it
		// answers.
		broadcastIntent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
