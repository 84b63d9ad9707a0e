/*
 * Writes one finished download into a cache file other than the live one, on an IntentService
 * worker thread in the foreground. It takes the map registered for AUDIO_CACHE_FILENAME, else
 * reads that file with AudioCacheLoader.read, else starts an empty map. It then marks KEY as
 * downloaded under PATH's file name and saves through AudioCacheSaver.write. The request's other
 * extras are echoed in the SAVED or ERROR broadcast so the receiver can act on them.
 */
package com.ralronia.anashed2;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: marks KEY downloaded at
 * PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file) and saves
 * that file. Answers SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String TAG = "AudioCacheUpdater";
  private static final String EXTRA = "com.ralronia.anashed2.extra.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action returns before startForeground, so no notification appears and no broadcast
    // is sent.
    if (!"com.ralronia.anashed2.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    startForeground(R.id.audio_cache_updater_notification,
        AudioCacheSaver.foregroundNotification(this, R.string.status_updating_cache));
    String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String path = intent.getStringExtra(EXTRA + "PATH");
    String result = "ERROR";
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
          // A missing file is not an error here: the update starts a new map at the default size,
          // and the write below creates the file.
          map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
      }
      // Only the file name is kept, and AudioCacheMap joins it to its own directory, so PATH has
      // to lie in that directory for getFilePath to find it.
      map.setFileName(key, new File(path).getName());
      map.setDownloaded(key, true);
      // On a registered map this reaches its statusListener; a map just read from file has none.
      map.setState(key, CacheItem.ItemState.DOWNLOADED);
      AudioCacheSaver.write(this, filename, map);
      result = "SAVED";
    } catch (IOException e) {
      Log.w(TAG, "Cannot update " + filename, e);
    }
    stopForeground(true);
    Intent i = new Intent("com.ralronia.anashed2.AudioCacheUpdater.broadcast." + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA + "KEY", key);
    i.putExtra(EXTRA + "PATH", path);
    i.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    // The PendingIntent is forwarded as is; it is null when the request carried none.
    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
    i.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
