/*
 * Runs playlist loading, expansion and saving as queued background work, keeps the current
 * playlist in one static field, and reports every outcome through app-local broadcasts. Work
 * intents are handled one at a time on the IntentService worker thread. A load reads a stored
 * playlist and checks its age. An expansion builds a new playlist from four string-array resources
 * under the current playlist's id and name, and can save it afterwards. A save writes the current
 * playlist. Each status change is also persisted in shared preferences, so static helpers can
 * report progress without a service instance, while cancel intents act at once from onStartCommand
 * by flagging the loader and expander.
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

/**
 * Manages loading, saving, and expanding of playlists.
 * Handles intents of the following form:
 * * LOAD: load a serialized playlist from app storage
 * * EXPAND: expand the loaded playlist with the tracks listed in resource arrays
 * * SAVE: serialize the loaded playlist to app storage
 * * CANCEL: cancel any operations currently in progress
 * Broadcasts intents as follows:
 * * PLAYLIST_LOADED: the playlist has been loaded and can be fetched with getLoadedPlaylist().
 * * PLAYLIST_NOT_LOADED: no playlist could be loaded from the given file.
 * * PLAYLIST_EXPANDED: the playlist has been expanded into a new Playlist object,
 * which can be fetched with getLoadedPlaylist().
 * * PLAYLIST_SAVED: the playlist has been saved.
 * * ERROR: there was an error while loading, saving or expanding a playlist
 */
public class Audioplayer_1606589015_b304a78f1e_PlaylistManager extends IntentService
{
    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Expander for the current expansion, cancelled from onStartCommand or onDestroy while the
     * worker thread may be building with it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance; it is set just before the loaded or expanded
     * broadcast is sent, so receivers can fetch it with getLoadedPlaylist, and it is the source
     * playlist for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; every change goes through setStatus, and error and
     * not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;

    /**
     * Name of the preferences file that holds the persisted status, read by the static helpers
     * through any ContextWrapper.
     */
    private final static String PREFS_NAME = "com.ralronia.anashed2.Audioplayer_1606589015_b304a78f1e.PlaylistManager";

    private final static String STATUS = "STATUS";

    private final static String PREFIX
            = "com.ralronia.anashed2.Audioplayer_1606589015_b304a78f1e.PlaylistManager.";

    private final static String ACTION_PREFIX
            =  PREFIX
            +"action.";

    public final static String BROADCAST_PREFIX
            = PREFIX
            +"broadcast.";

    /**
     * Extra keys use their own prefix and not PREFIX, so senders must use these constants rather
     * than build the keys themselves.
     */
    private final static String EXTRA_PREFIX
            = "com.ralronia.anashed2.PlaylistManager.extra.";

    public final static String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    public final static String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    public final static String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +"PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX +"ERROR";

    /**
     * The four resource-id extras name string arrays; each falls back to 0 when the sender omits
     * it.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    /**
     * Only takes effect together with a non-empty EXTRA_FILENAME in the same EXPAND intent.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";


    /**
     * IntentService uses the given name for its worker thread, here the simple class name.
     */
    public Audioplayer_1606589015_b304a78f1e_PlaylistManager()
    {
        super(Audioplayer_1606589015_b304a78f1e_PlaylistManager.class.getSimpleName());
    }

