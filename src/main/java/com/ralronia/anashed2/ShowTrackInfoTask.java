/*
 * Runnable that shows track info built from the item alone: it closes the progress dialog, clears
 * the owner's info fields, refreshes the view, fills the fields, marks info as showing and opens
 * the info dialog.
 */
package com.ralronia.anashed2;

final class ShowTrackInfoTask implements Runnable
{
  ShowTrackInfoTask(AudioPlayerActivity playerActivity, AudioItem item) {
    owner = playerActivity;
    this.item = item;
  }
  
  private final AudioItem item;
  private final AudioPlayerActivity owner;
  
  @Override
  public final void run() {
    owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
    AudioPlayerActivity.clearTrackInfo(owner);
    AudioPlayerActivity.refreshTrackInfoView(owner);

    owner.infoTitle = item.title;
    // Only title and path come from the item; artist, album, year and comment stay blank.
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoPath = item.path;

    AudioPlayerActivity.updateTrackInfo(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
