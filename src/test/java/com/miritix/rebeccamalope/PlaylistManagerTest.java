/*
 * Parameterized Robolectric tests that run the same EXPAND, SAVE and LOAD round trip against each
 * screen's playlist manager. Each parameter row gives the screen name, the manager service class,
 * that manager's static playlist setter and getter, the playlist name and four resource arrays.
 * `serveFeed` answers every HTTP request with one fixed RSS feed and points the JVM's proxy
 * properties at it, so feed URLs on any host resolve locally; `tearDown` clears those properties.
 * `run` starts the manager and polls the main looper until a broadcast with the awaited action
 * arrives or ten seconds pass.
 */
package com.miritix.rebeccamalope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each manager gets EXPAND, SAVE and LOAD as its screen sends them, under the screen's own strings,
 * with the example domain served on this machine through the JVM's proxy setting.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix across all managers, while action and broadcast names carry the
     * screen name.
     */
    static final String EXTRA = "com.miritix.rebeccamalope.PlaylistManager.extra.";

    /**
     * Each run is named after its screen, the first value of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            { "Audio538942", Audio538942_PlaylistManager.class,
                (Consumer<Playlist>) Audio538942_PlaylistManager::setPlaylist,
                (Supplier<Playlist>) Audio538942_PlaylistManager::getPlaylist, "playlist_0",
                new int[] { R.array.Audio538942_track_files, R.array.Audio538942_track_titles,
                        R.array.Audio538942_track_descriptions, R.array.Audio538942_track_types } },
            { "Audio538973", Audio538973_PlaylistManager.class,
                (Consumer<Playlist>) Audio538973_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio538973_PlaylistManager::getLoadedPlaylist, "playlist_1",
                new int[] { R.array.Audio538973_track_files, R.array.Audio538973_track_titles,
                        R.array.Audio538973_track_descriptions, R.array.Audio538973_track_types } },
            { "Audio539227", Audio539227_PlaylistManager.class,
                (Consumer<Playlist>) Audio539227_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio539227_PlaylistManager::getCurrentPlaylist, "playlist_2",
                new int[] { R.array.Audio539227_track_files, R.array.Audio539227_track_titles,
                        R.array.Audio539227_track_descriptions, R.array.Audio539227_track_types } },
            { "Audio539230", Audio539230_PlaylistManager.class,
                (Consumer<Playlist>) Audio539230_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio539230_PlaylistManager::getCurrentPlaylist, "playlist_3",
                new int[] { R.array.Audio539230_track_files, R.array.Audio539230_track_titles,
                        R.array.Audio539230_track_descriptions, R.array.Audio539230_track_types } },
        });
    }

    private final String screen;
    private final Class<? extends Service> managerClass;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final String playlistId;
    private final int[] arrays;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    public PlaylistManagerTest(String screen, Class<? extends Service> managerClass, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, String playlistName, int[] arrays) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        // Built as screen/name, e.g. "Audio538942/playlist_0", matching the ids the screens use.
        this.playlistId = screen + "/" + playlistName;
        this.arrays = arrays;
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide, so they are cleared to keep later tests from being
        // routed to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null)
            server.stop(0);
    }

    /** Serves every path with the given status and a two-episode RSS feed, and routes http through it. */
    static HttpServer serveFeed(int status) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so any feed URL gets the same body.
        server.createContext("/", exchange -> {
            // Two episodes, one with a CDATA description holding an ampersand, plus author,
            // category and image values that the test reads back.
            final byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                    + "<channel><title>Example podcast</title><description>About it</description>"
                    + "<itunes:author>Example Author</itunes:author><itunes:category text=\"Music\"/>"
                    + "<image><url>http://example.com/cover.png</url><title>Cover</title></image>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://example.com/episode1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode 2</title><description><![CDATA[Second & last]]></description>"
                    + "<enclosure url=\"http://example.com/episode2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The status is a parameter, so callers choose whether the fetch succeeds; the length
            // is the exact byte count.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Starts the manager with the intent, as startService does, and waits for the broadcast. */
    static Intent run(Class<? extends Service> managerClass, Intent intent, List<Intent> received, String action)
            throws InterruptedException {
        // Cleared first, so an earlier broadcast can't satisfy the match and index 0 refers to
        // this run.
        received.clear();
        final ServiceController<? extends Service> controller = Robolectric.buildService(managerClass, intent).create();
        controller.startCommand(0, 1);
        // Wall-clock deadline because the manager's work may finish on other threads; each pass
        // idles the main looper so posted broadcasts get delivered.
        final long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent broadcast : received) {
                    // Matches by suffix, so the screen prefix needn't be known; the first match is
                    // returned even if other broadcasts came before it.
                    if (broadcast.getAction().endsWith(action))
                        return broadcast;
                }
                Thread.sleep(5);
            }
        } finally {
            // Destroyed in `finally`, so a timed-out manager is torn down as well.
            controller.destroy();
        }
        fail("no " + action + " broadcast; got " + received);
        // Never reached, since `fail` throws; it only satisfies the compiler.
        return null;
    }

    static void listen(Context context, String prefix, List<Intent> received) {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix + "broadcast." + name);
        // Broadcasts match only if all their categories are in the filter, so the default category
        // is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandsSavesAndLoadsTheScreensPlaylist() throws Exception {
        server = serveFeed(200);
        final String prefix = "com.miritix.rebeccamalope." + screen + ".PlaylistManager.";
        final String filename = screen + "_playlist.json";
        listen(context, prefix, received);

        // The screen's EXPAND: an empty seed with the playlist's id, then the four arrays
        final Playlist.PlaylistExpander seedExpander = new Playlist.PlaylistExpander(context);
        seedExpander.id = playlistId;
        final Playlist seed = seedExpander.build();
        setPlaylist.accept(seed);
        final Intent expand = new Intent(prefix + "action.EXPAND", null, context, managerClass);
        expand.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        expand.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        expand.putExtra(EXTRA + "FILENAME", filename);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Waits for SAVED because SAVE_AFTER_EXPANDING is set; the first broadcast of the run must
        // still be EXPANDED.
        run(managerClass, expand, received, "PLAYLIST_SAVED");
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(playlistId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = getPlaylist.get();
        assertTrue(expanded.isSame(seed));
        final boolean hasFeed = Playlist.isExpandable(context, arrays[3], arrays[0]);
        // With a feed, 5 is three other rows plus the feed's two episodes, and no FEED row may
        // remain after expanding.
        assertEquals(hasFeed ? 5 : 3, expanded.size());
        for (int i = 0; i < expanded.size(); i++)
            assertFalse(expanded.getItem(i).type == AudioItem.Type.FEED);
        if (hasFeed) {
            // Index 4 is the last item, Episode 2, whose CDATA description comes back unescaped as
            // plain text.
            assertEquals("http://example.com/episode2.mp3", expanded.getUri(4));
            assertEquals("Second & last", expanded.getItem(4).description);
            assertEquals("Example Author", expanded.author);
            assertEquals("Music", expanded.genre);
            assertEquals("http://example.com/cover.png", expanded.image);
        }

        // The screen's LOAD with its one-day limit reads back what was saved
        final Intent load = new Intent(prefix + "action.LOAD", null, context, managerClass);
        load.putExtra(EXTRA + "FILENAME", filename);
        // 86400000 ms is 24 hours, the one-day limit, so the file just saved is young enough to
        // load.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        final Intent loaded = run(managerClass, load, received, "PLAYLIST_LOADED");
        assertEquals(playlistId, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist reloaded = getPlaylist.get();
        // A new object, yet same playlist, same shuffle and same author, so all of these survive
        // the save and load.
        assertNotSame(expanded, reloaded);
        assertTrue(reloaded.isSame(expanded));
        assertTrue(reloaded.hasSameShuffle(expanded));
        assertEquals(expanded.author, reloaded.author);

        // A file whose first line holds no timestamp can't be read: an error, not a load that goes on
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // A bare JSON object with no timestamp line in front, which LOAD must reject.
            out.write("{}\n".getBytes(StandardCharsets.UTF_8));
        }
        // Rejection arrives as PLAYLIST_NOT_LOADED with status ERROR_LOADING, not as a load.
        assertEquals("ERROR_LOADING", run(managerClass, load, received, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }
}
