/*
 * A mutable record whose public fields are read and set directly. Its defaults are not cached,
 * NONE, an empty file name and position 0. empty() hands out one shared instance of those
 * defaults, which callers must leave unchanged.
 */
package com.miritix.mercymutsvene;

/**
 * The cache record of one audio item: whether its file is in the cache, where the file is, the
 * item's cache or playback state and its saved playback position. AudioCacheMap keys the records
 * by the item's url.
 */
public class CacheItem {
	/**
	 * Download and playback states of a cached item.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
	// shared record returned for unknown items, never changed
	private static final CacheItem EMPTY = new CacheItem();
	// the file is recorded as present in the cache
	public boolean cached;
	/**
	 * One field covers both download progress and playback, so a downloaded item's state is
	 * replaced once it plays.
	 */
	public CacheState state = CacheState.NONE;
	// absolute path of the cached file
	public String filename = "";
	// saved playback position
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
