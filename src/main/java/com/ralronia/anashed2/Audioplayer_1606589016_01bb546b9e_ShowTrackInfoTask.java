package com.ralronia.anashed2;

/* Runnable */
final class Audioplayer_1606589016_01bb546b9e_ShowTrackInfoTask implements Runnable {
	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1606589016_01bb546b9e_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// The fallback path clears the same fields as a null TrackInfo would and still shows the
		// dialog.
		this.this$0.removeDialog(3);
		AudioPlayerActivity.clearTrackInfo(this.this$0);
		AudioPlayerActivity.refreshTrackInfoView(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		// Fields are filled before updateTrackInfo reads them.
		this.this$0.infoPath = this.val$item.path;
		AudioPlayerActivity.updateTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
