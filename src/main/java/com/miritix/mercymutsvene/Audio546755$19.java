package com.miritix.mercymutsvene;

import android.widget.Toast;

final class Audio546755$19 implements Runnable {

	final Audio546755 owner;
	
	Audio546755$19(Audio546755 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
