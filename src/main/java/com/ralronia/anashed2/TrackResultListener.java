package com.ralronia.anashed2;

/**
 * Passes the owner and the item given at construction along with each result.
 */
final class TrackResultListener implements Fetcher.FetchListener {
    @Override
    public final void onResult(LoadResult liveItem3) {
        AudioPlayerActivity.onItemFetched(owner, item, liveItem3);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            owner.failedUrl = errorMessage;
    }

    TrackResultListener(AudioPlayerActivity audioplayer_1606589012_42480ade26, AudioItem audioitem) {
        owner = audioplayer_1606589012_42480ade26;
        item = audioitem;
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
