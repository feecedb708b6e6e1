package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the private file FILENAME and registers it with
 * AudioCacheService.putCache. The result is broadcast with the request's extras: LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends StoppableIntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The map is built apart from any registered one and handed to putCache only when not stopped.
	 * FILE_NOT_FOUND is caught before the broader IOException.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
		String result;
		try {
			// No delete listener, so files of items evicted past capacity while loading are
			// deleted without a report.
			AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			audioCache.load(this, filename);
			// Checked only after the whole file is read: a stopped load has done its reading but
			// never registers the map.
			if (stopped) {
				result = "CANCELLED";
			}else {
				AudioCacheService.putCache(filename, audioCache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		broadcast("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast." + result, intent);
	}
}
