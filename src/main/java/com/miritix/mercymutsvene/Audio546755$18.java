package com.miritix.mercymutsvene;

final class Audio546755$18 implements Runnable {

	final Audio546755 owner;
	final AudioItem item;


	Audio546755$18(Audio546755 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
	
}
