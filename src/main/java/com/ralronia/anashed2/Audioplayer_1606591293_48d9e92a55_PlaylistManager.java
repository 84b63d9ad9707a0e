package com.ralronia.anashed2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread. Results go out as local broadcasts, and each status change is also
 * written to shared preferences so other components can query it with getStatus().
 */
public class Audioplayer_1606591293_48d9e92a55_PlaylistManager extends IntentService {
	
    /**
     * getPrefix() can be called while static fields initialise because it is a static method
     * returning a constant, so all action and broadcast names share one prefix.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";

    // Extra keys
    public static final String EXTRA_FILENAME = "com.ralronia.anashed2.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ralronia.anashed2.PlaylistManager.extra.STATUS";

    // Private state data keys
    private static final String PREF_FILE = "com.ralronia.anashed2.Audioplayer_1606591293_48d9e92a55.PlaylistManager";
    /**
     * Holds the PlaylistStatus name(). getStatus() turns it back with valueOf, so renaming an enum
     * constant breaks reading any value already stored.
     */
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single service instance. The service stops whenever its queue is
     * empty, and a later EXPAND or SAVE intent still finds the last playlist loaded.
     */
    private static Playlist currentPlaylist;
    
    private volatile boolean cancelled;

    // Service method called to create an Intent to request a playlist load
    static Intent createLoadIntent(Context context, String filename) {
    	// Set the desired action and context
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1606591293_48d9e92a55_PlaylistManager.class);
        
        // Add the desired filename
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    
    public Audioplayer_1606591293_48d9e92a55_PlaylistManager() {
        super(Audioplayer_1606591293_48d9e92a55_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. A cancelled
     * load returns without changing the status, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so that time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                // Load the loader with the saved playlist data
                loader.open(this, filename);
                
                if (loader.isCancelled()) {
                	return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                } else {
                	// Check how old the playlist data are
                    long diff = now - loader.timestamp;
                    // If it's too old and maxAge > 0...
                    if (maxAgeMillis > 0L && (diff < 0 || diff > maxAgeMillis)) {
                    	setStatus(PlaylistStatus.STALE);
                    	return playlist;
                    }
                    
                    // Use the loader to construct a Playlist instance
                    playlist = loader.readPlaylist(this);
                    
                    // Set the status of this service to FRESH
                    setStatus(PlaylistStatus.FRESH);
                    
                    // Cascade the new playlist to the AudioService instance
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
     * Reads the persisted value, so it reports the last status written even when the service is
     * not running. Returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Audioplayer_1606591293_48d9e92a55_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    public static String getPrefix() {
        return "com.ralronia.anashed2.Audioplayer_1606591293_48d9e92a55.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
    	return Audioplayer_1606591293_48d9e92a55_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1606591293_48d9e92a55_PlaylistManager.currentPlaylist = playlist;
    }
    
	/**
	 * These helpers are based on the persisted status, not on the running instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// If we aren't busy saving
        if (status != PlaylistStatus.SAVING) {
        	// And we need to stop loading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Send the due notice to the loader
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // If we need to stop expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	// Send the due notice to the expander
        	expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
        	// Process the intent
            final String action = intent.getAction();

            // Check if this is a Load action
            if (ACTION_LOAD.equals(action)) {
            	// Change the internal status of this service
            	setStatus(PlaylistStatus.LOADING);
            	
            	// Get the Extras from the intent's Bundle
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If no max age is present, one is established (24 hours in milliseconds)
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            	
            	Playlist localPlaylist = null;
                // A null or empty filename gets ERROR_LOADING. The error broadcast then carries no
                // filename extra when the filename is null.
                if (filename != null && !"".equals(filename)) {
                	// Create a new Playlist object by loading the filename and age
                	localPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	
                	return;
                }
                
                // If loading wasn't cancelled, broadcast whether
                // a playlist could be loaded
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                	if (localPlaylist == null) {
                		Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audioplayer_1606591293_48d9e92a55_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why no playlist was produced, for
                        // example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Audioplayer_1606591293_48d9e92a55_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audioplayer_1606591293_48d9e92a55_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                		return;
                	}
                } else {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                // Send an Intent to broadcast the successful loading
                    if (localPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers calling
                        // getCurrentPlaylist() already see it.
                        setCurrentPlaylist(localPlaylist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    
                    return;

            } else if (ACTION_EXPAND.equals(action)) {
            	// Change the internal status of the service
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Retrieve a reference to the most recently loaded playlist
            	Playlist localPlaylist = getCurrentPlaylist();
            	
            	// If there is a Playlist
            	if (localPlaylist != null) {
                    // The id is captured up front so that every error broadcast below can name the
                    // playlist.
                    final String id = localPlaylist.id;
            		
            		// A missing extra yields 0. getStringArray(0) then throws
            		// Resources.NotFoundException, so all four extras must be supplied.
            		@ArrayRes final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		@ArrayRes final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		@ArrayRes final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		@ArrayRes final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this check. savePlaylist then rejects it with
            		// ERROR_SAVING.
            		final boolean save = !"".equals(filename)
            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		Playlist expandedPlaylist = null;
            		
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, localPlaylist.id);
            			return;
            		} else if (localPlaylist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
            				if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

            					// The descriptive fields are copied so the expanded playlist keeps
            					// the loaded playlist's metadata.
                                expander.coverArtUrl = localPlaylist.coverArtUrl;
                                expander.author = localPlaylist.author;
                                
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            				}
            			}
            		}
            		
            		// This catches a cancel sent from onStartCommand while tracks were being
            		// added.
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, id);
            			return;
            		}
            		
            		if (expandedPlaylist != null) {
            			// Set the internal status of the service
            			setStatus(PlaylistStatus.EXPANDED);
            			
            			// Send a message to the service to merge the playlist data
            			AudioService.onPlaylistExpanded(expandedPlaylist);
            			
            			// Send an internal broadcast about the expanded playlist
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, for the same
                            // reason as after loading.
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
            			
                        // If the save option is set, save the expanded data
                        if (save) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, id);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            	return;
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	final Playlist localPlaylist = getCurrentPlaylist();
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(localPlaylist, filename);

            	return;
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives. A cancel therefore takes effect at
     * once instead of waiting behind the request the worker is currently processing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service even if other start requests are
            // still queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
     * file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// If we're trying to save to an invalid filename, then quit now
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the playlist to the given file
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            
            // SAVED is stored before the broadcast, so receivers querying getStatus() see it.
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If we're here, then an error's occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

 // Sets both the internal status of the service and the
    // status stored to shared preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                Audioplayer_1606591293_48d9e92a55_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, which is acceptable on the worker thread. It
                // ensures the stored status is in place before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and id extras are added only when they are non-null, so receivers must allow
     * for them being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
