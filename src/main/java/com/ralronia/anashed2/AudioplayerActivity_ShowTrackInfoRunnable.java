package com.ralronia.anashed2;

/**
 * Same as the track-info callback, but with no metadata: artist, album, year and comment are
 * always empty.
 */
final class AudioplayerActivity_ShowTrackInfoRunnable implements Runnable
{
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity_ShowTrackInfoRunnable(AudioplayerActivity podder, AudioItem audioItem)
	{
		outer = podder;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.stopProgressUpdate();
		outer.startProgressUpdate();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.setSeekbarProgress();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
