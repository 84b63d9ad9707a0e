package com.ralronia.anashed2;

final class Audioplayer_1606589014_83304fd7ca$18  implements Runnable {
	 final Audioplayer_1606589014_83304fd7ca outer;
	 final AudioItem item;
	 Audioplayer_1606589014_83304fd7ca$18(final Audioplayer_1606589014_83304fd7ca ContentPolicy,final AudioItem val$item)
	 {
		 outer = ContentPolicy;
		 item = val$item;
	 }

	 @Override
	 public final void run()
     {
         // Fills the same fields as a null TrackInfo would, using only the item's title and path.
         outer.removeDialog(3);
         Audioplayer_1606589014_83304fd7ca.access$5300(outer);
         // Unlike the TrackInfoCallback version, access$5500 runs here before the fields are
         // assigned.
         Audioplayer_1606589014_83304fd7ca.access$5500(outer);
         outer.trackTitle = item.title;
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackYear = "";
         outer.trackComment = "";
         outer.trackPath = item.path;
         Audioplayer_1606589014_83304fd7ca.access$5100(outer);
         outer.trackInfoLoaded = true;
         outer.showDialog(2);
     }

	 
}
