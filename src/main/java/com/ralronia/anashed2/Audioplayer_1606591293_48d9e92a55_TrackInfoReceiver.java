/*
 * Receives the result of a track-info lookup for one AudioItem and turns it into the activity's
 * info fields. Title and path always come from the item and comment is always blank. Only artist,
 * album and year come from the TrackInfo.
 */
package com.ralronia.anashed2;

/**
 * Fills the track-info fields for one AudioItem, then shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1606591293_48d9e92a55_TrackInfoReceiver implements TrackInfoCallback {
  final AudioPlayerActivity activity;
  
  final AudioItem item;
  
  Audioplayer_1606591293_48d9e92a55_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem audioitem) {
    this.activity = activity;
    item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    // clearTrackInfo runs before any field is assigned, so every assignment below overrides
    // whatever it leaves behind.
    AudioPlayerActivity.clearTrackInfo(this.activity);
    this.activity.infoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so values from an earlier track do
    // not carry over.
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    } 
    this.activity.infoComment = "";
    // The item's description is what the dialog shows as the path.
    this.activity.infoPath = this.item.description;
    AudioPlayerActivity.updateTrackInfo(this.activity);
    // Set before showDialog so the dialog is built with the flag already true.
    this.activity.showingTrackInfo = true;
    AudioPlayerActivity.refreshTrackInfoView(this.activity);
    this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
