package com.ralronia.anashed2;

/* Runnable */
final class Audioplayer_1606589016_01bb546b9e$18 implements Runnable {
	final Audioplayer_1606589016_01bb546b9e this$0;
	final AudioItem val$item;

	Audioplayer_1606589016_01bb546b9e$18(Audioplayer_1606589016_01bb546b9e activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// The fallback path clears the same fields as a null TrackInfo would and still shows the
		// dialog.
		this.this$0.removeDialog(3);
		this.this$0.unregisterTrackInfoReceiver();
		this.this$0.cancelDialog();
		this.this$0.itemTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoExtra = "";
		// Fields are filled before updateStreamInfo reads them.
		this.this$0.itemUrl = this.val$item.url;
		this.this$0.updateStreamInfo();
		this.this$0.infoLoaded = true;
		this.this$0.showDialog(2);
	}
}
