/*
 * install resets every static map and the MediaStore before a run. From then on HostContextShadow
 * feeds bind and unbind into these maps, runServices delivers what the app queued with
 * startService, stopService and stopSelf, and settle interleaves runServices with the main looper
 * and real sleeps. A service stays in services from its first start or bind until end, which runs
 * only once it is neither started nor bound. The HTTP server is built once per JVM and reused, and
 * the feed gate lets a run delay feed responses on the server's threads.
 */
package com.miritix.rebeccamalope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The host's part under Robolectric, which runs the app in place of a device: it creates the services
 * that the app starts or binds (Robolectric only records those calls), stands in for the device's media
 * decoding and its MediaStore (MediaStoreProvider), and points the example domain of the remote entries at
 * a server on this machine through the JVM's proxy setting. It is not part of the app.
 */
public final class Host {
    /** The length that the device's decoder reports for every track. */
    public static final int TRACK_MILLIS = 30000;

    /**
     * One instance per service class, so that every intent naming the same component reaches the
     * same object.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** The started services that haven't stopped, with the id of their last start request. */
    private static final Map<Service, Integer> started = new HashMap<>();
    /**
     * Which service each connection is bound to; a service whose instance appears here as a value
     * is not ended.
     */
    private static final Map<ServiceConnection, Service> bindings = new HashMap<>();
    /** Robolectric records a bind request as a start request too: these are not delivered. */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One counter for the start ids of all services; install does not reset it, so ids only have
     * to be distinct, not start from 1.
     */
    private static int startId;
    /**
     * Created on the first serveExampleDomain call and never stopped; install leaves it running.
     */
    private static HttpServer exampleDomain;
    /** While set, the feeds wait for it: a slow network. */
    private static volatile CountDownLatch feedGate;

    private Host() {
    }

