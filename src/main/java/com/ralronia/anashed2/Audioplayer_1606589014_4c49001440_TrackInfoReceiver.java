/*
 * Turns a TrackInfo for one AudioItem into the owner's info fields and swaps
 * DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO. Title and path always come from the item,
 * artist, album and year come from the TrackInfo when it is present, and the comment is blanked.
 * updateTrackInfo() applies the fields, and then the flag is set, the view is refreshed and
 * showDialog() runs.
 */
package com.ralronia.anashed2;

/**
 * Fills the owner's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1606589014_4c49001440_TrackInfoReceiver implements TrackInfoCallback
{
  final AudioPlayerActivity owner;
  final AudioItem item;

  Audioplayer_1606589014_4c49001440_TrackInfoReceiver(AudioPlayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    AudioPlayerActivity.clearTrackInfo(this.owner);
    this.owner.infoTitle = this.item.title;
    // With no track info, artist, album and year are cleared so values from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    AudioPlayerActivity.updateTrackInfo(this.owner);
    // Set before showDialog so the dialog is built with the loaded state.
    this.owner.showingTrackInfo = true;
    // The view is refreshed only after updateTrackInfo() and the flag, unlike ShowTrackInfoTask,
    // which refreshes before filling the fields.
    AudioPlayerActivity.refreshTrackInfoView(this.owner);
    this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
