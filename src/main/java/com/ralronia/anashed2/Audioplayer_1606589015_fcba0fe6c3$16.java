package com.ralronia.anashed2;

final class Audioplayer_1606589015_fcba0fe6c3$16
implements ItemDataFetcher.ItemDataListener
{
    final Audioplayer_1606589015_fcba0fe6c3 outer;
    final AudioItem item;

    Audioplayer_1606589015_fcba0fe6c3$16(Audioplayer_1606589015_fcba0fe6c3 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onItemData(ItemData itemdata)
    {
        // Forwards the fetched data together with the item this listener was created for.
        Audioplayer_1606589015_fcba0fe6c3.access$3300(outer, item, itemdata);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Only codes -3 and -1 record the message as the last error. All other codes are ignored.
        if (code == -3 || code == -1)
        {
            outer.lastErrorMessage = message;
            return;
        } else
        {
            return;
        }
    }
}
