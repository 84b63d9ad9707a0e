/*
 * Receives the TrackInfoCallback result for one AudioItem captured at construction and shows it in
 * the activity's track info dialog. It removes the waiting dialog, clears old info, and fills the
 * fields from the item and the result. updateTrackInfo and refreshTrackInfoView then run on those
 * fields, and showDialog comes last.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589016_d9f19ab2fb_TrackInfoReceiver
    implements TrackInfoCallback
{

	final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1606589016_d9f19ab2fb_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem audioitem)
    {
    	this.activity = activity;item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        AudioPlayerActivity.clearTrackInfo(activity);
        // Title and path always come from the captured item, not from trackinfo.
        activity.infoTitle = item.title;
        // Without track info, artist, album and year become blank rather than null. The comment is
        // always blank.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioPlayerActivity.updateTrackInfo(activity);
        // showingTrackInfo is set after updateTrackInfo and before the view refresh and
        // showDialog.
        activity.showingTrackInfo = true;
        AudioPlayerActivity.refreshTrackInfoView(activity);
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
