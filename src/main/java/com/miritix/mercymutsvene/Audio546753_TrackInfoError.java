package com.miritix.mercymutsvene;

import android.widget.Toast;

final class Audio546753_TrackInfoError
implements Runnable {
    final Audio546753 owner;

    Audio546753_TrackInfoError(Audio546753 audio) {
        this.owner = audio;
    }

    /**
     * Closes the progress dialog and shows the message for Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio546753.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
