/*
 * Persists a registered cache map on a worker thread while running in the foreground. The request
 * names a file; the map that AudioCacheService has under that name is written to the private file
 * of the same name. A local broadcast then reports SAVED or ERROR with the file name. The
 * notification helper is shared with AudioCacheUpdater.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, and reports
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.miritix.rebeccamalope.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a cache file write, on the channel that AudioCacheService creates
    static Notification notification(Context context) {
        // The channel id must match the one AudioCacheService creates, or on newer Android
        // versions the notification is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // The map stays shared with the other users of AudioCacheService, which is why writeTo
        // takes the map's lock while writing.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "SAVED";
        if (map == null) {
            // With nothing registered under the name the file is left untouched.
            action = "ERROR";
        } else {
            // MODE_PRIVATE replaces the file's earlier contents instead of appending to them.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            } catch (IOException e) {
                action = "ERROR";
            }
        }
        Intent result = new Intent(PREFIX + "AudioCacheSaver.broadcast." + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
