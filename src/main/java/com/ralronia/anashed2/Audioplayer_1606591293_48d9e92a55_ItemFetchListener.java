package com.ralronia.anashed2;

/**
 * Bound to one AudioItem and passes its item data back to the enclosing player.
 */
final class Audioplayer_1606591293_48d9e92a55_ItemFetchListener implements Fetcher.FetchListener {
  final AudioPlayerActivity activity;
  
  final AudioItem item;
  
  Audioplayer_1606591293_48d9e92a55_ItemFetchListener(AudioPlayerActivity activity, AudioItem audioitem) {
    this.activity = activity;
    item = audioitem;
  }
  
  @Override
  public final void onResult(LoadResult result) { AudioPlayerActivity.onItemFetched(this.activity, this.item, result); }
  
  @Override
  public final void onError(String url, int code) {
    // Only error codes -3 and -1 record the message; all other codes are ignored.
    if (code == -3 || code == -1)
      this.activity.failedUrl = url; 
  }
}
