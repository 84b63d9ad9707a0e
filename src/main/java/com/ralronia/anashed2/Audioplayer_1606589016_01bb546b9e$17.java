package com.ralronia.anashed2;

/* TrackInfoCallback */
final class Audioplayer_1606589016_01bb546b9e$17 implements TrackInfoCallback {
	final Audioplayer_1606589016_01bb546b9e this$0;
	final AudioItem val$item;

	Audioplayer_1606589016_01bb546b9e$17(Audioplayer_1606589016_01bb546b9e activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Track info has arrived, so the receiver is unregistered before the fields are filled.
		this.this$0.removeDialog(3);
		this.this$0.unregisterTrackInfoReceiver();
		this.this$0.itemTitle = this.val$item.title;
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		}
		else
		{
			// Empty strings replace the previous item's values when no info is available.
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoExtra = "";
		this.this$0.itemUrl = this.val$item.url;
		this.this$0.updateStreamInfo();
		// Set after updateStreamInfo and before the dialog is shown.
		this.this$0.infoLoaded = true;
		this.this$0.cancelDialog();
		this.this$0.showDialog(2);
	}
}
