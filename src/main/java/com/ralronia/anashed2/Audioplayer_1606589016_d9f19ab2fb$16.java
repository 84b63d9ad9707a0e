package com.ralronia.anashed2;

final class Audioplayer_1606589016_d9f19ab2fb$16 implements ItemDataFetcher.ItemDataListener {

	final Audioplayer_1606589016_d9f19ab2fb this$0;
    final AudioItem val$a;

    Audioplayer_1606589016_d9f19ab2fb$16(Audioplayer_1606589016_d9f19ab2fb audioplayer_1606589016_d9f19ab2fb, AudioItem audioitem)
    {
    	this$0 = audioplayer_1606589016_d9f19ab2fb;val$a = audioitem;
    }

    @Override
    public final void onItemData(ItemData itemdata)
    {
        // Hands the captured item and its data to the outer activity.
        Audioplayer_1606589016_d9f19ab2fb.access$3300(this$0, val$a, itemdata);
    }

    @Override
	public final void onError(String errorMessage, int errorCode)
    {
		// Only codes -3 and -1 are kept in lastError. Any other error is ignored.
		if (errorCode == -3|| errorCode == -1) {
			
			this$0.lastError = errorMessage;
		}
    }

}
