/*
 * Receives track info for one AudioItem and copies it onto the player. The title and path always
 * come from the item; album, artist and year come from the TrackInfo when one is given. The
 * callback then updates the player, marks track info as showing, redraws the view and opens the
 * track info dialog, after closing the "getting track info" dialog.
 */
package com.ralronia.anashed2;

/**
 * Fills the player's info* fields for one item from the track info, then refreshes the text and
 * image and shows dialog 2.
 */
final class AudioPlayerTrackInfoCallback implements TrackInfoCallback {
  final AudioPlayerActivity audioPlayer;
  final AudioItem item;

  AudioPlayerTrackInfoCallback(AudioPlayerActivity audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audioPlayer.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    AudioPlayerActivity.clearTrackInfo(this.audioPlayer);
    this.audioPlayer.infoTitle = this.item.title;
    // A null TrackInfo leaves album, artist and year blank, so the player shows the same fields
    // that AudioPlayerRefreshTask sets.
    if (trackInfo != null) {
      this.audioPlayer.infoAlbum = trackInfo.album;
      this.audioPlayer.infoArtist = trackInfo.artist;
      this.audioPlayer.infoYear = trackInfo.year;
    } else {
      this.audioPlayer.infoAlbum = "";
      this.audioPlayer.infoArtist = "";
      this.audioPlayer.infoYear = "";
    }
    this.audioPlayer.infoComment = "";
    this.audioPlayer.infoPath = this.item.description;
    AudioPlayerActivity.updateTrackInfo(this.audioPlayer);
    this.audioPlayer.showingTrackInfo = true;
    // The view is redrawn here only after the fields are filled, while AudioPlayerRefreshTask
    // redraws it before filling them.
    AudioPlayerActivity.refreshTrackInfoView(this.audioPlayer);
    this.audioPlayer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
