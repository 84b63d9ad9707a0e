package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606589014_4782ade883_TrackInfoErrorTask implements Runnable {
    final AudioPlayerActivity activity;

    Audioplayer_1606589014_4782ade883_TrackInfoErrorTask(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
