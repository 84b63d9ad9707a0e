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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606589015_fcba0fe6c3_PlaylistManager extends IntentService {

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the list outlives this service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1606589015_fcba0fe6c3_PlaylistManager() {
        super("Audioplayer_1606589015_fcba0fe6c3_PlaylistManager");
    }

    /**
     * Creates an intent that refers to this service and causes it to load the named
     * playlist.
     *
     * @param context  the context of the currently running activity or service
     * @param filename the name of the file containing the private list
     * @return the fully initialized intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589015_fcba0fe6c3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no limit in loadPlaylist; without this extra onHandleIntent would
        // default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads the private playlist contained in the given file.
     *
     * @param filename      the name of the file containing the private list
     * @param maxAgeMillis  max allowable difference between current time and the
     *                      time when the playlist was saved, in milliseconds;
     *                      if 0, there is no maximum
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is read, so time spent reading does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed read leaves playlist null. A cancel does not change the
                // status, so it stays LOADING as set by onHandleIntent; a failure is ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = currentTimeMillis - loader.timestamp;
                    // A max age of 0 or less disables the check. With a limit, a negative age
                    // (saved time after now) counts as stale; e.g. limit 86,400,000 and age
                    // 90,000,000 gives STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * reads and returns status of privately-loaded playlist from SharedPreferences.
     * @param context
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot; it must match
        // the name used in putStatus.
        SharedPreferences prefs =
                context.getSharedPreferences(getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(PRIVATE_LOADING_PREF)) {
            String name = prefs.getString(PRIVATE_LOADING_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored text is not a constant name, so renaming a
            // PlaylistStatus constant breaks reading values already stored.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * @return the prefix for actions
     */
    public static String getActionPrefix() {
        // The trailing dot is stripped by readStatus and putStatus to form the preferences file
        // name.
        return "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the current playlist to the given filename.
     * @param playlist the playlist to save (must be non-null)
     * @param filename the name of the file in which to save the playlist (must be non-null and not
     *                 "")
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an ERROR broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see this save loader; onDestroy leaves it running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path; only an IOException falls through to
                // ERROR_SAVING.
                return;
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the PLAYLIST_SAVED broadcast.
     * @param filename the name of the private file in which the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedBroadcast = new Intent();
        playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedBroadcast);
    }

    /**
     * Sets the status to the given value, and also sets it in SharedPreferences.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras; the preference copy is what the static readStatus
        // callers see.
        this.status = status;
        putStatus(Audioplayer_1606589015_fcba0fe6c3_PlaylistManager.PRIVATE_LOADING_PREF, status);
    }

    /**
     * Stores the given status in SharedPreferences under the given key.
     *
     * @param name the preference key
     * @param status    the playlist loading status
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit writes synchronously, so the stored status is current once setStatus
                // returns.
                prefsEditor.commit();
                return;
            }
        }
    }

    /**
     * Sends the ERROR broadcast.
     * @param filename the name of the private file from which the at-issue playlist was loaded or
     *                 null if the playlist was not loaded from a file
     * @param playlistId ID of the playlist causing the error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // This sends the status held when it is called, so every caller sets the status first.
        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return "true" if the PlaylistManager instance is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return "true" if the PlaylistManager instance is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return "true" if the PlaylistManager instance is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels pending loading (unless saving) and expanding operations.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so its file write is not abandoned.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 *
                        24);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked even after a successful load; in that case
                    // currentPlaylist is not replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before sending, so receivers calling
                            // getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                        }
                    }
                    else {
                        Intent playlistNotLoadedBroadcast = new Intent();
                        playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                    }
                }
                else {
                    // Reached for a missing or empty filename; no file read is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot keeps a concurrent setCurrentPlaylist from changing the list
                // during expansion.
                Playlist existingList = currentPlaylist;
                if (existingList != null) {
                    String playlistId = existingList.id;

                    // All four resource ids are required; 0 is not a valid resource id, so
                    // getStringArray throws when an extra is missing.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeFlagsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with save set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean save = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingList.id);
                        return;
                    }
                    else if (existingList != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(existingList.id, existingList
                                    .name);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescs = resources.getStringArray(trackDescsResID);
                                String[] trackTypeFlags =
                                        resources.getStringArray(trackTypeFlagsResId);
                                // The volatile field is read once into a local variable for the
                                // following calls.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = existingList.author;
                                currentExpander.coverArtUrl = existingList.coverArtUrl;
                                // Metadata comes from the existing list; the tracks come from the
                                // four resource arrays.
                                playlist = currentExpander.addTracks(trackFiles,
                                        trackTitles, trackDescs,
                                        trackTypeFlags).build();
                            }
                        }
                    }

                    // Cancellation takes precedence even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedBroadcast = new Intent();
                            playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before sending, as in the load path.
                            currentPlaylist = playlist;
                            playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedBroadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the save starts, so onDestroy will not cancel it; a null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // no action needed (handled in onStartCommand())
            }
        }
    }

    /**
     * Sets the cancelled flag to true
     * @param intent
     * @param flags
     * @param startId
     * @return  the superclass's return value
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread, so it takes effect at once instead of
            // waiting in the queue behind the running job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Actions and broadcasts share getActionPrefix(), while extras use a shorter prefix; receivers
     * match these exact strings.
     */
    private static final String ACTION_LOAD =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.ralronia.anashed2.Audioplayer_1606589015_fcba0fe6c3.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ralronia.anashed2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ralronia.anashed2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference key under which the status of private playlist loading is stored so it can be
     * interrogated by other components; values are written using putStatus().
     */
    private static final String PRIVATE_LOADING_PREF = "STATUS";
}
