/*
 * Each start request is either a download, queued on a single worker thread, or a cancel, handled
 * at once on the main thread. A download broadcasts DOWNLOADING, then PROGRESS at most every half
 * second, then one of DOWNLOADED, CANCELLED or ERROR. Every result carries the request's URL, path
 * and cache name. The two threads share requested and cancelled, which is why both are concurrent
 * maps. running counts unfinished downloads, and the service stops itself once that count is back
 * to zero.
 */
package com.miritix.rebeccamalope;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL over HTTP to TO_PATH, one request at a time, and reports through local
 * broadcasts. A CANCEL request stops the downloads of its URL that were requested before it,
 * whether queued or running.
 */
public class FileDownloader extends Service {
    /**
     * Bytes go to TO_PATH plus this suffix and are renamed onto TO_PATH only after the whole body
     * has been read without a cancel.
     */
    static final String TEMP_SUFFIX = ".part";
    private static final String PREFIX = "com.miritix.rebeccamalope.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private ExecutorService executor;
    // URLs of the requests not finished yet, and the time of the last cancel of each URL
    private final Map<String, Long> requested = new ConcurrentHashMap<>();
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    /**
     * Both fields are guarded by the service's lock. lastStartId is the newest start id;
     * stopSelf(int) stops only for the newest one, so a request that arrives meanwhile keeps the
     * service alive.
     */
    private int running;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        boolean isCancel = (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction());
        synchronized (this) {
            lastStartId = startId;
            if (!isCancel) {
                // Only downloads are counted, because a cancel has no work left once this method
                // returns.
                running++;
            }
        }
        if (isCancel) {
            cancelled.put(url, timestamp);
            if (!requested.containsKey(url)) {
                // Nothing to stop, so it is cancelled already
                send(result("CANCELLED", intent));
                stopIfIdle();
            }
        } else {
            requested.put(url, timestamp);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    synchronized (FileDownloader.this) {
                        running--;
                    }
                    stopIfIdle();
                }
            });
        }
        // NOT_STICKY means the system never restarts the service with a null intent, which matters
        // because this method reads the intent without a check.
        return START_NOT_STICKY;
    }

    private synchronized void stopIfIdle() {
        // Runs after each download and after a cancel that is answered at once.
        if (running == 0) {
            stopSelf(lastStartId);
        }
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelled.get(url);
        // A request stamped 100 followed by a cancel stamped 150 gives true, while a later request
        // stamped 200 still runs. Only one cancel time is kept per URL, so the latest cancel
        // decides.
        return cancelTime != null && cancelTime >= timestamp;
    }

    // A broadcast with the request's URL, path and cache name
    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        intent.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request) {
        String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
        long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(file.getPath() + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A cancel that arrived while the request waited in the queue ends it before any
            // connection is opened.
            if (isCancelled(url, timestamp)) {
                send(result("CANCELLED", request));
                return;
            }
            send(result("DOWNLOADING", request));
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success. Any other code, including a redirect the connection does
            // not follow by itself, becomes ERROR with the code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is then
            // reported as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
            long progressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The cancel check runs once per chunk, so a cancel stops the transfer within
                    // one read. The break leaves the partial file for the check after the loop.
                    if (isCancelled(url, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = now;
                        send(result("PROGRESS", request)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The check is repeated because the loop also ends normally when the cancel comes
            // after the last read. In both cases the streams are already closed before part is
            // deleted.
            if (isCancelled(url, timestamp)) {
                part.delete();
                send(result("CANCELLED", request));
            } else if (part.renameTo(file)) {
                // The autoplay flag and intent are passed through from the request unchanged for
                // the receiver to act on.
                PendingIntent autoplayIntent = request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
                send(result("DOWNLOADED", request)
                        .putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                        .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Every failure, including a failed rename, removes the partial file so no partial
            // data stays behind.
            part.delete();
            send(result("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This runs on every path, so a cancel for this URL that arrives afterwards is
            // answered CANCELLED at once.
            requested.remove(url);
        }
    }
}
