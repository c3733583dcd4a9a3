package com.miritix.mercymutsvene;

/**
 * Receives the tags AssetInfoLoader or StreamInfoLoader read, on the UI thread.
 */
interface LoadCallback {
    /** info is never null; its fields are "" when the file could not be read. */
    void onLoaded(TrackInfo info);
}
