/*
 * Runs the lookup tasks through Robolectric's paused AsyncTask shadow on a single-thread executor,
 * and records what their callbacks report into reports. A local HttpServer answers /7.html with
 * the status and page each test sets, and the release latch can hold that answer back. finish
 * shuts the executor down, waits for the background work, idles the main looper to deliver the
 * results, then installs a fresh executor. Every test must call finish after execute and before
 * its assertions. The tasks are given a URL ending in /stream, yet the 200 case succeeds, so they
 * fetch /7.html on the same host.
 */
package com.miritix.rebeccamalope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info lookups, started as the screens start them (new task, execute) and read back
 * through the listeners they implement.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    /**
     * Results in delivery order; one onError call adds two entries, the URL and then the code.
     */
    private final List<Object> reports = new ArrayList<>();
    private ExecutorService executor;
    private HttpServer server;
    /**
     * status, page and release are read by the server thread when a request arrives, so they must
     * be set before execute.
     */
    private int status;
    private String page;
    private CountDownLatch release;

    private final ItemInfoTask.ResultCallback resultCallback = new ItemInfoTask.ResultCallback() {
        @Override
        public void onInfoReceived(ShoutcastInfo info) {
            reports.add(info);
        }

        @Override
        public void onError(String url, int code) {
            reports.add(url);
            reports.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        useNewExecutor();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // release stays null except in the cancel test, where the handler blocks until the
                // test counts down.
                if (release != null) {
                    release.await();
                }
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // If interrupted while waiting, the exchange is closed with no response sent.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void useNewExecutor() {
        executor = Executors.newSingleThreadExecutor();
        // From here on, tasks started with execute run on this executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    // Lets the background work end, then delivers its report on the main thread
    private void finish() throws InterruptedException {
        // shutdown lets the queued tasks finish but accepts no new ones, which is why a new
        // executor is installed afterwards.
        executor.shutdown();
        // The timeout makes a stuck task fail the test instead of hanging it.
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        useNewExecutor();
    }

    @Test
    public void streamStatusPageIsReadIntoShoutcastInfo() throws Exception {
        status = 200;
        // The fields are read in order as current 12, online 1, peak 45, max 100, unique 10 and
        // bitrate 128. Everything after the sixth comma is the title, so "Moya, Live" keeps its
        // own comma.
        page = "<html><body>12,1,45,100,10,128,Rebecca Malope - Moya, Live</body></html>";
        new ItemInfoTask(resultCallback).execute(streamUrl());
        finish();

        assertEquals(1, reports.size());
        ShoutcastInfo info = (ShoutcastInfo) reports.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.onlineStatus);
        assertEquals(45, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Rebecca Malope - Moya, Live", info.getSongTitle());
    }

    // The screens keep the URL of a server that failed with -1 or -3 in lastBadHtml and skip it
    // afterwards; -2 (no answer) is not kept. The dialog still opens, with empty info.
    @Test
    public void failedLookupReportsTheStreamUrlThenEmptyInfo() throws Exception {
        String url = streamUrl();
        status = 404;
        page = "Not found";
        new ItemInfoTask(resultCallback).execute(url);
        finish();
        status = 200;
        page = "<html><body>Icecast</body></html>";
        new ItemInfoTask(resultCallback).execute(url);
        finish();
        final boolean[] notLoaded = new boolean[1];
        // Against the same -3 page, this listener gets only onMetadataNotLoaded, so it adds
        // nothing to reports.
        new ItemInfoTask(new ShoutcastMetadataListener() {
            @Override
            public void onMetadataLoaded(String streamId, ShoutcastInfo info) {
                reports.add(info);
            }

            @Override
            public void onMetadataNotLoaded() {
                notLoaded[0] = true;
            }
        }).execute(url);
        finish();
        // With the server stopped, the connection itself fails, which is the -2 case.
        server.stop(0);
        new ItemInfoTask(resultCallback).execute(url);
        finish();

        ShoutcastInfo empty = ShoutcastInfo.empty();
        // Each failure gives the URL, the code, then the empty info: -1 for the 404, -3 for the
        // page without fields and -2 for the refused connection.
        assertEquals(List.of(url, -1, empty, url, -3, empty, url, -2, empty), reports);
        // The task passes the very instance that empty() returns, not an equal copy.
        assertSame(empty, reports.get(2));
        assertTrue(notLoaded[0]);
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception {
        // This URL is never requested; the shadow retriever answers from metadata registered for
        // it.
        String url = streamUrl().replace("/stream", "/moya.mp3");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rebecca Malope");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shwele Baba");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1995");
        String broken = url.replace("moya", "broken");
        // Setting this source raises IllegalArgumentException, and the task must then report null
        // rather than fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        InfoCallback callback = new InfoCallback() {
            @Override
            public void onTrackDetails(TrackDetails details) {
                reports.add(details);
            }
        };
        // Both tasks share the single-thread executor, so they run and report in order: index 0 is
        // the good URL and index 1 is the broken one.
        new MetadataLoadTask(callback).execute(url);
        new MetadataLoadTask(callback).execute(broken);
        finish();

        TrackDetails details = (TrackDetails) reports.get(0);
        assertEquals("Rebecca Malope", details.artist);
        assertEquals("Shwele Baba", details.album);
        assertEquals("1995", details.year);
        assertNull(reports.get(1));
    }

    @Test
    public void bundledFileTagsAreReadAndItsDescriptorClosed() throws Exception {
        File file = File.createTempFile("moya", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The same descriptor, offset 0 and full length as afd, so the registered tags match the
        // source AssetInfoTask sets.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Moya");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rebecca Malope");
        new AssetInfoTask(new InfoCallback() {
            @Override
            public void onTrackDetails(TrackDetails details) {
                reports.add(details.title + "/" + details.artist + "/" + details.album + "/" + details.year);
            }
        }).execute(afd);
        finish();

        // Album and year were not registered, so they come back null.
        assertEquals(List.of("Moya/Rebecca Malope/null/null"), reports);
        // An invalid descriptor after the run shows the task closed it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        status = 200;
        page = "12,1,45,100,10,128,Moya";
        // The latch keeps the response pending until after cancel, so the task is cancelled
        // mid-request.
        release = new CountDownLatch(1);
        ItemInfoTask infoTask = new ItemInfoTask(resultCallback);
        ItemLoadTask<?, ?> pendingTask = infoTask;
        infoTask.execute(streamUrl());
        // cancel(true) may interrupt the worker, and countDown then frees the handler in case it
        // is still waiting; either way no callback may fire.
        pendingTask.cancel(true);
        release.countDown();
        finish();

        assertTrue(pendingTask.isCancelled());
        assertTrue(reports.isEmpty());
    }
}
