/*
 * Passes one AudioItem's fetch result to the static AudioPlayerActivity.onItemFetched() together
 * with that item. For an ERROR_HTTP or ERROR_IO error, the string that comes with it is written to
 * the activity's failedUrl, and nothing else changes.
 */
package com.ralronia.anashed2;

/**
 * Receives fetch results and messages for one item on behalf of the player.
 */
final class Audioplayer_1606589014_4782ade883_ItemFetchListener implements Fetcher.FetchListener {
    final AudioItem item;
    final AudioPlayerActivity activity;

    Audioplayer_1606589014_4782ade883_ItemFetchListener(AudioPlayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        AudioPlayerActivity.onItemFetched(activity, item, loadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes ERROR_HTTP and ERROR_IO store their message in failedUrl. Other codes are ignored.
        if(code == Fetcher.ERROR_HTTP || code == Fetcher.ERROR_IO) {
            // The latest such error overwrites any earlier value.
            activity.failedUrl = message;
        }
    }
}
