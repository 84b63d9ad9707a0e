package com.ralronia.anashed2;

/**
 * Shows dialog 2 with only the title and path. The other fields are cleared so nothing from an
 * earlier track remains.
 */
final class Audioplayer_1606589013_630db9bb4d$18 implements Runnable {

	final Audioplayer_1606589013_630db9bb4d this$0;
	final AudioItem val$item;

	Audioplayer_1606589013_630db9bb4d$18(Audioplayer_1606589013_630db9bb4d this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1606589013_630db9bb4d.access$5300(this$0);
		Audioplayer_1606589013_630db9bb4d.access$5500(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audioplayer_1606589013_630db9bb4d.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
