package com.ralronia.anashed2;

		/**
		 * Hands the fetched track info of an item to the player activity
		 */
		final class TrackLoadListener implements Fetcher.FetchListener {

			final Audioplayer_1606589014_4716965781 activity;
			final AudioItem item;

			TrackLoadListener(Audioplayer_1606589014_4716965781 activity, AudioItem item) {
				super();
				this.activity = activity;
				this.item = item;
			}
	
			@Override
			public final void onPlaylistLoaded(LoadResult result) {
				activity.handleTrackInfo(item, result);
			}
	
			@Override
			public final void onPlaylistError(String message, int status) {
				// The message is kept for the activity only for statuses -3 and -1. Other error
				// statuses are dropped.
				if (status == -3 || status == -1) {
					activity.fetchErrorMessage = message;
				}
			}
		}	// TrackLoadListener
