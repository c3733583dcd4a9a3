package com.miritix.mercymutsvene;

final class Audio546754$16
implements HttpTrackInfoTask.DownloadCallback {
    final Audio546754 this$0;
    final AudioItem val$temp;

    Audio546754$16(Audio546754 audio, AudioItem audioItem) {
	             this.this$0 = audio;
	             this.val$temp = audioItem;
	         }

    @Override
    public final void onResult(ItemResult itemResult) {
	             this.this$0.showTrackInfo(this.val$temp, itemResult);
	         }

    @Override
    public final void onError(String html, int errorCode) {
	             // Only error codes -3 and -1 store the HTML; any other code leaves lastBadHtml as
	             // it was.
	             if (errorCode == -3 || errorCode == -1) {
	                 this.this$0.lastBadHtml = html;
	             }
	         }
}
