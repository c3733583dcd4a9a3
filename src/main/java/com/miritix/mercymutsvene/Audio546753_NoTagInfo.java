package com.miritix.mercymutsvene;

final class Audio546753_NoTagInfo
implements Runnable {
    final Audio546753 owner;
    final AudioItem item;

    Audio546753_NoTagInfo(Audio546753 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Fallback without tag data: only title and description come from the item, all other fields
     * are cleared before the track-info dialog opens.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio546753.DIALOG_GETTING_TRACK_INFO);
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
        owner.showDialog(Audio546753.DIALOG_TRACK_INFO);
    }
}
