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
    // Only error codes -3 and -1 record the URL as failed; other codes are ignored.
    if ((error == -3) || (error == -1)) {
      owner.failedUrl = url;
    }
  }
}
