package com.ralronia.anashed2;

final class Audioplayer_1606589016_d9f19ab2fb_ItemFetchListener implements Fetcher.FetchListener {

	final AudioPlayerActivity this$0;
    final AudioItem val$a;

    Audioplayer_1606589016_d9f19ab2fb_ItemFetchListener(AudioPlayerActivity audioplayer_1606589016_d9f19ab2fb, AudioItem audioitem)
    {
    	this$0 = audioplayer_1606589016_d9f19ab2fb;val$a = audioitem;
    }

    @Override
    public final void onResult(LoadResult itemdata)
    {
        // Hands the captured item and its data to the outer activity.
        AudioPlayerActivity.onItemFetched(this$0, val$a, itemdata);
    }

    @Override
	public final void onError(String errorMessage, int errorCode)
    {
		// Only codes -3 and -1 are kept in failedUrl. Any other error is ignored.
		if (errorCode == -3|| errorCode == -1) {
			
			this$0.failedUrl = errorMessage;
		}
    }

}
