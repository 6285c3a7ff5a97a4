package com.miritix.rebeccamalope;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  // Audio538973 or Audio539230
  final Activity audio;
  
  TrackInfoErrorRunnable(Activity audio)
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
