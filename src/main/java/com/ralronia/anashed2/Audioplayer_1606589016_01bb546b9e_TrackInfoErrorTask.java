/*
 * Runnable for a failed track info request: it removes the getting-track-info dialog and shows a
 * long toast built from the unable_to_get_track_info string resource.
 */
package com.ralronia.anashed2;

import android.widget.Toast;

/* Runnable */
final class Audioplayer_1606589016_01bb546b9e_TrackInfoErrorTask implements Runnable {
	final AudioPlayerActivity activity;

	Audioplayer_1606589016_01bb546b9e_TrackInfoErrorTask(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only the dialog is removed here; the stored info fields are left unchanged.
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
