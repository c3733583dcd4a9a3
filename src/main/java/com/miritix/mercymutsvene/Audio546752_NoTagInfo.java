/*
 * Shows the track-info dialog for an item without tag metadata. It closes the progress dialog,
 * restarts progress updates, blanks artist, album, year and shoutcast, and keeps the item's own
 * title and description.
 */
package com.miritix.mercymutsvene;

final class Audio546752_NoTagInfo implements Runnable {
    final Audio546752 audio;
    final AudioItem item;
    Audio546752_NoTagInfo(Audio546752 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio546752.DIALOG_GETTING_TRACK_INFO);
        audio.stopProgressUpdate();
        audio.startProgressUpdate();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.setTitle();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio546752.DIALOG_TRACK_INFO);
    }
}
