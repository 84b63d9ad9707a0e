package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606591293_48d9e92a55_TrackInfoErrorTask implements Runnable {
  final AudioPlayerActivity this$0;
  
  Audioplayer_1606591293_48d9e92a55_TrackInfoErrorTask(AudioPlayerActivity paramAudioplayer_1606591293_48d9e92a55) {
    this$0 = paramAudioplayer_1606591293_48d9e92a55;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
