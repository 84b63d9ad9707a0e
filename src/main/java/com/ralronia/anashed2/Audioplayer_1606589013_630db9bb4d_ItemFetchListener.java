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
		AudioPlayerActivity.onItemFetched(activity, item, loadresult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only -3 and -1 store the message in failedUrl. Other values are ignored.
		if (code == -3 || code == -1) {
			activity.failedUrl = url;
		}
	}
}
