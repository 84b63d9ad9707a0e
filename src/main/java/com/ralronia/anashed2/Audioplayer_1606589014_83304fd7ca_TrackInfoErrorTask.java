/*
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long toast with unable_to_get_track_info, changing
 * no info field.
 */
package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606589014_83304fd7ca_TrackInfoErrorTask implements Runnable {
	 final AudioPlayerActivity outer;
	 Audioplayer_1606589014_83304fd7ca_TrackInfoErrorTask(final AudioPlayerActivity activity) {outer=activity;}
 
	 @Override
	 public final void run()
     {
		 outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		 Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }

	 
}
