/*
 * Relays a Fetcher result for one captured AudioItem to AudioPlayerActivity.onItemFetched, and on
 * some error codes stores the error message in the activity's failedUrl field.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589016_d9f19ab2fb_ItemFetchListener implements Fetcher.FetchListener {

	final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1606589016_d9f19ab2fb_ItemFetchListener(AudioPlayerActivity activity, AudioItem audioitem)
    {
    	this.activity = activity;item = audioitem;
    }

    @Override
    public final void onResult(LoadResult itemdata)
    {
        // Hands the captured item and its data to the outer activity.
        AudioPlayerActivity.onItemFetched(activity, item, itemdata);
    }

    @Override
	public final void onError(String errorMessage, int errorCode)
    {
		// Only codes ERROR_HTTP and ERROR_IO are kept in failedUrl. Any other error is ignored.
		if (errorCode == Fetcher.ERROR_HTTP|| errorCode == Fetcher.ERROR_IO) {
			
			// The message replaces any earlier value in failedUrl.
			activity.failedUrl = errorMessage;
		}
    }

}
