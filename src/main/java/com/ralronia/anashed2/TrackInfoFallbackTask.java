package com.ralronia.anashed2;

/**
 * Runnable for showing fallback details without a TrackInfo
 * for a AudioItem
 */
final class TrackInfoFallbackTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1606589015_b304a78f1e player;

    TrackInfoFallbackTask(Audioplayer_1606589015_b304a78f1e player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);

        Audioplayer_1606589015_b304a78f1e.access$5300(player);

        Audioplayer_1606589015_b304a78f1e.access$5500(player);

        player.detailsTitle = item.title;

        // Gives the same blank values as TrackInfoLoadCallback with a null trackInfo; only the
        // title and location come from the item.
        player.detailsArtist = "";
        player.detailsAlbum = "";
        player.detailsGenre = "";
        player.detailsComment = "";
        player.detailsLocation = item.location;

        Audioplayer_1606589015_b304a78f1e.access$5100(player);

        player.trackDetailsRequested = true;

        player.showDialog(2);
    }
}
