/*
 * Handles the TrackInfoCallback result for one AudioItem. It removes DIALOG_GETTING_TRACK_INFO and
 * clears the activity's info. It writes title and path from the item and artist, album and year
 * from the TrackInfo, then applies them with updateTrackInfo(). Last, it sets showingTrackInfo,
 * refreshes the view and shows DIALOG_TRACK_INFO.
 */
package com.ralronia.anashed2;

/**
 * Fills the player's info fields for the item and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1606589014_4782ade883_TrackInfoReceiver implements TrackInfoCallback {
    final AudioItem item;
    final AudioPlayerActivity activity;

    Audioplayer_1606589014_4782ade883_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        AudioPlayerActivity.clearTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year empty. The title
        // and path always come from the item, and the comment is always cleared.
        if(trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        // Must follow all the assignments above so that the applied values belong to this item.
        AudioPlayerActivity.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // The view is refreshed after the flag is set, which is later than in ShowTrackInfoTask.
        AudioPlayerActivity.refreshTrackInfoView(activity);
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
