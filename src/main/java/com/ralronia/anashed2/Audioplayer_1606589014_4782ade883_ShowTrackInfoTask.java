package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, year and comment are set to
 * empty strings.
 */
final class Audioplayer_1606589014_4782ade883_ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final AudioPlayerActivity this$0;

    Audioplayer_1606589014_4782ade883_ShowTrackInfoTask(AudioPlayerActivity audioplayer_1606589014_4782ade883, AudioItem audioitem) {
        this$0 = audioplayer_1606589014_4782ade883;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // This runs the same steps as the track info callback, but refreshTrackInfoView is called before
        // the fields are filled.
        AudioPlayerActivity.clearTrackInfo(this$0);
        AudioPlayerActivity.refreshTrackInfoView(this$0);
        AudioPlayerActivity audioplayer_1606589014_4782ade883 = this$0;
        audioplayer_1606589014_4782ade883.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        AudioPlayerActivity.updateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
