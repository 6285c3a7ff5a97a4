package com.miritix.rebeccamalope;

final class Audio539227$17 implements InfoCallback {

	final Audio539227 this$0;
	final AudioItem val$ai;

	Audio539227$17(Audio539227 audio539227, AudioItem audioitem) {
		this$0 = audio539227;
		val$ai = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackdetails) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$ai.title;
		// Null details give blank artist, album and year instead of failing. The shoutcast field
		// is always cleared.
		if (trackdetails != null) {
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showTrackInfoPanel();
		this$0.showDialog(2);
	}
}
