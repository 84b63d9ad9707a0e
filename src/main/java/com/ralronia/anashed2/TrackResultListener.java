/*
 * Passes a fetch result for one audio item, with the activity and item given at construction, to
 * AudioPlayerActivity.onItemFetched; on an HTTP or I/O error it stores the error message in the
 * activity's failedUrl field.
 */
package com.ralronia.anashed2;

final class TrackResultListener implements Fetcher.FetchListener {
    @Override
    public final void onResult(LoadResult result) {
        AudioPlayerActivity.onItemFetched(owner, item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes ERROR_HTTP and ERROR_IO record the message. Other errors are ignored.
        if (errorCode == Fetcher.ERROR_HTTP || errorCode == Fetcher.ERROR_IO)
            owner.failedUrl = errorMessage;
    }

    TrackResultListener(AudioPlayerActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
