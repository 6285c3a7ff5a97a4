package com.miritix.rebeccamalope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The jobs of the audio screens, each driven from the screen's launcher intent the way a user
 * drives it, with the example domain's remote entries served on this machine (see Host). One run
 * per launcher activity of the manifest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private static final String X = "com.miritix.rebeccamalope.";
    // The rows every screen's arrays start with
    private static final int ASSET = 0, FILE = 1, STREAM = 2;
    // The screens whose playlist holds a podcast feed, which their manager expands
    private static final List<String> EXPANDABLE = Arrays.asList("Audio538942", "Audio539227");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            String filter = activity.getTextContent() + "";
            StringBuilder names = new StringBuilder();
            NodeList nodes = activity.getElementsByTagName("*");
            for (int k = 0; k < nodes.getLength(); k++) {
                names.append(((Element) nodes.item(k)).getAttribute("android:name")).append(' ');
            }
            if (names.indexOf(Intent.ACTION_MAIN) >= 0 && names.indexOf(Intent.CATEGORY_LAUNCHER) >= 0) {
                screens.add(new Object[] { activity.getAttribute("android:name").replaceFirst("^\\.", "") });
            }
        }
        return screens;
    }

    private final String screen;
    private final boolean expandable;
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent launcher;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreensTest(String screen) {
        this.screen = screen;
        this.expandable = EXPANDABLE.contains(screen);
    }

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.serveExampleDomain();
        // The screen as the launcher finds it
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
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
            controller.pause().stop().destroy();
            Host.settle(Duration.ZERO);
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    // Starts the screen the way the launcher does and waits for its list
    private Activity launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(X + screen).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        settle(() -> rows() > FILE + 1 + (expandable ? 1 : 0));
        return activity;
    }

    // Lets the app run until the condition holds, for ten seconds at most
    private void settle(BooleanSupplier until) {
        for (int i = 0; i < 100 && !until.getAsBoolean(); i++) {
            Host.settle(Duration.ofMillis(100));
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
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int index) {
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(index);
        assertNotNull("no row " + index, holder);
        return holder.itemView;
    }

    // What a row shows, or what a view shows when it is visible
    private String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String shown(int id) {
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
        assertTrue(activity.findViewById(id).performClick());
        Host.settle(Duration.ofMillis(100));
    }

    private Menu options() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.getMenu();
    }

    private void select(int id) {
        Menu menu = options();
        MenuItem item = menu.findItem(id);
        for (int i = 0; item == null && i < menu.size(); i++) {
            item = menu.getItem(i).hasSubMenu() ? menu.getItem(i).getSubMenu().findItem(id) : null;
        }
        activity.onOptionsItemSelected(item);
        Host.settle(Duration.ofMillis(100));
    }

    // The row's context menu, as the screen and its adapter build it
    private Menu rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(int index, int group) {
        Menu menu = rowMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                Host.settle(Duration.ofMillis(100));
                return;
            }
        }
        fail("row " + index + " has no entry " + group + ": " + groups(menu));
    }

    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    @Test
    public void opensWithItsList() throws Exception {
        controller = Robolectric.buildActivity(Class.forName(X + screen).asSubclass(Activity.class), launcher).setup();
        activity = controller.get();
        assertEquals(string(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
        assertEquals(string(R.string.no_track), shown(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertTrue(!visible(R.id.pause));
        assertTrue(!activity.findViewById(R.id.seekbar).isEnabled());
        MenuItem refresh = options().findItem(R.id.refresh);
        if (expandable) {
            // Loaded by its manager, then expanded with the spinner running meanwhile
            boolean[] spinner = { false };
            settle(() -> (spinner[0] |= refresh.getActionView() != null) && rows() > 4);
            assertEquals(Arrays.asList("Bundled tone", "Remote track", "Live radio", "Episode 1", "Episode 2", "Episode 3"), titles());
            assertNull(refresh.getActionView());
        } else {
            // Built at once, with no refresh
            assertNull(refresh);
            assertEquals(Arrays.asList("Bundled tone", "Remote track", "Live radio"), titles());
        }
    }

    @Test
    public void tapOnARowPlaysItAndTheControlsFollowTheService() throws Exception {
        launch(launcher);
        row(ASSET).performClick();
        settle(() -> service().isPlaying());
        AudioService service = service();
        assertEquals("Bundled tone", service.getCurrentItem().title);
        assertEquals("Bundled tone", shown(R.id.track_title));
        assertEquals("0:30", shown(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        assertEquals(string(R.string.track_state_playing), text(row(ASSET), R.id.row_state));
    }
}
