package com.ralronia.anashed2;

/**
 * Receives fetch results and messages for one item on behalf of the player.
 */
final class Audioplayer_1606589014_4782ade883$16 implements Fetcher.FetchListener {
    final AudioItem item;
    final Audioplayer_1606589014_4782ade883 this$0;

    Audioplayer_1606589014_4782ade883$16(Audioplayer_1606589014_4782ade883 audioplayer_1606589014_4782ade883, AudioItem audioitem) {
        this$0 = audioplayer_1606589014_4782ade883;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        Audioplayer_1606589014_4782ade883.access$3300(this$0, item, loadresult);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store their message in fetchErrorMessage. Other codes are ignored.
        if(code == -3 || code == -1) {
            this$0.fetchErrorMessage = message;
        }
    }
}
