/*
 * Each test gets a fresh AudioCacheService, a loopback HTTP server with a fixed track, an HTML
 * page and a slow stream, and a local receiver for the cache's SAVED and ERROR broadcasts. The
 * tests call the service directly or send it intents through its controller. await drains the
 * start requests the cache made, routing each to the cache itself, to a helper service built once
 * per class, or to a list of other intents, and idles the main looper until a condition holds.
 * tearDown stops the server, destroys all services and passes null to registerCache for both cache
 * file names.
 */
package com.miritix.rebeccamalope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.rebeccamalope.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService the way the screens do: bound calls, or DOWNLOAD / DELETE intents.
 * The services the cache starts are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action, extra and broadcast name the cache uses.
     */
    private static final String X = "com.miritix.rebeccamalope.";
    /**
     * The cache file name the tests select; tearDown registers it with null again.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The services the cache starts that are run here; any other started intent is only recorded.
     */
    private static final List<String> HELPERS = Arrays.asList(FileDownloader.class.getName(),
            AudioCacheLoader.class.getName(), AudioCacheSaver.class.getName(), AudioCacheUpdater.class.getName());
    /**
     * 30000 bytes, filled with 7 in setUp, so a downloaded copy can be compared byte for byte.
     */
    private static final byte[] TRACK = new byte[30000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per helper class, so repeated starts reach the same instance, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private final List<Intent> othersStarted = new ArrayList<>();
    /**
     * Every SAVED and ERROR broadcast received, in order of delivery.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private BroadcastReceiver receiver;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * The cache and its helpers share one start-id counter, so every id is distinct.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 picks a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Serves TRACK with its exact length as an MP3.
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        // Serves a six-byte page with an HTML content type, so a download of it ends in an error
        // that names text/html.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        // Sends 1 KB every 20 ms until the client goes away
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means chunked with no declared length, so the client can't know in
            // advance when the body ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(X + "AudioCache.broadcast.ERROR");
        filter.addAction(X + "AudioCache.broadcast.SAVED");
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Builds the cache service before each test, with no cache selected yet.
        startCacheService();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, which also ends a slow response that is still being written.
        server.stop(0);
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        // The registry and the LocalBroadcastManager are static, so they outlive the test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache("Audio538942_cache.dat", null);
    }

    private void startCacheService() {
        // create runs onCreate only; no start command arrives until sendToCache is called.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void sendToCache(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        // The action is the prefix plus AudioCache.action. plus the given name, so DELETE becomes
        // the prefix followed by AudioCache.action.DELETE; the intent names the service class
        // explicitly.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", uri);
        intent.putExtra(X + "extra.AUTOPLAY", autoplay);
        intent.putExtra(X + "extra.AUTOPLAY_INTENT", autoplayIntent);
        // Delivered through the controller to this same instance with a new start id, as the
        // system does for a service that is already running.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the services the cache started, reusing a running one as the system does
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains every start queued since the last call, including the starts a helper made.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A start aimed at the cache itself reaches the running instance instead of building a
            // second one.
            if (name.equals(AudioCacheService.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else if (HELPERS.contains(name)) {
                ServiceController<? extends Service> helper = helpers.get(name);
                if (helper == null) {
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    helpers.put(name, helper);
                }
                helper.get().onStartCommand(intent, 0, ++startId);
            } else {
                // Anything else, such as the autoplay target, is kept for assertions and never
                // run.
                othersStarted.add(intent);
            }
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        // A limit of fifteen seconds of real time, because downloads run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            runStartedServices();
            // Runs every main-looper message that is now due, so callbacks posted from worker
            // threads take effect before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once time is up instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short real sleep gives worker threads time to progress between polls.
            Thread.sleep(10);
        }
    }

    private Intent broadcast(String name) {
        // Returns the first broadcast with that action, or null; later ones with the same action
        // are ignored.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private boolean hasStatus(String uri, CacheItemStatus status) {
        // isTracked is checked first, so getCacheItem is only asked about uris the cache knows.
        return service.isTracked(uri) && service.getCacheItem(uri).status == status;
    }

    private File downloadTrack() throws Exception {
        // Selects the cache first, as a bound screen does.
        service.selectCache(CACHE);
        // A true result means the download was accepted.
        assertTrue(service.startDownload(url("/track.mp3"), false, false, null));
        await(() -> hasStatus(url("/track.mp3"), CacheItemStatus.DOWNLOADED));
        // The item's stored file name is turned into a full path by getItemFilePath.
        return new File(service.getItemFilePath(service.getCacheItem(url("/track.mp3")).fileName));
    }

    @Test
    public void downloadsRemoteTrackIntoCacheDirectory() throws Exception {
        File file = downloadTrack();
        CacheItem item = service.getCacheItem(url("/track.mp3"));
        // A download started this way leaves the item pinned.
        assertTrue(item.pinned);
        assertTrue(service.isCached(url("/track.mp3")));
        // The file lands in the cache directory under the URL's last segment.
        assertEquals(new File(service.getCacheDirectory(), "track.mp3"), file);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The temp path is gone once the download has completed.
        assertFalse(new File(service.getItemTempPath(url("/track.mp3"))).exists());
        // The foreground notification used while downloading has been removed.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIntentWithAutoplayFiresAutoplayIntent() throws Exception {
        Intent play = new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService");
        // The PendingIntent targets AudioService by class name; when it is fired, Robolectric
        // records the start, which runStartedServices puts in othersStarted.
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        sendToCache("DOWNLOAD", url("/track.mp3"), true, autoplay);
        // Waits until the cache fires the autoplay intent.
        await(() -> !othersStarted.isEmpty());
        assertEquals(X + "audio.action.PLAY", othersStarted.get(0).getAction());
        assertTrue(service.isCached(url("/track.mp3")));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        service.selectCache(CACHE);
        // slow.mp3 would take about 20 seconds, 1000 writes 20 ms apart, so the download is still
        // running when it is cancelled.
        service.startDownload(url("/slow.mp3"), false, false, null);
        // Waits for DOWNLOADING so that the cancel reaches a running download, not a queued one.
        await(() -> hasStatus(url("/slow.mp3"), CacheItemStatus.DOWNLOADING));
        service.cancelDownload(url("/slow.mp3"));
        await(() -> hasStatus(url("/slow.mp3"), CacheItemStatus.CANCELLED));
        assertFalse(service.isCached(url("/slow.mp3")));
        // Cancelling also removes the partial temp file.
        assertFalse(new File(service.getItemTempPath(url("/slow.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesDownloadedFile() throws Exception {
        File file = downloadTrack();
        // Deleting a file needs no network
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all.
        shadowOf(manager).setActiveNetworkInfo(null);
        sendToCache("DELETE", url("/track.mp3"), false, null);
        // Both the file and the cached state must go; each is awaited in turn.
        await(() -> !file.exists());
        await(() -> !service.isCached(url("/track.mp3")));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() throws Exception {
        File file = downloadTrack();
        // The save that follows the last download
        await(() -> broadcast("SAVED") != null);
        // Rebuilds the service with the registration cleared; the item found afterwards must come
        // from the saved file.
        controller.destroy();
        AudioCacheService.registerCache(CACHE, null);
        startCacheService();
        service.selectCache(CACHE);
        await(() -> service.isTracked(url("/track.mp3")));
        CacheItem item = service.getCacheItem(url("/track.mp3"));
        assertTrue(item.pinned);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        // The loaded item resolves to the same path the download wrote.
        assertEquals(file.getPath(), service.getItemFilePath(item.fileName));
    }

    @Test
    public void screenCacheFileIsMergedAndDeleted() throws Exception {
        // Writes a second cache file by hand, with one downloaded entry whose path points to a
        // different folder.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setFilePath("http://example.com/old.mp3", "/any/old.mp3");
        old.setDownloaded("http://example.com/old.mp3", true);
        // getFileStreamPath names a file in the app's private files directory.
        File oldFile = app.getFileStreamPath("Audio538942_cache.dat");
        try (OutputStream out = new FileOutputStream(oldFile)) {
            old.writeTo(out);
        }
        service.selectCache(CACHE);
        service.mergeAndDelete("Audio538942_cache.dat");
        // The merge is done once the entry is cached and the old file has been deleted.
        await(() -> service.isCached("http://example.com/old.mp3") && !oldFile.exists());
        // Only the file name survives the merge, not the old folder.
        assertEquals("old.mp3", service.getCacheItem("http://example.com/old.mp3").fileName);
        // The merge leaves a flag named after the merged file in the AudioCacheService
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio538942_cache.dat", false));
    }

    @Test
    public void downloadIsRefusedWithoutNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that exists but is disconnected, so there is an active network yet no
        // connection.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        service.selectCache(CACHE);
        // The static check must agree before the service is asked.
        assertFalse(NetworkUtils.isDownloadAllowed());
        // This call passes true as its third argument, unlike the others, and must still be
        // refused.
        assertFalse(service.startDownload(url("/track.mp3"), false, true, null));
        // Runs any starts the call made, to prove the downloader was never started.
        runStartedServices();
        assertFalse(helpers.containsKey(FileDownloader.class.getName()));
        assertFalse(service.isTracked(url("/track.mp3")));
        // No downloading notification is left up for a download that never started
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void alreadyCachedTrackLeavesNoDownloadingNotification() throws Exception {
        downloadTrack();
        assertTrue(service.startDownload(url("/track.mp3"), false, false, null));
        // A second request for a cached track leaves it READY instead of downloading it again.
        assertEquals(CacheItemStatus.READY, service.getCacheItem(url("/track.mp3")).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderErrorTextIsSentAsErrorMessage() throws Exception {
        service.selectCache(CACHE);
        service.startDownload(url("/page.html"), false, false, null);
        await(() -> hasStatus(url("/page.html"), CacheItemStatus.ERROR));
        // One more idle, so a broadcast posted along with the status change is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Besides the ERROR that the selected cache's missing file gives
        String message = null;
        String file = null;
        // The last broadcast that has a message wins, and ERRORs without one are passed over.
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(X + "extra.ERROR_MESSAGE")) {
                message = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
                file = intent.getStringExtra(X + "extra.FILE");
            }
        }
        // The downloader's refusal names the content type it received.
        assertTrue(message.contains("text/html"));
        assertEquals(url("/page.html"), file);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadStartedBeforeACacheIsSelectedIsKept() throws Exception {
        // A screen that is not bound yet sends the intent; it selects the cache once bound
        sendToCache("DOWNLOAD", url("/track.mp3"), false, null);
        // Selecting the cache after the intent must not drop the download queued before it.
        service.selectCache(CACHE);
        await(() -> hasStatus(url("/track.mp3"), CacheItemStatus.DOWNLOADED));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
