package com.ralronia.anashed2;

/**
 * Works like TrackInfoCallback with no track info, except access$5500 runs before the fields are
 * filled.
 */
final class TrackInfoUpdater implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1606589012_42480ade26.access$5300(owner);
        Audioplayer_1606589012_42480ade26.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1606589012_42480ade26.access$5100(owner);
        // Every field is assigned before the flag and showDialog(2).
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }

    TrackInfoUpdater(Audioplayer_1606589012_42480ade26 audioplayer_1606589012_42480ade26, AudioItem audioitem) {
        owner = audioplayer_1606589012_42480ade26;
        item = audioitem;
    }

    private final Audioplayer_1606589012_42480ade26 owner;
    private final AudioItem item;
}
