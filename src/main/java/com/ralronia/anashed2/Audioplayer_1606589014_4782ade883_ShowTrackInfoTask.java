/*
 * Swaps DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO using only the captured AudioItem. It
 * removes the waiting dialog and resets and refreshes the view through the activity's static
 * helpers. It then assigns every info field, applies them with updateTrackInfo(), and sets
 * showingTrackInfo before calling showDialog().
 */
package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, year and comment are set to
 * empty strings.
 */
final class Audioplayer_1606589014_4782ade883_ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final AudioPlayerActivity activity;

    Audioplayer_1606589014_4782ade883_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        // This runs the same steps as the track info callback, but refreshTrackInfoView is called before
        // the fields are filled.
        AudioPlayerActivity.clearTrackInfo(activity);
        AudioPlayerActivity.refreshTrackInfoView(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        // Called once all six fields hold this item's values.
        AudioPlayerActivity.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
