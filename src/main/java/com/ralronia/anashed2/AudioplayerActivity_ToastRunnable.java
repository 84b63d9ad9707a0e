/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ralronia.anashed2;

import android.widget.Toast;

final class AudioplayerActivity_ToastRunnable implements Runnable
{
	final AudioPlayerActivity outer;
	
	AudioplayerActivity_ToastRunnable(AudioPlayerActivity podder)
	{
		outer = podder;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		// The progress dialog is removed first, so only the toast remains visible.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
