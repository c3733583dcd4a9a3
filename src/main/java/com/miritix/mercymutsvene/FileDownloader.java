/*
 * Runs queued download requests one by one on the IntentService worker thread. A CANCEL is caught
 * in onStartCommand on the main thread, before it reaches the queue. There it flags the running
 * download through volatile fields and records a timestamp in cancels. Each request checks its own
 * TIMESTAMP against the latest cancel for its url before starting, and the copy loop polls the
 * flag between reads. Data goes into a .part file that becomes the target only on success.
 */
package com.miritix.mercymutsvene;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url at a time into the cache over HTTP and broadcasts DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL action stops
 * the running download of its url and every queued request for it made before the cancel.
 */
public class FileDownloader extends IntentService {
	// url -> time of the latest cancel for it
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();
	/**
	 * Url of the download in progress, null between downloads; lets a cancel on the main thread
	 * flag the running one.
	 */
	private volatile String runningUri;
	private volatile boolean cancelRunning;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted at once instead of waiting behind the download it stops.
		if (intent != null && "com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
			// A missing TIMESTAMP is stored as 0, which stops only requests stamped 0 or
			// unstamped.
			cancels.put(fromUri, intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0));
			if (fromUri.equals(runningUri))
				cancelRunning = true;
		}
		// The cancel still joins the queue, where onHandleIntent skips it because it carries an
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

	// a broadcast carrying the request's extras
	private Intent event(String name, Intent request) {
		Intent broadcast = new Intent("com.example.player.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		return broadcast;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// a cancel was handled in onStartCommand
		if (intent.getAction() != null)
			return;
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
		runningUri = fromUri;
		// Reset for each request, so a flag left by an earlier download cannot stop this one; only
		// the cancels map can.
		cancelRunning = false;
		Long cancelled = cancels.get(fromUri);
		// For example, a cancel stamped 1000 stops a queued request stamped 900 before any
		// connection opens, while a request stamped 1200 runs.
		if (cancelled != null && cancelled >= intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0)) {
			broadcaster.sendBroadcast(event("CANCELLED", intent));
			return;
		}
		broadcaster.sendBroadcast(event("DOWNLOADING", intent));
		// the file is written beside its target and renamed when complete
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200–299 ends as ERROR with its code and reason text.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			// refuse a page that isn't audio, such as an html error page
			String contentType = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && refused != null) {
				// Parameters are cut off and the case folded, so "Text/HTML; charset=utf-8" is
				// compared as "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (refused.contains(mimeType))
					throw new IOException("Refused content type " + mimeType);
			}
			// An unknown length (-1) is reported as 0 total bytes.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long lastProgress = 0;
				int count;
				// The flag is checked before each read, so a cancel takes effect once the current
				// read returns.
				while (!cancelRunning && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// every progress broadcast updates the notification, so they are spaced out
					long now = SystemClock.uptimeMillis();
					// At most one PROGRESS per 500 ms; the first goes out after the first buffer,
					// since lastProgress starts at 0.
					if (now - lastProgress >= 500) {
						lastProgress = now;
						Intent progress = event("PROGRESS", intent);
						progress.putExtra("com.example.player.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes);
						broadcaster.sendBroadcast(progress);
					}
				}
			} finally {
				// The file is closed before the rename, so it is complete on disk when it takes
				// the target's name.
				out.close();
				in.close();
			}
			if (cancelRunning) {
				// A cancelled download leaves no partial file and is never renamed.
				part.delete();
				broadcaster.sendBroadcast(event("CANCELLED", intent));
			} else if (part.renameTo(new File(toPath))) {
				broadcaster.sendBroadcast(event("DOWNLOADED", intent));
			} else {
				// The catch below turns this into ERROR and deletes the .part file.
				throw new IOException("Unable to write " + toPath);
			}
		} catch (IOException e) {
			part.delete();
			Intent error = event("ERROR", intent);
			error.putExtra("com.example.player.extra.ERROR_MESSAGE", e.getMessage());
			broadcaster.sendBroadcast(error);
		} finally {
			if (connection != null)
				connection.disconnect();
			// Cleared in finally, so a cancel that arrives after this download ends only records
			// its timestamp.
			runningUri = null;
		}
	}
}
