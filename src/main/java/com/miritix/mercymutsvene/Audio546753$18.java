package com.miritix.mercymutsvene;

final class Audio546753$18
implements Runnable {
    final Audio546753 this$0;
    final AudioItem val$temp;

    Audio546753$18(Audio546753 audio, AudioItem audioItem) {
	             this.this$0 = audio;
	             this.val$temp = audioItem;
	         }

    /**
     * Fallback without tag data: only title and description come from the item, all other fields
     * are cleared before dialog 2 opens.
     */
    @Override
    public final void run() {
	             this.this$0.removeDialog(3);
	             this.this$0.stopProgressUpdate();
	             this.this$0.startProgressUpdate();
	             this.this$0.trackInfoTitle = this.val$temp.title;
	             this.this$0.trackInfoArtist = "";
	             this.this$0.trackInfoAlbum = "";
	             this.this$0.trackInfoYear = "";
	             this.this$0.trackInfoShoutcast = "";
	             this.this$0.trackInfoDescription = this.val$temp.description;
	             this.this$0.setTitle();
	             this.this$0.showingTrackInfo = true;
	             this.this$0.showDialog(2);
	         }
}
