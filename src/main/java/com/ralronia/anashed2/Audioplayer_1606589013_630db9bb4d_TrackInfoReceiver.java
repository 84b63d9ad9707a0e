/*
 * Handles the TrackInfoCallback result for one AudioItem. It removes DIALOG_GETTING_TRACK_INFO,
 * rebuilds the activity's info fields and shows DIALOG_TRACK_INFO. Title and path come from the
 * item, artist, album and year come from the TrackInfo, and the comment is always blank.
 */
package com.ralronia.anashed2;

/**
 * Fills the track-info fields for the chosen item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1606589013_630db9bb4d_TrackInfoReceiver implements TrackInfoCallback {

	final AudioPlayerActivity activity;
	final AudioItem item;
	Audioplayer_1606589013_630db9bb4d_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioPlayerActivity.clearTrackInfo(activity);
		activity.infoTitle = item.title;
		// Without track info, artist, album and year are set to empty strings so values from an
		// earlier track are not shown.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		AudioPlayerActivity.updateTrackInfo(activity);
		// The flag is set before dialog 2 is requested.
		activity.showingTrackInfo = true;
		// Here refreshTrackInfoView() runs after the fields are filled, which is later than in the
		// ShowTrackInfoTask sequence.
		AudioPlayerActivity.refreshTrackInfoView(activity);
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
