/*
 * Holds one screen's tracks, which PlaylistExpander builds from resource arrays and RSS feeds and
 * LoadTask saves to and reloads from JSON in private files. Navigation never reorders the rows.
 * moveToNext and moveToPrevious look up currentIndex, which is a row index, in the play order and
 * step along it under the repeat mode. In SEQUENTIAL mode the play order is the identity; in
 * SHUFFLE mode it is the stored playOrder permutation. LoadTask and PlaylistExpander each track a
 * mode that another thread may set to CANCELLED, and their final results never replace it. A
 * LoadTask must open a file before readPlaylist.
 */
package com.miritix.rebeccamalope;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A screen's list of tracks with its current index, repeat and shuffle modes. Two objects are the
 * same playlist (isSame) when they carry the same id, such as "Audio538942/playlist_0".
 */
public class Playlist {
    /**
     * OFF stops at either end of the order. ONE_TRACK only affects an automatic advance.
     * ALL_TRACKS wraps around in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is the user's next; AUTOMATIC is the advance at the end of a track, which stays on
     * the track under ONE_TRACK.
     */
    public enum TriggerReason { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    /** The assets folder that holds the asset items, or null. */
    public String folder;
    /**
     * Both modes are read again on every move, so a change takes effect at the next move.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Never null: the screens call name() on it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Metadata of an expanded podcast feed's channel
    public String author;
    public String description;
    public String image;
    public String genre;
    public String copyright;
    public String location;
    public String album;

    /**
     * Rows in the order they were built or loaded; only build and fromJson add to this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A row index, not a position in the play order; -1 means there is no current track.
     */
    private int currentIndex = -1;
    /** The shuffled play order, a permutation of the row indexes; the rows themselves never move. */
    private int[] playOrder;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * True only when the log level for the tag "Playlist" is DEBUG or lower on the device.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /**
     * True when the arrays hold an entry that must be expanded off the UI thread: a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        // Walks only as far as the shorter of the two arrays. typeOf throws
        // IllegalArgumentException for a word that names no AudioItem.Type.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.Type.FEED)
                return true;
        }
        return false;
    }

    private static AudioItem.Type typeOf(String word) {
        // Locale.US keeps the upper-casing independent of the device language, so " feed " becomes
        // FEED.
        return AudioItem.Type.valueOf(word.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    /** Returns null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check is made here, so a bad index makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex itself is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Compares the items' fields, so a reloaded copy of an item is found. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item))
                return i;
        }
        return -1;
    }

    /**
     * Items with a null uri are skipped, so a null argument returns -1. For duplicate uris the
     * first row wins.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            final String itemUri = items.get(i).uri;
            if (itemUri != null && itemUri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The same logical playlist: the same id. False for null. */
    public boolean isSame(Playlist playlist) {
        // A playlist with a null id matches nothing, not even itself.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /**
     * Compares references only, unlike isSame, which compares ids.
     */
    public boolean isIdentical(Object object) {
        return this == object;
    }

    /** The same items in the same play order; always true for the same object. */
    public boolean hasSameShuffle(Playlist playlist) {
        if (playlist == this)
            return true;
        if (playlist == null || playlist.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), playlist.items.get(i)))
                return false;
        }
        // Two sequential playlists that never shuffled both have a null playOrder and compare
        // equal. A shuffled copy never equals an unshuffled one.
        return Arrays.equals(playOrder, playlist.playOrder);
    }

    /** Makes a new random play order. The rows and the current index stay where they are. */
    public void shuffle() {
        // The permutation is built in a list so Collections.shuffle can randomize it; an empty
        // playlist gives an empty order.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++)
            playOrder[i] = order.get(i);
    }

    private int[] getPlayOrder() {
        // A missing order, or one whose length no longer matches the rows, is remade. Switching to
        // SEQUENTIAL leaves playOrder untouched, so switching back resumes the same order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder == null || playOrder.length != items.size())
                shuffle();
            return playOrder;
        }
        // SEQUENTIAL returns a new identity array on each call, for example {0, 1, 2} for three
        // rows.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }

    /**
     * A linear search that returns -1 when index is not in the order, such as currentIndex -1.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Moves the current index to the next track of the play order. Returns false when there is
     * none: the end of the order without ALL_TRACKS, or an empty list.
     */
    public boolean moveToNext(TriggerReason reason) {
        final int[] order = getPlayOrder();
        if (order.length == 0)
            return false;
        // An automatic advance under ONE_TRACK keeps the index and reports success, so the same
        // track plays again. A manual next moves on as usual.
        if (reason == TriggerReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no current track the position is -1, so the first entry of the order becomes
        // current. Example: with order {2, 0, 1} and currentIndex 1 the position is 2. Under
        // ALL_TRACKS the next track is order[0] = 2; otherwise the move fails and currentIndex
        // stays 1.
        final int position = positionOf(order, currentIndex);
        if (position + 1 < order.length)
            currentIndex = order[position + 1];
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = order[0];
        else
            return false;
        return true;
    }

    public boolean moveToPrevious() {
        final int[] order = getPlayOrder();
        // With no current track the position is -1, and only ALL_TRACKS then finds a previous
        // track: the last one in the order. The length check keeps an empty list from reading
        // order[-1].
        final int position = positionOf(order, currentIndex);
        if (position > 0)
            currentIndex = order[position - 1];
        else if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 0)
            currentIndex = order[order.length - 1];
        else
            return false;
        return true;
    }

    /**
     * org.json drops a key whose value is null, so null fields leave no key, and fromJson's
     * getString reads a missing key back as null. playbackState is not written, so a loaded
     * playlist starts Stopped.
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("author", author);
        json.put("description", description);
        json.put("image", image);
        json.put("genre", genre);
        json.put("copyright", copyright);
        json.put("location", location);
        json.put("album", album);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            final JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            itemJson.put("type", item.type.name());
            array.put(itemJson);
        }
        json.put("items", array);
        // Only written once a shuffle has happened.
        if (playOrder != null)
            json.put("playOrder", new JSONArray(playOrder));
        return json;
    }

    private static String getString(JSONObject json, String key) {
        // optString alone would turn a missing key or a JSON null into ""; isNull catches both
        // cases and keeps null.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist(getString(json, "id"), getString(json, "name"));
        playlist.folder = getString(json, "folder");
        playlist.author = getString(json, "author");
        playlist.description = getString(json, "description");
        playlist.image = getString(json, "image");
        playlist.genre = getString(json, "genre");
        playlist.copyright = getString(json, "copyright");
        playlist.location = getString(json, "location");
        playlist.album = getString(json, "album");
        // valueOf throws IllegalArgumentException for an unknown name, and getString throws
        // JSONException for a missing key. readPlaylist turns both into an IOException.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject itemJson = array.getJSONObject(i);
            final AudioItem item = new AudioItem(getString(itemJson, "uri"), getString(itemJson, "title"),
                    getString(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
            item.artist = getString(itemJson, "artist");
            item.album = getString(itemJson, "album");
            item.year = getString(itemJson, "year");
            playlist.items.add(item);
        }
        // Restored without a range check.
        playlist.currentIndex = json.getInt("currentIndex");
        final JSONArray order = json.optJSONArray("playOrder");
        // An order of the wrong length is dropped, and getPlayOrder reshuffles the next time one
        // is needed.
        if (order != null && order.length() == playlist.items.size()) {
            playlist.playOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++)
                playlist.playOrder[i] = order.getInt(i);
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist file, <Screen>_playlist.json in the app's private files. The
     * file's first line holds the save time, so open reads the timestamp without parsing the
     * playlist; readPlaylist then parses the whole file. Another thread cancels the task by setting
     * mode to CANCELLED.
     */
    public static class LoadTask {
        public enum LoadMode { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a cancel set on another thread is seen by the next check in open or
         * readPlaylist.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        /** When the file was saved, in ms since the epoch; set by open. */
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public LoadTask() {
        }

        public LoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return mode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }

        public boolean isFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        /**
         * Reads the timestamp from the first line. A missing file throws FileNotFoundException; a
         * first line that holds no timestamp leaves the task failed.
         */
        public void open(Context context, String filename) throws IOException {
            this.filename = filename;
            // A task cancelled before opening reads nothing, and timestamp stays 0.
            if (mode == LoadMode.CANCELLED)
                return;
            mode = LoadMode.RUNNING;
            final String line;
            final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }
            try {
                // save writes the first line as {"timestamp":N, so a first line {"timestamp":1234,
                // becomes {"timestamp":1234} once the trailing comma is cut and a closing brace is
                // added.
                if (line == null || !line.endsWith(","))
                    throw new JSONException("no timestamp in " + filename);
                timestamp = new JSONObject(line.substring(0, line.length() - 1) + "}").getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoadMode.FAILED);
            }
        }

        /**
         * synchronized and conditional, so a result never replaces CANCELLED, whether the cancel
         * came before or during the work.
         */
        private synchronized void finish(LoadMode result) {
            if (mode != LoadMode.CANCELLED)
                mode = result;
        }

        /** Parses the file that open read the timestamp of. Returns null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (mode == LoadMode.CANCELLED)
                return null;
            final StringBuilder text = new StringBuilder();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                final char[] buffer = new char[8192];
                // The whole file is read, because the playlist object follows the timestamp inside
                // one JSON object.
                for (int count; (count = reader.read(buffer)) != -1; )
                    text.append(buffer, 0, count);
            } finally {
                reader.close();
            }
            try {
                // The timestamp sits in the same top-level object, so only the "playlist" key is
                // needed here.
                playlist = fromJson(new JSONObject(text.toString()).getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                // The task is marked failed before throwing, so isFailed reports it to whoever
                // checks afterwards.
                finish(LoadMode.FAILED);
                throw new IOException("bad playlist file " + filename, e);
            }
            finish(LoadMode.FINISHED);
            // A cancel that arrived during parsing makes finish leave the mode alone, and the
            // parsed playlist is dropped.
            return isCancelled() ? null : playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist passed to the LoadTask(Playlist) constructor.
            this.filename = filename;
            mode = LoadMode.RUNNING;
            final String text;
            try {
                // The newline after the comma keeps the timestamp alone on the first line, which
                // open relies on. toJson's text contains no line breaks of its own.
                text = "{\"timestamp\":" + System.currentTimeMillis() + ",\n\"playlist\":" + playlist.toJson() + "}\n";
            } catch (JSONException e) {
                finish(LoadMode.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(LoadMode.FINISHED);
        }
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, types).
     * A "feed" entry is expanded: its RSS feed is fetched and its episodes take its place. The
     * expansion runs on a worker thread and another thread may cancel it.
     */
    public static class PlaylistExpander {
        /** The playlist's id, such as "Audio538942/playlist_0"; the part before "/" names its assets folder. */
        public String id;
        public String name;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String description;
        public String image;
        public String genre;
        public String copyright;
        public String location;
        public String album;

        /**
         * The namespace URI of the iTunes podcast tags; tagOf maps it to the "itunes:" prefix.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * The tracks collected by addTracks; build adds them to the new playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Uses LoadTask's modes. Every move away from RUNNING is a compare-and-set, so a CANCELLED
         * set by another thread is never overwritten.
         */
        private final AtomicReference<LoadTask.LoadMode> mode = new AtomicReference<>(LoadTask.LoadMode.PENDING);
        /**
         * Non-null only while a feed is being read, which is the window in which cancel can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves id and name null, and the context is not used. build then gives a playlist with a
         * null id, which isSame never matches.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return mode.get() == LoadTask.LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode.get() == LoadTask.LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return mode.get() == LoadTask.LoadMode.CANCELLED;
        }

        /** Safe from any thread: a feed being read is disconnected. */
        public void cancel() {
            mode.set(LoadTask.LoadMode.CANCELLED);
            // The field is read once into a local, so addFeed resetting it to null cannot slip in
            // between the check and the disconnect. The disconnect makes a blocked read throw;
            // addTracks then leaves the mode CANCELLED, because its compare-and-set expects
            // RUNNING.
            final HttpURLConnection connection = this.connection;
            if (connection != null)
                connection.disconnect();
        }

        /** Adds the tracks of the four arrays with the given resource ids. */
        public PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            // titles, descriptions and types are indexed like files, so they must be at least as
            // long as files.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds one track per entry; a feed adds its episodes. A feed that cannot be read fails the expansion. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call does any work. A second call, or one made after cancel, returns
            // without adding tracks.
            if (!mode.compareAndSet(LoadTask.LoadMode.PENDING, LoadTask.LoadMode.RUNNING))
                return this;
            try {
                // A cancel stops the loop before the next entry. Tracks already added stay, but
                // build then returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final AudioItem.Type type = typeOf(types[i]);
                    // A feed entry's own title and description are not used; its episodes supply
                    // their own.
                    if (type == AudioItem.Type.FEED)
                        addFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                mode.compareAndSet(LoadTask.LoadMode.RUNNING, LoadTask.LoadMode.FAILED);
                return this;
            }
            mode.compareAndSet(LoadTask.LoadMode.RUNNING, LoadTask.LoadMode.FINISHED);
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            // openConnection does no network I/O yet; the request goes out at getResponseCode,
            // after the cancel check.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            this.connection = connection;
            try {
                // A cancel that came before the connection was visible to cancel() stops here.
                if (isCancelled())
                    return;
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the byte order mark.
                parser.setInput(in, null);
                parseFeed(parser);
            } finally {
                // Cleared before the disconnect, so a later cancel never reaches a finished
                // connection.
                this.connection = null;
                connection.disconnect();
            }
        }

        /** Reads an RSS feed: the channel's metadata, and each item with an enclosure as a "file" track. */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // episode is the item being read, or null while in the channel. inImage marks the
            // channel's <image> block so its title and url do not overwrite the channel's. text
            // gathers the text seen since the last tag.
            AudioItem episode = null;
            boolean inImage = false;
            String channelTitle = null;
            String text = null;
            // The cancel check runs on every parser event, so parsing stops at the next event even
            // before the disconnect makes a read fail.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    final String tag = tagOf(parser);
                    // Text is reset at every start and end tag, so an end tag sees only the text
                    // since the previous tag: for <title>A<b>B</b>C</title> the title is C.
                    text = null;
                    if ("item".equals(tag))
                        episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
                    else if (episode != null && "enclosure".equals(tag))
                        episode.uri = parser.getAttributeValue(null, "url");
                    else if (episode == null && "image".equals(tag))
                        inImage = true;
                    else if (episode == null && "itunes:image".equals(tag))
                        image = parser.getAttributeValue(null, "href");
                    else if (episode == null && "itunes:category".equals(tag) && parser.getAttributeValue(null, "text") != null)
                        genre = parser.getAttributeValue(null, "text");
                } else if (event == XmlPullParser.TEXT) {
                    // Consecutive TEXT events for one element are joined into one value.
                    text = text == null ? parser.getText() : text + parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    final String tag = tagOf(parser);
                    final String value = text != null ? text.trim() : "";
                    text = null;
                    if (episode != null) {
                        if ("title".equals(tag))
                            episode.title = value;
                        else if (("description".equals(tag) || "itunes:summary".equals(tag)) && episode.description == null)
                            episode.description = value;
                        else if ("itunes:author".equals(tag))
                            episode.artist = value;
                        else if ("item".equals(tag)) {
                            if (episode.uri != null) {
                                // author and channelTitle hold only what has been read so far, so
                                // channel tags that come after this item do not fill it in.
                                if (episode.artist == null)
                                    episode.artist = author;
                                episode.album = channelTitle;
                                items.add(episode);
                            }
                            episode = null;
                        }
                    } else if (inImage) {
                        // Inside <image> only url is read, and only while no image is set; the
                        // block's own title is skipped.
                        if ("url".equals(tag) && image == null)
                            image = value;
                        else if ("image".equals(tag))
                            inImage = false;
                    } else if (value.length() > 0) {
                        if ("title".equals(tag))
                            channelTitle = album = value;
                        else if ("description".equals(tag))
                            description = value;
                        else if ("itunes:author".equals(tag))
                            author = value;
                        else if ("category".equals(tag))
                            genre = value;
                        else if ("copyright".equals(tag))
                            copyright = value;
                        else if ("link".equals(tag))
                            location = value;
                    }
                }
            }
        }

        /** The tag's name, with "itunes:" before the names of the iTunes podcast namespace. */
        private static String tagOf(XmlPullParser parser) {
            final String namespace = parser.getNamespace();
            if (namespace == null || namespace.length() == 0)
                return parser.getName();
            // Other namespaces keep their full URI as the prefix, so those tags match none of the
            // names checked above.
            return (ITUNES.equals(namespace) ? "itunes:" : namespace + ":") + parser.getName();
        }

        /** Returns null when the expansion failed or was cancelled. */
        public Playlist build() {
            final LoadTask.LoadMode result = mode.get();
            // A builder whose addTracks never ran is still PENDING and gives an empty playlist.
            if (result == LoadTask.LoadMode.FAILED || result == LoadTask.LoadMode.CANCELLED)
                return null;
            final Playlist playlist = new Playlist(id, name);
            // indexOf > 0 needs text before the slash: "Audio538942/playlist_0" gives folder
            // Audio538942, while "/x" or an id with no slash gives no folder.
            if (id != null && id.indexOf('/') > 0)
                playlist.folder = id.substring(0, id.indexOf('/'));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.genre = genre;
            playlist.copyright = copyright;
            playlist.location = location;
            playlist.album = album;
            // The list is new, but the AudioItem objects in it are the same ones this builder
            // holds.
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
