/*
 * Holds the per-url CacheItem records of one cache file and answers the service's questions about
 * them. Readers return defaults for unknown urls, while every setter creates the record on first
 * use, so setting any field makes isDownloaded true. merge folds in another map and deletes
 * superseded files, reporting through the event listener. setStatus reports through the status
 * listener.
 */
package com.miritix.mercymutsvene;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by the items' urls. It is used from the service's
 * main thread and from background tasks, so every access is synchronized on the map.
 */
public class AudioCacheMap {
	/**
	 * Told when the map itself deletes a cached file.
	 */
	public interface CacheEventListener {
		void onFileDeleted(String toUri, String toPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	CacheEventListener eventListener;
	AudioCacheController.ItemStatusListener statusListener;
	// the records, read by the cache file loader and saver under the map's lock
	final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(CacheEventListener eventListener) {
		this.eventListener = eventListener;
	}

	// the record for url, created when missing
	private CacheItem record(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/**
	 * Takes over the other map's records. For an item both maps hold, the other map's state and
	 * progress win; a cached file is kept from whichever map has one, and when both have one at
	 * different paths this map's copy is deleted.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> from;
		// Only the copy is taken under the other map's lock, so the two maps' locks are never held
		// together.
		synchronized (other) {
			from = new LinkedHashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : from.entrySet()) {
			CacheItem item = entry.getValue();
			String duplicate = null;
			synchronized (this) {
				CacheItem to = record(entry.getKey());
				to.state = item.state;
				to.progress = item.progress;
				// Example: this map has the file cached at /a and the other map at /b, so /a
				// becomes the duplicate and the record now points to /b. If the other map is not
				// cached but this one is, the record keeps /a and its cached flag while taking the
				// other map's state and progress.
				if (item.cached || !to.cached) {
					if (item.cached && to.cached && !to.filename.equals(item.filename))
						duplicate = to.filename;
					to.cached = item.cached;
					to.filename = item.filename;
				}
			}
			// The file is deleted and the listener told after this map's lock is released, so disk
			// work never blocks other callers.
			if (duplicate != null) {
				File file = new File(duplicate);
				// A file that is already gone counts as deleted.
				boolean success = file.delete() || !file.exists();
				if (eventListener != null)
					eventListener.onFileDeleted(entry.getKey(), duplicate, success);
			}
		}
	}

	/**
	 * Whether the map holds a record for url.
	 */
	public synchronized boolean isDownloaded(String url) {
		// True for any record, even one whose state is NONE or whose file is not cached.
		return items.containsKey(url);
	}

	/**
	 * Whether the item's file is recorded as present in the cache.
	 */
	public synchronized boolean isInCache(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	public void setStatus(String url, CacheItem.CacheState state) {
		synchronized (this) {
			record(url).state = state;
		}
		// The listener is read once into a local and called after the lock is released, so other
		// threads aren't held up while it runs.
		AudioCacheController.ItemStatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(url, state);
	}

	public synchronized CacheItem.CacheState getStatus(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setCached(String url, boolean cached) {
		record(url).cached = cached;
	}

	/**
	 * The absolute path of the item's file, or "" for an unknown item.
	 */
	public synchronized String getPath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.filename : "";
	}

	public synchronized void setPath(String url, String path) {
		record(url).filename = path;
	}

	/**
	 * The app's folder for downloaded audio on external storage.
	 */
	public String getFolder() {
		// Built on each call; the folder is not created here.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.miritix.mercymutsvene/files/audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the cache folder named after the url's last segment, prefixed with the url's hash
	 * so that equal names from different places don't collide.
	 */
	public String suggestPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		// Example: for a url ending in /My Song.mp3 the name becomes the url's hash in hex, an
		// underscore and My_Song.mp3. A url with no last segment uses audio instead.
		name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getFolder(), name).getAbsolutePath();
	}

	/**
	 * The item's record, or CacheItem.empty() for an unknown item.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// A known url returns the stored record itself, so callers see later changes to it.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setProgress(String url, int progress) {
		record(url).progress = progress;
	}
}
