package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache map of the file
 * AUDIO_CACHE_FILENAME, which need not be the current one, and saves that map. The result is
 * broadcast with the request's extras: SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends StoppableIntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification id 2, apart from the saver's 1.
		AudioCacheSaver.startForeground(this, 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and nothing is broadcast.
		if ((intent == null) || !"com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.KEY");
		String result;
		try {
			// Use the map registered for the file, else the one saved in it, else a new one.
			AudioCacheMap audioCache = AudioCacheService.getCache(filename);
			if (audioCache == null) {
				audioCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				try {
					audioCache.load(this, filename);
				} catch (FileNotFoundException e) {
					// Not saved yet: the new map is written below.
				}
			}
			// Path and persisted are set before the status, so a status callback sees the item
			// complete.
			audioCache.setPath(key, intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.PATH"));
			audioCache.setPersisted(key, true);
			audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
			// A registered map keeps these changes even when stopped; only the file write is
			// skipped.
			if (stopped) {
				result = "CANCELLED";
			}else {
				audioCache.save(this, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		broadcast("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.broadcast." + result, intent);
	}
}