    /** Creates an intent that loads the given playlist file regardless of its age
     * (a max age of 0 disables the age check).
     */
    static Intent createLoadIntent(Context context, String currentPlaylistFilename)
    {
        // Explicit intent bound to this service class, so it is delivered only here.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1606589015_b304a78f1e_PlaylistManager.class);

        // putExtra returns the intent, so the calls chain; passing 0L overrides the 24-hour
        // default that onHandleIntent applies when the extra is missing.
        intent.putExtra(EXTRA_FILENAME, currentPlaylistFilename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** deserializes a Playlist from disk
     *
     * @param filename
     * @param maxAgeInMillis maximum age of the stored playlist; 0 or less accepts any age
     * @return Playlist object, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        Playlist playlist = null;
        // start loading Playlist
        playlistStorage = new Playlist.PlaylistLoader();
        // The loader is kept in the field before open so a CANCEL arriving during open can reach
        // it.
        if (playlistStorage != null)
        {
            try
            {
                // The clock is read before open, so age is measured from when loading began, not
                // after the file has been read.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistStorage.open(this, filename);
                // If the load was cancelled, the status is left unchanged (still LOADING from
                // onHandleIntent) and null is returned; a failed one gives ERROR_LOADING.
                if (playlistStorage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistStorage.isCancelled()
                        && !playlistStorage.hasFailed()
                        )
                {
                    // Worked example with the 86,400,000 ms default: a playlist saved 2 h ago
                    // gives diff 7,200,000 and loads as FRESH; one saved 25 h ago gives 90,000,000
                    // and is STALE with null returned. A timestamp in the future gives a negative
                    // diff and is also STALE unless maxAgeInMillis is 0 or less.
                    final long diffMillis = currentTimeMillis - playlistStorage.timestamp;
                    if (maxAgeInMillis <= 0
                            || (diffMillis >= 0
                            && diffMillis <= maxAgeInMillis
                    ))
                    {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // decides whether to send the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and the stored value together, so readStatus in other components sees the
     * same status as this service.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatusPref(STATUS, status);
    }

    /** Broadcast the result of a playlist expansion
     *
     * @param dest The new playlist object; nothing is broadcast if it is null
     */
    private void broadcastPlaylistExpanded(Playlist dest)
    {
        // A null result leaves loadedPlaylist untouched and sends nothing.
        if (dest != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = dest;
            intent.putExtra(EXTRA_PLAYLIST_ID,dest.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The status extra comes from the field, so each caller sets the failure status before
        // calling; filename and id extras are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null)
        {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId!=null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // loadedPlaylist is replaced before sending, so a receiver calling getLoadedPlaylist
            // sees this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // If no status was ever written, UNKNOWN is returned.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no STATUS key, UNKNOWN is returned; a stored value is always written from name(),
        // so valueOf maps it back to the same constant.
        if (prefs != null && prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    private void writeStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows setStatus.
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * This and the two helpers below read the persisted status, not the instance field, so they
     * work from any component and reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts go through this local manager, so they reach only receivers in this app's
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending load is marked cancelled on destroy, but not while status is
        // SAVING, so a save in progress is not interrupted this way.
        if (status != PlaylistStatus.SAVING
                && playlistStorage != null
                && (playlistStorage.isPending()
                || playlistStorage.isRunning()))
        {
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning()
                || playlistExpander.isPending())
                ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist pl, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast carrying the filename.
        if (pl != null && filename != null && !"".equals(filename)
                )
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(pl);
            if (playlistStorage == null) {
                return;
            }
            try
            {
                playlistStorage.save(this,filename);
                // SAVED is stored before the saved broadcast, so receivers reading the status see
                // the final value.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 1000*3600*24 = 86,400,000 ms, i.e. 24 hours;
                // createLoadIntent passes 0 to accept any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000*3600*24);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                    // Cancellation from any source takes precedence over the load result: even
                    // when a playlist was read, CANCELLED_LOADING is stored and an error broadcast
                    // is sent instead of a loaded one.
                    if (cancelled
                            || ((playlistStorage != null
                            && playlistStorage.isCancelled()))
                            || ((playlistExpander != null
                            && playlistExpander.isCancelled()))
                            )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            // The status sent here tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        else
                        {
                            // Stores the playlist in loadedPlaylist and sends its id and filename.
                            broadcastPlaylistLoaded(filename,playlist);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted first, so isExpanding and the other two helpers report
                // true throughout.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so all later steps work on the same
                // playlist object.
                final Playlist currentPlaylist = loadedPlaylist;
                final String currentPlaylistId;
                if (currentPlaylist != null)
                {
                    currentPlaylistId = currentPlaylist.id;
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test and is then rejected inside savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                    String[] files, titles, descriptions, trackTypes;
                    final Playlist expandedPlaylist;
                    // A cancel that arrived before the expansion began stops it here with
                    // CANCELLED_EXPANDING, without reading any resources.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander keeps the current playlist's id and name, so the
                            // expanded playlist stands in for it under the same id.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null)
                            {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Cover art is carried over explicitly, since the expander is
                                // created only with id and name.
                                expander.coverArtUrl = currentPlaylist.coverArtUrl;

                                // The four arrays are passed as read from resources; how they are
                                // combined into tracks is up to PlaylistExpander.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                    // A cancel that reached the expander during building wins over any result it
                    // produced.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // The broadcast also stores the expanded playlist in loadedPlaylist; an
                        // optional save follows, and its status (SAVED or ERROR_SAVING) then
                        // replaces EXPANDED.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // Without a loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    currentPlaylistId=null;
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here even for invalid input; savePlaylist then replaces it with
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this intent is handled, which may be
                // the result of an earlier expansion.
                Playlist pl = loadedPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
        // once instead of waiting behind queued work; stopSelf then asks the service to stop,
        // which leads to onDestroy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
