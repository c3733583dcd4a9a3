/*
 * Reports a failed track-info lookup by removing the owner's progress dialog and showing a long
 * toast instead of the track-info dialog.
 */
package com.miritix.mercymutsvene;

import android.widget.Toast;

final class Audio546755_TrackInfoError implements Runnable {

	final Audio546755 owner;
	
	Audio546755_TrackInfoError(Audio546755 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio546755.Dialogs.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
