package com.ralronia.anashed2;

		/**
		 * Hands the fetched track info of an item to the player activity
		 */
		final class TrackLoadListener implements Fetcher.FetchListener {

			final AudioPlayerActivity activity;
			final AudioItem item;

			TrackLoadListener(AudioPlayerActivity activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}
	
			@Override
			public final void onResult(LoadResult result) {
				AudioPlayerActivity.onItemFetched(activity, item, result);
			}
	
			@Override
			public final void onError(String message, int status) {
				// The message is kept for the activity only for statuses ERROR_HTTP and ERROR_IO. Other error
				// statuses are dropped.
				if (status == Fetcher.ERROR_HTTP || status == Fetcher.ERROR_IO) {
					activity.failedUrl = message;
				}
			}
		}	// TrackLoadListener
