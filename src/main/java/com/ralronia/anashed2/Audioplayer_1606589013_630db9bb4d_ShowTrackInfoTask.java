/*
 * Replaces the DIALOG_GETTING_TRACK_INFO dialog with DIALOG_TRACK_INFO, filling the activity's
 * info fields from the captured item alone. The steps run in a fixed order: clear, refresh the
 * view, assign the fields, call updateTrackInfo(), then set showingTrackInfo and show the dialog.
 */
package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the title and path. The other fields are cleared so nothing from an
 * earlier track remains.
 */
final class Audioplayer_1606589013_630db9bb4d_ShowTrackInfoTask implements Runnable {

	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1606589013_630db9bb4d_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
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
		// Runs after every field is assigned, so it sees this item's values.
		AudioPlayerActivity.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
