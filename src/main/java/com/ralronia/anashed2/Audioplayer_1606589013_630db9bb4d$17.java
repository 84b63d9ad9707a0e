package com.ralronia.anashed2;

/**
 * Fills the track-info fields for the chosen item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1606589013_630db9bb4d$17 implements TrackInfoListener {

	final Audioplayer_1606589013_630db9bb4d this$0;
	final AudioItem val$item;
	Audioplayer_1606589013_630db9bb4d$17(Audioplayer_1606589013_630db9bb4d this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1606589013_630db9bb4d.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// Without track info, artist, album and genre are set to empty strings so values from an
		// earlier track are not shown.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audioplayer_1606589013_630db9bb4d.access$5100(this$0);
		// The flag is set before dialog 2 is requested.
		this$0.trackInfoShown = true;
		Audioplayer_1606589013_630db9bb4d.access$5500(this$0);
		this$0.showDialog(2);
	}
}
