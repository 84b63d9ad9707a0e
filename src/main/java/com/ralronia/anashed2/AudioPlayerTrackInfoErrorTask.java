package com.ralronia.anashed2;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, using the AudioPlayerActivity as the Toast's Context.
 */
final class AudioPlayerTrackInfoErrorTask implements Runnable {
  final AudioPlayerActivity audioPlayer;

  AudioPlayerTrackInfoErrorTask(AudioPlayerActivity audioPlayer) {
    this.audioPlayer = audioPlayer;
  }

  @Override
  public final void run() {
    this.audioPlayer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
