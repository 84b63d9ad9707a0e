/*
 * Runs playlist work on one background thread, one request at a time: it loads a playlist file,
 * expands the loaded playlist with tracks taken from string-array resources, and saves it. Each
 * step records a PlaylistStatus twice, in a volatile field and in private SharedPreferences, so
 * other components can check progress through readStatus and the is… helpers without holding an
 * instance. Results go out as local broadcasts for loaded, not loaded, expanded, saved and error.
 * The current playlist lives in a static field that load and expand replace and that expand and
 * save read. A cancel intent is handled in onStartCommand on the main thread, which flags the
 * running loader or expander; onDestroy does the same unless a save is under way.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606589014_4716965781_PlaylistManager extends IntentService {
	/**
	 * Actions this service handles; the static helpers and callers put them on the intents they
	 * start it with.
	 */
	private static final String ACTION_LOAD = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.action.SAVE";

	/**
	 * Actions of the local broadcasts sent when an operation ends, each with category DEFAULT, so
	 * receivers must filter on that category.
	 */
	static final String PLAYLIST_LOADED = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.ralronia.anashed2.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ralronia.anashed2.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the private preferences file that holds the persisted status under PREFS_STATUS,
	 * stored as the enum constant's name().
	 */
	private static final String PREFS_NAME = "com.ralronia.anashed2.Audioplayer_1606589014_4716965781.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirror of the last persisted status; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the load or save now running, replaced by each one; the main thread marks it
	 * CANCELLED through this field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and outlives the service within the process;
	 * expand and save work on it.
	 */
	private static Playlist loadedPlaylist;


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which overrides the one-day
	 * default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589014_4716965781_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1606589014_4716965781_PlaylistManager() {
		super("Audioplayer_1606589014_4716965781_PlaylistManager");
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled file and the parsed playlist
	 * otherwise, setting status as it goes. Example: maxAge 86,400,000 and a file stamped 25 hours
	 * ago gives age 90,000,000, which is over the limit, so the status becomes STALE and null is
	 * returned. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		PlaylistStatus newStatus;
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, playlistFilename);
				// A failed open sets ERROR_LOADING here; the read below is skipped and null is
				// returned.
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					//check file age
					long age = now - playlistFile.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// This is also reached when the loader was cancelled or failed. The result is
				// still null then, and a cancel leaves the status as the caller set it.
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// NOT_FOUND or ERROR_LOADING is set here, and onHandleIntent puts it in the
			// PLAYLIST_NOT_LOADED broadcast.
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so any context can call it; UNKNOWN when
	 * nothing was saved yet. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + '.';
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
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

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(String prefKey, PlaylistStatus statusToSave) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, statusToSave.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status first to make it the
	 * reason the receiver sees.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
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

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These checks use the persisted status, so they reflect the last step of whichever instance
	 * ran most recently.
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
		// Created before any intent is handled; every broadcast method depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING so a save can finish writing; the expander is
		// cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after the load returns: a cancel flag on the service, loader or expander
				// turns the result into CANCELLED_LOADING, even if a playlist was read.
				if (!cancelled && !(playlistFile != null && playlistFile.isCancelled())
						&& !(expander != null && expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msg);
						}
					} else {
						Intent msg = new Intent();
						msg.setAction(PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(msg);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static loadedPlaylist; if nothing was loaded, it ends
				// at once with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				Playlist expanded = null;
				String playlistToExpandId = null;
				if (playlist != null) {
					playlistToExpandId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes the empty-string test, and savePlaylist then
					// reports ERROR_SAVING for it.
					boolean saveAfterExpanding = !("".equals(filename))
														 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in a field so that onStartCommand and onDestroy can cancel
								// it while addTracks and build run.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expanded playlist keeps the author and cover art of the
									// one it was built from.
									expander.author = playlist.author;
									expander.coverArtUrl = playlist.coverArtUrl;

									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
						return;
					}
					// Catches a cancel that arrived while tracks were being added or built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then loadedPlaylist is replaced, so later
						// saves and expansions use the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent msg = new Intent();
							msg.setAction(PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expanded);
							msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(msg);
						}
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and a PLAYLIST_SAVED or ERROR broadcast follows the
						// PLAYLIST_EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is in the static loadedPlaylist, so a load or expand must have
				// run first.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander the worker thread is busy with. stopSelf() asks the service to stop, which leads to
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here; onHandleIntent later receives it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
