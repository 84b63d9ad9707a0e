/*
 * Single callback receiving an item's uri and its new state.
 */
package com.ralronia.anashed2;

/** Told of every state set on an item of an AudioCacheMap; filename is the item's uri. */
public interface StatusListener {
  void onStatusChanged(String filename, CacheItem.ItemState status);
}
