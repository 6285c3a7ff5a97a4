/*
 * Declares what a bound client asks of the audio cache: it can change an entry's weight, status or
 * pin, start, cancel or delete downloads, and ask whether a key is tracked or cached and where its
 * final and temporary files live.
 */
package com.miritix.rebeccamalope;

import android.app.PendingIntent;

import com.miritix.rebeccamalope.CacheItem.CacheItemStatus;

/**
 * What a bound client may ask of the audio cache. Keys are item URLs.
 */
public interface AudioCacheApi {
    void setItemWeight(String key, int weight);

    void setItemStatusAndWeight(String key, int weight, CacheItemStatus status);

    void setItemStatus(String key, CacheItemStatus status);

    void setItemPinned(String key, boolean pinned);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getItemFilePath(String key);

    String getItemTempPath(String key);
}
