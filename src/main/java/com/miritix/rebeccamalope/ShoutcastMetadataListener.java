/*
 * A callback pair for a stream status lookup: the status together with its stream URL, or a
 * failure with no details.
 */
package com.miritix.rebeccamalope;

/**
 * Receives a live stream's status from ItemInfoTask.
 */
interface ShoutcastMetadataListener {
    // streamId is the URL that was looked up
    void onMetadataLoaded(String streamId, ShoutcastInfo info);

    void onMetadataNotLoaded();
}
