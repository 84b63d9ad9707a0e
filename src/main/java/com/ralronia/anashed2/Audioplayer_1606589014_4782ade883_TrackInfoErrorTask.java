package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606589014_4782ade883_TrackInfoErrorTask implements Runnable {
    final AudioPlayerActivity this$0;

    Audioplayer_1606589014_4782ade883_TrackInfoErrorTask(AudioPlayerActivity audioplayer_1606589014_4782ade883) {
        this$0 = audioplayer_1606589014_4782ade883;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
