package com.ralronia.anashed2;

final class Audioplayer_1606589014_83304fd7ca$17 implements TrackInfoCallback {
	 final Audioplayer_1606589014_83304fd7ca outer;
	 final AudioItem item;
	
	 Audioplayer_1606589014_83304fd7ca$17(final Audioplayer_1606589014_83304fd7ca ContentPolicy, final AudioItem val$item )
	 {
		 outer = ContentPolicy;
		 item = val$item;
			                                        
	 }



                    @Override
                    public final void onTrackInfo(TrackInfo trackinfo)
                    {
                        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown
                        // only at the end.
                        outer.removeDialog(3);
                        Audioplayer_1606589014_83304fd7ca.access$5300(outer);
                        outer.trackTitle = item.title;
                        // Title and path always come from the captured item. Artist, album and
                        // year come from trackinfo only when it is non-null, and are blanked
                        // otherwise.
                        if(trackinfo != null)
                        {
                            outer.trackArtist = trackinfo.artist;
                            outer.trackAlbum = trackinfo.album;
                            outer.trackYear = trackinfo.year;
                        } else
                        {
                            outer.trackArtist = "";
                            outer.trackAlbum = "";
                            outer.trackYear = "";
                        }
                        outer.trackComment = "";
                        outer.trackPath = item.path;
                        Audioplayer_1606589014_83304fd7ca.access$5100(outer);
                        // Set after all track fields are filled and before showDialog(2).
                        outer.trackInfoLoaded = true;
                        Audioplayer_1606589014_83304fd7ca.access$5500(outer);
                        outer.showDialog(2);
                    }


	 
}
