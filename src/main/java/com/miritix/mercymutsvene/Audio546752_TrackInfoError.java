package com.miritix.mercymutsvene;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that track info could not be fetched.
 */
final class Audio546752_TrackInfoError implements Runnable {
    final Audio546752 audio;
    Audio546752_TrackInfoError(Audio546752 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio546752.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
