/*
 * Static checks that download and cache code can call before touching files. Only the storage
 * check changes at run time; the two switches always return true.
 */
package com.miritix.mercymutsvene;

import android.os.Environment;

/**
 * Cache settings, read without a Context from any thread. The app has no settings screen, so
 * keeping cached files and re-queueing queued downloads are always on.
 */
public class CachePrefs {
	/**
	 * The cache folder lies on external storage, which must be mounted for writing.
	 */
	public static boolean isStorageReady() {
		// Reflects the storage state at the moment of the call; read-only media gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Cached files are kept and used.
	 */
	public static boolean isCachingEnabled() {
		return true;
	}

	/**
	 * Items left queued are queued for download again.
	 */
	public static boolean isDownloadingEnabled() {
		return true;
	}
}
