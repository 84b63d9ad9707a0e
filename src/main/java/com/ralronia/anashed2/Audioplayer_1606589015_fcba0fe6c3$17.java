package com.ralronia.anashed2;

final class Audioplayer_1606589015_fcba0fe6c3$17
implements TrackInfoCallback
{
    final Audioplayer_1606589015_fcba0fe6c3 outer;
    final AudioItem item;

    Audioplayer_1606589015_fcba0fe6c3$17(Audioplayer_1606589015_fcba0fe6c3 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfoParam)
    {
        outer.removeDialog(3);
        Audioplayer_1606589015_fcba0fe6c3.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank instead of null.
        if (trackInfoParam != null)
        {
            outer.infoArtist = trackInfoParam.artist;
            outer.infoAlbum = trackInfoParam.album;
            outer.infoYear = trackInfoParam.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Comment is always blank here, whatever trackInfoParam holds.
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1606589015_fcba0fe6c3.access$5100(outer);
        outer.showTrackInfo = true;
        Audioplayer_1606589015_fcba0fe6c3.access$5500(outer);
        // All info fields and showTrackInfo are set before showDialog(2), which is the final step.
        outer.showDialog(2);
    }
}
