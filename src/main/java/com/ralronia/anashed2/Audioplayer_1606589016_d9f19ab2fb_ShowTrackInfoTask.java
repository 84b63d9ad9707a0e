/*
 * Runnable fallback that opens the track info dialog for one captured AudioItem with only its
 * title and path filled in. It removes the getting-track-info dialog, clears the old info, sets
 * the fields, runs updateTrackInfo and shows the dialog.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589016_d9f19ab2fb_ShowTrackInfoTask
    implements Runnable
{

	final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1606589016_d9f19ab2fb_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem audioitem)
    {
    	this.activity = activity;item = audioitem;
    }

    @Override
    public final void run()
    {
        // Sets the same fields as the track info callback, with every tag blank. Here
        // refreshTrackInfoView runs before the fields are set rather than after.
        activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        AudioPlayerActivity.clearTrackInfo(activity);
        AudioPlayerActivity.refreshTrackInfoView(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioPlayerActivity.updateTrackInfo(activity);
        // showingTrackInfo is set after updateTrackInfo and before showDialog, as in the
        // receivers.
        activity.showingTrackInfo = true;
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
