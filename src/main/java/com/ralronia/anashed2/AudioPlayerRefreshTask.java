/*
 * Runs on one AudioItem: it closes the "getting track info" dialog, clears and redraws the
 * player's track info view, then fills the info fields from the item alone. It then pushes those
 * fields to the player, marks track info as showing and opens the track info dialog.
 */
package com.ralronia.anashed2;

/**
 * Resets the player's fields to the item's title and description only, clearing album, artist,
 * year and comment.
 */
final class AudioPlayerRefreshTask implements Runnable {
  final AudioPlayerActivity audioPlayer;
  final AudioItem item;

  AudioPlayerRefreshTask(AudioPlayerActivity audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audioPlayer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    AudioPlayerActivity.clearTrackInfo(this.audioPlayer);
    AudioPlayerActivity.refreshTrackInfoView(this.audioPlayer);
    this.audioPlayer.infoTitle = this.item.title;
    this.audioPlayer.infoAlbum = "";
    this.audioPlayer.infoArtist = "";
    this.audioPlayer.infoYear = "";
    this.audioPlayer.infoComment = "";
    this.audioPlayer.infoPath = this.item.description;
    AudioPlayerActivity.updateTrackInfo(this.audioPlayer);
    // Every info field is assigned before updateTrackInfo is called, and showingTrackInfo is set
    // before the dialog opens.
    this.audioPlayer.showingTrackInfo = true;
    this.audioPlayer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
