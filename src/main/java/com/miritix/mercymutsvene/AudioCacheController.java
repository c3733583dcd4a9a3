/*
 * Declares the operations a bound client uses on the audio cache, each keyed by the item's url. A
 * client can start, queue, cancel or delete a download, query an item's record, path and cache
 * state, and update its status, progress and cached flag.
 */
package com.miritix.mercymutsvene;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheController {
	/**
	 * Told of every change of an item's state; the first argument is the item's url.
	 */
	interface ItemStatusListener {
		void onStatusChanged(String filename, CacheItem.CacheState status);
	}

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteItem(String fromUri);

	boolean queueDownload(String fromUri);

	void cancelDownload(String fromUri);

	CacheItem getCacheItem(String fromUri);

	boolean isItemDownloaded(String fromUri);

	boolean isItemInCache(String fromUri);

	String getItemPath(String fromUri);

	void setItemStatus(String fromUri, CacheItem.CacheState status);

	void setItemProgress(String fromUri, int progress);

	void setItemCached(String fromUri, boolean inCache);
}
