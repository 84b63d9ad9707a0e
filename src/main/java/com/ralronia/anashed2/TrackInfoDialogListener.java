/*
 * Callback that closes the progress dialog, fills the player activity's track-info fields from a
 * TrackInfo result and the item, then opens the track info dialog.
 */
package com.ralronia.anashed2;

final class TrackInfoDialogListener implements TrackInfoCallback {

	final AudioPlayerActivity activity;
	final AudioItem item;

	TrackInfoDialogListener(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioPlayerActivity.clearTrackInfo(activity);
		activity.infoTitle = item.title;
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		AudioPlayerActivity.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		AudioPlayerActivity.refreshTrackInfoView(activity);
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}	// TrackInfoDialogListener
