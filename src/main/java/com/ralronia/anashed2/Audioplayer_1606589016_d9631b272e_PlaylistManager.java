/*
 * Runs playlist loading, expansion and saving as queued background work, handled one intent at a
 * time on the IntentService worker thread, and reports each outcome as a local broadcast. A load
 * reads a file through Playlist.PlaylistLoader and can reject it as stale by its timestamp. An
 * expand rebuilds the shared playlist with tracks from four string-array resources via
 * Playlist.PlaylistExpander and can save the result afterwards; a save writes the shared playlist
 * to a file. Results sit in a process-wide static, and each status change is persisted to private
 * SharedPreferences so the static is* helpers can read progress from any context. A cancel intent
 * is caught in onStartCommand on the main thread and sets flags that the worker checks after each
 * step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1606589016_d9631b272e_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load, or after savePlaylist the one wrapping the playlist
	 * being saved; the main-thread cancel paths set its state directly.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent and never reset on this instance, so load and expand intents
	 * handled after it report cancellation.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	protected static final String PREFS_NAME = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager";
	protected static final String PREFS_KEY_STATUS = "STATUS";

	protected static final String EXTRA_FILENAME = "com.ralronia.anashed2.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = "com.ralronia.anashed2.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_CANCEL = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.action.SAVE";

	protected static final String BCAST_PLAYLIST_EXPANDED = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BCAST_PLAYLIST_LOADED = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BCAST_PLAYLIST_NOT_LOADED = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BCAST_PLAYLIST_SAVED = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BCAST_ERROR = "com.ralronia.anashed2.Audioplayer_1606589016_d9631b272e.PlaylistManager.broadcast.ERROR";

	/**
	 * Process-wide, so it outlives any single service instance; replaced by a successful load or
	 * expand and by setSharedPlaylist, and read by save and expand.
	 */
	private static Playlist sharedPlaylist = null;

	public Audioplayer_1606589016_d9631b272e_PlaylistManager() {
		super(Audioplayer_1606589016_d9631b272e_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
	 * accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606589016_d9631b272e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when the key was never written; a stored string must match a
	 * PlaylistStatus constant name, since Enum.valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setSharedPlaylist(Playlist plist) {
		sharedPlaylist = plist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Unless a save is in progress, a loader that is still loading or parsing
	 * is cancelled; a started or running expander is cancelled as well.
	 */
	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so its state is left untouched
		// here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions and reports the result as a
	 * local broadcast.
	 *
	 * @param intent
	 *            The intent to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// A CANCEL intent that reaches this point does nothing, because onStartCommand already
			// acted on it before it was queued.
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeInMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist plist = loadPlaylist(filename, maxAgeInMSecs);
					// Cancellation is checked after the load returns and takes precedence over its
					// result, so a playlist read just before a cancel is discarded and
					// sharedPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (plist != null) {
						if (plist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = plist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the currently shared playlist, so a load or a call
				// to setSharedPlaylist must come first.
				Playlist basePlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					String plistId = basePlaylist.id;
					// Missing IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID it cannot find, so callers must supply
					// all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) == false
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id,
									basePlaylist.name);
							if (this.expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// Author and cover art are copied over because the expander is
								// built from only the base playlist's id and name.
								this.expander.author = basePlaylist.author;
								this.expander.coverArtUrl = basePlaylist.coverArtUrl;
								expandedPlaylist = this.expander.addTracks(filesArray, titlesArray,
										descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// An expander cancelled from the main thread during addTracks or build wins
					// over any playlist it produced.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, and is told before
						// sharedPlaylist switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist plist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whatever sharedPlaylist holds is saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(plist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first; after
	 * setStatus(CANCELLED_LOADING), for example, EXTRA_STATUS is "CANCELLED_LOADING". Null
	 * arguments are left out of the intent instead of being sent as extras.
	 */
	private void broadcastError(String filename, String plistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
		// The cancel intent is still passed on here, so it is queued and later ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale, leaving the
	 * reason in status instead of throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMSecs) {
		Playlist plist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// nothing to return
				} else {
					// With now = 10,000 and a timestamp of 4,000 the age is 6,000: STALE when
					// maxAge is 5,000, accepted when maxAge is 0. A timestamp later than now gives
					// a negative age, also STALE while the check is on.
					long plistAgeInMSecs = now - this.loader.timestamp;
					if (maxAgeInMSecs > 0
							&& (plistAgeInMSecs < 0 || plistAgeInMSecs > maxAgeInMSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						plist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the cancel check in onHandleIntent, so it is
						// notified even for a load then reported as cancelled.
						AudioService.onPlaylistLoaded(plist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This catch precedes its parent IOException, so a missing file gets NOT_FOUND rather
			// than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return plist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING; the early return
	 * after a successful save keeps it from reaching those error lines.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later onDestroy sees this saving loader instead of
			// the one from the last load.
			loader = new Playlist.PlaylistLoader(plist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field changes first; the static readers see the new status only after the
	 * commit below.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously on the worker thread, so the stored status is on
				// disk before the next step or broadcast runs.
				editor.commit();
			}
		}
	}
}
