/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog and shows a long toast with
 * unable_to_get_track_info. The activity's info fields and showingTrackInfo are left untouched.
 */
package com.ralronia.anashed2;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class Audioplayer_1606589013_630db9bb4d_TrackInfoErrorTask implements Runnable {

	final AudioPlayerActivity activity;
	Audioplayer_1606589013_630db9bb4d_TrackInfoErrorTask(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
