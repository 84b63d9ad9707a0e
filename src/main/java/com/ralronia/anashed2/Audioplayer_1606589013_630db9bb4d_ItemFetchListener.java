package com.ralronia.anashed2;

/**
 * Passes fetch results for one audio item back to the enclosing activity.
 */
final class Audioplayer_1606589013_630db9bb4d_ItemFetchListener implements Fetcher.FetchListener {

	final AudioPlayerActivity this$0;
	final AudioItem val$item;
	Audioplayer_1606589013_630db9bb4d_ItemFetchListener(AudioPlayerActivity this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		AudioPlayerActivity.onItemFetched(this$0, val$item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only -3 and -1 store the message in failedUrl. Other values are ignored.
		if (i == -3 || i == -1) {
			this$0.failedUrl = s;
		}
	}
}
