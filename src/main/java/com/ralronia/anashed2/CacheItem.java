/*
 * Holds one cache entry's mutable state: a new item starts READY, not downloaded, with no file
 * name and zero progress.
 */
package com.ralronia.anashed2;

/** What the audio cache knows of one track: its uri, the file it is downloaded to, and its state. */
public class CacheItem {
  public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  /**
   * The track's uri, fixed at construction.
   */
  public final String key;
  /** Name of the file in the cache directory; empty until a download is requested. */
  public String fileName = "";
  public boolean downloaded;
  public ItemState state = ItemState.READY;
  public int progress;

  public CacheItem(String key) {
    this.key = key;
  }

  /** An item for no uri, returned where there is none. */
  public static CacheItem empty() {
    return new CacheItem("");
  }
}
