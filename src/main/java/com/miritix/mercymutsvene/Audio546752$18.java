package com.miritix.mercymutsvene;

/**
 * Same result as the metadata callback when no metadata exists: only title and description are
 * kept, and everything else is blank.
 */
final class Audio546752$18 implements Runnable {
    final Audio546752 audio;
    final AudioItem item;
    Audio546752$18(Audio546752 paramMainActivity, AudioItem paramAudioItem) {
        audio = paramMainActivity;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }
}
