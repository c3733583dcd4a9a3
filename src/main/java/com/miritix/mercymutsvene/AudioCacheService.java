package com.miritix.mercymutsvene;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that manages the audio cache maps, downloads files into
 * the cache and relays the results as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	// static registry of cache instances, keyed by file name
	private static Map<String, AudioCacheMap> instances;
	// local broadcast manager, initialized in onCreate()
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	// the current and queued file names
	private String            currentFileName = "";
	private String            queuedFileName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;
	private Set<String> pendingDownloads;
	// local broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private long lastActivityTime;
	private long lastSaveTime;
	private String savingFileName;
	private String loadingFileName;
	/*
	 * ########################
	 * #  Cache event handlers
	 * ########################
	 */
	/**
	 * Listener for file deletion events fired from inside the AudioCacheMap
	 * instance.
	 */
	private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(String toUri, String toPath, boolean success) {
            // was the file deleted?
            if (success) {
                // Deletions fired by the map itself are reported with the same DELETED and ERROR
                // broadcasts as deleteItem().
                sendDeleted(toUri, toPath);
            } else {
                sendErrorMessage(
                        toUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
	/**
	 * Created with the event listener only. onCreate() attaches the status listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheEventListener);
	// user-defined status callback
	private AudioCacheController.ItemStatusListener statusListener;
	/**
	 * Broadcasts every item status change and passes it on to the
	 * user-defined callback.
	 */
	private AudioCacheController.ItemStatusListener broadcastStatusListener = new AudioCacheController.ItemStatusListener() {
		@Override
		public final void onStatusChanged(final String filename,
				final CacheItem.CacheState status) {
			// Every status change marks the cache as changed, which makes isCacheStale() true
			// until the next confirmed save.
			lastActivityTime = System.currentTimeMillis();
			// broadcast the change
			Intent broadcast = new Intent(); 
			// add the broadcast recipient description
			broadcast.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
			// Receivers filter on CATEGORY_DEFAULT, so every broadcast must carry it.
			broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		    // add the payload
		    broadcast.putExtra("com.example.player.extra.STATUS", status.name());
		    broadcast.putExtra("com.example.player.extra.FILE", filename);
		    // queue the broadcast
		    localBroadcastManager.sendBroadcast(broadcast); 
			/*
			 * Call the API user-defined callback if it exists.
			 */
			if (statusListener != null)
				statusListener.onStatusChanged(filename, status);
		}
	};

	/*
	 * ########################
	 * #  Cache management block
	 * ########################
	 */
	public static void registerCache(String fileName, AudioCacheMap cacheMap) {
		// null check
		if (fileName != null && fileName.length() > 0) {
			if (instances == null)
				instances = new ConcurrentHashMap<>();
			if (instances != null) {
				if (cacheMap != null)
					instances.put(fileName, cacheMap);
				else
					instances.remove(fileName);
			}
		}
	}
	/**
	 * Returns null for an empty or null name, or when nothing is registered under it.
	 */
	public static AudioCacheMap findCache(String fileName) {
		AudioCacheMap results = null;
		// null check
		if (fileName != null && fileName.length() > 0) {
			if (instances != null)
				results = instances.get(fileName);
		}
		return results;
	}
	/**
	 * A name that isn't registered gets a fresh empty map, and the stored file is loaded into it
	 * in the background. A registered name has its map reused and connected to this service's
	 * listeners. currentFileName is updated in both cases.
	 */
	private void selectCache(String toFileName, boolean saveStale) {
		// look up the cache
		AudioCacheMap toCache = findCache(toFileName);
		// did we find it?
		if (toCache == null) {
			// no, create it
			cacheMap = new AudioCacheMap(cacheEventListener);
			cacheMap.statusListener = broadcastStatusListener;
			// register our fresh cache with the static registry
			registerCache(toFileName, cacheMap);
			// load the file
			startLoading(toFileName);
		} else {
			// yes, connect to the cache
			toCache.eventListener = cacheEventListener;
			toCache.statusListener = broadcastStatusListener;
			// merge the previous cache into the found one
			if (saveStale && cacheMap != null && toCache != cacheMap)
				toCache.merge(cacheMap);
			cacheMap = toCache;
		}
		// save where we're going to come back to
		currentFileName = toFileName;
	}
	// return whether the cache map has changed since the previous save
	private boolean isCacheStale() {
		// A cache counts as changed when a status change, load or merge has happened after the
		// last confirmed save. lastSaveTime only moves when SAVED arrives for the name that was
		// requested.
		return (lastActivityTime > lastSaveTime);
	}
	// save cache to file system
	private void saveCacheIfChanged() {
		// is there anything to do?
		if (isCacheStale()) {
			// The changed cache is always written under the current name.
			// start saving the current file name
			startSaving(currentFileName, cacheMap);
		}
	}
	/**
	 * Saves without checking whether the cache has changed.
	 */
	private void saveCache(String toFileName) {
		startSaving(toFileName, cacheMap);
	}
	/**
	 * Stores "notfound_<name>", for example "notfound_cache.dat", in the service's private
	 * preferences. apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefstore = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefstore != null) {
				SharedPreferences.Editor editor = prefstore.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	final void startLoading(final String toFileName) {
		// don't mess around with requests we can't meet, and don't try
		// to reload it if it's already being loaded
		if (toFileName != null && toFileName.length() > 0 && !toFileName.equals(loadingFileName)) {
			// create intent
			Intent intent = new Intent(this, AudioCacheLoader.class);
			// add the intent data
			intent.putExtra("com.example.player.extra.FILENAME", toFileName);
			// save the file name that we're loading
			loadingFileName = toFileName;
			// start the service
			startService(intent);
			// reset queued file name if that's what we're loading
			if (toFileName.equals(queuedFileName))
				queuedFileName = "";
		}
	}
	private void startSaving(final String toFileName, final AudioCacheMap fromCache) {
		// don't mess around with requests we can't meet, and don't try
		// to instigate a save process that's already underway
		if (toFileName != null && toFileName.length() > 0 && fromCache != null && !toFileName.equals(savingFileName)) {
			// create intent
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// make sure we link to the correct cache before saving it
			registerCache(toFileName, fromCache);
			// add the intent data
			intent.putExtra("com.example.player.extra.FILENAME", toFileName);
			// save the file name that we're saving
			savingFileName = toFileName;
			// start the service
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}
	/*
	 * ########################
	 * #  Outgoing broadcasts 
	 * ########################
	 */
	final void sendLoaded(String filename) {
		Intent broadcast = new Intent(); 
		// add the broadcast recipient description
		broadcast.setAction("com.example.player.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
	    // add the broadcast payload
	    broadcast.putExtra("com.example.player.extra.FILENAME", filename);
	    // queue the broadcast
	    localBroadcastManager.sendBroadcast(broadcast); 
	}
	final void sendCancelled(String filename) {
		Intent broadcast = new Intent(); 
		// add the broadcast recipient description
		broadcast.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
	    // add the broadcast payload
		broadcast.putExtra("com.example.player.extra.FILENAME", filename);
	    // queue the broadcast
	    localBroadcastManager.sendBroadcast(broadcast); 
	}
	final void sendError() {
		Intent broadcast = new Intent(); 
		// add the broadcast recipient description
		broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
	    // add the broadcast payload
		broadcast.putExtra("com.example.player.extra.FILE", "");
	    // queue the broadcast
	    localBroadcastManager.sendBroadcast(broadcast); 
	}
	final void sendDownloaded(String fromUri, String toPath) {
		Intent broadcast = new Intent(); 
		// add the broadcast recipient description
		broadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // add the payload
	    broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
	    broadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
	    // queue the broadcast
	    localBroadcastManager.sendBroadcast(broadcast); 
	}
	final void sendDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent(); 
		// add the broadcast recipient description
		broadcast.setAction("com.example.player.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // add the payload
	    broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
	    broadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
	    // queue the broadcast
	    localBroadcastManager.sendBroadcast(broadcast);
	}
	final void sendErrorMessage(String fromUri, String errorMessage) {
		Intent broadcast = new Intent(); 
		// add the broadcast recipient description
		broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // add the payload
	    broadcast.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
	    broadcast.putExtra("com.example.player.extra.FILE", fromUri);
	    // queue the broadcast
	    localBroadcastManager.sendBroadcast(broadcast);
	}
	/*
	 * ########################
	 * #  Incoming broadcasts
	 * ########################
	 */
	private static String stripPathName(final String filename) {
		if (filename == null)
			return "";
		// find where the path ends and the file names begin
		int dividerCharacter = filename.lastIndexOf('/');
		if (dividerCharacter < 0)
			dividerCharacter = filename.lastIndexOf('\\');
		// was there a path before the base file name?
		if (dividerCharacter >= 0)
			return filename.substring(dividerCharacter + 1);
		// nothing to strip off
		return filename;
	}
	/**
	 * The builder is created once and reused for every update. The channel id "audio_cache" must
	 * match the channel created in onCreate().
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// setOnlyAlertOnce stops the frequent progress updates from alerting the user again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Receives the file downloader broadcasts and rebroadcasts them locally.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String toFileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			// True only when the downloader names the cache file that is selected now. For any
			// other cache, an event is accepted only if the current map already reports the item
			// as downloaded.
			boolean currentCache = toFileName != null && toFileName.equals(currentFileName);
			// download started
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// get the url and filepath
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				// we need an incoming url to know what was downloading
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// change the status
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// register it
					trackDownload(fromUri);
					// fire a rebroadcast
					Intent broadcast = new Intent(); 
					// add the broadcast recipient description
					broadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    // add the payload
				    broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
				    broadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
				    // queue the broadcast
				    localBroadcastManager.sendBroadcast(broadcast); 
				}
			}
			// file downloaded
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// get the url and filepath
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				// we need an incoming url to know what was downloading
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// register as downloaded
					cacheMap.setCached(fromUri, true);
					// update the status
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent intended = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
						if (intended != null) {
							try {
								intended.send();
							} catch (PendingIntent.CanceledException e) {
								// the intent should never be cancelled
							}
						}
					}
					// only downloads counted by this cache step down the counter
					boolean unpend = (currentCache || isPending(fromUri));
					// remove it from the list of pending downloads
					if (pendingDownloads != null) {
						// An empty set is dropped to null. isPending() treats null as "nothing
						// pending", and trackDownload() creates a new set lazily.
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					// fire a rebroadcast
					sendDownloaded(fromUri, toPath);
					// should we step down the counter?
					if (unpend) {
						// decrement the number of active downloads
						activeDownloads--;
						// any downloads left to wait for?
						if (activeDownloads <= 0) {
							// stop notifying
							activeDownloads = 0;
							// make sure cache is in sync
							saveCacheIfChanged();
							// hide the notification
							stopForeground(true);
						}
					}
				}
				// is this NOT the current cache
				if (!currentCache) {
					// get the file path
					String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// validate the incoming arguments
					if (toFileName != null && !toFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
						// update the cache file the download belongs to
						Intent update = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// create payload for update task
						if (intent != null)
							update.putExtras(intent.getExtras());
						// bundle the basic primary information
						update.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", toFileName);
						update.putExtra("com.example.player.extra.KEY", fromUri);
						update.putExtra("com.example.player.extra.PATH", toPath);
						// set the job in motion
						android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, update);
					}
				}
			}
			// file download in progress
			if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// get the url and filepath
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				// we need an incoming url to know what was downloading
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					// what else does the broadcast have in store?
					long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// strip off the leading file path details
					toPath = toPath != null ? stripPathName(toPath) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(toPath)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// The progress notification uses the same id as startForeground(), so each
					// update replaces the foreground notification instead of adding another one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// download cancelled
			if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// get the url and filepath
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				// we need an incoming url to know what was downloading
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					// register as cancelled
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					// only downloads counted by this cache step down the counter
					if (currentCache || isPending(fromUri)) {
						// remove it from the list of pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrement the number of active downloads
						activeDownloads--;
						// any downloads left to wait for?
						if (activeDownloads <= 0) {
							// stop notifying
							activeDownloads = 0;
							// make sure cache is in sync
							saveCacheIfChanged();
							// hide the notification
							stopForeground(true);
						}
					}
				}
			}
			// download error
			if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
				// get the url and filepath
				String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
				// we need an incoming url to know what was downloading
				if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.isDownloaded(fromUri))) {
					// register the error
					cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					// update status message
					String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent(); 
						// add the broadcast recipient description
						broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    // add the payload
					    broadcast.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
					    broadcast.putExtra("com.example.player.extra.FILE", fromUri);
					    // queue the broadcast
					    localBroadcastManager.sendBroadcast(broadcast);
					} else
						sendError();
					// only downloads counted by this cache step down the counter
					if (currentCache || isPending(fromUri)) {
						// remove it from the list of pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrement the number of active downloads
						activeDownloads--;
						// any downloads left to wait for?
						if (activeDownloads <= 0) {
							// stop notifying
							activeDownloads = 0;
							// make sure cache is in sync
							saveCacheIfChanged();
							// hide the notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/*
	 * Receives the cache saver broadcasts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// saving complete
			if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// get the cache name
				String toFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
				// ensure the cache name matches the save we asked for
				if (toFileName != null && toFileName.equals(savingFileName)) {
					// update event time
					lastSaveTime = System.currentTimeMillis();
					// fire a rebroadcast
					Intent broadcast = new Intent(); 
					// add the broadcast recipient description
					broadcast.setAction("com.example.player.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
				    // append the file name
				    broadcast.putExtra("com.example.player.extra.FILENAME", toFileName);
				    // queue the broadcast
				    localBroadcastManager.sendBroadcast(broadcast); 
					// this request completed, make way for another
					savingFileName = "";
					// start a queued load operation
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// load the queued cache
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
			// save cancelled
			if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// get the cache name
				String toFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
				// ensure the cache name matches the save we asked for
				if (toFileName != null && toFileName.equals(savingFileName)) {
					// fire a rebroadcast
					sendCancelled(toFileName);
					// this request completed, make way for another
					savingFileName = "";
					// start a queued load operation
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// load the queued cache
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
			// saving error
			if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// get the cache name
				String toFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
				// ensure the cache name matches the save we asked for
				if (toFileName != null && toFileName.equals(savingFileName)) {
					// fire a rebroadcast
					sendError();
					// this request completed, make way for another
					savingFileName = "";
					// start a queued load operation
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// load the queued cache
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
		}
	}
	/*
	 * Receives the cache loader broadcasts.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// loading complete
			if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// get the cache name
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// was the operation a merge and delete?
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
				// MERGE_AND_DELETE loads come from loadAndMerge(). The current map is merged into
				// the loaded one, which then takes over under the current name. The loaded file's
				// catalog is deleted and flagged as not found.
				if (mergeAndDelete) {
					boolean success = false;
					if (filename != null && filename.length() > 0) {
						// never merge the current cache into itself
						if (!filename.equals(currentFileName)) {
							// merge the newly loaded cache with the current one
							AudioCacheMap fromCache = findCache(filename);
							if (fromCache != null) {
								// connect to the loaded cache
								fromCache.eventListener = cacheEventListener;
								fromCache.statusListener = broadcastStatusListener;
								// merge() is called on the loaded map with the current map as its
								// argument. The current map is skipped when it is the same object
								// or is null.
								if (fromCache != cacheMap && cacheMap != null)
									fromCache.merge(cacheMap);
								cacheMap = fromCache;
								// register the merged cache under the current name
								registerCache(currentFileName, cacheMap);
								// remove the old catalog file
								File file = getFileStreamPath(filename);
								final String catPath = file.getAbsolutePath();
								// does the catalog file exist?
								if (file.exists()) {
									new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                public void onDeleteFinished(boolean success) {
                                                    // nothing to do
                                                }
                                            })
                                            .execute(catPath);
								}
								// remember the catalog doesn't exist any more
								markNotFound(AudioCacheService.this, filename);
								// take the merged cache out of the registry
								if (instances != null)
									instances.remove(filename);
								success = true;
							}
						}
					}
					if (success) {
						// A merge counts as a change, so the merged cache is saved the next time a
						// save is triggered.
						lastActivityTime = System.currentTimeMillis();
						// fire a rebroadcast
						sendLoaded(filename);
					}
				} else {
					// ensure the cache name matches the current cache
					if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
						// load the cache
						selectCache(filename, true);
						// clear the queued name if it was this one
						if (filename.equals(queuedFileName))
							queuedFileName = "";
						// The adopted map counts as changed, so the next conditional save writes
						// it.
						lastActivityTime = System.currentTimeMillis();
						// fire a rebroadcast
						sendLoaded(filename);
						// this request completed and made way for the next
						loadingFileName = "";
					} else if (filename != null && filename.equals(loadingFileName)) {
						// a load for another cache name is over too: the loader has registered
						// its map under that name
						loadingFileName = "";
					}
				}
				return;
			}
			// file not found
			if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// get the cache name and the merge flag
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// remember the catalog doesn't exist
					markNotFound(AudioCacheService.this, filename);
				} else {
					// ensure the cache name matches the load we asked for
					if (filename != null && filename.equals(loadingFileName)) {
						// fire a rebroadcast
						sendError();
						// this request completed, make way for another
						loadingFileName = "";
					}
				}
				return;
			}
			// loading cancelled
			if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// get the cache name
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// ensure the cache name matches the load we asked for
				if (filename != null && filename.equals(loadingFileName)) {
					// fire a rebroadcast
					sendCancelled(filename);
					// this request completed, make way for another
					loadingFileName = "";
				}
				return;
			}
			// loading error
			if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// get the cache name
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// was the operation for a merge?
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
				// ensure the cache name matches the load we asked for
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					// fire a rebroadcast
					sendError();
					// this request completed, make way for another
					loadingFileName = "";
				}
			}
		}
	}
	/*
	 * Receives the cache updater broadcasts.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String toUri;
			// cache map updated
			if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// get the item key and filepath
				toUri = intent.getStringExtra("com.example.player.extra.KEY");
				// we need an incoming key to know what was downloaded
				if (toUri != null && toUri.length() > 0) {
					String toPath = intent.getStringExtra("com.example.player.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent intended = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
						if (intended != null) {
							try {
								intended.send();
							} catch (PendingIntent.CanceledException e) {
								// the intent should never be cancelled
							}
						}
					}
					// only downloads counted by this service step down the counter
					if (isPending(toUri)) {
						// remove it from the list of pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(toUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// fire a rebroadcast
						sendDownloaded(toUri, toPath);
						// decrement the number of active downloads
						activeDownloads--;
						// any downloads left to wait for?
						if (activeDownloads <= 0) {
							// stop notifying
							activeDownloads = 0;
							// make sure cache is in sync
							saveCacheIfChanged();
							// hide the notification
							stopForeground(true);
						}
					} else {
						// Downloads not counted here are still reported, but the counter is left
						// unchanged.
						sendDownloaded(toUri, toPath);
					}
				}
				return;
			} 
			// cache map update cancelled
			if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// get the item key
				toUri = intent.getStringExtra("com.example.player.extra.KEY");
				// only downloads counted by this service step down the counter
				if (toUri != null && toUri.length() > 0) {
					if (isPending(toUri)) {
						// remove it from the list of pending downloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(toUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrement the number of active downloads
						activeDownloads--;
						// any downloads left to wait for?
						if (activeDownloads <= 0) {
							// stop notifying
							activeDownloads = 0;
							// make sure cache is in sync
							saveCacheIfChanged();
							// hide the notification
							stopForeground(true);
						}
					}
				}
				return;
			}
			// cache map update error
			if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// get the item key
				toUri = intent.getStringExtra("com.example.player.extra.KEY");
				// only downloads counted by this service step down the counter
				if (toUri != null && toUri.length() > 0) {
					if (isPending(toUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(toUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// decrement the number of active downloads
						activeDownloads--;
						// any downloads left to wait for?
						if (activeDownloads <= 0) {
							// stop notifying
							activeDownloads = 0;
							// make sure cache is in sync
							saveCacheIfChanged();
							// hide the notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/*
	 * ########################
	 * #  Service API
	 * ########################
	 */
	/**
	 * Returns a binder that gives the client access to this service.
	 * 
	 * @param intent The intent used to bind the service
	 * 
	 * @return the binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheController>(this); 
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		// initialize the notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// create the notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Channels are needed from Android O onward. IMPORTANCE_LOW keeps download progress
	        // silent.
	        NotificationChannel channel = new NotificationChannel("audio_cache",
	                getString(R.string.audio_manager_notification_channel),
	                NotificationManager.IMPORTANCE_LOW);
	        // Configure the notification channel
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        notificationManager.createNotificationChannel(channel);
		}
		// set the default cache map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(cacheEventListener);
		// sign up for status changes
		cacheMap.statusListener = broadcastStatusListener;
		if (downloaderReceiver == null) {
			// create the broadcast filter
			IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			// add the required default category before giving to the broadcaster
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // create a broadcast listener
			downloaderReceiver = new FileDownloaderReceiver();
			// register the listener
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter); 
		}
		if (saverReceiver == null) {
			// create the broadcast filter
			IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			// add the required default category before giving to the broadcaster
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // create a broadcast listener
			saverReceiver = new AudioCacheSaverReceiver();
			// register the listener
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// reset the operation flag
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			// create the broadcast filter
			IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			// add the required default category before giving to the broadcaster
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // create a broadcast listener
			loaderReceiver = new AudioCacheLoaderReceiver();
			// register the listener
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// reset the operation flag
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			// create the broadcast filter
			IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
			// add the required default category before giving to the broadcaster
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    // create a broadcast listener
			updaterReceiver = new AudioCacheUpdaterReceiver();
			// register the listener
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		// unsubscribe from events
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// make sure changes are saved before freeing map memory
		saveCacheIfChanged();
		if (cacheMap != null) {
			// switch off message listeners
			cacheMap.statusListener = null;
			cacheMap.eventListener = null;
			cacheMap = null;
		}
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.example.player.AudioCache.action.START")) {
			// wake up the service
		} else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
			// use the given file name or the current one
			String toFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
			// Falls back to the current name. If both are empty, startSaving() ignores the
			// request.
			if ((toFileName == null || toFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				toFileName = currentFileName;
			// save unless only a changed cache is to be saved and it hasn't changed
			if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || isCacheStale())
				saveCache(toFileName);
		} else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
			// use the given file name or the current one
			String toFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
			if ((toFileName == null || toFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				toFileName = currentFileName;
			startLoading(toFileName);
		} else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
			download(
					intent.getStringExtra("com.example.player.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT")
				);
		} else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.example.player.extra.FROM_URI"));
		}
		// START_NOT_STICKY stops the system from restarting the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent task) {
		super.onTaskRemoved(task);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind() when clients bind again.
		return true;
	}
	/*
	 * ########################
	 * #  Cache API
	 * ########################
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}
	private void trackDownload(String fromUri) {
		// initialise the download tracking set
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		// add the download to the list
		pendingDownloads.add(fromUri);
	}
	/**
	 * Downloads a file into the cache.
	 * 
	 * @param fromUri the url of the file to download
	 * @param overwrite download again even if the file is already cached
	 * @param autoplay start playing the downloaded file
	 * @param autoplayIntent the intent sent to start playing
	 * 
	 * @return true if the file is cached, pending or queued for download
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// is this a pending item?
		if (isPending(fromUri))
			return true;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// is the item already in the cache?
			if (!overwrite && cacheMap.isInCache(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				// If the recorded file has vanished from disk, the item is downloaded again.
				if (new File(toPath).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent broadcast = new Intent(); 
					// add the broadcast recipient description
					broadcast.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    // add the payload
				    broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
				    broadcast.putExtra("com.example.player.extra.TO_PATH", toPath);
				    // queue the broadcast
				    localBroadcastManager.sendBroadcast(broadcast);
				    return true;
				}
			}
			if (CachePrefs.isStorageReady()) {
				// set queued
				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// make sure the file path exists
				File folder = new File(cacheMap.getFolder());
				// mkdirs() returns false when the folder already exists, so its result is not
				// checked.
				folder.mkdirs();
				// suggest a file name and store it
				String toPath = cacheMap.suggestPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				// instantiate new downloader intent action
				Intent intent = new Intent(this, FileDownloader.class);
				// add intent data
				intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache selected now, so the receiver can tell whether
				// a later broadcast belongs to the current cache.
				intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.example.player.extra.OVERWRITE", false);
				// reject html pages
				ArrayList<String> unacceptedMimeStrings = new ArrayList<String>();
				// An HTML response is rejected so that an error page is never stored as an audio
				// file.
				unacceptedMimeStrings.add("text/html");
				intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimeStrings);
				// create a notification for the new file
				Notification notification = getNotificationBuilder().setContentText("").build();
				// register the download
				activeDownloads++;
				// show the notification
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				// add our item to the set of pending downloads
				trackDownload(fromUri);
				return true;
			}
        }
		return false;
	}
	/*
	 * Deletes a downloaded file from the cache.
	 */
	@Override
	public final boolean deleteItem(final String fromUri) {
		// Returns true when the item is in the cache, even if it has no path. The file is deleted
		// asynchronously, and the callback updates the map and broadcasts the result.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isStorageReady() && cacheMap.isInCache(fromUri)) {
			final String toPath = cacheMap.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				if (new File(toPath).exists()) {
					new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        cacheMap.setCached(fromUri, false);
                                        // change map status
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        sendDeleted(fromUri, toPath);
                                    } else {
                                        sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            })
                            .execute(toPath);
					return true;
				}
				// the file is gone already
				cacheMap.setCached(fromUri, false);
				// change map status
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}
	/**
	 * Queues a download without overwriting or autoplay.
	 * 
	 * @param fromUri The download URL
	 */
	@Override
	public final boolean queueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}
	/**
	 * Cancel a download
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// get the item status to determine whether cancel is valid
			CacheItem.CacheState cacheStatus = cacheMap.getStatus(fromUri);
			// proceed?
			if (cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING) {
				final Intent downloader = new Intent(
						"com.example.player.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				downloader.putExtra("com.example.player.extra.FROM_URI", fromUri);
				downloader.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				downloader.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
				// start the downloader service
				startService(downloader);
			}
		}
	}
	@Override
	public final CacheItem getCacheItem(final String fromUri) {
		// Without a map, CacheItem.empty() is returned instead of null.
		return (cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty());
	}
	@Override
	public final boolean isItemDownloaded(final String fromUri) {
		return (cacheMap != null && cacheMap.isDownloaded(fromUri));
	}
	@Override
	public final boolean isItemInCache(final String fromUri) {
		return (cacheMap != null && cacheMap.isInCache(fromUri));
	}
	@Override
	public final String getItemPath(final String fromUri) {
		// Without a map, an empty path is returned.
		return (cacheMap != null ? cacheMap.getPath(fromUri) : "");
	}
	/**
	 * Resolves a cached file's name to its path: an absolute name is returned as it is, any other
	 * is taken inside the cache folder.
	 */
	public final String getCacheFilePath(final String filename) {
		if (new File(filename).isAbsolute() || cacheMap == null)
			return filename;
		return new File(cacheMap.getFolder(), filename).getAbsolutePath();
	}
	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, status); 
	}
	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}
	@Override
	public final void setItemCached(String fromUri, boolean inCache) {
		if (cacheMap != null)
			cacheMap.setCached(fromUri, inCache);
	}
	/*
	 * ########################
	 * #  Cache switching
	 * ########################
	 */
	public final void loadAndMerge(String toFileName) {
		// Names already flagged as not found, and the current name, are skipped. The merge itself
		// happens when LOADED arrives with MERGE_AND_DELETE.
		if (toFileName.length() > 0) {
			boolean notFound = false;
			// skip caches that are already known to be missing
			if (toFileName != null && toFileName.length() > 0) {
				final SharedPreferences prefstore = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefstore != null) {
					notFound = prefstore.getBoolean("notfound_" + toFileName, false);
				}
			}
			if (!notFound && !toFileName.equals(currentFileName)) {
				// load the cache in the background and merge it
				Intent intent = new Intent(this, AudioCacheLoader.class);
				// include the filename and merge-and-remove flag
				intent.putExtra("com.example.player.extra.FILENAME", toFileName);
				intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	/**
	 * A named current cache is registered and saved under its own name before switching, so its
	 * state is kept in its own file. Without a current name, the unnamed map is merged into the
	 * target instead (saveStale true).
	 */
	public final void switchToFile(String toFileName) {
		// is the argument valid?
		if (toFileName.length() > 0) {
			if (cacheMap != null) {
				// already using the file
				if (toFileName.equals(currentFileName))
					return;
				// save the current cache
				if (currentFileName != null && currentFileName.length() > 0) {
					// register the current cache
					registerCache(currentFileName, cacheMap);
					// start saving the current file name
					saveCache(currentFileName);
				} else {
					// no current cache, swap the caches and subscribe
					selectCache(toFileName, true);
					return;
				}
			}
			// Reached when a named cache was just saved, or when there is no map at all. Nothing
			// needs merging in either case.
			selectCache(toFileName, false);
		}
	}
}
