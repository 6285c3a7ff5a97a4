/*
 * Plays a playlist with one MediaPlayer, driven by PLAY, PAUSE, STOP, PREVIOUS and NEXT intents
 * and by screens bound to it. It reports each change as a local broadcast. A PLAY for a playlist
 * the service does not hold fires a load intent and waits; onPlaylistLoaded later hands the
 * playlist back through the main-thread handler. playTrack picks an asset, a cached copy from the
 * bound AudioCacheService or the network URL, and prepares it asynchronously. onPrepared starts
 * it, onCompletion advances, and onError stops and reports. setState mirrors every state into the
 * playlist and broadcasts it.
 */
package com.miritix.rebeccamalope;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer, started and bound by the screens.
 */
public class AudioService extends Service {
    /**
     * Preparing is set just before prepareAsync and Playing after onPrepared or a resume; Paused
     * is reached only from Playing, and Stopped comes from stop or fail.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The running instance, so that the playlist managers' worker threads can reach it. Null
     * while no service exists.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next track starts, in milliseconds, once it is prepared. A seek that arrives
     * before the player is prepared is kept here.
     */
    int seekPosition;
    /**
     * While true, a PLAY of the track the service is paused on resumes it where it stopped.
     * A track that starts playing sets it; the screens clear it when they choose a track.
     */
    private boolean resumeOnStart;

    /**
     * Bound to the main looper, so playlist handoffs run on the same thread as commands and the
     * player's callbacks, and these fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * False from playTrack until onPrepared, and after stop or fail; it guards calls that an
     * unprepared MediaPlayer rejects.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText;
    // A PLAY for a playlist that the service must first reload waits here for the manager
    private String pendingPlaylistId;
    /**
     * Used only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this connects, cacheService is null and playTrack plays remote files from
            // their URL even when a cached copy exists.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A playlist manager read a playlist file. Runs on the manager's worker thread: the playlist
     * is handed to the main thread, where a PLAY that waits for it starts.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once into a local, so a service destroyed meanwhile is not
        // read twice; with no service the load is dropped.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist. The screens hand the expanded list to the service
     * themselves, so there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set before anything else can call onPlaylistLoaded for this instance, and cleared first
        // in onDestroy.
        runningService = this;
        // A remote file that the cache holds plays from its cached copy
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        runningService = null;
        // Releases the cache binding taken in onCreate; the player is then released for good.
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that refers back to this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing index means the first track.
            int trackIndex = intent.getIntExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.miritix.rebeccamalope.extra.PLAYLIST_ID");
            // For example a PLAY for playlist "b" while the service holds "a" waits for "b"; a
            // PLAY with no PLAYLIST_ID always plays from the current playlist.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Sent after a download, maybe with no screen open: the manager reloads the
                // saved playlist and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                // Shown as now playing until the track actually starts.
                nowPlayingText = intent.getStringExtra("com.miritix.rebeccamalope.extra.TITLE");
                PendingIntent loadIntent = intent.getParcelableExtra("com.miritix.rebeccamalope.extra.PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load means no playlist will arrive, so the waiting PLAY is
                    // dropped.
                    pendingPlaylistId = null;
                }
            } else {
                // A negative index is clamped, so -1 plays track 0.
                play(Math.max(trackIndex, 0));
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE while Preparing or already Paused is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            // After stop the service also ends itself; PAUSE leaves it running.
            stopSelf();
        } else if (getPreviousAction().equals(action)) {
            // At the start of the list moveToPrevious returns false and nothing changes.
            if ((playlist != null) && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL tells the playlist the user asked, unlike the AUTOMATIC step on completion.
            if ((playlist != null) && playlist.moveToNext(Playlist.TriggerReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not restarted by the system after being killed; a new command is needed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        // The screens compare incoming intents with these action strings.
        return "com.miritix.rebeccamalope.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.miritix.rebeccamalope.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.miritix.rebeccamalope.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.miritix.rebeccamalope.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.miritix.rebeccamalope.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist may be null. What plays goes on playing until the next command.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    /**
     * The item the player is on, or null before the first track.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the player holds prepared media, so that its position and duration are valid.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current item plays from the network, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In milliseconds, -1 when unknown.
     */
    public int getDuration() {
        // For example a call while Preparing returns -1 instead of asking the unprepared player.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In milliseconds, -1 when unknown.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        // A prepared player seeks at once and screens are told the new position.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent();
            intent.setAction("com.miritix.rebeccamalope.broadcast.POSITION_CHANGED");
            intent.putExtra("com.miritix.rebeccamalope.extra.SEEK_POSITION", position);
            broadcast(intent);
        } else {
            // Kept until onPrepared applies it; playTrack does not clear it, so it applies to
            // whichever track next finishes preparing.
            seekPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the mode reads as OFF, and setRepeatMode then does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode goes to the playlist the service holds, whichever screen it belongs to.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The service has no shuffle setter: the screens shuffle its playlist.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void playLoadedPlaylist(Playlist loadedPlaylist) {
        // The manager also reports loads that nobody here waits for
        if ((pendingPlaylistId != null) && (loadedPlaylist != null) && pendingPlaylistId.equals(loadedPlaylist.id)) {
            pendingPlaylistId = null;
            setPlaylist(loadedPlaylist);
            // Cleared so the reloaded track starts from the beginning rather than at a stale seek.
            seekPosition = 0;
            playTrack(pendingTrackIndex);
        }
    }

    // A PLAY of the track the service is paused on resumes it, unless a screen chose the track
    private void play(int trackIndex) {
        // Example: paused on track 3, a PLAY of 3 resumes only if resumeOnStart is still set and
        // the playlist's item 3 matches the current item field by field; otherwise the track
        // restarts.
        if (resumeOnStart && (state == PlaybackState.Paused) && (playlist != null)
                && AudioItem.areEqual(playlist.getItem(trackIndex), currentItem)) {
            // Paused is reached only after the player existed and played, so player is not null
            // here.
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(trackIndex);
        }
    }

    private void playTrack(int trackIndex) {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        // No playlist or no item at the index ends playback instead of playing.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        // Cleared before reset, so position and duration report -1 while the new track loads.
        prepared = false;
        if (player == null) {
            // Created once and reused for every track, so the listeners below are set only once.
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // A seek of 0 needs no call, since playback starts at the beginning.
                    if (seekPosition > 0) {
                        mp.seekTo(seekPosition);
                        seekPosition = 0;
                    }
                    mp.start();
                    // Set on every start, so a later PLAY of this track resumes it unless a screen
                    // clears the flag.
                    resumeOnStart = true;
                    setState(PlaybackState.Playing);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The playlist's repeat and shuffle modes pick the next track
                    if ((playlist != null) && playlist.moveToNext(Playlist.TriggerReason.AUTOMATIC)) {
                        playTrack(playlist.getCurrentIndex());
                    } else {
                        // The end of the list, with no repeat, stops and broadcasts Stopped.
                        stop();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail();
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // onCompletion.
                    return true;
                }
            });
        }
        // Returns the player to the idle state, which setDataSource requires.
        player.reset();

