package com.ralronia.anashed2;

/**
 * Fills the player's prev* fields for one item from the track info, then refreshes the text and
 * image and shows dialog 2.
 */
final class AudioPlayerTrackInfoCallback implements TrackInfoCallback {
  final AudioPlayer audioPlayer;
  final AudioItem item;

  AudioPlayerTrackInfoCallback(AudioPlayer audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audioPlayer.removeDialog(3);
    this.audioPlayer.clearImage();
    this.audioPlayer.prevTitle = this.item.title;
    // Null track info blanks album, artist and year rather than keeping the previous item's
    // values.
    if (trackInfo != null) {
      this.audioPlayer.prevAlbum = trackInfo.album;
      this.audioPlayer.prevArtist = trackInfo.artist;
      this.audioPlayer.prevYear = trackInfo.year;
    } else {
      this.audioPlayer.prevAlbum = "";
      this.audioPlayer.prevArtist = "";
      this.audioPlayer.prevYear = "";
    }
    this.audioPlayer.prevComposer = "";
    this.audioPlayer.prevDescription = this.item.description;
    this.audioPlayer.refreshTrackInfo();
    this.audioPlayer.invalidateImage = true;
    this.audioPlayer.refreshImage();
    this.audioPlayer.showDialog(2);
  }
}
