/*
 * Shows one audio playlist as a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds both services and registers local receivers for player,
 * ringtone, playlist-manager and cache broadcasts, and onStop undoes each of these, so the
 * callbacks only arrive between the two. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio546753_PlaylistManager, whose broadcasts swap in
 * the new list and reconcile it with the one the service is playing. The playlist field is shared
 * with the adapter, the service and CacheSyncTask, and after a connection it may be the very
 * instance the service holds. Row context menus lead to ringtone setting, behind a write-settings
 * then storage permission chain, as well as sharing, track info dialogs and cache actions; shuffle
 * and repeat choices are kept in shared preferences.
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
import android.graphics.Color;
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
 * Audio activity.
 */

public class Audio546753 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.RowClickListener, TrackListAdapter.RowContextMenuListener {
    /**
     * Passed to AppInfo.getName to build the fallback share text when no track text is available;
     * onCreate resolves it once while it is still -1.
     */
    int appLabelId = -1;
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady reports a colour other than -1, and then painted as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * and restored with instance state, and comparisons against the no_track string decide whether
     * a new title may replace the current one.
     */
    private String statusText;

    //region Ringtone Menu Items

    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, and each menu item's id carries the
     * track index. onCreateRowContextMenu adds only the track info, ringtone, notification, alarm
     * and share groups; the other groups are handled if such items arrive.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALTERNATE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_QUEUE_FOR_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * These codes serve as the permission request code and as the value of pendingPermissionType;
     * onRequestPermissionsResult and checkStoragePermissionThenSet map each back to a
     * RingtoneManager type, so 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * this value, which differs from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The pending type and index survive the asynchronous permission and settings round trips;
     * every outcome, whether granted, refused, cancelled or completed, resets both to -1.
     */
    private int pendingPermissionType = -1; // REQUEST_RINGTONE_PERMISSION, etc
    private int pendingTrackIndex = -1;

