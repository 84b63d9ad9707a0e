/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The static currentPlaylist is
 * the shared result: a load or an expand replaces it, a save writes it to a file, and other
 * classes read or set it through the static accessors. Each status change is stored in the status
 * field and also committed to private SharedPreferences, so readStatus and the isXxx helpers can
 * check progress from any ContextWrapper. A cancel intent is handled in onStartCommand on the main
 * thread and sets flags that the worker checks between its steps.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606589011_8f92d6d063_PlaylistManager extends IntentService {
    /**
     * Request actions. LOAD, EXPAND and SAVE are handled one at a time in onHandleIntent; CANCEL
     * is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.action.CANCEL";
    /**
     * Result broadcast actions. Every outcome of a request sends exactly one of these, apart from
     * a cancel that arrives while a load or expand is still running.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.ralronia.anashed2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ralronia.anashed2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * SharedPreferences file holding the status under KEY_PLAYLIST_STATUS, so it can be read
     * without a reference to the service.
     */
    private static final String PREFS_NAME = "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    // The current playlist
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel. playlistStore holds the loader of the most recent load or
     * save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set once by a cancel intent and never cleared in this instance, so every later request
     * handled by the same instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; broadcastNotLoaded and broadcastError send its name, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1606589011_8f92d6d063_PlaylistManager() {
        // Must pass a name to the Intentservice constructor, for naming the worker thread
        super("Audioplayer_1606589011_8f92d6d063_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted. An intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589011_8f92d6d063_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failed open
     * gives ERROR_LOADING, and a cancelled one leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        Playlist playlist = null;
        
        // Publishing the new loader to the field before open lets onStartCommand mark it CANCELLED
        // while the file is still being read.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started. Example: now 1,000,000, timestamp 400,000, maxAge 500,000: age 600,000
                // is over the limit, so the result is STALE.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistStore.isCancelled()
                        && !playlistStore.hasFailed()) {
                    final long fileAge = now - playlistStore.timestamp;
                    // A negative age means the stored timestamp is later than now; that is treated
                    // as stale too.
                    if (maxAge > 0
                            && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService gets the playlist here, before onHandleIntent assigns
                    // currentPlaylist, and even if a later cancel check sends an error broadcast
                    // instead.
                    AudioService.onPlaylistLoaded(playlist);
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
    
    /**
     * Common prefix of every request and broadcast action string above.
     */
    public static String getActionPrefix() {
        return "com.ralronia.anashed2.Audioplayer_1606589011_8f92d6d063.PlaylistManager.";
    }
    
    /**
     * Returns UNKNOWN when nothing has been written yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(KEY_PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    /**
     * Static, so the playlist outlives each service instance and is shared with every caller in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606589011_8f92d6d063_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * These checks read the persisted status, which keeps the last value written by setStatus
     * until the next one, whether or not the service is still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    
        // Created before any intent reaches onHandleIntent; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress the loader doing the save is not marked cancelled, so the
        // file write can finish.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null) {
            if (playlistStore.isPending()
                    || playlistStore.isRunning())
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (playlistExpander != null
                && (playlistExpander.isPending()
                || playlistExpander.isRunning()))
            playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // Load flow: LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING,
            // then a broadcast reports the result, unless a cancel was seen.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                
                // A null or empty filename skips loading, sets ERROR_LOADING and sends an error
                // with no filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    
                    // Checked after loadPlaylist returns because a cancel can arrive during the
                    // read. The expander is checked too, since it may be left over from an earlier
                    // expand.
                    if (!cancelled
                            && (playlistStore == null
                            || !playlistStore.isCancelled())
                            && (playlistExpander == null
                            || !playlistExpander.isCancelled())) {
                        
                        // Message caller
                        if (playlist != null) {
                            currentPlaylist = playlist;

                            broadcastPlaylistLoaded(filename, playlist.id);
                        }
                        else {
                            // Reached for a missing, unreadable or stale file; the STATUS extra
                            // tells the receiver which one.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand flow: build a new playlist from the current one plus four resource arrays
                // of tracks, then swap it in, broadcast, and save it if asked.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Works on one snapshot of the static field, so a setCurrentPlaylist call on
                // another thread cannot change the playlist halfway through.
                final Playlist existingPlaylist = currentPlaylist;
                Playlist playlist = null;
                
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    return;
                }
                String playlistId = existingPlaylist.id;
    
                // Extras absent from the intent read as 0 here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename prevents saving. A null filename with the flag set still
                // goes to savePlaylist, which reports ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, playlistId);
                    return;
                }
                else if (existingPlaylist != null) {
                    // Expand with the track arrays from the resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the existing id, name, author and cover art; only
                        // the tracks come from the resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                        if (playlistExpander != null) {
                            String[] fileUrls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = existingPlaylist.author;
                            playlistExpander.coverArtUrl = existingPlaylist.coverArtUrl;
    
                            playlist = playlistExpander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancel that reaches the expander during addTracks or build is caught here and
                // reported as CANCELLED_EXPANDING.
                if (playlistExpander == null
                        || !playlistExpander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        // Notify listeners
                        if (playlist != null) {
                            // Replaced after AudioService has been told, so the broadcast
                            // receivers read the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastPlaylistExpanded(playlist.id);
                        }
    
                        // Saving runs after EXPANDED and its broadcast, so the status ends as
                        // SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    /**
     * CANCEL is handled here on the main thread because onHandleIntent takes intents one at a time
     * and would only see it after the running job ends. The cancel intent is still passed to super
     * and queued, but onHandleIntent matches no branch for it. stopSelf leads to onDestroy, which
     * cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Keeps the field and the stored preference in step; every status change in the class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        writeStatus(KEY_PLAYLIST_STATUS, status);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Any of these makes the save fail at once with ERROR_SAVING and an error broadcast that
        // carries the filename when it is not null.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
            
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Reuses the playlistStore field; onDestroy sees status SAVING and leaves this loader
        // running.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                
                // Reached only if save returned without throwing.
                setStatus(PlaylistStatus.SAVED);
    
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_SAVING);
    
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns, before the matching broadcast is sent.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, value.name());
    
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's IntentFilter must list
        // that category as well as the action to match.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The filename and playlist id extras are added only when they are not null, so receivers must
     * allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
