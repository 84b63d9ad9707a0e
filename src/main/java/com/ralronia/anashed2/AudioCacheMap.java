/*
 * Keeps per-uri download records in an access-ordered LinkedHashMap capped at maxSize, deleting an
 * evicted item's file from directory and telling deleteListener. Setters create an item on first
 * use through item; getters fall back to CacheItem.empty without inserting, though a hit through
 * get still counts as a use. setState also notifies statusListener. writeTo and readFrom
 * round-trip the map as tab-separated lines, the format AudioCacheSaver and AudioCacheLoader
 * share.
 */
package com.ralronia.anashed2;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by uri, in order of last use. Beyond maxSize the least recently used
 * item is dropped and its file deleted. Maps are shared with the saver, loader and updater
 * threads, so every method holds the map's lock.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String filename, String filepath, boolean success);
  }

  /**
   * Capacity zero and no listener, so any put into it is evicted at once because a size of 1
   * exceeds 0.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /** Directory of the downloaded files; AudioCacheService sets it from its context. */
  static String directory = "";

  public StatusListener statusListener;
  public DeleteListener deleteListener;
  private final int maxSize;
  /**
   * The third argument true selects access order: the least recently used entry comes first, and
   * both get and put count as use.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
      // LinkedHashMap calls this after each put; with maxSize 3, a fourth distinct uri makes the
      // size 4, so the eldest is dropped and its file deleted first.
      if (size() <= maxSize) return false;
      deleteFile(eldest.getValue());
      return true;
    }
  };

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  private void deleteFile(CacheItem item) {
    String path = filePath(item);
    // Items never given a file name, or whose file is already gone, are dropped without calling
    // the listener.
    if (path.isEmpty() || !new File(path).exists()) return;
    boolean success = new File(path).delete();
    if (deleteListener != null) {
      // Runs on the caller's thread; when eviction comes from a setter or from mergeFrom, this
      // map's lock is still held.
      deleteListener.onDeleted(item.key, path, success);
    }
  }

  private static String filePath(CacheItem item) {
    // Resolved against the static directory at call time, so every item's path follows any change
    // to it.
    return item.fileName.isEmpty() ? "" : new File(directory, item.fileName).getPath();
  }

  /** The item for uri, added if there is none. */
  private CacheItem item(String uri) {
    // Not synchronized itself; only synchronized setters call it. Inserting a new item may evict
    // the eldest through removeEldestEntry.
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem(uri);
      items.put(uri, item);
    }
    return item;
  }

  public synchronized boolean containsItem(String uri) {
    return items.containsKey(uri);
  }

  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    // A missing uri yields the empty item rather than null and adds nothing, so lookups never grow
    // the map.
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.ItemState getState(String uri) {
    return getItem(uri).state;
  }

  public synchronized void setState(String uri, CacheItem.ItemState state) {
    // The listener hears every call after the state is stored, even when the state is unchanged.
    item(uri).state = state;
    if (statusListener != null) {
      statusListener.onStatusChanged(uri, state);
    }
  }

  public synchronized void setProgress(String uri, int progress) {
    item(uri).progress = progress;
  }

  public synchronized void setProgressAndState(String uri, int progress, CacheItem.ItemState state) {
    item(uri).progress = progress;
    // Goes through setState so that statusListener hears of it; the reentrant lock lets this
    // synchronized call nest.
    setState(uri, state);
  }

  public synchronized void setDownloaded(String uri, boolean downloaded) {
    item(uri).downloaded = downloaded;
  }

  public synchronized boolean isCached(String uri) {
    return getItem(uri).downloaded;
  }

  /** Full path of the item's file, or "" when it has none. */
  public synchronized String getFilePath(String uri) {
    return filePath(getItem(uri));
  }

  /** The uri of the item stored in the named file (a name or a path), or "". */
  public synchronized String getItemKey(String filename) {
    // Only the last path segment is compared, so "dir/a.mp3" and "a.mp3" find the same item; the
    // scan is linear and the first match in use order wins.
    String name = new File(filename).getName();
    for (CacheItem item : items.values()) {
      if (item.fileName.equals(name)) return item.key;
    }
    return "";
  }

  /** A file name of the uri alone: a hash of it, with the extension of its path. */
  public String createFileName(String uri) {
    // A name-based UUID, so the same uri always yields the same name, across runs as well.
    String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
    // For example, a uri ending in /song.mp3 gets the UUID plus ".mp3"; a uri with no extension
    // gets the bare UUID.
    return extension.isEmpty() ? name : name + "." + extension;
  }

  public synchronized void setFileName(String uri, String filename) {
    item(uri).fileName = filename;
  }

  public String getDirectory() {
    return directory;
  }

  /** Puts every item of other in this map, in place of those with the same uri. */
  public void mergeFrom(AudioCacheMap other) {
    List<CacheItem> merged;
    // Values are copied under other's lock, which is released before this map's lock is taken, so
    // the two locks are never held together.
    synchronized (other) {
      merged = new ArrayList<CacheItem>(other.items.values());
    }
    synchronized (this) {
      for (CacheItem item : merged) {
        // Items arrive in other's use order and become the most recent here, possibly evicting
        // older items and deleting their files; both maps now hold the same CacheItem objects.
        items.put(item.key, item);
      }
    }
  }

  /** Writes one line per item, least recently used first: uri, file name, downloaded, state, progress. */
  public synchronized void writeTo(OutputStream out) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    for (CacheItem item : items.values()) {
      // readFrom expects exactly five tab-separated fields, so a uri or file name must hold no tab
      // or newline.
      writer.write(item.key + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.state.name()
          + "\t" + item.progress + "\n");
    }
    // Flushes but does not close; the caller owns out and closes it.
    writer.flush();
  }

  /** Reads what writeTo wrote into a new map without listeners. */
  public static AudioCacheMap readFrom(InputStream in, int maxSize) throws IOException {
    AudioCacheMap map = new AudioCacheMap(maxSize, null);
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      // A limit of -1 keeps trailing empty strings, so the field count reflects every tab on the
      // line.
      String[] fields = line.split("\t", -1);
      if (fields.length != 5) throw new IOException("Bad audio cache line: " + line);
      CacheItem item = new CacheItem(fields[0]);
      item.fileName = fields[1];
      // parseBoolean gives false for anything other than "true" in any case, so this field never
      // fails.
      item.downloaded = Boolean.parseBoolean(fields[2]);
      try {
        item.state = CacheItem.ItemState.valueOf(fields[3]);
        // NumberFormatException extends IllegalArgumentException, so a bad state name and a bad
        // progress number both become an IOException.
        item.progress = Integer.parseInt(fields[4]);
      } catch (IllegalArgumentException e) {
        throw new IOException("Bad audio cache line: " + line, e);
      }
      // Lines were written least recently used first, so inserting them in order restores the use
      // order; beyond maxSize lines, the earliest are evicted and their files deleted.
      map.items.put(item.key, item);
    }
    return map;
  }
}
