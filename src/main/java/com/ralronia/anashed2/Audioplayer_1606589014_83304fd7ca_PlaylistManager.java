/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a file
 * through Playlist.PlaylistLoader and publishes it only if it is fresh enough. EXPAND builds a
 * larger playlist from four string-array resources on top of the current one and can then save it,
 * and SAVE writes the current playlist. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, where the static queries read it, and reports its outcome through local
 * broadcasts. CANCEL is caught on the main thread in onStartCommand(), which flags the live loader
 * and expander.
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
 * Because intents are handled in arrival order, a SAVE or EXPAND queued after a LOAD works on the
 * playlist that LOAD published, if it published one.
 */
public class Audioplayer_1606589014_83304fd7ca_PlaylistManager extends IntentService
{
	/**
	 * Also names the SharedPreferences file that holds the status and starts every action and
	 * broadcast string, so changing it loses the stored status and changes all of them.
	 */
	private static final String CLASSNAME = "com.ralronia.anashed2.Audioplayer_1606589014_83304fd7ca.PlaylistManager";
	
	/**
	 * Returned by getActionPrefix(). Every action and broadcast name below starts with it.
	 */
	private static final String ACTION_PREFIX = CLASSNAME + ".";
	/**
	 * Extra keys use a separate prefix that does not follow CLASSNAME, so renaming CLASSNAME
	 * leaves extra keys unchanged.
	 */
	private static final String EXTRA_PREFIX = "com.ralronia.anashed2.PlaylistManager.";
	/**
	 * These actions are private, and createLoadIntent() is the only method here that builds an
	 * intent for one of them.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
	 * this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Broadcast extras: LOADED carries FILENAME and PLAYLIST_ID, NOT_LOADED carries STATUS and
	 * FILENAME, SAVED carries FILENAME, EXPANDED carries PLAYLIST_ID, and ERROR carries STATUS
	 * plus FILENAME or PLAYLIST_ID when known. Only EXPAND reads the resource-id and
	 * SAVE_AFTER_EXPANDING extras, and only LOAD reads MAX_AGE.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preference key under which setStatus() stores the status's name().
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Default file age 1 day
	private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = 24*60*60*1000;
	
	/**
	 * Obtained in onCreate(), which the service lifecycle runs before any intent is handled, so
	 * the broadcast methods can use it directly.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist() for the life of the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader created most recently, by either a load or a save, so the main-thread
	 * cancel paths act on whichever of the two is current.
	 */
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * Assigned only by EXPAND, just before the build starts.
	 */
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand(). LOAD reads it after loading and EXPAND reads it before
	 * building.
	 */
	volatile private boolean cancelled;
	
