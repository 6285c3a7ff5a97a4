/*
 * Forwards the result of an ItemInfoTask lookup for one AudioItem to Audio539230, which shows
 * received Shoutcast info for that item or records the stream URL on certain errors.
 */
package com.miritix.rebeccamalope;

final class ItemLoadCallback implements ItemInfoTask.ResultCallback {
    final Audio539230 audio;
    final AudioItem item;

    ItemLoadCallback(Audio539230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    // Keeps the stream's URL for the results -3 and -1
    @Override
    public final void onError(String url, int code) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if ( (code == -3) || (code == -1) ) {
            audio.lastBadHtml = url;
        }
    }
}
