/*
 * Fills the track-info fields for an item when its details arrive and shows them in the panel and
 * dialog 2, after removing dialog 3. Artist, album and year come from the details, or are blank
 * when the details are null.
 */
package com.miritix.rebeccamalope;

final class TrackDetailsCallback
  implements InfoCallback
{
  final Audio538973 audio;
  final AudioItem item;
  
  TrackDetailsCallback(Audio538973 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (details != null)
    {
      this.audio.trackInfoArtist = details.artist;
      this.audio.trackInfoAlbum = details.album;
      this.audio.trackInfoYear = details.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The views are refreshed only after every field is set, so the panel shows the new values.
    this.audio.updateTrackInfoViews();
    // trackInfoShowing is set before showTrackInfoPanel so that it sees the dialog as showing.
    this.audio.trackInfoShowing = true;
    this.audio.showTrackInfoPanel();
    this.audio.showDialog(2);
  }
}
