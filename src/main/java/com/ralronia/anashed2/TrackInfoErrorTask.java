package com.ralronia.anashed2;

import android.widget.Toast;

/**
 * Runnable for showing an error to the user when getting a TrackInfo
 * for a AudioItem fails
 *
 * Closes dialog 3 and shows a long toast. Run it on the UI thread, since the toast is shown there.
 */
final class TrackInfoErrorTask implements Runnable {

	final AudioPlayerActivity activity;

	TrackInfoErrorTask(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}	//  TrackInfoErrorTask
