/*
 * Runs download requests one after another on IntentService's worker thread, streaming each source
 * into its target file and reporting each step as a local broadcast. onStartCommand runs on the
 * main thread as each intent arrives, before it is queued. The worker polls the map it fills
 * between reads. A request not cancelled before it starts sends DOWNLOADING, may send PROGRESS,
 * then ends in exactly one of CANCELLED, ERROR or DOWNLOADED.
 */
package com.ralronia.anashed2;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, for AudioCacheService. Every broadcast
 * carries FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of its request.
 * A CANCEL request is seen on arrival, while an earlier request is downloading, and stops every
 * download of its uri requested before it.
 */
public class FileDownloader extends IntentService {
  static final String ACTION_CANCEL = "com.ralronia.anashed2.FileDownloader.action.CANCEL";
  static final String BROADCAST = "com.ralronia.anashed2.FileDownloader.broadcast.";
  static final String EXTRA = "com.ralronia.anashed2.extra.";
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  /** The time of the latest cancel request for each uri. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (uri != null) {
        // Without a TIMESTAMP the arrival time is used; a later cancel for the same uri overwrites
        // the earlier time.
        cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(Intent request) {
    Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
    // Cancelled when the latest cancel for the uri is at or after the request's TIMESTAMP: a
    // request at 1000 with a cancel at 1500 stops, one at 2000 goes ahead. A request without
    // TIMESTAMP counts as 0, so any recorded cancel stops it.
    return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
    // Checked before any network use, so a request cancelled while queued sends only CANCELLED.
    if (isCancelled(intent)) {
      send(result("CANCELLED", intent));
      return;
    }
    send(result("DOWNLOADING", intent));
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    URLConnection connection = null;
    try {
      connection = new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Only HTTP connections have their status checked; any code but 200, such as 404 or 206,
      // ends in ERROR before the target file is created.
      if (connection instanceof HttpURLConnection) {
        int code = ((HttpURLConnection) connection).getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          sendError(intent, getString(R.string.download_http_error, code));
          return;
        }
      }
      String type = connection.getContentType();
      if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
        sendError(intent, getString(R.string.download_unacceptable_type, type));
        return;
      }
      // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
      long total = Math.max(connection.getContentLength(), 0);
      boolean cancelled = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        long reported = System.currentTimeMillis();
        int count;
        while ((count = in.read(buffer)) != -1) {
          // Checked after each read and before writing, so the chunk read when the cancel is seen
          // is dropped.
          if (isCancelled(intent)) {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, count);
          bytes += count;
          // At most one PROGRESS broadcast per 500 ms; PROGRESS_BYTES counts bytes written so far.
          if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
            reported = System.currentTimeMillis();
            Intent progress = result("PROGRESS", intent);
            progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            send(progress);
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (cancelled) {
        // The partial file is removed so a cancelled download leaves nothing behind.
        file.delete();
        send(result("CANCELLED", intent));
      } else {
        send(result("DOWNLOADED", intent));
      }
    } catch (IOException e) {
      // Any I/O failure, including one while closing the streams, deletes the target and reports
      // the exception's text as ERROR_MESSAGE.
      file.delete();
      sendError(intent, e.toString());
    } finally {
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }

  /** Whether the content type, without its parameters, is one of the refused types. */
  private static boolean isUnacceptable(String contentType, ArrayList<String> refused) {
    if (contentType == null || refused == null) return false;
    // Example: "audio/mpeg; charset=x" is compared as "audio/mpeg", ignoring case.
    String type = contentType.split(";")[0].trim();
    for (String refusedType : refused) {
      if (refusedType.equalsIgnoreCase(type)) return true;
    }
    return false;
  }

  private Intent result(String name, Intent request) {
    // The action is BROADCAST plus the event name, such as BROADCAST + "ERROR" for sendError.
    Intent i = new Intent(BROADCAST + name);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
    i.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
    i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    i.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
    i.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
    return i;
  }

  private void sendError(Intent request, String message) {
    Intent i = result("ERROR", request);
    i.putExtra(EXTRA + "ERROR_MESSAGE", message);
    send(i);
  }

  private void send(Intent i) {
    // LocalBroadcastManager delivers only to receivers registered in this process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }
}
