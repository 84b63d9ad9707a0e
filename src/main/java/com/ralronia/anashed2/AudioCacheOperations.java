/*
 * Declares the calls clients make on the bound cache service: lookups by uri, starting, cancelling
 * and deleting downloads, and choosing or merging cache files.
 */
package com.ralronia.anashed2;

import android.app.PendingIntent;

/** What the audio cache offers its clients; AudioCacheService implements it. */
public interface AudioCacheOperations {
  void setCurrentFile(String filename);

  boolean containsItem(String uri);

  CacheItem getItem(String uri);

  boolean isCached(String uri);

  String getFilePath(String uri);

  boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadWithDefaults(String uri);

  void cancelDownload(String uri);

  boolean deleteDownload(String uri);

  void mergeCacheFile(String filename);

  String getCacheDirectory();
}
