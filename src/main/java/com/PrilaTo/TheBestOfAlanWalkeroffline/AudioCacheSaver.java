package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME (AudioCacheService.getCache) to that private file.
 * The result is broadcast with the request's extras: SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends StoppableIntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Android 8 and above require a service started with startForegroundService, as the saver and
	 * the updater are, to show a notification.
	 */
	static void startForeground(Service service, int notificationId) {
		// The channel audio_cache is referred to by id only; it is not created here.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		service.startForeground(notificationId, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Id 1 here and 2 in the updater, so the two services keep separate notifications.
		startForeground(this, 1);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
		AudioCacheMap audioCache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// The stop check comes first, so a stopped request never writes. With no registered map
		// the result stays ERROR.
		if (stopped) {
			result = "CANCELLED";
		}else if (audioCache != null) {
			try {
				audioCache.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast("com.example.TheBestOfAlanWalkeroffline.AudioCacheSaver.broadcast." + result, intent);
	}
}
