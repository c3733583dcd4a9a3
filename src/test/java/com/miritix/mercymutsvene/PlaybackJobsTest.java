/*
 * Drives playback through album screen Audio546753 and checks the screen's views, AudioService,
 * and the state names AudioService broadcasts into states. Each data source reports TRACK_MS under
 * the MediaPlayer shadow. Taps and clicks run the started services afterwards, so AudioService
 * acts on them before anything is checked. elapse moves the main looper clock, which makes
 * playback time pass, ends tracks and drives the paused time blink. Tests cover playing a row,
 * pause, resume and stop, next and previous, seeking, reopening screens, stop from the menu,
 * repeat at the last track, errors, and a play intent for another playlist.
 */
package com.miritix.mercymutsvene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The playback jobs, driven through album screen 546753 as a user would, with AudioService bound
 * and run by Host. Each track of the screen plays for TRACK_MS under the MediaPlayer shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /**
     * 65000 ms shows as a total of "1:05".
     */
    private static final int TRACK_MS = 65000;

    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio546753> controller;
    private Audio546753 screen;
    /**
     * One MediaInfo serves every source, so an error scheduled on it applies to whatever track
     * plays.
     */
    private ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);

    @Before
    public void setUp() {
        // The lambda reads the field each time, so changes a test makes to media take effect.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> media);
        service = Host.bind(AudioService.class, Host.PLAYBACK_BIND_ACTION);
        Host.bind(AudioCacheService.class, null);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so a state is recorded only after the
        // looper idles.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        controller = Robolectric.buildActivity(Audio546753.class).setup();
        screen = controller.get();
        Host.runStartedServices();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tapRow(screen, 1);
        // Setup starts nothing, so the tap yields just these two states.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Song 2", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        // Two seconds shows as "0:02"; progress is in milliseconds, so 2000 / 1000 gives 2.
        elapse(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2, seekBar(screen).getProgress() / 1000);
        assertEquals(View.VISIBLE, marker(screen, 1));
        assertEquals(View.INVISIBLE, marker(screen, 0));
    }

    @Test
    public void pauseBlinksTheTimeResumeGoesOnAndStopResetsTheControls() {
        tapRow(screen, 1);
        elapse(3000);
        click(R.id.pause);
        assertEquals("Paused", last(states));
        TextView time = screen.findViewById(R.id.time_current);
        // Samples taken 500 ms apart must see the paused time both hidden and shown.
        Set<Integer> seen = blinks(time);
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
        // Leaving the screen stops the blink with the time shown; back on it, the blink starts again.
        controller.pause().stop();
        assertEquals(Collections.singleton(View.VISIBLE), blinks(time));
        controller.restart().resume();
        assertEquals(2, blinks(time).size());

        click(R.id.play);
        assertEquals("Playing", last(states));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Resuming continues from the pause point, at least 3000 ms in.
        assertTrue(service.getPosition() >= 3000);

        click(R.id.stop);
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, seekBar(screen).getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // After stop, play starts the last track again.
        click(R.id.play);
        assertEquals("Playing", last(states));
        assertEquals("Song 2", text(screen, R.id.track_title));
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndATrackEndPlaysTheNext() {
        // With shuffle off: next from row 0 goes to Song 2, previous goes back, and the end of
        // Song 1 plays index 1.
        tapRow(screen, 0);
        click(R.id.next);
        assertEquals("Song 2", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Song 1", text(screen, R.id.track_title));
        elapse(TRACK_MS);
        assertEquals("Song 2", text(screen, R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        tapRow(screen, 0);
        SeekBar bar = seekBar(screen);
        // fromUser is true, as for a drag; the position may differ by under 100 ms from the 30000
        // ms asked for.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.idle();
        assertTrue(Math.abs(service.getPosition() - 30000) < 100);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void reopeningTheScreenShowsThePlayingTrackAndAnotherAlbumLeavesItAlone() {
        tapRow(screen, 2);
        // The screen is destroyed, but Host's AudioService instance keeps playing.
        controller.pause().stop().destroy();

        // Idles so the bind result posted to the main thread reaches the new screen.
        Audio546753 reopened = Robolectric.buildActivity(Audio546753.class).setup().get();
        Host.idle();
        assertEquals("Song 3", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, marker(reopened, 2));

        // Opening another album must not replace the playlist being played, and that album shows
        // no track.
        Playlist playing = service.getPlaylist();
        Audio546754 other = Robolectric.buildActivity(Audio546754.class).setup().get();
        Host.runStartedServices();
        assertSame(playing, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
    }

    @Test
    public void reopeningAlbumOneWhileItsSecondRowPlaysKeepsThatRowAndNextPlaysTheThird() {
        // A row tapped in album one stays marked after reopening, and next from it plays the third
        // row.
        ActivityController<Audio546752> album = Robolectric.buildActivity(Audio546752.class).setup();
        Host.runStartedServices();
        tapRow(album.get(), 1);
        album.pause().stop().destroy();

        Audio546752 reopened = Robolectric.buildActivity(Audio546752.class).setup().get();
        Host.runStartedServices();
        assertEquals(View.VISIBLE, marker(reopened, 1));
        reopened.findViewById(R.id.next).performClick();
        Host.runStartedServices();
        assertEquals("Third Song", text(reopened, R.id.track_title));
    }

    @Test
    public void stopFromTheOptionsMenuStopsPlayback() {
        tapRow(screen, 0);
        // The menu's stop must clear the current item as well as stop playback.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertEquals("Stopped", last(states));
        assertNull(service.getCurrentItem());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void atTheLastTrackEndTheRepeatModeDecides() {
        // With repeat off the last track ends in Stopped and the index stays 2; single replays
        // Song 3; all wraps to Song 1.
        tapRow(screen, 2);
        elapse(TRACK_MS);
        assertEquals("Stopped", last(states));
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tapRow(screen, 2);
        elapse(TRACK_MS);
        assertEquals("Song 3", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        elapse(TRACK_MS);
        assertEquals("Song 1", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaybackErrorStopsAndShowsTheMessage() {
        // The error fires 1000 ms into playback of whatever track plays.
        media.scheduleErrorAtOffset(1000, 1, 0);
        tapRow(screen, 0);
        elapse(1000);
        assertEquals("Stopped", last(states));
        assertEquals(screen.getString(R.string.error_playing_track), text(screen, R.id.track_title));
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItFirstThenPlaysTheTrack() {
        // This screen's playlist is loaded first; opening and closing album one leaves the saved
        // playlist file the load intent reads.
        tapRow(screen, 0);
        ActivityController<Audio546752> album = Robolectric.buildActivity(Audio546752.class).setup();
        Host.runStartedServices();
        album.pause().stop().destroy();
        Host.runStartedServices();

        // The intent the album screen hands to the cache service for "download and play".
        Context app = screen.getApplicationContext();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio546752.class.getName());
        play.putExtra(AudioService.EXTRA_TITLE, "Second Song");
        // The PendingIntent loads album one's playlist when the service holds another one; the
        // service then plays index 1.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7,
                Audio546752_PlaylistManager.createLoadIntent(app, "Audio546752_playlist.json"), 0));
        app.startService(play);
        Host.runStartedServices();

        assertEquals(Audio546752.class.getName(), service.getPlaylist().id);
        assertEquals("Second Song", service.getTitle());
        assertTrue(service.isPlaying());

        // With no saved copy, the open album screen expands the list from its arrays, and the
        // waiting track plays from the expanded list.
        tapRow(screen, 0);
        app.deleteFile("Audio546752_playlist.json");
        // An open album one screen with no saved file must supply the list from its arrays.
        Robolectric.buildActivity(Audio546752.class).setup();
        app.startService(play);
        Host.runStartedServices();
        assertEquals(Audio546752.class.getName(), service.getPlaylist().id);
        assertEquals("Second Song", service.getTitle());
    }

    private void tapRow(Activity activity, int row) {
        rowView(activity, row).performClick();
        Host.runStartedServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    /** The time label's visibilities over two seconds. */
    private static Set<Integer> blinks(TextView time) {
        Set<Integer> seen = new HashSet<>();
        // Four samples 500 ms apart, two seconds in all.
        for (int i = 0; i < 4; i++) {
            elapse(500);
            seen.add(time.getVisibility());
        }
        return seen;
    }

    private static void elapse(long ms) {
        // Moves the looper clock forward and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View rowView(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures and lays out on every call so the row holders exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private static int marker(Activity activity, int row) {
        return rowView(activity, row).findViewById(R.id.row_playing).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(Activity activity) {
        return activity.findViewById(R.id.seekbar);
    }

    private static String last(List<String> list) {
        // Throws if the list is empty, so it is used only after some state was broadcast.
        return list.get(list.size() - 1);
    }
}
