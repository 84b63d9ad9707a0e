package com.ralronia.anashed2;

/**
 * Puts fetched track info into the activity's fields, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoDialogListener implements TrackInfoListener {

	final Audioplayer_1606589014_4716965781 activity;
	final AudioItem item;

	TrackInfoDialogListener(Audioplayer_1606589014_4716965781 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfoProgressDialog();
		activity.trackTitle = item.title;
		// Null info sets empty strings, so the previous track's values never carry over.
		if (info != null) {
			activity.trackArtists = info.artists;
			activity.trackAlbum = info.album;
			activity.trackComposers = info.composers;
		} else {
			activity.trackArtists = "";
			activity.trackAlbum = "";
			activity.trackComposers = "";
		}
		activity.trackComments = "";
		activity.trackFile = item.file;
		activity.resetTrackInfoItems();
		// The fields and flag are set before showDialog so the dialog shows the new track.
		activity.trackInfoFetched = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}	// TrackInfoDialogListener
