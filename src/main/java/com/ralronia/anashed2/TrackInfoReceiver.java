/*
 * Callback that shows looked-up metadata for one item: it closes the progress dialog, fills the
 * owner's info fields from the item and the lookup result, marks info as showing, refreshes the
 * view and opens the info dialog.
 */
package com.ralronia.anashed2;

final class TrackInfoReceiver implements TrackInfoCallback
{
  TrackInfoReceiver(AudioPlayerActivity playerActivity, AudioItem item) {
    owner = playerActivity;
    this.item = item;
  }
  
  private final AudioItem item;
  private final AudioPlayerActivity owner;
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    AudioPlayerActivity.clearTrackInfo(owner);
    owner.infoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;
    AudioPlayerActivity.updateTrackInfo(owner);
    owner.showingTrackInfo = true;
    // Here the refresh comes after the fields are filled and showingTrackInfo is set, whereas
    // ShowTrackInfoTask refreshes before filling them.
    AudioPlayerActivity.refreshTrackInfoView(owner);
    owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
