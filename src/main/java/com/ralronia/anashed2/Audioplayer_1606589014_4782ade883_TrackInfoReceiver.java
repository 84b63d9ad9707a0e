package com.ralronia.anashed2;

/**
 * Fills the player's info fields for the item and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1606589014_4782ade883_TrackInfoReceiver implements TrackInfoCallback {
    final AudioItem item;
    final AudioPlayerActivity this$0;

    Audioplayer_1606589014_4782ade883_TrackInfoReceiver(AudioPlayerActivity audioplayer_1606589014_4782ade883, AudioItem audioitem) {
        this$0 = audioplayer_1606589014_4782ade883;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        AudioPlayerActivity.clearTrackInfo(this$0);
        AudioPlayerActivity audioplayer_1606589014_4782ade883 = this$0;
        audioplayer_1606589014_4782ade883.infoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year empty. The title
        // and path always come from the item, and the comment is always cleared.
        if(trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        AudioPlayerActivity.updateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        AudioPlayerActivity.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
    }
}
