package com.ralronia.anashed2;

/**
 * Bound to one AudioItem and passes its item data back to the enclosing player.
 */
final class Audioplayer_1606591293_48d9e92a55_ItemFetchListener implements Fetcher.FetchListener {
  final AudioPlayerActivity this$0;
  
  final AudioItem val$a;
  
  Audioplayer_1606591293_48d9e92a55_ItemFetchListener(AudioPlayerActivity paramAudioplayer_1606591293_48d9e92a55, AudioItem paramAudioItem) {
    this$0 = paramAudioplayer_1606591293_48d9e92a55;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onResult(LoadResult paramItemData) { AudioPlayerActivity.onItemFetched(this.this$0, this.val$a, paramItemData); }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 record the message; all other codes are ignored.
    if (paramInt == -3 || paramInt == -1)
      this.this$0.failedUrl = paramString; 
  }
}
