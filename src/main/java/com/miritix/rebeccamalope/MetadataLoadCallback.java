package com.miritix.rebeccamalope;

/**
 * Receives a file's tags from AssetInfoTask or MetadataLoadTask. A tag that cannot be read is
 * null, all four of them when the file cannot be read.
 */
interface MetadataLoadCallback {
    void onMetadataLoaded(String title, String artist, String album, String year);
}
