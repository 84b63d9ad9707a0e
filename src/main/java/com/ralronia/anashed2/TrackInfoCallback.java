package com.ralronia.anashed2;

/** Receives the track info read for one item; null when the source gave none. */
interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
