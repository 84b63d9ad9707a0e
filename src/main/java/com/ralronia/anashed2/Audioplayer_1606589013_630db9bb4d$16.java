package com.ralronia.anashed2;

/**
 * Passes fetch results for one audio item back to the enclosing activity.
 */
final class Audioplayer_1606589013_630db9bb4d$16 implements Fetcher.FetchListener {

	final Audioplayer_1606589013_630db9bb4d this$0;
	final AudioItem val$item;
	Audioplayer_1606589013_630db9bb4d$16(Audioplayer_1606589013_630db9bb4d this$0, AudioItem audioitem) {
		super();
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onInfoReady(LoadResult loadresult) {
		Audioplayer_1606589013_630db9bb4d.access$3300(this$0, val$item, loadresult);
	}

	@Override
	public final void onStatusChanged(String s, int i) {
		// Only -3 and -1 store the message in errorMessage. Other values are ignored.
		if (i == -3 || i == -1) {
			this$0.errorMessage = s;
		}
	}
}
