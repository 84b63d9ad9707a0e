package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606589014_83304fd7ca_TrackInfoErrorTask implements Runnable {
	 final AudioPlayerActivity outer;
	 Audioplayer_1606589014_83304fd7ca_TrackInfoErrorTask(final AudioPlayerActivity activity) {outer=activity;}
 
	 @Override
	 public final void run()
     {
		 outer.removeDialog(3);
		 // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		 Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
     }

	 
}
