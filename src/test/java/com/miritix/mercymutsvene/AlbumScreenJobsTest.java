/*
 * Robolectric tests of album screen Audio546752, opened by tapping the launcher's first row.
 * Before the screen starts, Host binds AudioService and AudioCacheService to its running
 * instances. After setup, the services the screen started are run and the window is laid out at
 * 480 by 800, so the RecyclerView has row holders to read. Helpers rebuild the options menu before
 * reading its checked items, and they read the next started activity to get a shared intent. Each
 * test checks one job: what the screen shows on open, shuffle and repeat, sharing, going to the
 * current track, and Up.
 */
package com.miritix.mercymutsvene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen's jobs, each driven on the first album as a user does after opening it from
 * the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenJobsTest {

    /** Opens the first album from the launcher, with its list loaded. */
    private static Audio546752 openAlbum() {
        // Binding before the screen is created means its bindService calls connect to Host's
        // instances, not to nothing.
        Host.bind(AudioService.class, Host.PLAYBACK_BIND_ACTION);
        Host.bind(AudioCacheService.class, null);
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The screen is built from the intent the launcher started, so it gets the same extras a
        // user's tap would give it.
        shadowOf(launcher.getListView()).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Audio546752 album = Robolectric.buildActivity(Audio546752.class, intent).setup().get();
        // Runs the work the screen started during setup, so the list and the modes have loaded
        // before anything is checked.
        Host.runStartedServices();
        // RecyclerView creates row holders only in layout; without it
        // findViewHolderForAdapterPosition returns null.
        layOut(album);
        return album;
    }

    private static void layOut(Audio546752 album) {
        View root = album.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The options menu as the toolbar shows it, prepared afresh. */
    private static Menu optionsMenu(Audio546752 album) {
        album.invalidateOptionsMenu();
        // The menu rebuild is posted to the main thread, so idle runs it before the toolbar's menu
        // is read.
        Host.idle();
        return ((Toolbar) album.findViewById(R.id.toolbar)).getMenu();
    }

    private static View row(Audio546752 album, int position) {
        RecyclerView list = (RecyclerView) album.findViewById(R.id.recycler);
        // Only rows that fit in the laid-out 800-pixel height have a holder; any other position
        // gives null here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowTitle(Audio546752 album, int position) {
        return ((TextView) row(album, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static String sharedText(Audio546752 album) {
        // Each call takes the next started activity off the list, so it reads one share per call,
        // in the order the shares were made.
        Intent sent = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleTrackListControlsAndAlbumArt() {
        Audio546752 album = openAlbum();

        assertEquals(album.getString(R.string.Audio546752_activity_title), album.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) album.findViewById(R.id.recycler);
        // More than one row, since the share test uses row 1.
        assertTrue(list.getAdapter().getItemCount() > 1);
        assertTrue(rowTitle(album, 0).length() > 0);
        assertEquals(View.VISIBLE, album.findViewById(R.id.play).getVisibility());
        assertNotNull(album.findViewById(R.id.seekbar));
        assertNotNull(((ImageView) album.findViewById(R.id.album_art)).getDrawable());
        assertTrue(album.findViewById(R.id.album_art).getMeasuredHeight() > 0);
        // Art whose ratio target is not among its ancestors keeps the size it is given.
        AspectRatioImageView art = new AspectRatioImageView(album, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioTarget, "@id/recycler").addAttribute(R.attr.heightRatio, "0.5").build());
        ((ViewGroup) album.findViewById(R.id.audio_main)).addView(art, new ViewGroup.LayoutParams(100, 100));
        // Lays out again so the added view gets measured.
        layOut(album);
        assertEquals(100, art.getMeasuredHeight());
    }

    @Test
    public void shuffleTogglesFromIndicatorAndMenuAndIsKept() {
        Audio546752 album = openAlbum();

        // Shuffle starts off, so one tap turns it on and shows the "on" toast.
        album.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(album.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(album).findItem(R.id.shuffle_mode_on).isChecked());

        // Off, then on again, so the last mode set is on, which the reopened screen must show.
        shadowOf(album).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(optionsMenu(album).findItem(R.id.shuffle_mode_off).isChecked());
        shadowOf(album).clickMenuItem(R.id.shuffle_mode_on);

        // A second screen in the same application; Host keeps the same service instances, so a
        // checked "on" item shows the mode was kept.
        Audio546752 reopened = openAlbum();
        assertTrue(optionsMenu(reopened).findItem(R.id.shuffle_mode_on).isChecked());
        reopened.findViewById(R.id.indicator_shuffle).performClick();
        // The mode kept was on, so one tap turns it off.
        assertEquals(album.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesFromIndicatorAndIsSetFromMenu() {
        Audio546752 album = openAlbum();
        View indicator = album.findViewById(R.id.indicator_repeat);

        // The indicator cycles off, single, all, then off again, with a toast at each step.
        indicator.performClick();
        assertEquals(album.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(album).findItem(R.id.repeat_mode_single).isChecked());
        indicator.performClick();
        assertEquals(album.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        indicator.performClick();
        assertEquals(album.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(album).findItem(R.id.repeat_mode_off).isChecked());

        // The menu sets the mode at once, without going through the cycle.
        shadowOf(album).clickMenuItem(R.id.repeat_mode_all);
        assertTrue(optionsMenu(album).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesTheCurrentRowFromTheMenuAndALongPressedRow() {
        Audio546752 album = openAlbum();

        // Nothing has been chosen yet, and the menu share names the title of row 0.
        shadowOf(album).clickMenuItem(R.id.share);
        assertEquals(album.getString(R.string.listening_to, rowTitle(album, 0)), sharedText(album));

        // The builder collects whatever the row's context menu listener adds, which is
        // TrackListAdapter's forward to the screen with position 1.
        ContextMenuBuilder menu = new ContextMenuBuilder(album);
        row(album, 1).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // The share item is found by the group id the screen gives it; if several match, the
            // last one wins, and if none match, share stays null.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        // No menu is shown under Robolectric, so the chosen item is passed to the screen directly.
        album.onContextItemSelected(share);
        assertEquals(album.getString(R.string.listening_to, rowTitle(album, 1)), sharedText(album));
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() {
        Audio546752 album = openAlbum();

        // With no track playing there is nothing to go to, so the screen only shows a toast.
        shadowOf(album).clickMenuItem(R.id.goto_current_track);
        assertEquals(album.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The bit test checks that Up is shown, whatever other display options are set.
        assertTrue((album.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the Up item; the screen must start the launcher and finish itself.
        shadowOf(album).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(album).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(album.isFinishing());
    }
}
