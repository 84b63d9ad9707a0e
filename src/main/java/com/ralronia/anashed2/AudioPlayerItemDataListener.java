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
    // Only error codes ERROR_HTTP and ERROR_IO store the message on the player. Other codes are ignored here.
    if (err == Fetcher.ERROR_HTTP || err == Fetcher.ERROR_IO) {
      this.audioPlayer.failedUrl = errorString;
    }
  }
}
