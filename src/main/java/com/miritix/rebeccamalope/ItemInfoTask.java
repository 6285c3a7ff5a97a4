/*
 * doInBackground runs on a worker thread and records the URL and an error code in fields;
 * onPostExecute then reads those fields on the main thread to report. A task is built for one of
 * two receivers. ResultCallback gets an error and then empty info. ShoutcastMetadataListener gets
 * either the info with its URL or onMetadataNotLoaded. The error code starts as "unreachable" and
 * is changed as the request gets further.
 */
package com.miritix.rebeccamalope;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its Shoutcast server. execute() takes the stream's URL; the
 * status page is 7.html at the root of the same server, one line of seven comma-separated values:
 * current listeners, status, peak, max, unique listeners, bitrate and the song title.
 */
final class ItemInfoTask extends ItemLoadTask<String, ShoutcastInfo> {

    /**
     * onError gets the URL that was passed to execute(), so the screens can compare it with
     * lastBadHtml, and a code: -1 when the server answers with an HTTP error, -3 when the page
     * does not hold the seven values, -2 when the server cannot be reached. onInfoReceived then
     * follows with ShoutcastInfo.empty(), so the dialog opens all the same.
     */
    interface ResultCallback {
        void onInfoReceived(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final ResultCallback resultCallback;
    private final ShoutcastMetadataListener metadataListener;
    private String url;
    private int errorCode;

    ItemInfoTask(ResultCallback callback) {
        this(callback, null);
    }

    ItemInfoTask(ShoutcastMetadataListener listener) {
        this(null, listener);
    }

    /**
     * Exactly one receiver is set and the other stays null; onPostExecute skips the null one.
     */
    private ItemInfoTask(ResultCallback resultCallback, ShoutcastMetadataListener metadataListener) {
        this.resultCallback = resultCallback;
        this.metadataListener = metadataListener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        // -2 stays for any IOException, whether it came from connecting or from reading.
        errorCode = -2;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast 1.x servers send the stream itself instead of the page to anything but a
            // browser. The timeouts keep a silent server from holding the lookup forever.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                // The page is one short line; reading stops after 4 KB in case it is the stream
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[4096];
                int length = 0;
                int count;
                // Each read fills the buffer from length onward, so the loop stops at end of
                // stream or once all 4096 chars are filled.
                while ((length < buffer.length) && ((count = reader.read(buffer, length, buffer.length - length)) != -1)) {
                    length += count;
                }
                // The values stand between HTML tags; the song title may hold commas itself
                String[] values = new String(buffer, 0, length).replaceAll("<[^>]*>", "").trim().split(",", 7);
                // Set before both the count check and the number parsing, so a
                // NumberFormatException in the constructor call below also reports -3.
                errorCode = -3;
                if (values.length < 7) {
                    return null;
                }
                return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // With a metadata listener a failure ends here; only the ResultCallback path goes on to
        // deliver empty info.
        if (info == null) {
            if (resultCallback != null) {
                resultCallback.onError(url, errorCode);
            }
            if (metadataListener != null) {
                metadataListener.onMetadataNotLoaded();
                return;
            }
            info = ShoutcastInfo.empty();
        }
        if (resultCallback != null) {
            resultCallback.onInfoReceived(info);
        }
        if (metadataListener != null) {
            metadataListener.onMetadataLoaded(url, info);
        }
    }
}
