package com.ralronia.anashed2;

/* TrackInfoCallback */
final class Audioplayer_1606589016_01bb546b9e_TrackInfoReceiver implements TrackInfoCallback {
	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1606589016_01bb546b9e_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Track info has arrived, so clearTrackInfo runs before the fields are filled.
		this.this$0.removeDialog(3);
		AudioPlayerActivity.clearTrackInfo(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		}
		else
		{
			// Empty strings replace the previous item's values when no info is available.
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$item.path;
		AudioPlayerActivity.updateTrackInfo(this.this$0);
		// Set after updateTrackInfo and before the dialog is shown.
		this.this$0.showingTrackInfo = true;
		AudioPlayerActivity.refreshTrackInfoView(this.this$0);
		this.this$0.showDialog(2);
	}
}
