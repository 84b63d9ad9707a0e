/*
 * Runs playlist work one intent at a time on an IntentService worker thread: loading from a file,
 * expanding the cached playlist with tracks from string-array resources, and saving to a file,
 * with the intent action choosing which. Each step sets a status that is held in a volatile field
 * and also committed to private SharedPreferences under the key "STATUS", so the static is* checks
 * can read it from other components. Results go out through LocalBroadcastManager as loaded,
 * not-loaded, expanded, saved or error broadcasts, and error broadcasts carry the current status
 * name. The last loaded or expanded playlist is kept in a static field that getCurrentPlaylist
 * exposes, while a cancel intent is acted on in onStartCommand on the calling thread.
 */
package com.ralronia.anashed2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606589016_01bb546b9e_PlaylistManager extends IntentService
{
  public static String getPreferencesName() {
    return "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.";
  }
  
  private static final String ACTION_LOAD = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.action.LOAD";
  private static final String ACTION_CANCEL = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.action.SAVE";
  /**
   * Extra keys use a shorter prefix than the action names, so senders and receivers must use these
   * exact strings.
   */
  private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID";
  private static final String BROADCAST_ERROR = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_EXTRA_FILENAME = "com.ralronia.anashed2.PlaylistManager.extra.FILENAME";
  private static final String BROADCAST_EXTRA_STATUS = "com.ralronia.anashed2.PlaylistManager.extra.STATUS";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * 86400000 ms is 24 h. It applies only when a load intent has no max-age extra, and
   * createLoadIntent always puts 0.
   */
  private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
  /**
   * These are written on the worker thread in onHandleIntent and read or changed from
   * onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced after a successful load or expand, and read by the expand and save branches.
   */
  private static Playlist currentPlaylist;

  /**
   * Set in onCreate, which runs before any intent is delivered, and used by every broadcast.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
   * for a stored string that is not a PlaylistStatus name, so only writeStatus should write this
   * key.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This must be the same name writeStatus opens, or the stored status would not be found and
    // UNKNOWN would be returned.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public Audioplayer_1606589016_01bb546b9e_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1606589016_01bb546b9e_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist, so the file is loaded however old it
   * is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // Naming the service class makes this an explicit intent, and ACTION_LOAD selects the load
    // branch in onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589016_01bb546b9e_PlaylistManager.class);
    intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the playlist is stale, missing, unreadable, cancelled or failed, and the
   * status records which. The time is taken before the header is read, and a future timestamp
   * (negative age) also counts as stale. Example: with the default max age of 86400000 ms (24 h),
   * a header 25 h old gives STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // A new loader per call is stored in the field, so a cancel in onStartCommand or onDestroy
    // reaches this load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try {
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Only go on when the loader was neither cancelled nor failed
        if ((!loader.isCancelled()) && (!loader.hasFailed())) {
          // Example: now 100000000 and timestamp 10000000 give an age of 90000000, which is over
          // 86400000, so the status is STALE and readPlaylist is skipped.
          long age = now - loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService receives the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * IntentService runs onHandleIntent for one intent at a time on its worker thread, so a cancel
   * is handled here to reach a load or expand that is already running. Once set, the flag stays
   * true for this instance, so loads and expands queued later also end as cancelled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // The state is set directly, so the isCancelled checks in loadPlaylist and onHandleIntent
        // see the cancel.
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which also cancels a loader or expander that is still
        // pending or running.
        stopSelf();
      }
    }
    // The cancel intent is still queued to the worker, where the empty ACTION_CANCEL branch
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // The status is saved to preferences, so other components calling isLoadingOrExpanding see
        // LOADING while this runs.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
        // A missing extra falls back to 24 h, while createLoadIntent sends 0, which turns the age
        // check off.
        long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
        // When the filename is null, broadcastError leaves the filename extra out.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMS);
          // Cancellation is checked first, so a cancelled request reports an error even if a
          // playlist was loaded.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory("android.intent.category.DEFAULT");
              // Set before the broadcast so receivers that call getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
              // Receivers get both the file they asked for and the id of the playlist that was
              // read from it.
              broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
            broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        
        // It is read once into a local, so the same playlist is used for the id, the expander and
        // the error broadcasts even if currentPlaylist changes.
        Playlist cached = currentPlaylist;
        // Expanding needs a playlist from an earlier load, or one passed to setCurrentPlaylist.
        if (cached == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // The id is kept for the error broadcasts below.
          String playlistId = cached.id;
          // Callers must supply all four array ids. Resources.getStringArray throws
          // NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
          // Only an empty filename turns saving off here. A null filename still passes, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename) ? false : true) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          // Only the flag is checked here, and a cancel arriving later is seen through
          // expander.isCancelled after the build.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, cached.id);
            return;
          }
          else {
            Resources resources = null;
            if (cached != null) {
              resources = getResources();
              if (resources != null) {
                // Stored in the field so that onStartCommand and onDestroy can cancel it while
                // addTracks runs.
                expander = new Playlist.PlaylistExpander(cached.id, cached.name);
                if (expander != null) {
                  // The four arrays are passed to addTracks as they are, and their lengths are not
                  // compared here.
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander pe = expander;
                  // The id and name go to the constructor and the cover art and author are copied,
                  // so the expanded playlist keeps the cached playlist's identity.
                  pe.coverArtUrl = cached.coverArtUrl;
                  pe.author = cached.author;
                  
                  playlist = pe.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast, as in the load branch.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before the broadcast, so receivers that read it get
              // the expanded playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
              
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the expanded broadcast on the same worker thread, and the status
            // then moves to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          } else {
            // Reached when no expander or resources were available or build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the last load, expand or setCurrentPlaylist left, and a null playlist
        // ends in ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {}
    }
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast. This
   * replaces the loader field, so a cancel or onDestroy now acts on the save loader.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // This loader wraps the given playlist, and save writes it to the named file.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // The early return keeps a successful save from reaching the error path below.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for invalid arguments or after a caught IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Every status change is saved to preferences because the static is* checks read preferences,
   * not this field.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is readable as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    // This action string is written inline rather than as a constant, so receivers must match it
    // exactly.
    broadcast.setAction("com.ralronia.anashed2.Audioplayer_1606589016_01bb546b9e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Reports the current status, so callers must call setStatus before this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
    // Null values are left out, so receivers get null from getStringExtra for them.
    if (filename != null) {
      broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy()
  {
    // A load that is still running is cancelled, but not while saving, so a save in progress is
    // not interrupted.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // The expander is cancelled whatever the status is.
    if ((expander != null) && (
      (expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * The playlist is static, so it is shared across service instances and kept after this service
   * is destroyed.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Lets another component supply the playlist that a later expand or save will use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    // The stored status outlives the service, so this reflects the last setStatus call from any
    // run.
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
}
