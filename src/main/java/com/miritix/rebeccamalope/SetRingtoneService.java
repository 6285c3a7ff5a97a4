/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, copyToSharedStorage copies the track's bytes into the public directory
 * for that type, and addToMediaStore registers the copy so that RingtoneManager can point the
 * chosen default at the new row's uri. On success, on an IOException or on a null insert result,
 * exactly one broadcast goes out, carrying only its action.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification sound or
 * alarm sound. The result goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.miritix.rebeccamalope.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, which an asset item's uri is relative to. */
    public static final String AUDIO_FOLDER = "com.miritix.rebeccamalope.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both result broadcasts carry no extras: the action alone tells the outcome.
     */
    public static final String RINGTONE_SET = "com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.miritix.rebeccamalope.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to the ringtone, which also selects DIRECTORY_RINGTONES below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and changes only after the default has been set, so any exit before that
        // reports failure.
        String result = ERROR;
        try {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            // ContentResolver.insert can return null when the provider gives no row; the default
            // is then left as it was.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException e) {
            // The file could not be had: the result stays ERROR
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(result);
        // With this category the intent reaches only receivers whose filter also lists
        // CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast stays in this process, so only receivers registered with
        // LocalBroadcastManager hear the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    // A bundled asset is read from the playlist's folder, a remote file over HTTP
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, unknown values included, lands in the
        // ringtones directory.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false when the directory already exists, so its result isn't checked; if
        // the directory is still missing, the FileOutputStream below throws FileNotFoundException,
        // which is an IOException.
        dir.mkdirs();
        // The copy takes the uri's last segment as its name, so a second copy of the same track
        // overwrites the first; a uri ending in songs/intro.mp3 becomes intro.mp3 in the chosen
        // directory.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        // An asset path is joined to the folder with a slash unless the folder is null or empty:
        // folder tracks and uri a.mp3 open tracks/a.mp3.
        if (item.isAsset()) {
            in = getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The nested try blocks close the output before the input, and close the input even when
        // the output can't be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks until read returns -1 at end of stream; a read can return
                // fewer bytes than the buffer holds, so only count bytes are written.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    // The row carries the flag of the sound's type. An earlier row for the same file is replaced.
    private Uri addToMediaStore(File file, String title, int type) {
        // The absolute path is both the DATA column and the key that the delete below matches on.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file's extension alone; an unknown extension gives
        // null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For a known type exactly one of the three flags is true; any other type sets all three
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The delete must come before the insert, or it would remove the new row as well.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
