/*
 * Shared helpers for the Robolectric tests. startPlayer binds a given AudioCacheService and builds
 * AudioPlayerActivity; runStartedServices then runs the worker IntentServices the activity queued,
 * one after another on the test thread, idling the main looper between them so their local
 * broadcasts can queue more work. collect registers receivers that record broadcasts, reset
 * discards them with the LocalBroadcastManager between tests, and await polls a condition for work
 * done on other threads. startServer gives tests an HTTP server on a free local port, and url
 * forms addresses on it.
 */
package com.ralronia.anashed2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs what the app starts, as the system would, under Robolectric; and a local server. */
final class TestSupport {
  /**
   * Served as the body of every .mp3 request, 20000 bytes long.
   */
  static final byte[] TRACK = new byte[20000];

  private TestSupport() {
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Clears what outlives a test in this JVM and Robolectric does not reset: the current playlist
   * and the LocalBroadcastManager, whose receivers from earlier tests would still answer.
   */
  static void reset() throws ReflectiveOperationException {
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    // With the singleton cleared, the next getInstance builds a new manager with no receivers.
    instance.set(null, null);
    PlaylistManager.setCurrentPlaylist(null);
  }

  /** Saves a playlist of the given tracks where the player looks for its playlist. */
  static void savePlaylist(AudioItem... tracks) throws IOException {
    Playlist playlist = new Playlist("test", "Test playlist");
    for (AudioItem track : tracks) {
      playlist.tracks.add(track);
    }
    // Written under AudioPlayerActivity.PLAYLIST_FILE, so a later startPlayer loads these tracks
    // instead of expanding the bundled ones.
    new Playlist.PlaylistLoader(playlist).save(app(), AudioPlayerActivity.PLAYLIST_FILE);
  }

  /** Collects the local broadcasts of the given actions. */
  static List<Intent> collect(String... actions) {
    // Filled on the main looper as broadcasts arrive, so callers idle before reading it.
    final List<Intent> received = new ArrayList<Intent>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // An intent's categories must all be in the filter, so broadcasts carrying the default
    // category match only with it added.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is never unregistered; reset removes it by discarding the manager.
    LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /** The last part of each broadcast's action. */
  static List<String> names(List<Intent> broadcasts) {
    List<String> names = new ArrayList<String>();
    for (Intent intent : broadcasts) {
      String action = intent.getAction();
      // For example, an action ending in .broadcast.ERROR gives ERROR; an action with no dot is
      // kept whole, as lastIndexOf returns -1.
      names.add(action.substring(action.lastIndexOf('.') + 1));
    }
    return names;
  }

  /** Starts the player with a new cache service bound, and runs the requests it makes. */
  static AudioPlayerActivity startPlayer() {
    return startPlayer(Robolectric.buildService(AudioCacheService.class).create().get()).get();
  }

  /** Starts the player with the given cache service bound, as the system would hand it over. */
  static ActivityController<AudioPlayerActivity> startPlayer(AudioCacheService cache) {
    // Registered before the activity is built, so its bindService call receives this binder.
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), AudioCacheService.class), cache.onBind(new Intent()));
    ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
    runStartedServices();
    return controller;
  }

  /**
   * Runs the worker services (playlist, downloads, cache files) started so far, and those their
   * broadcasts start.
   */
  static void runStartedServices() {
    Intent intent;
    // Idling first lets posted work queue its services before the queue is read.
    idle();
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(PlaylistManager.class.getName())) {
        // Each worker is created with its intent, and onHandleIntent runs synchronously here
        // instead of on a worker thread.
        Robolectric.buildService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
      } else if (name.equals(FileDownloader.class.getName())) {
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
      } else if (name.equals(AudioCacheSaver.class.getName())) {
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
      } else if (name.equals(AudioCacheLoader.class.getName())) {
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
      } else if (name.equals(AudioCacheUpdater.class.getName())) {
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
      }
      // Idling after each worker delivers its broadcasts; services they start join the queue and
      // the loop picks them up. Started services of other classes, such as AudioService, are taken
      // off the queue and not run.
      idle();
    }
  }

  /** Idles the main looper until the condition holds, for work done on other threads. */
  static void await(Callable<Boolean> condition) throws Exception {
    // Gives up after 10 seconds, checking every 10 ms and idling so posted callbacks run.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
      idle();
    }
  }

  /** Serves TRACK as audio for any .mp3 path but /missing.mp3 (404), and an HTML page for .html. */
  static HttpServer startServer() throws IOException {
    // Port 0 lets the system choose a free port; url reads the one it got.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.endsWith(".html")) {
        reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
      } else if (path.endsWith(".mp3") && !path.equals("/missing.mp3")) {
        reply(exchange, 200, "audio/mpeg", TRACK);
      } else {
        reply(exchange, 404, "text/plain", new byte[1]);
      }
    });
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // The length is given up front, so the exchange sends a fixed-length body.
    exchange.sendResponseHeaders(code, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
