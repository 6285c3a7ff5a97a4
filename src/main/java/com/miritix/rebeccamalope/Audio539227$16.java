package com.miritix.rebeccamalope;

final class Audio539227$16 implements ItemInfoTask.ResultCallback {
	
    final Audio539227 this$0;
    final AudioItem val$ai;

    Audio539227$16(Audio539227 audio539227, AudioItem audioitem) {
        this$0 = audio539227;
        val$ai = audioitem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$ai, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the stream's URL in lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
