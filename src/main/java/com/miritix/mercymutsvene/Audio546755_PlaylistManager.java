/*
 * Runs playlist loading, expansion and saving as queued jobs on one background thread, persisting
 * each step's status to SharedPreferences and announcing results through in-app broadcasts. LOAD
 * reads a file into the static currentPlaylist, EXPAND builds a larger playlist from it using four
 * string-array resources, and SAVE writes it to a file, so EXPAND and SAVE need a LOAD or
 * setCurrentPlaylist first. CANCEL is acted on in onStartCommand on the main thread: it raises the
 * cancelled flag and cancels the loader or expander, which the worker checks once a load or
 * expansion returns. Other components read progress through the static status helpers, which only
 * see the persisted value.
 */
package com.miritix.mercymutsvene;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on its worker thread, while onStartCommand and
 * onDestroy run on the main thread, which is why the fields those touch are volatile.
 */
public class Audio546755_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by load and save, each of which replaces it, so cancelling it in onDestroy is skipped
	 * while SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives one service instance; it holds the last playlist loaded, expanded or
	 * set from outside.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker after a load or expansion
	 * returns.
	 */
	private volatile boolean cancelled;

	public Audio546755_PlaylistManager() {
		super("Audio546755_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so the load accepts a playlist of any age, unlike the 86400000
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.example.audioplayer.Audio546755.PlaylistManager.action.LOAD", null,
				context, Audio546755_PlaylistManager.class);
		intent.putExtra(
				"com.example.audioplayer.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, error, stale data or a missing file. Each case except
	 * cancellation sets its own status; a cancelled load leaves LOADING for onHandleIntent to
	 * replace.
	 */
	private Playlist load(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) return playlist;
		try {
			// Taken before the read, so the age is measured from when loading began.
			long deviceTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isError())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isError()) {
				return playlist;
			}
			// Example with maxAge 3000: timestamp 1000 and deviceTime 5000 give age 4000, which is
			// STALE; a timestamp after deviceTime gives a negative age, also STALE.
			long playlistAge = deviceTime - loader.timestamp;
			// A max age of zero or less accepts a playlist of any age.
			if ((maxAge > 0) &&
					((playlistAge < 0) || (playlistAge > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in currentPlaylist
			// and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
		
	public static String getActionPrefix() {
		return "com.example.audioplayer.Audio546755.PlaylistManager.";
	}

	/**
	 * Lets other components query progress through the persisted value; valueOf throws
	 * IllegalArgumentException for a string that is not a PlaylistStatus name, though setStatus
	 * only writes names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				contextWrapper.getSharedPreferences("com.example.audioplayer.Audio546755.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Supplies the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio546755_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this service reach only receivers in the same app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A SAVING status means the loader is writing, so it is left to finish; a pending or
		// running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.audioplayer.Audio546755.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.example.audioplayer.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to 86400000; 0 or less disables the age check in
				// load.
				long maxAge = intent.getLongExtra(
						"com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = load(filename, maxAge);
					// Checked after load returns because a CANCEL can arrive mid-load; an expander
					// cancelled by an earlier EXPAND in this instance also turns this load into
					// CANCELLED_LOADING.
					if (cancelled ||
							(this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.example.audioplayer.Audio546755.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
									filename);
							loadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}	
					}
						else {								
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.example.audioplayer.Audio546755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS",
								status.name());
						notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
								filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename reaches here; broadcastError then omits the
					// FILENAME extra only when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.example.audioplayer.Audio546755.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Resources resources = null;
					// All four ids must be supplied, because a missing extra gives 0 and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.example.audioplayer.PlaylistManager.extra.FILENAME");
					// A null filename passes this test when the flag is set, and save then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null)
						resources = getResources();
					if (resources != null) {
						// Kept in the field so a CANCEL or onDestroy can cancel it while tracks
						// are being added.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);
						if (expander != null) {
							String[] filesResource =
									resources.getStringArray(filesResId);
							String[] titlesResource =
									resources.getStringArray(titlesResId);
							String[] descriptionsResource =
									resources.getStringArray(
											descriptionsResId);
							String[] trackTypesResource =
									resources.getStringArray(
											trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// Copies the source playlist's remaining fields so the expanded
							// playlist keeps them along with the new tracks.
							playlistExpander.path = sourcePlaylist.path;
							playlistExpander.version = sourcePlaylist.version;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.options = sourcePlaylist.options;
							expandedPlaylist = playlistExpander.addTracks(filesResource,
									titlesResource, descriptionsResource,
									trackTypesResource).build();
						}
					} 
					// Cancellation is checked only after build returns, so a cancelled expansion
					// still runs to the end but is not published.
					if ((this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener receives the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.example.audioplayer.Audio546755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}	
						// Saving comes after the broadcast, so the status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							save(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.audioplayer.Audio546755.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or missing filename makes save report ERROR_SAVING.
				save(currentPlaylist, 
						intent.getStringExtra(
								"com.example.audioplayer.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.audioplayer.Audio546755.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent,
			int flags, int startId) {
		// Runs on the main thread, so a CANCEL reaches a worker still busy with an earlier intent;
		// it is still passed to super and queued, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.audioplayer.Audio546755.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * On success broadcasts PLAYLIST_SAVED with the filename; any failure, including a null
	 * playlist or empty filename, ends in ERROR_SAVING and an error broadcast.
	 */
	private void save(Playlist playlist, String filename) {
		boolean saveError = false;
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
			saveError = true;
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so a later cancel targets this save rather than an
			// earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(
						"com.example.audioplayer.Audio546755.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
						filename);
				localBroadcastManager.sendBroadcast(savedIntent);	
			} catch (IOException exception) {
				exception.printStackTrace();
				saveError = true;
			}
		}
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
				getSharedPreferences("com.example.audioplayer.Audio546755.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the error status before calling; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.audioplayer.Audio546755.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null)
			errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}
}
