/*
 * A single-method callback that takes the ShoutcastInfo of a finished stream status lookup.
 */
package com.miritix.rebeccamalope;

/**
 * Receives a live stream's status: Audio538973's own ItemInfoCallback implements it. The screen's
 * track-info flow uses ItemInfoResultCallback instead, so no task reports to it.
 */
interface TaskLoadCallback {
    void onTaskLoaded(ShoutcastInfo info);
}
