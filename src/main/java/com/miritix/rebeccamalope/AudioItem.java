/*
 * Describes one playlist track by its URI, display text and kind, and carries it through bundles
 * and intents as a Parcelable. The Parcel constructor reads the seven fields in exactly the order
 * writeToParcel writes them, with the type stored as its enum name or null. areEqual compares
 * every field, so separately built or unparcelled copies of the same track match; the service
 * relies on this when it decides whether a PLAY resumes the paused track.
 */
package com.miritix.rebeccamalope;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in bundles and intent extras, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The words of a screen's R.array.*_track_types: "asset", "file", "stream" and "feed".
     */
    public enum Type {
        /**
         * Changing a constant's name breaks parcels written with the old name, since valueOf looks
         * types up by name.
         */
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            // Only STREAM counts as live.
            return this == STREAM;
        }
    }

    /** A web URL, or for an asset a path relative to the playlist's folder. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read in the same order as writeToParcel, or fields shift into each other.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type was written as a null string, so it comes back as null rather than failing
        // in valueOf.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * A placeholder that matches no real item, since it has no uri.
     */
    public static AudioItem empty() {
        // Every field is null, so areEqual matches it only against another empty item.
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote audio file, which can be downloaded. */
    public boolean isRemoteFile() {
        return type == Type.FILE;
    }

    /** The uri is a web address worth sharing. */
    public boolean hasWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Null-safe; compares the fields, so a reloaded copy matches. */
    public boolean matches(AudioItem item) {
        return areEqual(this, item);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        // All seven fields must agree; for example two items that differ only in year do not
        // match.
        return equal(a.uri, b.uri) && equal(a.title, b.title) && equal(a.description, b.description)
                && equal(a.artist, b.artist) && equal(a.album, b.album) && equal(a.year, b.year)
                && a.type == b.type;
    }

    private static boolean equal(String a, String b) {
        // Two null strings are equal, and null never equals a non-null string.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum goes as its name so the reader can rebuild it with valueOf.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
