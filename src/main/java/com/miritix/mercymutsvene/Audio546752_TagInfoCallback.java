/*
 * Writes artist, album and year from a metadata result, or empty strings when the result is null.
 * Title and description always come from the item, and shoutcast is always cleared.
 */
package com.miritix.mercymutsvene;

/**
 * Fills the activity's track fields from loaded metadata, then swaps the progress dialog for the track-info dialog.
 */
final class Audio546752_TagInfoCallback implements LoadCallback {
    final Audio546752 audio;
    final AudioItem item;
    Audio546752_TagInfoCallback(Audio546752 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        audio.removeDialog(Audio546752.DIALOG_GETTING_TRACK_INFO);
        audio.stopProgressUpdate();
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.setTitle();
        audio.showingTrackInfo = true;
        // Progress updates restart after the earlier stop, before the info dialog is shown.
        audio.startProgressUpdate();
        audio.showDialog(Audio546752.DIALOG_TRACK_INFO);
    }
}
