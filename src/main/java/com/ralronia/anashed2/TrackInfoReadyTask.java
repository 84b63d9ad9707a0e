package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the item's title and path. Artists, album, year and comments are
 * blank.
 */
final class TrackInfoReadyTask implements Runnable {

	final AudioPlayerActivity activity;
	final AudioItem item;

	TrackInfoReadyTask(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioPlayerActivity.clearTrackInfo(activity);
		AudioPlayerActivity.refreshTrackInfoView(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		AudioPlayerActivity.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}	// TrackInfoReadyTask
