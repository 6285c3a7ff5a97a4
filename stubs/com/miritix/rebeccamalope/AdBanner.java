package com.miritix.rebeccamalope;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screens' calls run and no ad
 * is shown.
 */
public class AdBanner {
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refreshInterstitial() {
    }
}
