package com.ralronia.anashed2;

final class ItemFetchListener implements Fetcher.FetchListener
{
  ItemFetchListener(AudioPlayerActivity playerActivity, AudioItem item)
  {
    owner = playerActivity;
    this.item = item;
  }
  
  private final AudioPlayerActivity owner;
  
  private final AudioItem item;
  
  @Override
  public final void onResult(LoadResult result) {
    AudioPlayerActivity.onItemFetched(owner, item, result);
  }
  
  @Override
  public final void onError(String url, int error) {
    // Only error codes ERROR_HTTP and ERROR_IO record the URL as failed; other codes are ignored.
    if ((error == Fetcher.ERROR_HTTP) || (error == Fetcher.ERROR_IO)) {
      owner.failedUrl = url;
    }
  }
}
