/*
 * Loads a saved audio cache on an IntentService worker thread. onHandleIntent parses the named
 * private file through read, which applies the default cache size and always closes the stream,
 * then registers the new map with AudioCacheService. The outcome becomes the last segment of a
 * local broadcast action, so receivers match LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.ralronia.anashed2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. Answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME, and MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {
  private static final String TAG = "AudioCacheLoader";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
    String result;
    try {
      AudioCacheService.registerCache(filename, read(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      Log.w(TAG, "Cannot load " + filename, e);
      result = "ERROR";
    }
    Intent i = new Intent("com.ralronia.anashed2.AudioCacheLoader.broadcast." + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
    // The flag is echoed unchanged, false when absent, so the requester can tell a load meant for
    // merging from a plain one.
    i.putExtra("com.ralronia.anashed2.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.ralronia.anashed2.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }

  /**
   * Package-level so that AudioCacheUpdater can read a file without registering the result.
   */
  static AudioCacheMap read(Context context, String filename) throws IOException {
    InputStream in = context.openFileInput(filename);
    try {
      return AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize());
    } finally {
      in.close();
    }
  }
}
