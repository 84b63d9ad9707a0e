package com.ralronia.anashed2;

/**
 * Forwards item data to the activity together with the item this listener was created for.
 */
final class AudioplayerActivity_ItemDataListener implements ItemDataLoader.ItemDataListener
{
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity_ItemDataListener(AudioplayerActivity podder, AudioItem audioItem)
	{
		outer = podder;
		item = audioItem;
	}
	
	@Override
	public final void onItemData(ItemData data)
	{
		outer.handleItemData(item, data);
	}
	
	@Override
	public final void onError(String filePathOrURL, int track)
	{
		// Only these two track codes record the path. Other codes are ignored.
		if (track == -3 || track == -1)
		{
			outer.lastErrorPath = filePathOrURL;
		}
	}
}
