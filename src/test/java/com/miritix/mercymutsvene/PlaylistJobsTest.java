/*
 * Checks the playlist jobs of the album screens end to end, and then the Playlist rules beneath
 * them. Each screen test starts an activity through start, which registers the playback and cache
 * services first, and then runs the queued service starts with Host.runStartedServices so the
 * shown rows reflect the work. The manager tests call Audio546752_PlaylistManager directly with
 * intents from request. Its results show up in three places: the status that status() reads, the
 * JSON file that savedFile() points at, and the broadcasts that listen() collects in answers. The
 * later tests build Playlist objects directly, and a local HTTP server stands in for remote lists.
 */
package com.miritix.mercymutsvene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlist jobs of the album screens and their managers, then the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    /**
     * The expandable album saves its playlist under this name in the app's files folder, and
     * savedFile, editSaved and request all use it.
     */
    private static final String FILE = "Audio546752_playlist.json";
    /**
     * Actions and broadcast actions use PM as their prefix, while extras use the different EXTRA
     * prefix, so the two cannot be swapped.
     */
    private static final String PM = "com.example.musicplayer.Audio546752.PlaylistManager.";
    private static final String EXTRA = "com.example.musicplayer.PlaylistManager.";
    /**
     * One day in milliseconds. The tests stamp the saved file half a day or two days old to land
     * on either side of the album's reload rule.
     */
    private static final long DAY = 86400000L;

    /**
     * Holds the broadcasts in arrival order, and tests compare the whole list as a string, so
     * order and count both matter.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * The services are registered before the activity is built, so its binding during setup
     * (create, start, resume) can reach them.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> cls) {
        Host.bind(AudioService.class, Host.PLAYBACK_BIND_ACTION);
        Host.bind(AudioCacheService.class, null);
        return Robolectric.buildActivity(cls).setup();
    }

    private static TextView row(Activity album, int position) {
        RecyclerView list = (RecyclerView) album.findViewById(R.id.recycler);
        View root = album.getWindow().getDecorView();
        // The RecyclerView creates view holders only after a layout pass. Without this measure and
        // layout, findViewHolderForAdapterPosition would return null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
    }

    /**
     * Joins every adapter row's title with "|". Three rows give "Song 1|Song 2|Song 3", and an
     * empty adapter gives "".
     */
    private static String titles(Activity album) {
        int n = ((RecyclerView) album.findViewById(R.id.recycler)).getAdapter().getItemCount();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++)
            s.append(i > 0 ? "|" : "").append(row(album, i).getText());
        return s.toString();
    }

    /**
     * Returns the first of rows 0 to 2 drawn in the default bold typeface, or -1 if none is. Only
     * three rows are scanned because the albums tested hold three tracks.
     */
    private static int boldRow(Activity album) {
        for (int i = 0; i < 3; i++) {
            if (Typeface.defaultFromStyle(Typeface.BOLD).equals(row(album, i).getTypeface()))
                return i;
        }
        return -1;
    }

    /** A tap on a control, and what the services do with it. */
    private static void click(Activity album, int id) {
        album.findViewById(id).performClick();
        // Runs the services the tap queued, so the bold row has moved before the caller checks it.
        Host.runStartedServices();
    }

    private static PlaylistStatus status() {
        return Audio546752_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static File savedFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath(FILE);
    }

    /** Rewrites the saved file: the first title and the timestamp. */
    private static void editSaved(String firstTitle, long timestamp) throws Exception {
        // Fails if the file is missing or has no items. Only items[0].title and the top-level
        // timestamp change, and the rest is written back as parsed.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        json.put("timestamp", timestamp);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Records the manager's answers as "ACTION STATUS". */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(PM + "broadcast." + a);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "extra.STATUS");
                // PM.length() + 10 drops the prefix and "broadcast.", which is 10 characters. PM +
                // "broadcast.ERROR" with status ERROR_SAVING is recorded as "ERROR ERROR_SAVING",
                // and a broadcast without a status keeps just the action, such as
                // "PLAYLIST_EXPANDED".
                answers.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Builds an explicit intent to the manager carrying the four resource arrays of Audio546752,
     * with saving after expansion switched on. The filename extra is left out when filename is
     * null, and the manager answers that case with ERROR ERROR_LOADING.
     */
    private static Intent request(String action, String filename) {
        Intent intent = new Intent(PM + "action." + action, null, RuntimeEnvironment.getApplication(),
                Audio546752_PlaylistManager.class);
        if (filename != null)
            intent.putExtra(EXTRA + "extra.FILENAME", filename);
        intent.putExtra(EXTRA + "extra.FILES_RES_ID", R.array.Audio546752_track_files);
        intent.putExtra(EXTRA + "extra.TITLES_RES_ID", R.array.Audio546752_track_titles);
        intent.putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", R.array.Audio546752_track_descriptions);
        intent.putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", R.array.Audio546752_track_types);
        intent.putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist.PlaylistBuilder builder(String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.key = key;
        builder.playlistId = "id";
        return builder;
    }

    /**
     * A three-track playlist from the Audio546753 arrays, built under the key
     * "Audio546753/playlist".
     */
    private static Playlist album3(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder b = builder("Audio546753/playlist").withResources(RuntimeEnvironment.getApplication(),
                R.array.Audio546753_track_files, R.array.Audio546753_track_titles,
                R.array.Audio546753_track_descriptions, R.array.Audio546753_track_types);
        b.repeatMode = repeat;
        return b.build();
    }

    @Test
    public void plainAlbumShowsItsTracksAtOnce() {
        Activity album = start(Audio546753.class).get();
        // The plain album needs no service run; its titles are already there after setup.
        assertEquals("Song 1|Song 2|Song 3", titles(album));
    }

    @Test
    public void expandableAlbumExpandsSavesThenLoadsFreshAndReexpandsStale() throws Exception {
        Activity album = start(Audio546752.class).get();
        // The first start expands, saves and shows the tracks. The refresh item has no action view
        // once this work ends.
        Host.runStartedServices();
        assertEquals("First Song|Second Song|Third Song", titles(album));
        assertNull(((Toolbar) album.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(savedFile().isFile());

        // A saved copy half a day old is loaded as it is, so the edited title shows. A copy two
        // days old is expanded again from resources, which brings back "First Song".
        editSaved("From file", System.currentTimeMillis() - DAY / 2);
        Activity again = start(Audio546752.class).get();
        Host.runStartedServices();
        assertEquals("From file", row(again, 0).getText().toString());

        editSaved("From file", System.currentTimeMillis() - 2 * DAY);
        Activity stale = start(Audio546752.class).get();
        Host.runStartedServices();
        assertEquals("First Song", row(stale, 0).getText().toString());
    }

    @Test
    public void refreshExpandsAgainAndRestartFollowsTheLastStatus() throws Exception {
        ActivityController<Audio546752> controller = start(Audio546752.class);
        Host.runStartedServices();
        editSaved("Old", System.currentTimeMillis());
        // Refresh expands again even though the saved copy was just stamped as fresh, so the
        // file's first title returns to "First Song".
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        assertEquals("First Song", new JSONObject(new String(Files.readAllBytes(savedFile().toPath()),
                StandardCharsets.UTF_8)).getJSONArray("items").getJSONObject(0).getString("title"));

        // Stopping the screen leaves the status at SAVED, and restarting from that status sends
        // LOAD.
        controller.stop();
        Host.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, status());
        controller.restart();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction().endsWith("action.LOAD"));

        Host.runStartedServices();
        controller.stop();
        Host.runStartedServices();
        // Overwrites the recorded status, so the next restart must choose from it. EXPANDED leads
        // to an EXPAND request instead of LOAD.
        controller.get().getSharedPreferences(Audio546752_PlaylistManager.STATUS_PREFS_NAME, 0).edit()
                .putString(Audio546752_PlaylistManager.STATUS_PREF_ID, "EXPANDED").commit();
        controller.restart();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction().endsWith("action.EXPAND"));
    }

    @Test
    public void managerErrorsEndInTheirStatusAndBroadcast() throws Exception {
        listen();
        Audio546752_PlaylistManager.setCurrentPlaylist(builder("Audio546752/playlist").build());
        Audio546752_PlaylistManager manager = Robolectric.buildService(Audio546752_PlaylistManager.class).create().get();
        // Each call below adds the broadcasts listed in the final assertion, in order. No filename
        // gives ERROR ERROR_LOADING. A missing file gives NOT_FOUND, and the cut-off JSON gives
        // ERROR_LOADING.
        manager.onHandleIntent(request("LOAD", null));
        manager.onHandleIntent(request("LOAD", "missing.json"));
        try (OutputStream out = manager.openFileOutput("cut.json", 0)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(request("LOAD", "cut.json"));
        // mkdirs returns true only when it creates the folder, so this also proves no file existed
        // there. The folder in the file's place makes SAVE fail. EXPAND then broadcasts
        // PLAYLIST_EXPANDED before its own save fails the same way.
        assertTrue(savedFile().mkdirs());
        manager.onHandleIntent(request("SAVE", FILE));
        manager.onHandleIntent(request("EXPAND", FILE));
        Host.idle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Cancel goes through onStartCommand, not onHandleIntent. Both later requests then end
        // cancelled, first LOAD and then EXPAND.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(request("LOAD", "missing.json"));
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        manager.onHandleIntent(request("EXPAND", FILE));
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR ERROR_LOADING, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING, "
                + "ERROR ERROR_SAVING, PLAYLIST_EXPANDED, ERROR ERROR_SAVING, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]",
                answers.toString());
    }

    @Test
    public void previousNextShuffleAndRepeatMoveTheCurrentRow() {
        Audio546753 album = start(Audio546753.class).get();
        // Next moves from row 0 to 1. Two previous taps stop at 0 because repeat is off. With
        // repeat-all, previous from 0 wraps to 2.
        click(album, R.id.next);
        assertEquals(1, boldRow(album));
        click(album, R.id.prev);
        click(album, R.id.prev);
        assertEquals(0, boldRow(album));
        shadowOf(album).clickMenuItem(R.id.repeat_mode_all);
        click(album, R.id.prev);
        assertEquals(2, boldRow(album));

        // Shuffle starts from current row 2 and keeps it first. So three next taps under
        // repeat-all visit the other two rows and wrap back to 2.
        shadowOf(album).clickMenuItem(R.id.shuffle_mode_on);
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            click(album, R.id.next);
            visited.add(boldRow(album));
        }
        assertEquals(3, visited.size());
        assertEquals(2, boldRow(album));
    }

    @Test
    public void advanceFollowsRepeatModeAndReason() {
        Playlist off = album3(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off at the last track, a completed track does not advance and the index
        // stays at 2. Previous at index 0 also returns false.
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist one = album3(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, a completed track repeats at index 0, but a manual advance still moves
        // to 1.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        Playlist all = album3(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndIsSharedByOrder() {
        Playlist list = album3(Playlist.RepeatMode.OFF);
        // After shuffling, current index 1 is first in the order, so previous has nowhere to go.
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertFalse(list.previous());
        assertEquals(1, list.getCurrentIndex());
        Playlist copy = album3(Playlist.RepeatMode.OFF);
        // hasSameTracks depends on order, so the shuffled list differs from an unshuffled copy.
        // isSamePlaylist still matches them, and it is false for null.
        assertFalse(copy.hasSameTracks(list));
        assertTrue(list.hasSameTracks(list));
        assertTrue(copy.isSamePlaylist(list));
        assertFalse(copy.isSamePlaylist(null));
        // The folder is the key's part before "/", so "Audio546753/playlist" gives "Audio546753".
        assertEquals("Audio546753", list.folder);
    }

    @Test
    public void expandableEntriesAndTheirExpansion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Audio546752_track_types, R.array.Audio546752_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio546753_track_types, R.array.Audio546753_track_files));

        // Port 0 lets the system pick a free port, which base then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/list.m3u", exchange -> {
            // Serves a list with one titled entry and one bare entry. The blank line between them
            // must not become a track.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Live\n" + base + "live\n\n" + base + "a.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Playlist pl = new Playlist.PlaylistExpander("id", "Audio546752/playlist").addTracks(
                    new String[] {"track1.ogg", base + "list.m3u"}, new String[] {"One", "Radio"},
                    new String[] {"d1", "d2"}, new String[] {"asset", ""}).build();
            // The asset stays one track, and the list expands into two. "Live" takes the title
            // given in the list. The bare a.mp3 entry takes the outer title "Radio" and is remote
            // but not live.
            assertEquals(3, pl.size());
            assertTrue(pl.getItem(0).isAsset());
            assertEquals("Live", pl.getItem(1).title);
            assertTrue(pl.getItem(1).kind.isLive());
            assertEquals("Radio", pl.getItem(2).title);
            assertTrue(pl.getItem(2).isRemote() && !pl.getItem(2).kind.isLive());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loaderRejectsASavedCopyStampedInTheFuture() throws Exception {
        listen();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(album3(Playlist.RepeatMode.OFF));
        // The saved copy is stamped a day in the future and loaded with a one-day limit. The
        // manager ends at STALE and sends only PLAYLIST_NOT_LOADED STALE.
        saver.save(RuntimeEnvironment.getApplication(), FILE);
        editSaved("Song 1", System.currentTimeMillis() + DAY);
        Intent load = request("LOAD", FILE);
        load.putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", DAY);
        Robolectric.buildService(Audio546752_PlaylistManager.class).create().get().onHandleIntent(load);
        Host.idle();
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", answers.toString());
    }
}
