package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.support.annotation.NonNull;

/**
 * The cache service as its bound clients see it.
 */
public interface AudioCacheApi {
	/**
	 * Receives each status change made through AudioCacheMap.setStatus, on the thread that made
	 * it, while that map's lock is held.
	 */
	interface StatusCallback {
		void onStatusChanged(@NonNull String fromUri, @NonNull CacheItem.Status status);
	}
}
