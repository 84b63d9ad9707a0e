package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606591293_48d9e92a55_TrackInfoErrorTask implements Runnable {
  final AudioPlayerActivity activity;
  
  Audioplayer_1606591293_48d9e92a55_TrackInfoErrorTask(AudioPlayerActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
