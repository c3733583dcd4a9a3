/*
 * An immutable set of four tag strings, built either empty or from a retriever. Values are trimmed
 * and never null, so callers can test for a tag with isEmpty().
 */
package com.miritix.mercymutsvene;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. Each field is "" when the file has no such tag or can't be read.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** No tags known. */
    TrackInfo() {
        title = artist = album = year = "";
    }

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * extractMetadata gives null for a missing tag; that and whitespace-only values both end as
     * "", so "  " reads the same as no tag.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
