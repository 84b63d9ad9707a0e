/*
 * Forwards one AudioItem's fetch outcome to AudioPlayerActivity. A LoadResult goes to the static
 * onItemFetched() with the captured item, and an ERROR_HTTP or ERROR_IO error leaves its string in
 * the activity's failedUrl.
 */
package com.ralronia.anashed2;

/**
 * Passes fetch results for one audio item back to the enclosing activity.
 */
final class Audioplayer_1606589013_630db9bb4d_ItemFetchListener implements Fetcher.FetchListener {

	final AudioPlayerActivity activity;
	final AudioItem item;
	Audioplayer_1606589013_630db9bb4d_ItemFetchListener(AudioPlayerActivity activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		// The activity is passed in explicitly because onItemFetched() is static.
		AudioPlayerActivity.onItemFetched(activity, item, loadresult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_IO store the message in failedUrl. Other values are ignored.
		if (code == Fetcher.ERROR_HTTP || code == Fetcher.ERROR_IO) {
			activity.failedUrl = url;
		}
	}
}
