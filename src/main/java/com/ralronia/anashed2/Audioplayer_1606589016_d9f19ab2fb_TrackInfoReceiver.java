package com.ralronia.anashed2;

final class Audioplayer_1606589016_d9f19ab2fb_TrackInfoReceiver
    implements TrackInfoCallback
{

	final AudioPlayerActivity this$0;
    final AudioItem val$a;

    Audioplayer_1606589016_d9f19ab2fb_TrackInfoReceiver(AudioPlayerActivity audioplayer_1606589016_d9f19ab2fb, AudioItem audioitem)
    {
    	this$0 = audioplayer_1606589016_d9f19ab2fb;val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        AudioPlayerActivity.clearTrackInfo(this$0);
        // Title and path always come from the captured item, not from trackinfo.
        this$0.infoTitle = val$a.title;
        // Without track info, artist, album and year become blank rather than null. The comment is
        // always blank.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        AudioPlayerActivity.updateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        AudioPlayerActivity.refreshTrackInfoView(this$0);
        this$0.showDialog(2);
    }
}
