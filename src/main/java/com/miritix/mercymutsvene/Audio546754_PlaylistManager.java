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
 * Loads and saves a playlist, and expands a playlist. Others can control the work by sending
 * intents with the actions defined in this class.
 * However, be aware that it is a service that might
 * receive an intent while the previous request is still running. A cancel intent stops
 * the loading or expanding in progress.
 */
public class Audio546754_PlaylistManager extends IntentService {
	
	/**
	 * The currently loaded playlist.
	 * Other components can access this variable using the static method
	 * {@link Audio546754_PlaylistManager#getCurrentPlaylist()}
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * so it must stay volatile. Only true is ever assigned, so once set it also affects every
	 * later load and expand handled by this instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Replaced by every load and every save. It is read on the main thread by onStartCommand and
	 * onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Replaced by every expand. It is read on the main thread to cancel work, and by later load
	 * requests to check isCancelled.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * In-memory copy of the status that setStatus also writes to preferences. onDestroy reads it
	 * so that a loader used for saving is never cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Preferences file holding the status, so other components can call readStatus without a
	 * reference to this service.
	 */
	private static final String PREFS_NAME = "com.miritix.mercymutsvene.Audio546754.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcaster;
    
	private static final String ACTION_PREFIX =
			"com.example.audioapp.Audio546754.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.example.audioapp.PlaylistManager.extra.";
	
	/**
	 * @return the first part of the action string of {@link Intent}s fired to communicate
	 * with this service.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Action of an {@link Intent} sent to load the playlist file with a specific name.
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_MAX_AGE_MILLISECS
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action of an {@link Intent} sent to expand the AudioItems in
	 * the currently loaded playlist:
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_SAVE_AFTER_EXPANDING
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action of an {@link Intent} sent to save the currently loaded
	 * playlist.
	 * @see #EXTRA_FILENAME
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action of an {@link Intent} sent to cancel loading a playlist or
	 * expanding the AudioItems in the currently loaded playlist.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Default max number of milliseconds allowed since a locally-cached playlist file was
	 * modified, to be able to load that file. If that file is older, the file is considered
	 * stale and is not loaded.
	 */
	private static final long PLAYLIST_MANAGER_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24 * 1; // 1 day
	
	/**
	 * These keys are shared by request intents and the broadcasts this service sends, so receivers
	 * must read the same names.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * Action of an {@link Intent} this service broadcasts when it has loaded a playlist.
	 * @see #EXTRA_PLAYLIST_ID
	 * @see #EXTRA_FILENAME
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action of an {@link Intent} this service broadcasts when it has not loaded
	 * a requested playlist.
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILENAME
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action of an {@link Intent} this service broadcasts when it has saved a playlist.
	 * @see #EXTRA_FILENAME
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action of an {@link Intent} this service broadcasts when it has expanded a playlist.
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action of an {@link Intent} this service broadcasts on an error when working
	 * on a playlist.
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Constructor.  Required by Android OS when creating this IntentService.
	 */
	public Audio546754_PlaylistManager() {
		// Use the class name as a distinctive name for the thread this
		// IntentService runs on
		super("Audio546754_PlaylistManager");
	}
	
