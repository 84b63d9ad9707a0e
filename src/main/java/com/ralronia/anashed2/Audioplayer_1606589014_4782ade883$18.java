package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, genre and comment are set to
 * empty strings.
 */
final class Audioplayer_1606589014_4782ade883$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1606589014_4782ade883 this$0;

    Audioplayer_1606589014_4782ade883$18(Audioplayer_1606589014_4782ade883 audioplayer_1606589014_4782ade883, AudioItem audioitem) {
        this$0 = audioplayer_1606589014_4782ade883;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // This runs the same steps as the track info callback, but access$5500 is called before
        // the fields are filled.
        Audioplayer_1606589014_4782ade883.access$5300(this$0);
        Audioplayer_1606589014_4782ade883.access$5500(this$0);
        Audioplayer_1606589014_4782ade883 audioplayer_1606589014_4782ade883 = this$0;
        audioplayer_1606589014_4782ade883.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1606589014_4782ade883.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
