package com.miritix.rebeccamalope;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio539230 audio;

    TrackInfoErrorRunnable(Audio539230 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