	/**
	 * Creates an intent that loads the playlist file with the given name, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service as its component, so only this service receives it.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio546754_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist. Without this extra, the
		// default of 86,400,000 ms (one day) applies.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get a LocalBroadcastManager, to broadcast events to any registered listeners
		broadcaster = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread. In
			// onHandleIntent it would wait in the queue behind the very work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// Since this is a request to cancel previous work, this IntentService can stop
				// itself now.
				this.stopSelf();
			}
		}
		// This still queues the intent, so a cancel also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// Only connecting or loading loaders are cancelled. A loader that is writing a save is
		// left to finish.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the one-day default limit applies.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MANAGER_MAX_AGE_MILLISECS);
				
				// A null or empty name fails before any loader is created.
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				
				// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
				Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillisecs);
				
				// Work cancelled while loading is reported as an error
				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled())) {
					// An expander left cancelled by an earlier expand also makes this load report
					// CANCELLED_LOADING.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastPlaylistLoadedIntent = new Intent();
						broadcastPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before broadcasting, so receivers calling
						// getCurrentPlaylist see the new one.
						Audio546754_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastPlaylistLoadedIntent);
					}
				} else {
					Intent broadcastPlaylistNotLoadedIntent = new Intent();
					broadcastPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status travels as its enum name; receivers turn it back with
					// PlaylistStatus.valueOf.
					broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(broadcastPlaylistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever playlist is current. If it is null, expandPlaylist reports
				// ERROR_EXPANDING.
				Playlist playlistToExpand = Audio546754_PlaylistManager.getCurrentPlaylist();
				// All four IDs must be supplied. A missing extra yields 0, and
				// Resources.getStringArray(0) throws Resources.NotFoundException.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				this.expandPlaylist(playlistToExpand, filesResID, titlesResID,
						descriptionsResID, trackTypesResID, filename, saveAfterExpanding);
			} else if (ACTION_SAVE.equals(action)) {

				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Audio546754_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Not required to do anything here, since the previous work will be cancelled
				// in onStartCommand(Intent).
			}
		}
	}
	
	
	/**
	 * Gets the {@link PlaylistStatus} reported by certain operations on this playlist. This status
	 * is not guaranteed to reflect the current operations, but it reflects the
	 * status most recently stored by this service.
	 * @param context - {@link Context} whose shared preferences hold the status.
	 * @return Most recent {@link PlaylistStatus} issued by
	 * this service, or {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				// valueOf throws IllegalArgumentException for a name that is not a constant. The
				// stored value must therefore come only from setStatus, and renaming a constant
				// breaks values already stored.
				status = PlaylistStatus.valueOf(settings.getString(
						PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns the last playlist that was loaded successfully, or the last playlist
	 * that was expanded successfully, or null.
	 */
	static Playlist getCurrentPlaylist() { return Audio546754_PlaylistManager.currentPlaylist; }
	
	/**
	 * Static, so the playlist outlives this service instance and stays readable after the service
	 * stops.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) { Audio546754_PlaylistManager.currentPlaylist = newPlaylist; }
	
	/**
	 * @return True if the stored status says a playlist is being expanded, or False if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return True if the stored status says a playlist is being loaded or expanded, or False if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return True if the stored status says a playlist is being saved or expanded, or False if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loads the specified playlist file, unless the file was modified longer ago than
	 * the given maximum age.
	 * @param filename - name of the playlist file on the device.
	 * @param maxAgeMillisecs - The maximum age in milliseconds of the local
	 * playlist file; zero or less accepts any age.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before opening the file, so the age is measured at the start
				// of the request.
				long loadStartTimeMilliseconds = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isError())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.isError()) {
					newPlaylist = null;
				} else {
					// Example: a start of 1,000,000,000 and lastModified of 999,000,000 give an
					// age of 1,000,000 ms. That is within the one-day limit, so the file is read.
					// A negative age, meaning a modification time in the future, counts as stale.
					long ageMilliseconds = loadStartTimeMilliseconds - this.loader.timestamp;
					if ((maxAgeMillisecs > 0)
							&& ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMillisecs))) {
						this.setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					} else {
						newPlaylist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told only after the status is FRESH.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	

	/**
	 * Writes the playlist to a local playlist file, and broadcasts the result.
	 * @param newPlaylist - The playlist being saved.
	 * @param filename - The name of the file to save
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// below.
		if ((newPlaylist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means onDestroy sees this saving loader. Because the status is
			// SAVING, onDestroy does not cancel it.
			this.loader = new Playlist.PlaylistLoader(newPlaylist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);

				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcastPlaylistSavedIntent = new Intent();
				broadcastPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastPlaylistSavedIntent);
				// Returning here keeps a successful save from reaching the error report below.
				return;
				
			} catch (IOException e) {
				// The exception falls through to ERROR_SAVING.
				e.printStackTrace();
				
			}
		}

		// If this code is reached, the playlist was not saved:

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Expands the AudioItems of a playlist with the items in the given string array
	 * resources, and broadcasts the result.
	 * @param currentPlaylist - The playlist that is being expanded.
	 * @param filesResID - {@link #EXTRA_FILES_RES_ID}.
	 * @param titlesResID - {@link #EXTRA_TITLES_RES_ID}.
	 * @param descriptionsResID - {@link #EXTRA_DESCRIPTIONS_RES_ID}.
	 * @param trackTypesResID - {@link #EXTRA_TRACK_TYPES_RES_ID}.
	 * @param filename - {@link #EXTRA_FILENAME}.
	 * @param saveAfterExpanding - {@link #EXTRA_SAVE_AFTER_EXPANDING}.
	 */
	private void expandPlaylist(Playlist currentPlaylist, int filesResID, int titlesResID,
		int descriptionsResID, int trackTypesResID, String filename, boolean saveAfterExpanding) {
		Playlist newPlaylist = null;
		String playlistId = null;
		// Without a playlist, the error broadcast carries neither a filename nor an id.
		if (currentPlaylist == null) {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, null);
			return;
		}
		playlistId = currentPlaylist.id;
		// Only an empty name disables saving. A null name with saving requested reaches
		// savePlaylist, which reports ERROR_SAVING.
		if ("".equals(filename))
			saveAfterExpanding = false;
		
