/*
 * Shows a loaded TrackInfo for an AudioItem. It closes the progress dialog, takes the title and
 * path from the item and the artist, album and year from the TrackInfo, then updates the player's
 * info, marks it as shown, refreshes the view and opens the dialog.
 */
package com.ralronia.anashed2;

/**
 * TrackInfoCallback for processing track info for a AudioItem
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final AudioItem item;
    final AudioPlayerActivity player;

    TrackInfoLoadCallback(AudioPlayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);

        AudioPlayerActivity.clearTrackInfo(player);

        player.infoTitle = item.title;

        // A null TrackInfo leaves artist, album and year blank, which gives the same fields as
        // TrackInfoFallbackTask.
        if(trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;

        AudioPlayerActivity.updateTrackInfo(player);

        player.showingTrackInfo = true;

        AudioPlayerActivity.refreshTrackInfoView(player);
        player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
