/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and keeps it in a
 * static current playlist. An expand builds a new playlist from four string-array resources via
 * Playlist.PlaylistExpander, makes it current, and can then save it. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * progress through readStatus. Cancel intents are acted on in onStartCommand on the main thread,
 * which flags and cancels the active loader or expander while the worker may still be busy.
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

public class Audioplayer_1606589012_42480ade26_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, so once a cancel arrives every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.";
	}
	
	public static final String
		ACTION_LOAD = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager.broadcast.ERROR",
		PREFERENCES_ID = "com.ralronia.anashed2.Audioplayer_1606589012_42480ade26.PlaylistManager",
		PREFS_STATUS = "STATUS",
		EXTRA_MAX_AGE_MILLISECS = "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILENAME = "com.ralronia.anashed2.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.ralronia.anashed2.PlaylistManager.extra.STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	private static final String THREAD_NAME = "Audioplayer_1606589012_42480ade26_PlaylistManager";
	
	public Audioplayer_1606589012_42480ade26_PlaylistManager() {
		super(THREAD_NAME);
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the age check and accept a stored
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589012_42480ade26_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, without touching
				// storage.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the read returns, so a cancel that arrives during the read
				// discards any playlist obtained and reports CANCELLED_LOADING instead.
				if (cancelled ||
						playlistStorage != null && playlistStorage.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent replyIntent = new Intent();
						replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						replyIntent.putExtra(EXTRA_FILENAME, filename);
						replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(replyIntent);
					}
				}
				else {
					// Reached with no cancellation and no playlist; the status extra carries the
					// reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					replyIntent.putExtra(EXTRA_STATUS, status.name());
					replyIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(replyIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistID = playlist.id;
					// All four resource IDs must be supplied; a missing extra defaults to 0, which
					// is not a valid resource ID for getStringArray.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(saveFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander keeps the current playlist's id, title, album,
								// author and cover art, and adds tracks from the four parallel
								// arrays.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] filenames = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);
									playlistExpander.album = playlist.album;
									playlistExpander.author = playlist.author;
									playlistExpander.coverArtUrl = playlist.coverArtUrl;
									expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
								} // playlistExpander
							} // res
						} // playlist
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before the
						// current playlist is swapped.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent replyIntent = new Intent();
							replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(replyIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader's state is left untouched, whereas a pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (!(playlistStorage == null)) {
				if (playlistStorage.isPending() || playlistStorage.isRunning()) {
					playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (!(playlistExpander == null)) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
		// still working; the intent still goes to super and reaches onHandleIntent, where it does
		// nothing. stopSelf destroys the service, and queued intents not yet handled are dropped.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The current time is taken before opening, and age is that time minus the stored timestamp.
	 * For example, with the default maximum of 86,400,000 ms and a timestamp 90,000,000 ms old,
	 * the playlist is STALE; a timestamp in the future gives a negative age and is also STALE; a
	 * maximum of 0 or less skips the check. Returns null on any failure, with the status giving
	 * the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				long currentMillisecs = System.currentTimeMillis();
				playlistStorage.open(this, filename);
				if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// On cancellation the status stays LOADING; the caller's cancel check then sets
				// CANCELLED_LOADING.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					return playlist;
				}
				long ageMillisecs = currentMillisecs - playlistStorage.timestamp;
				if (maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStorage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * The new loader replaces playlistStorage, so a cancel or onDestroy reaches the save in
	 * progress. Success returns early; every other path, including null or empty inputs, falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) return;
			try {
				playlistStorage.save(this, filename);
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

	/**
	 * commit writes the preferences synchronously, so the persisted status is current when this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		saveStatus(PREFS_STATUS, newValue);
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			cw.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	private void saveStatus(String prefsKey, PlaylistStatus value) {
		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(prefsKey, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * Plain static access without synchronization, shared between the worker thread and callers.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status written, even by an
	 * instance that is no longer running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw); 
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the in-memory field, so it names whatever setStatus last
	 * recorded; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

}
