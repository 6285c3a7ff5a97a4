/*
 * Links one stream-info lookup to the item it was started for. A result goes with that item to the
 * Audio539227 instance's showTrackInfo, and an error may record the failing URL in its lastBadHtml
 * field.
 */
package com.miritix.rebeccamalope;

final class Audio539227_ItemInfoResultCallback implements ItemInfoTask.ResultCallback {
	
    final Audio539227 audio;
    final AudioItem item;

    Audio539227_ItemInfoResultCallback(Audio539227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the stream's URL in lastBadHtml. Other codes are
        // ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
