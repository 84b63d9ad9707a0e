/*
 * Closes the activity's getting-track-info dialog and shows a long toast saying the track info
 * could not be read, for when fetching it fails.
 */
package com.ralronia.anashed2;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    TrackInfoFailureRunnable(AudioPlayerActivity activity) {
        owner = activity;
    }

    private final AudioPlayerActivity owner;
}
