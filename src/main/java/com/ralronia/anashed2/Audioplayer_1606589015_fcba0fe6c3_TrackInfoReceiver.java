/*
 * Receives the TrackInfoCallback result for one AudioItem captured at construction and shows it in
 * the activity's track info dialog. The waiting dialog is removed first, then old info is cleared
 * and the info fields are filled from the item and the result. updateTrackInfo and
 * refreshTrackInfoView run after that, and showDialog comes last.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589015_fcba0fe6c3_TrackInfoReceiver
implements TrackInfoCallback
{
    final AudioPlayerActivity outer;
    final AudioItem item;

    Audioplayer_1606589015_fcba0fe6c3_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfoParam)
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        AudioPlayerActivity.clearTrackInfo(outer);
        // The title is set from the item before the null check, so it is filled even when no track
        // info came back.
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
        AudioPlayerActivity.updateTrackInfo(outer);
        outer.showingTrackInfo = true;
        AudioPlayerActivity.refreshTrackInfoView(outer);
        // All info fields and showingTrackInfo are set before showDialog, which is the final step.
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
