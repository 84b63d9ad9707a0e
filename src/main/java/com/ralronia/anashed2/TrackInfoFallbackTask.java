/*
 * Shows the track-info dialog for an AudioItem when no TrackInfo exists. It closes the progress
 * dialog, resets and refreshes the info view, and fills only the title and path from the item,
 * leaving the other fields blank. It then marks the info as shown and opens the dialog.
 */
package com.ralronia.anashed2;

/**
 * Runnable for showing fallback details without a TrackInfo
 * for a AudioItem
 */
final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final AudioPlayerActivity player;

    TrackInfoFallbackTask(AudioPlayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);

        AudioPlayerActivity.clearTrackInfo(player);

        AudioPlayerActivity.refreshTrackInfoView(player);

        player.infoTitle = item.title;

        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = item.path;

        AudioPlayerActivity.updateTrackInfo(player);

        player.showingTrackInfo = true;

        player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
