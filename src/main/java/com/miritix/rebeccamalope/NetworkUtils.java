/*
 * Static checks that cache code asks before a download. isDownloadAllowed comes down to
 * isAvailable, which reads the active network through the context stored by init.
 */
package com.miritix.rebeccamalope;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks of the cache. AudioCacheService hands it the application when it is
 * created; until then no network counts as available.
 */
public class NetworkUtils {
    private static Context context;

    static void init(Context context) {
        // Keeping the application context means the static field never holds on to an Activity or
        // a Service.
        NetworkUtils.context = context.getApplicationContext();
    }

    // True while a network is connected
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as unavailable.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // Whether downloaded files may be kept and played from the cache. Nothing in the app turns
    // the cache off, and its files are app-private, so they always may.
    public static boolean isCacheAllowed() {
        return true;
    }

    // Whether a download may start now. No setting limits downloads, so they may whenever a
    // network is connected.
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
