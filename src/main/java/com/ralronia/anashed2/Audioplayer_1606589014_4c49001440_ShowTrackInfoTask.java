/*
 * Removes DIALOG_GETTING_TRACK_INFO and resets the owner's info through clearTrackInfo() and
 * refreshTrackInfoView(). It then fills the fields from the item, applies them with
 * updateTrackInfo(), sets showingTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.ralronia.anashed2;

/**
 * Fallback that shows dialog 2 with only the item's title and path. The other info fields are
 * blanked.
 */
final class Audioplayer_1606589014_4c49001440_ShowTrackInfoTask
  implements Runnable
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  Audioplayer_1606589014_4c49001440_ShowTrackInfoTask(AudioPlayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    AudioPlayerActivity.clearTrackInfo(this.owner);
    AudioPlayerActivity.refreshTrackInfoView(this.owner);
    // All fields are assigned so nothing is left over from an earlier item.
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    // The view was refreshed before these assignments, so this call is the one that applies the
    // item's values.
    AudioPlayerActivity.updateTrackInfo(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
