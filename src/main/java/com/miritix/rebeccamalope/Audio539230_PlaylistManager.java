/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus, isLoading, isSaving and
 * isExpanding can query progress from any ContextWrapper. The static currentPlaylist is the
 * hand-off between actions: a load or expand stores its result there, and a later expand or save
 * reads it back. ACTION_CANCEL is handled early in onStartCommand on the main thread, which flags
 * the running task so the worker sees the cancellation once its current call returns.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio539230_PlaylistManager extends IntentService {
    /**
     * Prefix for actions and broadcasts; extras use the separate EXTRA_PREFIX below, so an extra
     * key never equals an action string.
     */
    public static final String PREFIX = "com.miritix.rebeccamalope.Audio539230.PlaylistManager.";
    public static final String EXTRA_PREFIX = "com.miritix.rebeccamalope.PlaylistManager.extra.";

    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A long extra; zero or a negative value turns the age check in loadPlaylist off, and a
     * missing extra falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Every broadcast action starts with PREFIX plus "broadcast.", so it can never equal one of
     * the request actions above.
     */
    public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_SERVICE_ERROR =
            BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * SharedPreferences file that persists the service status under the key "STATUS"; it is
     * written by writeStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.miritix.rebeccamalope.Audio539230.PlaylistManager";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch this task
     * while onHandleIntent is using it on the worker thread.
     */
    private volatile Playlist.LoadTask store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later load or expand handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance; it is replaced only by
     * setCurrentPlaylist, including from the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status set; the error and not-loaded broadcasts read it so the
     * receiver learns which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio539230_PlaylistManager() {
        super("Audio539230_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Builds an ACTION_LOAD intent with a max age of 0L, which disables the staleness check so any
     * saved playlist is read back regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio539230_PlaylistManager.ACTION_LOAD, null,
                context, Audio539230_PlaylistManager.class);
        intent.putExtra(Audio539230_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio539230_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the stored copy opens without failure or cancellation and
     * passes the age test; in every other case it returns null and records why in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        store = new Playlist.LoadTask();
        Playlist playlist = null;
        if (store != null) {
            try {
                // The clock is read before open so that time spent opening the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                store.open(this, filename);
                // If the task was cancelled, the status is left as the caller set it and null is
                // returned.
                if (!store.isCancelled() && !store.isFailed()) {
                    final long age = now - store.timestamp;
                    // Example: a timestamp two hours old gives age 7200000, within the one-day
                    // default of 86400000, so the playlist is read and marked FRESH. A timestamp
                    // in the future makes age negative and is treated as STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist right after a successful read,
                        // before the caller broadcasts BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string must be a
     * PlaylistStatus constant name, because valueOf throws IllegalArgumentException on anything
     * else.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            statusCode = PlaylistStatus.valueOf(sp.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusCode;
    }

    /**
     * True only while an ACTION_EXPAND request is in progress, since onHandleIntent sets EXPANDING
     * at its start and replaces it with a final status before returning.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the stored status of this PlaylistManager
     * service shows that a playlist is being loaded or expanded,
     * else {@code false}.
     */
    static boolean isLoading(final ContextWrapper cw) {
        // EXPANDING counts as loading here, and isSaving counts it as saving too, because an
        // expand may end with a save.
        final PlaylistStatus statusCode = readStatus(cw);
        return statusCode == PlaylistStatus.LOADING
                || statusCode == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if the stored status of this PlaylistManager
     * service shows that a playlist is being saved or expanded,
     * else {@code false}.
     */
    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus statusCode = readStatus(cw);
        return statusCode == PlaylistStatus.SAVING
                || statusCode == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to write the playlist to.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast; no file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing so that onDestroy sees it and leaves this store task
            // alone while the save runs.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.LoadTask(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status of the PlaylistManager service.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preferences are both updated: the field feeds the broadcasts from this
        // instance, while the preferences serve the static status readers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Broadcast an intent announcing that the playlist has been successfully
     * saved.
     *
     * @param filename Filename used to save the file.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(Audio539230_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio539230_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // A task is marked cancelled here only when no save is in progress, so a save already
        // under way can finish after the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.mode = Playlist.LoadTask.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sends are local to the app process; every broadcast helper depends on this field being
        // set here before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            // Nothing to do.
        } else {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true while the file is opened and
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        Audio539230_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent passes 0L
                // instead, so its loads skip the age check.
                final long maxAge = intent.getLongExtra(
                        Audio539230_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audio539230_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel that arrives during loading wins over the load result: the playlist is
                // dropped and CANCELLED_LOADING is broadcast as an error with the filename.
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE, ERROR_LOADING and also a cancel seen only
                // through the task; the status field set in loadPlaylist tells these apart in the
                // broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from four resource string arrays, keeping the id
                // and name of the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                // The id is kept aside so each error broadcast below can name the playlist it was
                // about.
                final String errorPlaylistId = (playlist != null)
                        ? playlist.id
                        : null;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // An absent extra gives 0, which getStringArray does not accept, so callers
                    // are expected to supply all four array ids.
                    final int filesResId = intent.getIntExtra(
                            Audio539230_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            Audio539230_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            Audio539230_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Audio539230_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                            Audio539230_PlaylistManager.EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so the save may be
                    // attempted and then end in ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(
                            Audio539230_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before expansion starts ends here with
                    // CANCELLED_EXPANDING, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // These lines copy the playlist metadata so the expanded playlist
                                // keeps the same author, image, album and genre.
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                // Each array is passed as read from resources; build produces the
                                // playlist that becomes current once it is broadcast below.
                                expandedPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel delivered while tracks were being added takes priority over the
                    // built playlist, which is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so receivers hear of the expansion first and of the save
                            // outcome afterwards.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, errorPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment, from an earlier load or
                // expand; if there is none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(), intent.getStringExtra(
                                Audio539230_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // No-op
                // Service termination takes place in onStartCommand
            }
        }
    }

    /**
     * Broadcasts an intent announcing that an error has occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_SERVICE_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status just set, such as ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING,
        // which is why each caller sets the status before broadcasting.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(Audio539230_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio539230_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcast an intent announcing that the playlist has been loaded.
     *
     * @param filename Filename used to load the playlist originally.
     * @param playlist Playlist loaded from a file.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so a receiver can fetch it through
            // getCurrentPlaylist using the id in the intent.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(Audio539230_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Broadcast an intent announcing that the playlist could not be loaded.
     *
     * @param filename Filename used to load the playlist originally.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the status so receivers can distinguish NOT_FOUND, STALE and ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(Audio539230_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Broadcast an intent announcing that the playlist has been expanded.
     *
     * @param playlist Playlist expanded from a resource.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one, so a later ACTION_SAVE writes the
            // expanded version.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Writes status for this service in persisted state.
     */
    private void writeStatus(final String key, final PlaylistStatus statusCode) {
        final SharedPreferences sp = Audio539230_PlaylistManager.this
                .getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spEdit = sp.edit();
            if (spEdit != null) {
                // commit writes synchronously, so the new status is already stored by the time any
                // broadcast that follows is sent.
                spEdit.putString(key, statusCode.name()).commit();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once rather than waiting behind earlier requests.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.mode = Playlist.LoadTask.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once queued work is done, and onDestroy then cancels
                // any running expander.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