        nowPlayingText = item.title;
        Intent trackChanged = new Intent();
        trackChanged.setAction("com.miritix.rebeccamalope.broadcast.TRACK_CHANGED");
        // Sent before the data source is set, so screens show the new title even when loading
        // fails.
        broadcast(trackChanged);
        Intent textChanged = new Intent();
        textChanged.setAction("com.miritix.rebeccamalope.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra("com.miritix.rebeccamalope.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textChanged);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; with no
                // folder it is just "a.mp3".
                String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // The offset and length are needed because the asset may lie inside a larger
                // packaged file.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else if ((cacheService != null) && cacheService.isCached(item.uri)) {
                // A cached remote item plays from its local file.
                player.setDataSource(cacheService.getItemFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A file that cannot be opened reports an error rather than leaving the state at
            // Preparing.
            fail();
        }
    }

    private void stop() {
        // A stop also drops a PLAY that waits for its playlist
        pendingPlaylistId = null;
        if (player != null) {
            player.reset();
        }
        prepared = false;
        // A stop while already stopped sends no broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void fail() {
        prepared = false;
        // Unlike stop, this always broadcasts, so screens leave Preparing or Playing even when the
        // state looks unchanged.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent();
        intent.setAction("com.miritix.rebeccamalope.broadcast.ERROR");
        intent.putExtra("com.miritix.rebeccamalope.extra.ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play, (currentItem.title != null) ? currentItem.title : currentItem.uri));
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so a screen holding the same playlist can read the state
            // without binding.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent();
        intent.setAction("com.miritix.rebeccamalope.broadcast.STATE_CHANGED");
        intent.putExtra("com.miritix.rebeccamalope.extra.STATE", state.name());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category so receivers filtering on it get them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