    /**
     * Ids for the activity-managed dialogs: showDialog builds each once in onCreateDialog and
     * fills or starts work for it in onPrepareDialog every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    //endregion

    //region Private Fields

    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared in onStop and on disconnect.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the single CacheSyncTask; startCacheSync cancels the previous one before replacing it,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask backgroundTask;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track info texts and scroll offset are kept in fields and saved in the Bundle so the
     * info dialog can be rebuilt with the same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched. It is saved as a parcelable, so a
     * recreated activity sees it and the dialog can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo clears it once a result is in.
     */
    PendingTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata lookup came back empty; isNewUrl compares against
     * it so the same URL is not queried again. volatile makes a write from any thread visible to
     * later reads.
     */
    volatile String lastBadUrl;
    /**
     * True when the track list comes from the playlist manager instead of being built directly; it
     * decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private boolean pendingPlayFirst;
    private boolean isInstanceRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu is not built yet or the action was removed;
     * startRefreshAnimation needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner then. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses the restored value to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. After the service connects it may be replaced by the service's
     * own instance, so both then share the current index and state.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick repeated messages replace the text instead of queueing behind
     * each other.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF; masking with 0xDFFFFFFF clears part of the alpha byte, giving
     * 0xDFFFFFFF, which is alpha 223 of 255. applyThemeColors replaces both colours.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks that bindService was called, so onStart does not bind twice and onStop
     * still unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All four menu flags start true and nothing shown here changes them; each is checked when a
     * menu is built and again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by each blinker tick; its value is the visibility the next tick will apply.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from loader callbacks touch the dialogs and Toasts there.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1; // >= 0 if we need to start track when bound

    //endregion

    private String getListeningToText(AudioItem item) {
        // The text is built from title, artist, album and year: with title "Song", artist "Band"
        // and year "1999" but no album it becomes "Song (Band, 1999)", and with only an album it
        // becomes "Song (Album)". Whatever is built, even an empty string, is formatted into
        // R.string.listening_to.
        String result = "";

        // A non-empty title is required for the parenthesised form; otherwise only the URL is
        // used.
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // Parentheses are added only when at least one of artist, album or year is present,
            // and commas go only between the parts that are present.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist) {
                    title += artist;

                    if (hasAlbum) {
                        title += ", " + album;
                    }

                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                }

                title += ")";
            }

            result = title;

            // The URI is appended after a space, and only when hasUrl() holds.
            if (item.hasUrl()) {
                result += (result.length() > 0) ? (" " + item.url) : item.url;
            }
        } else if ((item != null) && (item.url != null) && (item.url.length() > 0)) {
            result = item.url;
        }

        return getString(R.string.listening_to, result);
    }

    private void checkStoragePermissionThenSet(int type, final int index) {
        // The type and index are stored before any prompt, because the dialog buttons and
        // onRequestPermissionsResult run later and read these fields instead of the arguments.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Three paths follow: a rationale dialog, a direct system request, or, when the permission
        // is already held, the action at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, the same value as
                                // type, so onRequestPermissionsResult can tell the three sound
                                // kinds apart.
                                ActivityCompat.requestPermissions(Audio546753.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // A negative answer, or any other button, drops the pending request
                            // without asking the system.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or a touch outside it also drops the pending
                // request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);

                return;
            } else {
                // When no rationale is due the system prompt is shown directly; its answer reaches
                // onRequestPermissionsResult, which also resets the pending fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                return;
            }
        }

        // The permission is already granted, so the stored request type is turned into a
        // RingtoneManager type and applied to the track at once.
        switch (type) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist. The answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver;
        // onCreate passes one day or 0 as the maximum age, and onRestart passes one day.
        Intent intent = new Intent("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.LOAD", null,
                this, Audio546753_PlaylistManager.class);

        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", "Audio546753_playlist.json");
        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final ItemResult result) {
        // The task and pending item are cleared first so a state save from now on will not restart
        // the fetch. The dialog work is posted to the handler because the loader callbacks that
        // call this method need not run on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ItemResult.empty() is compared by identity, so only that exact instance or
                    // null counts as no metadata.
                    if ((result != null) && (result != ItemResult.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // The server's name follows the title after a blank line, for example
                        // "Title\n\nName".
                        trackInfoTitle = (result.getServerName().length() > 0) ?
                                (item.title + newLine + newLine + result.getServerName()) : item.title;

                        StringBuilder builder = new StringBuilder();

                        // A non-zero online value selects the online text; the listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        builder.append((result.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = builder.toString();
                    } else {
                        // Without metadata the server section text is empty, so onPrepareDialog
                        // hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those rows; only title, server details and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new dialog starts at the top; a restored
                    // offset applies only to a dialog rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local playlist is updated first. SHUFFLE reorders it, while SEQUENTIAL only stores
        // the mode without reordering.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist audioPlaylist = (service != null) ? service.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it does not hold the same tracks as the
                // local list, or when there is no local list.
                if ((playlist == null) || !audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored under PLAYLIST_MODE with a synchronous commit, and getShuffleMode
        // reads it back there, so the preference is what the indicators and menus show.
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = (preferences != null) ? preferences.edit() : null;

        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Only the SEQUENTIAL branch resets the icon; SHUFFLE keeps the current drawable and
        // changes only its tint, from inactiveColor to activeColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int foregroundColor = android.graphics.Color.WHITE;

            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    foregroundColor = inactiveColor;
                    break;

                case SHUFFLE:
                    foregroundColor = activeColor;
                    break;
            }

            indicator.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the new mode first, then the local playlist; both can hold a list, and
        // either may be missing. The mode is then stored under REPEAT_MODE.
        AudioService service = audioService;

        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = (preferences != null) ? preferences.edit() : null;

        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon. Only OFF
        // is tinted with inactiveColor, and the final SRC_IN filter sets the tint in every branch.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int foregroundColor = android.graphics.Color.WHITE;

            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    foregroundColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    foregroundColor = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    foregroundColor = activeColor;
                    break;
            }

            indicator.setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // by back or an outside touch goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The player only counts as playing here when it plays this activity's playlist, so while
        // another list plays the play button is shown and pause is hidden; exactly one of the two
        // is visible.
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        // Buttons are looked up lazily and cached, so this also works when called before onCreate
        // has wired them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new, so live items without a URL go straight to an empty result;
        // while lastBadUrl is null any non-null URL counts as new.
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Checks that the file a cache entry points to still exists.
     */
    boolean isCachedFile(String path) {
        // False whenever the cache service is not connected yet or the path is empty, so
        // CacheSyncTask then treats cached entries as not kept.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    private void requestWriteSettingsThenSet(final int type, final int index) {
        // The pending type and index are stored because the continuation happens in
        // onActivityResult, after the user returns from the system write-settings screen.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI opens the write-settings page of this app.
                        intent.setData(Uri.parse("package:com.miritix.mercymutsvene"));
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

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the shared Toast gets the new text and is
        // shown again.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int themeColor) {
        // A theme colour of -1 means derive it from the toolbar theme's contrast colour. When
        // there is no toolbar theme attribute, activeColor keeps its previous value, the
        // translucent white at first.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.themeFor(this, toolbarTheme));
                themeColor = activeColor;
            }
        } else {
            activeColor = themeColor;
        }

        // inactiveColor starts equal to activeColor and becomes a blend of the toolbar theme
        // colour and activeColor when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);

        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);

        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);

        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);

        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // Shuffle is drawn active only in SHUFFLE mode and repeat in any mode except OFF,
            // matching updateShuffleIndicator and updateRepeatIndicator.
            shuffleIndicator.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    private void setRingtone(int index, int type) {
        // The checks run in order, namely mounted external storage, a playlist, a valid index, a
        // non-live item and phone ability for ringtones, and each failure shows its own Toast.
        // Only when all pass does SetRingtoneService receive the item, folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (item != null) {
                    if (item.kind.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = isPhoneCapable();

                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // set on devices without telephony too.
                        if (!isPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.example.musicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // The time views are looked up lazily and cached; onStop does not clear these, so they
        // stay bound to the same layout.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The local current index is set before anything else, so prev, next and share use it even
        // when no service is bound. The item comes from the adapter, which requires recyclerView
        // to be set up in onCreate.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            AudioService service = audioService;

            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoStart(false);

                // The service receives the playlist and then a play intent carrying the index;
                // clearing trackTitleView makes refreshPlaybackUi write the service's title into
                // the view.
                Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());

                intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                // When not bound yet, binding with the same intent lets onServiceConnected refresh
                // the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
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

    private void attachPlaylistToService(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the service on the track it
        // plays. If the service's list is neither equal to the old local list nor the same
        // playlist, the method returns and the service keeps its own list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only if it still points at the service's
                    // current item. Otherwise the new list is searched by item and then by URL;
                    // with no current item the index is -1.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();

                        if (currentServiceItem != null) {
                            index = newPlaylist.indexOf(currentServiceItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentServiceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when the lists compared equal, so the adapter
                // can show the right row state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs after bindService succeeds. serviceRef is read through get(), and the code below
        // allows audioService to come out null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // When this playlist is paused in the service, the current time resumes blinking as it
            // would after a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service takes this playlist without starting playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track index from the launching intent wins over pendingPlayFirst; both are
                    // cleared once used so a reconnection does not replay.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlayFirst = false;
                    } else if (pendingPlayFirst) {
                        playTrack(0);
                        pendingPlayFirst = false;
                    }
                }
            }

            // Indicators are refreshed from the stored preferences, which may have changed while
            // unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After connecting, the service switches to the shared cache file and merges this
            // activity's own cache file into it, then the track list is synchronised with the
            // merged entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio546753_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheController is dropped on disconnect; audioCacheService keeps its reference.
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Runs CacheSyncTask once the cache service is connected and a playlist is there.
     */
    private void startCacheSync() {
        // Runs only when both the cache service and a playlist exist, so calls made before either
        // is ready do nothing; the connection callback and the receivers call it again later. The
        // previous task is cancelled with interruption so only the newest run reports.
        if ((audioCacheService != null) && (playlist != null)) {
            if (backgroundTask != null) {
                backgroundTask.cancel(true);
            }
            backgroundTask = new CacheSyncTask();
            backgroundTask.activity = this;
            backgroundTask.execute();
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible. It runs while
     * paused; stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible, then flips it: starting from false, the first tick
            // hides the time, the second shows it. Ticks do nothing until currentTimeView has been
            // looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //region Audio Cache Service Receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED: the saved cache map is in, so the list is synced with it.
            startCacheSync();
        }
    }

    //endregion

    //region Cache Sync Task

    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The activity whose playlist and services are read; startCacheSync sets it before
         * execute. doInBackground brings each playlist item's cache entry in line with the
         * preferences and the player, and returns whether anything changed.
         */
        Audio546753 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The preferences are read once per run, so a change during the run takes effect
                // on the next sync.
                boolean keepCache = CachePrefs.isCachingEnabled();
                boolean queueDownloads = CachePrefs.isDownloadingEnabled();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // which the matches test below compares against.
                    AudioItem currentItem = playingThisList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // Cancellation is checked before every item, so a cancelled run stops early
                    // and onPostExecute is not called for it.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.url;
                        boolean itemIsCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A cached entry keeps its flag only while caching is enabled and its
                            // file still exists; otherwise the flag is cleared and the list must
                            // be redrawn.
                            if (cacheItem.cached) {
                                boolean shouldCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                if (!shouldCache) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean shouldCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                if (shouldCache) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are queued again when downloading is enabled, but
                            // only for remote items that are not live streams.
                            if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.kind.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!playingThisList || !itemIsCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other player state leaves the entry as
                        // it is.
                        if (playingThisList && itemIsCurrentItem) {
                            CacheItem.CacheState newState = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            if (newState != null) {
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag checks run; queueing and
                    // playback states are left untouched.
                    int count = activity.playlist.size();

                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean shouldCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                    if (!shouldCache) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldCache = keepCache && activity.isCachedFile(cacheItem.filename);

                                    if (shouldCache) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //endregion

    //region Audio Service Receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another list's events never touch these controls.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.example.musicplayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.example.musicplayer.extra.STATE");

                // The STATE extra must be a PlayerState constant name; Enum.valueOf throws for
                // null or unknown names.
                switch (AudioService.PlayerState.valueOf(stateExtra)) {
                    // Preparing already shows the pause button and resets progress and time to
                    // zero before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and starts blinking the current time; Playing,
                    // Preparing and Stopped stop the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // The list is redrawn after every state change so the rows can show the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.musicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update is dropped while seekBar is null, for example after onStop
                // before refreshPlaybackUi runs again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.musicplayer.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textExtra = intent.getStringExtra("com.example.musicplayer.extra.NOW_PLAYING_TEXT");

                // Empty text is shown as no_track. Non-empty text is blanked when the player is
                // stopped and the title is not already no_track, so a stopped player shows an
                // empty title.
                if ((textExtra == null) || (textExtra.length() == 0)) {
                    textExtra = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        textExtra = "";
                    }
                }

                setTrackTitle(textExtra);
            } else if ("com.example.musicplayer.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.musicplayer.broadcast.ERROR".equals(action)) {
                String messageExtra = intent.getStringExtra("com.example.musicplayer.extra.ERROR_MESSAGE");

                // A message-less error leaves the title unchanged.
                if (messageExtra != null) {
                    setTrackTitle(messageExtra);
                }
            }
        }
    }

    //endregion

    //region Set Ringtone Receiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.musicplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.example.musicplayer.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    //endregion

    //region Playlist Manager Receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playlist manager results arrive here; LOADED and EXPANDED replace the playlist,
            // NOT_LOADED falls back to expanding from resources, and ERROR stops the spinner for
            // failed expansions.
            String action = intent.getAction();

            if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or the same one, and false when no service is bound.
                boolean serviceOnThisList = true;

                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceOnThisList = false;
                }

                // The stored modes are read before the swap and applied to the loaded list, so it
                // follows the user's settings instead of those saved with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546753_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Synchronising after the assignment lets the cache task walk the new list.
                    startCacheSync();
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back; the expanded branch skips this because the
                    // expand request asks the manager to save after expanding.
                    savePlaylist();

                    if (serviceOnThisList) {
                        // audioService cannot be null here, because serviceOnThisList is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed and blinking resumes when this list is paused in
                    // the service, as after a service connection.
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays; the
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Mirrors the loaded branch but without saving, refreshing the controls or
                // restarting the blinker.
                boolean serviceOnThisList = true;

                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceOnThisList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546753_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    startCacheSync();
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.miritix.mercymutsvene.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Click Handlers

    @Override
    public void onRowClick(int index) {
        // Negative indexes, such as -1, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        // The menu is built only for valid indexes. Track info needs a non-null item, and the
        // ringtone entry also needs telephony; the item id of each entry is the track index.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    //region Abstract and Overridden Methods

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title comes from string resources, so it follows the device language.
        return getString(R.string.Audio546753_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Reachability is decided by the shared static checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from write settings the chain continues to the storage check only if writing
        // is now allowed and both pending values are set; otherwise the pending request is
        // dropped. super is always called afterwards.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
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
        // A null view is ignored; each branch is chosen by the view id.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the local playlist to the service and plays its current index, or 0 when
        // there is no playlist, always with the STREAM player type.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list it moves the track itself; otherwise only the local
            // pointer moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE and shows a Toast naming the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Taps cycle through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a Toast each
            // time.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, as set when the menu was built; -1 and unknown groups go
        // to super.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // The enabled flags are checked again here. Write settings come first, then
                // storage permission, and each step may pause for a system screen before
                // setRingtone runs.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }

                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                }

                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_ALARM_PERMISSION, index);
                    }
                }

                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    // The share text comes from getListeningToText, or the app name when that text
                    // is empty, and goes to a text/plain chooser.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String message = getListeningToText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getName(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // showDialog triggers onPrepareDialog for the progress dialog, which reads
            // pendingTrackInfoItem and starts the fetch.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ALTERNATE:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_QUEUE_FOR_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only remote, non-live items are queued. Without a bound cache service the
                    // request goes to the service by intent, with autoplay off.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.kind.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;

            // Downloads a remote, non-live item and plays it when done. The play request is
            // wrapped in a PendingIntent with the index, playlist id, manager prefix, title and a
            // nested PendingIntent that reloads the playlist, and the cache service fires it after
            // the download.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.kind.isLive()) {
                        // IdGenerator supplies separate request codes so the play and reload
                        // PendingIntents stay distinct.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String pendingTitle = audioItem.title;
                        Intent playIntent = new Intent("com.example.musicplayer.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.example.musicplayer.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra(
                                "com.example.musicplayer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio546753_PlaylistManager.getActionPrefix());

                        if ((pendingTitle != null) && !pendingTitle.isEmpty()) {
                            playIntent.putExtra("com.example.musicplayer.extra.TITLE", pendingTitle);
                        }

                        Intent loadIntent =
                                Audio546753_PlaylistManager.createLoadIntent(this, "Audio546753_playlist.json");

                        playIntent.putExtra("com.example.musicplayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent intent =
                                        new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("com.example.player.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.example.player.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            deleteIntent.putExtra(
                                    "com.example.player.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }

                break;

            case MENU_GROUP_PAUSE: {
                AudioService service = audioService;

                if ((service != null) && (playlist != null)) {
                    // Pause and stop act only when the service holds this playlist and the index
                    // is playable; otherwise the item does nothing.
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isPlayable(index)) {
                        service.startIndex = 0;
                        service.setAutoStart(false);

                        Intent intent = new Intent(service.getPauseAction(),
                                null, this, service.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case MENU_GROUP_STOP: {
                AudioService service = audioService;

                if ((service != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isPlayable(index)) {
                        service.startIndex = 0;
                        service.setAutoStart(false);

                        Intent intent = new Intent(service.getStopAction(),
                                null, this, service.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case MENU_GROUP_RESTART: {
                AudioService service = audioService;

                if ((service != null) && (playlist != null)) {
                    boolean progressReset = false;

                    // For this playlist the service also seeks to 0. In both cases the saved
                    // progress for the track's URL is reset when the cache service is bound, and
                    // rows are redrawn only if something was reset.
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isPlayable(index)) {
                        service.startIndex = 0;
                        service.setAutoStart(false);
                        service.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        }

                        progressReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                            progressReset = true;
                        }
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first so findViewById below can find the layout views.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio546753_activity_title);

        // The controls stub is inflated from music_controls; setInflatedId(View.NO_ID) keeps the
        // inflated root's own id, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons route taps to onClick; missing buttons are skipped.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is assumed present from here on, since several methods call getAdapter on
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelId uses -1 to mean "not resolved yet".
        if (appLabelId == -1) {
            appLabelId = AppInfo.resolveId(this);
        }

        // Track info was being shown or fetched before the restart.
        boolean trackInfoPending = false;

        // The saved keys match those written in onSaveInstanceState; restoring statusText also
        // puts it back in the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track; a value of 0 or more is played once
            // the service and playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingPlayFirst = false;

        // When the manager is not already busy, expandable lists are loaded from the saved file
        // and the others are built from resource arrays at once. When it is busy, only the flags
        // and spinner are restored and the result arrives by broadcast.
        if (!Audio546753_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio546753_track_types, R.array.Audio546753_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved list may be up to one day old. When track info was open or being
                // fetched before the restart, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ?
                        DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxAge);
            } else {
                // The directly built list uses the same key, type, modes and playlistId as
                // expandPlaylist, so the service can recognise it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio546753/playlist_988966_861315_546753";
                builder = builder.withResources(this,
                        R.array.Audio546753_track_files, R.array.Audio546753_track_titles,
                        R.array.Audio546753_track_descriptions, R.array.Audio546753_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                playlist = builder.build();
                setupPlaylistAdapter();
            }
        } else {
            // After a fresh start with the manager busy the flags are computed again; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio546753_track_types, R.array.Audio546753_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio546753_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means derive the colours from the toolbar theme; onToolbarSwatchReady applies them
        // again later with its base colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog can be cancelled; cancelling stops a running fetch and removes the
        // dialog so it is built again next time. Without a running task the cancel does nothing
        // extra.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

            case DIALOG_TRACK_INFO: {
                // The info view is inflated each time the dialog is created, and onPrepareDialog
                // fills it before every showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always shown as an action when enabled. Refresh is kept only for expandable
        // playlists, and a spinner requested earlier starts now that the refresh item exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped; the services themselves
        // were unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here skip super. Shuffle items leave handled false, so super is also
        // consulted for them.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the playlist is rebuilt from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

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

            // Preference order: the service's current track, using its title unless that is
            // no_track, plus its URL; then the local current item; then the app name as a last
            // resort.
            case R.id.share: {
                String message = "";
                AudioService service = audioService;

                if ((service != null) && service.hasTrack()) {
                    String name = service.getTitle();

                    if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = service.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasUrl()) {
                        message += (message.length() > 0) ? " " : "";
                        message += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = getListeningToText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is sent only when a service is bound, but the item counts as handled either
                // way.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Scroll position and track state are saved on every pause.
        super.onPause();
        savePlaybackState();
        isInstanceRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For track info, each section is shown only when its text is non-empty, and otherwise its
        // heading, divider and text are hidden. The progress dialog case starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String text = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle;

                        titleView.setText(text);
                    }

                    View headingView = null;
                    View divider = null;
                    TextView detailView = null;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (detailView != null) {
                            detailView.setText(trackInfoArtist);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (detailView != null) {
                            detailView.setText(trackInfoAlbum);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (detailView != null) {
                            detailView.setText(trackInfoYear);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (detailView != null) {
                            detailView.setText(trackInfoShoutcast);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    detailView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (detailView != null) {
                            detailView.setText(trackInfoDescription);
                            detailView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling earlier would have no content height to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams are queried over HTTP unless their URL failed last time, in which
                // case empty info is shown at once. Other items go to the asset or stream loader,
                // whose callback shows the item with an empty result, so title and description are
                // shown.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    boolean isLive = item.kind.isLive();

                    if (isLive) {
                        if (isNewUrl(item.url)) {
                            pendingTrackInfoItem = item;

                            HttpTrackInfoTask.DownloadCallback callback =
                                    new HttpTrackInfoTask.DownloadCallback() {
                                        @Override
                                        public void onError(String url, int errorCode) {
                                            // The empty result that follows is recorded in onResult.
                                        }

                                        @Override
                                        public void onResult(ItemResult result) {
                                            // An empty or null result records the URL as bad so
                                            // the next request skips the network; a real result
                                            // clears the record.
                                            if ((result == null) || (result == ItemResult.empty())) {
                                                lastBadUrl = item.url;
                                                showTrackInfo(item, ItemResult.empty());
                                            } else {
                                                lastBadUrl = null;
                                                showTrackInfo(item, result);
                                            }
                                        }
                                    };

                            HttpTrackInfoTask infoTask = new HttpTrackInfoTask(callback);

                            trackInfoTask = infoTask;
                            infoTask.execute(item.url);
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        LoadCallback loadCallback =
                                new LoadCallback() {
                                    @Override
                                    public void onLoaded(TrackInfo info) {
                                        showTrackInfo(item, ItemResult.empty());
                                    }
                                };

                        if (item.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(loadCallback);

                            trackInfoTask = assetLoader;

                            try {
                                String url = item.url;
                                String folder = playlist.folder;

                                // Asset paths are relative to the playlist folder: folder "music"
                                // and URL "a.mp3" open "music/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                assetLoader.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            Toast.makeText(Audio546753.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoLoader fileLoader = new StreamInfoLoader(loadCallback);

                            trackInfoTask = fileLoader;
                            fileLoader.execute(item.url);
                        }
                    }
                } else {
                    // Without a pending item, for example after recreation without one, the
                    // progress dialog is removed at once with an error Toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                Toast.makeText(Audio546753.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes so the menu
        // reflects the current choices.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int shuffleItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any other repeat mode checks the off entry.
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(repeatItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
             String permissions[], int[] grantResults) {
        // The stored pendingTrackIndex chooses the track, and a grant is applied for the matching
        // sound type. Unknown request codes go to super, and the pending fields are reset whatever
        // the result.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists react. An EXPANDED status triggers a fresh expansion, and SAVED
        // reloads with a one-day maximum age; other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio546753_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        isInstanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The pending item is saved only when set. The dialog scroll is read only while the dialog
        // is showing; otherwise the offset from the last showing or capture is not written.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // The audio service is bound only when neither bound nor requested, while the cache
        // service is bound on every start and unbound on every stop. Receivers are created and
        // registered only when missing.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.example.musicplayer.audio.action.START",
                    null, this, AudioService.class);

            // The bind intent always requests the STREAM player type, whatever preference was just
            // read into playerType.
            intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.musicplayer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.musicplayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.musicplayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.musicplayer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.musicplayer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.musicplayer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.miritix.mercymutsvene.Audio546753.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // The controls are refreshed at once from whatever service state is known; the connection
        // callback refreshes them again after binding.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // An expandable list is saved only when the manager is neither saving nor expanding. Sync
        // is cancelled, blinking stopped, services unbound and receivers removed, undoing onStart.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio546753_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        stopBlinking();

        // Unbinding when only bindRequested is set also releases a bind that has not connected
        // yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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

        // Cached views are cleared so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int foundColor, int baseColor) {
        // A found colour of -1 leaves the controls background alone; the base colour always goes
        // to applyThemeColors.
        if (foundColor != -1) {
            toolbarColor = foundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(baseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Private Methods

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are stored in this named preference file, separate from
        // getPreferences, which keeps the list position and track state.
        return getSharedPreferences("com.miritix.mercymutsvene.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF. Enum.valueOf throws for an unknown name instead of
        // returning null, so the fallbacks below apply only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default and last fallback.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(value);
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

    private void setupPlaylistAdapter() {
        // The adapter is created once and later only switched to the new playlist. The saved top
        // row is restored, and a pending autoplay runs once a service is bound.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio546753));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        boolean sameList = false;

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // The track is played only when the service is preparing, or paused on a different
                // list; in all cases the autoplay request is then cleared.
                if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingPlayFirst = false;
            } else if (pendingPlayFirst) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                pendingPlayFirst = false;
            }
        }
    }

    private void savePlaybackState() {
        // The first fully visible row is saved, with -1 turned into 0 when no row is fully
        // visible, along with the playlist's player state and current index.
        if ((layoutManager != null)) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;

            if (editor != null) {
                editor.putInt("listIndex", topIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The field is read once into a local so both checks use the same service reference.
        AudioService service = audioService;

        return (service != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(service.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings permission, so writing is always allowed.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isPhoneCapable() {
        // A device without a telephony manager counts as phone-capable; otherwise the phone type
        // must not be PHONE_TYPE_NONE.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // With no refresh item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears both the spinner and any pending request to start one.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // seekBar is looked up on every call, since onStop clears it. Without a service playing
        // this list, all controls are reset to an idle state with the no_track title and the
        // method returns.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // The duration sets the seek range. The title is replaced only when no title view is
            // cached yet or the current text is empty or no_track, so a status text shown earlier
            // is kept.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();

                // A position of -1 is shown as 0:00, and so is a duration of -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progress loop only while playing.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each refresh. Only user drags seek, and
            // only when this playlist is in the service; the time text follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar bar,
                                                      int progress, boolean fromTouch) {
                            if (fromTouch && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the service's position and reposts itself one second later while
            // playing; pausing ends the loop until refreshPlaybackUi or startProgressUpdate starts
            // it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position is passed to setProgress, which clamps it to the bar's
                        // minimum of 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        // The playlist is published as the manager's current playlist before the save request
        // starts, so the manager service saves this list.
        Intent intent = new Intent("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.SAVE", null,
                this, Audio546753_PlaylistManager.class);

        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", "Audio546753_playlist.json");
        Audio546753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up; afterwards the time is left
        // visible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist() {
        // A list with only key, type, modes and id is placed in the manager, and the resource ids
        // let it fill in the tracks and save afterwards. The spinner starts at once and the result
        // comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.miritix.mercymutsvene.Audio546753.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio546753_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio546753/playlist_988966_861315_546753";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio546753_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546753_track_files);
        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546753_track_titles);
        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546753_track_descriptions);
        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546753_track_types);
        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.FILENAME", "Audio546753_playlist.json");
        intent.putExtra("com.miritix.mercymutsvene.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so a later refresh or save sees the
        // latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Shows the current status text again as the track title. */
    void setTitle() {
        // Useful after the title view was recreated, since setTrackTitle looks it up again.
        setTrackTitle(statusText);
    }

    /** Stops the once-per-second progress loop; startProgressUpdate starts it again. */
    void stopProgressUpdate() {
        // Removes pending progress runnables from the seek bar; without a seek bar nothing is
        // removed.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
    }

    void startProgressUpdate() {
        // Posts one progress tick a second later when this playlist is in the service; the loop
        // continues only while playing.
        if ((seekBar != null) && isPlayingThisPlaylist()) {
            seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    //endregion
}
