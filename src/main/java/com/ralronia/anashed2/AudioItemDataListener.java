package com.ralronia.anashed2;

/**
 * Stores the stream error message on the player only for the two error codes checked in onError.
 */
final class AudioItemDataListener implements StreamResolver.ItemDataListener {

    final AudioItem item;

    AudioItemDataListener(Audioplayer_1606589015_b304a78f1e player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audioplayer_1606589015_b304a78f1e player;

    @Override
    public final void onItemData(ItemData data) {
        Audioplayer_1606589015_b304a78f1e.access$3300(player, item, data);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Any other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            player.streamErrorMessage = errorMessage;
        }
    }}
