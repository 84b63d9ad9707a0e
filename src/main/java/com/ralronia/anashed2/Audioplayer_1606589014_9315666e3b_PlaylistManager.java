/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Clients start it with
 * action intents (createLoadIntent builds the load one), and onHandleIntent dispatches on the
 * action. Every step records a PlaylistStatus through setStatus, both in a field and in
 * SharedPreferences, so the static readStatus helpers can report progress from any context.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first.
 * Cancel intents are acted on in onStartCommand, which flags the loader and expander that are in
 * progress.
 */
package com.ralronia.anashed2;

import static com.ralronia.anashed2.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads/Expands/Saves the playlists in a worker thread
 */
public class Audioplayer_1606589014_9315666e3b_PlaylistManager extends IntentService {

    /**
     * Serves as the SharedPreferences file name and as the prefix of the action and broadcast
     * strings.
     */
    private static final String PREFS = "com.ralronia.anashed2.Audioplayer_1606589014_9315666e3b.PlaylistManager";

    // Status
    public static final String STATUS = "STATUS";

    // Actions
    private static final String ACTION_PREFIX = PREFS + ".";
    /**
     * onHandleIntent and onStartCommand compare incoming actions against these full strings with
     * equals.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";


    // Extras
    public static final String EXTRA_PREFIX = "com.ralronia.anashed2.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Broadcasts
    public static final String BROADCAST_PREFIX = PREFS + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Max age used when a load intent carries no max age (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Set once a cancel request has been received.
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus also mirrors the value into preferences.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Held in fields so that a cancel arriving on the main thread can reach the instance that is
     * currently working.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE operate on whatever this
     * holds.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1606589014_9315666e3b_PlaylistManager() {
        super("Audioplayer_1606589014_9315666e3b_PlaylistManager");
    }

   static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1606589014_9315666e3b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, because loadPlaylist tests the age only
        // when maxAgeMillis is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file and builds it.
     * @param filename the file to load the playlist from
     * @param maxAgeMillis the max age for the loaded playlist; if positive and
     * the playlist is older, or its timestamp lies in the future, it is
     * considered stale and is not built.
     * @return playlist {@code Playlist} the built playlist, or null if the
     * playlist could not be loaded or was stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return (playlist);

        long timeBeforeLoading, ageMillisBeforeLoading;

        try {
            // The clock is read before opening, so the age is measured from the moment loading
            // started rather than from when reading finished.
            timeBeforeLoading = System.currentTimeMillis();
            playlistLoader.open(this, filename);

            // If loading was interrupted, don't try to build the playlist
            if (playlistLoader.hasFailed() ||
                    playlistLoader.isCancelled())
                return (playlist);

            // Example: with a timestamp 1000 ms before the load and the one-day max age, the age
            // is 1000, so the playlist is fresh. A timestamp after the load start gives a negative
            // age and counts as stale.
            ageMillisBeforeLoading = timeBeforeLoading - playlistLoader.timestamp;

            if (maxAgeMillis > 0 &&
                    (ageMillisBeforeLoading < 0 ||
                            ageMillisBeforeLoading > maxAgeMillis)) {
                setStatus(STALE);
                return (playlist);
            }

            // The playlist is read only after the age check passes. FRESH is set before
            // AudioService is notified.
            playlist = playlistLoader.readPlaylist(this);
            setStatus(FRESH);

            // Update the playlist for Service subclass
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A null return with NOT_FOUND, STALE or ERROR_LOADING set is reported by
            // onHandleIntent as PLAYLIST_NOT_LOADED, with that status attached.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return (playlist);
    }

    /**
     * Reads the persisted status so that code outside the service can query it. A stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Falls back to UNKNOWN when no status has been stored.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS,
                ContextWrapper.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS,
                    UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return (status);
    }
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

        /**
         * Lets callers provide the playlist that EXPAND and SAVE will use without running a LOAD
         * first.
         */
        static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    /**
     * Saves a Playlist to the given file using a {@link Playlist.PlaylistLoader}
     * and broadcasts the result.
     *
     * @param playlist {@code Playlist} the Playlist to save
     * @param filename The filename to store the Playlist in internally
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty filename ends with ERROR_SAVING and an error broadcast;
        // SAVING is not set on this path.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null /* playlistId */);
            return;
        }

        setStatus(SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            // On success the status moves to SAVED, and PLAYLIST_SAVED is then broadcast with the
            // filename.
            playlistLoader.save(this, filename);
            setStatus(SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        broadcastPlaylistSaved(filename);
    }



    /**
     * The field is written before the preference, and broadcastError reads the field, so every
     * caller sets the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }



    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, ContextWrapper.MODE_PRIVATE);
        if(prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null)
            return;

        editor.putString(pref, status.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the current field. The filename and playlist id extras are
        // added only when they are non-null, so receivers must handle their absence.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * These static checks read the persisted status, which lets an activity ask whether work is in
     * progress without binding to the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == LOADING ||
                status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == SAVING ||
                status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expansion that is still in progress.
        if (status != SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() ||
                        playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // An expander that is still pending or running is cancelled through its own cancel method.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                        playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; intents from
            // createLoadIntent carry 0, which skips the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename ends with ERROR_LOADING before any loader is created.
            if (filename == null ||
                    "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null /* playlistId */);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel flag, a failed loader or a cancelled expander are all reported the same
            // way, as CANCELLED_LOADING with an error broadcast.
            if (cancelled ||
                    (playlistLoader != null &&
                            playlistLoader.hasFailed()) ||
                    (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null /* playlistId */);
            }
            // This should handle when the loader returns maxAgeExceeded
            else if (playlist == null) {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
            } else if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(playlistLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);

            // Expansion starts from the playlist last loaded, expanded or set; if there is none,
            // the result is ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;

            // The four ids name string arrays, which are passed to addTracks in this order: files,
            // titles, descriptions, track types.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only for a non-empty filename. A null filename still passes this
            // test, and savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = (
                    !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false) :
                            false);
            String[] fileNames;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            Playlist playlist = null;

            // A cancel that arrived before expansion began stops here, reporting
            // CANCELLED_EXPANDING with the source playlist id.
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new playlist keeps the source id and name, copies its title, and
                    // receives the tracks from the resource arrays when build is called.
                    playlistExpander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        fileNames = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.title = sourcePlaylist.title;

                        playlist = playlistExpander.addTracks(
                                fileNames, titles, descriptions, trackTypes
                        ).build();
                    }
                }
            }

            // A cancel that arrives during expansion discards the result, even if build returned a
            // playlist.
            if (playlistExpander != null &&
                    playlistExpander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // Order here: status becomes EXPANDED, AudioService is notified, currentPlaylist
                // is replaced and PLAYLIST_EXPANDED is broadcast, and only then is the optional
                // save run, which moves the status on to SAVED or ERROR_SAVING.
                setStatus(EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The SAVING status is visible to isSavingOrExpanding before savePlaylist checks its
            // arguments.
            setStatus(SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand.
        }
    }

    // Handles cancel requests as soon as they arrive, before they are queued
    // for onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel reaches the current
        // task without waiting behind it in the worker queue.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }
        // The cancel intent is still handed to super, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }
}
