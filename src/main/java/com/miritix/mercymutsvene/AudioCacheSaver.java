/*
 * Saves the AudioCacheMap that AudioCacheService holds under a file name, running as a foreground
 * service, then reports SAVED or ERROR by local broadcast. write first copies the map into JSON
 * under the map's lock and only then touches the disk, so the map is never locked during file I/O.
 */
package com.miritix.mercymutsvene;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Saves the map that AudioCacheService registered under a file name into that file in the app's
 * files, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	// the saver and the updater never write a cache file at the same time
	private static final Object FILE_LOCK = new Object();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService(), so it goes foreground at once
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
		// The superclass queues the intent for onHandleIntent on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		// ERROR is the default, so a name with no registered map is reported the same way as a
		// failed write.
		String result = "com.example.player.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "com.example.player.AudioCacheSaver.broadcast.SAVED";
			} catch (Exception e) {
				// reported as ERROR
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.player.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes the map as the JSON object AudioCacheLoader.read reads, through a temporary file so
	 * that a failed write never leaves a truncated cache file.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		// Entries are copied while the map is locked, so the file holds one consistent state even
		// while other threads update the map.
		synchronized (map) {
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("filename", item.filename)
						.put("cached", item.cached)
						.put("state", item.state.name())
						.put("progress", item.progress));
			}
		}
		// Encoded as UTF-8, the charset AudioCacheLoader.read decodes with.
		byte[] data = json.toString().getBytes("UTF-8");
		synchronized (FILE_LOCK) {
			OutputStream out = context.openFileOutput(filename + ".tmp", MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			// renameTo returns false instead of throwing, so a failed rename is turned into an
			// IOException and reported as ERROR.
			if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename)))
				throw new IOException("Unable to write " + filename);
		}
	}
}
