/*
 * Fills the activity's track info fields for one AudioItem captured at construction when a
 * TrackInfoCallback result arrives, then opens the track info dialog. The steps run in a fixed
 * order: the getting-track-info dialog is removed, old info is cleared, title and path come from
 * the item while artist, album and year come from the result, then updateTrackInfo and
 * refreshTrackInfoView run on the filled fields and showDialog comes last. Because the item is
 * fixed, a late result still describes the item the request was made for.
 */
package com.ralronia.anashed2;

final class Audioplayer_1606589014_83304fd7ca_TrackInfoReceiver implements TrackInfoCallback {
	 final AudioPlayerActivity outer;
	 final AudioItem item;
	
	 Audioplayer_1606589014_83304fd7ca_TrackInfoReceiver(final AudioPlayerActivity activity, final AudioItem audioitem )
	 {
		 outer = activity;
		 item = audioitem;
			                                        
	 }



                    @Override
                    public final void onTrackInfo(TrackInfo trackinfo)
                    {
                        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown
                        // only at the end.
                        outer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
                        AudioPlayerActivity.clearTrackInfo(outer);
                        outer.infoTitle = item.title;
                        // Title and path always come from the captured item. Artist, album and
                        // year come from trackinfo only when it is non-null, and are blanked
                        // otherwise.
                        if(trackinfo != null)
                        {
                            outer.infoArtist = trackinfo.artist;
                            outer.infoAlbum = trackinfo.album;
                            outer.infoYear = trackinfo.year;
                        } else
                        {
                            outer.infoArtist = "";
                            outer.infoAlbum = "";
                            outer.infoYear = "";
                        }
                        // The comment field is never taken from trackinfo, even when trackinfo is
                        // non-null.
                        outer.infoComment = "";
                        outer.infoPath = item.path;
                        AudioPlayerActivity.updateTrackInfo(outer);
                        // Set after all track fields are filled and before showDialog.
                        outer.showingTrackInfo = true;
                        AudioPlayerActivity.refreshTrackInfoView(outer);
                        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
                    }


	 
}
