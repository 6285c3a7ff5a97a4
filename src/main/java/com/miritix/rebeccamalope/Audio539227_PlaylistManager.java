/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * updates the volatile status field and commits it to shared preferences so the static readers
 * (readStatus, isLoading, isSaving, isExpanding) can query it from other components. A load puts
 * the read playlist in the static sCurrentPlaylist, and expand and save both work from that value,
 * so expand fails with ERROR_EXPANDING until a load or setCurrentPlaylist has supplied one. Cancel
 * intents are handled on the main thread in onStartCommand, which marks the running loader or
 * expander. onHandleIntent checks those marks after the work returns.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Main-thread callbacks (onStartCommand, onDestroy) and the worker thread (onHandleIntent) share
 * the loader, expander, cancelRequested and status fields, which is why those fields are volatile.
 */
public class Audio539227_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
        "com.miritix.rebeccamalope.Audio539227.PlaylistManager.";

    private static final String ACTION_LOAD=
        ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE=
        ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND=
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL=
        ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX +
        "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
        "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";

    // Name of the shared preferences holding the last status
    private static final String PREFERENCES_NAME =
        "com.miritix.rebeccamalope.Audio539227.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_PREFIX =
        "com.miritix.rebeccamalope.PlaylistManager.extra.";

    // The filename containing a playlist to load or save
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";

    // The maximum age of a playlist to load in milliseconds; default is
    // one day
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // The resource ID of an array containing filenames of tracks to build a
    // playlist from
    private static final String EXTRA_FILES_RES_ID=
        EXTRA_PREFIX + "FILES_RES_ID";

    // The resource ID of an array containing sequential tracks' titles to be
    // used to build a playlist
    private static final String EXTRA_TITLES_RES_ID=
        EXTRA_PREFIX + "TITLES_RES_ID";

    // The resource ID of an array containing sequential tracks' descriptions
    // to be used to build a playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID=
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // The resource ID of an array containing sequential tracks' types to be
    // used to build a playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // The ID of a playlist to get or use
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    // Whether to save a playlist after expanding it
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.LoadTask loader;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread before and after a
     * load or expand; nothing in this class clears it.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate; every broadcast method depends on it, so none of them can run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; sendErrorBroadcast and the not-loaded broadcast
     * copy its name into the intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist most recently loaded or expanded
    private static Playlist sCurrentPlaylist;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio539227_PlaylistManager() {
        super("Audio539227_PlaylistManager");
    }

    /**
     * @param fileName
     * @return An Intent object whose action is set to ACTION_LOAD and whose
     *         filename extra is set to fileName
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio539227_PlaylistManager.class
        );

        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness test, because loadPlaylist only compares ages
        // when maxAgeMillisecs is above 0; without this extra, onHandleIntent would default to one
        // day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the read playlist, or null after a cancel, STALE, NOT_FOUND or ERROR_LOADING; the
     * new task is stored in the loader field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.LoadTask();

        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before open, so the time spent opening the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);

            // A cancel leaves the status to onHandleIntent; a file that can't be read is an error.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // For example, with now = 10,000, a timestamp of 4,000 and a max of 5,000, the age is
            // 6,000, which is over the limit and gives STALE; a timestamp later than now gives a
            // negative age, which is also STALE.
            long age = now - loader.timestamp;

            // Get the file's date. If it's requested, use it to determine if
            // the playlist is stale.
            if ( (maxAgeMillisecs > 0) &&
                 ( (age < 0) || (age > maxAgeMillisecs) )
            ) {
                setStatus(PlaylistStatus.STALE);

                return playlist;
            }

            // AudioService is told about the playlist here on the worker thread, before
            // onHandleIntent sends the loaded broadcast.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come before
            // the IOException catch, or a missing file would report ERROR_LOADING instead of
            // NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
            Audio539227_PlaylistManager.PREFERENCES_NAME,
            Context.MODE_PRIVATE
        );

        if ( (preferences != null) &&
             preferences.contains(STATUS_KEY)
        ) {
            String statusString = preferences.getString(
                STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()
            );

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * no write happens.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist == null) || (filename == null) ||
             filename.equals("")
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

            return;
        }

        // SAVING is set before the task is created, so an onDestroy during the write leaves the
        // loader uncancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.LoadTask(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

            return;
        }
    }

    /**
     * Callers must call this before sendErrorBroadcast, since the broadcast reports whatever
     * status this leaves in the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
            Audio539227_PlaylistManager.PREFERENCES_NAME,
            Context.MODE_PRIVATE
        );

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when they are non-null, so receivers must
     * allow for either one to be absent.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        // EXPANDING also counts as saving, because an expand may end with a save.
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel LoadTask if it's saving
        if (status != PlaylistStatus.SAVING) {
            if ( (loader != null) &&
                 (loader.isRunning() || loader.isPending())
            ) {
                loader.mode = Playlist.LoadTask.LoadMode.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is; only the loader is spared during a
        // save.
        if ( (expander != null) &&
             (expander.isRunning() || expander.isPending())
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent after a restart, and it is ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoading reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);

            // Read the playlist file into memory
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // If the file is more than one day old, ignore it
            long maxAgeMillisecs = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS
            );

            // A missing filename fails at once with ERROR_LOADING; the error broadcast then
            // carries no filename extra.
            if ( (filename == null) || filename.equals("") ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Any cancel mark, including one on an expander left from an earlier expand, turns the
            // result into CANCELLED_LOADING. In that case sCurrentPlaylist keeps its old value,
            // even if a playlist was read and AudioService was already told.
            if ( cancelRequested ||
                 ( (loader != null) &&
                   loader.isCancelled()
                 ) ||
                 ( (expander != null) &&
                   expander.isCancelled()
                 )
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that then send expand or
                    // save requests find this playlist.
                    sCurrentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist in memory; its ID goes into every error broadcast
            // from this branch.
            Playlist base = sCurrentPlaylist;
            Playlist expanded = null;
            String expandedId;

            if (base != null) {
                expandedId = base.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);

                return;
            }

            // Each of the four resource-ID extras defaults to 0 when absent, so callers must
            // supply all four arrays.
            int filesResId = intent.getIntExtra(
                EXTRA_FILES_RES_ID,
                0
            );

            int titlesResId = intent.getIntExtra(
                EXTRA_TITLES_RES_ID,
                0
            );

            int descriptionsResId = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID,
                0
            );

            int trackTypesResId = intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID,
                0
            );

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty-string filename disables the save. A null filename still allows it,
            // and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                ? intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING,
                    false
                  )
                : false;

            // A cancel that arrived before the expander exists ends the request here with
            // CANCELLED_EXPANDING.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, base.id);
                return;
            } else if (base != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(
                        base.id,
                        base.name
                    );

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(
                            descriptionsResId
                        );
                        String[] types = resources.getStringArray(trackTypesResId);

                        expander.author = base.author;
                        expander.copyright = base.copyright;
                        expander.genre = base.genre;
                        expander.image = base.image;
                        expanded = expander.addTracks(
                            files,
                            titles,
                            descriptions,
                            types
                        ).build();
                    }
                }
            }

            // A cancel made while addTracks or build was running is reported as
            // CANCELLED_EXPANDING, even if build returned a playlist.
            if ( (expander != null) &&
                 expander.isCancelled()
            ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, expandedId);

                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the base as the current one, so a later
                    // ACTION_SAVE writes the expanded version.
                    sCurrentPlaylist = expanded;
                    broadcastIntent.putExtra(
                        EXTRA_PLAYLIST_ID,
                        expanded.id
                    );

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save changes the status again, to SAVING and then SAVED or ERROR_SAVING,
                // after the expanded broadcast has gone out.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);

                    return;
                }
            } else {
                // A null result here can also mean getResources returned null; it is reported the
                // same way as a failed build.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, expandedId);

                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load, expand or setCurrentPlaylist left in memory; null
            // gives ERROR_SAVING.
            Playlist playlist = sCurrentPlaylist;

            // Get the name of the file to write to
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start request arrives, before it is queued, so it
        // can reach work that the worker thread is still running.
        if ( (intent != null) &&
             ACTION_CANCEL.equals(intent.getAction())
        ) {
            cancelRequested = true;

            if (loader != null) {
                loader.mode = Playlist.LoadTask.LoadMode.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // running or pending.
            stopSelf();
        }

        // The cancel intent is still queued through super, and onHandleIntent passes over it.
        return super.onStartCommand(intent, flags, startId);
    }
}
