package com.miritix.rebeccamalope;

import android.widget.Toast;

final class Audio539227$19 implements Runnable {
	
    final Audio539227 this$0;

    Audio539227$19(Audio539227 audio539227) {
        this$0 = audio539227;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
