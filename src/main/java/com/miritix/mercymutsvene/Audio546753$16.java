package com.miritix.mercymutsvene;

final class Audio546753$16
implements HttpTrackInfoTask.DownloadCallback {
    final Audio546753 this$0;
    final AudioItem val$temp;

    Audio546753$16(Audio546753 audio, AudioItem audioItem) {
	             this.this$0 = audio;
	             this.val$temp = audioItem;
	         }

    @Override
    public final void onResult(ItemResult itemResult) {
	             this.this$0.showTrackInfo(this.val$temp, itemResult);
	         }

    @Override
    public final void onError(String url, int errorCode) {
	             // Only error codes -3 and -1 record the URL; any other code leaves lastFailedUrl
	             // as it was.
	             if (errorCode == -3 || errorCode == -1) {
	                 this.this$0.lastFailedUrl = url;
	             }
	         }
}
