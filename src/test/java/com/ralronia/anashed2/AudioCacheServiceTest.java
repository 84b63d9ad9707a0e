/*
 * Drives AudioCacheService and FileDownloader end to end against a local HttpServer. It covers
 * downloading through the player UI, skipping and deleting a cached track, cancelling
 * mid-transfer, refusing bad answers, and AudioCacheMap's size-limited eviction. setUp makes
 * cache1 current and collects five cache broadcasts, which the tests compare by name.
 */
package com.ralronia.anashed2;

import static com.ralronia.anashed2.TestSupport.TRACK;
import static com.ralronia.anashed2.TestSupport.names;
import static com.ralronia.anashed2.TestSupport.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads into the audio cache through AudioCacheService and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private static final String CACHE = "com.ralronia.anashed2.AudioCache.broadcast.";
  private List<Intent> broadcasts;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    server = TestSupport.startServer();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    service.setCurrentFile("cache1");
    runStartedServices();
    // Collecting starts after cache1 is made current, so broadcasts from that setup are not
    // counted.
    broadcasts = TestSupport.collect(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
        CACHE + "DELETED", CACHE + "ERROR");
  }

  @After
  public void tearDown() {
    controller.destroy();
    AudioCacheService.registerCache("cache1", null);
    server.stop(0);
  }

  @Test
  public void playersDownloadActionPutsTheTrackInTheCache() throws Exception {
    String uri = TestSupport.url(server, "/track.mp3");
    TestSupport.savePlaylist(new AudioItem("Track", uri, "", ""));
    AudioPlayerActivity player = TestSupport.startPlayer(service).get();
    // Broadcasts from starting the player are dropped so only the download's own are compared.
    broadcasts.clear();
    RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);
    // A long click opens the row's action dialog, and the test takes its second entry as the
    // download action.
    list.getChildAt(0).performLongClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    runStartedServices();

    assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), names(broadcasts));
    File file = new File(service.getFilePath(uri));
    // The file sits directly in the cache directory and holds exactly the served bytes.
    assertEquals(service.getCacheDirectory(), file.getParent());
    assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    assertTrue(service.isCached(uri));
    TextView status = (TextView) list.getChildAt(0).findViewById(R.id.track_status);
    assertEquals(player.getString(R.string.downloaded), status.getText().toString());
  }

  @Test
  public void cachedTrackIsNotDownloadedAgainAndCanBeDeleted() throws Exception {
    String uri = TestSupport.url(server, "/track.mp3");
    service.downloadWithDefaults(uri);
    runStartedServices();
    broadcasts.clear();

    // A second request for a cached uri returns true, starts no service and broadcasts only
    // ALREADY_IN_CACHE.
    assertTrue(service.downloadWithDefaults(uri));
    TestSupport.idle();
    assertEquals(Arrays.asList("ALREADY_IN_CACHE"), names(broadcasts));
    assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());

    File file = new File(service.getFilePath(uri));
    assertTrue(service.deleteDownload(uri));
    // Deletion is asynchronous, so the test waits for DELETED before checking the file.
    TestSupport.await(() -> names(broadcasts).contains("DELETED"));
    assertFalse(file.exists());
    assertFalse(service.isCached(uri));
  }

  @Test
  public void cancelledDownloadLeavesNoFile() throws Exception {
    CountDownLatch resume = new CountDownLatch(1);
    // Declares twice TRACK's length, sends one copy and holds the rest until resume is released,
    // so the download stays mid-transfer.
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, 2 * TRACK.length);
      OutputStream body = exchange.getResponseBody();
      body.write(TRACK);
      body.flush();
      try {
        resume.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      body.write(TRACK);
      body.close();
    });
    String uri = TestSupport.url(server, "/slow.mp3");
    service.downloadWithDefaults(uri);
    Intent request = shadowOf(TestSupport.app()).getNextStartedService();
    // The downloader runs onHandleIntent on its own thread, leaving the test thread free to
    // deliver the cancel through onStartCommand, as arrival would.
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
    Thread worker = new Thread(() -> downloader.onHandleIntent(request));
    worker.start();
    File file = new File(service.getFilePath(uri));
    // Waiting for bytes on disk makes the cancel land after the transfer has begun.
    TestSupport.await(() -> file.length() > 0);

    service.cancelDownload(uri);
    // cancelDownload only starts a cancel intent; handing it to this downloader's onStartCommand
    // records the cancel time that its read loop polls.
    downloader.onStartCommand(shadowOf(TestSupport.app()).getNextStartedService(), 0, 2);
    // Releasing the server lets the blocked read return, after which the loop sees the cancel and
    // deletes the file.
    resume.countDown();
    worker.join();
    TestSupport.idle();

    assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(uri).state);
    assertFalse(file.exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void htmlAnswerAndHttpErrorEndInError() {
    String page = TestSupport.url(server, "/page.html");
    String missing = TestSupport.url(server, "/missing.mp3");
    service.downloadWithDefaults(page);
    service.downloadWithDefaults(missing);
    runStartedServices();

    for (String uri : new String[] {page, missing}) {
      assertEquals(CacheItem.ItemState.ERROR, service.getItem(uri).state);
      assertFalse(new File(service.getFilePath(uri)).exists());
    }
    // Both requests end in ERROR before a target file is written, and each ends before the next
    // starts, so the broadcasts pair up.
    assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), names(broadcasts));
  }

  @Test
  public void sizeLimitDropsTheLeastRecentlyUsedItem() throws Exception {
    List<String> deleted = new ArrayList<String>();
    // Holds at most two items here; the callback records each removal's uri and success flag.
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
    addDownloaded(map, "a");
    addDownloaded(map, "b");
    // isCached counts as a use, so b becomes least recently used and is the one dropped when c
    // arrives.
    map.isCached("a");
    addDownloaded(map, "c");

    assertEquals(Arrays.asList("b true"), deleted);
    assertFalse(map.containsItem("b"));
    assertTrue(map.isCached("a") && map.isCached("c"));
    // Only a's and c's files remain in the directory.
    assertEquals(2, new File(map.getDirectory()).list().length);
  }

  private static void addDownloaded(AudioCacheMap map, String uri) throws Exception {
    map.setFileName(uri, map.createFileName(uri));
    // Creates an empty file at the item's path so eviction has a file to delete.
    new FileOutputStream(map.getFilePath(uri)).close();
    map.setDownloaded(uri, true);
  }
}
