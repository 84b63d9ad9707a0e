package com.ralronia.anashed2;

/**
 * Resets the player's fields to the item's title and description only, clearing album, artist,
 * year and composer.
 */
final class AudioPlayerRefreshTask implements Runnable {
  final AudioPlayer audioPlayer;
  final AudioItem item;

  AudioPlayerRefreshTask(AudioPlayer audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audioPlayer.removeDialog(3);
    this.audioPlayer.clearImage();
    this.audioPlayer.refreshImage();
    this.audioPlayer.prevTitle = this.item.title;
    this.audioPlayer.prevAlbum = "";
    this.audioPlayer.prevArtist = "";
    this.audioPlayer.prevYear = "";
    this.audioPlayer.prevComposer = "";
    this.audioPlayer.prevDescription = this.item.description;
    this.audioPlayer.refreshTrackInfo();
    this.audioPlayer.invalidateImage = true;
    this.audioPlayer.showDialog(2);
  }
}
