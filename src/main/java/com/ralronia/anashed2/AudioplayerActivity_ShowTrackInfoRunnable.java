/*
 * Fills the activity's track-info fields from an AudioItem alone, with artist, album, year and
 * comment empty, then swaps the progress dialog for the track-info dialog.
 */
package com.ralronia.anashed2;

final class AudioplayerActivity_ShowTrackInfoRunnable implements Runnable
{
	final AudioPlayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity_ShowTrackInfoRunnable(AudioPlayerActivity podder, AudioItem audioItem)
	{
		outer = podder;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioPlayerActivity.clearTrackInfo(outer);
		// The view is refreshed before the fields are set; TrackInfoCallback refreshes it after
		// them.
		AudioPlayerActivity.refreshTrackInfoView(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioPlayerActivity.updateTrackInfo(outer);
		
		outer.showingTrackInfo = true;
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
