package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the item's title and file. Artists, album, composers and comments are
 * blank.
 */
final class TrackInfoReadyTask implements Runnable {

	final Audioplayer_1606589014_4716965781 activity;
	final AudioItem item;

	TrackInfoReadyTask(Audioplayer_1606589014_4716965781 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoProgressDialog();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtists = "";
		activity.trackAlbum = "";
		activity.trackComposers = "";
		activity.trackComments = "";
		activity.trackFile = item.file;
		activity.resetTrackInfoItems();
		activity.trackInfoFetched = true;
		activity.showDialog(2);
	}
}	// TrackInfoReadyTask
