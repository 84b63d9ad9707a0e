/*
 * Turns a track-info result into the activity's info fields for one item and swaps the progress
 * dialog for the track-info dialog. Its calls run in the same order as in
 * Audioplayer_1606591293_48d9e92a55_TrackInfoReceiver.
 */
package com.ralronia.anashed2;

/**
 * With no track info, artist, album and year are blanked. Title and description always come from
 * the item.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        // clearTrackInfo runs before any field is assigned, so the assignments below decide the
        // final values.
        AudioPlayerActivity.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        // The item's description is shown as the path; comment is always blank.
        owner.infoPath = item.description;
        AudioPlayerActivity.updateTrackInfo(owner);
        // The flag is set only after every info field is filled, and before showDialog.
        owner.showingTrackInfo = true;
        AudioPlayerActivity.refreshTrackInfoView(owner);
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    TrackInfoLoadedCallback(AudioPlayerActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
