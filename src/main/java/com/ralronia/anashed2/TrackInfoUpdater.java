package com.ralronia.anashed2;

/**
 * Works like TrackInfoLoadedCallback with no track info, except refreshTrackInfoView runs before
 * the fields are filled.
 */
final class TrackInfoUpdater implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        AudioPlayerActivity.clearTrackInfo(owner);
        AudioPlayerActivity.refreshTrackInfoView(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.description;
        AudioPlayerActivity.updateTrackInfo(owner);
        // Every field is assigned before the flag and showDialog.
        owner.showingTrackInfo = true;
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

    TrackInfoUpdater(AudioPlayerActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
