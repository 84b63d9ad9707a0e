/*
 * Runs playlist work on a background worker thread. LOAD reads a playlist file, EXPAND rebuilds
 * the current playlist with tracks from string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, and the static query methods read the stored copy, so other components can
 * check progress without a reference to the service. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The loaded or expanded playlist is kept in a static
 * field shared with callers.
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

public class Audioplayer_1606589014_4782ade883_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist.
     * LOAD and EXPAND replace it only on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can flag
     * the worker's current job as cancelled. Volatile makes those writes visible to the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written to preferences. broadcastError and the not-loaded broadcast
     * copy its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread, and nothing in this class resets it. LOAD
     * and EXPAND check it after their blocking step.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
       
	public Audioplayer_1606589014_4782ade883_PlaylistManager() {		
		super("Audioplayer_1606589014_4782ade883_PlaylistManager");
	}
	
	/**
	 * Reads the value that putStatus stored under the key STATUS, and returns UNKNOWN when nothing
	 * has been stored yet. valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus listStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());				
			listStatus = PlaylistStatus.valueOf(statusString);
		}
    	return listStatus; 
	}
	
	public static String getActionPrefix() {
		return "com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.";
	}
    	
	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as unlimited, so the file loads however
	 * old it is. Without this extra, onHandleIntent would fall back to 86,400,000 ms, which is one
	 * day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {		
        Intent loadIntent = new Intent("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.action.LOAD", null, context, Audioplayer_1606589014_4782ade883_PlaylistManager.class);
        loadIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }    
    
	/**
	 * Each of these three checks reads the persisted status afresh. So each reflects the last
	 * commit made by whichever instance ran most recently.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	} 
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} 
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} 
	
	/**
	 * Returns null when the load is cancelled or fails, when the file is too old (STALE), missing
	 * (NOT_FOUND) or unreadable or failed (ERROR_LOADING). The matching status is set in each case
	 * except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
    	Playlist playlist = null;    	
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A failed open is marked ERROR_LOADING here and returns null below. A cancelled
                // open returns null without changing the status, leaving LOADING for
                // onHandleIntent to replace.
                if (playlistLoader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {                	
                	return null;
                }                
                // Age is measured from the start of the open. Example: a start of 10,000 and a
                // timestamp of 4,000 give an age of 6,000, which is STALE with a max of 5,000 and
                // loads with a max of 0 or 7,000. A timestamp later than the start gives a
                // negative age, which counts as STALE unless the max is 0 or below.
                long fileAgeMillisecs = startTime - playlistLoader.timestamp;        		                	
            	// A maximum playlist age below or equal to zero means unlimited age
            	if (maxFileAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxFileAgeMillisecs)) {
            		playlist = playlistLoader.readPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);
            		// AudioService receives the playlist here, before onHandleIntent checks for
            		// cancellation or broadcasts PLAYLIST_LOADED.
            		AudioService.onPlaylistLoaded(playlist);
            	}
            	//If the playlist is too old it is not loaded, and the status is set to STALE
            	else {            		
            		setStatus(PlaylistStatus.STALE);
            	}
            } 
            catch (FileNotFoundException e) {            	
            	// FileNotFoundException is caught before its parent IOException, so a missing file
            	// gets NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }                                       
        }
        return playlist;    	
    }
	    
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader == null) {
	        	return;
	        }
	        try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast below. An IOException does fall through to them.
				return;
			} 
	        catch (IOException e) {					
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent completionIntent = new Intent();
        completionIntent.setAction("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.broadcast.PLAYLIST_SAVED");
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME", filename);                    
        broadcastManager.sendBroadcast(completionIntent);
	}
	
	/**
	 * The status extra is always present, while filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		 Intent errorIntent = new Intent();
         errorIntent.setAction("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.broadcast.ERROR");
         errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
         errorIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.STATUS", status.name());
         if (filename != null) {
        	 errorIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME", filename);
         }
         if (playlistId != null) {
        	errorIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
         broadcastManager.sendBroadcast(errorIntent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a static status check made right afterwards sees
				// the new value.
				editor.commit();				
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		putStatus("STATUS", status);
	}
	
	@Override
    public void onCreate() {        
        super.onCreate();
        // All results go through this manager, so only receivers registered with the app's
        // LocalBroadcastManager get them. It must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }  
	
	@Override
    public void onDestroy() {
		// Stop unfinished loading, unless a playlist is being saved
		if (status != PlaylistStatus.SAVING) {			
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
			}
		}
		// The expander is cancelled whatever the status, including while a save follows an
		// expansion.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at
    	// once instead of waiting behind queued work. The CANCEL intent is still passed to super
    	// and later reaches onHandleIntent, where it does nothing.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			// Stopping the service leads to onDestroy, which repeats the cancellation for
    			// whatever job is still running.
    			stopSelf();
            }
    	}    	
		return super.onStartCommand(intent, flags, startId);		
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {            
            final String action = intent.getAction();
            /* = = = = = = = = = = = = = = = = = */
            // LOAD //
            /* = = = = = = = = = = = = = = = = = */
            if ("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME");
            	// Without this extra, files older than one day (86,400,000 ms) come back STALE.
            	long maxFileAgeMillisecs = intent.getLongExtra("com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);            	
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
            	}
        		Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
        		// Cancellation is checked after the load. So a cancelled run ends as
        		// CANCELLED_LOADING even if loadPlaylist has already set FRESH and passed the
        		// playlist to AudioService.
        		if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
        		}        		
        		// playlistExpander here may still hold the expander from an earlier EXPAND handled
        		// by this instance.
        		if ((playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
        		}
        		// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra
        		// tells receivers which one occurred.
        		if (playlist != null) {
        			Intent loadedIntent = new Intent();
        			loadedIntent.setAction("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.broadcast.PLAYLIST_LOADED");
        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The static playlist is replaced before the broadcast, so receivers that call
        			// getCurrentPlaylist see the new one.
        			currentPlaylist = playlist;
        			loadedIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME", filename);
        			loadedIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        			broadcastManager.sendBroadcast(loadedIntent);
        		}
        		else {        			
        			Intent notLoadedIntent = new Intent();
        			notLoadedIntent.setAction("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			notLoadedIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.STATUS", status.name());
        			notLoadedIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME", filename);
        			broadcastManager.sendBroadcast(notLoadedIntent);
        		}
            }
            /* = = = = = = = = = = = = = = = = = */
            // EXPAND //
            /* = = = = = = = = = = = = = = = = = */           
            else if ("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.action.EXPAND".equals(action)) {             	
            	setStatus(PlaylistStatus.EXPANDING);            	
            	// Expansion works on the static playlist set by an earlier LOAD or by
            	// setCurrentPlaylist. Without one, it ends with ERROR_EXPANDING and an error
            	// broadcast carrying neither filename nor id.
            	Playlist playlistToExpand = currentPlaylist;
            	if (playlistToExpand == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String currentPlaylistId = playlistToExpand.id;            	
            	// Each resource id defaults to 0 when its extra is missing. getStringArray cannot
            	// resolve 0 and throws Resources.NotFoundException, so callers must send all four
            	// ids.
            	int filesResId = intent.getIntExtra("com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);            	
            	String saveAfterExpandingFilename = intent.getStringExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME");
            	// A missing filename extra is null, which passes this check. If saving is
            	// requested, savePlaylist then rejects the null and reports ERROR_SAVING.
            	boolean savePlaylistAfterExpanding = !"".equals(saveAfterExpandingFilename) &&
            			intent.getBooleanExtra("com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	Playlist playlist = null;
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistToExpand.id);
                	return;
            	}
            	else if (playlistToExpand != null) {
	                Resources resources = getResources();
	            	if (resources != null) {
	                	playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
	                	if (playlistExpander != null) {
		                	// The four arrays are read in full and handed together to addTracks.
		                	String[] files = resources.getStringArray(filesResId);
		                	String[] titles = resources.getStringArray(titlesResId);
		                	String[] descriptions = resources.getStringArray(descriptionsResId);
		                	String[] trackTypes = resources.getStringArray(trackTypesResId);            	
		                	Playlist.PlaylistExpander expander = playlistExpander;
		                	// Title, author and cover-art URL are copied from the current
		                	// playlist, while id and name go through the constructor.
		                	expander.title = playlistToExpand.title;
		                	expander.author = playlistToExpand.author;		                    
		                	expander.coverArtUrl = playlistToExpand.coverArtUrl;	                	
		                	playlist = expander
		                			.addTracks(files, titles, descriptions, trackTypes)
		                			.build();
	                	}
	            	}            	
            	}            	
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentPlaylistId);
                	return; 
                }
        		// The order is: status EXPANDED, AudioService notified, static playlist replaced,
        		// broadcast, then the optional save. So receivers see PLAYLIST_EXPANDED before the
        		// save's SAVING, SAVED or error broadcast.
        		if (playlist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(playlist);
        			Intent expandedIntent = new Intent();
        			expandedIntent.setAction("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = playlist;
        			expandedIntent.putExtra("com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        			broadcastManager.sendBroadcast(expandedIntent);
        			if (savePlaylistAfterExpanding) {
        				savePlaylist(playlist, saveAfterExpandingFilename);
        			}        			            			
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, currentPlaylistId);
        		}
            }
            /* = = = = = = = = = = = = = = = = = */
            // SAVE //
            /* = = = = = = = = = = = = = = = = = */
            else if ("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again when its arguments are valid. With no current
            	// playlist or no filename, it ends in ERROR_SAVING with an error broadcast.
            	setStatus(PlaylistStatus.SAVING);            	
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronia.anashed2.PlaylistManager.extra.FILENAME"));
            }
            /* = = = = = = = = = = = = = = = = = */
            // CANCEL //
            /* = = = = = = = = = = = = = = = = = */
            else if ("com.ralronia.anashed2.Audioplayer_1606589014_4782ade883.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

}
