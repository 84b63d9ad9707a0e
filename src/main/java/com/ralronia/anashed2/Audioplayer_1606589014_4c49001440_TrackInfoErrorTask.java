package com.ralronia.anashed2;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be read.
 */
final class Audioplayer_1606589014_4c49001440_TrackInfoErrorTask
  implements Runnable
{
  final AudioPlayerActivity owner;

  Audioplayer_1606589014_4c49001440_TrackInfoErrorTask(AudioPlayerActivity activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
