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
 * A {@link android.app.IntentService} subclass which runs in a background thread to process requests to load or save a customized
 * {@link Playlist}. It can be started with a Playlist filename and an {@link android.content.Intent} with action {@link #ACTION_LOAD},
 * or with an {@link android.content.Intent} with action {@link #ACTION_EXPAND} to expand the current Playlist; it can also be started
 * with an {@link android.content.Intent} action {@link #ACTION_SAVE} to start saving the current Playlist.
 * 
 * During the Playlist load, expansion and save processes, the current status is persisted so it becomes easier for UI components
 * to determine what sort of actions to allow or restrict.
 * 
 */
public class Audioplayer_1606589014_4c49001440_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of this service and by the static accessors. It
     * outlives the service between requests and is replaced only after a successful load or
     * expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null; // Current playlist (either loaded or expanded)
    /**
     * In-memory copy of the status. setStatus also writes it to SharedPreferences, which is what
     * the static status checks read.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch loader and
     * expander while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set by ACTION_CANCEL it is never reset, so every later request on this instance is
     * treated as cancelled.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Creates the IntentService, naming its worker thread.
     * 
     * @see android.app.IntentService#onHandleIntent
     * 
     */
    public Audioplayer_1606589014_4c49001440_PlaylistManager() {
        super("Audioplayer_1606589014_4c49001440_PlaylistManager");
    }

    /**
     * Gets an Intent with action {@link #ACTION_LOAD} that can be used to start loading a {@link Playlist} with the given filename.
     * 
     * @param context The current Context, which will be used to construct the Intent.
     * @param filename The filename of the Playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589014_4c49001440_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This extra must be put explicitly. When it is absent, onHandleIntent falls back to
        // DEFAULT_MAX_AGE_MILLISECS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero just effectively disables the stale check
        
        return intent;
    }

    /**
     * Attempts to load the {@link Playlist} from the specified file, performing a basic check to see if it's recent enough based on
     * the provided max age value
     * 
     * @param filename Filename of the playlist to load
     * @param maxAgeMillis The maximum age of the specified playlist in milliseconds; if no value is provided, or if the value is not 
     * greater than zero, then the check will be skipped.
     * 
     * @return The loaded playlist, if it can be loaded and is not stale; otherwise, return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local so that ACTION_CANCEL and onDestroy can mark this
        // load as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null, with ERROR_LOADING for a failure. The caller then broadcasts
                // cancellation or NOT_LOADED.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return loadedPlaylist;
                }

                // Example: with lastModified 90,000,000 ms before currentTime and the one-day
                // maximum of 86,400,000 ms, the age exceeds the limit and the playlist is STALE.
                long loadedAgeMillis = currentTime - loader.timestamp;
                // A negative age means lastModified is later than the current time, and it is also
                // rejected. A maxAgeMillis of zero or less skips the whole check.
                if ((maxAgeMillis > 0) && ((loadedAgeMillis < 0) || (loadedAgeMillis > maxAgeMillis))) {
                    // Demand that the playlist be reloaded and not used now.
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
            
                // FRESH is persisted before AudioService is notified, so anything it triggers
                // already sees the new status.
                loadedPlaylist = loader.readPlaylist(this); 
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two exception paths reach this with a non-null status; the success and
            // stale paths have already set theirs.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return loadedPlaylist;
    }
    
    /**
     * Reads the persisted value, so it reports the last status written, even one from an earlier
     * run of the service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
            // The stored string must be an enum constant name. putStatus writes it with name(),
            // which keeps the round trip exact.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static final String ACTION_PREFIX =     "com.ralronia.anashed2.Audioplayer_1606589014_4c49001440.PlaylistManager";
    /**
     * Adds the trailing dot that ACTION_PREFIX itself lacks.
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }

    /* ACTIONS HANDLED BY THIS SERVICE */
    static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /* INTENT EXTRAS */
    static final String EXTRA_PREFIX = "com.ralronia.anashed2.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS_CODE = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The preferences file shares its name with the action prefix.
     */
    private static final String PREFERENCES_KEY = ACTION_PREFIX;
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // One day
    
    /**
     * Used to quickly update the current playlist to point to the newly loaded or expanded playlist.
     * 
     * @param playlist The playlist that is the newly loaded or expanded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Only swaps the reference; no status change and no broadcast.
        currentPlaylist = playlist;
    }

    /**
     * Attempts to save the specified {@link Playlist} in the named file.
     * @param playlist The playlist to save.
     * @param filename The filename to use in the saving operation.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input goes straight to ERROR_SAVING without passing through SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        // Reuses the loader field for saving. While the status is SAVING, onDestroy leaves this
        // loader's state alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                    return;
            }
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
    }
    
    /**
     * Every status change goes to both the field and SharedPreferences, keeping the two in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    /* KEYS TO PLAYLIST BROADCASTS */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    // Supported PlaylistManager broadcast actions:
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";  // Playlist loaded
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";  // Playlist NOT loaded
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";  // Playlist expanded
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";    // Playlist saved
    public static final String ACTION_ERROR = BROADCAST_PREFIX + ".ERROR";      // Error performing operation (see EXTRA_STATUS_CODE)

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void putStatus(String status_key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(status_key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before setStatus returns.
                prefsEditor.commit();
            }
        }
    }
    
    /*
     * Sends an ACTION_ERROR broadcast carrying the current status and, when known, the filename and playlist id.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS_CODE, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static utility method that returns the current playlist.
     * @return The current playlist that is the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static utility method that just checks to see whether the Playlist is currently undergoing expansion.
     * @return True if the playlist is expanding; false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static utility method that just checks to see whether the Playlist is currently undergoing loading or expansion
     * @return True if the playlist is loading or expanding; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Static utility method that just checks to see whether the Playlist is currently undergoing saving or expansion
     * @return True if the playlist is saving or expanding; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created here because every broadcast sent from onHandleIntent depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save can run to completion.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel any load still running
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * In an IntentService, onHandleIntent() is invoked on a worker thread to process
     * requests. When completed, the service automatically stops itself, so the code
     * does not have to call stopSelf(). IntentService will do this AFTER it finishes
     * processing all the Intents that were queued for this service.
     */
    @Override protected void onHandleIntent(Intent intent) {
        String filename;

        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked. An empty name therefore moves
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            
            filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); // Defaults to one day
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Also catches an expander left cancelled by an earlier expansion on this instance.
            if (cancelled || ((loader != null) && loader.isCancelled()) || // If we are stopping the service or the load was cancelled
                             ((expander != null) && expander.isCancelled()) ) {  // or the playlist expansion was cancelled, avoid sending stale data to the client
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            }
            else {
                // The status extra carries whatever loadPlaylist left behind, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent newPlaylistIntent = new Intent();
                    newPlaylistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newPlaylistIntent.putExtra(EXTRA_STATUS_CODE, status.name());
                    newPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newPlaylistIntent);
                }
                else if (playlist != null) {
                    Intent newPlaylistIntent = new Intent();
                    newPlaylistIntent.setAction(ACTION_PLAYLIST_LOADED);
                    newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers calling getCurrentPlaylist get this
                    // playlist.
                    currentPlaylist = playlist;
                    newPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(newPlaylistIntent);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist mid-expansion.
            final Playlist unexpandedPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (unexpandedPlaylist != null) {
                final String  playlistId = unexpandedPlaylist.id;
                // Callers must supply all four resource ids. The 0 default is not a valid resource
                // id.
                final int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int     descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int     trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String  altFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveExpandedPlaylist = (("".equals(altFilename) == false) &&
                                                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                // The flag is checked once, before expanding. A cancel that arrives during
                // expansion is seen through expander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                    	expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null) {
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descsResId);
                            final String[] paths = resources.getStringArray(filesResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carries these fields over from the unexpanded playlist. The id and
                            // name go through the constructor.
                            expander.author = unexpandedPlaylist.author;
                            expander.coverArtUrl = unexpandedPlaylist.coverArtUrl;
                            expandedPlaylist = expander.addTracks(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins even if a playlist was built, so no EXPANDED broadcast goes
                // out for it.
                if ((expander != null) && expander.isCancelled()) { // If the playlist expansion was cancelled, avoid sending stale data to the client
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // LocalBroadcast a new intent showing it's done.
                    if (expandedPlaylist != null) {
                        Intent newPlaylistIntent = new Intent();
                        newPlaylistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, so receivers read the expanded playlist.
                        currentPlaylist = expandedPlaylist; 
                        newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(newPlaylistIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, altFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else {
                // Reached when no playlist has been loaded or expanded yet.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            // May be null if nothing has been loaded; savePlaylist then reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, saveFilename);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread because onHandleIntent processes intents one at a time. A
        // queued cancel would otherwise arrive only after the work it is meant to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel any load or expansion that is still running
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel any load still running
            }
            if (expander != null) {
                expander.cancel(); // Cancel any current expansion still running
            }
            stopSelf();
        }
        
        // The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL
        // and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
