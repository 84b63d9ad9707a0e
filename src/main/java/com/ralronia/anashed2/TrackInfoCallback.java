package com.ralronia.anashed2;

/**
 * With no track info, artist, album and genre are blanked. Title and description always come from
 * the item.
 */
final class TrackInfoCallback implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audioplayer_1606589012_42480ade26.access$5300(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1606589012_42480ade26.access$5100(owner);
        // The flag is set only after every info field is filled, and before showDialog(2).
        owner.trackInfoLoaded = true;
        Audioplayer_1606589012_42480ade26.access$5500(owner);
        owner.showDialog(2);
    }

    TrackInfoCallback(Audioplayer_1606589012_42480ade26 audioplayer_1606589012_42480ade26, AudioItem audioitem) {
        owner = audioplayer_1606589012_42480ade26;
        item = audioitem;
    }

    private final Audioplayer_1606589012_42480ade26 owner;
    private final AudioItem item;
}
