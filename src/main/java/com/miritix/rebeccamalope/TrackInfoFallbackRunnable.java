/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3. Artist,
 * album, year and shoutcast are left blank. Unlike TrackDetailsCallback, the panel is shown before
 * its fields are set.
 */
package com.miritix.rebeccamalope;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio538973 audio;
  final AudioItem item;
  
  TrackInfoFallbackRunnable(Audio538973 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.showTrackInfoPanel();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.trackInfoShowing = true;
    this.audio.showDialog(2);
  }
}
