/*
 * Shows the track-info dialog for an item that has no tag data. It closes the progress dialog,
 * restarts progress updates and fills the owner's fields from the item alone, blanking the rest.
 * Then it opens the dialog.
 */
package com.miritix.mercymutsvene;

final class Audio546755_NoTagInfo implements Runnable {

	final Audio546755 owner;
	final AudioItem item;


	Audio546755_NoTagInfo(Audio546755 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio546755.Dialogs.TRACK_INFO_PROGRESS_DIALOG);
		owner.stopProgressUpdate();
		owner.startProgressUpdate();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTitle();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio546755.Dialogs.TRACK_INFO_DIALOG);
	}
	
}