	public Audioplayer_1606589014_83304fd7ca_PlaylistManager()
	{
		// Name the worker thread.
		super("Audioplayer_1606589014_83304fd7ca_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Names this class as the component and ACTION_LOAD as the action that onHandleIntent()
		// matches. The data URI is null.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589014_83304fd7ca_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Setting 0 milliseconds as the maximum playlist file age for this Intent will force doing the "load playlist" operation
		// even if the playlist file is older than DEFAULT_MAX_FILE_AGE_MILLISECS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load succeeded and the file is fresh enough. If the loader
	 * is cancelled, null is returned and the status is left unchanged; a failure without throwing
	 * gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Stored in the field before open(), so a CANCEL on the main thread can mark this loader
		// while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				// After open(), the values of hasFailed(), isCancelled() and timestamp decide the
				// outcome. readPlaylist() is reached only when the load neither failed nor was
				// cancelled.
				loader.open(this, filename);
				if (loader.hasFailed())
				{
					// ERROR_LOADING stays the final status because the next test skips everything
					// else for a failed loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAge = now - loader.timestamp;
					// A max age of 0 or less skips the check. A negative age (timestamp in the
					// future) counts as stale. Example: max 86,400,000 and a file 90,000,000 ms
					// old gives STALE.
					if ((maxFileAgeMillisecs <= 0) || (fileAge >= 0 && fileAge <= maxFileAgeMillisecs))
					{
						// A stale file is never parsed. FRESH is set only after readPlaylist()
						// returns without throwing, and AudioService learns of the playlist before
						// any LOADED broadcast.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException and the code would not compile in the other order.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null covers the cancelled, failed, stale, missing and error cases, and the status set
		// above tells them apart.
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it works without a running instance and returns UNKNOWN if
	 * nothing was stored. valueOf throws if a stored name no longer matches a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the playlist that EXPAND and SAVE act on, with no broadcast and no status change.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes through a PlaylistLoader that wraps the playlist. Success gives SAVED and a SAVED
	 * broadcast with the filename. A null playlist, a null or empty filename, or an IOException
	 * gives ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || ("".equals(filename)) || (filename == null))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Set before the loader field is replaced, so onDestroy() will not cancel a save in
			// progress.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the static status queries see the new value at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field serves broadcastError() and onDestroy() in this instance, and the preference
		// copy serves the static queries.
		this.status = status;
		savePreference(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Stores name() in the private preferences file named CLASSNAME, which is the form getStatus()
	 * parses back.
	 */
	private void savePreference(String fieldName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(fieldName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * LOAD and SAVE failures pass a filename and no id. EXPAND failures pass only the playlist id,
	 * which is null when there was no current playlist.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status as the failure reason, so setStatus() must come before every
		// broadcastError() call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns null until a LOAD succeeds, an EXPAND publishes a playlist, or setCurrentPlaylist()
	 * stores one.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so the answer holds even when no instance of this service is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING counts here too, because an EXPAND with SAVE_AFTER_EXPANDING goes on to save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel a pending or running load (but exclude the case where playlist is being saved).
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Unlike the loader check above, this runs whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Committed first, so isLoadingOrExpanding() reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent. createLoadIntent() always passes
				// 0.
				long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FILE_AGE_MILLISECS);
				
				if (("".equals(filename)) || (filename == null))
				{
					// A null filename produces an ERROR broadcast without a FILENAME extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Playlist will be null if a fault occurs when loading.
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
					
					// Cancellation wins over a successful load: the result is dropped and
					// currentPlaylist is kept. The expander field keeps its value from an earlier
					// EXPAND, and cancelled is never reset, so either can mark this load
					// cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// This overwrites any status loadPlaylist() set, FRESH included, and in
						// the FRESH case AudioService.onPlaylistLoaded() has already run.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Announce the loaded playlist
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before broadcasting, so receivers that call
								// getCurrentPlaylist() get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								// Receivers get the playlist's id and file name, and they reach
								// the playlist object itself through getCurrentPlaylist().
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Something went wrong while loading playlist.
							Intent broadcastIntent = new Intent();
							// Sent when the load finished without a playlist and without
							// cancellation, so it is not an ERROR broadcast.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands whatever is current, so a load or setCurrentPlaylist() must come first.
				// Otherwise ERROR_EXPANDING is reported.
				Playlist playlist = currentPlaylist;
				// Stays null when there is no current playlist, so the ERROR broadcast for that
				// case has no id extra.
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					// All four resource ids are required. getStringArray() throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Checked before any resource is read, and the early return skips every later
					// step.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before the arrays are read, so a CANCEL during
							// the build can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								// Passed to addTracks() in this order: paths, titles,
								// descriptions, track types.
								String filePaths[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descrResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								
								// The id and title went to the constructor, and the author and
								// cover art are copied here, so all four come from the current
								// playlist.
								expander.author = playlist.author;
								expander.coverArtUrl = playlist.coverArtUrl;
								
								// Expand the playlist from the resource arrays.
								expandedPlaylist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the build drops a built playlist: currentPlaylist is kept
					// and no save runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// Called before currentPlaylist is replaced, with the expanded
							// playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							// Announce the expanded playlist
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, as in LOAD, so receivers see the
								// expanded playlist through getCurrentPlaylist().
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
							// SAVED or an error.
							if (saveAfterExpanding)
							{
								// If this save fails, the status ends as ERROR_SAVING even though
								// EXPANDED was already broadcast.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							// Reached when getResources() returned null or build() returned no
							// playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before savePlaylist(), which sets it again or turns it into ERROR_SAVING for
				// a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever LOAD, EXPAND or setCurrentPlaylist() left as current. Without
				// EXTRA_FILENAME the filename is null and the save fails.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, so CANCEL can stop work that
	 * onHandleIntent() is still doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation is handled here, since onHandleIntent() processes intents one at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				if (ACTION_CANCEL.equals(action))
				{
					// Set first. LOAD and EXPAND on the worker thread check this flag as well as
					// their own objects.
					cancelled = true;
					if (loader != null)
					{
						// Unlike onDestroy(), this also marks a loader that is saving.
						loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}
					if (expander != null)
					{
						expander.cancel();
					}
					// stopSelf() leads to onDestroy(), which cancels any loader or expander that
					// is still pending or running.
					stopSelf();
				}
			}
		}
		// Must be called so IntentService queues the intent. CANCEL then reaches onHandleIntent()
		// as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
