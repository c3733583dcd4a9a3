/*
 * Builds the title strings once in onCreate from TITLES and shows them with the platform's
 * one-line list item. A tap maps its row position straight to the class at the same index of
 * SCREENS, so no lookup table or extras are involved.
 */
package com.miritix.mercymutsvene;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the four album screens by their titles and opens the one tapped.
 * R.array.activity_000_classes names this class, so the album screens' Up returns here.
 */
public class LauncherActivity extends ListActivity {

    /**
     * Parallel to TITLES: row i opens SCREENS[i], so the two arrays must keep the same length and
     * order.
     */
    private static final Class<?>[] SCREENS = {
        Audio546752.class, Audio546753.class, Audio546754.class, Audio546755.class
    };
    private static final int[] TITLES = {
        R.string.Audio546752_activity_title, R.string.Audio546753_activity_title,
        R.string.Audio546754_activity_title, R.string.Audio546755_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position indexes SCREENS directly; the list has one row per TITLES entry, so it stays in
        // range only while both arrays match.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
