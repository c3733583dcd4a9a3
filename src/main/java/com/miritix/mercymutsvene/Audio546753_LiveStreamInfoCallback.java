package com.miritix.mercymutsvene;

final class Audio546753_LiveStreamInfoCallback
implements HttpTrackInfoTask.DownloadCallback {
    final Audio546753 owner;
    final AudioItem item;

    Audio546753_LiveStreamInfoCallback(Audio546753 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ItemResult itemResult) {
        owner.showTrackInfo(item, itemResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL; any other code leaves lastBadUrl
        // as it was.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
