/*
 * Uses one retriever per task on the AsyncTask background thread and passes its TrackInfo to
 * onPostExecute on the UI thread. The retriever is freed whatever the outcome.
 */
package com.miritix.mercymutsvene;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its url in the background and hands them to the callback. A track
 * that can't be read gives an empty TrackInfo, so the callback always runs unless the task is
 * cancelled.
 */
final class StreamInfoLoader extends AsyncTask<String, Void, TrackInfo> implements PendingTask {
    private final LoadCallback callback;

    StreamInfoLoader(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Only params[0], the track's url, is read.
     */
    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over http.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new TrackInfo();
        } finally {
            try {
                // release runs in finally, so the retriever is freed both after the return above
                // and after a caught failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onLoaded(info);
    }
}
