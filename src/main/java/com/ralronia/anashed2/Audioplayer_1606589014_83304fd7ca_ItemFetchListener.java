/*
 * Keeps the activity and the AudioItem it was created for. Results go to the static
 * AudioPlayerActivity.onItemFetched() with both, so the activity receives each result together
 * with its item. For ERROR_HTTP or ERROR_IO the URL string is kept in failedUrl, and any other
 * code leaves the activity unchanged.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589014_83304fd7ca_ItemFetchListener implements Fetcher.FetchListener {
	 final AudioPlayerActivity outer;
	 final AudioItem item;
	 
	 Audioplayer_1606589014_83304fd7ca_ItemFetchListener(final AudioPlayerActivity activity, final AudioItem audioitem)
	 {
		   outer = activity;
		   item = audioitem;

	 }
	
                    @Override
                    public final void onResult(LoadResult result)
                    {
                        // Hands the load result back to the captured outer instance together with
                        // the item it was requested for.
                        AudioPlayerActivity.onItemFetched(outer, item, result);
                    }

                    @Override
                    public final void onError(String url, int code)
                    {
                        // Only status codes ERROR_HTTP and ERROR_IO update failedUrl; every other code is
                        // ignored.
                        if(code == Fetcher.ERROR_HTTP || code == Fetcher.ERROR_IO)
                            outer.failedUrl = url;
                    }

	 
}
