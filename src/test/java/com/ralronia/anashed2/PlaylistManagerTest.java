/*
 * Tests PlaylistManager, the IntentService that loads, expands, saves and cancels playlists and
 * reports each outcome as a local broadcast and as a status read through getStatus. Most tests
 * call onHandleIntent directly on the test thread and then idle the main looper so the broadcasts
 * reach the receiver registered in setUp. One test repeats the expand and cancel checks by
 * reflection on the Audioplayer_..._PlaylistManager classes, which use their own action and
 * broadcast prefixes but this class's extra keys.
 */
package com.ralronia.anashed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private PlaylistManager service;
  private List<Intent> broadcasts;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    service = Robolectric.buildService(PlaylistManager.class).create().get();
    // One list gathers every outcome in order, so tests can check both the action and how many
    // broadcasts arrived.
    broadcasts = TestSupport.collect(PlaylistManager.PLAYLIST_LOADED, PlaylistManager.PLAYLIST_NOT_LOADED,
        PlaylistManager.PLAYLIST_EXPANDED, PlaylistManager.PLAYLIST_SAVED, PlaylistManager.PLAYLIST_ERROR);
  }

  @Test
  public void firstStartExpandsAndSavesSecondStartLoadsTheSavedFile() {
    TestSupport.startPlayer();
    assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(service));
    assertTrue(new File(TestSupport.app().getFilesDir(), AudioPlayerActivity.PLAYLIST_FILE).exists());

    // Clearing the static playlist makes the second start read the file saved by the first, which
    // yields FRESH and a single LOADED broadcast.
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
    // Sleeping 20 ms makes the file older than the 10 ms maximum age given below, so the load is
    // refused as STALE.
    Thread.sleep(20);
    handle(PlaylistManager.createLoadIntent(service, AudioPlayerActivity.PLAYLIST_FILE)
        .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
    assertNotLoaded(PlaylistStatus.STALE);
    assertNull(PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void cancelStopsALoadAndAnExpansion() throws Exception {
    TestSupport.savePlaylist(new AudioItem("One", "/one.mp3", "", ""));
    // The cancel arrives through onStartCommand before any work is handled; both the load and the
    // later expansion report it, so it still holds after the first.
    service.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, service, PlaylistManager.class), 0, 1);
    handle(PlaylistManager.createLoadIntent(service, AudioPlayerActivity.PLAYLIST_FILE));
    assertError(PlaylistStatus.CANCELLED_LOADING);
    assertNull(PlaylistManager.getCurrentPlaylist());

    broadcasts.clear();
    // A current playlist is set so the expansion can fail only because of the cancel.
    PlaylistManager.setCurrentPlaylist(new Playlist("id", "name"));
    handle(expand(PlaylistManager.ACTION_EXPAND));
    assertError(PlaylistStatus.CANCELLED_EXPANDING);
  }

  /**
   * The earlier playlist services, through the actions their names give: each hands AudioService
   * the expanded playlist, and after a cancel reports an expansion as cancelled once.
   */
  @Test
  public void earlierPlaylistServicesExpandAndCancelLikeTheCurrentOne() throws Exception {
    // AudioService's private static playlist shows what each expansion handed over.
    Field playing = AudioService.class.getDeclaredField("playlist");
    playing.setAccessible(true);
    for (String name : new String[] {"1606589011_8f92d6d063", "1606589012_42480ade26", "1606589013_a8b51c2683",
        "1606589014_4716965781", "1606589014_4782ade883", "1606589014_4c49001440", "1606589014_83304fd7ca",
        "1606589014_9315666e3b", "1606589015_b304a78f1e", "1606589015_fcba0fe6c3", "1606589016_01bb546b9e",
        "1606589016_d9631b272e", "1606589016_d9f19ab2fb", "1606591293_48d9e92a55"}) {
      Class<? extends IntentService> type =
          Class.forName("com.ralronia.anashed2.Audioplayer_" + name + "_PlaylistManager").asSubclass(IntentService.class);
      String prefix = "com.ralronia.anashed2.Audioplayer_" + name + ".PlaylistManager.";
      List<Intent> errors = TestSupport.collect(prefix + "broadcast.ERROR");
      // Every static Playlist field of the class gets a playlist, so the expansion has one to
      // fill.
      for (Field field : type.getDeclaredFields()) {
        if (field.getType() == Playlist.class) {
          field.setAccessible(true);
          field.set(null, new Playlist("id", name));
        }
      }
      IntentService copy = Robolectric.buildService(type).create().get();
      Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
      onHandleIntent.setAccessible(true);

      onHandleIntent.invoke(copy, expand(prefix + "action.EXPAND"));
      // The three tracks come from the resource arrays that expand passes.
      assertEquals(name, 3, ((Playlist) playing.get(null)).tracks.size());

      copy.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
      onHandleIntent.invoke(copy, expand(prefix + "action.EXPAND"));
      // The idle delivers the error broadcast; errors belongs to this class only, so exactly one
      // is expected.
      TestSupport.idle();
      assertEquals(name, 1, errors.size());
      assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }
  }

  private static Intent expand(String action) {
    // Names the bundled arrays of files, titles, descriptions and types by resource id.
    return new Intent(action).putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
  }

  @Test
  public void saveOrExpandWithoutACurrentPlaylistIsAnError() {
    // After reset there is no current playlist, so saving reports ERROR_SAVING and writes no file.
    handle(new Intent(PlaylistManager.ACTION_SAVE).putExtra(PlaylistManager.EXTRA_FILENAME, "saved.json"));
    assertError(PlaylistStatus.ERROR_SAVING);
    assertTrue(!new File(TestSupport.app().getFilesDir(), "saved.json").exists());

    broadcasts.clear();
    handle(new Intent(PlaylistManager.ACTION_EXPAND).putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files));
    assertError(PlaylistStatus.ERROR_EXPANDING);
  }

  /**
   * Broadcasts go through LocalBroadcastManager, so they arrive only once the main looper idles.
   */
  private void handle(Intent intent) {
    service.onHandleIntent(intent);
    TestSupport.idle();
  }

  private void assertNotLoaded(PlaylistStatus status) {
    // Only the last broadcast is checked and removed, so earlier ones in the list don't matter.
    Intent last = broadcasts.remove(broadcasts.size() - 1);
    assertEquals(PlaylistManager.PLAYLIST_NOT_LOADED, last.getAction());
    assertEquals(status.name(), last.getStringExtra(PlaylistManager.EXTRA_STATUS));
  }

  private void assertError(PlaylistStatus status) {
    // Requires exactly one broadcast, so callers clear the list between steps; the service's
    // stored status must match it.
    assertEquals(1, broadcasts.size());
    assertEquals(PlaylistManager.PLAYLIST_ERROR, broadcasts.get(0).getAction());
    assertEquals(status.name(), broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
    assertEquals(status, PlaylistManager.getStatus(service));
  }
}
