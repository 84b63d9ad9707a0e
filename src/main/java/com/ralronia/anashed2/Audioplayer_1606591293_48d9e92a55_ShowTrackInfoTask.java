package com.ralronia.anashed2;

/**
 * Fallback used when no track info is available: shows only the item's title and description, with
 * every other field blank.
 */
final class Audioplayer_1606591293_48d9e92a55_ShowTrackInfoTask implements Runnable {
  final AudioPlayerActivity this$0;
  
  final AudioItem val$a;
  
  Audioplayer_1606591293_48d9e92a55_ShowTrackInfoTask(AudioPlayerActivity paramAudioplayer_1606591293_48d9e92a55, AudioItem paramAudioItem) {
    this$0 = paramAudioplayer_1606591293_48d9e92a55;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed first, matching the path that does have track info.
    this.this$0.removeDialog(3);
    AudioPlayerActivity.clearTrackInfo(this.this$0);
    AudioPlayerActivity.refreshTrackInfoView(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$a.description;
    AudioPlayerActivity.updateTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
