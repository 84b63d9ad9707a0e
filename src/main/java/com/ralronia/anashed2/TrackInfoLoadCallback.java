package com.ralronia.anashed2;

/**
 * TrackInfoCallback for processing track info for a AudioItem
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1606589015_b304a78f1e player;

    TrackInfoLoadCallback(Audioplayer_1606589015_b304a78f1e player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);

        Audioplayer_1606589015_b304a78f1e.access$5300(player);

        player.detailsTitle = item.title;

        // With a null trackInfo, artist, album and genre are set to empty strings rather than
        // null.
        if(trackInfo != null) {
            player.detailsArtist = trackInfo.artist;
            player.detailsAlbum = trackInfo.album;
            player.detailsGenre = trackInfo.genre;
        } else {
            player.detailsArtist = "";
            player.detailsAlbum = "";
            player.detailsGenre = "";
        }
        // The comment field is always cleared; TrackInfo supplies no comment.
        player.detailsComment = "";
        player.detailsLocation = item.location;

        Audioplayer_1606589015_b304a78f1e.access$5100(player);

        // Set only after every details field has been written.
        player.trackDetailsRequested = true;

        Audioplayer_1606589015_b304a78f1e.access$5500(player);
        player.showDialog(2);
    }
}
