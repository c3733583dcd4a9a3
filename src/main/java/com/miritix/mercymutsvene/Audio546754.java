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

import com.miritix.mercymutsvene.AudioService.PlayerState;
import com.miritix.mercymutsvene.CacheItem.CacheState;
import com.miritix.mercymutsvene.Playlist.AdvanceReason;
import com.miritix.mercymutsvene.Playlist.PlaylistBuilder;
import com.miritix.mercymutsvene.Playlist.PlaylistType;
import com.miritix.mercymutsvene.Playlist.RepeatMode;
import com.miritix.mercymutsvene.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click handler for the player buttons and as the row click and row
 * context-menu listener of TrackListAdapter; refreshList passes this activity for all three
 * listener arguments when it creates the adapter.
 */
public class Audio546754 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.RowClickListener, TrackListAdapter.RowContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * One checker instance is shared by every instance of this activity; isParentReachable hands
     * it this activity and a fixed string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. It is tracked
     * separately from audioService, which keeps its last value after a disconnect.
     */
    private boolean serviceBound = false;

    private String statusText;

    /**
     * Set before each bindService call (in onStart and playTrack) and cleared in onStop. This
     * stops onStart from binding a second time while a bind is still pending, and lets onStop
     * unbind even if the connection never completed.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the matching context-menu entries and are checked again when an entry is
     * chosen; the ringtone entry additionally needs a phone radio.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;

    private boolean canShare = true;

    /**
     * When true, the share item in the options menu is pinned as an action with its icon; when
     * false, onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when both describe
     * the same playlist (onServiceConnected), or by the playlist manager's current playlist after
     * a load or expand broadcast. It stays null until one of those paths or onCreate sets it.
     */
    private Playlist playlist;

    /**
     * -1 means not yet resolved; onCreate resolves it once, and it is used to name the app in
     * share text when nothing is playing.
     */
    int appLabelId = -1;
    private boolean timeVisible = false; // visibility of current time text view

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; the track-info code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();

    // Permission type values
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as permission request codes and as values of
     * pendingPermissionType, so onRequestPermissionsResult can map a result back to a sound type.
     * REQUEST_WRITE_SETTINGS is an activity-result code kept apart from them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Both pending fields are -1 when no sound assignment is waiting. They carry the chosen type
     * and track index across the asynchronous permission and settings round trips, and are reset
     * on every completion or cancel path.
     */
    private int pendingPermissionType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so rapid taps on the mode buttons replace the shown text
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Builds the share text for a track. With a title, any present album, artist and year follow
     * in parentheses, separated by commas, and the URL is appended after a space; without a title,
     * only the URL is used. Example: title Song, artist B, year 1999, no album and URL u gives
     * Song (B, 1999) u. The result is always passed through the listening_to format, even when the
     * track supplied nothing.
     */
    private String getListeningToText(AudioItem audioItem) {

        String nowPlaying = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;

                boolean haveAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);

                // The opening parenthesis is added only when at least one of the three parts is
                // non-empty, so a title alone is shown without empty brackets.
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";

                    if (haveAlbum) {
                        trackTitle += albumTitle;

                        if (haveArtist) {
                            trackTitle += ", " + trackArtist;
                        }

                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (haveArtist) {
                        trackTitle += trackArtist;

                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                nowPlaying = trackTitle;

                // hasUrl decides whether the URL is appended; the separating space is only needed
                // because a title is already present.
                if (audioItem.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.url;
                }
            } else {
                // With no usable title, the bare URL is used; the text stays empty when the URL is
                // also missing.
                String url = audioItem.url;

                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }

        String listeningTo = getString(R.string.listening_to, nowPlaying);

        return listeningTo;
    }

    /**
     * Records the request first, because the outcome may arrive later in
     * onRequestPermissionsResult. If the storage write permission is missing, it either explains
     * the need in a confirm dialog (when the platform says a rationale should be shown) or
     * requests the permission directly. If the permission is already granted, the sound is set
     * right away and the pending values are cleared. An unknown type sets nothing but is still
     * cleared.
     */
    private void requestStoragePermissionAndSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true when the user refused before, so the
            // reason is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Dismissing the rationale without pressing a button abandons the request, so
                // nothing stays pending.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener storagePermissionListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type is used as the request code, so the result handler
                            // knows which sound to set; the track index stays in
                            // pendingTrackIndex.
                            ActivityCompat.requestPermissions(Audio546754.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                            break;

                        // The negative button, and any other button value, abandons the request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        storagePermissionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // With the permission already granted, each request type maps to its RingtoneManager
            // type. The pending values are cleared because no asynchronous result will follow.
            switch (type) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to open the system screen that grants this package
     * permission to modify system settings. The result comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS. That handler continues with requestStoragePermissionAndSet using the
     * pending values stored here, or clears them if the permission is still missing.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener writeSettingsListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The settings intent targets this package through a package: URI, so the
                    // system opens the page for this app.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                writeSettingsListener, cancelListener);
    }

    /**
     * Asks Audio546754_PlaylistManager to read the saved playlist file, passing how old the saved
     * copy may be. The outcome arrives later as a local broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.example.audioapp.Audio546754.PlaylistManager.action.LOAD", null, this,
                Audio546754_PlaylistManager.class);
        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio546754_playlist.json");
        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Text shown in the track-info dialog. applyTrackInfo fills these fields, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides each section whose text
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Turns a lookup result into the dialog fields. With a real result, the title gains the server
     * name below a blank line, and a status block lists the online state, current and unique
     * listeners, peak listeners, maximum listeners and bitrate, one per line. Artist, album and
     * year are cleared, and the description comes from the track. Without a result, only the title
     * and description are kept and the other sections are blanked.
     */
    private void applyTrackInfo(final AudioItem track, final ItemResult itemResult) {
        // The comparison with ItemResult.empty() is by reference, so only that exact object, or
        // null, takes the title-only branch.
        if (itemResult != null && itemResult != ItemResult.empty()) {
            final String newline = System.getProperty("line.separator");
            String trackInfo = "";

            trackInfoTitle = "";

            String serverName = itemResult.getServerName();

            // getServerName() never returns null.
            if (serverName.length() > 0) {
                trackInfoTitle = track.title + newline + newline + itemResult.getServerName();
            } else {
                trackInfoTitle = track.title;
            }

            // online is treated as a flag: any non-zero value selects the online status text.
            trackInfo = getString(itemResult.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackInfo += newline;

            String listeners = getString(R.string.metadata_current_listeners, itemResult.currentListeners,
                    itemResult.uniqueListeners);
            trackInfo += listeners;
            trackInfo += newline;

            listeners = getString(R.string.metadata_peak_listeners, itemResult.peakListeners);
            trackInfo += listeners;
            trackInfo += newline;

            listeners = getString(R.string.metadata_max_listeners, itemResult.maxListeners);
            trackInfo += listeners;
            trackInfo += newline;

            String bitrate = getString(R.string.metadata_bitrate, itemResult.bitrate);
            trackInfo += bitrate;

            trackInfoShoutcast = trackInfo;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            trackInfoDescription = track.description;
        } else {
            // show at least the title if nothing else
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = track.description;
        }
    }

    /**
     * Completes a lookup on every path. It clears infoTask and gettingTrackInfo at once, so
     * onSaveInstanceState no longer stores a lookup in progress. It then posts the dialog switch
     * to the handler, so that work runs on the handler's thread whatever thread the callback came
     * from.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem track, final ItemResult itemResult) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than just dismissed, so onCreateDialog
                    // builds it fresh next time. The scroll offset is reset so a new track's info
                    // opens at the top.
                    removeDialog(Dialogs.TRACK_INFO_PROGRESS_DIALOG);
                    applyTrackInfo(track, itemResult);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Tint colors for the player controls; these initial values are replaced when onCreate calls
     * applyThemeColors, and again when a toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * SHUFFLE only changes the tint and keeps the drawable already on the button; every other mode
     * resets the shuffle drawable and tints it inactive. A missing indicator view is ignored.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both playlists and shuffles each once. The service's list is shuffled
     * only when isSameAs says it is not the activity's list, so a shared list is not shuffled
     * twice. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back. A null or
     * empty toastText shows nothing.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's list immediately; switching back to
            // SEQUENTIAL only changes the mode field.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // different stays true when the activity has no playlist, so in that case the
                    // service's list is always shuffled.
                    boolean different = true;

                    if (playlist != null) {
                        different = !servicePlaylist.hasSameTracks(playlist);
                    }

                    if (different) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode calls that follow, for example in
                // onPrepareOptionsMenu or applyThemeColors, already see the new mode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks the drawable and tint per mode: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS and
     * OFF use the plain repeat drawable, and only OFF is tinted inactive.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode is stored under REPEAT_MODE, which getRepeatMode reads back. A null or empty toastText
     * shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // Unlike shuffle, repeat needs no reordering, so the service gets the mode through its
        // setter and the activity's playlist through its field.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same listener serves both OK and Cancel; callers tell them apart by the which argument.
     * The cancel listener runs when the dialog is dismissed with back or an outside touch, so
     * callers use it to clear pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        Dialog dlg = alert.create();
        dlg.show();
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * which refreshList uses to scroll back. It also stores the player state name and current
     * index of the playlist. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Save list state
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True only when both the service and the activity's playlist exist and isSamePlaylist matches
     * them. Most UI updates and all AudioServiceReceiver events are gated on this, so another
     * playlist playing in the same service leaves these controls alone.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }

        return isPlaying;
    }

    /**
     * Before Android 6.0 the system-settings permission is granted at install time, so the runtime
     * check only runs from API level 23.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write settings permission
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Reports false only when the telephony service exists and says there is no phone radio;
     * without a TelephonyManager it assumes a radio. It is used to hide and refuse the ringtone
     * option on devices that cannot take calls.
     */
    private boolean hasCellRadio() {
        boolean hasRadio = true;

        TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyService != null) {

            hasRadio = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasRadio;
    }

    /**
     * Track index to start once both the playlist and the service are ready, taken from the
     * AutoPlayTrack intent extra; -1 means none. It is consumed at most once, either in
     * onServiceConnected or in refreshList.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Connection to AudioService. On connect it refreshes the controls, then reconciles playlists.
     * An empty service receives the activity's playlist without autostart, while a service already
     * holding the same playlist becomes the source, so the activity, adapter and service share one
     * Playlist object. Pending autoplay runs only when a playlist exists at that moment.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            // A service already paused on this playlist gets the blinking time label straight
            // away, so the paused state shows on reconnect without waiting for a new broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == PlayerState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist); // service takes current playlist
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean matches = playlist.isSamePlaylist(servicePlaylist);

                    // Taking the service's instance keeps the current index and player state in
                    // one object; the adapter is switched so the row indicators follow it.
                    if (matches) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index takes priority over the generic pending flag, which
                // starts the first track; both are cleared so autoplay happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the stale reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheTask holds the one running CacheSyncTask, if any; startCacheSync and onStop cancel it.
     * cacheController is cleared when the cache service disconnects.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioCacheController cacheController;

    /**
     * Connection to AudioCacheService. On connect, the service is pointed at the shared cache
     * file, the entries from this activity's own cache file are merged in, and a sync pass
     * reconciles them with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio546754_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Runs CacheSyncTask once the cache service is connected and a playlist is there.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Cancelling the previous run first means that at most one sync task reports changes
            // to the list at a time.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The activity reference is set before execute because doInBackground reads the
            // activity's playlist, services and disk helper.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles the cache entry of every track in the playlist with the files on disk and, when
     * the player service is present, with what the player is doing. It returns whether any entry
     * changed, so onPostExecute redraws the list only when needed. Each loop checks isCancelled,
     * so a cancel stops the pass between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio546754 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, keepCache is false and every cachedOnDisk test below is
                // false, so flagged entries are unflagged and downloaded ones are reset to NONE.
                boolean keepCache = CachePrefs.isCachingEnabled();
                boolean autoRefresh = CachePrefs.isDownloadingEnabled();

                if (activity.audioService != null) {

                    // sync with service in real time

                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // The empty item stands in when another playlist is playing, so matches() is
                    // false for every track and no track counts as current.
                    AudioItem currentItem = AudioItem.empty();

                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // An entry flagged as cached loses the flag when its file is
                                // missing, or when caching is off.
                                if (cacheItem.cached) {
                                    boolean cachedOnDisk = (keepCache && activity.isCachedOnDisk(cacheItem.filename));

                                    if (!cachedOnDisk) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cachedOnDisk = (keepCache && activity.isCachedOnDisk(cacheItem.filename));

                                    if (cachedOnDisk) {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheState cacheState = cacheItem.state;

                                // Queued downloads are queued again only when automatic
                                // downloading is on, and only for remote tracks that are not live
                                // streams.
                                if (autoRefresh && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.kind.isLive()) {
                                        activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other player state the
                            // loop moves on without touching it.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheState state = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(fromUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Service doesn't exist (app was just started)

                    int count = activity.playlist.size();

                    // Without a player service only the disk reconciliation runs, and playback
                    // markers are left as they are.
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;

                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    boolean cachedOnDisk = (keepCache && activity.isCachedOnDisk(cacheItem.filename));

                                    if (cachedOnDisk) {
                                        // Entries whose file is still there need no change, so the
                                        // pass skips setting changed.
                                        continue;
                                    }

                                    activity.audioCacheService.setItemCached(fromUri, false);
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean cachedOnDisk = (keepCache && activity.isCachedOnDisk(cacheItem.filename));

                                    if (cachedOnDisk) {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                } else {
                                    // Entries in any other state are skipped without marking a
                                    // change.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Nothing is undone on cancel; entries already updated stay updated.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The adapter is redrawn only for a finished, non-cancelled pass that changed
            // something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. startTimeBlink starts
     * the blinking when playback is paused, and resetTimeBlink stops it and leaves the label
     * visible. Ticks before the label has been looked up do nothing.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reschedules itself only while the
     * service reports playing, so the loop ends by itself on pause or stop. updatePlayerControls
     * and startProgressUpdate start it, and stopProgressUpdate removes it. A position of -1 is
     * passed to the seek bar unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            int seekPos = -1;

            if (audioService != null && seekBar != null) {
                seekPos = audioService.getPosition();

                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);

                    String currentTime = TimeFormatter.format(seekPos);

                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the playlist manager's broadcasts. For LOADED and EXPANDED, it first decides whether
     * the service should follow, by comparing the service's playlist with the old activity
     * playlist before it is replaced. It then takes the manager's current playlist, restores the
     * saved modes onto it, hands it over through adoptPlaylist, and refreshes the list and
     * indicators. NOT_LOADED starts an expansion, and an ERROR while expanding stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matches starts as whether a service exists; a service with no playlist keeps it
                // true, so such a service also receives the new playlist.
                boolean matches = (audioService != null);

                if (matches) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist != null) {
                        matches = currentPlaylist.isSamePlaylist(playlist);
                    }
                }

                // Modes are read from preferences before the swap, so the loaded playlist gets the
                // user's current choice rather than whatever it was saved with.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio546754_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The cache sync runs against the new playlist; it does nothing while the
                    // cache service is not yet connected.
                    startCacheSync();
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();
                    refreshModeIndicators();

                    // After a load, the playlist is written back through the manager; the expand
                    // path instead asks the manager to save as part of the expansion.
                    savePlaylist();

                    // Only a service that was playing the replaced playlist, or had none, is
                    // switched to the new one.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == PlayerState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // expand, showing progress indicator
                expandPlaylist();
            } else if ("com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same decision as for LOADED, made before the playlist changes.
                boolean matches = (audioService != null);

                if (matches) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist != null) {
                        matches = currentPlaylist.isSamePlaylist(playlist);
                    }
                }

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio546754_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    startCacheSync();
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();
                    refreshModeIndicators();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.example.audioapp.Audio546754.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other non-null name.
                String status = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    // Load and save errors need no UI change here.
                    case ERROR_LOADING:

                        break;

                    case ERROR_EXPANDING:

                        // stop refresh menu item animation
                        stopRefreshAnimation();

                        break;
                    case ERROR_SAVING:

                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands otherPlaylist to the service. If the service already holds a playlist, that playlist's
     * player state is copied over. When the two are not equal but describe the same playlist, the
     * service's current track is located in otherPlaylist so the playback position carries across.
     * A service holding a different playlist keeps it, and nothing is handed over. Example:
     * service index 3 no longer holds the service's current item, so that item is searched by
     * item, then by URL. If neither search finds it, the index stays -1 and otherPlaylist keeps
     * its current index.
     */
    private void adoptPlaylist(Playlist otherPlaylist) {
        if (audioService != null && otherPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // prepareComparison is called before the isEqualTo and isSamePlaylist checks that
                // follow.
                Playlist.prepareComparison();

                // Both callers pass the playlist field itself, so here otherPlaylist and playlist
                // are the same object. When the service's list already equals it, the index search
                // is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(otherPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem itemToMatch = audioService.getCurrentItem();

                        if (itemToMatch != null) {
                            index = otherPlaylist.indexOf(itemToMatch);

                            if (index == -1) {
                                index = otherPlaylist.indexOf(itemToMatch.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (otherPlaylist.isValidIndex(index)) {
                        otherPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the method has not returned early, including
                // when the index search was skipped.
                otherPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(otherPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static class Dialogs {
        public static final int TRACK_INFO_DIALOG = 2;
        public static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and afterwards only
     * has its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Handles player broadcasts, but returns at once unless the service is playing this activity's
     * playlist. STATE_CHANGED updates the buttons, title, seek bar and blinking, then redraws the
     * list so the row markers follow. POSITION_CHANGED moves the seek bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.example.musicplayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.musicplayer.extra.STATE");

                // The state extra must be the name of a PlayerState constant; valueOf throws for
                // anything else.
                AudioService.PlayerState svcPlayerState = AudioService.PlayerState.valueOf(stateName);

                switch (svcPlayerState) {
                case Stopped:
                    resetSeekBar();

                    updatePlayPauseButtons(false);
                    resetTimeBlink();

                    // The title is cleared on stop unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // While preparing, the title comes from the service and the pause button is
                // already shown; the seek bar and current time are reset to the start.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);

                    resetTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    break;

                // Playing does a full refresh, which also sets the seek bar length and starts the
                // progress loop.
                case Playing:
                    updatePlayerControls();

                    updatePlayPauseButtons(true);
                    resetTimeBlink();

                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();

                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.musicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.example.musicplayer.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);

                    String currentTime = TimeFormatter.format(seekPos);

                    setCurrentTimeText(currentTime);
                }
            } else if ("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.musicplayer.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track text. With a stopped player, a non-empty text
                // is blanked instead, unless the no-track text is already on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
                    // a stopped player clears the now playing text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.example.musicplayer.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.musicplayer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.musicplayer.extra.ERROR_MESSAGE");

                // Only a present error message replaces the title; a null one leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED action only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED: the saved cache map is in, so the list is synced with it.
            startCacheSync();
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; neither changes the UI
     * here, and setAsRingtone reports its own early failures with toasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.musicplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.example.musicplayer.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Looks the label up on first use and keeps the reference; with no such view in the layout,
     * the call does nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The view cached here is also the one the time blinker toggles and that resetTimeBlink makes
     * visible again.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects the track in the activity's playlist and reads it back through the adapter. With a
     * service present, it gives the service this playlist and sends it a play command for that
     * index. It needs recyclerView to be set, as it is after onCreate. Without a service, nothing
     * happens beyond the index change.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {
            // The adapter, always a TrackListAdapter created by refreshList, decides which item
            // the index maps to.
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist); // service takes current
                                                // playlist
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view makes updatePlayerControls treat the title as unset
            // and take the new title from the service.
            trackTitleView = null;

            // When not bound, the play intent is also used to bind, and the connection callback
            // refreshes the controls; when already bound, the controls are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, so callers pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * names an item, that the item is not a live stream and, for ringtones, that the device has a
     * phone radio. Each failure shows a long toast. On success, SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (mounted) {
            AudioItem audioItem = null;

            if (playlist != null) {
                // An invalid index leaves audioItem null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.kind.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        String folder = playlist.folder;

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_FOLDER", folder);
                        serviceIntent.putExtra("com.example.musicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A negative index, such as -1, is ignored.
     */
    @Override
    public void onRowClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses its action as the group id and the
     * track index as the item id, which onContextItemSelected relies on. An invalid index or a
     * missing playlist adds nothing. A null item keeps the sound and share entries but loses the
     * track-info entry and gets a generic header.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO_ITEMS, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasCellRadio()) {
                menu.add(MENU_SET_RINGTONE_ITEMS, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(MENU_SET_NOTIFICATION_SOUND_ITEMS, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(MENU_SET_ALARM_SOUND_ITEMS, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(MENU_SHARE_ITEMS, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each value must be
     * distinct.
     */
    final static private int MENU_TRACK_INFO_ITEMS = 6;
    final static private int MENU_SET_RINGTONE_ITEMS = 1;
    final static private int MENU_SET_NOTIFICATION_SOUND_ITEMS = 2;
    final static private int MENU_SET_ALARM_SOUND_ITEMS = 3;
    final static private int MENU_SHARE_ITEMS = 4;
    /**
     * The download and playback group ids are handled in onContextItemSelected with the same
     * convention: the track index is the item id.
     */
    final static private int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    final static private int MENU_ITEM_DOWNLOAD = 12;
    final static private int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    final static private int MENU_ITEM_PLAY = 14;
    final static private int MENU_ITEM_RESUME = 15;
    final static private int MENU_ITEM_PAUSE = 16;
    final static private int MENU_ITEM_STOP = 17;
    final static private int MENU_ITEM_RESTART = 18;
    final static private int MENU_ITEM_DELETE_DOWNLOAD = 19;

    /**
     * Track menu entries carry the track index as the item id and the action as the group id, as
     * set up in onCreateRowContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 means the entry carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
        case MENU_TRACK_INFO_ITEMS: {

            if (playlist != null) {
                audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    // The item is remembered before the progress dialog is shown because
                    // onPrepareDialog reads gettingTrackInfo to start the lookup.
                    gettingTrackInfo = audioItem;
                    showDialog(Dialogs.TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            break;
        }

        case MENU_SET_RINGTONE_ITEMS:
            if (canSetRingtone) {
                // The write-settings permission is secured first. If it is missing, the user is
                // sent to the settings screen, and onActivityResult resumes with the
                // storage-permission step.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                }
            }
            break;

        case MENU_SET_NOTIFICATION_SOUND_ITEMS:
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                }
            }
            break;

        case MENU_SET_ALARM_SOUND_ITEMS:
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, itemId);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                }
            }
            break;

        case MENU_SHARE_ITEMS: {
            Intent shareIntent = null;
            String errorMessage = "";

            if (canShare) {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        String nowPlaying = getListeningToText(audioItem);

                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppInfo.getName(this, appLabelId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        errorMessage = getString(R.string.error_could_not_get_selected_item);
                    }
                } else {
                    errorMessage = getString(R.string.error_no_playlist);
                }

                if (errorMessage.length() > 0) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }

                // Only a started share returns here; errors fall through to the true returned at
                // the end.
                if (shareIntent != null) {
                    startActivity(shareIntent);

                    return true;
                }
            }
            break;
        }

        case MENU_ITEM_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);

                if (track != null && track.isRemote() && !track.kind.isLive()) {
                    String fromUri = track.url;

                    // A fresh request code per call keeps each PendingIntent separate. With the
                    // same code and an intent differing only in extras, the system would hand back
                    // the existing PendingIntent with its old extras.
                    int requestCode = IdGenerator.next();
                    Playlist pl = this.playlist;
                    String title = track.title;
                    // The play intent is prepared now and handed to the cache service as the
                    // autoplay intent. It carries the track index, the playlist id, the manager's
                    // action prefix, the title when present, and a PendingIntent that reloads the
                    // saved playlist.
                    Intent intentOut = new Intent("com.example.musicplayer.audio.action.PLAY", null, this,
                            AudioService.class);
                    intentOut.putExtra("com.example.musicplayer.extra.TRACK_INDEX", itemId);
                    intentOut.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);

                    if (pl != null) {
                        intentOut.putExtra("com.example.musicplayer.extra.PLAYLIST_ID", pl.id);
                    }

                    intentOut.putExtra("com.example.musicplayer.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio546754_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        intentOut.putExtra("com.example.musicplayer.extra.TITLE", title);
                    }

                    Intent playlistLoadIntent = Audio546754_PlaylistManager.createLoadIntent(this,
                            "Audio546754_playlist.json");
                    intentOut.putExtra("com.example.musicplayer.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intentOut, 0);

                    // With a bound cache service, the download is requested directly; otherwise
                    // the cache service is started with a DOWNLOAD intent carrying the same URI
                    // and autoplay intent.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(fromUri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        String message = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        }

        case MENU_ITEM_DOWNLOAD: {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);

                // Only remote tracks that are not live streams can be downloaded; other rows do
                // nothing but still report the entry as handled.
                if (track != null && track.isRemote() && !track.kind.isLive()) {
                    String fromUri = track.url;

                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(fromUri);
                    } else {
                        Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                        intent.putExtra("com.example.player.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            return true;
        }

        case MENU_ITEM_CANCEL_DOWNLOAD: {
            // Cancelling needs the bound cache service; without it, the entry does nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(itemId);

                if (track != null) {
                    audioCacheService.cancelDownload(track.url);
                }
            }
            return true;
        }

        case MENU_ITEM_PLAY:
        case MENU_ITEM_RESUME:
            playTrack(itemId);

            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case MENU_ITEM_PAUSE: {
            if (audioService != null && playlist != null) {
                // Pause and stop only apply when the service is playing this playlist and the
                // chosen track is playable.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            return true;
        }

        case MENU_ITEM_STOP: {
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            return true;
        }

        // Restart rewinds the service and clears the stored progress when this playlist is
        // playing. For another playlist, only the stored progress is reset, which needs the cache
        // service. The list is redrawn only if something changed.
        case MENU_ITEM_RESTART: {
            if (audioService != null && playlist != null) {
                boolean update = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        String fromUri = playlist.urlAt(itemId);

                        audioCacheService.setItemProgress(fromUri, 0);
                    }

                    update = true;
                } else {
                    if (audioCacheService != null) {
                        String fromUri = playlist.urlAt(itemId);

                        audioCacheService.setItemProgress(fromUri, 0);

                        update = true;
                    }
                }

                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }

        case MENU_ITEM_DELETE_DOWNLOAD: {
            if (playlist != null) {
                audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    String fromUri = audioItem.url;

                    // The bound service deletes the download directly; otherwise a DELETE intent
                    // starts the cache service to do it.
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(fromUri);
                    } else {
                        Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);

                        startService(intent);
                    }
                }
            }
            return true;
        }

        default:
            return super.onContextItemSelected(item);
        }

        // Cases that break instead of returning, such as the permission entries, failed shares and
        // track info, report the selection as handled.
        return true;
    }

    /**
     * Scroll offset of the info dialog's description, saved in onSaveInstanceState and applied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo queues the info dialog until the user closes it.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while a track-info lookup is pending. It is parcelled into the saved state so the
     * pending item survives recreation, and it is cleared by showTrackInfo, a cancel or onDestroy.
     */
    AudioItem gettingTrackInfo;
    /**
     * Inflated in onCreateDialog for the info dialog; null until then.
     */
    private View trackInfoView;

    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    PendingTask infoTask;

    /**
     * URL of the last live stream whose lookup gave no result; it is volatile so a write from a
     * callback thread is seen by isNewUrl.
     */
    volatile String lastBadUrl;

    /**
     * Set when cacheConnection connects; the disconnect callback leaves it in place.
     */
    private AudioCacheService audioCacheService;

    /**
     * Returns false without a cache service, or with a null or empty file name; otherwise it
     * checks for the file at the path the cache service reports. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedOnDisk(String fileName) {
        boolean exists = false;

        if (audioCacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                String filePath = audioCacheService.getCacheFilePath(fileName);
                File file = new File(filePath);

                exists = file.exists();
            }
        }

        return exists;
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadUrl. A null URL counts as not
     * new, so its lookup is skipped and the title-only dialog is shown.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;

        if (url != null) {
            isNew = !url.equals(lastBadUrl);
        }

        return isNew;
    }

    /**
     * Registers an empty playlist skeleton (fixed key, AUTOMATIC type, saved modes, this class
     * name as id) as the manager's current playlist. It then starts the EXPAND action with the
     * four resource arrays that describe the tracks. The manager is asked to save after expanding,
     * and the refresh animation runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.example.audioapp.Audio546754.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio546754_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);

        builder.key = "Audio546754/playlist_988966_861315_546754";

        builder.type = PlaylistType.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.playlistId = getClass().getName();

        // The skeleton is registered before the service is started, and the PLAYLIST_EXPANDED
        // handler later reads the manager's current playlist back.
        Audio546754_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546754_track_files);
        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546754_track_titles);
        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546754_track_descriptions);
        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546754_track_types);

        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio546754_playlist.json");
        serviceIntent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this activity as
     * all three listeners, then scrolls to the row stored by savePlaybackState. With a service
     * present, it also resolves a pending autoplay once. It plays only while the service is
     * preparing, or is paused on a different playlist; otherwise the request is dropped. Example:
     * autoPlayTrack 2 with the service stopped plays nothing and resets autoPlayTrack to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio546754));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();

            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // listIndex defaults to 0, the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in a named preferences file rather than in this activity's private preferences,
     * so any code using the same file name sees the same shuffle and repeat choice.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.example.audioapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws for a stored name that is
     * not a RepeatMode constant. The fallbacks to the playlist, the service and OFF apply only
     * when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());

            repeatMode = RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = null;

        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            playlistMode = ShuffleMode.valueOf(mode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Whether the track resources call for the playlist manager. It is decided in onCreate or
     * restored from saved state, and consulted in onRestart and onStop.
     */
    private boolean playlistIsExpandable;

    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation once the refresh item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has no refresh action,
     * either yet or at all.
     */
    private MenuItem refreshMenuItem;

    /**
     * Sets up the controls, the list and the restored state, then obtains a playlist. When the
     * manager is idle, an expandable playlist is loaded through the manager and arrives later by
     * broadcast, while any other playlist is built directly from resource arrays and shown at
     * once. When the manager is already busy, only the refresh state is restored, and its
     * broadcast supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // This local starts false and becomes true when the saved state says the info dialog was
        // showing or a lookup was pending; it only affects the maximum age used for loading.
        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Audio546754_activity_title);

        // The controls stub is inflated with the music_controls layout; the stub is hidden if
        // inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // recyclerView is set here without a null check, and later code such as playTrack and the
        // receivers calls getAdapter on it, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.resolveId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showingTrackInfo;

            // lastBadUrl is restored so a stream that failed before recreation is not queried
            // again.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An AutoPlayTrack extra of -1, or no extra at all, means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        if (!Audio546754_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio546754_track_types, R.array.Audio546754_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which allows one day of age for the saved
                // playlist.
                long maxAgeMillis = 24 * 60 * 60 * 1000;

                if (this.showingTrackInfo || showingTrackInfo) {
                    // With the info dialog showing or a lookup pending, 0 is passed as the maximum
                    // age instead.
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists need no manager: the builder reads titles, files,
                // descriptions and types from resource arrays and applies the saved modes.
                PlaylistBuilder builder = new PlaylistBuilder(this);

                builder.key = "Audio546754/playlist_988966_861315_546754";

                builder = builder.withResources(this, R.array.Audio546754_track_files, R.array.Audio546754_track_titles, R.array.Audio546754_track_descriptions, R.array.Audio546754_track_types);

                builder.type = PlaylistType.AUTOMATIC;

                ShuffleMode shuffleMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();

                builder.shuffleMode = shuffleMode;
                builder.repeatMode = repeatMode;

                builder.playlistId = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation, the flags restored
            // from the bundle stand.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio546754_track_types, R.array.Audio546754_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // The spinner is shown again when the running job is an expansion; if the menu is not
            // ready yet, the request is deferred.
            if (Audio546754_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's default colors until a swatch arrives.
        applyThemeColors(-1); // default colors

    }

    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Only the write-settings round trip is handled here; other request codes go straight to the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                // Both pending values must still be set; a cleared pair means the request was
                // abandoned in the meantime.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when needRefreshAction is set. A deferred refresh animation is started now that its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout as onCreate once the base class signals a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles options-menu items; anything not handled falls back to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        switch (id) {
        case R.id.share: {
            String nowPlaying = "";

            // Share text prefers what the service has: its title, unless that is the no-track
            // text, then the current item's URL after a space. Without a service track, the
            // activity playlist's current item is used; with nothing at all, the app name is used.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTitle();

                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null) {
                    if (currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.url;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getListeningToText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
        }
            break;

        case R.id.refresh:
            // The scroll position is saved before the expansion replaces the list, so refreshList
            // can restore it afterwards.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            // The shuffle change is applied, but the item is still reported as unhandled, so the
            // base class also sees it.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat items act only with a playlist; otherwise they are passed on to the base
            // class.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.goto_current_track:
            // This item always reports that there is no current track.
            String errorMessage = getString(R.string.no_current_track);

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are stored on every pause, so they are available
        // whenever the list is refreshed again.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Marks a configuration change so it can be told apart from a normal stop; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs each time they are shown. The info dialog shows the title, or
        // a no-title text. Each optional section, with its heading and divider line, is shown only
        // when that section has text.
        super.onPrepareDialog(id, dialog);

        String title = "";

        switch (id) {

        case Dialogs.TRACK_INFO_DIALOG: {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        trackInfoText.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
            break;

        // The progress dialog drives the lookup. Live streams go to HttpTrackInfoTask unless the
        // URL equals lastBadUrl. Assets are opened by file descriptor, and everything else goes
        // to StreamInfoLoader. Every path ends in showTrackInfo, which removes this dialog.
        case Dialogs.TRACK_INFO_PROGRESS_DIALOG:
            AudioItem track = gettingTrackInfo;

            if (track != null) {
                // audioItem is final so the callbacks below can still use it after this method has
                // returned.
                final AudioItem audioItem = gettingTrackInfo;

                boolean isLiveStream = audioItem.kind.isLive();

                if (isLiveStream) {
                    // A stream that already failed, or has no URL, gets the title-only dialog
                    // without another request.
                    if (!isNewUrl(audioItem.url)) {
                        showTrackInfo(audioItem, ItemResult.empty());
                    } else {
                        gettingTrackInfo = audioItem;

                        HttpTrackInfoTask.DownloadCallback callback = new HttpTrackInfoTask.DownloadCallback() {
                            @Override
                            public void onResult(ItemResult itemResult) {
                                // Remember the failed stream so it is not queried again.
                                if (itemResult == null || itemResult == ItemResult.empty()) {
                                    lastBadUrl = audioItem.url;
                                }
                                showTrackInfo(audioItem, itemResult);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // The empty result that follows is recorded in onResult.
                            }
                        };

                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);

                        infoTask = task;

                        task.execute(audioItem.url);
                    }
                } else {
                    gettingTrackInfo = audioItem;

                    // The loaded TrackInfo is not used; for non-live tracks the dialog always
                    // shows the empty result, which means title and description only.
                    LoadCallback resultHandler = new LoadCallback() {
                        @Override
                        public void onLoaded(TrackInfo info) {
                            showTrackInfo(audioItem, ItemResult.empty());
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(resultHandler);

                        infoTask = task;

                        try {
                            String fileName = audioItem.url;
                            // Asset names are relative to the playlist folder when one is set:
                            // file a.mp3 in folder music opens music/a.mp3.
                            String folder = playlist.folder;

                            if ((folder != null) && (!"".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Dialogs.TRACK_INFO_PROGRESS_DIALOG);
                                        showTrackInfo(audioItem, ItemResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoLoader task = new StreamInfoLoader(resultHandler);

                        infoTask = task;
                        task.execute(audioItem.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Dialogs.TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
            break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes, so the menu mirrors
     * the preferences rather than the playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // disable/enable items as necessary
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound type, so a grant sets that sound for
     * pendingTrackIndex. A denial sets nothing. The pending values are cleared after every result,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case REQUEST_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case REQUEST_SET_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For managed playlists, the saved manager status decides the next step when the activity
     * comes back. EXPANDED starts a fresh expansion, SAVED reloads the saved copy with the one-day
     * age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio546754_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load saved playlist
                long maxAgeMillis = 24 * 60 * 60 * 1000;

                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Saves the track-info and refresh state that onCreate reads back. A pending lookup item is
     * stored only when present. The dialog's scroll offset is read from its view when the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both its OK button and its cancel clear showingTrackInfo. The progress
     * dialog is indeterminate, and cancelling it stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case Dialogs.TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

            alert.setCancelable(true).setView(trackInfoView);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            });

            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = alert.create();
            break;

        case Dialogs.TRACK_INFO_PROGRESS_DIALOG: {
            ProgressDialog progress = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);

            progress.setMessage(message);
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The cancel listener only cleans up when a lookup task is recorded.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(Dialogs.TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            dialog = progress;
        }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The playlist is registered as the manager's current playlist before SAVE is started; the
     * PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.audioapp.Audio546754.PlaylistManager.action.SAVE", null, this,
                Audio546754_PlaylistManager.class);

        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio546754_playlist.json");

        Audio546754_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Created in onCreate; savePlaybackState and refreshList use it to read and restore the scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Starts blinking the current-time label, which is done while playback is paused.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the label visible. It does nothing until the label has been looked
     * up, just as the blinker only acts on a known label.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist's fields.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Starts the refresh progress on the refresh menu item.
     */
    private void startRefreshAnimation() {
        boolean deferIt = true;

        if (refreshMenuItem != null) {
            // The item's action view is replaced by the refresh_progress layout for as long as the
            // refresh runs.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferIt = false;
        }

        // defer animation until menu inflated
        startProgressWhenReady = deferIt;
    }

    /**
     * Rewinds the seek bar to 0 and shows 0:00, looking up the seek bar first if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Stops the refresh progress on the refresh menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // in case prepareOptionsMenu is called after this
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Views looked up lazily and cached; onStop drops trackTitleView and seekBar so they are
     * looked up again after the next start.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Brings the controls in line with the service. When the service is absent or plays another
     * playlist, everything is reset to an idle no-track display and the list is redrawn. Otherwise
     * the seek bar is enabled, sized to the track duration and set to the current position. The
     * times and title are filled in, and while playing the once-a-second progress loop is started.
     * A new seek listener is attached on each call.
     */
    private void updatePlayerControls() {

        // The seek bar is looked up again on every call instead of relying on the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                // refresh the list to remove/hide progress indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // only set track title if empty or no track
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);

                        String currentTime = TimeFormatter.format(seekPos);

                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    String totalTime = null;

                    int dur = audioService.getDuration();

                    // A duration of -1 means unknown and is shown as 0:00.
                    if (dur != -1) {
                        totalTime = TimeFormatter.format(dur);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only when this playlist is playing; the time
                        // label follows the thumb either way.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String currentTime = TimeFormatter.format(progress);

                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            }
        }
    }

    /**
     * The pause button is shown only when the player is playing this playlist; otherwise the play
     * button is shown. The button views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service when one exists. Previous
     * and next go to the service while it plays this playlist; otherwise they only move the
     * activity playlist's selection and redraw the list. The shuffle button toggles, and the
     * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The track index is the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Shows the current status text again as the track title. */
    void setTitle() {
        setTrackTitle(statusText);
    }

    /** Stops the one-second progress loop; startProgressUpdate starts it again. */
    void stopProgressUpdate() {
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
    }

    /**
     * The first tick comes one second later, and only when the service is playing this playlist.
     */
    void startProgressUpdate() {
        if (seekBar != null && isPlayingThisPlaylist()) {
            seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Lower-cases the prefix and appends _event.
     */
    private static String getEventName() {
        String prefix = "Audio".toLowerCase();
        String eventName = prefix + "_event";

        return eventName;
    }

    /**
     * A dark color of -1 means none; otherwise it becomes the toolbar color and the controls'
     * background. The vibrant color is then applied to the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
    }

    /**
     * The active color is vibrantColor, or with -1 the contrast color of the toolbar theme. The
     * inactive color blends the toolbar theme with the active color. Shuffle and repeat are tinted
     * by their modes.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int themeToolbar = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);

            if (themeToolbar != 0) {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, themeToolbar));
            }
        } else {
            activeColor = vibrantColor;
        }

        // Without a toolbar theme, the inactive color equals the active one.
        inactiveColor = activeColor;

        int attrToolbar = R.attr.toolbar_theme;
        int themeToolbar = ThemeUtils.themeAttr(this, attrToolbar);

        if (themeToolbar != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, themeToolbar), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // The shuffle and repeat tints read the stored modes: shuffle is active only for
            // SHUFFLE, and repeat is active for every mode except OFF.
            shuffleIcon.setColorFilter(getShuffleMode() == ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(getRepeatMode() == RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title string.
        return getString(R.string.Audio546754_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A non-null receiver field means the receiver is registered with localBroadcastManager.
     * onStart registers each one once, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Local broadcasts stay inside this app's process; the manager is obtained in onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by playerConnection and cleared only in onDestroy; most methods check it for null before
     * use.
     */
    private AudioService audioService;

    /**
     * Holds the dark swatch color once onToolbarSwatchReady receives one.
     */
    private int toolbarColor;

    /**
     * Binds to the player service unless a bind is already made or requested, and binds to the
     * cache service on every start. It then registers the four local receivers and refreshes the
     * controls, which show the idle state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.example.musicplayer.audio.action.START", null, this,
                    AudioService.class);
            // The START intent is only used to bind here; it is not passed to startService.
            serviceIntent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matched by the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicplayer.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioapp.Audio546754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioapp.Audio546754.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart. It saves a managed playlist unless the manager is already saving or
     * expanding, cancels the cache sync, stops the blink, unbinds both services and unregisters
     * the receivers. Finally it drops the cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio546754_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        resetTimeBlink();

        // bindRequested covers a bind whose connection has not arrived yet, so the unbind still
        // happens in that case.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Supplies the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
