package com.ralronia.anashed2;

final class Audioplayer_1606589015_fcba0fe6c3$18
implements Runnable
{
    final Audioplayer_1606589015_fcba0fe6c3 outer;
    final AudioItem item;

    Audioplayer_1606589015_fcba0fe6c3$18(Audioplayer_1606589015_fcba0fe6c3 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the TrackInfoCallback path, with only title and path filled and
        // every other field blank.
        outer.removeDialog(3);
        Audioplayer_1606589015_fcba0fe6c3.access$5300(outer);
        // Unlike the callback path, access$5500 runs before the fields are assigned.
        Audioplayer_1606589015_fcba0fe6c3.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1606589015_fcba0fe6c3.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
