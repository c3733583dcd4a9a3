package com.miritix.mercymutsvene;

final class Audio546753$17
implements LoadCallback {
    final Audio546753 this$0;
    final AudioItem val$temp;

    Audio546753$17(Audio546753 audio, AudioItem audioItem) {
	             this.this$0 = audio;
	             this.val$temp = audioItem;
	         }

    /**
     * Fills the track-info fields from the item and the loaded tag data, then swaps the progress
     * dialog 3 for dialog 2.
     */
    @Override
    public final void onLoaded(TrackInfo trackInfo) {
	             this.this$0.removeDialog(3);
	             this.this$0.stopProgressUpdate();
	             this.this$0.trackInfoTitle = this.val$temp.title;
	             if (trackInfo != null) {
	                 this.this$0.trackInfoArtist = trackInfo.artist;
	                 this.this$0.trackInfoAlbum = trackInfo.album;
	                 this.this$0.trackInfoYear = trackInfo.year;
	             } else {
	                 this.this$0.trackInfoArtist = "";
	                 this.this$0.trackInfoAlbum = "";
	                 this.this$0.trackInfoYear = "";
	             }
	             this.this$0.trackInfoShoutcast = "";
	             this.this$0.trackInfoDescription = this.val$temp.description;
	             this.this$0.setTitle();
	             this.this$0.showingTrackInfo = true;
	             this.this$0.startProgressUpdate();
	             this.this$0.showDialog(2);
	         }
}
