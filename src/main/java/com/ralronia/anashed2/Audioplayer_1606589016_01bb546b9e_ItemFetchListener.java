package com.ralronia.anashed2;

/* Fetcher.FetchListener */
final class Audioplayer_1606589016_01bb546b9e_ItemFetchListener implements Fetcher.FetchListener {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1606589016_01bb546b9e_ItemFetchListener(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		// Passes the item captured when the fetch started, not any item selected later.
		AudioPlayerActivity.onItemFetched(this.activity, this.item, result);
	}

	@Override
	public final void onError(String message, int statusCode)
	{
		// Only status codes -3 and -1 store the message; all other codes are ignored.
		if ((statusCode == -3) || (statusCode == -1))
			this.activity.failedUrl = message;
	}
}
