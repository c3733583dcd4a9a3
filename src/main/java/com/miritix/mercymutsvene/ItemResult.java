/*
 * Plain holder for one stream's listener counts, status, bitrate and announced name, filled field
 * by field by its reader. Every field starts at zero or "", so a field left unfilled reads as
 * unknown.
 */
package com.miritix.mercymutsvene;

/**
 * What a stream server reports about a live stream, read by HttpTrackInfoTask from its 7.html
 * page. empty() is the one "nothing known" result; callers test for it by identity.
 */
final class ItemResult {
    private static final ItemResult EMPTY = new ItemResult();

    int currentListeners;
    /** Stream status: 0 when the source is offline. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    /** The last 7.html field, the name the server announces for what it plays now. */
    String serverName = "";

    static ItemResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names nothing. */
    String getServerName() {
        return serverName;
    }
}
