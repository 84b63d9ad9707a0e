/*
 * Runnable fallback that opens the track info dialog for one captured AudioItem without any tag
 * data, so only its title and path are shown. It follows the same remove, clear, fill, update and
 * show sequence as the track info receivers, writing the activity's fields directly.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589015_fcba0fe6c3_ShowTrackInfoTask
implements Runnable
{
    final AudioPlayerActivity outer;
    final AudioItem item;

    Audioplayer_1606589015_fcba0fe6c3_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as the TrackInfoCallback path, with only title and path filled and
        // every other field blank.
        outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
        AudioPlayerActivity.clearTrackInfo(outer);
        // Unlike the callback path, refreshTrackInfoView runs before the fields are assigned.
        AudioPlayerActivity.refreshTrackInfoView(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        // updateTrackInfo runs only after all six info fields have been assigned.
        AudioPlayerActivity.updateTrackInfo(outer);
        // As in the receivers, showingTrackInfo is set before showDialog.
        outer.showingTrackInfo = true;
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
