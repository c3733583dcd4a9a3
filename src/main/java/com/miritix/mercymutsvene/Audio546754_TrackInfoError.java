package com.miritix.mercymutsvene;

import android.widget.Toast;

final class Audio546754_TrackInfoError
implements Runnable {
    final Audio546754 owner;

    Audio546754_TrackInfoError(Audio546754 audio) {
        this.owner = audio;
    }

    /**
     * Closes the progress dialog and shows the message for Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio546754.Dialogs.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
