/*
 * Supplies the data source for its superclass: a remote URL, which is also kept in the inherited
 * path field. Which constructor is used decides whether a callback or a listener receives the
 * results.
 */
package com.miritix.rebeccamalope;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. execute() takes its URL.
 */
final class MetadataLoadTask extends TrackDetailsTask<String> {

    MetadataLoadTask(InfoCallback callback) {
        super(callback, null);
    }

    MetadataLoadTask(AssetInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        path = url;
        // The overload with headers reads from the network; the other one takes a local path
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
