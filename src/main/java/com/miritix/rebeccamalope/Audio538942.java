package com.miritix.rebeccamalope;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators, and the PlaylistAdapter's listener for row clicks and row context menus, so every
 * user action arrives at a method of this class.
 */
public class Audio538942 extends AndromoActivity
                           implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;

    // Activity helper
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    //*********
    //* State *
    //*********
    // The current playlist
    private Playlist playlist;
    //**-----------------------
    //* Information for dialogs
    //*------------------------
    // Track information dialog
    private static final int DIALOG_ID_TRACK_INFO = 2;
    // "Getting track info" progress dialog
    private static final int DIALOG_ID_INFO_LOADING = 3;
    // The track for which we are retrieving information to display
    AudioItem pendingItem;
    // The view containing data displayed in the "Track info" dialog
    private View trackInfoView;
    // The task that is getting track information for display in a dialog
    ItemLoadTask pendingTask;
    // To avoid loading Shoutcast information from the same bad URL multiple times, we store the URL
    volatile String lastBadHtml;
    // The contents of the "Track info" dialog
    String trackInfoTitle;
    /**
     * Album, artist and year come from the file's tags through showTrackInfo and are empty when no
     * tags were read. onPrepareDialog hides a whole section when its value is null or empty. Like
     * the other track info fields, they are written to the bundle in onSaveInstanceState and read
     * back in onCreate, so the dialog shows the same text after a rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Scroll position of the "Track info" dialog
    int trackInfoScrollY;
    // True while the "Track info" dialog is shown
    boolean showingTrackInfo;
    //*------------------------------------------
    //* Startup state needed during rotation too
    //*-----------------------------------------
    private boolean playlistExpandable;
    // True when playback should start with the first track once the playlist is available
    private boolean autoPlayPending;
    private boolean inForeground;
    /**
     * -1 means no color has been chosen yet. onCreate replaces it with the accent color from
     * ColorResolver. The share actions use it to fill in a fallback text when no track can be
     * described.
     */
    int themeColor = -1;
    // Track to play once the service and the playlist are available
    private int autoPlayTrack = -1;
    //**-------------------------------------
    //* Pending ringtone request
    //*--------------------------------------
    private int pendingRequestCode = -1;
    /**
     * pendingTrackIndex and pendingRequestCode hold a ringtone request while a permission dialog
     * or the system settings screen is open, so onRequestPermissionsResult and onActivityResult
     * know which track and which sound type to apply. -1 means no request. Every outcome, whether
     * granted, refused or cancelled, resets both values to -1 together.
     */
    private int pendingTrackIndex = -1;
    //**----
    //* UI
    //*---
    // The main "track list" UI
    protected RecyclerView recyclerView;
    /**
     * Holds the list's scroll state. saveListPosition reads the first fully visible row from it,
     * and restoreListPosition scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh item has been removed.
     * In both cases showRefreshAction cannot swap in the progress view, so it records
     * progressRunning instead.
     */
    private MenuItem refreshMenuItem;
    // True when the refresh progress should be shown as soon as the menu item is available
    private boolean progressRunning;
    /**
     * True only for an expandable playlist. onCreateOptionsMenu keeps the refresh item only when
     * this is set. The value is saved in the bundle so a recreated activity keeps the item.
     */
    private boolean needRefreshAction;
    // Color for icons, text, and other controls
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * applyThemeColors derives this from the toolbar theme's secondary color, or makes it equal to
     * activeIconColor when there is no toolbar theme. The shuffle and repeat indicators use it for
     * their off state.
     */
    private int inactiveIconColor = 0xDFFFFFFF;
    private PlayerType playerType = PlayerType.STREAM;
    //**-----------------
    //* Audio Service
    //*------------------
    // The service we are bound to, null if not bound
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection callback arrives. serviceBinding is true from
     * the bindService call until onStop clears it. onStart binds only when both are false, so a
     * start while a bind is still on its way does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the return value of bindService in onStart, not from the connection callback. True
     * therefore means that a bind was accepted, and onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection arrives. Many context menu actions check for it and, when it
     * is null, send an intent to AudioCacheService with startService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi activeTask;
    /**
     * Each cache connection starts a new task. onStop cancels the latest one and clears this
     * field.
     */
    private CacheUpdateTask cacheTask;
    //**------------------
    //* Broadcast receivers to handle messages from background services
    //*------------------
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created on the main thread when the activity is constructed. Dialog work is posted to it, so
     * that removeDialog and showDialog run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate, before onStart registers the three receivers with it and before onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    //**-----------------------
    //* Music controls
    //*-----------------------
    private ImageButton playButton;
    /**
     * Looked up with findViewById the first time they are needed. onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so those two are looked up again on
     * their next use.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    //**-------------------------------------
    //* Broadcast receiver helper classes
    //*--------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.rebeccamalope.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the outcome broadcasts of the playlist manager. LOADED and EXPANDED both take the
     * manager's playlist, keep the current shuffle and repeat modes, merge it with the player's
     * playlist and refresh the views. NOT_LOADED falls back to expanding from the resource arrays.
     * An ERROR broadcast whose status is ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update the playlist display and restore playback state
            if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the player has
                // no playlist, or when the player's playlist is the same as the old local one.
                // Only then is the loaded playlist pushed into the player further down.
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist))));
                // Read before the replacement. getRepeatMode and getShuffleMode look at the saved
                // preferences first, so the user's last choice wins over whatever modes the loaded
                // file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist from the manager
                Playlist loadedPlaylist = Audio538942_PlaylistManager.getPlaylist();
                // A null result leaves the current playlist and the views untouched.
                if (loadedPlaylist != null) {
                    // Replace our playlist with the loaded one, keeping the repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the loaded playlist into the currently playing playlist
                    mergeLoadedPlaylist(playlist);

                    // Update views
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here. The EXPANDED branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
                    savePlaylistFile();

                    // Save loaded playlist into the player (but only if it was playing before)
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.seekPosition = 0;
                    }

                    // The controls are refreshed first. The time display then starts blinking
                    // again when this playlist is the player's and the player is paused, as
                    // onServiceConnected also does.
                    updatePlaybackUi();
                    // If the player is paused, resume blinking
                    if ((audioService != null) && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            } else if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was delivered, the playlist is rebuilt from the resource
                // arrays through the manager, and this receiver will later get PLAYLIST_EXPANDED
                // or ERROR.
                expandPlaylist();
            } else if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the LOADED branch, this is decided before the playlist field is replaced.
                boolean isCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist from the manager
                Playlist loadedPlaylist = Audio538942_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // Replace our playlist with the expanded one, keeping the repeat and shuffle modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge the loaded playlist into the currently playing playlist
                    mergeLoadedPlaylist(playlist);

                    // Update views
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save loaded playlist into the player (but only if it was playing before)
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.seekPosition = 0;
                    }
                }

                // The progress is hidden even when the manager returned no playlist, which ends
                // the refresh that expandPlaylist started.
                hideRefreshAction();
            } else if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant, so the manager must send a constant's exact name.
                String statusString = intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING changes the UI. Any other status leaves everything as
                    // it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Merges the playlist that was loaded with the one that is currently playing, keeping the
        // current track and the playback state of the playing playlist.
        private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
            // Nothing is merged without a bound player or a loaded playlist. When the player has
            // no playlist, the loaded one is handed to it directly at the end, without any index
            // remapping.
            if ((audioService != null) && (loadedPlaylist != null)) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null) {
                    // Both callers assign the loaded playlist to the field before calling, so this
                    // compares the player's playlist with the loaded one. When they are identical,
                    // the index search below is skipped.
                    if (!playingPlaylist.isIdentical(playlist)) {
                        // When the player holds a different playlist, this method returns before
                        // setPlaylist, and the player keeps its own playlist.
                        if (!playingPlaylist.isSame(loadedPlaylist)) {
                            return;
                        }

                        // Find the playing track in the loaded playlist
                        int trackIndex = playingPlaylist.getCurrentIndex();
                        if ((trackIndex == -1) || !AudioItem.areEqual(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem playingTrack = audioService.getCurrentItem();
                            if (playingTrack != null) {
                                trackIndex = loadedPlaylist.indexOf(playingTrack);
                                if (trackIndex == -1) {
                                    trackIndex = loadedPlaylist.indexOf(playingTrack.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // -1 or any index outside the loaded playlist leaves its current index as
                        // it was.
                        if (loadedPlaylist.isValidIndex(trackIndex)) {
                            loadedPlaylist.setCurrentIndex(trackIndex);
                        }
                    }

                    // Make the loaded playlist use the same state as the playing one
                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }

                // Save the loaded playlist as the playing one
                audioService.setPlaylist(loadedPlaylist);
                audioService.seekPosition = 0;
            }
        }
    }

    // Updates the cache status of the playlist items in the background
    class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute(), because doInBackground reads the playlist, the services
         * and isCachedFilePresent through it without a null check. The task reads these fields
         * from its background thread while the activity keeps running on the main thread.
         */
        Audio538942 activity;

        /**
         * Brings each tracked playlist item's cache record in line with the files on disk and with
         * the player. The Boolean result tells onPostExecute whether any record changed. With a
         * bound player the statuses PLAYING, STREAMING, PAUSED and STOPPED are also set. Without
         * one, only the pinned and downloaded states are reconciled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isChanged = false;

            // Update the cache status of the playlist members
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // The two network permissions are read once per run and applied to every item.
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // The two branches walk the same items. The first also tracks which row is the
                // player's active track, and the second handles only pinning.
                if (activity.audioService != null) {
                    // For another playlist the comparison item is AudioItem.empty(). The checks
                    // that use isActive below also require isCurrentPlaylist, so no row of a
                    // foreign playlist is treated as the active track.
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem activePlaylistItem;
                    if (isCurrentPlaylist) {
                        activePlaylistItem = activity.audioService.getCurrentItem();
                    } else {
                        activePlaylistItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    // The loop stops as soon as the task is cancelled and returns whatever changes
                    // it has counted so far.
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemHref = item.uri;
                            boolean isActive = item.matches(activePlaylistItem);

                            // Only URIs the cache service tracks have a cache record. Untracked
                            // items skip to the active-track check below.
                            if (activity.audioCacheService.isTracked(itemHref)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemHref);

                                // A pinned record keeps its pin only while caching is allowed and
                                // its file exists. Otherwise it is unpinned. For example, a pinned
                                // item whose file was deleted is unpinned and marks the run as
                                // changed.
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(itemHref, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // An unpinned DOWNLOADED record becomes pinned when caching is
                                    // allowed and its file is present. Otherwise its status falls
                                    // back to NONE. Either way the run counts as changed.
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(itemHref, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemHref, CacheItem.CacheItemStatus.NONE);
                                    }
                                    isChanged = true;
                                }

                                // Fix up downloads
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // A QUEUED record is downloaded again when downloads are allowed,
                                // but only for remote files that are not live streams. This branch
                                // does not mark a change.
                                if (downloadAllowed && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if ((item.isRemoteFile()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheItemStatus.PLAYING) ||
                                        (status == CacheItem.CacheItemStatus.STREAMING)) && (!isCurrentPlaylist || (!isActive))) {
                                    // A row left in PLAYING or STREAMING is set to STOPPED when it
                                    // is not the player's active track of this playlist, for
                                    // example after the player moved on to another track.
                                    activity.audioCacheService.setItemStatus(itemHref, CacheItem.CacheItemStatus.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // The active track's status mirrors the player. It is STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. In any other state continue skips it and no change is
                            // counted.
                            if (isCurrentPlaylist && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemHref, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemHref, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemHref, CacheItem.CacheItemStatus.PAUSED);
                                } else {
                                    continue;
                                }

                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the pin state is reconciled. Each continue leaves
                    // a record that already agrees with its file untouched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemHref = item.uri;

                            // This follows the same rules as the branch above: a pinned record is
                            // unpinned without a file, and a DOWNLOADED record is pinned or reset
                            // to NONE.
                            if (activity.audioCacheService.isTracked(itemHref)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemHref);

                                if (cacheItem.pinned) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(itemHref, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(itemHref, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemHref, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }

            return isChanged;
        }

        // Updates the UI on completion
        @Override
        protected void onPostExecute(Boolean isChanged) {
            // Runs on the main thread. Only a finished, uncancelled run that changed something
            // redraws the list, and it redraws every row because any row may have changed.
            if ((!isCancelled()) && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //**-----------------
    //* Service Connection
    //*------------------
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder's serviceRef is read to get the AudioService instance, and each later step
        // checks audioService for null. The flags and the UI are updated first, then the local
        // playlist is reconciled with the player's, and finally any deferred auto-play runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // We are connected to the service
            serviceBound = true;

            // The controls reflect the player's state as soon as the connection exists.
            updatePlaybackUi();

            // A player paused on this playlist makes the time display blink, so a paused position
            // is easy to spot after the connection returns.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkAnimator != null) {
                    blinkAnimator.start();
                }
            }

            // Update the player's playlist
            if ((playlist != null) && (audioService != null)) {
                // An empty player receives this playlist. When the player already holds the same
                // playlist, the activity adopts the player's instance, so both share one object
                // with one current index and one playback state, and the adapter is switched to
                // it.
                Playlist playingPlaylist = audioService.getPlaylist();
                // Resume-on-start is turned off in both cases, so handing over or adopting the
                // playlist does not start playback by itself.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.seekPosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.isSame(playingPlaylist)) {
                    // From here on, changes to the playlist field are made on the player's own
                    // object.
                    playlist = playingPlaylist;
                    audioService.seekPosition = 0;
                    audioService.setResumeOnStart(false);

                    // Notify the playlist adapter that the data has changed
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // Play the requested track now if that is what we are expected to do
                if (autoPlayTrack >= 0) {
                    // An AutoPlayTrack index from the launching intent takes precedence over
                    // autoPlayPending. Both are cleared, so the auto-play runs only once. Nothing
                    // here runs while the playlist is still null, and in that case
                    // refreshPlaylistView performs the auto-play once the playlist arrives.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared here. onStop clears serviceBinding when it unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, this activity selects the shared cache, merges the
     * activity's own cache file, then starts a CacheUpdateTask so the list shows the current cache
     * state. A new task is started on every connection, and onStop cancels the latest.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // We are connected to the service
            cacheServiceBound = true;
            // The cache is selected before the update task starts, so the task's lookups use
            // audio_cache.dat.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio538942_cache.dat");

            // Update the cache status of the playlist items
            cacheTask = new CacheUpdateTask();
            // The task needs its activity before execute(), because doInBackground reads it
            // immediately.
            cacheTask.activity = Audio538942.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            activeTask = null;
        }
    };

    //*********
    //* Dialogs
    //*********
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs the first time showDialog asks for each id.
        // onPrepareDialog fills them on every show, and removeDialog discards them, so the next
        // showDialog builds them again.
        Dialog dialog;

        // Both ways of closing the track info dialog clear showingTrackInfo, so
        // onSaveInstanceState no longer records it and a recreated activity does not show it
        // again.
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The loading dialog runs while a metadata task works. Cancelling it with the back key
            // cancels that task, clears the pending item and removes the dialog. All of this
            // happens only when a task is still pending.
            case DIALOG_ID_INFO_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // removeDialog discards the dialog so the next lookup shows a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task if the user cancels the dialog
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_INFO_LOADING);
                        }
                    }
                });
                break;

            default:
                // Any other id goes to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For the loading dialog it starts the
     * lookup for pendingItem. For the track info dialog it copies the saved text fields into the
     * views.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_INFO_LOADING:
                // pendingItem is set by the track info context menu, or restored from the bundle
                // after a rotation. The local copy is what the listeners below capture.
                final AudioItem item = pendingItem;
                // With no item, the loading dialog is removed through the handler, so the removal
                // runs after the current show has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Close the "Loading" dialog
                                removeDialog(DIALOG_ID_INFO_LOADING);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // Only retry a stream address that has not failed before
                    if (isHtmlChanged(item.uri)) {
                        pendingItem = item;

                        // For a live stream, Shoutcast metadata is fetched. A failure stores the
                        // URL in lastBadHtml, so a later request for the same URL shows empty info
                        // without going to the network again. For example, if stream X fails, X is
                        // remembered, a second request for X skips the task, and a request for
                        // stream Y still tries.
                        ShoutcastMetadataListener metadataListener = new ShoutcastMetadataListener() {
                            @Override
                            public void onMetadataLoaded(String streamId, ShoutcastInfo info) {
                                showTrackInfo(item, info, null);
                            }

                            @Override
                            public void onMetadataNotLoaded() {
                                // The empty info still opens the dialog, showing the item's own
                                // title and description.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty(), null);
                            }
                        };

                        // The task is kept in pendingTask so the loading dialog's cancel listener
                        // and onDestroy can cancel it.
                        ItemInfoTask infoTask = new ItemInfoTask(metadataListener);
                        pendingTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        // We have seen this problem address before, no point trying again
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {
                    // A non-stream item shows its own fields and the file's tags. The asset or
                    // metadata result passes no Shoutcast data.
                    pendingItem = item;

                    // Every non-stream item uses this listener. Loaded tags fill artist, album and
                    // year, while a failed load shows only the item's own title and description.
                    AssetInfoListener metadataListener = new AssetInfoListener() {
                        @Override
                        public void onMetadataLoaded(String path, NativeAssetInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty(), info);
                        }

                        @Override
                        public void onMetadataNotLoaded() {
                            // Display the basic info we have available
                            showTrackInfo(item, null, null);
                        }
                    };

                    // A packaged asset is read through an AssetFileDescriptor. Any other item is
                    // treated as network audio and read from its URI.
                    if (item.isAsset()) {
                        // A local asset - get file metadata
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        pendingTask = assetInfoTask;
                        try {
                            String itemHref = item.uri;
                            String itemPath;
                            // The asset path is the playlist folder plus "/" plus the item URI, or
                            // the URI alone when the folder is null or empty. For example, folder
                            // "music" and URI "a.mp3" give "music/a.mp3".
                            String baseFolder = (playlist != null) ? playlist.folder : null;
                            if ((baseFolder == null) || "".equals(baseFolder)) {
                                itemPath = itemHref;
                            } else {
                                itemPath = baseFolder + "/" + itemHref;
                            }
                            // AssetManager.openFd throws IOException when it cannot open the
                            // asset, and that leads to the catch below.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(itemPath);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // On failure, the pending state is cleared and the posted runnable
                            // closes the loading dialog and shows the basic info. The return
                            // leaves the method without reaching the break.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Close the "Loading" dialog
                                        removeDialog(DIALOG_ID_INFO_LOADING);

                                        // Display the basic info we have available
                                        showTrackInfo(item, null, null);
                                    }
                                });
                            }
                            return;
                        }

                    } else {
                        // Network audio
                        MetadataLoadTask metadataTask = new MetadataLoadTask(metadataListener);
                        // As with the other tasks, pendingTask lets the loading dialog and
                        // onDestroy cancel this lookup.
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
                break;

            case DIALOG_ID_TRACK_INFO:
                // The views are filled only while the dialog is meant to be visible and its view
                // exists. Each of the five sections (artist, album, year, Shoutcast and
                // description) has a heading, a divider line and a text, and all three are hidden
                // together when the value is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        // With an empty or missing title, the track_has_no_title string is shown.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    // Each view is null-checked separately, so a layout without one of the three
                    // still fills the others.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The album section follows the same show or hide rule as artist.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The year section follows the same rule, with the year taken as text from the
                    // tags.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The Shoutcast section holds the multi-line status text that showTrackInfo
                    // builds. It is empty for anything that is not a stream with metadata.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // The description comes from the playlist item itself, not from the tags.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll position is restored only when the description section is
                            // shown.
                            if (scrollview != null) {
                                // Posting the scroll waits until the view has been laid out.
                                // Before layout the ScrollView has no content height, and a
                                // scrollTo would stop at 0.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    // Closes the "Loading" dialog, fills in the track information and shows the "Track info" dialog
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackDetails details) {
        // The pending fields are cleared at once, on the caller's thread, so onSaveInstanceState
        // no longer records a lookup in progress and a recreated activity does not start it again.
        // The UI work is posted to the handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the "Loading" dialog
                    removeDialog(DIALOG_ID_INFO_LOADING);

                    String shoutcast;
                    // A null info, or the object that ShoutcastInfo.empty() returns (compared by
                    // reference), shows only the item title and no Shoutcast section.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // Show the song title and the Shoutcast info in the Track Info dialog
                        trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // The title gets the song title after a blank line when one is known. For
                        // example, "Radio One" and the song "Tune" give "Radio One", an empty
                        // line, then "Tune". The Shoutcast text has five lines: online or offline
                        // (any nonzero onlineStatus counts as online), then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString((info.onlineStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year come from the file's tags. Without them their
                    // sections are hidden.
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from the file's tags; without them their sections
                    // are hidden.
                    trackInfoArtist = (details != null) ? details.artist : "";
                    // Without details each field is the empty string, which hides its section.
                    trackInfoAlbum = (details != null) ? details.album : "";
                    trackInfoYear = (details != null) ? details.year : "";
                    // The description comes from the item, and a new dialog starts scrolled to the
                    // top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the Track Info dialog and note that it is visible
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before this call because onPrepareDialog fills
                    // the views only while it is true.
                    showDialog(DIALOG_ID_TRACK_INFO);

                }
            });
        }
    }

    // Sets the shuffle mode and updates the indicator
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Update the current playlist
        if (playlist != null) {
            // The local playlist takes the mode and is reshuffled when the mode is SHUFFLE.
            // Switching to SEQUENTIAL sets only the mode.
            playlist.shuffleMode = mode;

            // Each switch to SHUFFLE calls shuffle() on the local playlist, so the order changes
            // again every time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the audio player
        Playlist playingPlaylist;
        // The player's playlist is updated too, even when it holds a different playlist.
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }
        // When the player shares this playlist's order, hasSameShuffle lets the second shuffle be
        // skipped, so both stay in the same order.
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!playingPlaylist.hasSameShuffle(playlist))) {		// Avoid reshuffling if possible
                    playingPlaylist.shuffle();
                }
            }
        }

        // The indicator shows the new mode even when there is no playlist yet.
        updateShuffleIndicator(mode);

        // Save the setting
        SharedPreferences settings = getAppPreferences();
        // Saved under PLAYLIST_MODE. getShuffleMode reads this key first, so the setting survives
        // restarts. commit writes synchronously.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast. The shuffle indicator passes a message and
        // shows one.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private int displayRotation = -1;

    /**
     * Picks the icon and the tint for the repeat mode. OFF uses the plain repeat icon in
     * inactiveIconColor, ONE_TRACK uses the repeat-one icon in activeIconColor, and ALL_TRACKS
     * uses the plain icon in activeIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // The indicator may be missing from the layout, and then nothing is drawn.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                // The default case returns after tinting, because color has no value on this path
                // and Java requires color to be assigned before the setColorFilter call below.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode and updates the indicator
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the audio service
        if (audioService != null) {
            // The player is updated first, then the local playlist, then the indicator and the
            // preferences. The player therefore takes the new mode even when no local playlist
            // exists.
            audioService.setRepeatMode(mode);
        }

        // Update the current playlist
        if (playlist != null) {
            // The local playlist's mode is only written when it exists. getRepeatMode falls back
            // to it only when the preferences cannot be opened.
            playlist.repeatMode = mode;
        }

        // The indicator is updated even without a playlist, which keeps it in step with the saved
        // preference.
        updateRepeatIndicator(mode);

        // Save the setting
        SharedPreferences settings = getAppPreferences();
        // Saved under REPEAT_MODE. getRepeatMode reads this key first.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons are wired to okListener, so every caller switches on the which argument and
     * treats anything other than BUTTON_POSITIVE as a refusal. The cancel listener covers closing
     * with the back key or by tapping outside.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListen) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListen)
                .create().show();
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveIconColor. SHUFFLE keeps whatever icon is set
     * and only tints it active. The default case returns for the same definite-assignment reason
     * as in updateRepeatIndicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                // Only the tint changes here.
                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when the player is playing and its playlist is this one. In every other
     * case play shows, so a player busy with another playlist leaves this screen's play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Both buttons are looked up lazily and stay cached once they are found.
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set from the palette background in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int toolbarColor;

    // True when the address differs from the last one that failed
    private boolean isHtmlChanged(String url) {
        // A null URL never counts as changed, so a stream item without a URI shows empty info
        // without starting a task. For example, with lastBadHtml "X", the URL "X" gives false and
        // "Y" gives true.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    // True when the cached file of an item exists
    private boolean isCachedFilePresent(String fileName) {
        // The checks short-circuit. A missing service, or a null or empty name, returns false
        // without touching the disk. Otherwise the service maps the name to a path and the file's
        // existence decides.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * Records the request and asks the user. Accepting opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there. Refusing or
     * cancelling clears both pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // showConfirmDialog routes both buttons here, so only BUTTON_POSITIVE opens the settings
        // screen.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS is the settings screen where the user
                        // grants this package the right to change system settings. The "package:"
                        // URI selects this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.rebeccamalope"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive control colors and tints the music controls with them. A
     * color of -1 means the caller has no text color, so the toolbar theme's primary text color is
     * used. When the theme attribute is missing (0), activeIconColor keeps its earlier value,
     * which starts as 0xDFFFFFFF.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;

        // Get toolbar's primary text color
        if (color == -1) {
            // toolbar_theme is a theme attribute that names a style. A themed context built from
            // it yields the toolbar's text colors.
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }

        // Get toolbar's secondary text color
        inactiveIconColor = activeIconColor;
        // The inactive color starts equal to the active one and becomes the theme's secondary
        // color only when a toolbar theme exists.
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeIconColor);
        }

        // Buttons, title and times get the active color. Each view is null-checked because the
        // music controls come from a ViewStub that may not have inflated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start in the inactive color. updateShuffleIndicator
        // and updateRepeatIndicator tint them again for the actual modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that the device can make calls when the
     * sound type is ringtone. Then it hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows a long toast and stops.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // getRingtoneTypeLabel throws for any other type, and all callers pass one of
                    // the three RingtoneManager types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // A device without telephony cannot use a ringtone, while notification and
                        // alarm sounds are still allowed.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is passed with the item so the service can locate a packaged
                        // asset the same way onPrepareDialog does.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use and then reused.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // The pending values are set first so the rationale dialog and onRequestPermissionsResult
        // can use them. With the storage permission already granted, the sound is set at once and
        // the values are cleared. Otherwise the permission is requested with the same code, and
        // onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone, notification and alarm
        // types.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is a runtime permission from API 23, and ContextCompat reports it
        // as granted on older versions when the manifest declares it.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clearing after the synchronous call means a later permission result cannot apply the
            // same request twice.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // The rationale is shown when the user has refused before. Only BUTTON_POSITIVE goes
            // on to the system request, and the request code comes from pendingRequestCode, which
            // was just set to requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio538942.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale, the system dialog is requested directly, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. maxPlaylistAgeMillis travels as
     * the MAX_AGE extra. onCreate passes one day, or 0 while a track info dialog or lookup is
     * pending, and onRestart passes one day. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxPlaylistAgeMillis) {
        Intent playlistLoadIntent = new Intent(
                "com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.LOAD",
                null, this, Audio538942_PlaylistManager.class);
        // The same file name is used for saving and expanding, so all three manager actions work
        // on one file.
        playlistLoadIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistLoadIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(playlistLoadIntent);
    }

    // Describes a track for sharing
    private String describeTrack(AudioItem item) {
        // Builds the text for sharing. A titled item gives the title, then a bracket with artist,
        // album and year, each left out when empty, then the URI when the item has a web URL. An
        // untitled item gives only its URI. The result is placed into the listening_to format
        // string.
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // If any of the artist, album, or year are included, include them
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean withArtist = ((artist != null) && (artist.length() > 0));
                boolean withAlbum = ((album != null) && (album.length() > 0));
                boolean withYear = ((year != null) && (year.length() > 0));
                // The bracket lists the parts that exist, joined by ", ". For example, title
                // "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". With only
                // an artist "Ann" it gives "Song (Ann)".
                if (withArtist || withAlbum || withYear) {
                    title += " (";
                    if (withArtist) {
                        title += artist;
                        if (withAlbum) {
                            title += ", " + album;
                        }
                        if (withYear) {
                            title += ", " + year;
                        }
                    } else if (withAlbum) {
                        title += album;
                        if (withYear) {
                            title += ", " + year;
                        }
                    } else if (withYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            } else {
                // Without a title, the URI is the whole description. An item with neither title
                // nor URI, or a null item, leaves the empty string.
                String itemHref = item.uri;
                if ((itemHref != null) && (itemHref.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }
        // Every path passes through this format string, including an empty description.
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A builder with
     * this activity's fixed id, the current modes and the owner class is built without loadTracks
     * and given to the manager. The EXPAND intent then names the four resource arrays and the file
     * to save into, and the refresh progress shows until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent playlistExpandIntent = new Intent("com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio538942_PlaylistManager.class);

        // The same id "Audio538942/playlist_0" is used in onCreate, which lets isSame treat the
        // expanded and the directly built playlists as the same playlist.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio538942/playlist_0";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The manager is handed the built playlist through its static setter before the intent
        // starts it.
        Audio538942_PlaylistManager.setPlaylist(playlistExpander.build());

        // The four arrays give each track's file, title, description and type. The manager reads
        // them by resource id.
        playlistExpandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538942_track_files);
        playlistExpandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538942_track_titles);
        playlistExpandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538942_track_descriptions);
        playlistExpandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538942_track_types);
        playlistExpandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistExpandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);

        // If the menu does not exist yet, this only records progressRunning, and
        // onCreateOptionsMenu shows the progress later.
        showRefreshAction();
    }

    // Updates the adapter for the current playlist and performs a deferred auto-play
    private void refreshPlaylistView() {
        // Called before onCreate has set up the list, there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        // Update the playlist item adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its item-click and
            // context-menu listener, and later calls only swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio538942));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after each adapter change, so a reload keeps the row
        // saved by saveListPosition.
        restoreListPosition();

        // If an auto-play was deferred, do it now
        if ((playlist != null) && (audioService != null)) {
            // A deferred auto-play runs only when the player is stopped, or paused on another
            // playlist. A track that is already playing or paused in this playlist is not
            // restarted, for example when the activity is recreated while music plays. The flags
            // are cleared either way, so the auto-play is tried only once.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                // When the specific track was requested, that track plays. Otherwise, with only
                // autoPlayPending set, track 0 plays.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A private preferences file shared by name with other screens of the package. It holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.miritix.rebeccamalope.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. Because loadSavedRepeatMode falls back to OFF for a missing key, the
     * playlist, player and OFF fallbacks here apply only when the preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        // Enum.valueOf throws IllegalArgumentException if a stored name is not a RepeatMode
        // constant, so only names written by setRepeatMode belong under this key.
        mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The same order as getRepeatMode: saved preference, then local playlist, then player, then
     * SEQUENTIAL. A missing key already yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns null only when the preferences cannot be opened. A missing key gives OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (settings != null) {
            // valueOf requires the stored string to match a constant name exactly, and mode.name()
            // is what setRepeatMode writes.
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Same as loadSavedRepeatMode, with SEQUENTIAL as the default for a missing PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    //**----------------
    //* List positioning
    //*-----------------
    // Scrolls the list back to the saved position
    private void restoreListPosition() {
        // getPreferences(Context.MODE_PRIVATE) is specific to this activity. The keys here do not
        // collide with getAppPreferences.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // A missing listIndex scrolls to the top (0).
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returns "audio_event", built by lowercasing the activity type name.
     */
    private static String getEventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    // Saves the scroll position and the playlist state to the preferences
    private void saveListPosition() {
        // Without a layout manager, nothing is saved.
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playback state and current track are saved next to the scroll row.
                    // restoreListPosition reads only listIndex.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for the toast messages.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                // Any type other than ringtone, notification or alarm throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * True only when the player is bound and holds the same playlist as this activity. It gates
     * the controls, the seek bar, the prev and next routing, and the AudioServiceReceiver.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no separate grant to change system settings, so writing is
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean isPhoneCapable() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, as on devices
        // without telephony, blocks ringtones.
        return ((phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) or an absent card
     * returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present, the progress layout replaces the refresh icon and the flag is
     * cleared. Without it, the flag records that onCreateOptionsMenu must call this again once the
     * item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Clearing progressRunning also cancels a progress display that was still waiting for the
     * menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    //**-------------
    //* UI management
    //*--------------
    private static final String PLAYLIST_FILENAME = "Audio538942_playlist.json";
    /**
     * Key of the player-type extra. The intents built here always send 0 under it.
     */
    private static final String PLAYER_TYPE = "com.miritix.rebeccamalope.extra.PLAYER_TYPE";

    /**
     * Redraws the seek bar, times, title and play or pause buttons from the player. When this
     * playlist is the player's, the bar is enabled and, once the player is prepared, takes the
     * duration as its maximum and the current position as its progress. Otherwise everything
     * resets to 0:00 and the no_track title.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);

                // Before the player is prepared, the duration and the position are unknown, so the
                // bar just sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is taken only when no title has been set or the title
                    // shows no_track. A title that a broadcast already set is kept.
                    if ((trackTitleView == null) || (trackStatusText == null) || (trackStatusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String progressText;
                    // -1 means the player has no position, which shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        progressText = TimeFormat.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormat.formatTime(duration);
                        setTotalTimeText(durationText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater is posted for one second later. It reposts
                    // itself every second until playback stops or onStop clears the seek bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress changes made in code also call this method. The fromUser test
                        // makes only drags seek, and a drag while another playlist plays moves the
                        // time text without seeking.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormat.formatTime(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Without the player or with another playlist playing, the controls reset and any
                // blinking stops. The list is redrawn so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTrackDisplay();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter, then sends the SAVE action with
     * the file name. The PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylistFile() {
        // Save the playlist as a JSON file
        Intent playlistSaveIntent;
        playlistSaveIntent = new Intent("com.miritix.rebeccamalope.Audio538942.PlaylistManager.action.SAVE",
                null, this, Audio538942_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The setter is called before startService, so the playlist is already in place when the
        // manager handles the intent.
        Audio538942_PlaylistManager.setPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Stops the pause blinking and makes the time visible, since the blinker may have left it
     * INVISIBLE. Nothing happens when either object is missing.
     */
    private void resetTrackDisplay() {
        if ((blinkAnimator != null) && (currentTimeView != null)) {
            blinkAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns player broadcasts into UI updates, and ignores every broadcast while the player holds
     * another playlist. STATE_CHANGED sets the buttons, title and blinking for the new state and
     * redraws the list. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR
     * set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check is made first, so no action touches the controls while another playlist
            // plays.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.miritix.rebeccamalope.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.miritix.rebeccamalope.extra.STATE");
                // The extra must hold the exact name of a PlaybackState constant. Enum.valueOf
                // throws NullPointerException if it is missing and IllegalArgumentException if it
                // is unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        resetTrackDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop, the bar and time reset. The seek bar is looked up again here
                    // because onStop may have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTrackDisplay();
                        // A no_track title is kept, and any other title is blanked.
                        if ((trackStatusText != null) && (!trackStatusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTrackDisplay();
                        break;

                    // Paused shows the play button and starts the blinking. A later Playing or
                    // Stopped calls resetTrackDisplay, which stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row, so the playing and paused marks follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.rebeccamalope.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.miritix.rebeccamalope.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormat.formatTime(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.miritix.rebeccamalope.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.miritix.rebeccamalope.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives after
                // playback has stopped is replaced by an empty title, unless the title currently
                // shows no_track, in which case the text is shown.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    // Ignore a "now playing" text that arrives after playback has stopped
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((trackStatusText != null) && (!trackStatusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.miritix.rebeccamalope.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.rebeccamalope.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.miritix.rebeccamalope.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    // Blinks the playback position while the track is paused
    private Blinker blinkAnimator = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. showTimeNextTick starts false, so the first tick hides
            // the time.
            if (currentTimeView != null) {
                if (showTimeNextTick) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                showTimeNextTick = !showTimeNextTick;
            }
        }
    });

    /**
     * Flipped on each blink tick, so the time view alternates between VISIBLE and INVISIBLE.
     */
    private boolean showTimeNextTick = false;

    /**
     * The text is stored even when the view is missing. onSaveInstanceState saves it as
     * StatusText, and several methods compare it with no_track.
     */
    private void setTrackTitle(String title) {
        trackStatusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String trackStatusText;

    /**
     * The view is looked up on first use. The blinker and resetTrackDisplay use the same cached
     * view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    //**-----------------------
    //* Timer events
    //*----------------------
    private Runnable progressUpdater = new Runnable() {
        // One tick of the once-per-second position refresh. Each tick reads the player's position
        // into the bar and the time text, then posts itself again only while the player is
        // playing. It therefore stops on pause or stop, or when onStop clears the seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    String progressText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        progressText = TimeFormat.formatTime(currentTime);
                    } else {
                        seekBar.setProgress(currentTime);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    // Posting through the seek bar runs the next tick on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //**---------------------
    //* Menus
    //*----------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu. Share stays as an always-visible action with its icon when
        // shareMenuVisible is set. Refresh stays only when needRefreshAction is set, and a refresh
        // that started before the menu existed gets its progress view now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share action
        if (shareMenuVisible) {
            // The share item is looked up once, and both blocks below act on it.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh
        if (needRefreshAction) {
            // The stored item is what showRefreshAction and hideRefreshAction change. It is null
            // whenever refresh is removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the refresh progress if we were refreshing before the menu was created
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    private boolean shareMenuVisible = true;

    /**
     * Runs each time the menu opens and checks the submenu entry that matches the current shuffle
     * and repeat modes. Both modes come from getShuffleMode and getRepeatMode, so they follow the
     * saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu modeMenu;
        MenuItem modeItem, choiceItem;
        int resId;

        // Reflect shuffle state
        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Any mode other than SEQUENTIAL checks "shuffle on".
                resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                choiceItem = modeMenu.findItem(resId);
                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }

        // Reflect repeat state
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                }
                choiceItem = modeMenu.findItem(resId);
                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Unhandled items, including the repeat choices when there is no
     * playlist, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshPlaylistView returns to it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices apply only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareBody = "";
                // Share prefers the player's now-playing text and adds the track's web URL after a
                // space. Without a prepared player, the selected track is described with
                // describeTrack. If both give nothing, a generic text with the theme color's
                // display name is shared.
                if ((audioService != null) && (audioService.isPrepared())) {
                    // Playing track
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareBody = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && (trackItem.hasWebUrl())) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // No playing track, fall back to the selected one
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareBody = describeTrack(trackItem);
                }
                // An empty body falls back to a generic listening_to text, so the share sheet
                // never gets an empty text.
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, ColorResolver.getDisplayName(this, themeColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent to the player's stop action when the player is bound, and the item
            // counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Plays the tapped row. A negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Sets up the context menu of a track
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds a row's context menu. Each entry's item id is the track index, and its group id
        // names the action: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share and 6 track
        // info. onContextItemSelected switches on these groups.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle((item.title));
                // Track info is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that can make calls.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * All four are true here. Each one gates both whether the entry is added and whether its
     * selection is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Reads the track index from the item id and dispatches on the group id. Each known group
     * returns true, even when its checks fail. An unknown group or an index of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:    // Context menu 'set ringtone'
                    if (ringtoneEnabled) {
                        // The three sound groups first need the right to change system settings.
                        // Only then does setRingtoneWithPermission check the storage permission,
                        // so either grant can pause the request.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:    // Context menu 'set notification sound'
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:    // Context menu 'set alarm sound'
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:    // Context menu 'share'
                    if (shareEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String shareBody = describeTrack(trackItem);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, ColorResolver.getDisplayName(this, themeColor));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case 6: {    // Context menu 'track info'
                    if (playlist != null) {
                        AudioItem itemWithTrackInfo = playlist.getItem(index);
                        if (itemWithTrackInfo != null) {
                            // Setting pendingItem before showDialog is what lets onPrepareDialog
                            // start the lookup for this row.
                            pendingItem = itemWithTrackInfo;

                            // Show a loading dialog
                            showDialog(DIALOG_ID_INFO_LOADING);
                        }
                    }
                    break;
                }

                case 11:        // Download and play
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if ((audio != null) && audio.isRemoteFile() && (!audio.type.isLiveStream())) {
                            // Each tap gets fresh request codes. Without FLAG_UPDATE_CURRENT, getService
                            // returns an existing matching PendingIntent with its old extras. A reused
                            // code could therefore start an earlier track or playlist.
                            int downloadRequest = IdGenerator.nextId();
                            // The play intent is given to the download as its completion action.
                            // It carries the track index, the playlist id, the manager prefix and,
                            // when present, the title, plus a pending intent that reloads the
                            // saved playlist.
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audio.title;
                            Intent downloadIntent = new Intent(
                                    "com.miritix.rebeccamalope.audio.action.PLAY",
                                    null, this, AudioService.class);
                            downloadIntent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", index);
                            downloadIntent.putExtra(PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                downloadIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            downloadIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_MANAGER_PREFIX", Audio538942_PlaylistManager.getPackagePrefix());
                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                downloadIntent.putExtra("com.miritix.rebeccamalope.extra.TITLE", itemTitle);
                            }
                            // The reload intent targets the same saved file, so the player can get
                            // this playlist back when it starts.
                            Intent loadPlaylistIntent = Audio538942_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPlaylistClientPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                            downloadIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_LOAD_INTENT", loadPlaylistClientPendingIntent);
                            // FLAG_IMMUTABLE stops whoever fires these pending intents from
                            // changing their extras.
                            PendingIntent pendingDownloadIntent = PendingIntent.getService(this, downloadRequest, downloadIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingDownloadIntent != null) {
                                // With the cache service bound, the download starts directly,
                                // unpinned and at once. Otherwise a DOWNLOAD intent with autoplay
                                // set carries the same pending intent to the service.
                                if (audioCacheService != null) {
                                    boolean isPinned = false;
                                    boolean isStartNow = true;
                                    audioCacheService.startDownload(audio.uri, isPinned, isStartNow, pendingDownloadIntent);
                                } else {
                                    Intent pinIntent = new Intent(
                                            "com.miritix.rebeccamalope.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    pinIntent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audio.uri);
                                    pinIntent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", true);
                                    pinIntent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY_INTENT", pendingDownloadIntent);
                                    startService(pinIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:        // Download without playing
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if ((audio != null) && audio.isRemoteFile() && (!audio.type.isLiveStream())) {
                            // The same split as group 11, without a play action: a direct call
                            // when bound, or a DOWNLOAD intent with autoplay false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.miritix.rebeccamalope.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:        // Cancel download
                    // Cancelling needs the bound cache service. Without it, nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:        // Play
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:        // Pause
                    // Pause acts only on the player's current track of this playlist. It resets
                    // the seek position and turns resume-on-start off before sending the pause
                    // action. Stop below follows the same rule.
                    if ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.seekPosition = 0;
                        audioService.setResumeOnStart(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:        // Stop
                    if ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.seekPosition = 0;
                        audioService.setResumeOnStart(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: {        // Rewind the track to its start
                    if ((audioService != null) && (playlist != null)) {
                        boolean isChanged = false;
                        // Rewinding the playing track seeks the player to 0. For any row, a bound
                        // cache service also gets the item's weight set to 0. For example,
                        // rewinding a track that is not playing with no cache service changes
                        // nothing and skips the redraw.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.seekPosition = 0;
                            audioService.setResumeOnStart(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String itemHref = playlist.getUri(index);
                                audioCacheService.setItemWeight(itemHref, 0);
                            }
                            isChanged = true;
                        } else if (audioCacheService != null) {
                            String itemHref = playlist.getUri(index);
                            audioCacheService.setItemWeight(itemHref, 0);
                            isChanged = true;
                        }

                        // The list is redrawn only when something was reset.
                        if (isChanged) {
                            // Update the view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletion runs directly on a bound cache service, or through a DELETE intent when
                // the service is not bound.
                case 19:        // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audio.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.miritix.rebeccamalope.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Other groups are left to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        // An item id of -1 carries no track index, so it goes to the superclass.
        return super.onContextItemSelected(item);
    }

    // Sets the background of the playback controls and the colors of their contents
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the palette gave no background color, and the controls keep their own. The text
        // color always goes to applyThemeColors, where -1 selects the theme's colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs after the background change, so the controls are tinted to contrast with the new
        // background.
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Whether a parent screen can be reached is decided by the shared helper for the
        // "material" style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //**-----------------------------------
    //* Track commands
    //*-----------------------------------
    private void playTrack(int track) {
        // Selects the track in the local playlist first, then reads the item through the adapter.
        // With no adapter or no item at that index, or no player bound, it only changes the
        // selection.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // This method does not check recyclerView for null, so it relies on onCreate having set
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }

        // The player gets the whole playlist, a seek position of 0 and resume-on-start off, then a
        // play intent with the track index.
        if ((item != null) && (audioService != null)) {
            // Hand the playlist to the player, starting at the specified track
            audioService.setPlaylist(playlist);
            audioService.seekPosition = 0;
            audioService.setResumeOnStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", track);
            startService(intent);
            // The title view is cleared so the next update looks it up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and serviceBinding stops
            // onStart from binding again. When already bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            // Play hands the playlist to the player and plays its current index, or track 0
            // without a playlist. Without a bound player, the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hand the playlist to the player, starting at its current track
                    audioService.setPlaylist(playlist);
                    audioService.seekPosition = 0;

                    intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // getCurrentIndex can be -1 when nothing is selected, and it is passed on
                    // unchanged.
                    intent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, prev and next go to the player. Otherwise only the
                // local selection moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // moveToPrevious and moveToNext act on the local playlist's order, which is
                    // shuffled when shuffle is on.
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.TriggerReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Tapping repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
                // for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio538942_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub. With View.NO_ID, the inflated layout keeps
        // its own id, which is why findViewById(R.id.music_controls) in onToolbarSwatchReady is
        // cast to a LinearLayout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflating yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list must be present in the layout, because the next line dereferences it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so it can skip a relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The accent color is chosen only when no color has been set yet.
        if (themeColor == -1) {
            themeColor = ColorResolver.getAccentColor(this);
        }

        // Restore the dialog state
        boolean trackInfoPending;
        // Dialog state is restored before the playlist is loaded, because the load's maximum age
        // depends on whether a dialog or lookup is pending.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pendingItem means a lookup was in progress, so a lookup counts as pending.
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            trackStatusText = bundle.getString("StatusText");
            // The saved title is shown at once. It stays until the player updates it.
            if (trackStatusText != null) {
                setTrackTitle(trackStatusText);
            }
            // The refresh flags are restored, so the menu built after a rotation still shows
            // refresh and its progress.
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. autoPlayPending always starts false here.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Load or build the playlist
        if (!Audio538942_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, its broadcast will deliver the
            // playlist, and nothing is started here. An expandable playlist loads the saved file
            // with a one-day limit (DAY_IN_MILLIS, 86,400,000 ms) when no track info dialog or
            // lookup is pending, and with 0 otherwise. && binds tighter than ?:.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538942_track_types,
                    R.array.Audio538942_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // && binds tighter than ?:, so the day limit applies only when no track info
                // dialog or lookup is pending. Otherwise 0 is passed.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once, with the same id that expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio538942/playlist_0";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.loadTracks(this, R.array.Audio538942_track_files,
                        R.array.Audio538942_track_titles,
                        R.array.Audio538942_track_descriptions,
                        R.array.Audio538942_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                // The built playlist takes the saved modes, since getShuffleMode and getRepeatMode
                // read the preferences first.
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After a rotation the expandable flags come from the bundle. Only a fresh start works
            // them out again from the resources.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio538942_track_types,
                        R.array.Audio538942_track_files);
            }
            // An expansion still running shows its progress, which the EXPANDED or ERROR broadcast
            // will hide.
            if (Audio538942_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is read once, at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container after a delayed ad load.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop the task getting track info
        if (pendingTask != null) {
            // Cancelling the lookup keeps its listener from posting a dialog for this destroyed
            // activity. pendingItem is cleared afterwards, and onSaveInstanceState has already
            // stored it when the activity is being recreated.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position
        saveListPosition();
        inForeground = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed when the activity comes back. The manager's
        // EXPANDED status leads to a new expansion, and SAVED leads to loading the file with a
        // one-day limit. Any other status changes nothing.
        if (playlistExpandable) {
            AdBanner.refreshInterstitial();
            PlaylistStatus status = Audio538942_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inForeground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when a lookup is in progress, so onCreate restarts only real
        // lookups.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown. Otherwise the
        // key is left out, and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // These flags let the menu built after a rotation show refresh and resume its progress.
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", trackStatusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind this activity to the service if we aren't bound already
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the player with a START intent unless a bind already exists or is on its way.
        // The connection callback then fills audioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startServiceIntent = new Intent(
                    "com.miritix.rebeccamalope.audio.action.START",
                    null, this, AudioService.class);
            startServiceIntent.putExtra(PLAYER_TYPE, 0);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound. A started service keeps running after
        // onStop unbinds, until it stops itself.
        if (!cacheServiceBound) {
            Intent startCacheIntent = new Intent(
                    "com.miritix.rebeccamalope.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            startService(startCacheIntent);
            // The flag is true as soon as the bind is accepted, which lets onStop unbind even
            // before the callback arrives.
            cacheServiceBound = bindService(startCacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered once. onStop unregisters it and sets it to null, so the
            // next onStart registers a new one.
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.rebeccamalope.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.rebeccamalope.Audio538942.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed from whatever state is known. The connection callback
        // refreshes them again once the player is bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it has not been saved yet
        if (playlistExpandable) {
            // An expandable playlist that the manager is not already saving, or expanding (which
            // saves), is written out when the activity stops.
            if (!Audio538942_PlaylistManager.isSavingOrExpanding(this)) {
                // An expandable playlist is written out when the activity stops, unless the
                // manager is already saving or expanding, since expanding saves too.
                savePlaylistFile();
            }
        }

        // Stop the cache update task
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread. The loop also checks isCancelled
            // and stops at its next item, and onPostExecute skips a cancelled run.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds a connection still on its way. Clearing both flags lets the next onStart bind
        // again.
        if (serviceBound || serviceBinding) {
            // This also unbinds a connection still on its way. Clearing both flags lets the next
            // onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound only when onStart's bind was accepted.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered so no broadcast updates a stopped activity's views.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the cached UI elements to avoid holding on to stale copies
        trackTitleView = null;
        // Cleared so the next updatePlaybackUi or setTrackTitle looks the views up again.
        seekBar = null;

        // Any refresh progress disappears, and progressRunning is cleared, so onCreateOptionsMenu
        // will not show it again.
        hideRefreshAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map back to the ringtone, notification and alarm types and use the
        // saved pendingTrackIndex. An empty result array or a refusal does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, including unknown codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. The result code is ignored, and
        // permission is checked again instead.
        switch (requestCode) {
            case 50:
                // With the right granted, the saved request continues into the storage permission
                // step. Without it, the request is dropped.
                if (canWriteSettings()) {
                    // Both values must still be set, because a cancel or refusal clears them to
                    // -1.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
