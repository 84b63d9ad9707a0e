package com.ralronia.anashed2;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  TrackInfoErrorTask(AudioPlayerActivity playerActivity)
  {
    owner = playerActivity;
  }
  
  private final AudioPlayerActivity owner;
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
