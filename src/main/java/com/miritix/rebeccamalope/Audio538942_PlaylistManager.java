/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the volatile field and in SharedPreferences, so other components can read
 * progress through the static getStatus helpers without binding to the service. A CANCEL intent is
 * caught in onStartCommand on the main thread before it is queued: it sets the cancelled flag,
 * cancels the current loader or expander and stops the service, and onHandleIntent checks those
 * flags after its long step. EXPAND and SAVE work on the static playlist, so a successful LOAD or
 * a setPlaylist call must come first.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538942_PlaylistManager extends IntentService
{
    /**
     * Shared across instances. broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it,
     * and EXPAND and SAVE read it.
     */
    static private Playlist playlist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.LoadTask loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it is never cleared for this instance, so every LOAD or EXPAND still handled by it
     * counts as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio538942_PlaylistManager()
    {
        super("Audio538942_PlaylistManager");
    }

    /**
     * With the trailing dot removed this is also the SharedPreferences file name,
     * "com.miritix.rebeccamalope.Audio538942.PlaylistManager", used by both getStatus and
     * saveStatus.
     */
    public static String getPackagePrefix()
    {
        return "com.miritix.rebeccamalope.Audio538942.PlaylistManager.";
    }
    
    static Playlist getPlaylist()
    {
        return playlist;
    }
    
    static void setPlaylist(Playlist playlist)
    {
        Audio538942_PlaylistManager.playlist = playlist;
    }
    
    /**
     * Reads the status that setStatus persisted, so it works with no running service. It returns
     * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
     * is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null	&& prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left running so a write in progress is not cut off. A load is
        // cancelled by switching its mode.
        if (this.status != PlaylistStatus.SAVING && this.loader != null	&& (this.loader.isRunning() || this.loader.isPending()))
            this.loader.mode = Playlist.LoadTask.LoadMode.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME");
                // The default is one day. createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.miritix.rebeccamalope.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loader is created. When the name is
                // null, broadcastError leaves out the FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because CANCEL arrives through onStartCommand while
                // loadPlaylist runs. An expander left cancelled by an earlier EXPAND also makes
                // this load report CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // broadcastPlaylistLoaded also stores the playlist in the static field before
                    // notifying receivers.
                    this.broadcastPlaylistLoaded(playlist, filename);
                    return;
                }
                // With no playlist, the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            else if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on the same
                // playlist.
                final Playlist playlist = Audio538942_PlaylistManager.playlist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource extra leaves 0, and getStringArray rejects it with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than "".
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.miritix.rebeccamalope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander is kept in the field before addTracks runs, so a CANCEL
                            // or onDestroy during the build can reach it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Metadata comes from the source playlist. The tracks come from
                                // the four parallel resource arrays.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during build takes priority over any playlist it
                    // returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        // AudioService is told first, then receivers. The optional save runs after
                        // the EXPANDED broadcast, so the status moves on to SAVING and then SAVED
                        // or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        this.broadcastPlaylistExpanded(newPlaylist);
                        if (save) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist is loaded, so the error carries neither a filename nor a
                    // playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist. savePlaylist reports ERROR_SAVING when none is loaded
                // or the filename is missing.
                this.savePlaylist(playlist, intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
     * set for all but the cancelled case.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // The field is replaced so that CANCEL and onDestroy act on this load.
        this.loader = new Playlist.LoadTask();
        Playlist newPlaylist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The current time is taken before open, so the time spent opening the file is not
            // counted in the playlist's age.
            final long now = System.currentTimeMillis();
            this.loader.open(this, filename);
            // A cancelled load returns null without changing the status, leaving LOADING for
            // onHandleIntent to replace with CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            final long playlistAgeMillis = now - this.loader.timestamp;
            // For example, with the default of one day (86,400,000 ms), a timestamp 90,000,000 ms
            // old is STALE. A timestamp in the future gives a negative age, which is also STALE. A
            // maxAgeMillis of 0 skips both checks.
            if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            newPlaylist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(newPlaylist);
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // A LoadTask wrapping the playlist does the writing. It is stored in loader, and onDestroy
        // leaves it alone while the status is SAVING.
        this.loader = new Playlist.LoadTask(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the STATUS extra of broadcasts, and the stored copy feeds getStatus in
        // other components.
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = this.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls getStatus after the
                // following broadcast already sees the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The STATUS extra takes the current field, so callers must call setStatus before this.
        // FILENAME and PLAYLIST_ID are added only when they are non-null.
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // The playlist is published before sending, so receivers can call getPlaylist in response.
        Audio538942_PlaylistManager.playlist = playlist;
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory("android.intent.category.DEFAULT");
        // The expanded playlist replaces the loaded one for later EXPAND or SAVE requests.
        Audio538942_PlaylistManager.playlist = playlist;
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread when startService delivers the intent, so a CANCEL takes
        // effect while onHandleIntent is still busy. The intent is still passed to super and
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null && "com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.mode = Playlist.LoadTask.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf with no id stops the service whatever is still queued. onDestroy then
            // cancels anything still pending.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * loaded.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.LOAD", null, context, Audio538942_PlaylistManager.class);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
