/*
 * Removes dialog 3 from the given activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.miritix.rebeccamalope;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  // Audio538973, Audio539227 or Audio539230
  final Activity audio;
  
  TrackInfoErrorRunnable(Activity audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
