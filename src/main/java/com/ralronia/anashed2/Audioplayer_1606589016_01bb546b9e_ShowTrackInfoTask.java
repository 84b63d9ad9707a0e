/*
 * Runnable fallback that opens the track info dialog for one captured AudioItem with no tag data,
 * showing only its title and path. It removes the getting-track-info dialog, clears and refreshes
 * the info view, fills the fields, runs updateTrackInfo and then shows the dialog.
 */
package com.ralronia.anashed2;

/* Runnable */
final class Audioplayer_1606589016_01bb546b9e_ShowTrackInfoTask implements Runnable {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1606589016_01bb546b9e_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// The fallback path clears the same fields as a null TrackInfo would and still shows the
		// dialog.
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioPlayerActivity.clearTrackInfo(this.activity);
		// Unlike in the receivers, refreshTrackInfoView runs here right after clearTrackInfo and
		// before the new title and path are set.
		AudioPlayerActivity.refreshTrackInfoView(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		// Fields are filled before updateTrackInfo reads them.
		this.activity.infoPath = this.item.path;
		AudioPlayerActivity.updateTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
