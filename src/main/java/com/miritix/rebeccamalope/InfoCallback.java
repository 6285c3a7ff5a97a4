/*
 * Lets both tag-reading tasks report through one method.
 */
package com.miritix.rebeccamalope;

/**
 * Receives a file's tags from AssetInfoTask or MetadataLoadTask: null when the file cannot be read.
 */
interface InfoCallback {
    void onTrackDetails(TrackDetails details);
}
