/*
 * start resets Host, serves the example domain, then picks one of the manifest's launcher
 * activities. The activity is taken through its lifecycle with setup and given three seconds of
 * settle, after which its decor view is walked twice: print writes one line for each view that
 * shows something, and save draws the whole tree into a PNG. List rows are bound into fresh
 * holders built off-screen, so printing never rearranges the screen's own views.
 */
package com.miritix.rebeccamalope;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The app's start under Robolectric: launches a screen by its launcher intent from the manifest, the
 * first one or the one named by -Dscreen=Name, lets it settle, prints what it shows and saves a PNG of
 * it as target/start-Name.png. Run: mvn -B test -Dtest=Start [-Dscreen=Audio539227]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.install();
        Host.serveExampleDomain();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
        // An empty value means no choice, so the first launcher activity wins.
        String wanted = System.getProperty("screen", "");
        ActivityInfo screen = null;
        for (ResolveInfo info : screens) {
            // screen == null keeps the first match, and the leading dot stops a partial match:
            // -Dscreen=Main matches com.app.Main but not com.app.OtherMain.
            if (screen == null && (wanted.isEmpty() || info.activityInfo.name.endsWith("." + wanted))) {
                screen = info.activityInfo;
            }
        }
        if (screen == null) {
            throw new IllegalArgumentException("no launcher activity " + wanted);
        }
        // The explicit component makes the intent name the chosen screen; FLAG_ACTIVITY_NEW_TASK
        // fits a launch from outside an activity.
        Intent intent = new Intent(launcher).setComponent(new ComponentName(screen.packageName, screen.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start, postCreate, resume and visible, so the window has a decor view
        // to read.
        Activity activity = Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), intent)
                .setup().get();
        // Three seconds lets services, timers and background loads, such as the served feeds,
        // finish before the screen is read.
        Host.settle(Duration.ofSeconds(3));

        // The simple class name, com.app.Main giving Main, used in the printout and in the PNG's
        // name.
        String name = screen.name.substring(screen.name.lastIndexOf('.') + 1);
        System.out.println("Screen " + name + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        save(root, new File("target/start-" + name + ".png"));
    }

    /** Prints the visible views that show something: texts, controls, and a list's rows. */
    private static void print(View view, String indent) {
        // A view that isn't visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints with an empty id.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // Checked before ViewGroup because rows that are off-screen aren't children; every adapter
        // position is bound into a fresh holder, so all rows print, not only the visible ones.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            RecyclerView.Adapter adapter = list.getAdapter();
            int rows = adapter == null ? 0 : adapter.getItemCount();
            System.out.println(indent + "list " + id + ": " + rows + " rows");
            for (int i = 0; i < rows; i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                StringBuilder row = new StringBuilder();
                texts(holder.itemView, row);
                System.out.println(indent + "  row " + i + ":" + row);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children print at the same indent, so the output is a flat list, not a tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + "seek bar " + id + ": " + bar.getProgress() + "/" + bar.getMax()
                    + (bar.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof CompoundButton || !(view instanceof TextView)) {
            // Printed only when clickable, or when it is an ImageView with an id.
            if (view.isClickable() || view instanceof ImageView && !id.isEmpty()) {
                System.out.println(indent + "control " + id + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (((TextView) view).length() > 0) {
            System.out.println(indent + "text " + id + ": " + ((TextView) view).getText());
        }
    }

    /**
     * Collects a row's non-empty texts in tree order, each in brackets, so two labels print as
     * [Episode 1] [Example podcast].
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // The bitmap takes the decor view's own size, so drawing the view captures the whole
        // window, rendered natively under GraphicsMode NATIVE.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
