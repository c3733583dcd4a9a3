/*
 * Tests the fourth album screen, Audio546755, opened by tapping the launcher's row 3 after Host
 * binds the services. Every media source reports a length of 65 seconds, so a track can prepare
 * and play under the MediaPlayer shadow. Running the started services after setup lets the
 * screen's playlist manager expand and save the list before any check. One test checks the title,
 * the three rows and the saved playlist file; the other taps a row and checks that its track
 * plays.
 */
package com.miritix.mercymutsvene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The fourth album screen, opened from the launcher as a tap there opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio546755Test {

    private Audio546755 screen;

    @Before
    public void openFromTheLauncher() {
        // Every data source gets a 65000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        Host.bind(AudioService.class, Host.PLAYBACK_BIND_ACTION);
        Host.bind(AudioCacheService.class, null);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // Position 3 is the launcher's fourth row.
        shadowOf(launcher.getListView()).performItemClick(3);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio546755.class, intent).setup().get();
        Host.runStartedServices();
    }

    @Test
    public void showsItsTracksExpandedAndSavedByItsOwnManager() {
        assertEquals(screen.getString(R.string.Audio546755_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Song 1", rowTitle(0));
        assertEquals("Song 3", rowTitle(2));
        // The status comes from the screen's own manager, and the JSON file in the files directory
        // is the saved copy.
        assertEquals(PlaylistStatus.SAVED, Audio546755_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio546755_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        row(1).performClick();
        // The tap starts AudioService with an intent; it plays only after Host runs that intent.
        Host.runStartedServices();
        assertEquals(AudioService.PlayerState.Playing, Host.service(AudioService.class).getPlayerState());
        assertEquals("Song 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Measures and lays out on every call so the holders exist; at 480 by 800 all three rows fit.
     */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }
}
