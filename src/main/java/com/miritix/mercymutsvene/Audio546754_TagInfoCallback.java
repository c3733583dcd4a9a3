package com.miritix.mercymutsvene;

final class Audio546754_TagInfoCallback
implements LoadCallback {
    final Audio546754 owner;
    final AudioItem item;

    Audio546754_TagInfoCallback(Audio546754 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Fills the track-info fields from the item and the loaded tag data, then swaps the progress
     * dialog for the track-info dialog.
     */
    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audio546754.Dialogs.TRACK_INFO_PROGRESS_DIALOG);
        owner.stopProgressUpdate();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTitle();
        owner.showingTrackInfo = true;
        owner.startProgressUpdate();
        owner.showDialog(Audio546754.Dialogs.TRACK_INFO_DIALOG);
    }
}
