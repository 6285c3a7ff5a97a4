/*
 * Robolectric tests of Playlist and of the service that loads, saves and expands it. They cover
 * how playlists are compared, how shuffle and repeat modes steer moving between tracks, what a
 * save keeps for a reload, the status reported for a missing or stale file, and how a feed
 * expansion fails or is cancelled. The playlist helper builds small in-memory lists. The load
 * helper sends a LOAD intent to Audio538942_PlaylistManager through PlaylistManagerTest.run, which
 * works with the broadcasts gathered in received. tearDown clears proxy settings and stops any
 * local server, so nothing carries over into the next test.
 */
package com.miritix.rebeccamalope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The LOAD action and the listener registration in loadReportsAMissingOrStaleFile both start
     * with this prefix, so the broadcasts they exchange share one namespace.
     */
    private static final String PREFIX = "com.miritix.rebeccamalope.Audio538942.PlaylistManager.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by PlaylistManagerTest.listen and read by PlaylistManagerTest.run. Successive load
     * calls within one test share it, and each test instance starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        // Drops any proxy host and port left in the JVM-wide system properties, so later network
        // calls are not routed by values from this test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Only the two feed tests start a server; the others leave this field null.
        if (server != null)
            server.stop(0);
    }

    /**
     * Builds a playlist of size remote entries. For each entry the file, title and description are
     * the same address, and the type is "file". For example, size 2 gives 0.mp3 and 1.mp3. Size 0
     * gives the empty seed used in aFeedThatCannotBeReadFailsTheExpansion.
     */
    private static Playlist playlist(String id, int size) {
        final String[] files = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://example.com/" + i + ".mp3";
            types[i] = "file";
        }
        // addTracks takes parallel arrays in the order files, titles, descriptions, types, the
        // same order loadTracks takes its resource arrays in.
        return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, types).build();
    }

    /**
     * maxAgeMillis travels as the MAX_AGE_MILLISECS extra. The tests pass 86400000 (24 h) as a
     * limit, or 0.
     */
    private Intent load(long maxAgeMillis, String result) throws InterruptedException {
        final Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio538942_PlaylistManager.class);
        intent.putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Audio538942_playlist.json");
        intent.putExtra(PlaylistManagerTest.EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return PlaylistManagerTest.run(Audio538942_PlaylistManager.class, intent, received, result);
    }

    @Test
    public void isSameComparesTheIdOnly() {
        // Same id with 2 and 3 tracks: isSame holds both ways, while isIdentical sees the
        // different contents. A different id, or null, is never the same.
        final Playlist a = playlist("Audio538942/playlist_0", 2);
        final Playlist b = playlist("Audio538942/playlist_0", 3);
        assertTrue(a.isSame(b) && b.isSame(a));
        assertFalse(a.isIdentical(b));
        assertFalse(a.isSame(playlist("Audio538973/playlist_1", 2)));
        assertFalse(a.isSame(null));
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrderAndRepeatMode() {
        final Playlist playlist = playlist("Audio538942/playlist_0", 5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // SHUFFLE is set before shuffle() is called, so the MANUAL steps below walk the shuffled
        // order rather than row order.
        playlist.shuffle();
        final List<Integer> order = new ArrayList<>();
        // Each successful step records the current row. Five distinct rows show that every track
        // was visited exactly once before moveToNext returned false.
        while (playlist.moveToNext(Playlist.TriggerReason.MANUAL))
            order.add(playlist.getCurrentIndex());
        // Every track once, the rows unmoved, and OFF stops at the end of the order
        assertEquals(5, new HashSet<>(order).size());
        // Shuffling reorders playback only: row 3 still holds 3.mp3.
        assertEquals("http://example.com/3.mp3", playlist.getUri(3));
        assertEquals(order.get(4), (Integer) playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(order.get(3), (Integer) playlist.getCurrentIndex());

        // With ONE_TRACK, an AUTOMATIC step (track end) stays on order[3], while a MANUAL step
        // still advances to order[4].
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.TriggerReason.AUTOMATIC));
        assertEquals(order.get(3), (Integer) playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.TriggerReason.MANUAL);
        assertEquals(order.get(4), (Integer) playlist.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: next from the last shuffled position goes to
        // order[0], and previous from there goes back to order[4].
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.moveToNext(Playlist.TriggerReason.AUTOMATIC);
        assertEquals(order.get(0), (Integer) playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(order.get(4), (Integer) playlist.getCurrentIndex());

        // SEQUENTIAL follows row order, ignoring the earlier shuffle: row 1 steps to row 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        playlist.moveToNext(Playlist.TriggerReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void theFileKeepsWhatAReloadNeeds() throws Exception {
        // The track arrays include remote entries on the example domain, which Host serves on this
        // machine.
        Host.serveExampleDomain();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio538973/playlist_1";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Four parallel resource arrays: files, titles, descriptions and track types of one
        // screen.
        final Playlist playlist = expander.loadTracks(context, R.array.Audio538973_track_files, R.array.Audio538973_track_titles,
                R.array.Audio538973_track_descriptions, R.array.Audio538973_track_types).build();
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        // Brackets the save, so the stored timestamp must fall between this value and the time
        // read after open.
        final long before = System.currentTimeMillis();
        new Playlist.LoadTask(playlist).save(context, "test_playlist.json");

        // Parsing as a JSONObject throws if the saved file is not well-formed JSON, which fails
        // the test.
        new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath("test_playlist.json").toPath()), StandardCharsets.UTF_8));
        final Playlist.LoadTask task = new Playlist.LoadTask();
        // open is called first because it reads the file and its timestamp; readPlaylist then
        // builds the playlist from that opened task.
        task.open(context, "test_playlist.json");
        assertTrue(task.timestamp >= before && task.timestamp <= System.currentTimeMillis());
        final Playlist loaded = task.readPlaylist(context);
        // hasSameShuffle checks that the shuffled order survived the round trip, beyond the id
        // that isSame compares.
        assertTrue(loaded.isSame(playlist) && loaded.hasSameShuffle(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        // The bundled entry opens where the screens look for it: folder + "/" + uri
        assertTrue(loaded.getItem(0).isAsset());
        // openFd throws if no asset exists at that path, so reaching close() proves the saved
        // folder and uri point at a bundled file.
        context.getAssets().openFd(loaded.folder + "/" + loaded.getItem(0).uri).close();
    }

    @Test
    public void loadReportsAMissingOrStaleFile() throws Exception {
        // Listening starts before the first load so the NOT_FOUND broadcast is not missed.
        PlaylistManagerTest.listen(context, PREFIX, received);
        // Deleting first makes the result independent of files left by earlier tests.
        context.deleteFile("Audio538942_playlist.json");
        assertEquals("NOT_FOUND", load(86400000L, "NOT_LOADED").getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));

        final Playlist.LoadTask task = new Playlist.LoadTask(playlist("Audio538942/playlist_0", 1));
        task.save(context, "Audio538942_playlist.json");
        final String text = new String(Files.readAllBytes(context.getFileStreamPath("Audio538942_playlist.json").toPath()), StandardCharsets.UTF_8);
        try (OutputStream out = context.openFileOutput("Audio538942_playlist.json", Context.MODE_PRIVATE)) {
            // Rewrites the first run of digits in the saved text, which this test takes to be the
            // timestamp, to 90000000 ms (25 h) ago. That is older than the 86400000 ms (24 h)
            // limit passed next, so the load must report STALE.
            out.write(text.replaceFirst("\\d+", String.valueOf(System.currentTimeMillis() - 90000000L)).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("STALE", load(86400000L, "NOT_LOADED").getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
        // Without a limit the same file loads
        load(0L, "PLAYLIST_LOADED");
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() throws Exception {
        // The feed server answers every request with 404, so the feed entry in the track arrays
        // cannot be read.
        server = PlaylistManagerTest.serveFeed(404);
        final String prefix = "com.miritix.rebeccamalope.Audio538942.PlaylistManager.";
        PlaylistManagerTest.listen(context, prefix, received);
        // An empty playlist is installed first. The assertSame at the end shows that the failed
        // expansion leaves this exact object in place.
        final Playlist seed = playlist("Audio538942/playlist_0", 0);
        Audio538942_PlaylistManager.setPlaylist(seed);
        final Intent expand = new Intent(prefix + "action.EXPAND", null, context, Audio538942_PlaylistManager.class);
        expand.putExtra(PlaylistManagerTest.EXTRA + "FILES_RES_ID", R.array.Audio538942_track_files);
        expand.putExtra(PlaylistManagerTest.EXTRA + "TITLES_RES_ID", R.array.Audio538942_track_titles);
        expand.putExtra(PlaylistManagerTest.EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio538942_track_descriptions);
        expand.putExtra(PlaylistManagerTest.EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio538942_track_types);
        // The EXPAND intent names the four resource arrays by id, and run is given "ERROR" as the
        // expected result.
        final Intent error = PlaylistManagerTest.run(Audio538942_PlaylistManager.class, expand, received, "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
        assertSame(seed, Audio538942_PlaylistManager.getPlaylist());
    }

    @Test
    public void cancelStopsAFeedBeingRead() throws Exception {
        // requested tells the test the feed read has begun. released keeps the handler blocked,
        // with the response still open, for up to 20 s.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back below to build the feed
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // A partial RSS document is written and flushed but never finished, so the reader is
            // stuck mid-feed.
            exchange.getResponseBody().write("<rss><channel><title>Slow</title>".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio538973/playlist_1", null);
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // addTracks runs on its own thread because it blocks on the unfinished response.
        final Thread worker = new Thread(() -> expander.addTracks(new String[] { url }, new String[] { "Podcast" },
                new String[] { "" }, new String[] { "feed" }));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        // cancel must end the worker within the 5 s join. released is only counted down after the
        // join, so the worker's exit cannot come from the server closing the connection.
        expander.cancel();
        worker.join(5000);
        released.countDown();
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // After a cancel, build yields no playlist.
        assertNull(expander.build());
    }
}
