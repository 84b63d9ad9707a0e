package com.ralronia.anashed2;

final class Audioplayer_1606589016_d9f19ab2fb_ShowTrackInfoTask
    implements Runnable
{

	final AudioPlayerActivity this$0;
    final AudioItem val$a;

    Audioplayer_1606589016_d9f19ab2fb_ShowTrackInfoTask(AudioPlayerActivity audioplayer_1606589016_d9f19ab2fb, AudioItem audioitem)
    {
    	this$0 = audioplayer_1606589016_d9f19ab2fb;val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // Sets the same fields as the track info callback, with every tag blank. Here
        // refreshTrackInfoView runs before the fields are set rather than after.
        this$0.removeDialog(3);
        AudioPlayerActivity.clearTrackInfo(this$0);
        AudioPlayerActivity.refreshTrackInfoView(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$a.path;
        AudioPlayerActivity.updateTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
