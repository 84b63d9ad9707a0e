package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the title and path. The other fields are cleared so nothing from an
 * earlier track remains.
 */
final class Audioplayer_1606589013_630db9bb4d_ShowTrackInfoTask implements Runnable {

	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1606589013_630db9bb4d_ShowTrackInfoTask(AudioPlayerActivity this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		AudioPlayerActivity.clearTrackInfo(this$0);
		AudioPlayerActivity.refreshTrackInfoView(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		AudioPlayerActivity.updateTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
