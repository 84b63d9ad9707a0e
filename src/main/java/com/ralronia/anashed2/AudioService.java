/*
 * Plays playlist tracks with one MediaPlayer at a time. ACTION_PLAY picks a track; play releases
 * the previous player, resolves the source through the bound AudioCacheService and prepares
 * asynchronously, then onPrepared starts playback and onCompletion moves to the next index. The
 * playlist is static and set through PlaylistManager's callbacks. A play requested before the
 * cache is bound is remembered in playingIndex and resumed by onServiceConnected; a bad index or
 * running past the last track stops the service.
 */
package com.ralronia.anashed2;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that a PlaylistManager handed over, from the audio cache when a
 * track has been downloaded, and goes on to the next track when one completes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
  public static final String ACTION_PLAY = "com.ralronia.anashed2.AudioService.action.PLAY";  // Play the track at EXTRA_INDEX, or stop it if it is the one playing.
  public static final String EXTRA_INDEX = "com.ralronia.anashed2.AudioService.extra.INDEX";

  /**
   * Static so that the playlist outlives the service. PlaylistManagers set it from their worker
   * threads.
   */
  private static volatile Playlist playlist;

  private MediaPlayer player;
  /** The track playing or waiting for the cache service; -1 when none. */
  private int playingIndex = -1;
  private AudioCacheService cacheService;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
      // A null player means the remembered play stopped short at the missing cache service.
      if (playingIndex >= 0 && player == null) {
        play(playingIndex);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  /** Called with a playlist just loaded from file, before PlaylistManager makes it current. */
  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  /** Called with the expanded playlist, before PlaylistManager makes it current. */
  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
      int index = intent.getIntExtra(EXTRA_INDEX, -1);
      // A repeated index stops playback; a missing extra defaults to -1, which also stops when
      // nothing is playing, since playingIndex is then -1 too.
      if (index == playingIndex) {
        stop();
      } else {
        play(index);
      }
    }
    // Not restarted after being killed, so a play request has to come again.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only: binding is refused.
    return null;
  }

  @Override
  public void onDestroy() {
    release();
    unbindService(cacheConnection);
    super.onDestroy();
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Example: with 5 tracks, finishing index 4 asks for index 5, which is out of range, so play
    // stops the service.
    play(playingIndex + 1);
  }

  /** Stops when the playlist has no track at index. */
  private void play(int index) {
    // release resets playingIndex to -1, so it has to run before the new index is stored.
    release();
    Playlist current = playlist;
    // The volatile field is read once into current, so the bounds check and the lookup below see
    // the same playlist.
    if (current == null || index < 0 || index >= current.tracks.size()) {
      stop();
      return;
    }
    playingIndex = index;
    // The first request arrives before the cache service is bound; onServiceConnected plays it.
    if (cacheService == null) {
      return;
    }
    String source = getSource(current.tracks.get(index).path);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    try {
      // android.resource uris need the context-based overload; every other source, file path or
      // http url alike, is passed as a string.
      if (source.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + ":")) {
        player.setDataSource(this, Uri.parse(source));
      } else {
        player.setDataSource(source);
      }
      // Preparing asynchronously keeps a slow stream from blocking the main thread; onPrepared
      // starts playback.
      player.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      stop();
    }
  }

  /** The downloaded file when the cache holds one for path, otherwise path itself. */
  private String getSource(String path) {
    if (cacheService.isCached(path)) {
      String filePath = cacheService.getFilePath(path);
      // A record marked downloaded whose file is gone falls back to the original path.
      if (new File(filePath).exists()) {
        return filePath;
      }
    }
    return path;
  }

  private void stop() {
    release();
    stopSelf();
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    // Reset even when there is no player, so a play still waiting for the cache service is
    // cancelled too.
    playingIndex = -1;
  }
}
