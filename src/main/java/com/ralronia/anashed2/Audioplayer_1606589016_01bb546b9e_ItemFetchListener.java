/*
 * Passes a Fetcher result for one captured AudioItem on to AudioPlayerActivity.onItemFetched. On
 * some errors it stores the error message in the activity's failedUrl field.
 */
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
		// Only status codes ERROR_HTTP and ERROR_IO store the message; all other codes are ignored.
		if ((statusCode == Fetcher.ERROR_HTTP) || (statusCode == Fetcher.ERROR_IO))
			this.activity.failedUrl = message;
	}
}
