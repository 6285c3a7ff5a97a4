/*
 * A mutable record the cache keeps per URL: its status, the pinned flag, its cache file name and a
 * weight. A new entry starts as NONE with no file.
 */
package com.miritix.rebeccamalope;

/**
 * One entry of an AudioCacheMap: what the cache knows of an item URL.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // Pinned and downloaded are one flag: set when the download finishes, and by setItemPinned
    public boolean pinned;
    // Name of the file in the cache directory, "" when none was assigned
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    int weight;

    /**
     * Makes a new object on every call, so a caller can change it without touching any other
     * entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
