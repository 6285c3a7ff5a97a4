package com.miritix.rebeccamalope;

/**
 * Receives a live stream's status from ItemInfoTask: ShoutcastInfo.empty() when it was not found.
 */
interface TaskLoadCallback {
    void onTaskLoaded(ShoutcastInfo info);
}
