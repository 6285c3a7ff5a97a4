/*
 * Records a finished download in a cache file, which may not be the one in use. It takes the map
 * registered under that file name, or else reads the file into a new map, then gives the key its
 * file name, pinned flag and DOWNLOADED status. The whole map is then written back. The reply
 * echoes every extra of the request so the sender can go on to autoplay. It runs in the foreground
 * with the saver's notification.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.rebeccamalope.CacheItem.CacheItemStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, a cache that is not
 * current, and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.miritix.rebeccamalope.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        // A map still registered under the name is updated too, so a switch back to it finds the
        // download
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "SAVED";
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing file is not an error: the new map then holds only this entry when
                // written.
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        map.readFrom(in);
                    }
                }
            }
            // Only the name part of PATH is kept, so getFilePath finds the file only if it lies in
            // the cache directory.
            map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            // These setters tell statusListener of each change, but only when the map is a
            // registered one with a listener; a new map has none.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failed read skips the write, so the file on disk keeps its old contents.
            action = "ERROR";
        }
        // The request's extras go back, AUTOPLAY and AUTOPLAY_INTENT among them
        Intent result = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