    /** Sets the host up for one run: media decoding, the MediaStore and the services. */
    public static void install() {
        // Released first, so that a handler thread still waiting from an earlier run is not left
        // blocked.
        releaseFeeds();
        services.clear();
        started.clear();
        bindings.clear();
        bindIntents.clear();
        // Every data source decodes as a track of TRACK_MILLIS with no preparation delay, so a
        // player can prepare any uri or asset.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The store is emptied before it is registered, so row ids start again at 1 in each run.
        MediaStoreProvider.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Hands a bind request the binder of its service, creating the service as Android does. */
    static void bind(Intent intent, ServiceConnection connection) {
        // An intent that names no loadable class gets nothing from Host here.
        Service service = service(intent);
        if (service != null) {
            // Recorded so that runServices skips the start-request copy that Robolectric records
            // for this same intent object.
            bindIntents.add(intent);
            bindings.put(connection, service);
            // The binder is registered for this intent before super.bindService runs, so super
            // hands it to the connection.
            IBinder binder = service.onBind(intent);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), binder);
        }
    }

    /** Ends a service when its last client unbinds and it isn't started. */
    static void unbind(ServiceConnection connection) {
        // The service ends only when this was its last connection and no start is outstanding; an
        // unknown connection does nothing.
        Service service = bindings.remove(connection);
        if (service != null && !started.containsKey(service) && !bindings.containsValue(service)) {
            end(service);
        }
    }

    /** The running service an intent names, created when it isn't running. */
    public static Service service(Intent intent) {
        // Null covers both an implicit intent and a class name that isn't on the classpath.
        Class<?> type = serviceClass(intent);
        if (type == null) {
            return null;
        }
        Service service = services.get(type);
        if (service == null) {
            // buildService with create runs onCreate once; later requests reuse this instance.
            service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * Delivers the start requests that the app has made since the last call, and ends the services
     * that were stopped and have no client bound.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains, in order, every start queued since the last call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // bindIntents.remove both tests and consumes the entry, so each bind's copy is skipped
            // exactly once.
            Service service = bindIntents.remove(intent) ? null : service(intent);
            if (service != null) {
                // The newest start id is kept because stopSelf with an id must match the last
                // start: after starts 3 and 4, stopSelf(3) leaves the service running.
                started.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
        }
        // A client's stopService ends the started state regardless of start ids.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Service service = services.get(serviceClass(intent));
            if (service != null) {
                stopped(service);
            }
        }
        // Iterates over a copy because stopped removes entries from started.
        for (Service service : started.keySet().toArray(new Service[0])) {
            ShadowService shadow = shadowOf(service);
            int stopId = shadow.getStopSelfId();
            // An id of 0 means stopSelf carried no id, so it stops the service; any other id must
            // equal the last delivered start id.
            if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == started.get(service))) {
                // The shadow's flag is cleared by reflection, so the same stopSelf is not seen
                // again after the service is started anew.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                stopped(service);
            }
        }
    }

    private static void stopped(Service service) {
        started.remove(service);
        if (!bindings.containsValue(service)) {
            end(service);
        }
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void end(Service service) {
        // Removing by value drops the class entry, so the next intent naming it builds a fresh
        // instance.
        services.values().remove(service);
        service.onDestroy();
    }

    /**
     * Lets the app run for a while: services get their requests, the main thread its messages and
     * timers, and the worker threads real time.
     */
    public static void settle(Duration time) {
        // Runs in steps of 50 ms: each step runs the services, advances the main looper 50 ms and
        // sleeps 50 ms of real time for worker threads; 3 s gives 60 steps.
        for (long waited = 0; waited < time.toMillis(); waited += 50) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final pass delivers what the last step queued and runs every message that is now due.
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves the example domain from this machine: a podcast feed for paths ending in .xml (its episodes
     * are the feed's folder plus episode1.mp3 to episode3.mp3), a SHOUTcast status page for paths ending
     * in 7.html, and the bundled track's bytes for any other path. The JVM's proxy setting sends the
     * requests for example.com here; requests for this machine itself go direct.
     */
    public static void serveExampleDomain() throws IOException {
        // Built only once; later calls only set the proxy properties again.
        if (exampleDomain == null) {
            byte[] track = Files.readAllBytes(bundledTrack());
            // Port 0 lets the system pick a free port, which is read back below for the proxy
            // setting.
            exampleDomain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            exampleDomain.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                String type;
                if (path.endsWith(".xml")) {
                    // Blocks this handler thread, not the app, while a gate is set.
                    awaitFeedGate();
                    // The folder is the path up to and including its last slash on the example
                    // host: a path /pod/feed.xml puts the episodes and cover under /pod/.
                    body = feed("http://example.com" + path.substring(0, path.lastIndexOf('/') + 1))
                            .getBytes(StandardCharsets.UTF_8);
                    type = "application/rss+xml";
                } else if (path.endsWith("7.html")) {
                    body = "<html><body>12,1,40,100,9,128,Example Artist - Example Song</body></html>"
                            .getBytes(StandardCharsets.UTF_8);
                    type = "text/html";
                } else {
                    // Every other path, episodes and cover included, gets the bundled track's
                    // bytes, labelled audio/wav whatever the extension.
                    body = track;
                    type = "audio/wav";
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                // The length is known in advance, so the response is sent with a fixed length
                // instead of chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            // A cached pool lets a held feed request wait without stalling the other requests.
            exampleDomain.setExecutor(Executors.newCachedThreadPool());
            exampleDomain.start();
        }
        // These properties apply to the whole JVM, so every plain HTTP request to a host not
        // excepted below goes to this server, which answers by path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(exampleDomain.getAddress().getPort()));
        // Loopback is excepted so that requests meant for this machine, such as other local
        // servers, are sent direct.
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
    }

    /** Holds the feeds until releaseFeeds, as a slow network would, for ten seconds at most. */
    public static void holdFeeds() {
        feedGate = new CountDownLatch(1);
    }

    public static void releaseFeeds() {
        // Read into a local and cleared before counting down, so new requests stop waiting at once
        // and the current waiters are freed.
        CountDownLatch gate = feedGate;
        feedGate = null;
        if (gate != null) {
            gate.countDown();
        }
    }

    private static void awaitFeedGate() {
        // Read once into a local, because another thread may clear the field between the null
        // check and the await.
        CountDownLatch gate = feedGate;
        try {
            if (gate != null) {
                // The ten-second cap means a run that never calls releaseFeeds only delays the
                // feeds instead of hanging the server.
                gate.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String feed(String folder) {
        StringBuilder items = new StringBuilder();
        // Always three episodes, numbered 1 to 3, whose enclosures sit in the feed's folder.
        for (int i = 1; i <= 3; i++) {
            items.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Episode ").append(i).append(" of the example podcast</description>")
                    .append("<enclosure url=\"").append(folder).append("episode").append(i)
                    .append(".mp3\" type=\"audio/mpeg\" length=\"0\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Example podcast</title><description>An example podcast</description>"
                + "<itunes:author>Example Author</itunes:author><category>Music</category>"
                + "<image><url>" + folder + "cover.png</url></image>"
                + items + "</channel></rss>";
    }

    /** The first audio file bundled in the app's assets. */
    static Path bundledTrack() throws IOException {
        // The path is relative to the working directory, and the first regular file in the walk's
        // order is taken.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/assets"))) {
            return files.filter(Files::isRegularFile).findFirst()
                    .orElseThrow(() -> new IOException("no bundled track under src/main/assets"));
        }
    }
}
