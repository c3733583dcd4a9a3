/*
 * Runs a music player screen: a list of tracks with transport buttons, a seek bar, shuffle and
 * repeat toggles, and per-track context actions. Playback is delegated to a bound AudioService and
 * downloads to a bound AudioCacheService, and both report back through local broadcasts that the
 * inner receivers turn into UI updates. The track list either comes straight from resource arrays
 * or is loaded or expanded by Audio546752_PlaylistManager, which answers by broadcast. The shared
 * state is the playlist field, the two service references and the track-info fields. onStart binds
 * and registers and onStop undoes it, so most callbacks must allow for a service that is not
 * connected yet. Track details come from a two-dialog chain: a progress dialog starts a loader,
 * the loader fills the track-info fields, and then the info dialog shows them.
 */
package com.miritix.mercymutsvene;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both row listeners of
 * TrackListAdapter, so refreshList passes this instance to the adapter as context and as each
 * listener.
 */
public class Audio546752 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.RowClickListener, TrackListAdapter.RowContextMenuListener {

    /**
     * Shared-preference keys for the shuffle and repeat modes, which are stored as enum names in
     * the file named by PREFS_FILENAME and read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_FILENAME =
    	"com.example.musicplayer.AudioActivity";
    
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, except LIST_INDEX,
     * PLAYER_STATE and CURRENT_TRACK, which savePlaybackState writes to this activity's own
     * preferences.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String EVENT_PARAM = "Audio";
    /**
     * Each of these three codes is used in three ways: as a context-menu group id, as the
     * runtime-permission request code, and as the pendingRequestCode that decides which sound type
     * gets set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings page; onActivityResult matches it and then
	 * resumes the pending sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * File names handed to the cache service on connect (first two) and to the playlist manager
	 * for load, save and expand (third).
	 */
	private static final String AUDIO_CACHE_SERVICE_FILENAME = "Audio546752_cache.dat";
	private static final String CURRENT_AUDIO_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio546752_playlist.json";

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
	 * fills or drives it every time showDialog is called.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean debugEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playbackConnection connects and cleared only in onDestroy, so it can still be set
	 * while unbound; every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection and onStop, alongside the cacheService reference.
	 */
	private boolean cacheBound;
	/** Audio cache service. */
	private AudioCacheService cacheService;
	/**
	 * The four receivers are created and registered in onStart only when null, and unregistered
	 * and nulled in onStop, so each is registered at most once per start.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The cache sync pass in flight; startCacheSync cancels it before starting another, and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View infoView;
	/**
	 * Contents of the track-info dialog: showTrackInfo or the loader callback in onPrepareDialog
	 * fill them, onPrepareDialog displays them, and the bundle carries them across recreation.
	 */
	int infoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose details are being fetched; it is non-null while the progress dialog runs, and
	 * it is saved so that a recreated activity shows the progress dialog and fetches the details
	 * again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	PendingTask pendingTask;
	/**
	 * Remembers only the most recent stream URL whose details came back empty, so isNewUrl skips
	 * it; volatile because the loader callback writes it and other paths read it.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource playlist has entries that need expanding; this makes onStop save the
	 * playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service is reachable; onServiceConnected and
	 * refreshList clear it after using it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh entry from the options menu whose action view doubles as the spinner; it is null
	 * when the menu is not inflated or the entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu applies it
	 * once the item is inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be on screen; it is saved so the dialog comes back
	 * after recreation, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the track list; it can be replaced by the service's instance or by
	 * one from the playlist manager, so do not hold references to an old value.
	 */
	private Playlist playlist;
	private AudioCacheController cacheController;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves it; share messages use it for the app-name fallback.
	 */
	int appLabelId = -1;
	/**
	 * The sound request waiting on a permission or settings answer; -1 in either field means
	 * nothing is pending, and each prompt path resets both when it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for enabled and disabled controls; applyTheme replaces them from the toolbar theme or
	 * swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between connect and disconnect, while bindRequested is true from
	 * bindService until onStop; together they stop onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with no explicit looper, so it posts to the thread that builds the activity, which
     * is the main thread; dialog work from loader callbacks goes through it.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once the
	 * service and the list are both ready.
	 */
	private int autoPlayTrack = -1;

