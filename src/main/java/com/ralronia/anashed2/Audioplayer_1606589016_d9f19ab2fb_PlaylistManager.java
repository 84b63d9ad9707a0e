/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, and
 * reports each outcome to the app through local broadcasts. Each action changes a status value,
 * and every change is also written to private shared preferences so the static helpers can read it
 * from any context. The last loaded or expanded playlist is kept in a static field: expand reads
 * it as its source and save writes it out. A cancel request is handled on the main thread as soon
 * as it arrives, by setting a flag and cancelling the current loader or expander, which the worker
 * checks once its step returns.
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

public class Audioplayer_1606589016_d9f19ab2fb_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.ralronia.anashed2.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralronia.anashed2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralronia.anashed2.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.ralronia.anashed2.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.ralronia.anashed2.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID =
            "com.ralronia.anashed2.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.ralronia.anashed2.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralronia.anashed2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralronia.anashed2.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 1000*60*60*24 is 86,400,000 ms, which still fits in an int before being widened to long; it
     * is the age limit a load intent gets when it carries no max-age extra.
     */
    public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 1000*60*60*24; // 1 day

    private static final String KEY_PREFIX =
            "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager.";

    /**
     * Set in onCreate and used by every broadcast, so no broadcast helper may run before the
     * service is created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError sends its name, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save; volatile so that onStartCommand and onDestroy, on the main
     * thread, see the loader the worker is using and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader fileStore;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and not cleared anywhere in this class, so later load or expand
     * requests in the same service instance also take their cancelled branch.
     */
    private volatile boolean cancelled;

    public Audioplayer_1606589016_d9f19ab2fb_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audioplayer_1606589016_d9f19ab2fb_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.class);
        intent.putExtra(Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load was cancelled, failed, was stale or was not found; status records
     * which of these happened, except a silent cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        fileStore = new Playlist.PlaylistLoader();

        if (fileStore == null) {

            return null;
        }
        try {

            // The time is taken before open, so the time spent opening the file does not count
            // towards its age.
            long now = System.currentTimeMillis();

            fileStore.open(this, filename);

            if (fileStore.hasFailed()) {

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // early exit when load was cancelled or failed
            if (fileStore.isCancelled() || fileStore.hasFailed()) {

                return result;
            }

            // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now,
            // age exceeds the limit and STALE is returned; a timestamp after now gives a negative
            // age and is also treated as stale.
            long age = now - fileStore.timestamp;

            // a maxAgeMillis of 0 disables the age check
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = fileStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before the caller broadcasts it.
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {

            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (java.io.IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the last status any instance persisted, or UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, null filename or empty filename skips the save and falls through to
     * ERROR_SAVING; an IOException from the write also ends there after the stack trace is
     * printed.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.fileStore = new Playlist.PlaylistLoader(playlist);

            if (this.fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and error broadcast below for failure
                // paths only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(
                "com.ralronia.anashed2.Audioplayer_1606589016_d9f19ab2fb.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so readStatus called right after setStatus already
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    //region static state accessor methods
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the instance field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
        // in a save.
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled so its reader can stop.
        if (!PlaylistStatus.SAVING.equals(this.status) && fileStore != null &&
                (fileStore.isRunning() || fileStore.isPending())) {

            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (expander.isRunning() || expander.isPending())) {

            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, which the platform can pass on restart, does nothing.
        String action = (intent != null) ? intent.getAction() : null;

        if (intent != null) {

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the one-day default applies, unlike createLoadIntent,
                // which sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLIS);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked only after loadPlaylist returns, so a cancel that
                // arrives during the load turns any result into CANCELLED_LOADING; the result is
                // not stored or broadcast.
                if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before the broadcast so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status tells why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the reader was cancelled without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Resources resources = null;
                Playlist playlist = null;

                // Expanding needs a playlist already loaded or set; with none, the outer else
                // reports ERROR_EXPANDING with no playlist id.
                Playlist source = Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.getCurrentPlaylist();

                String playlistId = null;

                if (source != null) {

                    playlistId = source.id;

                    // Each array resource id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag; a null filename passes
                    // this test and is then rejected inside savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {

                        // operation was cancelled before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;

                    } else if (source != null) {
                        if ((resources = getResources()) != null) {
                            // A new expander is built from the source playlist's id and name, and
                            // the track arrays are added to it, matched by position.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build so a cancel that arrives while tracks are being added
                    // discards the result.
                    if (this.expander != null && this.expander.isCancelled()) {

                        // operation cancelled before done expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist first, then the static field is
                        // replaced and receivers are notified.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {

                            // Runs after the expanded broadcast, so status moves on from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set before the playlist is checked, so a missing current playlist
                // still goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audioplayer_1606589016_d9f19ab2fb_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME)
                );

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it waits in the worker queue,
     * which is why cancel takes effect here and not in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (fileStore != null) {
                // The loader state is set directly, and the expander is cancelled through its
                // cancel method.
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf lets the service be destroyed once the queue is empty, and onDestroy then
            // cancels any work still running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
