/*
 * Delivers a file's title, artist, album and year as four separate strings in one call.
 */
package com.miritix.rebeccamalope;

/**
 * Receives a file's tags: Audio538973's own MetadataInfoCallback implements it. The screen's
 * track-info flow uses TrackDetailsCallback instead, so no task reports to it.
 */
interface MetadataLoadCallback {
    void onMetadataLoaded(String title, String artist, String album, String year);
}
