/*
 * Routes the outcome of one item's track-info download back into the owning Audio546755 screen. A
 * result is shown for the item; a failure only notes the url.
 */
package com.miritix.mercymutsvene;

/**
 * Callback for downloading one AudioItem. On success, the owner receives both the item and the
 * result.
 */
final class Audio546755_LiveStreamInfoCallback implements HttpTrackInfoTask.DownloadCallback {

	final Audio546755 owner;
	final AudioItem item;
	
	Audio546755_LiveStreamInfoCallback(Audio546755 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(ItemResult result) {
		// The item given at construction is passed along, so the owner knows which item the result
		// belongs to.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only these failure codes record the url
		if (code == -3 || code == -1) {
			// Other codes leave lastBadUrl as it was.
			owner.lastBadUrl = url;
		}
	}
}
