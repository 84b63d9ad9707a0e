/*
 * Shows DIALOG_TRACK_INFO for an item without using any TrackInfo. It removes
 * DIALOG_GETTING_TRACK_INFO, resets the activity's info, fills title and path from the item and
 * blanks the other fields. updateTrackInfo() applies the fields, and showingTrackInfo is set to
 * true before showDialog().
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589014_83304fd7ca_ShowTrackInfoTask  implements Runnable {
	 final AudioPlayerActivity outer;
	 final AudioItem item;
	 Audioplayer_1606589014_83304fd7ca_ShowTrackInfoTask(final AudioPlayerActivity activity,final AudioItem audioitem)
	 {
		 outer = activity;
		 item = audioitem;
	 }

	 @Override
	 public final void run()
     {
         // Fills the same fields as a null TrackInfo would, using only the item's title and path.
         outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
         AudioPlayerActivity.clearTrackInfo(outer);
         // Unlike the TrackInfoCallback version, refreshTrackInfoView runs here before the fields
         // are assigned.
         AudioPlayerActivity.refreshTrackInfoView(outer);
         outer.infoTitle = item.title;
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoYear = "";
         outer.infoComment = "";
         outer.infoPath = item.path;
         // Comes after every assignment, so it applies only this item's values.
         AudioPlayerActivity.updateTrackInfo(outer);
         outer.showingTrackInfo = true;
         outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
     }

	 
}
