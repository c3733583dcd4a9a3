package com.miritix.mercymutsvene;

import android.widget.Toast;

final class Audio546754$19
implements Runnable {
    final Audio546754 this$0;

    Audio546754$19(Audio546754 audio) {
        this.this$0 = audio;
    }

    /**
     * Closes dialog 3 and shows the message with duration 1, which is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
	             this.this$0.removeDialog(3);
	             Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	         }
}
