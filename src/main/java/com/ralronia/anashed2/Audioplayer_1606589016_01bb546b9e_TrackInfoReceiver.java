/*
 * Receives the TrackInfoCallback result for one AudioItem captured at construction and shows it in
 * the activity's track info dialog. The info fields are filled from the item and the result,
 * updateTrackInfo and refreshTrackInfoView then run, and showDialog is the final step.
 */
package com.ralronia.anashed2;

/* TrackInfoCallback */
final class Audioplayer_1606589016_01bb546b9e_TrackInfoReceiver implements TrackInfoCallback {
	final AudioPlayerActivity activity;
	final AudioItem item;

	Audioplayer_1606589016_01bb546b9e_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Track info has arrived, so clearTrackInfo runs before the fields are filled.
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioPlayerActivity.clearTrackInfo(this.activity);
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		}
		else
		{
			// Empty strings replace the previous item's values when no info is available.
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		// The comment field is always blank, even when trackInfo is non-null.
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		AudioPlayerActivity.updateTrackInfo(this.activity);
		// Set after updateTrackInfo and before the dialog is shown.
		this.activity.showingTrackInfo = true;
		AudioPlayerActivity.refreshTrackInfoView(this.activity);
		this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
