/*
 * Runs each update request on the service's worker thread. It first looks for a map already held
 * by AudioCacheService and changes it in place, so whoever holds that map sees the new entry at
 * once. Only when no such map exists is the file read through AudioCacheLoader. Either way,
 * AudioCacheSaver then writes the whole map back under the same name. The result is a single local
 * broadcast.
 */
package com.miritix.mercymutsvene;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one: in the map registered
 * under that name if there is one, else in the stored file, which is then written. Broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService(), so it goes foreground at once
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.player.extra.KEY");
		// The broadcast starts as ERROR and becomes SAVED only after the write returns, so any
		// exception on the way leaves it ERROR.
		Intent broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty map, so the first download recorded for a
					// name creates its file on the write below.
					map = new AudioCacheMap(null);
				}
			}
			// Path, cached flag and DOWNLOADED state all go on the same key before the single
			// write, so the file gets all three together.
			map.setPath(key, intent.getStringExtra("com.example.player.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			broadcast.setAction("com.example.player.AudioCacheUpdater.broadcast.SAVED");
		} catch (Exception e) {
			// reported as ERROR
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
