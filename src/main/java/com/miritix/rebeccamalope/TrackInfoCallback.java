/*
 * Fills the track-info fields of Audio539230 for one AudioItem when track details arrive, then
 * refreshes the views, shows the panel and swaps dialog 3 for dialog 2. The title and description
 * always come from the item.
 */
package com.miritix.rebeccamalope;

final class TrackInfoCallback implements InfoCallback {
    final Audio539230 audio;
    final AudioItem item;

    TrackInfoCallback(Audio539230 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null details object leaves the artist, album and year blank, and the panel still
        // opens.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showTrackInfoPanel();
        audio.showDialog(2);
    }
}
