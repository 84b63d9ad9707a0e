package com.ralronia.anashed2;

/**
 * Fills the track-info fields for one AudioItem, then shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1606591293_48d9e92a55_TrackInfoReceiver implements TrackInfoCallback {
  final AudioPlayerActivity this$0;
  
  final AudioItem val$a;
  
  Audioplayer_1606591293_48d9e92a55_TrackInfoReceiver(AudioPlayerActivity paramAudioplayer_1606591293_48d9e92a55, AudioItem paramAudioItem) {
    this$0 = paramAudioplayer_1606591293_48d9e92a55;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    AudioPlayerActivity.clearTrackInfo(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // Without track info, artist, album and year are blanked so values from an earlier track do
    // not carry over.
    if (paramTrackInfo != null) {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoYear = paramTrackInfo.year;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    } 
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$a.description;
    AudioPlayerActivity.updateTrackInfo(this.this$0);
    // Set before showDialog(2) so the dialog is built with the flag already true.
    this.this$0.showingTrackInfo = true;
    AudioPlayerActivity.refreshTrackInfoView(this.this$0);
    this.this$0.showDialog(2);
  }
}
