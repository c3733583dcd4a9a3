/*
 * Checks that the launcher lists four album screens, the first and last by their title strings,
 * and that a tap starts the screen for that row.
 */
package com.miritix.mercymutsvene;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheFourAlbumScreensByTitleAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();

        assertEquals(4, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio546752_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio546755_activity_title), list.getAdapter().getItem(3));

        // Position 2 is the third row, which must start Audio546754.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio546754.class.getName(), started.getComponent().getClassName());
    }
}
