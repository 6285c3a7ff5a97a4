/*
 * insert copies the values under the next id and returns the given uri with that id appended;
 * delete and getType work from the same static map, which clear empties between runs. query
 * returns no cursor and update changes nothing.
 */
package com.miritix.rebeccamalope;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the device's MediaStore under Robolectric, which has none: it keeps the rows that are
 * inserted, under ids counted from 1, deletes the rows of a file by its path, and gives a row's MIME
 * type. Host.install() registers it. It is not part of the app.
 */
public class MediaStoreProvider extends ContentProvider {
    /** The rows, by their ids. */
    public static final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * The last id handed out; clear resets it, so the first insert after clear gets 1.
     */
    private static long lastId;

    static void clear() {
        rows.clear();
        lastId = 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes made by the caller don't alter the stored row.
        rows.put(++lastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public String getType(Uri uri) {
        // An id with no stored row gives a null type.
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    /** Deletes the rows whose file is the one given, as the selection "_data=?" asks. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = rows.size();
        // Only the first selection argument is compared, against each row's DATA column; the
        // selection string itself is never read.
        rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0]));
        // The count removed is the difference in size: 3 rows with 2 matches returns 2.
        return before - rows.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
