package com.ralronia.anashed2;

final class Audioplayer_1606589014_83304fd7ca$16 implements TrackFetcher.FetchListener {
	 final Audioplayer_1606589014_83304fd7ca outer;
	 final AudioItem item;
	 
	 Audioplayer_1606589014_83304fd7ca$16(final Audioplayer_1606589014_83304fd7ca ContentPolicy, final AudioItem val$item)
	 {
		   outer = ContentPolicy;
		   item = val$item;

	 }
	
                    @Override
                    public final void onLoaded(LoadResult result)
                    {
                        // Hands the load result back to the captured outer instance together with
                        // the item it was requested for.
                        Audioplayer_1606589014_83304fd7ca.access$3300(outer, item, result);
                    }

                    @Override
                    public final void onStatus(String s, int i)
                    {
                        // Only status codes -3 and -1 update statusMessage; every other code is
                        // ignored.
                        if(i == -3 || i == -1)
                            outer.statusMessage = s;
                    }

	 
}
