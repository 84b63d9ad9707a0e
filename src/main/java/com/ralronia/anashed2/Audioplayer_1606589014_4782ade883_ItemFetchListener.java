package com.ralronia.anashed2;

/**
 * Receives fetch results and messages for one item on behalf of the player.
 */
final class Audioplayer_1606589014_4782ade883_ItemFetchListener implements Fetcher.FetchListener {
    final AudioItem item;
    final AudioPlayerActivity this$0;

    Audioplayer_1606589014_4782ade883_ItemFetchListener(AudioPlayerActivity audioplayer_1606589014_4782ade883, AudioItem audioitem) {
        this$0 = audioplayer_1606589014_4782ade883;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        AudioPlayerActivity.onItemFetched(this$0, item, loadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store their message in failedUrl. Other codes are ignored.
        if(code == -3 || code == -1) {
            this$0.failedUrl = message;
        }
    }
}