		// Checked once, before any resource is read. A cancel arriving later reaches the expander
		// through cancel.
		if (this.cancelled) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, currentPlaylist.id);
			return;
		} else if (currentPlaylist != null) {
			Resources res = this.getResources();
			if (res != null) {
				this.expander = new Playlist.PlaylistExpander(
						currentPlaylist.id,
						currentPlaylist.name);
				if (this.expander != null) {
					String[] files = res.getStringArray(filesResID);
					String[] titles = res.getStringArray(titlesResID);
					String[] descriptions = res.getStringArray(descriptionsResID);
					String[] trackTypes = res.getStringArray(trackTypesResID);
					// Metadata is copied from the current playlist, so the built playlist keeps
					// it.
					this.expander.description = currentPlaylist.description;
					this.expander.author = currentPlaylist.author;
					this.expander.version = currentPlaylist.version;
					this.expander.created = currentPlaylist.created;
					newPlaylist = this.expander.addTracks(
							files, titles, descriptions, trackTypes).build();
				}
			}
		}
		// Expanding that was cancelled is reported as an error
		if ((this.expander != null) && this.expander.isCancelled()) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, playlistId);
			return;
		} else if (newPlaylist != null) {
			this.setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(newPlaylist);
			if (newPlaylist != null) {
				Intent broadcastPlaylistExpandedIntent = new Intent();
				broadcastPlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before broadcasting, so receivers see the expanded
				// one.
				Audio546754_PlaylistManager.setCurrentPlaylist(newPlaylist);
				broadcastPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(broadcastPlaylistExpandedIntent);
			}
			// The save runs after the expanded broadcast, so a failed save is reported separately
			// as ERROR_SAVING.
			if (saveAfterExpanding) this.savePlaylist(newPlaylist, filename);
			return;
		} else {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
			return;
		}
	}
	
    /**
     * Records the status of this service, also in its shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
		// The in-memory status is set first because broadcastError reads this.status.
		this.status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PREFS_STATUS, newStatus.name());
				// commit blocks until the value is written. Every caller here runs on the worker
				// thread.
				settingsEditor.commit();
			}
		}
    }
	
	/**
	 * The status is always included. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastPlaylistErrorIntent = new Intent();
		broadcastPlaylistErrorIntent.setAction(BROADCAST_ERROR);
		broadcastPlaylistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastPlaylistErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcastPlaylistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastPlaylistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastPlaylistErrorIntent);
	}
	
}
