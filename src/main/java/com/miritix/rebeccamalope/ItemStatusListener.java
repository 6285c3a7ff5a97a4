/*
 * Receives the new CacheItem status of the entry stored under key.
 */
package com.miritix.rebeccamalope;

import com.miritix.rebeccamalope.CacheItem.CacheItemStatus;

public interface ItemStatusListener {
    void onStatusChanged(String key, CacheItemStatus status);
}
