package com.miritix.mercymutsvene;

/**
 * Fills the activity's track fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio546752$17 implements LoadCallback {
    final Audio546752 audio;
    final AudioItem item;
    Audio546752$17(Audio546752 paramMainActivity, AudioItem paramAudioItem) {
        audio = paramMainActivity;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        audio.removeDialog(3);
        // Progress updates stop before the fields change and restart once they are set.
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
        audio.startProgressUpdate();
        audio.showDialog(2);
    }
}
