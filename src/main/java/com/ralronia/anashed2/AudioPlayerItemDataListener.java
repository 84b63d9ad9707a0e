package com.ralronia.anashed2;

/**
 * Passes item data results for one AudioItem on to its AudioPlayer.
 */
final class AudioPlayerItemDataListener implements ItemDataLoader.ItemDataListener {
  final AudioPlayer audioPlayer;
  final AudioItem item;

  AudioPlayerItemDataListener(AudioPlayer audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onItemDataLoaded(LoadResult loadResult) {
    this.audioPlayer.onItemDataLoaded(this.item, loadResult);
  }

  @Override
  public final void onItemError(String errorString, int err) {
    // Only error codes -3 and -1 store the message on the player. Other codes are ignored here.
    if (err == -3 || err == -1) {
      this.audioPlayer.itemErrorMessage = errorString;
    }
  }
}
