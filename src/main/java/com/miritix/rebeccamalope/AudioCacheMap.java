/*
 * Holds the audio cache's entries keyed by item URL, each with a file name, status, pin flag and
 * weight, and turns them into paths under the shared download directory. The setters create a
 * missing entry through entry and call statusListener only when a value really changes, while the
 * readers never create entries. writeTo and readFrom give the binary form that the loader, saver
 * and updater services move to and from private files, and merge folds one map into another.
 */
package com.miritix.rebeccamalope;

import android.net.Uri;

import com.miritix.rebeccamalope.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, by item URL. The methods are synchronized: the saver writes the map from
 * its worker thread and the screens' cache tasks change it from theirs.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * Has room for no entries at first, and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    // Where the downloads go; AudioCacheService sets it when it is created
    static String directory = "";

    /**
     * Set from outside, and may stay null, in which case changes go unreported.
     */
    ItemStatusListener statusListener;
    CacheDeleteListener deleteListener;
    /**
     * A LinkedHashMap keeps insertion order, so writeTo writes entries in the order their keys
     * first appeared.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.items = new LinkedHashMap<>(size);
        this.deleteListener = deleteListener;
    }

    // The entry of a key, created when missing
    private CacheItem entry(String key) {
        // Setters go through here, so any setter call makes the key tracked even when the value it
        // sets equals the default.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    /**
     * Entries of the other map replace those with the same key.
     */
    synchronized void merge(AudioCacheMap other) {
        // Takes this map's lock and then the other's, so putAll sees a stable copy of the other
        // map's entries; the entry objects are shared afterwards, not copied.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void setWeight(String key, int weight) {
        CacheItem item = entry(key);
        // Setting the same weight again sends no notice.
        if (item.weight != weight) {
            item.weight = weight;
            changed(key, item);
        }
    }

    synchronized void setWeightAndStatus(String key, int weight, CacheItemStatus status) {
        CacheItem item = entry(key);
        if (item.weight != weight || item.status != status) {
            item.weight = weight;
            item.status = status;
            changed(key, item);
        }
    }

    synchronized void setStatus(String key, CacheItemStatus status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        // The downloaded flag is stored in pinned, which is what isCached reads.
        if (item.pinned != downloaded) {
            item.pinned = downloaded;
            changed(key, item);
        }
    }

    // Only the name is kept, as the file lives in the cache directory
    synchronized void setFilePath(String key, String path) {
        CacheItem item = entry(key);
        // For example "/data/cache/ep1.mp3" keeps "ep1.mp3"; getFilePath later rejoins it with the
        // current directory.
        String name = new File(path).getName();
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(key, item);
        }
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An untracked key is never cached.
        return item != null && item.pinned;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // Untracked keys report NONE rather than null.
        return (item != null) ? item.status : CacheItemStatus.NONE;
    }

    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /**
     * The screens pass an item's fileName as the key, so a key that is not tracked is taken as a
     * file name in the directory. "" when there is no name.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: an entry with fileName "ep1.mp3" gives directory/ep1.mp3, and an untracked key
        // "ep1.mp3" gives the same path.
        String name = (item != null) ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    // The downloader writes here first, and renames the file to getFilePath when it is complete
    String getTempPath(String key) {
        // An empty path stays empty, so callers never get a bare suffix.
        String path = getFilePath(key);
        return (path.length() > 0) ? path + FileDownloader.TEMP_SUFFIX : "";
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Named after the last segment of the URL; a name that another entry uses gets a number in
     * front, so two downloads never share a file.
     */
    synchronized String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String fileName = name;
        // If other keys use "ep1.mp3" and "1_ep1.mp3", the loop tries those and returns
        // "2_ep1.mp3"; the name is not stored, so a caller must record it with setFilePath.
        for (int i = 1; isNameTaken(key, fileName); i++) {
            fileName = i + "_" + name;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    private boolean isNameTaken(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is skipped, so asking again for the same key returns the name it
            // already has.
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cache file holds the entry count, then per entry its key, file name, status name, pin
     * and weight.
     */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // The count goes first so that readFrom knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.weight);
        }
        // Flushed but not closed, so the caller still owns and closes the stream.
        out.flush();
    }

    // An unknown status name throws IllegalArgumentException
    synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Entries are added on top of what the map holds, and a key read again replaces the
        // earlier entry.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.status = CacheItemStatus.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.weight = in.readInt();
            items.put(key, item);
        }
    }
}
