/*
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long toast with unable_to_get_track_info when
 * track info cannot be obtained. The owner's info fields and showingTrackInfo are left as they
 * were.
 */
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
    this.owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
