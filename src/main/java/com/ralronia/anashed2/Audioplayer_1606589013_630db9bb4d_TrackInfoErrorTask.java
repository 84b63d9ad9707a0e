package com.ralronia.anashed2;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure. A duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1606589013_630db9bb4d_TrackInfoErrorTask implements Runnable {

	final AudioPlayerActivity this$0;
	Audioplayer_1606589013_630db9bb4d_TrackInfoErrorTask(AudioPlayerActivity this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
