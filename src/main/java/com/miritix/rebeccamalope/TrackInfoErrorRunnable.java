package com.miritix.rebeccamalope;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio538973 audio;
  
  TrackInfoErrorRunnable(Audio538973 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Removes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
