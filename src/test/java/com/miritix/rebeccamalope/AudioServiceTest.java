/*
 * Robolectric tests that drive AudioService through start intents and direct calls, recording
 * every local broadcast as a short string in `broadcasts` so assertions can compare whole
 * sequences. `setUp` makes every media source a prepared one-minute track and registers the
 * recorder. It also binds the running AudioCacheService, creates the service, and builds a
 * three-row playlist from the Audio538973 arrays. Playback time moves only when the main looper is
 * idled, so `idle`, `idleFor` and `finishTrack` stand in for waiting. The last test chains a local
 * HTTP download, the cache service's play intent and a playlist manager's reload.
 */
package com.miritix.rebeccamalope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService with the intents and calls of the screens, and reads what their
 * AudioServiceReceiver reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Duration reported for every data source; `finishTrack` idles exactly this long so the
     * current track reaches its end.
     */
    private static final int TRACK_MILLIS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast in arrival order; tests clear it before a step so each equality
     * check sees only that step's broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private AudioCacheService cacheService;

    @Before
    public void setUp() {
        // The host's part: every data source is a prepared track of one minute
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 60000 ms and a preparation delay of 0, so a track goes from Preparing
                // to Playing within one idle.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // What the screens register in onStart
        IntentFilter filter = new IntentFilter();
        // All five actions share one prefix, which the receiver strips again to keep entries
        // short.
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.miritix.rebeccamalope.broadcast." + name);
        }
        // A broadcast matches only if every category it carries is in the filter, so the default
        // category is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring("com.miritix.rebeccamalope.broadcast.".length());
                // Only the first extra found, in this order, is appended; a broadcast with none,
                // such as TRACK_CHANGED, is recorded by its bare name.
                if (intent.hasExtra("com.miritix.rebeccamalope.extra.STATE")) {
                    // The value goes through the enum, so an unknown state name throws and fails
                    // the test instead of being recorded.
                    name += " " + AudioService.PlaybackState.valueOf(intent.getStringExtra("com.miritix.rebeccamalope.extra.STATE"));
                } else if (intent.hasExtra("com.miritix.rebeccamalope.extra.SEEK_POSITION")) {
                    name += " " + intent.getIntExtra("com.miritix.rebeccamalope.extra.SEEK_POSITION", 0);
                } else if (intent.hasExtra("com.miritix.rebeccamalope.extra.NOW_PLAYING_TEXT")) {
                    name += " " + intent.getStringExtra("com.miritix.rebeccamalope.extra.NOW_PLAYING_TEXT");
                }
                broadcasts.add(name);
            }
        }, filter);

        // The host's part: the cache service runs, and binding reaches it
        cacheService = Robolectric.setupService(AudioCacheService.class);
        // Any bind to AudioCacheService gets a binder around the same `cacheService` instance that
        // the download test drives directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder<>(cacheService));
        // Only created, not started; every command below reaches it through `startCommand` on this
        // controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = screenPlaylist();
    }

    // The rows Audio538973's playlist starts with, before its feed: a bundled tone, a remote file, a live stream
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio538973/playlist_1";
        return expander.addTracks(rows(R.array.Audio538973_track_files), rows(R.array.Audio538973_track_titles),
                rows(R.array.Audio538973_track_descriptions), rows(R.array.Audio538973_track_types)).build();
    }

    private String[] rows(int arrayId) {
        // Keeps the first three rows (padding with null if fewer), so anything past the live
        // stream is left out.
        return Arrays.copyOf(app.getResources().getStringArray(arrayId), 3);
    }

    private void send(String action) {
        // Delivers the intent as a start command with start id 1, then idles so the resulting
        // broadcasts and state changes land before any assertion.
        controller.withIntent(new Intent(action, null, app, service.getClass())).startCommand(0, 1);
        idle();
    }

    // playTrack: the playlist is handed over, then the play action with the chosen row
    private void playTrack(int track) {
        playlist.setCurrentIndex(track);
        service.setPlaylist(playlist);
        // Zeroing the seek position and clearing the resume flag makes the chosen row start from 0
        // even when it is the paused track.
        service.seekPosition = 0;
        service.setResumeOnStart(false);
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", track);
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void idle() {
        // Runs only tasks already due at the current clock; it does not advance time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsATrackThenPausesResumesSeeksAndStops() {
        assertTrue(service.isStopped());
        playTrack(0);
        // A fresh start always announces the track, then its text, then Preparing and Playing, in
        // that order.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Bundled tone", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts);
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals("Bundled tone", service.getNowPlayingText());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // Advances the clock five seconds, so the position read after pausing is at least 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        broadcasts.clear();
        send(service.getPauseAction());
        assertEquals(List.of("STATE_CHANGED Paused"), broadcasts);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 5000);

        // The play button leaves the resume flag alone: the paused track goes on where it was
        broadcasts.clear();
        // This mirrors the play button: unlike `playTrack`, it leaves the resume flag alone, so
        // only Playing is expected and the position stays where the pause left it.
        service.setPlaylist(playlist);
        service.seekPosition = 0;
        Intent play = new Intent(service.getPlayAction(), null, app, service.getClass());
        play.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", playlist.getCurrentIndex());
        play.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);
        controller.withIntent(play).startCommand(0, 1);
        idle();
        assertEquals(List.of("STATE_CHANGED Playing"), broadcasts);
        assertEquals(pausedAt, service.getCurrentPosition());

        broadcasts.clear();
        // A seek is reported as POSITION_CHANGED carrying the target milliseconds, here 30000.
        service.seekTo(30000);
        idle();
        assertEquals(List.of("POSITION_CHANGED 30000"), broadcasts);
        assertEquals(30000, service.getCurrentPosition());

        // A chosen track starts over, even the paused one
        send(service.getPauseAction());
        broadcasts.clear();
        playTrack(0);
        // Index 2 follows TRACK_CHANGED and the text broadcast, so the paused track was prepared
        // again from 0.
        assertEquals("STATE_CHANGED Preparing", broadcasts.get(2));
        assertEquals(0, service.getCurrentPosition());

        broadcasts.clear();
        send(service.getStopAction());
        assertEquals(List.of("STATE_CHANGED Stopped"), broadcasts);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // Once stopped, duration and position both read -1.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void skipsAndAdvancesByRepeatAndShuffleModes() {
        // OFF: next and previous stop at the ends; the end of the last track stops
        playTrack(1);
        // Row 1, the remote file, reports streaming.
        assertTrue(service.isStreaming());
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        // With repeat OFF, next on the last row (index 2) stays there and keeps playing.
        send(service.getNextAction());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // The end of the last row with repeat OFF stops rather than wrapping.
        finishTrack();
        assertTrue(service.isStopped());
        playTrack(0);
        send(service.getPreviousAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // The end of row 0 advances to row 1 and plays it.
        finishTrack();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: both ends wrap around
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Setting the mode on the service writes through to the playlist's own field.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        playTrack(2);
        finishTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service.getPreviousAction());
        assertSame(playlist.getItem(2), service.getCurrentItem());

        // ONE_TRACK: the end of a track plays it again, next still moves on
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playTrack(1);
        broadcasts.clear();
        finishTrack();
        // With ONE_TRACK the end of row 1 replays it with the full start sequence, as a new play
        // would.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Remote track", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getNextAction());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertSame(playlist.getItem(2), service.getCurrentItem());

        // SHUFFLE: the service follows the playlist's shuffled play order
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // For each step, the expected row comes from moving the playlist itself and then restoring
        // its index, so the service's move is checked against the playlist's own shuffled order.
        for (int i = 0; i < 3; i++) {
            int current = playlist.getCurrentIndex();
            playlist.moveToNext(Playlist.TriggerReason.MANUAL);
            int expected = playlist.getCurrentIndex();
            playlist.setCurrentIndex(current);
            // The middle step finishes the track instead of sending next; with ALL_TRACKS that
            // must also advance instead of stopping.
            if (i == 1) {
                finishTrack();
            } else {
                send(service.getNextAction());
            }
            assertSame(playlist.getItem(expected), service.getCurrentItem());
        }
    }

    private void finishTrack() {
        // Moves the main-looper clock by a whole track, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
    }

    // The next intent started for this class, past the others that the services started
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        do {
            // Intents for other classes are taken off the queue and dropped, so a later call will
            // not see them.
            intent = shadowOf(app).getNextStartedService();
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void downloadAndPlayReloadsThePlaylistAndPlaysTheCachedFile() throws Exception {
        // Port 0 lets the system pick a free port, read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track1.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length 4 matches the four bytes written.
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("mp3!".getBytes());
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track1.mp3";
        // Audio538942's expanded playlist, saved, with its remote file on this machine
        playlist = new Playlist.PlaylistExpander("Audio538942/playlist_0", null).addTracks(new String[] { "tone.wav", url },
                new String[] { "Bundled tone", "Remote track" }, new String[] { "", "" }, new String[] { "asset", "file" }).build();
        // Saved under the same filename that the load intent below names, so the manager can read
        // it back.
        new Playlist.LoadTask(playlist).save(app, "Audio538942_playlist.json");

        // Context menu 11 on the remote row: the cache service plays it once it is downloaded
        Intent play = new Intent("com.miritix.rebeccamalope.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", 1);
        play.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);
        play.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_ID", playlist.id);
        // The manager prefix and the load PendingIntent let the service reload the playlist itself
        // when it holds none.
        play.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_MANAGER_PREFIX", Audio538942_PlaylistManager.getPackagePrefix());
        play.putExtra("com.miritix.rebeccamalope.extra.TITLE", "Remote track");
        Intent load = Audio538942_PlaylistManager.createLoadIntent(app, "Audio538942_playlist.json");
        play.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Request codes 1 and 2 keep the two PendingIntents distinct; the play intent is fired
        // once the download is cached.
        cacheService.startDownload(url, false, true, PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE));
        // Started services are not run by themselves here, so the downloader is built from the
        // intent `startDownload` started.
        Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        // Polls at most 500 × 10 ms, about five seconds, idling each time so main-thread callbacks
        // from the download can run.
        for (int i = 0; (i < 500) && !cacheService.isCached(url); i++) {
            Thread.sleep(10);
            idle();
        }
        server.stop(0);

        // With no playlist in the service, the manager reloads it
        controller.withIntent(nextStarted(AudioService.class)).startCommand(0, 1);
        idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
        assertEquals("Remote track", service.getNowPlayingText());

        // A load of another playlist, from a manager's worker thread, is not the one awaited
        final Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.id = "Audio539227/playlist_2";
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Delivered from a thread other than the main one, carrying a different id.
                AudioService.onPlaylistLoaded(other.build());
            }
        });
        worker.start();
        worker.join();
        idle();
        // After idling, the foreign playlist is still not adopted, because its id differs from the
        // one the play intent named.
        assertNull(service.getPlaylist());

        Intent sent = nextStarted(Audio538942_PlaylistManager.class);
        assertEquals(load.getAction(), sent.getAction());
        // Runs the manager's load synchronously; its result is what finally starts playback of row
        // 1.
        Robolectric.buildIntentService(Audio538942_PlaylistManager.class, sent).create().handleIntent();
        idle();
        assertTrue(playlist.isSame(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(url, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // The cached file plays as a local file, so the service does not report streaming.
        assertFalse(service.isStreaming());
    }
}
