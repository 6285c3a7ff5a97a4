/*
 * Parameterized Robolectric tests of the audio screens. screens() reads
 * src/main/AndroidManifest.xml and gives one activity name per run. setUp resolves that name to a
 * launcher intent through the package manager, and each test starts the activity with an
 * ActivityController and works its views, menus and dialogs. Waiting goes through settle, which
 * alternates Host.runServices with idling the main looper until a condition holds. Services are
 * reached through Host.service. The row helpers scroll the RecyclerView before reading a holder.
 * tearDown destroys the activity, stops the player and cache services, and calls
 * AudioCacheService.registerCache with null, so no playback or download runs on into the next
 * test.
 */
package com.miritix.rebeccamalope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The jobs of the audio screens, each driven from the screen's launcher intent the way a user
 * drives it, with the example domain's remote entries served on this machine (see Host). One run
 * per launcher activity of the manifest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Package prefix with its trailing dot. It is used for activity class names (X + screen),
     * extra keys, the mode preferences file and, with the dot removed, the package name in the
     * settings intent.
     */
    private static final String X = "com.miritix.rebeccamalope.";
    // The rows every screen's arrays start with
    private static final int ASSET = 0, FILE = 1, STREAM = 2;

    /**
     * "{0}" names each run after its screen, such as Audio538942.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        // The path is relative, so the tests expect the module directory as the working directory.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            // An activity whose intent filter holds MAIN and LAUNCHER
            Element activity = (Element) activities.item(i);
            // Joins the android:name of every element nested in the activity (actions, categories
            // and others) into one space-separated string. The launcher test below is then two
            // substring checks.
            StringBuilder names = new StringBuilder();
            NodeList nodes = activity.getElementsByTagName("*");
            for (int k = 0; k < nodes.getLength(); k++) {
                names.append(((Element) nodes.item(k)).getAttribute("android:name")).append(' ');
            }
            if (names.indexOf(Intent.ACTION_MAIN) >= 0 && names.indexOf(Intent.CATEGORY_LAUNCHER) >= 0) {
                // A manifest name such as ".Audio538942" loses its leading dot, matching both X +
                // screen in setUp and the screen-prefixed resource names.
                screens.add(new Object[] { activity.getAttribute("android:name").replaceFirst("^\\.", "") });
            }
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless the package manager resolves the screen for MAIN/LAUNCHER; the assertion
     * at the end of setUp catches that case.
     */
    private Intent launcher;
    /**
     * Null before the first start and after downloadAndPlayGoesOnOnceTheScreenIsLeft drops it, so
     * tearDown never runs the lifecycle twice.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.serveExampleDomain();
        // The screen as the launcher finds it
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Of all launcher activities in the package, only the one whose class is X + screen is
        // kept. The copied intent keeps the MAIN action and LAUNCHER category, and NEW_TASK is
        // added as a launcher would add it.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(X + screen)) {
                launcher = new Intent(main).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        assertNotNull(screen + " is no launcher activity", launcher);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Lifecycle order: pause before stop before destroy, which unbinds the screen from its
            // services before they are stopped below.
            controller.pause().stop().destroy();
        }
        // Nothing runs on into the next test: the player and the cache end once stopped and unbound
        app.stopService(new Intent(app, AudioService.class));
        app.stopService(new Intent(app, AudioCacheService.class));
        Host.settle(Duration.ZERO);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    // Starts the screen the way the launcher does
    private void start(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the screen is visible and bound when start
        // returns.
        controller = Robolectric.buildActivity(Class.forName(X + screen).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
    }

    // Starts it and waits for its list: three tracks and a podcast feed, which its manager expands to three episodes
    private void launch(Intent intent) throws Exception {
        start(intent);
        settle(() -> rows() == 6);
    }

    // Lets the app run in short steps until the condition holds, for ten seconds at most
    private void settle(BooleanSupplier until) throws InterruptedException {
        // At most 400 steps, each idling the main looper 25 ms of simulated time and sleeping 25
        // ms of real time: 400 × 25 ms = 10 s of real waiting. The final assertion rechecks the
        // condition, so one met on the last step still passes.
        for (int i = 0; i < 400 && !until.getAsBoolean(); i++) {
            // Service work runs first each step. The looper idle then delivers its callbacks, and
            // the sleep gives background threads such as network reads real time.
            Host.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue("timed out", until.getAsBoolean());
    }

    private AudioService service() {
        return (AudioService) Host.service(new Intent(app, AudioService.class));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // Before the manager delivers a list the adapter is null, which counts as 0 rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int index) {
        // Only laid-out positions have a holder, so the row is scrolled into view and the looper
        // idled 50 ms before the lookup.
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(index);
        assertNotNull("no row " + index, holder);
        return holder.itemView;
    }

    // What a row shows, or what a view shows when it is visible
    private String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden or gone view reads as "", so a hidden title compares equal to the empty string,
        // as after a stop.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String shown(int id) {
        // Searches the whole window through the decor view, not only the activity's content.
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        return titles;
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a missing handler fails
        // here; 100 ms are then given for the service to react.
        assertTrue(activity.findViewById(id).performClick());
        Host.settle(Duration.ofMillis(100));
    }

    private Menu options() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Pending main-thread work, such as a menu invalidation, runs before the toolbar's menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.getMenu();
    }

    private void select(int id) {
        Menu menu = options();
        MenuItem item = menu.findItem(id);
        // Falls back to searching each submenu when the item is not at the top level. If no
        // submenu has it, item stays null.
        for (int i = 0; item == null && i < menu.size(); i++) {
            item = menu.getItem(i).hasSubMenu() ? menu.getItem(i).getSubMenu().findItem(id) : null;
        }
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The row's context menu, as the screen and its adapter build it
    private Menu rowMenu(int index) {
        // Building a ContextMenuBuilder and calling createContextMenu runs the same creation chain
        // a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    /**
     * Group ids identify row-menu entries. As used here: 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14
     * play, 16 pause, 17 stop, 18 rewind, 19 delete the download.
     */
    private List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(int index, int group) {
        choose(index, group, true);
    }

    /**
     * Picks the first item of the group. Callers pass settle false when they must look at a
     * dialog, started service or waiting download before the app moves on.
     */
    private void choose(int index, int group, boolean settle) {
        Menu menu = rowMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                if (settle) {
                    Host.settle(Duration.ofMillis(100));
                }
                return;
            }
        }
        // The failure lists the groups the row did offer, to show which state the row was in.
        fail("row " + index + " has no entry " + group + ": " + groups(menu));
    }

    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    // The remote file's address on the example domain
    private String remoteFile() {
        // Each screen has its own folder on the example domain, so the address differs per run.
        return "http://example.com/audio/" + screen + "/track1.mp3";
    }

    private SharedPreferences modes() {
        // The file where the screens keep PLAYLIST_MODE and REPEAT_MODE as enum names.
        return app.getSharedPreferences(X + "AudioActivity", Context.MODE_PRIVATE);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void play(int index) throws InterruptedException {
        row(index).performClick();
        // Waits until the service plays and its playlist's current index is the tapped row, not
        // merely until something plays.
        settle(() -> service().isPlaying() && service().getPlaylist().isCurrentIndex(index));
    }

    private void seek(int millis) {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the screen's listener directly with fromUser true, as a drag would; the bar's own
        // progress is not set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Accepts the question the screen asks
    private void confirm(int question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message must be the expected question before its positive button is pressed
        // on the support AlertDialog.
        assertEquals(string(question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The default sound of the type once SetRingtoneService has run: the MediaStore row of the copied file
    private void assertSound(String title, int type) throws InterruptedException {
        // Waits until the default of that type is set. parseId takes the uri's last segment, which
        // keys MediaStoreProvider.rows, and the row's DATA path must name an existing copied file.
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        ContentValues row = MediaStoreProvider.rows.get(ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).isFile());
    }

    // The shown sections of the track-info dialog: title, artist, album, year, Shoutcast, description
    private List<String> trackInfo(int index) throws InterruptedException {
        // Group 6 is chosen without settling, so the progress dialog can be checked before the
        // look-up ends.
        choose(index, 6, false);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(string(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage().toString());
        // The info dialog is taken to be ready once any other dialog has become the latest one.
        settle(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        List<String> shown = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            // Each section is read from the dialog's content view; hidden sections read as "".
            shown.add(text(info.findViewById(android.R.id.content), id));
        }
        return shown;
    }

    @Test
    public void opensWithItsList() throws Exception {
        // A slow network keeps the feed back, so the spinner shows while the list expands
        Host.holdFeeds();
        start(launcher);
        assertEquals(string(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
        assertEquals(string(R.string.no_track), shown(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertTrue(!visible(R.id.pause));
        assertTrue(!activity.findViewById(R.id.seekbar).isEnabled());
        // Loaded by its manager, then expanded with the spinner running meanwhile, and saved
        settle(() -> options().findItem(R.id.refresh).getActionView() != null);
        Host.releaseFeeds();
        settle(() -> rows() > 4);
        assertEquals(Arrays.asList("Bundled tone", "Remote track", "Live radio", "Episode 1", "Episode 2", "Episode 3"), titles());
        assertNull(options().findItem(R.id.refresh).getActionView());
        settle(() -> app.getFileStreamPath(screen + "_playlist.json").exists());

        // The next start shows the saved list: with no network, no feed could be had
        controller.pause().stop().destroy();
        // Only the proxy port is changed. With port 1 the feed cannot be fetched, so six rows on
        // the next start must come from the saved file.
        System.setProperty("http.proxyPort", "1");
        launch(launcher);
        assertEquals(6, rows());
        assertNull(options().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void tapOnARowPlaysItAndTheControlsFollowTheService() throws Exception {
        launch(launcher);
        play(ASSET);
        assertEquals("Bundled tone", service().getCurrentItem().title);
        assertEquals("Bundled tone", shown(R.id.track_title));
        // The seek bar's maximum is the track length in milliseconds, and the total time shows as
        // minutes and seconds.
        assertEquals("0:30", shown(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        assertEquals(string(R.string.track_state_playing), text(row(ASSET), R.id.row_state));

        // A track the device cannot play: the service's error takes the title's place
        ShadowMediaPlayer.addException(DataSource.toDataSource(remoteFile()), new IOException("unsupported"));
        row(FILE).performClick();
        settle(() -> service().isStopped());
        assertEquals(string(R.string.audio_service_unable_to_play, "Remote track"), shown(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void playPauseSeekPreviousAndNextDriveTheService() throws Exception {
        launch(launcher);
        // Play with no track chosen yet starts the list from its first track
        click(R.id.play);
        settle(() -> service().isPlaying());
        assertEquals("Bundled tone", service().getCurrentItem().title);
        click(R.id.pause);
        settle(() -> service().isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals(string(R.string.track_state_paused), text(row(ASSET), R.id.row_state));
        // The current time blinks while paused
        View time = activity.findViewById(R.id.time_current);
        // Two waits in a row, first for hidden then for shown again, prove that the time blinks
        // rather than merely being hidden.
        settle(() -> time.getVisibility() == View.INVISIBLE);
        settle(() -> time.getVisibility() == View.VISIBLE);

        click(R.id.play);
        settle(() -> service().isPlaying());
        assertEquals("Bundled tone", service().getCurrentItem().title);
        // Seeking to 12000 ms moves the service there and shows as "0:12".
        seek(12000);
        assertEquals(12000, service().getCurrentPosition());
        assertEquals("0:12", shown(R.id.time_current));

        click(R.id.next);
        settle(() -> service().isPlaying() && "Remote track".equals(shown(R.id.track_title)));
        assertEquals(remoteFile(), service().getCurrentItem().uri);
        click(R.id.prev);
        settle(() -> service().isPlaying() && "Bundled tone".equals(shown(R.id.track_title)));
        assertEquals(string(R.string.track_state_playing), text(row(ASSET), R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndKeepTheirModes() throws Exception {
        launch(launcher);
        // Each click toggles shuffle, shows a toast and stores the new mode. Two clicks go SHUFFLE
        // then SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), toast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // The repeat button cycles from the starting OFF: ONE_TRACK, ALL_TRACKS, then back to OFF.
        // Each step checks the toast, the stored name and the service's mode.
        Object[][] cycle = { { R.string.repeating_current_song, Playlist.RepeatMode.ONE_TRACK },
                { R.string.repeating_all_songs, Playlist.RepeatMode.ALL_TRACKS }, { R.string.repeat_is_off, Playlist.RepeatMode.OFF } };
        for (Object[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(string((Integer) step[0]), toast());
            assertEquals(step[1].toString(), modes().getString("REPEAT_MODE", null));
            assertEquals(step[1], service().getRepeatMode());
        }
    }

    @Test
    public void optionsMenuSetsModesSharesStopsAndRefreshes() throws Exception {
        launch(launcher);
        // The toast count before the menu choices: menu choices, unlike the buttons, show no
        // toast, so the count must not change.
        int toasts = ShadowToast.shownToastCount();
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        // Rebuilding the menu shows that the checked items come from the stored modes.
        activity.invalidateOptionsMenu();
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());

        select(R.id.goto_current_track);
        // Nothing has been played yet, so there is no track to scroll to.
        assertEquals(string(R.string.no_current_track), toast());

        play(FILE);
        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is the formatted listening_to string, then a space and the track's
        // address.
        assertEquals(string(R.string.listening_to, "Remote track") + " " + remoteFile(), share.getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.stop);
        settle(() -> service().isStopped());
        assertEquals("", shown(R.id.track_title));
        assertTrue(visible(R.id.play));

        select(R.id.refresh);
        assertNotNull(options().findItem(R.id.refresh).getActionView());
        settle(() -> options().findItem(R.id.refresh).getActionView() == null);
        assertEquals(6, rows());
    }

    @Test
    public void rowMenuSetsTheSoundsThroughThePermissionFlows() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Writing system settings starts refused, and the storage permission asks for a reason.
        // Both flows are therefore walked through with their questions.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch(launcher);
        // The bundled row offers track info and all three sounds plus share.
        assertTrue(groups(rowMenu(ASSET)).containsAll(Arrays.asList(6, 1, 2, 3, 4)));

        // Notification sound: first the system settings, then the storage permission with its reason
        choose(FILE, 2);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this package: the prefix without its trailing dot.
        assertEquals("package:" + X.substring(0, X.length() - 1), settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowed before the result arrives, so the screen goes on to the storage question.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 is answered with a grant, which lets the notification sound be set.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertSound("Remote track", RingtoneManager.TYPE_NOTIFICATION);

        // Ringtone and alarm sound, once allowed, go straight to the service; a live stream cannot be one
        choose(FILE, 1, false);
        assertSound("Remote track", RingtoneManager.TYPE_RINGTONE);
        choose(ASSET, 3, false);
        assertSound("Bundled tone", RingtoneManager.TYPE_ALARM);
        choose(STREAM, 3, false);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)), toast());
        // No service was started for the live stream.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void rowMenuSharesATrack() throws Exception {
        launch(launcher);
        // A podcast episode has an author and an album, whose order is the screen's own
        String uri = "http://example.com/podcast/" + screen + "/episode1.mp3";
        // Author and podcast title come in the opposite order on Audio538942.
        String parts = screen.equals("Audio538942") ? "Example Author, Example podcast" : "Example podcast, Example Author";
        // Row 3 is the first of the three expanded episodes.
        choose(3, 4);
        assertEquals(string(R.string.listening_to, "Episode 1 (" + parts + ") " + uri),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(FILE, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(string(R.string.listening_to, "Remote track " + remoteFile()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsCancelsDeletesAndPlaysTheDownload() throws Exception {
        launch(launcher);
        AudioCacheService cache = (AudioCacheService) Host.service(new Intent(app, AudioCacheService.class));
        // Before a download the row offers download and play, download, and play. Once cached it
        // offers 15 and delete (19).
        assertTrue(groups(rowMenu(FILE)).containsAll(Arrays.asList(11, 12, 14)));
        choose(FILE, 12);
        settle(() -> cache.isCached(remoteFile()));
        assertTrue(groups(rowMenu(FILE)).containsAll(Arrays.asList(15, 19)));
        choose(FILE, 19);
        settle(() -> !cache.isCached(remoteFile()));

        // A download cancelled while it waits leaves nothing
        choose(FILE, 12, false);
        assertTrue(groups(rowMenu(FILE)).contains(13));
        choose(FILE, 13);
        // Allows 300 ms before checking that the cancel left nothing cached and download (12) came
        // back.
        Host.settle(Duration.ofMillis(300));
        assertTrue(!cache.isCached(remoteFile()));
        assertTrue(groups(rowMenu(FILE)).contains(12));

        // Download and play: the service plays the downloaded copy. The device (targetSdk 34, unlike
        // Robolectric) refuses pending intents that are neither mutable nor immutable.
        choose(FILE, 11, false);
        // The autoplay PendingIntent travels in an extra of the started cache service; the intent
        // it wraps carries the reload PendingIntent in turn.
        PendingIntent autoplay = shadowOf(app).peekNextStartedService().getParcelableExtra(X + "extra.AUTOPLAY_INTENT");
        assertTrue(shadowOf(autoplay).isImmutable());
        PendingIntent reload = shadowOf(autoplay).getSavedIntent().getParcelableExtra(X + "extra.PLAYLIST_LOAD_INTENT");
        assertTrue(shadowOf(reload).isImmutable());
        settle(() -> service().isPlaying());
        assertEquals(remoteFile(), service().getCurrentItem().uri);
        // Cached and not streaming: the service plays the local copy.
        assertTrue(cache.isCached(remoteFile()) && !service().isStreaming());
    }

    @Test
    public void downloadAndPlayGoesOnOnceTheScreenIsLeft() throws Exception {
        launch(launcher);
        // The saved file has to exist before the screen goes, since that file is what the player
        // reloads.
        settle(() -> app.getFileStreamPath(screen + "_playlist.json").exists());
        AudioCacheService cache = (AudioCacheService) Host.service(new Intent(app, AudioCacheService.class));
        choose(FILE, 11, false);
        controller.pause().stop().destroy();
        // Already destroyed here, so tearDown must not run the lifecycle again.
        controller = null;
        // The started cache outlives its last client; the player, with no screen, reloads the saved playlist
        settle(() -> cache.isCached(remoteFile()));
        settle(() -> service().isPlaying());
        assertEquals(remoteFile(), service().getCurrentItem().uri);
        assertTrue(!service().isStreaming());
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsTheCurrentTrack() throws Exception {
        launch(launcher);
        choose(ASSET, 14);
        settle(() -> service().isPlaying());
        assertEquals("Bundled tone", shown(R.id.track_title));
        assertTrue(groups(rowMenu(ASSET)).containsAll(Arrays.asList(16, 17, 18)));
        seek(9000);
        choose(ASSET, 18);
        assertTrue(service().getCurrentPosition() < 1000);
        assertEquals("0:00", shown(R.id.time_current));
        choose(ASSET, 16);
        settle(() -> service().isPaused());
        choose(ASSET, 17);
        settle(() -> service().isStopped());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void autoPlaysTheTrackOfItsIntent() throws Exception {
        launch(new Intent(launcher).putExtra("AutoPlayTrack", FILE));
        settle(() -> service().isPlaying());
        assertEquals(remoteFile(), service().getCurrentItem().uri);
        assertEquals("Remote track", shown(R.id.track_title));
    }

    @Test
    public void trackInfoShowsWhatTheScreenLooksUp() throws Exception {
        // The tags that the device's decoder reads from the remote file
        String[] tags = { "Moya", "Rebecca Malope", "Shwele Baba", "1995" };
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(remoteFile(), keys[i], tags[i]);
        }
        String shoutcast = "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps";
        // One dialog per screen instance (Robolectric prepares a managed dialog on its first showing only)
        launch(launcher);
        // For the stream: title with the now-playing text, no file tags, the server status block,
        // then the description.
        assertEquals(Arrays.asList("Live radio\n\nExample Artist - Example Song", "", "", "", shoutcast, "A live stream"), trackInfo(STREAM));
        controller.pause().stop().destroy();
        launch(launcher);
        // The file's artist, album and year beside the item's own title
        assertEquals(Arrays.asList("Remote track", tags[1], tags[2], tags[3], "", "An audio file to download or play"), trackInfo(FILE));
        controller.pause().stop().destroy();
        launch(launcher);
        assertEquals(Arrays.asList("Bundled tone", "", "", "", "", "A short tone bundled with the app"), trackInfo(ASSET));
    }

    @Test
    public void aFailedStreamLookupIsSkippedAndACancelledOneShowsNothing() throws Exception {
        // The stream's server answers its status page with an error, or holds it while asked to
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // A one-element array, so holding can be switched on after the handler exists.
        boolean[] hold = { false };
        HttpServer stream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool, so a held request does not block the server from taking another
        // one.
        stream.setExecutor(Executors.newCachedThreadPool());
        stream.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                if (hold[0]) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            // Every request gets 500 with no body (-1).
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        stream.start();
        try {
            launch(launcher);
            // Status look-ups now reach this server through the proxy port.
            System.setProperty("http.proxyPort", String.valueOf(stream.getAddress().getPort()));
            choose(STREAM, 6, false);
            Dialog progress = ShadowDialog.getLatestDialog();
            settle(() -> ShadowDialog.getLatestDialog() != progress);
            // Exactly one request was made for the first look-up.
            assertEquals(1, requests.get());
            // The next look-up of the same stream skips its server and shows the dialog at once
            ShadowDialog.getLatestDialog().dismiss();
            choose(STREAM, 6, false);
            settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
            // Still one: the failed server was not asked again.
            assertEquals(1, requests.get());

            // A look-up cancelled with its progress dialog shows nothing, even once the server answers
            controller.pause().stop().destroy();
            launch(launcher);
            hold[0] = true;
            choose(STREAM, 6, false);
            Dialog waiting = ShadowDialog.getLatestDialog();
            // The second request is in flight before the progress dialog is cancelled.
            settle(() -> requests.get() == 2);
            waiting.cancel();
            release.countDown();
            Host.settle(Duration.ofMillis(300));
            // The cancelled dialog is still the latest one and is hidden, so no info dialog
            // followed the late answer.
            assertTrue(ShadowDialog.getLatestDialog() == waiting && !waiting.isShowing());
        } finally {
            release.countDown();
            stream.stop(0);
            // The example domain is served again, whether or not the test passed.
            Host.serveExampleDomain();
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void rotationKeepsTheTrackInfoTheTitleAndTheListPosition() throws Exception {
        launch(launcher);
        play(FILE);
        List<String> info = trackInfo(ASSET);
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        layout.scrollToPositionWithOffset(1, 0);
        // Row 1 is made the first fully visible row, the position that must survive recreation.
        settle(() -> layout.findFirstCompletelyVisibleItemPosition() == 1);

        controller.recreate();
        activity = controller.get();
        settle(() -> rows() > 2);
        // The platform shows the managed dialog again (Robolectric keeps no managed dialogs across a recreate)
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(info.get(0), text(dialog.findViewById(android.R.id.content), R.id.title_text));
        assertEquals("Remote track", shown(R.id.track_title));
        LinearLayoutManager restored = (LinearLayoutManager) list().getLayoutManager();
        settle(() -> restored.findFirstCompletelyVisibleItemPosition() == 1);

        // The list position is kept for the next start too
        controller.pause().stop().destroy();
        launch(launcher);
        LinearLayoutManager started = (LinearLayoutManager) list().getLayoutManager();
        settle(() -> started.findFirstCompletelyVisibleItemPosition() == 1);

        // Rotated while a bundled track's info loads: the restored progress dialog comes back before the list
        choose(ASSET, 6, false);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        // Without its list the bundled file isn't found: the screen shows the item's own info, or says so
        Dialog loading = ShadowDialog.getLatestDialog();
        // Passes once another dialog replaces the progress dialog, or the screen reports by toast
        // that it has no track info.
        settle(() -> ShadowDialog.getLatestDialog() != loading || string(R.string.unable_to_get_track_info).equals(toast()));
    }
}
