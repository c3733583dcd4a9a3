/*
 * Turns a saved cache file into an AudioCacheMap on a background thread, hands it to
 * AudioCacheService and reports the outcome by local broadcast. The request's file name and
 * merge-and-delete flag travel unchanged into the broadcast, so the receiver knows which file
 * finished and what to do next.
 */
package com.miritix.mercymutsvene;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Loads a cache file from the app's files into a new map, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name is also the key under which the loaded map is registered.
		String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		String result;
		try {
			// registerCache runs only when the whole file was read and parsed; any failure skips
			// registration.
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "com.example.player.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			result = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "com.example.player.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.player.extra.FILENAME", filename);
		broadcast.putExtra("com.example.player.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Reads a cache file written by AudioCacheSaver.write: a JSON object that maps each url to its
	 * record (filename, cached, state, progress). The new map has no listeners.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at end of stream; with a non-empty buffer it never returns 0 before
			// that.
			while ((count = in.read(buffer)) > 0)
				text.write(buffer, 0, count);
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(text.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> urls = json.keys();
		while (urls.hasNext()) {
			String url = urls.next();
			JSONObject record = json.getJSONObject(url);
			map.setPath(url, record.getString("filename"));
			map.setCached(url, record.getBoolean("cached"));
			// valueOf needs the exact enum name, which AudioCacheSaver.write stores with name().
			map.setStatus(url, CacheItem.CacheState.valueOf(record.getString("state")));
			map.setProgress(url, record.getInt("progress"));
		}
		return map;
	}
}
