package com.miritix.mercymutsvene;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio546752$19 implements Runnable {
    final Audio546752 audio;
    Audio546752$19(Audio546752 paramMainActivity) {
        audio = paramMainActivity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