    /**
     * Class for interacting with the audio service interface.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // The order matters here: first the UI is drawn from the service state, then the two
        // playlists are reconciled, and only after that is any auto-play done, so that auto-play
        // uses the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
        	// Takes the service instance from the binder's reference; the checks below allow for
        	// it being null.
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            updatePlaybackUi();
            // When this list is paused in the service, the current-time text starts blinking right
            // away rather than waiting for the next state broadcast.
            if (audioService != null
                    && Audio546752.this.isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            
            // An idle service with no tracks gets this activity's list without auto-starting. A
            // service already holding the same playlist keeps its own instance, and the activity
            // and adapter switch to that instance so the current index and state stay consistent.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service is running, but empty. Set it from our activity.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The services's playlist is the same. Use it.
                    playlist = servicePlaylist;

                    // But do not allow a new play operation
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    
                    TrackListAdapter adapter = (TrackListAdapter) trackList
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // If we have a track to play, play it.
                if (autoPlayTrack >= 0) {
                	playTrack(autoPlayTrack);
                	autoPlayTrack = -1;
                	pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Both indicators are redrawn from the stored preferences, because the service may
            // have been holding different modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that checks only for null can still reach it.
            serviceBound = false;
        }
    };

    /**
     * Class for interacting with the audio cache service interface.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Points the cache service at the working file, merges in the saved cache file, then
            // starts a sync pass; the LOADED broadcast triggers another pass once the saved map is
            // in.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile(CURRENT_AUDIO_FILENAME);
            cacheService.loadAndMerge(AUDIO_CACHE_SERVICE_FILENAME);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheController belongs to the connection and is dropped with it.
            cacheController = null;
        }
    };

    /**
     * Runs CacheSyncTask once the cache service is connected and a playlist is there.
     */
    private void startCacheSync() {
        // This needs both the cache service and a playlist. Each of its callers (cache connect,
        // playlist load or expand, and the LOADED broadcast) tries again, so whichever arrives
        // last starts the pass.
        if (cacheService != null && playlist != null) {
            // Cancelling the previous pass means at most one task updates cache states; its loops
            // check isCancelled between tracks.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly from its background thread, so it
            // needs the activity reference before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

	/**
	 * Each tick flips the current-time text between visible and invisible. blinkVisible starts
	 * false, so the first tick hides the text and sets the flag true, and the next tick shows it
	 * again; stopBlinking forces it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reschedules itself one second later only while the service reports playing, so a pause ends
	 * the chain by itself; stopProgressUpdate removes a tick that is already queued.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int position = audioService.getPosition();
					// -1 means the service has no position; the text then reads 0:00 and does not
					// format -1.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

    /**
     * Builds the share text as the title, then album, artist and year in parentheses, then the
     * URL, and wraps it in the listening_to string. For example, title Song, no album, artist Ann,
     * year 1999 and no URL gives "Song (Ann, 1999)". With no title, the URL alone is used, or an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null
                        && album.length() > 0;
                boolean haveArtist = artist != null
                        && artist.length() > 0;
                boolean haveYear = year != null
                        && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    itemTitle += " (";
                    // haveDetail decides whether a comma goes before the next part; year is always
                    // last, so it does not set the flag.
                    boolean haveDetail = false;
                    if (haveAlbum) {
                        itemTitle += album;
                        haveDetail = true;
                    }
                    if (haveArtist) {
                        itemTitle += (haveDetail ? ", " : "");
                        haveDetail = true;
                        itemTitle += artist;
                    }
                    if (haveYear) {
                        itemTitle += (haveDetail ? ", " : "");
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
                message = itemTitle;
            } else {
                itemTitle = item.url;
                if (itemTitle != null && itemTitle.length() > 0) {
                    message = item.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Records the request first so that the permission result or the settings return can carry it
     * on. Without storage permission it either explains first, when the platform asks for a
     * rationale, or requests directly; the answer arrives in onRequestPermissionsResult under this
     * requestCode. With permission it acts at once and clears the pending values.
     */
    private void setSoundWithPermission(int requestCode, int track) {
    	pendingRequestCode = requestCode;
    	pendingTrack = track;
		// Either just do it, or make sure we have permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio546752.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel means cancel
                                    pendingRequestCode = -1;
                                    pendingTrack = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                            }
                        }
                        ,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        }
                        );
                return;
			}
			// No rationale is needed, so the system prompt is shown directly; the pending values
			// stay set until onRequestPermissionsResult.
			ActivityCompat.requestPermissions(
					Audio546752.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// Can just do it now
		switch(requestCode) {
		case PERMISSION_REQUEST_RINGTONE: {
			setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case PERMISSION_REQUEST_NOTIFICATION: {
			setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case PERMISSION_REQUEST_ALARM: {
			setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrack = -1;
    }

	/**
	 * Asks the playlist manager service to read the saved playlist file, giving it a maximum age.
	 * The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED makes the
	 * receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long expireInMillis) {
        final Intent intent = new Intent(
                "com.example.musicplayer.Audio546752.PlaylistManager.action.LOAD", null,
                Audio546752.this, Audio546752_PlaylistManager.class);
        intent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.example.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expireInMillis);
        startService(intent);
	}

	/**
	 * Clears the pending request at once, then does the UI work through the handler, so callers on
	 * any thread can use it. For a live stream with server details, the title gains two line
	 * breaks and the server name, and the other section lists status, listeners, peak, maximum and
	 * bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult info) {
		pendingTask = null;
		pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");
                    String shoutcast;
                    // This compares identity with the ItemResult.empty() sentinel, the same
                    // test the listener in onPrepareDialog uses before recording lastBadUrl.
                    if (info != null && info != ItemResult.empty()) {
                        Audio546752.this.trackTitle = info.getServerName().length() > 0
                                ? item.title + nl + nl + info.getServerName()
                                : item.title;
                        shoutcast = getString((info.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += nl;
                        shoutcast += getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners));
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners));
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners));
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate));
                    } else {
                        Audio546752.this.trackTitle = item.title;
                        shoutcast = "";
                    }
                    // Stream details carry no artist, album or year, so these are emptied, and
                    // onPrepareDialog then hides their sections.
                    Audio546752.this.trackShoutcast = shoutcast;
                    Audio546752.this.trackArtist = "";
                    Audio546752.this.trackAlbum = "";
                    Audio546752.this.trackYear = "";
                    Audio546752.this.trackDescription = item.description;
                    Audio546752.this.infoScrollY = 0;
                    Audio546752.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
	}

	/**
	 * SHUFFLE only changes the tint, while every other mode also resets the image to the shuffle
	 * icon before dimming it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch(shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the activity's list, the service's list, the indicator and the stored preference.
	 * toastText is optional; the options-menu path passes null and shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
		// The activity's list takes the new mode and is reshuffled each time shuffle is turned on.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playbackList = audioService != null ? audioService.getPlaylist() : null;
		if (playbackList != null) {
			playbackList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when it does not hold the same tracks as
				// the activity's list, which was shuffled just above.
				if (playlist == null || !playbackList.hasSameTracks(playlist)) {
					playbackList.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name so getShuffleMode can read it back with valueOf; commit
				// writes synchronously before the toast.
				editor.putString(PREF_PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch(repeatMode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter, while the activity's list has the field set
	 * directly; indicator and preference follow the same pattern as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same listener is used for both buttons and tells them apart by its which argument.
	 * cancelListener covers back-press and outside-touch dismissal.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to the same listener, and dismissing the dialog goes to
		// cancelListener, so callers must reset their pending state in both places.
		new android.support.v7.app.AlertDialog.Builder(this)
	         .setMessage(text)
	         .setPositiveButton(android.R.string.ok, listener)
	         .setNegativeButton(android.R.string.cancel, listener)
	         .setOnCancelListener(cancelListener)
	         .create()
	         .show();
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only when playing is true and the
	 * service holds this playlist. The views are looked up again when onStop has cleared them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
	        if (playingThisPlaylist) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
		}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
	        if (playingThisPlaylist) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
    	}
	}

	/**
	 * Returns false without a cache service or with a null or empty name; CacheSyncTask calls it
	 * from its background thread.
	 */
	private boolean cacheFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCacheFilePath(filename)).exists();
	}

	/**
	 * Only the most recent failed URL is remembered. For example, if stream A fails and then
	 * stream B fails, A counts as new again; a null URL is never new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * The positive button opens the system page for this package's write-settings access, and the
	 * result comes back through onActivityResult with WRITE_SETTINGS_REQUEST_CODE. Any other way
	 * of closing the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		pendingRequestCode = requestCode;
		pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // For the positive button, send the
                            // user to the setting page
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel means cancel
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }
                ,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                }
                );
	}

	/**
	 * Makes the service use this activity's playlist, keeping the current
	 * track and player state of the service's matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, carrying over the service's current track and player
		// state when the service already holds the same playlist. If the service holds a different
		// playlist, the service is left untouched. If it holds none, the new list is set without
		// copying any state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// Callers pass the playlist field itself, so this compares the service's list
				// against the same list given as newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if its item is the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item and then by URL. Example: service index 3 holding the current
					// item gives index 3 in the new list.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is kept and reused, so quick toggles replace the text instead of queuing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(toastText);
	            toast.show();
	        }
		}
	}

	/**
	 * -1 means no swatch colour, in which case the active tint comes from the contrast colour of
	 * the toolbar theme when that attribute is set. The inactive tint blends the theme with the
	 * active tint, or equals it when there is no theme. The controls are then tinted, with shuffle
	 * active only in SHUFFLE and repeat active in every mode except OFF.
	 */
	private void applyTheme(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.themeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
            	activeColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
        	activeColor = toolbarSwatchColor;
        }
    	inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.themeAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
        	inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
        }
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * The request is refused with a toast when external storage is not mounted, when there is no
	 * playlist or valid item, when the item is live, or when a ringtone is asked for on a device
	 * without a phone. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * sound type, and its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int trackNo, final int type) {
		final String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackNo)) {
					selectedItem = playlist.getItem(trackNo);
				}
				if (selectedItem != null) {
					if (selectedItem.kind.isLive()) {
						Toast.makeText(Audio546752.this,
			    				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
			    					Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio546752.this,
				    				R.string.unable_to_set_ringtone_on_wifi,
				    					Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.musicplayer.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio546752.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio546752.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio546752.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily because onStop and later lifecycle steps can leave the cached
	 * reference empty.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity list's cursor, then looks the item up through the adapter, so refreshList
	 * must already have set it. Nothing is sent while the service is unbound, which is why
	 * auto-play waits in autoPlayTrack instead.
	 */
	private void playTrack(int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            // Start playing here. First, set the playlist. Then do the
        	// rest.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio546752.this, audioService.getClass());

    		intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", which);
            
            // Starting the service as well as binding keeps it running after onStop unbinds.
            startService(intent);
            // Force it to let go of the title view.
            titleView = null;
            // When not yet bound, this binds and returns; onServiceConnected then draws the
            // playback UI.
            if (!serviceBound) {
            	bindRequested = true;
            	bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            	return;
            }
            updatePlaybackUi();
        }
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event" for the EVENT_PARAM value "Audio".
	 */
	private static String analyticsEventName() {
    	return Audio546752.EVENT_PARAM.toLowerCase() + "_event";
    }

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; the
	 * callers pass only those three.
	 */
	private String getSoundTypeName(int type) {
        int res = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
	}

	/**
	 * Keeps the text in statusText so it is saved across recreation and so updatePlaybackUi can
	 * tell whether the placeholder is showing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/** Shows the current status text again as the track title. */
	void setTitle() {
		setTrackTitle(statusText);
	}

	/** Stops the once-per-second progress chain; startProgressUpdate starts it again. */
	void stopProgressUpdate() {
		if (progressBar != null) {
			progressBar.removeCallbacks(progressUpdater);
		}
	}

	/**
	 * Starts only when the service holds this playlist; the first tick comes one second later, and
	 * progressUpdater keeps the chain going while playing.
	 */
	void startProgressUpdate() {
		if (progressBar != null && isPlayingThisPlaylist()) {
			progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
		}
	}

	/**
	 * Registers an empty playlist with the current modes as the manager's current one before
	 * starting EXPAND, because the manager fills that instance from the resource arrays. It saves
	 * afterwards, answers with PLAYLIST_EXPANDED, and the receiver hides the spinner.
	 */
	private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.example.musicplayer.Audio546752.PlaylistManager.action.EXPAND",
                null, Audio546752.this.getApplicationContext(),
                Audio546752_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio546752.this);
        builder.key = "Audio546752/playlist_988966_861315_546752";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // Set the playlist in the playlist manager before kicking off the
        // expansion task.
        Audio546752_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.example.musicplayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546752_track_files);
        intent.putExtra(
                "com.example.musicplayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546752_track_titles);
        intent.putExtra(
                "com.example.musicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546752_track_descriptions);
        intent.putExtra(
                "com.example.musicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546752_track_types);

        intent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.example.musicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        
        startService(intent);
        showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise just swaps its playlist, then scrolls back to
	 * the row saved by savePlaybackState. It returns before the auto-play logic when the view, the
	 * playlist or the service is missing, so a pending autoPlayTrack survives until the service
	 * connects.
	 */
	private void refreshList() {
		if (trackList == null) {
			return;
		}
        if (trackList.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this,
            		Audio546752.this, Audio546752.this, playlist, R.layout.audio_list_row_audio546752);
            trackList.setAdapter(adapter);
        } else {
        	TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
        	// Auto-play goes ahead only if the service is preparing, or is paused on another
        	// playlist. For example, autoPlayTrack 2 with the service paused elsewhere plays track
        	// 2; if the service is on this list and not preparing, the request is dropped but
        	// still cleared.
        	if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                		|| (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
            	autoPlayTrack = -1;
        	} else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !samePlaylist)) {
        	        playTrack(0);
                }
        	} else {
        		return;
	        }
            pendingAutoPlay = false;
        }
	}

    /**
     * Named preference file for the shuffle and repeat modes, separate from getPreferences used by
     * savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF; valueOf throws on a name it does not know.
     * The fallbacks to the playlist or the service apply only when mode is still null.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
            		Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.repeatMode;
        	} else if (audioService != null) {
        		mode = audioService.getRepeatMode();
        	} else {
        		mode = Playlist.RepeatMode.OFF;
        	}
        }
		return mode;
	}

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.shuffleMode;
        	} else if (audioService != null) {
        		mode = audioService.getShuffleMode();
        	} else {
            	mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) along with the playlist's
	 * player state and current index; nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                	editor.putInt(LIST_INDEX,
                            firstItem);
                	if (playlist != null) {
                		editor.putString(PLAYER_STATE, playlist.playerState.name());
                		editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                	}
                    editor.commit();
                }
            }
        }
	}

	/**
	 * Checks only that the service holds the same playlist as this activity, not whether audio is
	 * actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Runtime write-settings access exists from Android 6.0 (API 23); below that, the manifest
	 * grant is enough, so true is returned.
	 */
	private boolean canWriteSettings() {
		// Can only do this on a 6.x or later device
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE blocks ringtone
	 * actions.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Makes the refresh spinner spin. This functions correctly only if the
	 * refresh item has been inflated into the options menu.
	 */
	private void showRefreshSpinner() {
        // Swapping the action view for the progress layout makes the menu entry spin; the deferred
        // flag is cleared because the request has now been applied.
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        	startProgressWhenReady = false;
        } else {
        	// When the item's inflated, it will be set to spin.
            startProgressWhenReady = true;
        }
	}

	/**
	 * Stops the refresh spinner. This method does not need to have the item
	 * available.
	 */
	private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Clears any deferred request too, so a menu inflated later does not start spinning.
        startProgressWhenReady = false;
	}

	/**
	 * Redraws the whole playback area from the service. The seek bar is looked up again on every
	 * call because onStop clears the reference. When the service holds another playlist or none,
	 * the controls are reset to the no-track state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
	        if (audioService != null && isPlayingThisPlaylist()) {
		        progressBar.setEnabled(true);
		        if (audioService.hasTrack()) {
			        // The seek bar uses the service's position units directly, so the maximum is
			        // the duration and progress values can be passed straight to seekTo.
			        progressBar.setMax(audioService.getDuration());
			        // The title is taken from the service only when nothing is shown yet, or when
			        // the placeholder is showing, so that now-playing text from broadcasts is not
			        // overwritten.
			        if (titleView == null
			        		|| statusText == null
			        		|| statusText.equals(Audio546752.this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
			        }
		    		final int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
		                progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
		        	final int duration = audioService.getDuration();
		        	setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			        // Starts the once-per-second updater only while playing; paused audio keeps
			        // the position drawn once here.
			        if (audioService.isPlaying()) {
			        	progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			        }
		        } else {
		            progressBar.setProgress(0);
		        }
		        
				progressBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Only user drags seek, and only on this playlist; programmatic
								// setProgress calls also fire this listener but are ignored.
								if (fromUser && audioService != null) {
						            if (Audio546752.this.isPlayingThisPlaylist()) {
						                audioService.seekTo(progress);
						            }
						            setCurrentTimeText(
						            		TimeFormatter.format(progress)
						            );
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekbar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekbar) {
							}
						});

		        updatePlayPauseButtons(audioService.isPlaying());
	        } else {
		        progressBar.setEnabled(false);
		        progressBar.setProgress(0);
		        updatePlayPauseButtons(false);
		        setCurrentTimeText("0:00");
		        setTotalTimeText("0:00");
		        setTrackTitle(getString(R.string.no_track));
		        stopBlinking();
		        RecyclerView.Adapter adapter = trackList.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
	        }
		}
	}

	/**
	 * The manager saves its static current playlist, so that has to be set to this activity's list
	 * before the SAVE intent starts.
	 */
	private void savePlaylist() {
        final Intent intent = new Intent(
                "com.example.musicplayer.Audio546752.PlaylistManager.action.SAVE",
                null, Audio546752.this,
                Audio546752_PlaylistManager.class);
        
        intent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio546752_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Stops the blinking currentTimeView and makes it visible again.
	 */
	private void stopBlinking() {
        // Both the timer and the view must exist; the view is made visible in case the timer
        // stopped during a hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public final void onRowClick(final int pos) {
	    // Negative positions, such as a row no longer bound, are ignored.
	    if (pos < 0) {
	        return;
	    }
	
	    playTrack(pos);
	    analyticsEventName();
	    getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id encodes the row; onContextItemSelected reads
	 * both back. Group 6 is track info, the permission codes are the three sound types, and 4 is
	 * share; nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && isPhoneCapable()) {
				menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(PERMISSION_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Get current context's name for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Audio546752.EVENT_PARAM;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks the parent through the shared static checker, using the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * The item id is the row position and the group id is the action. An item id of -1 goes
	 * straight to the base class, group 6 opens the track-info chain, and the other groups are
	 * handled by the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int which = item.getItemId();
		if (which != -1) {
			final int type = item.getGroupId();
			if (type != 6) {
				switch(type) {
				case PERMISSION_REQUEST_RINGTONE: {
		            if (allowRingtone) {
						// Write-settings access is checked before the storage permission; without
						// it the user is sent to the settings page first, and onActivityResult
						// carries on from there.
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, which);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, which);
						}
			            return true;
		            }
		            break;
				}
				case PERMISSION_REQUEST_NOTIFICATION: {
		            if (allowNotificationSound) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, which);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, which);
						}
			            return true;
		            }
		            break;
				}
				case PERMISSION_REQUEST_ALARM: {
		            if (allowAlarmSound) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_ALARM, which);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, which);
						}
			            return true;
		            }
		            break;
				}
				case 4: {
		            if (allowShare) {
			            Intent shareIntent = null;
			            if (playlist != null) {
			                AudioItem selectedItem = playlist.getItem(which);
			                if (selectedItem != null) {
			                    // Uses the described track as the share text, falling back to
			                    // "listening to" plus the app name when the result is empty; no
			                    // share happens without a playlist item.
			                    String message = describeTrack(selectedItem);
			                    message = message.length() == 0
			                            ? getString(R.string.listening_to,
			                                    AppInfo.getName(this, appLabelId))
			                            : message;
		                        shareIntent = new Intent(Intent.ACTION_SEND);
		                        shareIntent.setType("text/plain");
		                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			                } else {
				                Toast
								  .makeText(Audio546752.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
								  .show();
			                }
			            } else {
			                Toast
			                  .makeText(Audio546752.this,
			                        R.string.error_no_playlist,
			                        Toast.LENGTH_LONG)
			                  .show();
			            }
			            if (shareIntent != null) {
			                startActivity(shareIntent);
			                return true;
			            }
		            }
		            break;
				}
				// Downloads a remote, non-live track and plays it when done. A play intent for
				// this track is wrapped in a PendingIntent with a fresh IdGenerator request code,
				// so it is not confused with other pending intents, and it carries a pending load
				// intent so the service can reload the saved playlist.
				case 11: {
					// Download a file and play it when done
		            if (playlist != null) {
		                AudioItem selectedItem = playlist.getItem(which);
		                if (selectedItem != null && selectedItem.isRemote()
		                      && !selectedItem.kind.isLive()) {
		                	int autoplayRequestCode = IdGenerator.next();
		                	Playlist currentPlaylist = playlist;
		                	String title = selectedItem.title;
		                	Intent playIntent = new Intent("com.example.musicplayer.audio.action.PLAY",
		                			null, this, AudioService.class);
		                	playIntent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", which);
		                	playIntent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		                	if (currentPlaylist != null) {
		                		playIntent.putExtra("com.example.musicplayer.extra.PLAYLIST_ID",
		                				currentPlaylist.id);
		                	}
		                	playIntent.putExtra("com.example.musicplayer.extra.PLAYLIST_MANAGER_PREFIX",
		                			Audio546752_PlaylistManager.getActionPrefix());
		                	if (title != null && !title.isEmpty()) {
		                		playIntent.putExtra("com.example.musicplayer.extra.TITLE", title);
		                	}
		                	Intent loadIntent = Audio546752_PlaylistManager.createLoadIntent(this,
		                			PLAYLIST_FILENAME);
		                	playIntent.putExtra("com.example.musicplayer.extra.PLAYLIST_LOAD_INTENT",
		                			PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent startIntent =
			                    PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
							if (startIntent != null) {
								// When bound, the cache service is called directly; otherwise the
								// same request is sent as a DOWNLOAD intent that starts the
								// service.
								if (cacheService != null) {
									cacheService.download(selectedItem.url,
											false, true, startIntent);
								} else {
									Intent dlIntent = new Intent(
											"com.example.player.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
				                    dlIntent.putExtra("com.example.player.extra.FROM_URI",
											selectedItem.url);
				                    dlIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
				                    dlIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
				                            startIntent);
									startService(dlIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast
			                  .makeText(Audio546752.this,
			                        R.string.error_unable_to_start_audio_service,
			                        Toast.LENGTH_LONG)
			                  .show();
							return true;
						}
		            }
		            break;
				}
				// Queues a remote, non-live track for download without playing it, either through
				// the bound service or through a DOWNLOAD intent with auto-play off.
				case 12: {
					// Download a track, but don't play it
		            if (playlist != null) {
		                AudioItem selectedItem = playlist.getItem(which);
			            if (selectedItem != null && selectedItem.isRemote()
			            		&& !selectedItem.kind.isLive()) {
			            	if (cacheService != null) {
			            		cacheService.queueDownload(selectedItem.url);
			            		return true;
			            	}
							Intent dlIntent = new Intent(
									"com.example.player.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
		                    dlIntent.putExtra("com.example.player.extra.FROM_URI",
									selectedItem.url);
		                    dlIntent.putExtra("com.example.player.extra.AUTOPLAY",
		                    		false);
							startService(dlIntent);
							return true;
			            }
		            }
		            break;
				}
				// Cancelling needs a bound cache service; without one the menu choice falls
				// through to the break.
				case 13: {
					// Cancel a download
		            if (playlist != null && cacheService != null) {
			            AudioItem selectedItem = playlist.getItem(which);
			            if (selectedItem != null) {
			            	cacheService.cancelDownload(selectedItem.url);
			            	return true;
			            }
		            }
		            break;
				}
				case 14:
				case 15:
				{
		            playTrack(which);
		            analyticsEventName();
		            getActivityTitleForAnalytics();
		            return true;
				}
				// Pause and stop act only when the service holds this playlist and the row is
				// playable; auto-start is turned off first so the action does not start a track.
				case 16: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayable(which)) {
	                    audioService.startIndex = 0;
	                    audioService.setAutoStart(false);
	                    Intent intent = new Intent(audioService.getPauseAction(), null,
	                            Audio546752.this, audioService.getClass());
	                    startService(intent);
	                    return true;
					}
		            break;
				}
				case 17: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isPlayable(which)) {
	                    audioService.startIndex = 0;
	                    audioService.setAutoStart(false);
	                    Intent intent = new Intent(audioService.getStopAction(), null,
	                            Audio546752.this, audioService.getClass());
	                    startService(intent);
	                    return true;
					}
		            break;
				}
				// Resets a track to the start. On the active playlist this seeks to 0 and clears
				// the cached progress; otherwise it only clears the cached progress, which needs
				// the cache service.
				case 18: {
		            boolean deleted = false;
					if (audioService != null && playlist != null) {
		                if (playlist.isSamePlaylist(audioService.getPlaylist())
		                		&& playlist.isPlayable(which)) {
		                    audioService.startIndex = 0;
		                    audioService.setAutoStart(false);
		                    audioService.seekTo(0);
				            if (cacheService != null) {
				                cacheService.setItemProgress(playlist.urlAt(which), 0);
				            }
		                    deleted = true;
		                } else if (cacheService != null) {
			                cacheService.setItemProgress(playlist.urlAt(which), 0);
			                deleted = true;
		                }
		                if (deleted) {
		                	RecyclerView.Adapter adapter = trackList.getAdapter();
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		                        return true;
		                    }
		                }
					}
		            break;
				}
				// Deletes a downloaded file, either directly through the bound service or through
				// a DELETE intent.
				case 19: {
					// Delete a downloaded file
		            if (playlist != null) {
		                AudioItem selectedItem = playlist.getItem(which);
		                if (selectedItem != null) {
		                    if (cacheService != null) {
		                    	cacheService.deleteItem(selectedItem.url);
		                    	return true;
		                    }
	                		Intent dlIntent = new Intent(
	                				"com.example.player.AudioCache.action.DELETE", null,
	                				getApplicationContext(), AudioCacheService.class);
	                        dlIntent.putExtra("com.example.player.extra.FROM_URI",
	                        		selectedItem.url);
	                		startService(dlIntent);
		                    return true;
		                }
		            }
		            break;
				}
				default: {
		            return super.onContextItemSelected(item);
		        }
				}
			} else if (playlist != null) {
				// Get track info.
                AudioItem selectedItem = playlist.getItem(which);
                // Storing the item before showDialog matters, because onPrepareDialog reads
                // pendingItem to start the loader.
                if (selectedItem != null) {
	                pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
	            }
			}
			// Returns true for every handled group, including group 6 when there is no playlist.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The settings page gives no usable result code, so access is checked again. When granted,
		// the pending request resumes through setSoundWithPermission, which may still ask for
		// storage permission; when denied, the request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrack != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
	        // Play installs this activity's list and plays its current index, or 0 without a
	        // playlist; nothing happens before the service connects.
	        if (viewId == R.id.play) {
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	            	audioService.startIndex = 0;
		            Intent intent = new Intent(audioService.getPlayAction(), null,
		                    Audio546752.this, audioService.getClass());
		            intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX",
		                    playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		            startService(intent);
		            analyticsEventName();
		            getActivityTitleForAnalytics();
	            }
	        } else if (viewId == R.id.pause) {
	            if (audioService != null) {
		            Intent intent = new Intent(audioService.getPauseAction(), null,
		            		Audio546752.this, audioService.getClass());
		            startService(intent);
	            }
	        } else if (viewId == R.id.stop) {
	            if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null,
		                    Audio546752.this, audioService.getClass());
		            startService(intent);
	            }
	        } else if (viewId == R.id.prev) {
	            // On the active playlist, prev and next go to the service; otherwise only the
	            // activity list's cursor moves and the rows are redrawn so the selection shows.
	            if (isPlayingThisPlaylist()) {
		            Intent intent = new Intent(audioService.getPrevAction(), null,
		                    Audio546752.this, audioService.getClass());
		            startService(intent);
	            } else if (playlist != null) {
	                playlist.previous();
	                RecyclerView.Adapter adapter = trackList.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else {
	                Toast
				      .makeText(Audio546752.this,
				            R.string.error_no_playlist,
				            Toast.LENGTH_LONG)
				       .show();
	            }
	        } else if (viewId == R.id.next) {
	            if (isPlayingThisPlaylist()) {
		            Intent intent = new Intent(audioService.getNextAction(), null,
		                    Audio546752.this, audioService.getClass());
		            startService(intent);
	            } else if (playlist != null) {
	                playlist.advance(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = trackList.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else {
	                Toast
				      .makeText(Audio546752.this,
				            R.string.error_no_playlist,
				            Toast.LENGTH_LONG)
				       .show();
	            }
	        } else if (viewId == R.id.indicator_shuffle) {
	            // The shuffle button toggles between the two modes by reading the stored
	            // preference.
	            Playlist.ShuffleMode mode = getShuffleMode();
	            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
	            } else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
	            }
	        } else if (viewId == R.id.indicator_repeat) {
	            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	            Playlist.RepeatMode mode = getRepeatMode();
	            switch (mode) {
	            case OFF:
					// Change to single repeat mode
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
		                    getString(R.string.repeating_current_song));
	            	break;
	            case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
	            	break;
	            case ALL_TRACKS:
	            	setRepeatMode(Playlist.RepeatMode.OFF,
	        				getString(R.string.repeat_is_off));
	            	break;
	            default:
	            	break;
	            }
	    	}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order here matters: views and listeners are set up first, then saved state is
        // restored, then the playlist is loaded or built, and finally the theme is applied, so
        // each step finds what it needs.
        super.onCreate(savedInstanceState);

        // Set up broadcast manager for local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title.
        setToolbarTitle(R.string.Audio546752_activity_title);
        
        // The controls layout is inflated into the stub; if inflation gives nothing, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated root keeps the id from its own layout.
        	// onToolbarSwatchReady looks it up as R.id.music_controls.
        	controlsStub.setInflatedId(View.NO_ID);
        	View controls = controlsStub.inflate();
        	if (controls == null) {
            	controlsStub.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton transportButton = (ImageButton) findViewById(R.id.prev);
        if (transportButton != null) {
        	transportButton.setOnClickListener(this);
        }
        transportButton = (ImageButton) findViewById(R.id.next);
        if (transportButton != null) {
        	transportButton.setOnClickListener(this);
        }
        transportButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (transportButton != null) {
        	transportButton.setOnClickListener(this);
        }
        transportButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (transportButton != null) {
        	transportButton.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip full
        // layout passes on item changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        
        if (appLabelId == -1) {
            appLabelId = AppInfo.resolveId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info chain and the spinner and refresh flags; a saved pendingItem
        // means a detail fetch was still running.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState
                    .getString(LAST_BAD_URL);
            // Restore the item to load track info for, if it's present
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            startProgressWhenReady
                = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        
        // When the manager is idle, an expandable playlist is loaded from its saved file, and its
        // broadcast later sets the playlist, while a static one is built from the resource arrays
        // right away. When the manager is busy, its broadcast will bring the playlist.
        if (!Audio546752_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio546752_track_types,
                    R.array.Audio546752_track_files);
            if (playlistExpandable) {
                // If the playlist was expandable, then it needs to be refreshed
                needRefresh = true;
                // The maximum age is one day normally, and 0 while track info is being shown or
                // restored.
                loadPlaylist((!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // The static build-time playlist is used as given.
                final Playlist.PlaylistBuilder
                    builder = new Playlist.PlaylistBuilder(Audio546752.this);
                builder.key = "Audio546752/playlist_988966_861315_546752";
                final Playlist.PlaylistBuilder
                    resourceBuilder = builder.withResources(Audio546752.this,
                                R.array.Audio546752_track_files,
                                R.array.Audio546752_track_titles,
                                R.array.Audio546752_track_descriptions,
                                R.array.Audio546752_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
        	// Only on a fresh start; after recreation these flags come from the bundle.
        	if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
	        		Playlist.isExpandable(this,
	                    R.array.Audio546752_track_types,
	                    R.array.Audio546752_track_files);
        	}
        	if (Audio546752_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
        	}
        }
        
        // Volume goes up no matter what's going on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The view is kept in infoView so onPrepareDialog can fill it on each show; OK and cancel
        // both clear showingTrackInfo so the dialog is not restored after recreation.
        case DIALOG_TRACK_INFO: {
        	LayoutInflater inflater = LayoutInflater.from(this);
        	infoView = inflater.inflate(R.layout.audio_track_info, null);
        	return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
        			.setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    	@Override
						public final void onClick(
								DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	@Override
						public final void onCancel(
								DialogInterface dialog) {
							showingTrackInfo = false;
						}
                    })
                    .create();
        }
        case DIALOG_GETTING_TRACK_INFO: {
            final ProgressDialog progress =
                new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the loader and forgets the item so no result dialog follows; with
            // no loader running, the cancel only closes the dialog.
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            // Stop the loading task, and hide the
                            // progress indicator.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                );
            return progress;
        }
        default:
            return super.onCreateDialog(id);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon; otherwise it is removed from the
        // menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists, and a spinner requested before
        // inflation starts here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Load the ads.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy() {
        // Cancels the info loader so its callback does not show dialogs on a destroyed activity,
        // and drops the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        // The list position and player state are saved before the playlist is rebuilt.
        case R.id.refresh: {
        	// Save the current playback state, then expand the playlist.
        	savePlaybackState();
        	expandPlaylist();
        	analyticsEventName();
        	getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
		   	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
		   	break;
        // Prefers the service's current title and URL, then the activity list's current item; an
        // empty result becomes "listening to" plus the app name.
        case R.id.share: {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
            	String title = audioService.getTitle();
            	if (title != null && title.length() > 0
            			&& !title.equals(getString(R.string.no_track))) {
                	message = getString(R.string.listening_to, title);
            	}
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                	if (message.length() > 0) {
                		message += " ";
                	}
                	message += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }
            message = message.length() == 0
                    ? getString(R.string.listening_to,
                            AppInfo.getName(this, appLabelId))
                    : message;
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
        	break;
        }
        // These cases leave handled false, so the base class also sees the item and its result is
        // returned.
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		   	break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		   	break;
        case R.id.stop:
            if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null,
	            		Audio546752.this, audioService.getClass());
	            startService(intent);
            }
        	handled = true;
        	break;
        default:
        	break;
	    }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
	}

	@Override
    protected void onPause() {
		super.onPause();
        // Saves the list position so refreshList can scroll back to it.
        savePlaybackState();
        retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Each section (artist, album, year, the server details in trackShoutcast, description)
    	// shows its heading, divider and text only when the value is non-empty; a missing title
    	// shows track_has_no_title.
    	if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && infoView != null) {
				TextView textView = (TextView) infoView
	                     .findViewById(R.id.title_text);
	             if (textView != null) {
	             	textView.setText(
	                 		(trackTitle == null || trackTitle.length() <= 0)
	                 				? getString(R.string.track_has_no_title)
	                 				: trackTitle);
	             }
	             final View artistHeader =
	                     infoView.findViewById(R.id.artist_heading);
	             final View artistLine = infoView.findViewById(R.id.artist_line);
	             TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
	             if (trackArtist != null
	                 && trackArtist.length() > 0) {
	                 if (artistHeader != null) {
	                 	artistHeader.setVisibility(View.VISIBLE);
	                 }
	                 if (artistLine != null) {
	                   	artistLine.setVisibility(View.VISIBLE);
	                 }
	                 if (artistText != null) {
		                 artistText.setText(trackArtist);
	                  	artistText.setVisibility(View.VISIBLE);
	                 }
	             } else {
	                 if (artistHeader != null) {
	                 	artistHeader.setVisibility(View.GONE);
	                 }
	                 if (artistLine != null) {
	                 	artistLine.setVisibility(View.GONE);
	                 }
	                 if (artistText != null) {
	                 	artistText.setVisibility(View.GONE);
	                 }
	             }
	             final View albumHeader =
	                     infoView.findViewById(R.id.album_heading);
	             final View albumLine = infoView.findViewById(R.id.album_line);
	             TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
	             if (trackAlbum != null
	                 && trackAlbum.length() > 0) {
	                 if (albumHeader != null) {
	                   	albumHeader.setVisibility(View.VISIBLE);
	                 }
	                 if (albumLine != null) {
	                   	albumLine.setVisibility(View.VISIBLE);
	                 }
	                 if (albumText != null) {
		                 albumText.setText(trackAlbum);
	                  	albumText.setVisibility(View.VISIBLE);
	                 }
	             } else {
	                 if (albumHeader != null) {
	                 	albumHeader.setVisibility(View.GONE);
	                 }
	                 if (albumLine != null) {
	                 	albumLine.setVisibility(View.GONE);
	                 }
	                 if (albumText != null) {
	                 	albumText.setVisibility(View.GONE);
	                 }
	             }
	             final View yearHeader =
	                     infoView.findViewById(R.id.year_heading);
	             final View yearLine = infoView.findViewById(R.id.year_line);
	             TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
	             if (trackYear != null
	                 && trackYear.length() > 0) {
	                 if (yearHeader != null) {
	                   	yearHeader.setVisibility(View.VISIBLE);
	                 }
	                 if (yearLine != null) {
	                   	yearLine.setVisibility(View.VISIBLE);
	                 }
	                 if (yearText != null) {
		                 yearText.setText(trackYear);
	                  	yearText.setVisibility(View.VISIBLE);
	                 }
	             } else {
	                 if (yearHeader != null) {
	                 	yearHeader.setVisibility(View.GONE);
	                 }
	                 if (yearLine != null) {
	                 	yearLine.setVisibility(View.GONE);
	                 }
	                 if (yearText != null) {
	                 	yearText.setVisibility(View.GONE);
	                 }
	             }
	             final View shoutcastHeader =
	                     infoView.findViewById(R.id.shoutcast_heading);
	             final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
	             TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
	             if (trackShoutcast != null
	                 && trackShoutcast.length() > 0) {
	                 if (shoutcastHeader != null) {
	                 	shoutcastHeader.setVisibility(View.VISIBLE);
	                 }
	                 if (shoutcastLine != null) {
	                 	shoutcastLine.setVisibility(View.VISIBLE);
	                 }
	                 if (shoutcastText != null) {
		                 shoutcastText.setText(trackShoutcast);
	                 	shoutcastText.setVisibility(View.VISIBLE);
	                 }
	              } else {
	                 if (shoutcastHeader != null) {
	                   	shoutcastHeader.setVisibility(View.GONE);
	                 }
	                 if (shoutcastLine != null) {
	                 	shoutcastLine.setVisibility(View.GONE);
	                 }
	                 if (shoutcastText != null) {
	                 	shoutcastText.setVisibility(View.GONE);
	                 }
	              }
			     final View descriptionHeader =
			             infoView.findViewById(R.id.description_heading);
			     final View descriptionLine = infoView.findViewById(R.id.description_line);
			     TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
			     if (trackDescription != null
			         && trackDescription.length() > 0) {
			         if (descriptionHeader != null) {
			              descriptionHeader.setVisibility(View.VISIBLE);
			         }
			         if (descriptionLine != null) {
			            descriptionLine.setVisibility(View.VISIBLE);
			         }
			         if (descriptionText != null) {
				         descriptionText.setText(trackDescription);
			            	descriptionText.setVisibility(View.VISIBLE);
					    	 // The scroll is posted so it runs after the dialog lays out its
					    	 // content; scrolling before layout would have no effect.
					    	 final ScrollView scroll = (ScrollView) infoView
					    	     .findViewById(R.id.scrollview);
							  if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, infoScrollY);
									}
								});
							  }
				         }
			     } else {
			         if (descriptionHeader != null) {
			          	descriptionHeader.setVisibility(View.GONE);
			         }
			         if (descriptionLine != null) {
			         	descriptionLine.setVisibility(View.GONE);
			         }
			         if (descriptionText != null) {
			         	descriptionText.setVisibility(View.GONE);
			         }
			     }
			}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a loader for the pending item. Live streams use HttpTrackInfoTask unless their
            // URL was the last failure, assets use AssetInfoLoader on the file under the playlist
            // folder, and everything else uses StreamInfoLoader. The results come back through
            // showTrackInfo or onLoaded.
            final AudioItem item = pendingItem;
            if (item != null) {
        		if (item.kind.isLive()) {
    	            if (isNewUrl(item.url)) {
    	            	pendingItem = item;
    	        		HttpTrackInfoTask.DownloadCallback listener =
    	        				new HttpTrackInfoTask.DownloadCallback() {
    	        					@Override
    	        					public void onResult(ItemResult info) {
    	        						// Remember the failed stream so it is not queried again.
    	        						if (info == null || info == ItemResult.empty()) {
    	        							lastBadUrl = item.url;
    	        						}
    	        						showTrackInfo(item, info);
    	        					}

    	        					@Override
    	        					public void onError(String url, int errorCode) {
    	        						// The empty result that follows is recorded in onResult.
    	        					}
    			                };
                        HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
            		    pendingTask = task;
            		    task.execute(new String[] { item.url });
            		    return;
    	            }
    	            // This item has already failed once, so don't load it again.
    	            showTrackInfo(item, ItemResult.empty());
    	            return;
                }
        		pendingItem = item;
        		final LoadCallback listener =
    				new LoadCallback() {
    					@Override
    					public void onLoaded(TrackInfo info) {
    						pendingTask = null;
    						pendingItem = null;
    						removeDialog(DIALOG_GETTING_TRACK_INFO);
    						// An empty title from the loader falls back to the playlist title;
    						// description always comes from the playlist item.
    						trackTitle = (info.title.length() > 0)
    								? info.title : item.title;
    						trackAlbum = info.album;
    						trackArtist = info.artist;
    						trackYear = info.year;
    						trackShoutcast = "";
    						trackDescription = item.description;
    						infoScrollY = 0;
    						showingTrackInfo = true;
    						showDialog(DIALOG_TRACK_INFO);
    					}
    	                };
        		if (item.isAsset()) {
    	            AssetInfoLoader infoLoader =
    	                new AssetInfoLoader(listener);
    	            pendingTask = infoLoader;
    	            try {
    	                String itemUrl = item.url;
    	                String dir = playlist.folder;
    	                // The asset path joins folder and URL. Example: folder music and URL a.mp3
    	                // give music/a.mp3, and an empty folder gives a.mp3.
    	                String path = (dir != null && !"".equals(dir))
    	                		? dir + "/" + itemUrl : itemUrl;
	    	            infoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
	    	            return;
    				} catch (IOException e) {
    					e.printStackTrace();
    	                pendingTask = null;
    	                pendingItem = null;
    	        	    if (handler != null) {
    	        	        handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, ItemResult.empty());
								}
    						});
    	        	    }
    	        	    return;
    				}
        		}
	            StreamInfoLoader infoLoader =
	                new StreamInfoLoader(listener);
	            pendingTask = infoLoader;
	            infoLoader.execute(new String[] { item.url });
	            return;
            }
            // With no item, the progress dialog is removed in a posted runnable so removal runs
            // after this prepare call returns.
            if (handler != null) {
            	handler.post(new Runnable() {
            		@Override
            		public final void run() {
            			removeDialog(DIALOG_GETTING_TRACK_INFO);
            		}
            	});
            }
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // reflects changes made with the on-screen toggles.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The callback carries only the request code, so the track comes from pendingTrack. An
        // empty result array means the prompt was cancelled, and the pending values are cleared
        // whatever the code.
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE: {
            // If request is cancelled, the results array is empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSION_REQUEST_NOTIFICATION: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSION_REQUEST_ALARM: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    	pendingRequestCode = -1;
    	pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
        // Only expandable playlists refresh here: the manager's last status of EXPANDED leads to
        // another expansion, and SAVED leads to a reload with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio546752_PlaylistManager
            		.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
    }
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The pending item and the track-info fields are saved so onCreate can bring back either
        // dialog; the scroll offset is read from the live view when the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_URL, lastBadUrl);
        
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with a START intent only when no binding exists or is
        // already under way; the cache service is bound on every start and unbound on every stop.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
		    Intent intent = new Intent(
		            "com.example.musicplayer.audio.action.START",
		    		null, Audio546752.this, AudioService.class);
		    intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
	        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only if onStop has cleared it, so no receiver is registered
		// twice.
		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.example.musicplayer.broadcast.STATE_CHANGED");
            filter.addAction(
            		"com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
            		"com.example.musicplayer.broadcast.POSITION_CHANGED");
            filter.addAction(
            		"com.example.musicplayer.broadcast.TRACK_CHANGED");
            filter.addAction(
            		"com.example.musicplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
	        		"com.example.musicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
    	        		filter);
            }
        }
		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
            		"com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
            		"com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
            		"com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
            		"com.example.musicplayer.Audio546752.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
		if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
		// Draws the UI from whatever state is known now; onServiceConnected draws it again once
		// the binding completes.
		updatePlaybackUi();
	}
	
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio546752_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        stopBlinking();
        // Unbinds when a bind was requested even if it never connected, since bindService was
        // called in that case too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        titleView = null;
        progressBar = null;
        hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(
			int toolbarRgb, int contrastingRgb) {
        // -1 means the toolbar has no swatch colour, so the controls keep their own background;
        // the contrast colour still goes to applyTheme, which treats -1 as use the theme.
        if (toolbarRgb != -1) {
			toolbarColor = toolbarRgb;
	        LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	        if (layout != null) {
	        	layout.setBackgroundColor(toolbarColor);
	        }
        }
		applyTheme(contrastingRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Receive any relevant messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            // Both results are received and deliberately produce no UI change.
            if ("com.example.musicplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	// Nothing to do.
            } else if ("com.example.musicplayer.SetRingtoneService.ERROR".equals(action)) {
            	// Nothing to do.
            }
        }
    }

    /**
     * Receive any relevant messages from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
		    boolean playingThisPlaylist;
		    Playlist.RepeatMode repeatMode;
		    Playlist.ShuffleMode shuffleMode;
		    Playlist loadedPlaylist;
            // Whether the service was on this list is computed before the playlist field is
            // replaced; after the replacement the comparison would be against the new list. A
            // service with no playlist counts as on this list.
            if ("com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	playingThisPlaylist = audioService != null
            			&& (audioService.getPlaylist() == null
            				|| audioService.getPlaylist().isSamePlaylist(playlist));
            	repeatMode = getRepeatMode();
        		shuffleMode = getShuffleMode();
    	        loadedPlaylist = Audio546752_PlaylistManager.getCurrentPlaylist();
	            // Replace the current playlist with the one from the PM
	            if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    startCacheSync();
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight away, through savePlaylist, with the
                    // modes applied above.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                    	audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null
                    		&& Audio546752.this.isPlayingThisPlaylist()
                    		&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
	            }
	            return;
            }
            if ("com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file doesn't exist yet, so build it.
                expandPlaylist();
                return;
            }
            // Handled like a load, except the list is not saved here, since the expand request
            // already asked the manager to save, and the refresh spinner stops.
            if ("com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	playingThisPlaylist = audioService != null
            			&& (audioService.getPlaylist() == null
            				|| audioService.getPlaylist().isSamePlaylist(playlist));
            	repeatMode = getRepeatMode();
        		shuffleMode = getShuffleMode();
                loadedPlaylist = Audio546752_PlaylistManager.getCurrentPlaylist();
	            // Replace the current playlist with the one from the PM
	            if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    startCacheSync();
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
	                refreshList();
	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
	                if (playingThisPlaylist) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
                }
                hideRefreshSpinner();
                return;
            }
            if (!"com.example.musicplayer.Audio546752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.musicplayer.Audio546752.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Only a failed expansion needs handling here.
                String statusString = intent.getStringExtra(
                        "com.example.musicplayer.PlaylistManager.extra.STATUS");
                // The status extra must be a PlaylistStatus name, since valueOf throws otherwise;
                // only a failed expansion changes the UI, by stopping the spinner.
                if (statusString != null) {
                	PlaylistStatus status
                		= PlaylistStatus.valueOf(statusString); 
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receive any relevant messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
			// LOADED: the saved cache map is in, so the list is synced with it.
			startCacheSync();
		}
    }

    /**
     * Receive any relevant messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
            // Broadcasts about another playlist are ignored, so a different player screen's
            // activity does not disturb this one.
            if (!Audio546752.this.isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.example.musicplayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                		"com.example.musicplayer.extra.STATE");
                // The state extra must be a PlayerState name. Preparing shows the pause button and
                // resets progress, Stopped clears the title unless the placeholder is showing,
                // Playing redraws everything, and Paused starts the blinking; every case then
                // redraws the rows.
                switch(AudioService.PlayerState.valueOf(stateName)) {
	            case Preparing: {
	            	if (audioService != null) {
		                setTrackTitle(audioService.getTitle());
	            	}
	                updatePlayPauseButtons(true);
                    stopBlinking();
			        if (progressBar != null) {
	                    progressBar.setProgress(0);
			        }
	                setCurrentTimeText("0:00");
	                break;
	            }
                case Stopped: {
    		        if (progressBar == null) {
            			progressBar = (SeekBar) findViewById(R.id.seekbar);
            		}
    		        if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
	                setCurrentTimeText("0:00");
                	updatePlayPauseButtons(false);
                    stopBlinking();
	                if (statusText != null
	                		&& !statusText.equals(getString(R.string.no_track))) {
		                setTrackTitle("");
	                }
					break;
	            }
	            case Playing: {
	            	updatePlaybackUi();
	                updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
	            case Paused: {
                	updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
	            	break;
	            }
	            default:
	            	break;
	            }
				RecyclerView.Adapter adapter = trackList.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
                return;
            }

            if ("com.example.musicplayer.broadcast.POSITION_CHANGED".equals(action)) {
		        if (progressBar != null) {
	                // The seek bar and time text follow the service's reported position, which
	                // defaults to 0 when the extra is missing.
	                final int seekPosition =
	                		intent.getIntExtra("com.example.musicplayer.extra.SEEK_POSITION",
	                		    0);
	                progressBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormatter.format(seekPosition));
		        }
                return;
            }

            if ("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.example.musicplayer.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; when the service is stopped and a real title
                // is showing, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                	nowPlayingText = getString(R.string.no_track);
	            } else if (audioService != null
	            		&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
	            		&& statusText != null
	            		&& !statusText.equals(getString(R.string.no_track))) {
            		nowPlayingText = "";
                }
	            setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.example.musicplayer.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            
            // Service errors replace the title text; a missing message leaves the title unchanged.
            if ("com.example.musicplayer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.musicplayer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
            		setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the files
     * on disk and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Set before execute; doInBackground reads the activity's playlist and service fields from
         * its worker thread.
         */
        Audio546752 activity;

        @Override
        protected final Object doInBackground(Object... params) {
        	boolean updated = false;
        	// Returns Boolean false when nothing can be checked; onPostExecute then leaves the
        	// list alone.
        	if (activity.playlist == null || activity.cacheService == null) {
        		return updated;
        	}

        	final boolean cachingEnabled = CachePrefs.isCachingEnabled();
            final boolean downloadingEnabled = CachePrefs.isDownloadingEnabled();
            
            // Without the playback service, only downloaded items are reconciled against disk. A
            // cached item whose file is gone, or whose caching is disabled, becomes uncached. A
            // DOWNLOADED but uncached item becomes cached if its file exists, and goes back to
            // NONE otherwise.
            if (activity.audioService == null) {
            	for (int index = 0, total = activity.playlist.size();
            			index < total && !isCancelled(); ++index) {
            		AudioItem item = activity.playlist.getItem(index);
            		if (item == null) {
            			continue;
            		}
                    String itemUrl = item.url;
                    if (activity.cacheService.isItemDownloaded(itemUrl)) {
                        CacheItem cacheItem = activity.cacheService
                                .getCacheItem(itemUrl);
                        if (cacheItem.cached) {
                            if (cachingEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                continue;
                            }
                            // The file is gone, so it can be downloaded again.
                            activity.cacheService.setItemCached(itemUrl, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cachingEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                activity.cacheService.setItemCached(itemUrl, true);
                            } else {
                                activity.cacheService.setItemStatus(itemUrl,
                                        CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
            	}
            } else {
	            boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
	                    activity.audioService.getPlaylist());
	            // When the service is on another playlist, a placeholder item is used;
	            // isPlayingItem only counts alongside playingThisPlaylist below, so it cannot mark
	            // a row.
	            AudioItem playingItem = playingThisPlaylist
	                    ? activity.audioService.getCurrentItem()
	                    : AudioItem.empty();
	    
	            final int tracks = activity.playlist.size();
	            for (int index = 0; index < tracks && !isCancelled(); ++index) {
	                AudioItem item = activity.playlist.getItem(index);
	                if (item == null) {
	                    continue;
	                }
	                String itemUrl = item.url;
	                boolean isPlayingItem = item.matches(playingItem);
	                if (activity.cacheService.isItemDownloaded(itemUrl)) {
	                    CacheItem cacheItem = activity.cacheService
	                            .getCacheItem(itemUrl);
	                    if (cacheItem.cached) {
	                        // If the file doesn't exist, remove it from the cached list so
	                        // it can be downloaded again.
	                        if (!(cachingEnabled && activity.cacheFileExists(cacheItem.filename))) {
	                            activity.cacheService.setItemCached(itemUrl, false);
	                            updated = true;
	                        }
	                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                        if (cachingEnabled && activity.cacheFileExists(cacheItem.filename)) {
	                            activity.cacheService.setItemCached(itemUrl, true);
	                        } else {
	                            activity.cacheService.setItemStatus(itemUrl,
	                                    CacheItem.CacheState.NONE);
	                        }
	                        updated = true;
	                    }
	                    
	                    final CacheItem.CacheState state = cacheItem.state;
	                    // QUEUED items are queued again when downloading is on and the item is
	                    // remote and not live; a PLAYING or STREAMING row is marked STOPPED unless
	                    // it is the service's current item on this playlist.
	                    if (downloadingEnabled
	                            && state == CacheItem.CacheState.QUEUED) {
	                        // Requeue items that are still downloadable.
	                        if (item.isRemote() && !item.kind.isLive()) {
	                            activity.cacheService
	                                    .queueDownload(item.url);
	                        }
	                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
	                        && (!playingThisPlaylist || !isPlayingItem)) {
	                        // Mark items that are not the current one as stopped.
	                        activity.cacheService.setItemStatus(itemUrl,
	                                CacheItem.CacheState.STOPPED);
	                        updated = true;
	                    }
	                }
	    
	                // Make sure the current item is marked with its playback state.
	                if (playingThisPlaylist && isPlayingItem) {
	                    CacheItem.CacheState status;
	                    if (activity.audioService.isPlaying()) {
	                        status = activity.audioService.isStreaming()
	                        		? CacheItem.CacheState.STREAMING
	                        		: CacheItem.CacheState.PLAYING;
	                    } else {
	                        if (!activity.audioService.isPaused()) {
	                            continue;
	                        }
	                        status = CacheItem.CacheState.PAUSED;
	                    }
	                    activity.cacheService.setItemStatus(itemUrl, status);
	                    updated = true;
	                }
	            }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            // doInBackground returns an autoboxed Boolean; the rows are redrawn only when
            // something changed and the pass was not cancelled.
            Boolean updated = (Boolean) results;

            if (!isCancelled() && updated && activity.trackList != null) {
                // Refresh the list
                RecyclerView.Adapter adapter = activity.trackList
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
