package com.PrilaTo.TheBestOfAlanWalkeroffline;

import java.io.Serializable;

/**
 * One cached URI: the path of its local file, its download status and progress, and whether the
 * file is kept in the cache.
 */
public class CacheItem implements Serializable {
	public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

	/**
	 * Empty, not null, when there is no file: AudioCacheMap.put builds a File from it, and an
	 * empty path is not a file, so nothing is deleted.
	 */
	String path = "";
	Status status = Status.READY;
	boolean persisted;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
