/*
 * Saves a registered cache map on an IntentService worker thread, in the foreground while it
 * writes. onHandleIntent looks the map up in AudioCacheService, writes it through write with
 * AudioCacheMap.writeTo, and broadcasts SAVED or ERROR locally; a name with no registered map also
 * yields ERROR. write and foregroundNotification are shared with AudioCacheUpdater.
 */
package com.ralronia.anashed2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's private storage, and
 * answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  private static final String TAG = "AudioCacheSaver";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Foreground before the write, so the system is less inclined to kill the process mid-save;
    // stopForeground(true) below removes the notification whatever the outcome.
    startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, R.string.status_saving_cache));
    String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
    String result = "ERROR";
    AudioCacheMap map = AudioCacheService.getCache(filename);
    if (map != null) {
      try {
        write(this, filename, map);
        result = "SAVED";
      } catch (IOException e) {
        Log.w(TAG, "Cannot save " + filename, e);
      }
    }
    stopForeground(true);
    Intent i = new Intent("com.ralronia.anashed2.AudioCacheSaver.broadcast." + result);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }

  static void write(Context context, String filename, AudioCacheMap map) throws IOException {
    // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
    OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
    try {
      map.writeTo(out);
    } finally {
      out.close();
    }
  }

  /** The notification of the saver and the updater, on AudioCacheService's channel. */
  static Notification foregroundNotification(Context context, int titleId) {
    // "audio_cache" is the notification channel id; setOngoing keeps the notification from being
    // swiped away while the service works.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(titleId))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .build();
  }
}
