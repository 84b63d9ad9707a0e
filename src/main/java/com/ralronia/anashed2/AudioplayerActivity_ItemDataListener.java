/*
 * Sends the result of a Fetcher request for one AudioItem back to AudioPlayerActivity by passing
 * the activity, the item and the result to the static onItemFetched handler.
 */
package com.ralronia.anashed2;

final class AudioplayerActivity_ItemDataListener implements Fetcher.FetchListener
{
	final AudioPlayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity_ItemDataListener(AudioPlayerActivity podder, AudioItem audioItem)
	{
		outer = podder;
		item = audioItem;
	}
	
	@Override
	public final void onResult(LoadResult data)
	{
		AudioPlayerActivity.onItemFetched(outer, item, data);
	}
	
	@Override
	public final void onError(String filePathOrURL, int errorCode)
	{
		// Only these two error codes record the path. Other codes are ignored.
		if (errorCode == Fetcher.ERROR_HTTP || errorCode == Fetcher.ERROR_IO)
		{
			// Only the failed path is kept on the activity; the error code itself is not stored.
			outer.failedUrl = filePathOrURL;
		}
	}
}
