package com.miritix.rebeccamalope;

final class ItemInfoResultCallback
  implements ItemInfoTask.ResultCallback
{
  final Audio538973 audio;
  final AudioItem item;
  
  ItemInfoResultCallback(Audio538973 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    this.audio.showTrackInfoDialog(this.item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the stream's URL in lastBadHtml; other error codes are dropped.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = url;
    }
  }
}
