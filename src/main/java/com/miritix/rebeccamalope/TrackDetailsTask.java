/*
 * doInBackground points a fresh MediaMetadataRetriever at the source through the subclass's
 * setDataSource, copies four tags into a NativeAssetInfo and always releases the retriever.
 * onPostExecute then hands that result, or null on failure, to whichever callbacks were given.
 * path must be set before onPostExecute, because it is passed to the listener as it stands.
 */
package com.miritix.rebeccamalope;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of a file that is not a live stream, for AssetInfoTask
 * and MetadataLoadTask, and reports them to the listener the task was made with.
 */
abstract class TrackDetailsTask<Params> extends ItemLoadTask<Params, NativeAssetInfo> {
    private final InfoCallback infoCallback;
    private final AssetInfoListener assetInfoListener;
    // What AssetInfoListener gets as the path
    String path;

    TrackDetailsTask(InfoCallback infoCallback, AssetInfoListener assetInfoListener) {
        this.infoCallback = infoCallback;
        this.assetInfoListener = assetInfoListener;
    }

    // Points the retriever at the file; throws a RuntimeException when it cannot be read
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    @Override
    protected NativeAssetInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used; any further params given to execute are ignored.
            setDataSource(retriever, sources[0]);
            NativeAssetInfo info = new NativeAssetInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release sits in finally so that the retriever is freed on success and on failure
            // alike.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(NativeAssetInfo info) {
        // Either callback may be null; InfoCallback gets the result even when it is null, while
        // the listener gets the separate not-loaded call instead.
        if (infoCallback != null) {
            infoCallback.onTrackDetails(info);
        }
        if (assetInfoListener != null) {
            if (info != null) {
                assetInfoListener.onMetadataLoaded(path, info);
            } else {
                assetInfoListener.onMetadataNotLoaded();
            }
        }
    }
}
