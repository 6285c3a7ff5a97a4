/*
 * An immutable snapshot of a stream's listener counts, online state, bitrate and current song,
 * with one shared instance standing for no status.
 */
package com.miritix.rebeccamalope;

/**
 * A live stream's status, as its Shoutcast server reports it on the status page (7.html).
 */
final class ShoutcastInfo {
    /**
     * All counts are zero and the title is empty, so code that reads a field of the empty status
     * still gets a value instead of null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Callers read the package-private final fields directly; only songTitle goes through a
     * getter.
     */
    final int currentListeners;
    // 0 when the stream is down, 1 when it is up
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // In kbit/s
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * No status. There is only one instance, so callers compare with it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null: "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
