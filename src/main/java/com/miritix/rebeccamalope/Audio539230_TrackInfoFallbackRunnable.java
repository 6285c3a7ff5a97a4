/*
 * Fills an Audio539230 screen's track info panel from an item's title and description only, blanks
 * artist, album, year and shoutcast, then flags the panel as showing and opens it as a dialog.
 */
package com.miritix.rebeccamalope;

/**
 * Shows only the item's title and description. This panel is shown before the fields are filled,
 * unlike in TrackInfoCallback.
 */
final class Audio539230_TrackInfoFallbackRunnable implements Runnable {
    final Audio539230 audio;
    final AudioItem item;

    Audio539230_TrackInfoFallbackRunnable(Audio539230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.showTrackInfoPanel();
        audio.trackInfoTitle = item.title;
        // Set to empty strings so that updateTrackInfoViews shows nothing left over from an
        // earlier item beside this one's title.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
