/*
 * Fills the Audio539227 instance's track info fields from the tags read for one item and then
 * opens the info dialog. The title and description come from the item, and artist, album and year
 * come from the details. The pending request is cleared before anything is shown.
 */
package com.miritix.rebeccamalope;

final class Audio539227_TrackDetailsCallback implements InfoCallback {

	final Audio539227 audio;
	final AudioItem item;

	Audio539227_TrackDetailsCallback(Audio539227 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null details give blank artist, album and year instead of failing. The shoutcast field
		// is always cleared.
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
		// The dialog opens last, after showingTrackInfo is set and every field holds a value.
		audio.showDialog(2);
	}
}
