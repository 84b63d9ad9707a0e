package com.ralronia.anashed2;

/**
 * Fills the info fields from trackInfo and shows dialog 2. A null trackInfo leaves artist, album
 * and year empty.
 */
final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback
{
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity_TrackInfoCallback(AudioplayerActivity podder, AudioItem audioItem)
	{
		outer = podder;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Progress updates are stopped while the fields change and restarted just before the
		// dialog opens.
		outer.removeDialog(3);
		outer.stopProgressUpdate();
		outer.infoTitle = item.title;
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.setSeekbarProgress();
		
		outer.showingTrackInfo = true;
		outer.startProgressUpdate();
		outer.showDialog(2);
	}
}
