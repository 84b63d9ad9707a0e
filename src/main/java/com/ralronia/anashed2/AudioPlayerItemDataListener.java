package com.ralronia.anashed2;

/**
 * Passes item data results for one AudioItem on to its AudioPlayerActivity.
 */
final class AudioPlayerItemDataListener implements Fetcher.FetchListener {
  final AudioPlayerActivity audioPlayer;
  final AudioItem item;

  AudioPlayerItemDataListener(AudioPlayerActivity audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult loadResult) {
    AudioPlayerActivity.onItemFetched(this.audioPlayer, this.item, loadResult);
  }

  @Override
  public final void onError(String errorString, int err) {
    // Only error codes -3 and -1 store the message on the player. Other codes are ignored here.
    if (err == -3 || err == -1) {
      this.audioPlayer.failedUrl = errorString;
    }
  }
}
