package com.ralronia.anashed2;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure. A duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1606589013_630db9bb4d_TrackInfoErrorTask implements Runnable {

	final AudioPlayerActivity activity;
	Audioplayer_1606589013_630db9bb4d_TrackInfoErrorTask(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
