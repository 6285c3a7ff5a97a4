/*
 * Base activity that builds every screen in a fixed order. onCreate calls the setContentView hook,
 * then looks up R.id.toolbar and either makes it the support action bar or hides it. onPostCreate
 * resolves the toolbar color from colorPrimary, may tint the status bar, reports the colors
 * through onToolbarSwatchReady and posts onDelayedAdLoad to run later on the UI thread. Subclasses
 * supply the layout, the toolbar flags, the parent class names used for Up navigation and the two
 * labels that onResume logs.
 */
package com.miritix.rebeccamalope;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The base of the screens. onCreate lays the screen out through the setContentView() hook and
 * makes its toolbar the action bar, so the screen finds its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to one of the parent activities it names in
     * getParentClassNamesArray.
     */
    public static class ActivityHelper {
        // "material" navigates up through the toolbar; a parent counts when this app declares it.
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // Both conditions must hold. Any other navigation style, or an activity outside this
            // hierarchy, never counts as having a reachable parent.
            if ("material".equals(navigationStyle) && (activity instanceof AndromoActivity)) {
                String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
                if (classNames != null) {
                    for (String className : classNames) {
                        // Each name becomes an explicit component intent. resolveActivity is
                        // non-null only when the package manager finds that activity, so the first
                        // parent that resolves ends the search.
                        Intent intent = new Intent().setClassName(activity, className);
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            return true;
                        }
                    }
                }
            }
            // Reached for a null array, an empty array, or when no class name resolves.
            return false;
        }
    }

    // Lays out the screen, with a Toolbar of id R.id.toolbar
    protected abstract void setContentView();

    /**
     * When false, onCreate hides the toolbar instead of making it the action bar, and onPostCreate
     * reports -1 as its color.
     */
    protected abstract boolean isToolbarEnabled();

    // Called once the screen is built, with the toolbar's colors; -1 means no color
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    // True when the base should paint the status bar in the toolbar's color
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Either this or isParentReachable being true turns on the Up arrow in onCreate.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Read by ActivityHelper, which tries each name in array order.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The base onResume logs this title together with the type from getActivityTypeForAnalytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Runs once the screen is laid out. Ads are not part of this build (see AdBanner).
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before findViewById below; without the layout there is no toolbar to
        // find.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar was just called
            // with the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its views by now, so it may paint them.
        int toolbarColor = isToolbarEnabled() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1;
        // setStatusBarColor exists only from Lollipop (API 21), hence the version check. A
        // disabled toolbar (-1) leaves the status bar as it is.
        if (getHandleCustomWindowColor() && (toolbarColor != -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // textColor is -1 from here, so the subclass works out its text color itself.
        onToolbarSwatchReady(toolbarColor, -1);
        // Posting to the decor view defers the call until the UI thread has finished its current
        // work, so it never runs inside onPostCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics are not part of this build: the screen view is only logged.
        Log.d("AndromoActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        // setTitle shows on the toolbar because onCreate made it the action bar.
        setTitle(titleId);
    }

    // The screens have inflated their menu; addBaseItems is always false, and the base has no
    // items of its own.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Hands the menu, already inflated by the caller, to the framework default. The inflater
        // and addBaseItems arguments are not read.
        return super.onCreateOptionsMenu(menu);
    }
}
