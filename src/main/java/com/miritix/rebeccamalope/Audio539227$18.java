package com.miritix.rebeccamalope;

final class Audio539227$18 implements Runnable {
	
    final Audio539227 this$0;
    final AudioItem val$ai;

    Audio539227$18(Audio539227 audio539227, AudioItem audioitem) {
        this$0 = audio539227;
        val$ai = audioitem;
    }

    /**
     * Shows track info when no details are available. Only the item's title and description are
     * filled in; every other field is blank.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.showTrackInfoPanel();
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
