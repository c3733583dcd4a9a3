/*
 * Receives loaded tag data for one item and shows it in the owner's track-info dialog, after
 * closing the progress dialog. Title and description always come from the item itself. Artist,
 * album and year come from the TrackInfo when there is one.
 */
package com.miritix.mercymutsvene;

final class Audio546755_TagInfoCallback implements LoadCallback {

	final Audio546755 owner;
	final AudioItem item;
	
	Audio546755_TagInfoCallback(Audio546755 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo info) {
		// Every trackInfo field is set before the track-info dialog shows. A null TrackInfo blanks
		// artist, album and year, so values from an earlier item never show.
		owner.removeDialog(Audio546755.Dialogs.TRACK_INFO_PROGRESS_DIALOG);
		owner.stopProgressUpdate();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.setTitle();
		owner.showingTrackInfo = true;
		// Progress updates resume only after every field and showingTrackInfo are set, just before
		// the dialog opens.
		owner.startProgressUpdate();
		owner.showDialog(Audio546755.Dialogs.TRACK_INFO_DIALOG);
	}
	
}
