package com.miritix.mercymutsvene;

final class Audio546753_TagInfoCallback
implements LoadCallback {
    final Audio546753 owner;
    final AudioItem item;

    Audio546753_TagInfoCallback(Audio546753 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Fills the track-info fields from the item and the loaded tag data, then swaps the progress
     * dialog for the track-info dialog.
     */
    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audio546753.DIALOG_GETTING_TRACK_INFO);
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
        owner.showDialog(Audio546753.DIALOG_TRACK_INFO);
    }
}
