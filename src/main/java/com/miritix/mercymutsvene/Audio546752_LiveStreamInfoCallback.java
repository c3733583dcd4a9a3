/*
 * Passes the fetched track info for one item to the activity. On error it records the URL in
 * lastBadUrl, but only for status -3 or -1.
 */
package com.miritix.mercymutsvene;

final class Audio546752_LiveStreamInfoCallback implements HttpTrackInfoTask.DownloadCallback {
    final Audio546752 audio;
    final AudioItem item;
    Audio546752_LiveStreamInfoCallback(Audio546752 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ItemResult info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int status) {
        if (status == -3 || status == -1)
            audio.lastBadUrl = url;
    }
}
