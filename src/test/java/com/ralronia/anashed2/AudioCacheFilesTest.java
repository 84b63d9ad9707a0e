/*
 * Checks that AudioCacheService keeps one cache file per name. A download is recorded in the file
 * that was current when it was requested, and switching files changes what isCached reports.
 * Merging folds one file into the current one and deletes it. Tests run against a local HttpServer
 * and run the services they start through runStartedServices.
 */
package com.ralronia.anashed2;

import static com.ralronia.anashed2.TestSupport.runStartedServices;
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

import java.io.File;
import java.util.List;

/** The audio cache's files, through AudioCacheService and AudioCacheSaver, Loader and Updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private String uri;

  @Before
  public void setUp() throws Exception {
    // Resets shared test state, starts the local server and builds a created AudioCacheService.
    TestSupport.reset();
    server = TestSupport.startServer();
    uri = TestSupport.url(server, "/track.mp3");
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  @After
  public void tearDown() {
    controller.destroy();
    // registerCache is static, so every cache name used here is registered as null to keep one
    // test's cache out of the next.
    AudioCacheService.registerCache("cache1", null);
    AudioCacheService.registerCache("cache2", null);
    AudioCacheService.registerCache(AudioPlayerActivity.CACHE_FILE, null);
    server.stop(0);
  }

  /** Makes file current and downloads the track into it; the service then saves the file. */
  private void downloadInto(String file) {
    service.setCurrentFile(file);
    service.downloadWithDefaults(uri);
    runStartedServices();
  }

  /** Through the player: the playlist is listed first, then the cache file is read and the row follows. */
  @Test
  public void savedCacheIsLoadedByAFreshService() throws Exception {
    downloadInto(AudioPlayerActivity.CACHE_FILE);
    // Destroying the service and dropping the registration makes the next service read the cache
    // file from storage.
    controller.destroy();
    AudioCacheService.registerCache(AudioPlayerActivity.CACHE_FILE, null);

    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    TestSupport.savePlaylist(new AudioItem("Track", uri, "", ""));
    AudioPlayerActivity player = TestSupport.startPlayer(service).get();

    assertTrue(service.isCached(uri));
    assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
    assertTrue(new File(service.getFilePath(uri)).exists());
    RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);
    TextView status = (TextView) list.getChildAt(0).findViewById(R.id.track_status);
    assertEquals(player.getString(R.string.downloaded), status.getText().toString());
  }

  @Test
  public void switchingToAnotherFileAndBack() {
    downloadInto("cache1");

    // The uri was downloaded into cache1 only, so it is not cached while cache2 is current and is
    // cached again once cache1 is.
    service.setCurrentFile("cache2");
    runStartedServices();
    assertFalse(service.isCached(uri));

    service.setCurrentFile("cache1");
    runStartedServices();
    assertTrue(service.isCached(uri));
  }

  @Test
  public void fileLoadedWhileNotCurrentCanBeLoadedAgain() {
    downloadInto("cache2");
    service.setCurrentFile("cache1");
    runStartedServices();
    // cache2 is loaded by request while cache1 is current, then made current.
    loadCache("cache2");
    service.setCurrentFile("cache2");
    runStartedServices();

    // Collecting starts only here, so the one LOADED counted comes from the final LOAD_CACHE, even
    // though cache2 was loaded twice before.
    List<Intent> loaded = TestSupport.collect("com.ralronia.anashed2.AudioCache.broadcast.LOADED");
    loadCache("cache2");
    assertEquals(1, loaded.size());
  }

  private void loadCache(String file) {
    // Sends LOAD_CACHE straight to onStartCommand with the file name, instead of starting the
    // service through the context.
    service.onStartCommand(new Intent("com.ralronia.anashed2.AudioCache.action.LOAD_CACHE")
        .putExtra("com.ralronia.anashed2.extra.FILENAME", file), 0, 1);
    runStartedServices();
  }

  @Test
  public void mergedFileIsFoldedInThenDeletedAndNotMergedAgain() throws Exception {
    downloadInto("cache2");
    service.setCurrentFile("cache1");
    runStartedServices();
    assertFalse(service.isCached(uri));

    service.mergeCacheFile("cache2");
    runStartedServices();
    assertTrue(service.isCached(uri));
    File merged = TestSupport.app().getFileStreamPath("cache2");
    // The merged file is deleted asynchronously, so the test waits for it to disappear.
    TestSupport.await(() -> !merged.exists());

    // With cache2 gone, a second merge starts no service.
    service.mergeCacheFile("cache2");
    assertNull(shadowOf(TestSupport.app()).getNextStartedService());
  }

  @Test
  public void downloadForAnotherFileIsRecordedInIt() throws Exception {
    service.setCurrentFile("cache1");
    // The download is requested while cache1 is current, and cache2 becomes current before it
    // runs.
    service.downloadWithDefaults(uri);
    service.setCurrentFile("cache2");
    runStartedServices();

    assertFalse(service.isCached(uri));
    // The result is in cache1's file, read back through AudioCacheLoader, and foreground ends once
    // the download is done.
    assertTrue(AudioCacheLoader.read(TestSupport.app(), "cache1").isCached(uri));
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
