/*
 * Runs SetRingtoneService through Robolectric against a local HTTP server that serves fixed bytes,
 * then checks four things: the local broadcast, the default sound URI, the MediaStore row and the
 * copied file's bytes. setUp starts the server on a free port and registers a receiver that
 * records action names into broadcasts. setSound builds the intent, handles it synchronously and
 * idles the main looper, so the broadcasts are in the list before any assertion runs. tearDown
 * stops the server after each test.
 */
package com.miritix.rebeccamalope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts SetRingtoneService with the extras of the screens' context menu and reads the
 * broadcasts their SetRingtoneReceiver registers for.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Body served for /tone.mp3; a remote item's copied file must hold exactly these bytes.
     */
    private static final byte[] TRACK = "remote track bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names in the order they arrive, cleared before each case so a case sees only its own
     * broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws IOException {
        // The host's MediaStore among its parts, and the example domain of the screen's feed
        Host.install();
        Host.serveExampleDomain();

        // Port 0 asks the system for any free port, and a backlog of 0 uses the system default;
        // the real port is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length equals the body length, so the client reads exactly TRACK
                // and then sees the end of the stream.
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream out = exchange.getResponseBody();
                out.write(TRACK);
                out.close();
            }
        });
        server.start();
        // The trailing slash lets items append a bare path such as "tone.mp3".
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter must list every category an intent carries for it to match, so the default
        // category is added in case the service's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the copy and the insert are
        // done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Broadcasts posted to the main looper are delivered here and not later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsARemoteFileOrABundledAssetAsRingtoneNotificationOrAlarmSound() throws IOException {
        AudioItem remote = new AudioItem(baseUrl + "tone.mp3", "Remote tone", null, AudioItem.Type.FILE);
        // Audio538973's bundled tone, with its playlist's folder, as the screen sends them
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio538973/playlist_1";
        Playlist playlist = expander.loadTracks(app, R.array.Audio538973_track_files, R.array.Audio538973_track_titles,
                R.array.Audio538973_track_descriptions, R.array.Audio538973_track_types).build();
        AudioItem asset = playlist.getItem(0);
        // Each row holds the item, its asset folder (null for remote), the ringtone type and the
        // one MediaStore flag expected to be true.
        Object[][] cases = {
                { remote, null, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE },
                { asset, playlist.folder, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
                { remote, null, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM },
        };
        for (Object[] c : cases) {
            AudioItem item = (AudioItem) c[0];
            int type = (Integer) c[2];
            broadcasts.clear();
            setSound(item, (String) c[1], type);

            assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The default URI must name the row whose id equals the row count after this case's
            // insert, so the newest row is used: with one insert per case, ids run 1, 2, 3.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStoreProvider.rows.size()), uri);
            ContentValues row = MediaStoreProvider.rows.get(ContentUris.parseId(uri));
            assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            for (String flag : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM }) {
                // Only the flag in c[3] may be true; the flag name is the failure message, so a
                // mismatch shows which column is wrong.
                assertEquals(flag, flag.equals(c[3]), row.getAsBoolean(flag));
            }

            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            byte[] expected;
            // An asset item is compared with the bundled file at folder/uri; a remote item is
            // compared with TRACK.
            if (item.isAsset()) {
                InputStream in = app.getAssets().open(playlist.folder + "/" + item.uri);
                expected = in.readAllBytes();
                in.close();
            } else {
                expected = TRACK;
            }
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void reportsAnErrorWhenTheFileCannotBeHad() {
        // No context serves /missing.mp3, so the server answers 404 and the download fails.
        setSound(new AudioItem(baseUrl + "missing.mp3", "Missing", null, AudioItem.Type.FILE), null, RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(SetRingtoneService.ERROR), broadcasts);
        // The failure must leave no row behind and must not change the default ringtone.
        assertTrue(MediaStoreProvider.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
