package com.ralronia.anashed2;

import android.widget.Toast;

/* Runnable */
final class Audioplayer_1606589016_01bb546b9e_TrackInfoErrorTask implements Runnable {
	final AudioPlayerActivity this$0;

	Audioplayer_1606589016_01bb546b9e_TrackInfoErrorTask(AudioPlayerActivity activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		// Only the dialog is removed here; the stored info fields are left unchanged.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
