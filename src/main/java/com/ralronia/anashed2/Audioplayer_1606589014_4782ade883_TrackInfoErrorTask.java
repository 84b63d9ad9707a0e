/*
 * Removes the DIALOG_GETTING_TRACK_INFO dialog and shows a long toast with the
 * unable_to_get_track_info string. The activity's info fields and showingTrackInfo are not
 * changed.
 */
package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606589014_4782ade883_TrackInfoErrorTask implements Runnable {
    final AudioPlayerActivity activity;

    Audioplayer_1606589014_4782ade883_TrackInfoErrorTask(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
