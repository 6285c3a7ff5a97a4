/*
 * Loads a saved cache map on an IntentService worker thread. The request names a file in private
 * storage, and the file's entries are read into a new map. That map is registered with
 * AudioCacheService under the file name, and a local broadcast reports the outcome. The reply
 * carries the file name and the MERGE_AND_DELETE flag unchanged, so the receiver can match it to
 * its request.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a map, registers the map
 * under that name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.miritix.rebeccamalope.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", filename);
        // Only passed through: this service reads the flag and does nothing else with it.
        result.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        String action = "LOADED";
        // A missing file is its own outcome rather than an error, and no map is registered for it.
        if (!getFileStreamPath(filename).exists()) {
            action = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                map.readFrom(in);
                // Registered before LOADED goes out, as the service takes the map by its name
                AudioCacheService.registerCache(filename, map);
            } catch (IOException | IllegalArgumentException e) {
                // A truncated file fails with IOException and an unknown status name with
                // IllegalArgumentException, and either way the partly read map is dropped
                // unregistered.
                action = "ERROR";
            }
        }
        result.setAction(PREFIX + "AudioCacheLoader.broadcast." + action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
