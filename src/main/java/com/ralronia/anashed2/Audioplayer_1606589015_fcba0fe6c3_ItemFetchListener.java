/*
 * Relays a Fetcher result for one AudioItem, captured at construction, to
 * AudioPlayerActivity.onItemFetched. On an error with a matching code, it stores the error message
 * in the activity's failedUrl field.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589015_fcba0fe6c3_ItemFetchListener
implements Fetcher.FetchListener
{
    final AudioPlayerActivity outer;
    final AudioItem item;

    Audioplayer_1606589015_fcba0fe6c3_ItemFetchListener(AudioPlayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult itemdata)
    {
        // Forwards the fetched data together with the item this listener was created for.
        AudioPlayerActivity.onItemFetched(outer, item, itemdata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes ERROR_HTTP and ERROR_IO record the message as the last error. All other codes are ignored.
        if (code == Fetcher.ERROR_HTTP || code == Fetcher.ERROR_IO)
        {
            // The message argument overwrites any earlier value in failedUrl.
            outer.failedUrl = message;
            return;
        } else
        {
            return;
        }
    }
}
