package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a map of downloaded audio files for the current cache file. It starts downloads and delete
 * requests, and loads, saves and merges cache maps through the loader, saver and updater services.
 * Changes are reported through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check if the broadcast is for the cache map of the current file.
			String audioCacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUDIO_CACHE_FILENAME");
			// A null or missing extra never matches, so such broadcasts apply only when the URI is
			// already in the current cache.
			boolean isForCurrentFile = (audioCacheFile != null) && audioCacheFile.equals(currentFilename);

			String fromUri;
			if ("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Download has started, update the cache.
				fromUri = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI");
				// The URI must be non-empty, and the item must either come from a download started
				// for the current file or already exist in the current cache. Downloads for other
				// maps are ignored here.
				if ((fromUri != null) && (fromUri.length() > 0) && (isForCurrentFile || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);

					// Notify the listener, if any, that the download has started.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			// Once the download has been completed:
			// 1. Update this item in the cache.
			// 2. Remove this entry from the download queue.
			if ("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Download completed.
				fromUri = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Update the current cache, if the item belongs to it.
					if (isForCurrentFile || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH");
						cache.setPersisted(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Start the playback, if it was requested.
						if (intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}catch (PendingIntent.CanceledException e) {
									// Not much that we can do here, the intent has been cancelled.
								}
							}
						}

						// Captured before removePendingDownload, because isDownloading() would
						// report false once the entry is gone. For the current file the download
						// is counted even if it was never queued here.
						boolean wasDownloading = isForCurrentFile || isDownloading(fromUri);
						removePendingDownload(fromUri);

						// Notify the listener, if any, that the file has been downloaded.
						broadcastDownloaded(fromUri, toPath);
						if (wasDownloading)
							onDownloadFinished();
					}

					// This runs even when the item was also recorded in the current cache above,
					// so a URI that appears in another map's broadcast is written to both.
					if (!isForCurrentFile) {
						// The download belongs to another cache map, let the AudioCacheUpdater service record it there.
						String toPath = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH");
						startUpdater(audioCacheFile, fromUri, toPath, intent);
					}
				}
				return;
			}

			// Update the progress bar in the notification
			if ("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isForCurrentFile || cache.contains(fromUri))) {
					long progressBytes = intent.getLongExtra("com.example.TheBestOfAlanWalkeroffline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.TheBestOfAlanWalkeroffline.extra.TOTAL_BYTES", 0);
					String toFilename;
					String toPath = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH");
					if (toPath != null) {
						toFilename = getFileName(toPath);
					}else {
						toFilename = "";
					}

					Notification notification = getDownloadNotificationBuilder()
							.setContentText(toFilename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}


			// If the download has been cancelled, mark the item and remove it from the download queue.
			if ("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isForCurrentFile || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

					// If we know that the download is in the queue, remove it.
					if (isForCurrentFile || isDownloading(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
				return;
			}

			// If an error occurred, mark the item and report the error.
			if ("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isForCurrentFile || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.ERROR_MESSAGE", errorMessage);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}else{
						broadcastError();
					}

					// If we know that the download is in the queue, remove it.
					if (isForCurrentFile || isDownloading(fromUri)) {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the action is LOADED, either merge the loaded map or make it the current one.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
				if ((cacheFile != null) && (cacheFile.length() > 0)) {
					if (intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded map into the current one and delete its file.
						if (mergeCache(cacheFile)) {
							// The merged entries count as unsaved changes, so the next
							// saveCurrentCache() writes them to the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFile);
						}
					}else {
						// The loaded map is for the current file, make it the current cache.
						if (cacheFile.equals(currentFilename)) {
							// merge is true, so the entries collected in the current cache while
							// the file was loading are folded into the loaded map instead of being
							// lost.
							setCurrentFile(cacheFile, true);
							if (cacheFile.equals(pendingLoadFilename))
								pendingLoadFilename = "";
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(cacheFile);
						}
						if (cacheFile.equals(loadingFilename))
							loadingFilename = "";
					}
				}
				return;
			}

			// If the action is CANCELLED, check if the cancelled file was the one being loaded.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
				// Check if we are loading this file.
				if (cacheFile != null && cacheFile.equals(loadingFilename)) {
					broadcastCancelled(cacheFile);

					loadingFilename = "";
				}
				return;
			}


			// If the action is FILE_NOT_FOUND, remember it when merging, otherwise report an error.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String cacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.MERGE_AND_DELETE", false)) {
					// Merging: remember that the file is missing.
					AudioCacheService.markNotFound(AudioCacheService.this, cacheFile);
				}else {
					// Check if we are loading this file.
					if (cacheFile != null && cacheFile.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
				return;
			}


			// If the action is ERROR, report it if it is for the file being loaded.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.MERGE_AND_DELETE", false)) {
					// Merging: nothing to report.
				}else {
					// Check if we are loading this file.
					if (cacheFile != null && cacheFile.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receives the results of the AudioCacheSaver service and starts the load that was waiting for
	 * the save to finish, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the action is SAVED, check if the saved file is the one being saved.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
				// Results for a file other than the one being saved are ignored. savingFilename
				// holds at most one save at a time.
				if ((cacheFile != null) && cacheFile.equals(savingFilename)) {
					// The save counts from its start, so changes made while it ran stay unsaved.
					lastSaveTime = saveStartTime;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME", cacheFile);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					savingFilename = "";

					// Start loading the file that was waiting, if there is one.
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}


			// If the action is CANCELLED, check if the cancelled file was the one being saved.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Check if we are saving this file.
				String cacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
				if ((cacheFile != null) && cacheFile.equals(savingFilename)) {
					broadcastCancelled(cacheFile);

					savingFilename = "";

					// Start loading the file that was waiting, if there is one.
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}


			// If the action is ERROR, report it if it is for the file being saved.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Check if we are saving this file.
				String cacheFile = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
				if ((cacheFile != null) && cacheFile.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					// Start loading the file that was waiting, if there is one.
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receives the results of the AudioCacheUpdater service, which records downloads in cache maps
	 * other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the action is SAVED, the download has been recorded.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					String toPath = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.PATH");

					// Start the playback, if it was requested.
					if (intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}catch (PendingIntent.CanceledException ignored) {
								// Not much that we can do here, the intent has been cancelled.
							}
						}
					}

					// The pending entry is removed and the counter lowered only if this service
					// queued the download. Otherwise the DOWNLOADED broadcast is still sent so
					// listeners update.
					if (isDownloading(fromUri)) {
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						onDownloadFinished();
					}else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}


			// If the action is CANCELLED, remove the item from the download queue.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
				return;
			}


			// If the action is ERROR, remove the item from the download queue.
			if ("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
		}
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private Set<String> pendingDownloads;
	private int activeDownloads;

	/**
	 * Static, so that the loader, saver and updater services can reach a map by its file name
	 * through getCache/putCache without it being serialized into an intent.
	 */
	private static Map<String, AudioCacheMap> audioCaches = null;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager localBroadcastManager;

	// The current cache file and the files being loaded, being saved or waiting to be loaded.
	String currentFilename = "";
	private String loadingFilename;
	private String savingFilename;
	private String pendingLoadFilename = "";

	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	private AudioCacheApi.StatusCallback listener;

	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fromUri, String localFile, boolean deleted) {
			if (deleted) {
				// The file has been deleted, notify the listeners.
				broadcastDeleted(fromUri, localFile);
			}else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localFile));
			}
		}
	};

	AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);

	private AudioCacheApi.StatusCallback statusCallback = new AudioCacheApi.StatusCallback() {
		@Override
		public void onStatusChanged(@android.support.annotation.NonNull String fromUri, @android.support.annotation.NonNull CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			// Send a broadcast message to the UI, if there is one, so it can update itself.
			Intent intent = new Intent();
			intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.STATUS", status.name());
			intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChanged(fromUri, status);
		}
	}; /*private AudioCacheApi.StatusCallback statusCallback*/

	static int getCacheCapacity() {
		return 1024;
	}

	/**
	 * Shows the foreground notification when we start a download.
	 * @param notification The notification that we want to show.
	 */
	private void showForegroundNotification(Notification notification) {
		// Every call to download() that is not already in progress raises this counter.
		// onDownloadFinished() lowers it when that download ends, or at once when download()
		// queued nothing, and clamps it at zero.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void startUpdater(String cacheFile, String key, String localFile, Intent downloadIntent) {
		if (cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0 && localFile != null && localFile.length() > 0) {
			// Let the updater service record the download in the map file it belongs to.
			Intent updaterIntent = new Intent("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.action.SET_DOWNLOADED", // action
					null, // data uri
					getApplicationContext(), // context
					AudioCacheUpdater.class); // class to start

			if (downloadIntent != null) {
				Bundle intentExtras = downloadIntent.getExtras();
				updaterIntent.putExtras(intentExtras);
			}

			updaterIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUDIO_CACHE_FILENAME", cacheFile);
			updaterIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.KEY", key);
			updaterIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.PATH", localFile);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(updaterIntent);
			else
				startService(updaterIntent);
		} // if (cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0 && localFile != null && localFile.length() > 0)
	} /*private void startUpdater(String cacheFile, String key, String localFile, Intent downloadIntent)*/

	/**
	 * An empty or null name is ignored. A null map unregisters the name. The map is created lazily
	 * as a ConcurrentHashMap, since other services read it.
	 */
	public static void putCache(String filename, AudioCacheMap audioCache) {
		if ((filename != null) && (filename.length() > 0)) {
			if (audioCaches == null)
				audioCaches = new ConcurrentHashMap<>();

			if (audioCache != null)
				audioCaches.put(filename, audioCache);
			else
				audioCaches.remove(filename);
		}
	}


	/**
	 * A caller must not pass null, because filename.length() is called without a check. The flag
	 * is stored under the key "notfound_" plus the name, which is the key markNotFound writes.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean isNotFound = false;
		if (filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null)
				isNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
		}
		return isNotFound;
	}


	private void startSaver(String filename, AudioCacheMap cache) {
		if ((filename != null) && (filename.length() > 0) && (cache != null)) {
			// Only a repeat request for the file already being saved is dropped. A save for a
			// different file replaces savingFilename, and the result for the earlier one is then
			// ignored.
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// Registered before the saver starts, so AudioCacheSaver can get the map by name.
				putCache(filename, cache);

				intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					startForegroundService(intent);
				else
					startService(intent);
			} // if (!filename.equals(savingFilename))
		} // if ((filename != null) && (filename.length() > 0) && (cache != null))
	} /*private void startSaver(String filename, AudioCacheMap cache)*/

	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap audioCache = null;
		if ((filename != null) && (filename.length() > 0) && (audioCaches != null)) {
			audioCache = audioCaches.get(filename);
		}
		return audioCache;
	}


	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Makes the map loaded from filename the current cache, with the old current entries merged
	 * into it, and registers it under currentFilename. The source file is then deleted and marked
	 * not found. Returns false for an empty name, for the current file itself, or when no map is
	 * registered for the name.
	 */
	private boolean mergeCache(String filename) {
		boolean merged = false;
		if ((filename != null) && (filename.length() > 0)) {
			if (!filename.equals(currentFilename)) {// Do not merge the current file into itself.
				AudioCacheMap audioCache = getCache(filename);
				if (audioCache != null) {
					audioCache.deleteListener = deleteCallback;
					audioCache.statusCallback = statusCallback;

					if ((audioCache != cache) && (cache != null))
						audioCache.mergeFrom(cache);
					// From here on the map object registered under filename is the current
					// cache. Only its registration under filename is removed below.
					cache = audioCache;

					putCache(currentFilename, cache);

					// Delete the merged cache file.
					File cacheFile = getFileStreamPath(filename);
					final String filePath = cacheFile.getAbsolutePath();
					if (cacheFile.exists()) {
						FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
							@Override
							public void onResult(boolean success) {}
						});
						fileDeleter.execute(filePath);
					}


					// Remember that the file is gone.
					markNotFound(this, filename);

					// Clean-up
					if ((filename != null) && (filename.length() > 0) && (audioCaches != null))
						audioCaches.remove(filename);
					merged = true;
				}
			} // if (!filename.equals(currentFilename))
		} // if ((filename != null) && (filename.length() > 0))
		return merged;
	} /*private boolean mergeCache(String filename)*/

	private void saveCurrentCache() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		// Send a broadcast message to the listener, if any.
		Intent intent = new Intent();
		intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Send a broadcast message to the UI, if there is one, so it can update itself.
		Intent intent = new Intent();
		intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Send a broadcast message to the UI, if there is one, so it can show the error.
		Intent intent = new Intent();
		intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		// Send a broadcast message to the UI, if there is one, so it can show the error.
		Intent intent = new Intent();
		intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.TheBestOfAlanWalkeroffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges() {
		// Both times are in wall-clock milliseconds. A change and a save within the same
		// millisecond count as saved.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("") // no ticker text
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false); // progress notification, we do not need the time field
		}
		return notificationBuilder;
	}

	/**
	 * The set is set back to null when it becomes empty, so isDownloading() and
	 * addPendingDownload() treat null as "no downloads".
	 */
	private void removePendingDownload(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	private void onDownloadFinished() {
		// Called when a pending download is removed, or when download() queued nothing, so
		// foreground mode ends only when the count comes to zero. The current map is saved first,
		// before the notification is dropped.
		activeDownloads--;
		if (activeDownloads <= 0){
			activeDownloads = 0;
			// Ensure that changes are saved once the downloads are over.
			saveCurrentCache();

			stopForeground(true);
		}
	}

	static private String getFileName(String filePath) {
		String filename;
		if (filePath == null) {
			filename = "";
		}else{
			int slashPos = filePath.lastIndexOf('/');
			// Also try Windows-style paths if Unix slashes are not present in the path.
			if (slashPos < 0)
				slashPos = filePath.lastIndexOf('\\');
			if (slashPos >= 0)
				filename = filePath.substring(slashPos + 1);
			else
				filename = filePath;
		}
		return filename;
	} /*static private String getFileName(String filePath)*/

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Sets the download progress of an item in the current cache.
	 */
	public final void setProgress(String fromUri, int progress) {
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	public final void setProgress(String fromUri, int progress, CacheItem.Status status) {
		if (cache != null)
			cache.setProgress(fromUri, progress, status);
	}

	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	final void setCurrentFile(String filename, boolean merge) {
		// Get the cache registered for this file, if any.
		AudioCacheMap audioCache = getCache(filename);
		// With no registered map, a fresh empty one becomes current right away and the loader
		// fills it in later. Its LOADED result then runs setCurrentFile again, with merge set.
		if (audioCache == null) {
			// No cache is registered for this file: create a new one, register it and start
			// loading the file from disk.
			cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
			cache.statusCallback = statusCallback;

			putCache(filename, cache);

			startLoader(filename);
		}else{
			// Use the registered cache, with our callbacks.
			audioCache.deleteListener = deleteCallback;
			audioCache.statusCallback = statusCallback;

			if (merge && (cache != null) && (audioCache != cache)) {
				// Merge the previous current cache into the registered one.
				audioCache.mergeFrom(cache);
			}
			// Now update the current cache.
			this.cache = audioCache;
		} // if (audioCache == null)

		// This is set in both branches, so loader results for the previous file no longer match
		// currentFilename.
		currentFilename = filename;
	} /*final void setCurrentFile(String filename, boolean merge)*/

	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		boolean downloadStarted = false;

		// Check if we have a download in progress.
		if (isDownloading(fromUri)) {
			downloadStarted = true;
		}else{
			// Show the foreground notification right away.
			Notification notification = getDownloadNotificationBuilder()
					.setContentText("")
					.build();
			// Started before any checks, so a request served from the cache, refused offline or
			// with an empty URI raises activeDownloads too; it is ended below.
			showForegroundNotification(notification);

			if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
				// Check if we already have this file in the cache.
				if (!overwrite && cache.isCached(fromUri)) {
					String localFile = cache.getFilePath(fromUri);
					// A cached entry whose file is gone from disk falls through to a fresh
					// download.
					if (new File(localFile).exists()) {
						cache.setStatus(fromUri, CacheItem.Status.READY);
						downloadStarted = true;
						broadcastAlreadyInCache(fromUri, localFile);
					}
				}

				if (!downloadStarted && ConnectivityChecker.isConnected()) {
					cache.setStatus(fromUri, CacheItem.Status.QUEUED);

					File audioCacheDir = new File(cache.getDirectory());
					if (!audioCacheDir.exists())
						audioCacheDir.mkdirs();
					final String localFile = cache.createTempPath(fromUri);
					cache.setPath(fromUri, localFile);

					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI", fromUri);
					downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.TO_PATH", cache.getFilePath(fromUri));
					downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY", autoplay);
					// The downloader echoes this name back, which lets the receivers tell
					// downloads for the current file from those for another map.
					downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY_INTENT", autoplayIntent);
					// Overwrite is always false for the downloader, because the target is a new
					// temp path from createTempPath().
					downloaderIntent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.OVERWRITE", false);

					// Add a list of unacceptable mime types, to prevent the download of HTML pages.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloaderIntent.putStringArrayListExtra("com.example.TheBestOfAlanWalkeroffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					// Start the download service.
					startService(downloaderIntent);

					// Add this item to the list of items being downloaded.
					addPendingDownload(fromUri);

					downloadStarted = true;
				} // if (!downloadStarted && ConnectivityChecker.isConnected())
			}

			// Nothing was queued, so no downloader broadcast will end this request.
			if (!isDownloading(fromUri))
				onDownloadFinished();
		} // if (isDownloading(fromUri))else

		return downloadStarted;
	} /*public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)*/

	/**
	 * @return The directory of the current cache, or an empty string if there is no cache.
	 */
	public final String getCacheDirectory() {
		if (cache != null)
			return cache.getDirectory();
		else
			return "";
	}

	final void startLoader(String filename) {
		// Skip the request if this file is already being loaded.
		if ((filename != null) && (filename.length() > 0)) {
			// Only one load is tracked. A load for a different file replaces loadingFilename, and
			// the result for the earlier one is then treated as stale by the error and cancel
			// handlers.
			if (!filename.equals(loadingFilename)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);

				// The file that was waiting to be loaded is being loaded now.
				if (filename.equals(pendingLoadFilename))
					pendingLoadFilename = "";
			}
		}
	} /*final void startLoader(String filename)*/

	final boolean isDownloading(String fromUri) {
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	public final boolean download(String fromUri) {
		return download(fromUri, false, false, null);
	}

	public final boolean contains(String fromUri) {
		if (cache != null)
			return cache.contains(fromUri);
		else
			return false;
	}

	public final boolean isCached(String fromUri) {
		if (cache != null)
			return cache.isCached(fromUri);
		else
			return false;
	}

	public final String getFilePath(String fromUri) {
		if (cache != null)
			return cache.getFilePath(fromUri);
		else
			return "";
	}

	public final String getDownloadPath(String fromUri) {
		if (cache != null)
			return cache.getDownloadPath(fromUri);
		else
			return "";
	}

	public final CacheItem getCacheItem(String fromUri) {
		if (cache != null)
			return cache.getItem(fromUri);
		else
			return CacheItem.empty();
	}

	public final void setPersisted(String fromUri, boolean persisted) {
		if (cache != null) {
			cache.setPersisted(fromUri, persisted);
		}
	}

	/**
	 * Deletes an audio file from the cache.
	 *
	 * @param fromUri The URI of the cached file.
	 * @return True if the item is cached and the delete request was accepted, false otherwise. The
	 * result of the deletion itself is reported through a broadcast.
	 */
	public final boolean deleteCache(final String fromUri) {
		boolean deleteRequested = false;

		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// A delete needs connectivity just as download() does. When offline it returns false
			// without touching the entry.
			if (ConnectivityChecker.isConnected()) {
				// Only delete files that are in the cache.
				if (cache.isCached(fromUri)) {
					final String localFile = cache.getFilePath(fromUri);
					if ((localFile != null) && (localFile.length() > 0)) {
						File playerFile = new File(localFile);
						if (playerFile.exists()) {
							FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										// The file has been deleted, update the cache entry and notify the listeners.
										cache.setPersisted(fromUri, false);
										cache.setStatus(fromUri, CacheItem.Status.READY);
										broadcastDeleted(fromUri, localFile);
									}else{
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localFile));
									}
								}
							});
							fileDeleter.execute(localFile);
						}else{// if (playerFile.exists())
							// The file does not exist, just update the cache entry.
							cache.setPersisted(fromUri, false);
							cache.setStatus(fromUri, CacheItem.Status.READY);
						}// if (playerFile.exists())else
					} // if ((localFile != null) && (localFile.length() > 0)) {
					// This is true even when the stored path is empty and nothing is changed.
					deleteRequested = true;
				} // if (cache.isCached(fromUri))
			} // if (ConnectivityChecker.isConnected())
		} // if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))

		return deleteRequested;
	} /*public final boolean deleteCache(final String fromUri)*/

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.context = getApplicationContext();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// If running on Oreo or above, create the NotificationChannel object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			notificationManager.createNotificationChannel(mChannel);
		}

		// Make sure that there is a usable cache.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
		cache.statusCallback = statusCallback;

		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.example.TheBestOfAlanWalkeroffline.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.example.TheBestOfAlanWalkeroffline.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	} /*public void onCreate()*/

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save pending changes before the service goes away.
		saveCurrentCache();

		if (cache != null) {
			// The callbacks are cleared because the map may stay registered in the static
			// audioCaches after the service is gone.
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	} /*public void onDestroy()*/

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	} /*public void onLowMemory()*/

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind() when a client binds again.
		return true;
	}

	/**
	 * Handles the actions sent to the service with startService().
	 *
	 * @param intent  Must contain the information for the required action, as in Service.onStartCommand().
	 * @param flags   As in Service.onStartCommand().
	 * @param startId As in Service.onStartCommand().
	 * @return As in Service.onStartCommand().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null. START_NOT_STICKY means the service is not
		// restarted with a null intent.
		String action = intent.getAction();

		if (action.equals("com.example.TheBestOfAlanWalkeroffline.AudioCache.action.START")) {
			// Nothing to do, the service has been created by now.
		}else if(action.equals("com.example.TheBestOfAlanWalkeroffline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
			// An empty filename falls back to the current file. If there is no current file, the
			// saver and loader ignore the empty name.
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0))
					filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless a change came after the last
			// confirmed save.
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}else if(action.equals("com.example.TheBestOfAlanWalkeroffline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0))
					filename = currentFilename;
			}
			startLoader(filename);
		}else if(action.equals("com.example.TheBestOfAlanWalkeroffline.AudioCache.action.SET_ITEM")) {
			// Not handled.
		}else if(action.equals("com.example.TheBestOfAlanWalkeroffline.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.TheBestOfAlanWalkeroffline.extra.AUTOPLAY_INTENT"));
		}else if(action.equals("com.example.TheBestOfAlanWalkeroffline.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.example.TheBestOfAlanWalkeroffline.extra.FROM_URI"));
		} // if (action.equals(...START))else
		return START_NOT_STICKY;
	} /*public int onStartCommand(Intent intent, int flags, int startId)*/

}
