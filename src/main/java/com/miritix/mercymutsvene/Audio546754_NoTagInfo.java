package com.miritix.mercymutsvene;

final class Audio546754_NoTagInfo
implements Runnable {
    final Audio546754 owner;
    final AudioItem item;

    Audio546754_NoTagInfo(Audio546754 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    /**
     * Fallback without tag data: only title and description come from the item, all other fields
     * are cleared before the track-info dialog opens.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio546754.Dialogs.TRACK_INFO_PROGRESS_DIALOG);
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
        owner.showDialog(Audio546754.Dialogs.TRACK_INFO_DIALOG);
    }
}
