package com.ralronia.anashed2;

import android.widget.Toast;

/**
 * Runnable for showing an error to the user when getting a TrackInfo
 * for a AudioItem fails
 */
final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1606589015_b304a78f1e player;

    TrackInfoErrorTask(Audioplayer_1606589015_b304a78f1e player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);

        // Uses the player as the Context, so this must run on the player's UI thread.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
