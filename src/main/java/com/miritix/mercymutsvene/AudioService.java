/*
 * Keeps one MediaPlayer for the current track and moves it through a small state machine.
 * startTrack releases any old player, sets the source and prepares asynchronously (Preparing), and
 * onPrepared starts playback (Playing). PAUSE and a repeated PLAY move between Paused and Playing,
 * while stop or an error release the player (Stopped). Every change is copied into the shared
 * Playlist and broadcast by name. A PLAY for a playlist not yet held records the index and id and
 * fires the load intent. The managers' static calls then hop to the main thread and start the
 * waiting track.
 */
package com.miritix.mercymutsvene;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: an asset from assets/<folder>/<url>, a
 * remote file from the audio cache when a copy is there, else from its url. Activities drive it
 * with the action intents below and hear back through local broadcasts. The playlist object is
 * shared with the activity that handed it over, so its current index and playerState follow
 * playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.example.musicplayer.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/**
	 * The activities keep the shared audio cache under this name.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running service, for the playlist managers' static calls. They come from worker threads.
	 */
	private static volatile AudioService instance;

	/**
	 * Index played when the playlist a PLAY intent waits for arrives, if auto-start is on.
	 */
	public int startIndex;
	/**
	 * Set together with pendingPlaylistId by a PLAY for another playlist; cleared when that
	 * playlist starts or when its load intent turns out to be cancelled.
	 */
	private boolean autoStart;
	private String pendingPlaylistId;
	/**
	 * Volatile, and each method copies it into a local once, so a single call works on one
	 * playlist even if another thread swaps it meanwhile.
	 */
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlayerState state = PlayerState.Stopped;
	private volatile boolean streaming;
	private String title = "";
	/**
	 * Kept apart from the playlist's own field: setRepeatMode copies it into the current playlist,
	 * but setPlaylist does not, so a newly set list keeps its own mode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Bound to the main looper, so startPending runs on the same thread as onStartCommand and the
	 * player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * A playlist manager loaded this playlist. A PLAY intent waiting for it starts its track now.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// instance is read once; when no service is running the notice is simply dropped.
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.startPending(loaded);
				}
			});
		}
	}

	/**
	 * A playlist manager expanded this playlist (no fresh saved copy, or a refresh). A PLAY intent
	 * waiting for it starts its track now, as it does for a loaded one.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published only after broadcastManager is set, so a static call that finds the instance
		// can broadcast through it.
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only while it still points here, so a newer service that has already registered
		// keeps its place.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action matches no branch and changes nothing.
		String action = intent != null ? intent.getAction() : null;
		Playlist list = playlist;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// No id, or the id of the list held, plays at once; for example id "rock" while "jazz"
			// is held takes the waiting path.
			if (playlistId == null || (list != null && playlistId.equals(list.id))) {
				play(index);
			} else {
				// Sent after a download, maybe with no activity around: the track plays once its
				// playlist has been loaded from the file.
				startIndex = index;
				autoStart = true;
				pendingPlaylistId = playlistId;
				String text = intent.getStringExtra(EXTRA_TITLE);
				if (text != null) {
					sendNowPlayingText(text);
				}
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						// The load ends in onPlaylistLoaded or onPlaylistExpanded, which call
						// startPending. A cancelled intent turns auto-start off, so a later load
						// of that list does not start playing. With no load intent the request
						// waits for a load started elsewhere.
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						autoStart = false;
					}
				}
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A PAUSE during Preparing is ignored, and onPrepared still starts the track.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// The track started is whatever getCurrentIndex reports after advance returns true;
			// when it returns false nothing changes.
			if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack(list, list.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (list != null && list.previous()) {
				startTrack(list, list.getCurrentIndex());
			}
		}
		// Not sticky, so after the process is killed the service is not recreated and playback
		// does not resume.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Playback goes on with the current track. The list takes over the player state; a list that
	 * is let go shows Stopped.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		Playlist old = playlist;
		if (old != null && old != newPlaylist) {
			old.playerState = PlayerState.Stopped;
		}
		playlist = newPlaylist;
		if (newPlaylist != null) {
			// The incoming list takes the live state, so a list handed over mid-track shows
			// Playing at once.
			newPlaylist.playerState = state;
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Milliseconds into the track, or -1 when no track is prepared.
	 */
	public int getPosition() {
		// Only Playing or Paused counts as prepared, so during Preparing this is -1 even though a
		// player exists.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Length of the track in milliseconds, or -1 when unknown (nothing prepared, or a live stream).
	 */
	public int getDuration() {
		AudioItem item = currentItem;
		// A STREAM item always gives -1; ASSET and FILE items ask the player.
		return isPrepared() && item != null && !item.kind.isLive() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			// The broadcast carries the requested ms, not a position read back from the player.
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			send(intent);
		}
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/**
	 * True while the track is played from its url rather than from an asset or a cached file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Comparing identities skips a callback from any player other than the current one.
		if (mp == player) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * The next track follows the play order and the repeat mode. When nothing follows, playback
	 * stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist list = playlist;
		// With no playlist, or when advance returns false, stop releases the player and ends the
		// service.
		if (list != null && list.advance(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(list, list.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * A paused track is resumed, and a track already playing goes on. Any other track starts.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null || !list.isPlayable(index)) {
			return;
		}
		// For example, a PLAY for index 2 whose item is Paused resumes it where it was; while
		// Preparing or Playing the track runs on; while Stopped it starts over. The index is still
		// updated, since a matching item may sit at a different index.
		if (state != PlayerState.Stopped && AudioItem.areSame(list.getItem(index), currentItem)) {
			list.setCurrentIndex(index);
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		startTrack(list, index);
	}

	private void startTrack(Playlist list, int index) {
		AudioItem item = list.getItem(index);
		if (item == null) {
			return;
		}
		// The old player is released before a new one is built, so only one player exists at a
		// time.
		releasePlayer();
		list.setCurrentIndex(index);
		currentItem = item;
		title = item.title != null ? item.title : "";
		// Reset here; only setDataSource sets it again, when it falls back to the url.
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(list, item);
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		// State, text and TRACK_CHANGED go out before prepareAsync, so listeners see Preparing
		// before onPrepared or onError can arrive on this thread.
		setState(PlayerState.Preparing);
		sendNowPlayingText(title);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		player.prepareAsync();
	}

	/**
	 * An asset path is folder + "/" + url, or the url alone without a folder.
	 */
	private void setDataSource(Playlist list, AudioItem item) throws IOException {
		if (item.isAsset()) {
			String path = list.folder == null || list.folder.isEmpty()
					? item.url : list.folder + "/" + item.url;
			AssetFileDescriptor fd = getAssets().openFd(path);
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				// MediaPlayer keeps its own copy of the descriptor, so ours is closed as soon as
				// setDataSource returns, and also when it throws.
				fd.close();
			}
			return;
		}
		// Only a map AudioCacheService already holds in memory is consulted; with none, the track
		// plays from its url.
		AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
		if (cache != null && cache.isInCache(item.url)) {
			String path = cache.getPath(item.url);
			// A recorded path whose file is gone falls through to the url rather than failing.
			if (path != null && new File(path).exists()) {
				player.setDataSource(path);
				return;
			}
		}
		// Set before setDataSource, so it stays true if that call throws; fail() then resets it.
		streaming = true;
		player.setDataSource(item.url);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		title = "";
		setState(PlayerState.Stopped);
		sendNowPlayingText("");
		// Bound activities keep the service; it ends once the last one unbinds.
		stopSelf();
	}

	/**
	 * Stopped goes out before the error, so the message stays as the title.
	 */
	private void fail() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(PlayerState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track));
		send(intent);
		stopSelf();
	}

	private void startPending(Playlist loaded) {
		// The loaded list must carry the id the PLAY asked for; loads of any other list are
		// ignored and the request keeps waiting.
		if (autoStart && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			autoStart = false;
			pendingPlaylistId = null;
			// setPlaylist must come first, since play reads the playlist field.
			setPlaylist(loaded);
			play(startIndex);
			startIndex = 0;
		}
	}

	private boolean isPrepared() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// The player type is always the STREAM ordinal, whatever the kind of the track.
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		send(intent);
	}

	private void sendNowPlayingText(String text) {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		send(intent);
	}

	private void send(Intent intent) {
		// A receiver's filter must list CATEGORY_DEFAULT, because an intent category missing from
		// the filter prevents the match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
