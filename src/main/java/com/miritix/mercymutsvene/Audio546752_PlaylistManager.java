/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Status changes are written to shared preferences, so
 * static helpers can tell from any context whether a load, expansion or save is under way. The
 * static currentPlaylist links the actions: a successful load or expansion sets it, and expansion
 * and save read it. A cancel intent is acted on in onStartCommand on the main thread. It marks the
 * running loader or expander, which the worker checks after each step.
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

public class Audio546752_PlaylistManager extends IntentService {

	private static final String actionPrefix = "com.example.musicplayer.Audio546752.PlaylistManager.";

	private static final String extraPrefix = "com.example.musicplayer.PlaylistManager.";

	private static final String broadcastPrefix = actionPrefix + "broadcast.";

	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	private static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID=extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=extraPrefix + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Carries status.name() in error and not-loaded broadcasts.
	 */
	static final String EXTRA_READABLE_STATUS=extraPrefix + "extra.STATUS";

	/**
	 * setStatus stores the status name under this file and key, and readStatus reads it back
	 * without needing a service instance.
	 */
	static final String STATUS_PREFS_NAME="com.example.musicapp.Audio546752.PlaylistManager";
	static final String STATUS_PREF_ID="STATUS";

	/**
	 * Load intents without this extra use defaultMaxAge, while createLoadIntent always sets 0.
	 */
	private static final String EXTRA_MAX_AGE = extraPrefix + "extra.MAX_AGE_MILLISECS";

	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The current loader and expander are kept so that a cancel or onDestroy can mark the job in
	 * progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is readable through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final long defaultMaxAge=86400000;  //1 day in millisecs

	public Audio546752_PlaylistManager() {
		super("Audio546752_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio546752_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// a max age of 0 accepts a saved playlist of any age
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
    	return intent;
    }

	/**
	 * Returns null on cancel, error, stale copy or missing file. Cancel leaves the status
	 * unchanged; a loader error ends in ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl=null;
		PlaylistStatus errorStatus=PlaylistStatus.ERROR_LOADING;

		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The start time is taken before loading, so age is measured from when this load
				// began. Example: maxAge 86400000 and an age of 90000000 give STALE. A negative
				// age, from a timestamp later than start, is also STALE.
				long start=System.currentTimeMillis();
				loader.load(this,filename);

				if (loader.isCancelled()) 
					return pl;

				if (loader.isError()) {
					setStatus(errorStatus);
					return pl;
				}

				long age=-1;
				if (maxAge>0) {
					age=start-loader.timestamp;
					if (age<0 || age>maxAge) {
						setStatus(PlaylistStatus.STALE);
						return pl;  //saved copy is too old
					}
				}
				// AudioService is told about the list before onHandleIntent publishes it as
				// currentPlaylist and broadcasts it.
				pl=loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
				return pl;
			} catch (FileNotFoundException e) {
				errorStatus=PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(errorStatus);
		}
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;

		SharedPreferences settings=context.getSharedPreferences(
			STATUS_PREFS_NAME,
			Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN. Enum.valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		if (settings!=null && settings.contains(STATUS_PREF_ID))
			status=PlaylistStatus.valueOf(settings.getString(STATUS_PREF_ID, 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static public String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist=pl;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		do {
			if (pl==null)
				break;

			if (filename==null)
				break;

			if ("".equals(filename))
				break;

			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saving loader; onDestroy does not mark the loader
			// cancelled while the status is SAVING.
			loader=new Playlist.PlaylistLoader(pl);
			if (loader==null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and the not-loaded broadcast. commit() writes
		// synchronously, so readStatus sees the new value once this returns.
		status=newStatus;
		SharedPreferences settings=getSharedPreferences(STATUS_PREFS_NAME, 
			Context.MODE_PRIVATE);
		if (settings!=null) {
			SharedPreferences.Editor editor=settings.edit();
			if (editor!=null) {
				editor.putString(STATUS_PREF_ID,newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the status before calling. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_READABLE_STATUS, status.name());
		if (filename!=null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending()||loader.isRunning()))
			loader.state=Playlist.PlaylistLoader.State.CANCELLED;

		if (expander!=null && (expander.isPending()||expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		String playlistId;
		boolean saveAfterExpanding;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int typesResId;
		Playlist pl;
		Playlist source;
		do {
			if (intent==null)
				return;

			action=intent.getAction();
			if (action==null)
				return;

			if (ACTION_LOAD.equals(action)) {
				pl=null;
				// LOADING is stored before validation, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);

				filename=intent.getStringExtra(EXTRA_FILENAME);
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				// A maxAge of 0 turns off the age check in loadPlaylist.
				long maxAge=intent.getLongExtra(EXTRA_MAX_AGE,defaultMaxAge);

				pl=loadPlaylist(filename,maxAge);

				// A cancel noticed after the load overrides whatever status loadPlaylist set,
				// including FRESH, and sends an error broadcast instead of a loaded one.
				if (cancelRequested || (loader!=null && loader.isCancelled()) 
					|| (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}

				if (pl!=null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast is sent, so receivers calling
					// getCurrentPlaylist get the new list.
					currentPlaylist=pl;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Reports the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_READABLE_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				source=Audio546752_PlaylistManager.getCurrentPlaylist();
				if (source==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				playlistId=source.id;

				// Each missing extra gives resource id 0.
				filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				typesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

				filename=intent.getStringExtra(EXTRA_FILENAME);

				// A save needs the extra set to true and a filename that is not empty. A null
				// filename passes this test, and savePlaylist then ends in ERROR_SAVING.
				saveAfterExpanding=!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

				pl=null;
				do {
					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,source.id);
						return;
					}

					Resources resources=getResources();
					if (resources==null)
						break;

					// The expander keeps the source's id and name, and the source's author,
					// category, description and artwork are copied below.
					expander=new Playlist.PlaylistExpander(source.id,source.name);
					if (expander==null)
						break;

					String[] filesArr=resources.getStringArray(filesResId);
					String[] titlesArr=resources.getStringArray(titlesResId);
					String[] descriptionsArr=resources.getStringArray(descriptionsResId);
					String[] typesArr=resources.getStringArray(typesResId);

					expander.author=source.author;
					expander.category=source.category;
					expander.description=source.description;
					expander.artwork=source.artwork;

					pl=expander.addTracks(filesArr,titlesArr,descriptionsArr,typesArr).build();
				} while (false);
					
				// Catches a cancel that arrived while tracks were being added or the list built.
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				}
					
				if (pl!=null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist. currentPlaylist is replaced by it
					// only after this.
					AudioService.onPlaylistExpanded(pl);

					if (pl!=null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here a later ACTION_SAVE saves the expanded list rather than the
						// loaded one.
						currentPlaylist=pl;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// The save replaces EXPANDED with SAVED or ERROR_SAVING.
					if (saveAfterExpanding) 
						savePlaylist(pl,filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null list or filename ends as
				// ERROR_SAVING.
				pl=Audio546752_PlaylistManager.getCurrentPlaylist();
				filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl,filename);
				return;
			}
		} while (false);
		// cancelling is handled in onStartCommand
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives and before it is queued, so a cancel acts
		// while onHandleIntent is busy with an earlier request. The cancel intent is still queued
		// afterwards and does nothing there.
		if (intent!=null) {
			String action=intent.getAction();
			if (action!=null)
				if (ACTION_CANCEL.equals(action)) {
					cancelRequested=true;
					if (loader!=null)
						loader.state=Playlist.PlaylistLoader.State.CANCELLED;
					if (expander!=null)
						expander.cancel();
					stopSelf();
				}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
