package com.ralronia.anashed2;

/**
 * Passes the owner and the item given at construction along with each result.
 */
final class TrackResultListener implements TrackLoader.FetchListener {
    @Override
    public final void onResult(LoadResult liveItem3) {
        Audioplayer_1606589012_42480ade26.access$3300(owner, item, liveItem3);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1)
            owner.lastErrorMessage = errorMessage;
    }

    TrackResultListener(Audioplayer_1606589012_42480ade26 audioplayer_1606589012_42480ade26, AudioItem audioitem) {
        owner = audioplayer_1606589012_42480ade26;
        item = audioitem;
    }

    private final Audioplayer_1606589012_42480ade26 owner;
    private final AudioItem item;
}
