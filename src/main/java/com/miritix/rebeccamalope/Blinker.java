/*
 * Keeps calling an action every half second on the main looper. Each tick runs the action and then
 * posts itself again, so one posted tick becomes a chain that lasts until stop removes the pending
 * tick.
 */
package com.miritix.rebeccamalope;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread at a fixed interval, from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The repost happens after the action returns, so the 500 ms gap counts from the
                // end of each run rather than from its start.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    // Starting again while running restarts the one chain of ticks.
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
