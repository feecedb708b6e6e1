package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the URIs of audio files to their cache items. Past its capacity the least recently used
 * item is dropped and its file deleted. A map is saved to and loaded from the app's private file
 * of its name.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fromUri, String localFile, boolean deleted);
	}

	/**
	 * A map that holds nothing, for the places where no cache is usable.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read inside setStatus while the map's lock is held.
	 */
	volatile AudioCacheApi.StatusCallback statusCallback;
	volatile DeleteListener deleteListener;

	/**
	 * The put that exceeds this evicts one item. EMPTY has capacity 0, so any item added to it is
	 * evicted at once.
	 */
	private final int capacity;
	// In access order, so that the first entry is the least recently used one.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * containsKey, unlike get, does not count as use in the access order.
	 */
	synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * True only for an item that is present and marked persisted.
	 */
	synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) && item.persisted;
	}

	/**
	 * Never returns null. An unknown URI gives a fresh item that is not added, so changes to it
	 * are lost. A found item counts as used and moves to the most recent end.
	 */
	synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * @return The path of the local file, or an empty string if there is none.
	 */
	String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	synchronized void setPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	synchronized void setPersisted(String fromUri, boolean persisted) {
		item(fromUri).persisted = persisted;
	}

	synchronized void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	/**
	 * Progress is set before setStatus, so the status callback already sees it.
	 */
	synchronized void setProgress(String fromUri, int progress, CacheItem.Status status) {
		item(fromUri).progress = progress;
		setStatus(fromUri, status);
	}

	/**
	 * Sets the status, adding the item if it is not in the map, and tells the status callback.
	 */
	synchronized void setStatus(String fromUri, CacheItem.Status status) {
		item(fromUri).status = status;
		// The callback runs under this map's lock, so it must not wait on a thread that needs this
		// map.
		if (statusCallback != null)
			statusCallback.onStatusChanged(fromUri, status);
	}

	/**
	 * @return The folder of the audio files, on the external storage.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	String getDownloadPath(String fromUri) {
		return new File(getDirectory(), getFileName(fromUri)).getPath();
	}

	/**
	 * @return A path in the cache folder, named after the URI, that no file holds yet.
	 */
	String createTempPath(String fromUri) {
		String name = getFileName(fromUri);
		File file = new File(getDirectory(), name);
		// Tries name, then 1_name, 2_name and so on, until no file exists at the path.
		for (int i = 1; file.exists(); i++)
			file = new File(getDirectory(), i + "_" + name);
		return file.getPath();
	}

	/**
	 * Puts every item of the other map into this one, replacing the items of the same URIs.
	 */
	void mergeFrom(AudioCacheMap other) {
		// The copy is taken under the other map's lock, which is released before putAll takes this
		// map's lock, so the two locks are never held at once.
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		putAll(otherItems);
	}

	/**
	 * Writes a copy of the items as one serialized LinkedHashMap, the shape load casts to.
	 */
	synchronized void save(Context context, String filename) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(new LinkedHashMap<>(items));
		}
	}

	/**
	 * Adds the items saved in the private file filename.
	 *
	 * @throws java.io.FileNotFoundException if there is no such file.
	 */
	@SuppressWarnings("unchecked")
	void load(Context context, String filename) throws IOException {
		// Items go through put in saved order, least recently used first, so a file with more
		// items than the capacity evicts the oldest and deletes their files. A stream that is not
		// such a map fails as IOException.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			putAll((Map<String, CacheItem>) in.readObject());
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	private synchronized void putAll(Map<String, CacheItem> newItems) {
		for (Map.Entry<String, CacheItem> entry : newItems.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	/**
	 * Callers hold the lock. Adding a new item can evict the least recently used one. With
	 * capacity 0 the new item itself is evicted, so the caller's change lands on an item no longer
	 * in the map.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			put(fromUri, item);
		}
		return item;
	}

	/**
	 * Evicts at most one item per call, which keeps the size at the capacity because each put adds
	 * at most one key. Putting an existing key replaces it, does not grow the size, and moves it
	 * to the most recent end.
	 */
	private void put(String fromUri, CacheItem item) {
		items.put(fromUri, item);
		if (items.size() > capacity) {
			// In access order the first entry is the least recently used.
			Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			items.remove(eldest.getKey());
			File file = new File(eldest.getValue().path);
			if (file.isFile()) {
				boolean deleted = file.delete();
				if (deleteListener != null)
					deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
			}
		}
	}

	/**
	 * getDownloadPath gives the same path for URIs that end in the same segment.
	 */
	private static String getFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		return (name != null) ? name : "";
	}
}
