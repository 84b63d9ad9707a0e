package com.ralronia.anashed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private PlaylistManager service;
  private List<Intent> broadcasts;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    service = Robolectric.buildService(PlaylistManager.class).create().get();
    broadcasts = TestSupport.collect(PlaylistManager.PLAYLIST_LOADED, PlaylistManager.PLAYLIST_NOT_LOADED,
        PlaylistManager.PLAYLIST_EXPANDED, PlaylistManager.PLAYLIST_SAVED, PlaylistManager.PLAYLIST_ERROR);
  }

  @Test
  public void firstStartExpandsAndSavesSecondStartLoadsTheSavedFile() {
    TestSupport.startPlayer();
    assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(service));
    assertTrue(new File(TestSupport.app().getFilesDir(), AudioPlayerActivity.PLAYLIST_FILE).exists());

    PlaylistManager.setCurrentPlaylist(null);
    broadcasts.clear();
    TestSupport.startPlayer();
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(service));
    assertEquals(1, broadcasts.size());
    assertEquals(PlaylistManager.PLAYLIST_LOADED, broadcasts.get(0).getAction());
    Playlist loaded = PlaylistManager.getCurrentPlaylist();
    assertEquals(3, loaded.tracks.size());
    assertEquals("android.resource://com.ralronia.anashed2/raw/track_two", loaded.tracks.get(1).path);
    assertEquals("A short middle tone", loaded.tracks.get(1).description);
  }

  @Test
  public void loadReportsAStaleOrMissingFileAsNotLoaded() throws Exception {
    handle(PlaylistManager.createLoadIntent(service, "missing.json"));
    assertNotLoaded(PlaylistStatus.NOT_FOUND);

    TestSupport.savePlaylist(new AudioItem("One", "/one.mp3", "", ""));
    Thread.sleep(20);
    handle(PlaylistManager.createLoadIntent(service, AudioPlayerActivity.PLAYLIST_FILE)
        .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
    assertNotLoaded(PlaylistStatus.STALE);
    assertNull(PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void cancelStopsALoad() throws Exception {
    TestSupport.savePlaylist(new AudioItem("One", "/one.mp3", "", ""));
    service.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, service, PlaylistManager.class), 0, 1);
    handle(PlaylistManager.createLoadIntent(service, AudioPlayerActivity.PLAYLIST_FILE));
    assertError(PlaylistStatus.CANCELLED_LOADING);
    assertNull(PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void saveOrExpandWithoutACurrentPlaylistIsAnError() {
    handle(new Intent(PlaylistManager.ACTION_SAVE).putExtra(PlaylistManager.EXTRA_FILENAME, "saved.json"));
    assertError(PlaylistStatus.ERROR_SAVING);
    assertTrue(!new File(TestSupport.app().getFilesDir(), "saved.json").exists());

    broadcasts.clear();
    handle(new Intent(PlaylistManager.ACTION_EXPAND).putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files));
    assertError(PlaylistStatus.ERROR_EXPANDING);
  }

  private void handle(Intent intent) {
    service.onHandleIntent(intent);
    TestSupport.idle();
  }

  private void assertNotLoaded(PlaylistStatus status) {
    Intent last = broadcasts.remove(broadcasts.size() - 1);
    assertEquals(PlaylistManager.PLAYLIST_NOT_LOADED, last.getAction());
    assertEquals(status.name(), last.getStringExtra(PlaylistManager.EXTRA_STATUS));
  }

  private void assertError(PlaylistStatus status) {
    assertEquals(1, broadcasts.size());
    assertEquals(PlaylistManager.PLAYLIST_ERROR, broadcasts.get(0).getAction());
    assertEquals(status.name(), broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
    assertEquals(status, PlaylistManager.getStatus(service));
  }
}
