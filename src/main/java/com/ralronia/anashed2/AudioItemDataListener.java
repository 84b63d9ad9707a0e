/*
 * Passes the outcome of a Fetcher request for one AudioItem back to its AudioPlayerActivity: a
 * result goes to the activity's static onItemFetched, and some errors are recorded on the player.
 */
package com.ralronia.anashed2;

final class AudioItemDataListener implements Fetcher.FetchListener {

    final AudioItem item;

    AudioItemDataListener(AudioPlayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final AudioPlayerActivity player;

    @Override
    public final void onResult(LoadResult data) {
        AudioPlayerActivity.onItemFetched(player, item, data);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only HTTP and I/O errors store the message in failedUrl; any other error code leaves it
        // unchanged.
        if ((errorCode == Fetcher.ERROR_HTTP) || (errorCode == Fetcher.ERROR_IO)) {
            player.failedUrl = errorMessage;
        }
    }}
