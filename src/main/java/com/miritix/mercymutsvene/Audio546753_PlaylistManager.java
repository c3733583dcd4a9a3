/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * choosing the job from the Intent's action, and reports each outcome through local broadcasts.
 * The current playlist sits in a static field, so a later EXPAND or SAVE intent acts on whatever a
 * LOAD or an earlier EXPAND stored. Each status change is written to a volatile field and
 * committed to private SharedPreferences under "STATUS", so the static helpers can query progress
 * from any ContextWrapper. CANCEL is intercepted in onStartCommand on the main thread; it sets a
 * flag and cancels the active loader or expander, and the worker checks for this after each step.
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
import java.util.concurrent.TimeUnit;

public class Audio546753_PlaylistManager
		  extends IntentService {
	    private LocalBroadcastManager broadcaster;
	    /**
	     * Shared across service instances and set only after a successful load or expand; it is
	     * not volatile, unlike the instance fields below.
	     */
	    private static Playlist currentPlaylist;
	    /**
	     * Holds the most recent value passed to setStatus; broadcastError and onDestroy read it.
	     */
	    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    /**
	     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it
	     * on the main thread; savePlaylist also reuses this field for writing.
	     */
	    private volatile Playlist.PlaylistLoader loader;
	    private volatile Playlist.PlaylistExpander expander;
	    /**
	     * Set by CANCEL and never reset, so every later job on this instance stops early.
	     */
	    private volatile boolean cancelled;

	    /**
	     * Only action names use this prefix; extra keys use
	     * "com.miritix.mercymutsvene.PlaylistManager.extra." without "Audio546753".
	     */
	    public static String getActionPrefix() {
	        return "com.miritix.mercymutsvene.Audio546753.PlaylistManager.";
	    }

	    static Playlist getCurrentPlaylist() {
	        return currentPlaylist;
	    }

	    static void setCurrentPlaylist(Playlist playlist) {
	        currentPlaylist = playlist;
	    }

	    /**
	     * A max age of 0 switches off the staleness check, because loadPlaylist tests maxAgeMillis
	     * > 0; a LOAD intent without this extra gets one day instead.
	     */
	    static Intent createLoadIntent(Context context, String fileName) {
	        Intent intent = new Intent("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.LOAD", null, context, Audio546753_PlaylistManager.class);
	        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", fileName);
	        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	        return intent;
	    }

	    /**
	     * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into
	     * the enum with valueOf.
	     */
	    static PlaylistStatus readStatus(ContextWrapper context) {
	        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	        SharedPreferences preferences = context.getSharedPreferences("com.miritix.mercymutsvene.Audio546753.PlaylistManager", Context.MODE_PRIVATE);
	        if (preferences != null && preferences.contains("STATUS")) {
	            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
	        return playlistStatus;
	    }

	    static boolean isLoadingOrExpanding(ContextWrapper context) {
	        PlaylistStatus playlistStatus = Audio546753_PlaylistManager.readStatus(context);
	        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	    }

	    /**
	     * EXPANDING counts here because an EXPAND intent can end with a save.
	     */
	    static boolean isSavingOrExpanding(ContextWrapper context) {
	        PlaylistStatus playlistStatus = Audio546753_PlaylistManager.readStatus(context);
	        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	    }

	    static boolean isExpanding(ContextWrapper context) {
	        PlaylistStatus playlistStatus = Audio546753_PlaylistManager.readStatus(context);
	        return playlistStatus == PlaylistStatus.EXPANDING;
	    }

	    public Audio546753_PlaylistManager() {
	        super("Audio546753_PlaylistManager");
	    }

	    @Override
	    public void onCreate() {
	        super.onCreate();
	        // Created here so it already exists when onHandleIntent or broadcastError sends.
	        this.broadcaster = LocalBroadcastManager.getInstance(this);
	    }

	    @Override
	    public void onDestroy() {
	        // The loader is left alone while status is SAVING, since savePlaylist puts its writing
	        // loader in the same field; otherwise its state is set to CANCELLED directly.
	        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
	            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        }
	        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
	            this.expander.cancel();
	        }
	        super.onDestroy();
	    }

	    /**
	     * Runs on the worker thread for one queued intent at a time; actions other than the four
	     * listed are ignored.
	     */
	    @Override
	    protected void onHandleIntent(Intent intent) {
	        if (intent != null) {
	            boolean wasCancelled;
	            String action = intent.getAction();
	            if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.LOAD".equals(action)) {
	                this.setStatus(PlaylistStatus.LOADING);
	                String fileName = intent.getStringExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME");
	                // Defaults to one day when the extra is absent; createLoadIntent always sends
	                // 0.
	                long maxAgeMillis = intent.getLongExtra("com.miritix.mercymutsvene.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1L));
	                // A null or empty file name skips the loader and ends in ERROR_LOADING.
	                if (fileName != null && !"".equals(fileName)) {
	                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
	                    // Cancellation is checked after the load returns, through the flag, the
	                    // loader, or an expander left from an earlier EXPAND. For example, if
	                    // CANCEL arrives mid-load, the loader turns CANCELLED, loadPlaylist
	                    // returns null, and CANCELLED_LOADING is reported instead of
	                    // PLAYLIST_NOT_LOADED.
	                    wasCancelled = this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled();
	                    if (wasCancelled) {
	                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                        this.broadcastError(fileName, null);
	                        return;
	                    }
	                    if (playlist != null) {
	                        Intent loadedIntent = new Intent();
	                        loadedIntent.setAction("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Stored before the broadcast so receivers can fetch it via
	                        // getCurrentPlaylist.
	                        Audio546753_PlaylistManager.setCurrentPlaylist(playlist);
	                        loadedIntent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", fileName);
	                        loadedIntent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        this.broadcaster.sendBroadcast(loadedIntent);
	                    } else {
	                        // Here the status holds the reason set by loadPlaylist, such as
	                        // NOT_FOUND, STALE or ERROR_LOADING, and it is sent as the STATUS
	                        // extra.
	                        Intent notLoadedIntent = new Intent();
	                        notLoadedIntent.setAction("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        notLoadedIntent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.STATUS", this.status.name());
	                        notLoadedIntent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", fileName);
	                        this.broadcaster.sendBroadcast(notLoadedIntent);
	                    }
	                } else {
	                    this.setStatus(PlaylistStatus.ERROR_LOADING);
	                    this.broadcastError(fileName, null);
	                }
	            } else if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.EXPAND".equals(action)) {
	                this.setStatus(PlaylistStatus.EXPANDING);
	                Playlist current = Audio546753_PlaylistManager.getCurrentPlaylist();
	                if (current != null) {
	                    String playlistId = current.id;
	                    int filesResId = intent.getIntExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILES_RES_ID", 0);
	                    int titlesResId = intent.getIntExtra("com.miritix.mercymutsvene.PlaylistManager.extra.TITLES_RES_ID", 0);
	                    int descriptionsResId = intent.getIntExtra("com.miritix.mercymutsvene.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                    int trackTypesResId = intent.getIntExtra("com.miritix.mercymutsvene.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                    String fileName = intent.getStringExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME");
	                    // A null file name passes this test, because "".equals(null) is false;
	                    // savePlaylist then rejects it with ERROR_SAVING.
	                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.miritix.mercymutsvene.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                    Playlist expanded;
	                    // Checked before any expander is built, so a CANCEL that came earlier
	                    // stops the job without reading resources.
	                    if (this.cancelled) {
	                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        this.broadcastError(null, current.id);
	                        return;
	                    } else {
	                        expanded = this.expandPlaylist(current, filesResId, titlesResId, descriptionsResId, trackTypesResId);
	                    }
	                    wasCancelled = this.expander != null && this.expander.isCancelled();
	                    if (wasCancelled) {
	                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        this.broadcastError(null, playlistId);
	                        return;
	                    }
	                    // Order matters: status EXPANDED, notify AudioService, store, broadcast,
	                    // then save. A save then moves the stored status on to SAVED or
	                    // ERROR_SAVING.
	                    if (expanded != null) {
	                        this.setStatus(PlaylistStatus.EXPANDED);
	                        AudioService.onPlaylistExpanded(expanded);
	                        Intent expandedIntent = new Intent();
	                        expandedIntent.setAction("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        Audio546753_PlaylistManager.setCurrentPlaylist(expanded);
	                        expandedIntent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                        this.broadcaster.sendBroadcast(expandedIntent);
	                        if (saveAfterExpanding) {
	                            this.savePlaylist(expanded, fileName);
	                        }
	                    } else {
	                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        this.broadcastError(null, playlistId);
	                    }
	                } else {
	                    // No current playlist exists to expand, so the error broadcast carries
	                    // neither file name nor id.
	                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    this.broadcastError(null, null);
	                }
	            } else if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.SAVE".equals(action)) {
	                // savePlaylist sets SAVING again and ends in ERROR_SAVING if there is no
	                // current playlist or no file name.
	                this.setStatus(PlaylistStatus.SAVING);
	                this.savePlaylist(Audio546753_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME"));
	            } else if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.CANCEL".equals(action)) {
	                // Cancellation is handled in onStartCommand.
	            }
	        }
	    }

	    /**
	     * Runs on the main thread as each intent arrives, so CANCEL takes effect while a job is
	     * still running. The CANCEL intent is still passed to super and queued, where
	     * onHandleIntent does nothing with it.
	     */
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        if (intent != null && "com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	            this.cancelled = true;
	            if (this.loader != null) {
	                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	            }
	            if (this.expander != null) {
	                this.expander.cancel();
	            }
	            this.stopSelf();
	        }
	        return super.onStartCommand(intent, flags, startId);
	    }

	    /**
	     * Returns the loaded playlist only when the load succeeded, was not cancelled, and passed
	     * the age check. On every other path it returns null, and the status gives the reason.
	     */
	    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
	        Playlist playlist = null;
	        this.loader = new Playlist.PlaylistLoader();
	        if (this.loader == null) {
	            return null;
	        }
	        PlaylistStatus playlistStatus = null;
	        try {
	            // Taken before the load so the load's own duration does not count toward the age.
	            long now = System.currentTimeMillis();
	            this.loader.load(this, fileName);
	            if (this.loader.isError()) {
	                this.setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            // A cancelled load that had no error returns with status still LOADING, and
	            // onHandleIntent then reports the cancellation.
	            if (this.loader.isCancelled() || this.loader.isError()) {
	                return null;
	            }
	            long age = now - this.loader.timestamp;
	            // For example, with a one-day limit (86,400,000 ms), a file stamped two days
	            // earlier has age 172,800,000 and is STALE. A negative age, meaning a timestamp
	            // after now, is also STALE.
	            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
	                this.setStatus(PlaylistStatus.STALE);
	                return null;
	            }
	            playlist = this.loader.getPlaylist(this);
	            this.setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
	            return playlist;
	        }
	        catch (FileNotFoundException fileNotFoundException) {
	            // Caught before IOException because it is a subclass, which keeps NOT_FOUND apart
	            // from other read failures.
	            playlistStatus = PlaylistStatus.NOT_FOUND;
	            this.setStatus(playlistStatus);
	            return playlist;
	        }
	        catch (IOException ioException) {
	            ioException.printStackTrace();
	            playlistStatus = PlaylistStatus.ERROR_LOADING;
	        }
	        this.setStatus(playlistStatus);
	        return playlist;
	    }

	    /**
	     * Builds a new playlist with the source's id, name and metadata, adding tracks from four
	     * string-array resources read in parallel. The expander is stored in the field so CANCEL
	     * and onDestroy can reach it. Returns null if source or resources is null.
	     */
	    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descriptionsResId,
	                                    int trackTypesResId) {
	        Playlist playlist = null;
	        if (source != null) {
	            Resources resources = this.getResources();
	            if (resources == null) {
	                return playlist;
	            }
	            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
	            if (this.expander == null) {
	                return null;
	            }
	            String[] files = resources.getStringArray(filesResId);
	            String[] titles = resources.getStringArray(titlesResId);
	            String[] descriptions = resources.getStringArray(descriptionsResId);
	            String[] trackTypes = resources.getStringArray(trackTypesResId);
	            Playlist.PlaylistExpander playlistExpander = this.expander;
	            playlistExpander.category = source.category;
	            playlistExpander.description = source.description;
	            playlistExpander.artwork = source.artwork;
	            playlistExpander.sortOrder = source.sortOrder;
	            playlist = playlistExpander.addTracks(files, titles,
	                    descriptions, trackTypes).build();
	        }
	        return playlist;
	    }

	    /**
	     * Wraps the playlist in a new loader held in the shared field while status is SAVING, so
	     * onDestroy does not cancel it. On success it broadcasts PLAYLIST_SAVED; rejected input or
	     * an IOException leads to ERROR_SAVING and an error broadcast.
	     */
	    private void savePlaylist(Playlist playlist, String fileName) {
	        if (playlist != null && fileName != null && !"".equals(fileName)) {
	            this.setStatus(PlaylistStatus.SAVING);
	            this.loader = new Playlist.PlaylistLoader(playlist);
	            if (this.loader == null) {
	                return;
	            }
	            try {
	                this.loader.save(this, fileName);
	                this.setStatus(PlaylistStatus.SAVED);
	                Intent intent = new Intent();
	                intent.setAction("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", fileName);
	                this.broadcaster.sendBroadcast(intent);
	                return;
	            }
	            catch (IOException ioException) {
	                ioException.printStackTrace();
	            }
	        }
	        this.setStatus(PlaylistStatus.ERROR_SAVING);
	        this.broadcastError(fileName, null);
	    }

	    /**
	     * The field is set first so broadcasts built afterwards carry the new status; commit
	     * writes synchronously, so readStatus sees the value once this returns.
	     */
	    private void setStatus(PlaylistStatus playlistStatus) {
	        this.status = playlistStatus;
	        SharedPreferences preferences = this.getSharedPreferences("com.miritix.mercymutsvene.Audio546753.PlaylistManager", Context.MODE_PRIVATE);
	        if (preferences != null) {
	            SharedPreferences.Editor editor = preferences.edit();
	            if (editor != null) {
	                editor.putString("STATUS", playlistStatus.name());
	                editor.commit();
	            }
	        }
	    }

	    /**
	     * Sends the current status name; file name and playlist id are added only when they are
	     * not null, so receivers must allow for their absence.
	     */
	    private void broadcastError(String fileName, String playlistId) {
	        Intent intent = new Intent();
	        intent.setAction("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.ERROR");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.STATUS", this.status.name());
	        if (fileName != null) {
	            intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", fileName);
	        }
	        if (playlistId != null) {
	            intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	        }
	        this.broadcaster.sendBroadcast(intent);
	    }

	}
