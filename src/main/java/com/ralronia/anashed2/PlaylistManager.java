/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued Intent
 * at a time, and reports each outcome through LocalBroadcastManager broadcasts that carry the
 * filename, playlist id or status name. EXPAND and SAVE work on the static currentPlaylist, which
 * a successful load or expand replaces. Each stage records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can read progress through getStatus
 * and the is* helpers without binding. Cancelling skips the queue: onStartCommand runs on the main
 * thread, flags the loader and expander as cancelled and stops the service, and the worker checks
 * these flags after its long steps.
 */
package com.ralronia.anashed2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
  public static final String PACKAGE_NAME = "com.ralronia.anashed2.Audioplayer_1606589013_630db9bb4d";
  public static final String SERVICE_NAME = "PlaylistManager";
  /**
   * Name of the SharedPreferences file that getStatus reads and saveStatus writes.
   */
  public static final String PREFS_NAME = PACKAGE_NAME + "." + SERVICE_NAME;
  public static final String PREF_STATUS = "STATUS";

  public static final String ACTION_CANCEL = PACKAGE_NAME + "." + SERVICE_NAME + ".action.CANCEL";  // Cancel any loading, expansion or saving currently in progress.
  public static final String ACTION_LOAD = PACKAGE_NAME + "." + SERVICE_NAME + ".action.LOAD";  // Load a playlist.
  public static final String ACTION_EXPAND = PACKAGE_NAME + "." + SERVICE_NAME + ".action.EXPAND";  // Expand a playlist.
  public static final String ACTION_SAVE = PACKAGE_NAME + "." + SERVICE_NAME + ".action.SAVE";  // Save the current playlist.
  public static final String EXTRA_FILENAME = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.FILENAME";
  /**
   * Maximum playlist file age in milliseconds; a value of 0 or less turns off the staleness check
   * in loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.MAX_AGE_MILLISECS";
  /**
   * This and the next three extras are string-array resource IDs that EXPAND passes to addTracks
   * in the order files, titles, descriptions, track types.
   */
  public static final String EXTRA_FILES_RES_ID = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.TRACK_TYPES_RES_ID";
  /**
   * Holds a PlaylistStatus name on error and not-loaded broadcasts.
   */
  public static final String EXTRA_STATUS = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.PLAYLIST_ID";
  /**
   * Ignored when the filename extra is an empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.anashed2." + SERVICE_NAME + ".extra.SAVE_AFTER_EXPANDING";

  public static final String PLAYLIST_LOADED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
  public static final String PLAYLIST_ERROR = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.ERROR";

  /**
   * Static, so the playlist outlives this service instance and other classes can reach it through
   * the getters. A successful load or expand replaces it.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Status should be changed only before/after saving the Status to memory.
  /**
   * The loader and expander are volatile because onStartCommand and onDestroy cancel them on the
   * main thread while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by ACTION_CANCEL, and read after a load and before an expansion.
   */
  private volatile boolean cancelled;
  /**
   * Set in onCreate. Every broadcast helper depends on it.
   */
  private LocalBroadcastManager broadcastManager;

  public PlaylistManager() {
    // Name given to the worker thread that runs onHandleIntent.
    super("Audioplayer_1606589013_630db9bb4d_PlaylistManager");
  }

  /**
   * Reads the persisted status, so any ContextWrapper can check progress without binding. The
   * result is UNKNOWN when the key is absent, and a stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      if (pref.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = PlaylistManager.getStatus(cw);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = PlaylistManager.getStatus(cw);

    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = PlaylistManager.getStatus(cw);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Differs from PREFS_NAME by a trailing dot. getStatus and saveStatus use PREFS_NAME.
   */
  public static String getPrefsName() {
    return PACKAGE_NAME + "." + SERVICE_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Builds an explicit Intent aimed at this service. Passing it to startService queues a load with
   * no staleness check.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Updates the field first and then persists the status. commit is synchronous, so a getStatus
   * call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.saveStatus(PREF_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader that is still pending or running is cancelled unless a save is in progress, so a save
   * on the loader is not flagged. A pending or running expander is always cancelled.
   */
  @Override
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if ((this.loader.isPending() || this.loader.isRunning())) {
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (this.expander != null) {
      if ((this.expander.isPending() || this.expander.isRunning())) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING. An
   * IOException from save leads to the same result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // A new loader that wraps the playlist replaces the field, so a cancel during the save
      // targets this loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status extra is taken from the field at send time, so every caller sets the status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the extras are read, so isLoadingOrExpanding is true for the
        // whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // A cancel that arrives during the load reports CANCELLED_LOADING. The expander field
          // may still hold one from an earlier EXPAND on this instance, and its cancelled state
          // also counts.
          if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // loadPlaylist has already set the status to FRESH. currentPlaylist is replaced before
          // the broadcast, so receivers that call getCurrentPlaylist see the new playlist.
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          }
          // A null result broadcasts the status that loadPlaylist left, such as STALE, NOT_FOUND
          // or ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }

        // Reached only when the filename extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = PlaylistManager.currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // A missing extra leaves 0, which is not a valid resource ID, so getStringArray below
          // throws Resources.NotFoundException.
          final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes the empty-string test here, so savePlaylist can later
          // receive null and report ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          final Resources resources;
          String[] files;
          String[] titles;
          String[] descriptions;
          String[] trackTypes;
          Playlist expandedPlaylist = null;
          // A cancel received before the expansion starts ends this step with no resource work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist == null || (resources = getResources()) == null) {
            expandedPlaylist = null;
          } else {
            // The expander is stored in the field before addTracks runs, so onStartCommand can
            // cancel it partway through.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              files = resources.getStringArray(filesID);
              titles = resources.getStringArray(titlesID);
              descriptions = resources.getStringArray(descriptionsID);
              trackTypes = resources.getStringArray(trackTypesID);
              // The expanded playlist keeps the source playlist's title, author, album and cover
              // art.
              expander.title = playlist.title;
              expander.author = playlist.author;
              expander.album = playlist.album;
              expander.coverArtUrl = playlist.coverArtUrl;

              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
          // Catches a cancel that arrived while addTracks or build was running. In that case the
          // built playlist is discarded.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // The steps run in this order: EXPANDED is stored, AudioService is told, currentPlaylist
          // is replaced and broadcast, and then the optional save runs. The save moves the status
          // to SAVING and then to SAVED or ERROR_SAVING, and it sends its own broadcast.
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              PlaylistManager.currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // There is no current playlist to expand, so the error carries no filename or id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist stores SAVING again once its inputs pass the null and empty checks.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        return;    // Handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // super.onStartCommand still queues this Intent, and onHandleIntent returns at once when
        // it reaches it.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return null;
    }
    try {
      // The current time is taken before open, so the age is measured from when the load began.
      long nowMillisecs = System.currentTimeMillis();
      this.loader.open(this, filename);
      // A failed open is ERROR_LOADING. A cancelled one returns null, and the caller reports it.
      if (this.loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (this.loader.isCancelled() || this.loader.hasFailed()) {
        return null;
      }
      // For example, with the one-day limit, a file 90000000 ms old is STALE. A timestamp 1000 ms
      // in the future gives an age of -1000, which is also STALE.
      long ageMilliSecs = nowMillisecs - this.loader.timestamp;
      if ((maxAgeMilliSecs > 0) && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist playlist = this.loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told only after the status is FRESH. The caller publishes currentPlaylist
      // and the broadcast only after the cancel check.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }
}
