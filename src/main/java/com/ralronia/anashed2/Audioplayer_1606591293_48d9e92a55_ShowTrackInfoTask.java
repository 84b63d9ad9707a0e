/*
 * Shows the track-info dialog for one AudioItem without fetched metadata. It removes the progress
 * dialog and resets the activity's info fields. It then fills the title and path from the item,
 * leaves the rest blank, and opens the info dialog. It calls removeDialog and showDialog, so it
 * must run on the activity's UI thread.
 */
package com.ralronia.anashed2;

/**
 * Fallback used when no track info is available: shows only the item's title and description, with
 * every other field blank.
 */
final class Audioplayer_1606591293_48d9e92a55_ShowTrackInfoTask implements Runnable {
  final AudioPlayerActivity activity;
  
  final AudioItem item;
  
  Audioplayer_1606591293_48d9e92a55_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem audioitem) {
    this.activity = activity;
    item = audioitem;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed first, matching the path that does have track info.
    this.activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    AudioPlayerActivity.clearTrackInfo(this.activity);
    // refreshTrackInfoView runs here before the fields are filled and before showingTrackInfo is
    // set, whereas the receiver calls it after both.
    AudioPlayerActivity.refreshTrackInfoView(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.description;
    AudioPlayerActivity.updateTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
