package com.ralronia.anashed2;

/**
 * Fills the track-info fields for the chosen item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1606589013_630db9bb4d_TrackInfoReceiver implements TrackInfoCallback {

	final AudioPlayerActivity this$0;
	final AudioItem val$item;
	Audioplayer_1606589013_630db9bb4d_TrackInfoReceiver(AudioPlayerActivity this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		AudioPlayerActivity.clearTrackInfo(this$0);
		this$0.infoTitle = val$item.title;
		// Without track info, artist, album and year are set to empty strings so values from an
		// earlier track are not shown.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		AudioPlayerActivity.updateTrackInfo(this$0);
		// The flag is set before dialog 2 is requested.
		this$0.showingTrackInfo = true;
		AudioPlayerActivity.refreshTrackInfoView(this$0);
		this$0.showDialog(2);
	}
}
