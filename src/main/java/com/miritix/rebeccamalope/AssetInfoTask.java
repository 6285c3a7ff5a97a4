/*
 * Metadata reader for files packed into the app's assets. It gives MediaMetadataRetriever the
 * descriptor's offset and length, because an asset descriptor points into the shared package file.
 * It then closes the descriptor in a finally block, even when setDataSource throws, so execute()
 * takes ownership of it.
 */
package com.miritix.rebeccamalope;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file. execute() takes its descriptor from AssetManager.openFd, and
 * closes it.
 */
final class AssetInfoTask extends TrackDetailsTask<AssetFileDescriptor> {

    AssetInfoTask(InfoCallback callback) {
        // Each constructor passes one of the two receivers and null for the other.
        super(callback, null);
    }

    AssetInfoTask(AssetInfoListener listener) {
        super(null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The screens hand the descriptor over without closing it
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
