/*
 * Takes looked-up TrackInfo for an AudioItem and copies its artist, album and year into the
 * activity's track-info fields, with the title and path taken from the item, then shows the
 * track-info dialog.
 */
package com.ralronia.anashed2;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoCallback
{
	final AudioPlayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity_TrackInfoCallback(AudioPlayerActivity podder, AudioItem audioItem)
	{
		outer = podder;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// clearTrackInfo runs before the fields change and refreshTrackInfoView just before the
		// dialog opens.
		outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioPlayerActivity.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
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
		// The comment field is never taken from trackInfo.
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioPlayerActivity.updateTrackInfo(outer);
		
		outer.showingTrackInfo = true;
		AudioPlayerActivity.refreshTrackInfoView(outer);
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
