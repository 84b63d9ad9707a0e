/*
 * Bound to one AudioItem and its owning activity. A successful fetch is handed to the static
 * onItemFetched() with that item. An ERROR_HTTP or ERROR_IO error records its message in the
 * owner's failedUrl, replacing any earlier value.
 */
package com.ralronia.anashed2;

/**
 * Receives the resolved data for one item and passes it back to the owner with that item.
 */
final class Audioplayer_1606589014_4c49001440_ItemFetchListener implements Fetcher.FetchListener
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  Audioplayer_1606589014_4c49001440_ItemFetchListener(AudioPlayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult itemData)
  {
    AudioPlayerActivity.onItemFetched(this.owner, this.item, itemData);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only error codes ERROR_HTTP and ERROR_IO store the message. Other codes are ignored.
    if ((errorCode == Fetcher.ERROR_HTTP) || (errorCode == Fetcher.ERROR_IO))
      this.owner.failedUrl = message;
  }
}
