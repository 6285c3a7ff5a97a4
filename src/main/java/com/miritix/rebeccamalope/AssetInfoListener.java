/*
 * Callback pair through which a metadata task returns a file's tags or reports that none were
 * read.
 */
package com.miritix.rebeccamalope;

/**
 * Receives a file's tags from AssetInfoTask or MetadataLoadTask.
 */
interface AssetInfoListener {
    // path is the file's URL, null for a bundled file
    void onMetadataLoaded(String path, NativeAssetInfo info);

    void onMetadataNotLoaded();
}
