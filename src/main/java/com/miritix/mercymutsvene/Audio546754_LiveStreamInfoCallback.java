package com.miritix.mercymutsvene;

final class Audio546754_LiveStreamInfoCallback
implements HttpTrackInfoTask.DownloadCallback {
    final Audio546754 owner;
    final AudioItem item;

    Audio546754_LiveStreamInfoCallback(Audio546754 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult itemResult) {
        owner.showTrackInfo(item, itemResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the url; any other code leaves lastBadUrl as
        // it was.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
