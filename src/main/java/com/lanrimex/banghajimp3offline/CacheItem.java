/*
 * Holds the mutable state of one cache entry under a fixed key. Every other field starts blank,
 * zero or NONE.
 */
package com.lanrimex.banghajimp3offline;

/** One entry of the download cache, keyed by the track's uri. */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PAUSED, PLAYING, STREAMING
	}

	/**
	 * empty() hands out this one shared instance, so a write to its public fields is seen by every
	 * caller.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public final String key;
	public boolean completed;
	public String fileName = "";
	public String tempPath = "";
	/** Stored playback position, ms. */
	public int progress;
	public CacheState state = CacheState.NONE;

	public CacheItem(String key) {
		this.key = key;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
