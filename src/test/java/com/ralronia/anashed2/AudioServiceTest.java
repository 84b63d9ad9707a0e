/*
 * Tests AudioService playback under Robolectric with fake media players. Each test gives the
 * service a playlist, either through the static onPlaylistLoaded hook or by starting
 * AudioPlayerActivity and clicking a row, then delivers ACTION_PLAY start commands and moves the
 * main looper's clock forward. Every source is registered as lasting DURATION and preparing in
 * PREPARATION milliseconds, so idling for those spans drives preparation, playback and completion.
 * Assertions read the state and data source of the newest player's shadow, and tearDown clears the
 * static playlists so they don't carry into the next test.
 */
package com.ralronia.anashed2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String ONE = "http://127.0.0.1/one.mp3";
  private static final String TWO = "android.resource://com.ralronia.anashed2/raw/track_two";
  private static final String THREE = "http://127.0.0.1/three.mp3";
  /**
   * Applied to every registered source; a tap idles PREPARATION so a newly chosen track reaches
   * STARTED.
   */
  private static final int DURATION = 1000;
  private static final int PREPARATION = 50;

  private AudioCacheService cache;
  private AudioService service;
  private ShadowMediaPlayer player;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    Application app = RuntimeEnvironment.getApplication();
    // Every path the service may open is registered here; the downloaded file in one test is
    // registered on its own.
    for (String path : new String[] {ONE, TWO, THREE}) {
      addMediaInfo(path);
    }
    // Each new MediaPlayer overwrites player, so it always refers to the newest one; tests that
    // switch tracks keep the earlier shadow in a local.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    cache = Robolectric.setupService(AudioCacheService.class);
    // Binding AudioCacheService now returns this instance's binder, so the service and the test
    // share one cache.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    // As on a device, the first start command comes before the cache service is connected.
    service = Robolectric.buildService(AudioService.class).get();
    service.onCreate();
  }

  @After
  public void tearDown() {
    // Both classes keep their playlist in static state, which would otherwise reach the next test.
    AudioService.onPlaylistLoaded(null);
    PlaylistManager.setCurrentPlaylist(null);
  }

  private static void addMediaInfo(String path) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
  }

  private static Playlist playlist(String... paths) {
    Playlist playlist = new Playlist("id", "name");
    for (String path : paths) {
      playlist.tracks.add(new AudioItem(path, path, "", ""));
    }
    return playlist;
  }

  /**
   * Always uses start id 1, and idles long enough for a newly chosen track to be prepared and
   * started.
   */
  private void tap(int index) {
    service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_INDEX, index), 0, 1);
    idle(PREPARATION);
  }

  private static void idle(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void assertPlaying(String path) {
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    assertEquals(DataSource.toDataSource(path), player.getDataSource());
  }

  @Test
  public void playersTapPlaysTheTrackThenTheRestOfThePlaylist() throws IOException {
    TestSupport.savePlaylist(new AudioItem("One", ONE, "", ""), new AudioItem("Two", TWO, "", ""));
    AudioPlayerActivity activity = TestSupport.startPlayer(cache).get();
    ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(0).performClick();
    // The row click only queues a start of AudioService; the intent is taken from that queue and
    // delivered by hand below.
    Intent play = shadowOf(TestSupport.app()).getNextStartedService();
    assertEquals(AudioService.class.getName(), play.getComponent().getClassName());

    service.onStartCommand(play, 0, 1);
    idle(PREPARATION);
    assertPlaying(ONE);

    // 1050 ms: track one's 1000 ms of playback end at 1050 and track two's 50 ms preparation ends
    // at 1100, so track two is playing and the service still runs.
    idle(DURATION + PREPARATION);
    assertPlaying(TWO);
    assertFalse(shadowOf(service).isStoppedBySelf());

    // Another 1000 ms finishes track two, the last one; the player is released (END) and the
    // service stops itself.
    idle(DURATION);
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void playsTheDownloadedFileWhileItExists() throws IOException {
    // The track is marked downloaded and an empty file is created at the cache's path; registering
    // that path lets the fake player open it.
    assertTrue(cache.download(ONE, false, false, null));
    cache.setDownloaded(ONE, true);
    File file = new File(cache.getFilePath(ONE));
    assertTrue(file.createNewFile());
    addMediaInfo(file.getPath());
    AudioService.onPlaylistLoaded(playlist(ONE));

    tap(0);
    assertPlaying(file.getPath());

    // The second tap on the playing row stops it; once the file is deleted, the third tap plays
    // ONE from its URL, so whether the file exists is checked on each play.
    tap(0);
    assertTrue(file.delete());
    tap(0);
    assertPlaying(ONE);
  }

  @Test
  public void tapOnAnotherTrackSwitchesAndOnThePlayingTrackStops() {
    AudioService.onPlaylistLoaded(playlist(ONE, THREE));
    tap(0);
    ShadowMediaPlayer first = player;

    // Tapping another row releases the first player and starts a new one on THREE; tapping that
    // row again releases it and the service stops itself.
    tap(1);
    assertEquals(ShadowMediaPlayer.State.END, first.getState());
    assertPlaying(THREE);

    tap(1);
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void playsThePlaylistExpandedOnTheFirstStart() {
    // No playlist is saved after reset, so starting the player expands the bundled one, whose
    // second row is track_two.
    AudioPlayerActivity activity = TestSupport.startPlayer(cache).get();
    ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(1).performClick();

    service.onStartCommand(shadowOf(TestSupport.app()).getNextStartedService(), 0, 1);
    idle(PREPARATION);
    assertPlaying(TWO);
  }
}
