/*
 * Runnable that swaps the progress dialog for the track info dialog when no tags or stream info
 * are available for the item.
 */
package com.miritix.rebeccamalope;

final class Audio539227_TrackInfoFallbackRunnable implements Runnable {
	
    final Audio539227 audio;
    final AudioItem item;

    Audio539227_TrackInfoFallbackRunnable(Audio539227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows track info when no details are available. Only the item's title and description are
     * filled in; every other field is blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.showTrackInfoPanel();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Dialog 2 opens last, once showingTrackInfo is true and every field holds a value, so
        // nothing is read half filled.
        audio.showDialog(2);
    }
}
