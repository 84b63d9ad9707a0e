/*
 * Relays a Fetcher result for one captured AudioItem to AudioPlayerActivity.onItemFetched, and on
 * some errors stores the error message in the activity's failedUrl field.
 */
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
    // Only error codes ERROR_HTTP and ERROR_IO record the message; all other codes are ignored.
    if (code == Fetcher.ERROR_HTTP || code == Fetcher.ERROR_IO)
      this.activity.failedUrl = url; 
  }
}
