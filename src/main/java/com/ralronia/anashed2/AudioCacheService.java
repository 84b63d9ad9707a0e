/*
 * Keeps one current AudioCacheMap for the cache file named in currentFile, plus a static registry
 * of maps by file name, and exposes download, delete, load, save and merge operations on it. Work
 * is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater through
 * intents. Their results come back as local broadcasts to four inner receivers, which update item
 * states and re-broadcast them as AudioCache events. Each started download raises a foreground
 * count that its completion, cancellation or error lowers, and at zero the cache is saved if it
 * changed. The savingFile, loadingFile and pendingFile names tie each broadcast result to the
 * operation that asked for it.
 */
package com.ralronia.anashed2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// service that manages audio cache and caches files by using AudioCacheMap
public class AudioCacheService extends Service implements AudioCacheOperations
{
	// keep a list of registered caches so that we don't have to keep reloading them
	private static Map<String,AudioCacheMap> caches; //maps filename to cache object
	/**
	 * The registry is created on first use. A null cache removes the entry, and a null or empty
	 * name is ignored. Being static, it is shared by every instance of this service in the
	 * process, so a map outlives the service that registered it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if (caches == null) return;
		if (cache != null) {
			caches.put(filename, cache);
		} else {
			caches.remove(filename);
		}
	}
	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || caches == null) return null;
		return caches.get(filename);
	}
	
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The builder is made once and reused, so later progress updates change this same builder. The
	 * channel id "audio_cache" is the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			   notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
		                .setContentTitle(getString(R.string.status_downloading))
		                .setCategory(NotificationCompat.CATEGORY_SERVICE)
		                .setSmallIcon(android.R.drawable.stat_sys_download)
		                .setTicker("")
		                .setOnlyAlertOnce(true)
		                .setOngoing(true)
		                .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	// puts the service in the foreground while a download is being prepared,
	// counting each request so the foreground can be left when all have finished
	private void showForegroundNotification(Notification notification) {
		// The count goes up before startForeground, and each call must be matched by exactly one
		// releaseForeground, or the service never leaves the foreground.
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	// when the last download started from this service has finished,
	// save the cache if it changed and leave the foreground
	private int foregroundCount;
	private void releaseForeground() {
		foregroundCount--;
		// The count is clamped at zero so that an extra release cannot drive it negative. For
		// example, two downloads started give a count of 2. The first completion drops it to 1 and
		// the notification stays; the second drops it to 0, which saves and leaves the foreground.
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			// Passing true also removes the progress notification.
			stopForeground(true);
		}
	}
	
	// urls of downloads started by this service that have not yet completed, been cancelled or failed
	private Set<String> activeDownloads;
	
	private String currentFile = ""; // cache file currently in use
	private String pendingFile = ""; // cache file to load once the running save has finished
	
	/**
	 * This is the name whose save is running, or "" for none. startSaving refuses a second save of
	 * the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFile;
	/**
	 * This is the name whose plain load is running, or "" for none. loadFile drops repeat requests
	 * for it, and loader results for other names are not treated as the running load.
	 */
	private String loadingFile;
	
	private long lastChangeTime; // time of the last change to the cache
	
	/**
	 * Together with markSaved, this sets the two times that isChanged compares.
	 */
	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}
	
	private void markSaved() {
		lastSaveTime = System.currentTimeMillis();
	}
	
	/**
	 * This hands a finished download that was tagged with a cache file other than the current one
	 * to AudioCacheUpdater, so it is recorded in that file. The call is silently dropped if any of
	 * the three strings is null or empty.
	 */
	private void startUpdater(String filename, String uri, String path, Intent downloaderIntent) {
		if (filename == null || filename.isEmpty() || uri == null || uri.isEmpty()
				|| path == null || path.isEmpty())
			return;
		Intent i = new Intent("com.ralronia.anashed2.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
				getApplicationContext(), AudioCacheUpdater.class);
		// The downloader's extras, such as the autoplay flag and intent, are copied first. The
		// three puts after it then override any extras with the same keys.
		if (downloaderIntent != null) {
			i.putExtras(downloaderIntent.getExtras());
		}
		i.putExtra("com.ralronia.anashed2.extra.AUDIO_CACHE_FILENAME", filename);
		i.putExtra("com.ralronia.anashed2.extra.KEY", uri);
		i.putExtra("com.ralronia.anashed2.extra.PATH", path);
		// On Android O and later, a service started this way must itself call startForeground
		// shortly after it starts.
		ContextCompat.startForegroundService(this, i);
	}
	
	/**
	 * This is assigned in onCreate, and the PROGRESS handler uses it to update the notification.
	 */
	private NotificationManager notificationManager;
	
	// local broadcast manager
	LocalBroadcastManager broadcastManager;

	// broadcast receiver which listens for the progress and results of downloads
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Downloads tagged with the current cache file are always handled. Others are handled only if
	 * the current map already holds their uri, which filters out results for items this map does
	 * not know.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ralronia.anashed2.extra.AUDIO_CACHE_FILENAME");
			// whether the download belongs to the cache currently in use
			boolean forActiveCache = filename != null && filename.equals(currentFile);
			if ("com.ralronia.anashed2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.FROM_URI");
				// For example, a DOWNLOADING broadcast tagged with another file for a uri missing
				// from cacheMap returns here without any change.
				if (uri == null || uri.length() <= 0 || (!forActiveCache && !cacheMap.containsItem(uri))) return;
				String path = intent.getStringExtra("com.ralronia.anashed2.extra.TO_PATH");
				cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADING);
				// The set keeps one entry per uri, so a uri already added by download() is not
				// added twice.
				addActiveDownload(uri);
				broadcastDownloading(uri, path);
			}
			if ("com.ralronia.anashed2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				// For a download tagged with another file, the current map is still updated when
				// it holds the uri. In that case the updater is started below as well.
				if (forActiveCache || cacheMap.containsItem(uri)) {
					String path = intent.getStringExtra("com.ralronia.anashed2.extra.TO_PATH");
					cacheMap.setDownloaded(uri, true);
					cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADED);
					if (intent.getBooleanExtra("com.ralronia.anashed2.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralronia.anashed2.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {} //ignore
						}
					}
					// This is read before removeActiveDownload, because removing the uri would
					// make isActiveDownload return false.
					boolean countedInForeground = forActiveCache || isActiveDownload(uri);
					removeActiveDownload(uri);
					broadcastDownloaded(uri, path);
					if (countedInForeground) {
						releaseForeground();
					}
				}
				// The result is recorded in the cache file the download was started for, which is
				// not the one now in use.
				if (!forActiveCache) {
					String path = intent.getStringExtra("com.ralronia.anashed2.extra.TO_PATH");
					startUpdater(filename, uri, path, intent);
				}
			}
			// Progress only refreshes the notification and leaves item state alone. For example,
			// TO_PATH "/x/audio/song.mp3" shows "song.mp3" with a bar at progressBytes out of
			// totalBytes.
			if ("com.ralronia.anashed2.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || (!forActiveCache && !cacheMap.containsItem(uri))) return;
				long progressBytes = intent.getLongExtra("com.ralronia.anashed2.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.ralronia.anashed2.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.ralronia.anashed2.extra.TO_PATH");
				String filePath = (path != null) ? getFileName(path) : "";
				Notification notif = getNotificationBuilder()
				        .setContentText(filePath)
				        .setProgress((int)totalBytes, (int)progressBytes, false).build();
				//use notificationManager.notify and not startForeground to update status
				notificationManager.notify(R.id.audio_download_notification, notif);
			}
			if ("com.ralronia.anashed2.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || (!forActiveCache && !cacheMap.containsItem(uri))) return;
				// The state is set even for downloads this service does not count, but the
				// foreground is released only for counted ones.
				cacheMap.setState(uri, CacheItem.ItemState.CANCELLED);
				if (forActiveCache || isActiveDownload(uri)) {
					removeActiveDownload(uri);
					releaseForeground();
				}
			}
			if ("com.ralronia.anashed2.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.FROM_URI");
				if (uri == null || uri.length() <= 0 || (!forActiveCache && !cacheMap.containsItem(uri))) return;
				cacheMap.setState(uri, CacheItem.ItemState.ERROR);
				String error = intent.getStringExtra("com.ralronia.anashed2.extra.ERROR_MESSAGE");
				// A non-empty message goes out in the FILE extra of the AudioCache error
				// broadcast. Without one, broadcastError sends an empty FILE.
				if (error != null && error.length() > 0) {
					Intent i = new Intent();
					i.setAction("com.ralronia.anashed2.AudioCache.broadcast.ERROR");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.ralronia.anashed2.extra.FILE", error);
					broadcastManager.sendBroadcast(i);
				}
				else
					broadcastError();
				if (forActiveCache || isActiveDownload(uri)) {
					removeActiveDownload(uri);
					releaseForeground();
				}
			}
		}
	}
	/**
	 * Only results for savingFile are accepted. Each of the three outcomes clears savingFile and
	 * then starts any load queued in pendingFile. Only SAVED calls markSaved, so after a cancelled
	 * or failed save isChanged stays true and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronia.anashed2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
				markSaved();
				broadcastSaved(filename);
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadFile(pendingFile);
					// loadFile clears pendingFile only when it actually starts a load. It returns
					// early for a name that is already loading, so the name is also cleared here.
					pendingFile = "";
				}
			}
			if ("com.ralronia.anashed2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
				broadcastCancelled(filename);
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadFile(pendingFile);
					pendingFile = "";
				}
			}
			if ("com.ralronia.anashed2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                broadcastError();
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadFile(pendingFile);
					pendingFile = "";
				}
			}
		}
	}
	/**
	 * Results flagged MERGE_AND_DELETE come from mergeCacheFile and go through finishMerge. The
	 * others are plain loads started by loadFile, matched against currentFile and loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronia.anashed2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;
				if (intent.getBooleanExtra("com.ralronia.anashed2.extra.MERGE_AND_DELETE", false)) {
					// A false result, for the current file or an unregistered name, sends no
					// LOADED broadcast.
					if (finishMerge(filename)) {
						markChanged();
						broadcastLoaded(filename);
					}
				} else {
					// A plain load is applied only if its file is still current. A result for a
					// file switched away from in the meantime is dropped, but its load has ended.
					if (filename.equals(currentFile)) {
						// With merge true, if the registry now holds a map for this file other
						// than cacheMap, cacheMap's items are merged into it through mergeFrom and
						// it becomes current. If nothing is registered, an empty map is made and
						// loadFile is called, but loadingFile still equals this name here, so no
						// second load starts.
						switchCache(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						markChanged();
						broadcastLoaded(filename);
						loadingFile = "";
					} else if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			} 
			else if ("com.ralronia.anashed2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFile)) return;
				// Cancellations for anything but the running load are ignored.
				broadcastCancelled(filename);
				loadingFile = "";
			}
			else if ("com.ralronia.anashed2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
				if (intent.getBooleanExtra("com.ralronia.anashed2.extra.MERGE_AND_DELETE", false)) {
					// Marking the name as not found makes mergeCacheFile skip it from now on.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename == null || !filename.equals(loadingFile)) return;
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.ralronia.anashed2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
				// A failed merge load is dropped without any broadcast. Only a failed plain load
				// for loadingFile is reported.
				if (!intent.getBooleanExtra("com.ralronia.anashed2.extra.MERGE_AND_DELETE", false)) {
					if (filename == null || !filename.equals(loadingFile)) return;
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
	// receives the results of AudioCacheUpdater, which records downloads made for caches other than the current one
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * The autoplay intent is sent before DOWNLOADED is broadcast. For a tracked uri, the
		 * foreground is released after that broadcast, so listeners hear of the download before a
		 * possible save starts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralronia.anashed2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.KEY");
				if (uri == null || uri.length() <= 0) return;
				String path = intent.getStringExtra("com.ralronia.anashed2.extra.PATH");
				if (intent.getBooleanExtra("com.ralronia.anashed2.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralronia.anashed2.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException ex) {} //ignore
					}
				}
				if (isActiveDownload(uri)) {
					removeActiveDownload(uri);
					broadcastDownloaded(uri, path);
					releaseForeground();
				} else {
					broadcastDownloaded(uri, path);
				}
			}
			else if ("com.ralronia.anashed2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.KEY");
				// Cancelled or failed updates only settle the foreground count for tracked uris.
				// Nothing is broadcast.
				if (uri != null && uri.length() > 0 && isActiveDownload(uri)) {
					removeActiveDownload(uri);
					releaseForeground();
				}
			}
			else if ("com.ralronia.anashed2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ralronia.anashed2.extra.KEY");
				if (uri != null && uri.length() > 0 && isActiveDownload(uri)) {
					removeActiveDownload(uri);
					releaseForeground();
				}
			}
		}
	}
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Resetting to null when empty keeps the "null means none" rule that addActiveDownload and
	 * isActiveDownload rely on.
	 */
	private void removeActiveDownload (String uri) {
		if (activeDownloads != null) {
			activeDownloads.remove(uri);
			if (activeDownloads.isEmpty())
				activeDownloads = null;
		}
	}
	private void addActiveDownload(String uri) {
		if (activeDownloads == null) {
			activeDownloads = new ArraySet<>();
		}
		activeDownloads.add(uri);
	}
	/**
	 * A null uri, or no tracked downloads at all, gives false.
	 */
	final boolean isActiveDownload(String uri) {
		return activeDownloads != null && uri != null && activeDownloads.contains(uri);
	}
	
	/**
	 * This always saves the current map, whatever name is given. setCurrentFile calls it while
	 * currentFile still names that map.
	 */
	private void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}
	
	/**
	 * A '/' is looked for first, and a backslash only when there is none. For example,
	 * "/x/y/song.mp3" and "C:\x\song.mp3" both give "song.mp3", while "song.mp3" comes back
	 * unchanged.
	 */
	private String getFileName(String path) {
		if (path == null) return "";
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex < 0) slashIndex = path.lastIndexOf('\\');
		if (slashIndex >= 0) return path.substring(slashIndex + 1);
		return path;
	}
	
	private void startSaving(String filename, AudioCacheMap mapToSave) {
		// A save of a name that is already being saved is dropped, and so is a call with no name
		// or no map.
		if (filename == null || filename.length() <= 0 || mapToSave == null || filename.equals(savingFile)) return;
		Intent i = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the file name, so the map to save is first put in the static
		// registry under that name.
		registerCache(filename, mapToSave);
		i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
		savingFile = filename;
		ContextCompat.startForegroundService(this, i);
	}

	/**
	 * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
	 * process get them, and each adds CATEGORY_DEFAULT to match filters that list that category.
	 */
	final void broadcastErrorMessage(String file, String errorMsg) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.ERROR_MESSAGE", errorMsg);
		i.putExtra("com.ralronia.anashed2.extra.FILE", file);
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * An empty FILE extra means the error is not tied to a particular file or message.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastDownloaded(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FROM_URI", uri);
		i.putExtra("com.ralronia.anashed2.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	final void broadcastDeleted(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FROM_URI", uri);
		i.putExtra("com.ralronia.anashed2.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FROM_URI", uri);
		i.putExtra("com.ralronia.anashed2.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * Both times start at zero, so this is false until the first change. For example, a change at
	 * 1000 after a save at 900 gives true.
	 */
	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}
	
	private long lastSaveTime;
	
	/**
	 * loadingFile is set before the service starts, so the loader's result can be matched. A
	 * request for the name already loading returns without touching pendingFile.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
		loadingFile = filename;
		startService(i);
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}
	
	private void broadcastDownloading(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.ralronia.anashed2.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronia.anashed2.extra.FROM_URI", uri);
		i.putExtra("com.ralronia.anashed2.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * If a map is registered for the file, it becomes current, and with merge true the old current
	 * map's items are first merged into it. Otherwise a fresh empty map is made, registered and
	 * loaded. For example, setCurrentFile("b") after saving "a" reuses b's registered map
	 * unmerged, or starts a load of "b". currentFile changes last in both paths.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			// no cache registered for this file yet: start with an empty one and load it
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			//register the empty cache so that later requests for this file use the same cache
			registerCache(filename, cacheMap);
			//now start load operation
			loadFile(filename);
		}
		else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (merge && cacheMap != null && cache != cacheMap) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
		}
		
		currentFile = filename;
	}
	
	private boolean finishMerge(String filename) {
		// This returns false for the current file or an unregistered name. In that case nothing is
		// merged, deleted or marked.
		if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) return false;
		AudioCacheMap cache = getCache(filename);
		if (cache == null) return false;
		if (cache != null) {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			// The direction is the current map's items into the loaded file's map, which then
			// becomes current and is registered under currentFile.
			if (cache != cacheMap && cacheMap != null) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
			//register the merged cache under the current file
			registerCache(currentFile, cacheMap);
		}
		// getFileStreamPath resolves the name in the app's private files directory. The delete
		// runs in the background, and its result is ignored.
		File fileHandle = getFileStreamPath(filename);
		String path = fileHandle.getAbsolutePath();
		if (fileHandle.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
				}
			}).execute(new String[] {path});
		}
		// The merged file is deleted, so marking it keeps mergeCacheFile from asking for it again.
		markNotFound(this, filename);

		//the merged file's values are now in the current cache, so its own cache is no longer needed
		if (filename != null && filename.length() > 0 && caches != null) {
			caches.remove(filename);
		}
		return true;
	}
	
	/**
	 * This is the first argument given to each AudioCacheMap made here, and defaultCacheSize
	 * returns it.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	// saves the current cache if it changed since the last save
	private void saveIfChanged() {
		// startSaving ignores an empty currentFile, so nothing is saved before a file has been
		// set.
		if (isChanged()) {
			startSaving(currentFile, cacheMap);
		}
	}
	
	/**
	 * This reports each deletion result the map passes in. Success broadcasts DELETED with the
	 * name as FROM_URI, and failure broadcasts an error with the formatted message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String filename, String filepath, boolean success) {
			if (success) {
				broadcastDeleted(filename, filepath);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};
	
	/**
	 * Field initializers run in textual order, so deleteListener has to be declared above this
	 * line, or null would be passed here.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	
	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Every status change marks the cache changed so a later saveIfChanged will write it. The
	 * change is then broadcast as STATUS_CHANGE and passed on to listener when that is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.ItemState status) {
			markChanged();
			Intent i = new Intent();
			i.setAction("com.ralronia.anashed2.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.ralronia.anashed2.extra.STATUS", status.name());
			i.putExtra("com.ralronia.anashed2.extra.FILE", filename);
			broadcastManager.sendBroadcast(i);
			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}
	};
	
	private StatusListener listener;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder wrapping this service.
		return new LocalBinder<AudioCacheService> (this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// NetworkUtil gets its context before any download or delete checks whether the network is
		// allowed.
		NetworkUtil.setContext(this);
		AudioCacheMap.directory = getDir("audio", MODE_PRIVATE).getPath();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist before startForeground posts on "audio_cache". It is
		// low-importance and hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			//register the channel with the system
			notificationManager.createNotificationChannel(channel);
		}
		
		// This guards against a null map and the shared EMPTY map, so the listener can be attached
		// below.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		
		cacheMap.statusListener = statusListener;
		
		// Each receiver is made and registered only once, and its tracking name is reset to ""
		// when it is registered.
		if (downloaderReceiver == null) {
	    	   IntentFilter intentFilter = new IntentFilter("com.ralronia.anashed2.FileDownloader.broadcast.DOWNLOADED");
	    	   intentFilter.addAction("com.ralronia.anashed2.FileDownloader.broadcast.DOWNLOADING");
	    	   intentFilter.addAction("com.ralronia.anashed2.FileDownloader.broadcast.PROGRESS");
	    	   intentFilter.addAction("com.ralronia.anashed2.FileDownloader.broadcast.CANCELLED");
	    	   intentFilter.addAction("com.ralronia.anashed2.FileDownloader.broadcast.ERROR");
	    	   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
	      if (downloaderReceiver != null) {
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
	      }
		}
		
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronia.anashed2.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ralronia.anashed2.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ralronia.anashed2.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}
	 	
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronia.anashed2.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ralronia.anashed2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ralronia.anashed2.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralronia.anashed2.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralronia.anashed2.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ralronia.anashed2.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ralronia.anashed2.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	/**
	 * The receivers are unregistered first, so the result of the save that saveIfChanged may start
	 * here never reaches this instance. savingFile is reset before that, so the save is not
	 * blocked as a duplicate.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		if (cacheMap != null) {
			// The map may stay in the static registry, so its listeners are detached and it no
			// longer calls into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * START_NOT_STICKY keeps the system from restarting the service after it is killed. For
	 * SAVE_CACHE and LOAD_CACHE, an empty FILENAME falls back to currentFile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ralronia.anashed2.AudioCache.action.START")) {
			// nothing to do
		}
		else if (action.equals("com.ralronia.anashed2.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
			// isChanged is true.
			if (!intent.getBooleanExtra("com.ralronia.anashed2.extra.ONLY_IF_CHANGED", false) || isChanged()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.ralronia.anashed2.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ralronia.anashed2.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		}
		else if (action.equals("com.ralronia.anashed2.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("com.ralronia.anashed2.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.ralronia.anashed2.extra.FROM_URI"),
					intent.getBooleanExtra("com.ralronia.anashed2.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.ralronia.anashed2.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.ralronia.anashed2.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.ralronia.anashed2.AudioCache.action.DELETE")) {
			deleteDownload(intent.getStringExtra("com.ralronia.anashed2.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * These accessors delegate to the current map. After onDestroy has cleared it, they do nothing
	 * or return "", false or an empty item.
	 */
	public void setDownloaded(String filename, boolean downloaded) {
		if (cacheMap != null)
			cacheMap.setDownloaded(filename, downloaded);
	}
	public String getFilePath(String filename) {
		if (cacheMap != null)
			return cacheMap.getFilePath(filename);
		return "";
	}
	public boolean isCached(String filename) {
		if (cacheMap != null)
			return cacheMap.isCached(filename);
		return false;
	}
	public String getItemKey(String filename) {
		if (cacheMap != null)
			return cacheMap.getItemKey(filename);
		return "";
	}
	public void setState(String filename, CacheItem.ItemState status) {
		if (cacheMap != null)
			cacheMap.setState(filename, status);
	}
	
	public void setProgress(String filename, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(filename, progress);
	}
	
	public void setProgressAndState(String filename, int progress, CacheItem.ItemState status) {
		if (cacheMap != null)
			cacheMap.setProgressAndState(filename, progress, status);
	}
	/**
	 * The checks run in order. A uri already tracked returns true even without a map. A cached uri
	 * whose file exists becomes READY with no download unless overwrite is set. A network that is
	 * not allowed returns false with no state change.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		//already being downloaded
		if (isActiveDownload(uri)) return true;
		
		//don't download anything if cache has not been initialized
		if (cacheMap == null) return false;
		if (uri == null || uri.length() <= 0) return false;
		
		if (!overwrite && cacheMap.isCached(uri)) {
			String path = cacheMap.getFilePath(uri);
			File file = new File(path);
			if (file.exists()) {
				cacheMap.setState(uri, CacheItem.ItemState.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}
		
		//don't download if network is not allowed
		if (NetworkUtil.isNetworkAllowed()) {
			cacheMap.setState(uri, CacheItem.ItemState.QUEUED);
			
			// The target directory is created if needed before the downloader writes into it.
			String dir = getCacheDirectory();
			File file = new File(dir);
			file.mkdirs();
			// The file name is stored before TO_PATH is read, because getFilePath builds the path
			// from it.
			String filename = cacheMap.createFileName(uri);
			cacheMap.setFileName(uri , filename); //remember the file name for this uri
			
			Intent i = new Intent(this, FileDownloader.class);
			i.putExtra("com.ralronia.anashed2.extra.FROM_URI", uri);
			i.putExtra("com.ralronia.anashed2.extra.TO_PATH", cacheMap.getFilePath(uri)); //full path of the target file
			i.putExtra("com.ralronia.anashed2.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.ralronia.anashed2.extra.AUTOPLAY", autoplay);
			// The download is tagged with the file in use now, so its result reaches the right
			// cache even if the current file changes before it ends.
			i.putExtra("com.ralronia.anashed2.extra.AUDIO_CACHE_FILENAME", currentFile);
			i.putExtra("com.ralronia.anashed2.extra.TIMESTAMP", System.currentTimeMillis());
			
			if (autoplayIntent != null) {
				i.putExtra("com.ralronia.anashed2.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// The downloader is always told not to overwrite, whatever overwrite was passed in.
			// That flag only affects the cache check above.
			i.putExtra("com.ralronia.anashed2.extra.OVERWRITE", false);
			
			ArrayList<String> blockedMimeTypes = new ArrayList<String>();
			// A server answering with an HTML page instead of audio is refused.
			blockedMimeTypes.add("text/html");
	    	i.putStringArrayListExtra("com.ralronia.anashed2.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
			// Counted only for a download that is started, so each count meets one
			// releaseForeground.
			Notification notif = getNotificationBuilder()
			        .setContentText("")
					.build();
			showForegroundNotification(notif);
			startService(i);
			// The uri is tracked only after the foreground count has been raised, so its later
			// completion releases exactly that count.
			addActiveDownload(uri);
			
			return true;
		}
		else
			return false;
	}
	public boolean downloadWithDefaults(String uri) {
		return download(uri, false, false, null);
	}
	/**
	 * This returns false without a map, with an empty uri, or when the network is not allowed. It
	 * returns true for any cached uri, even when its path is empty and nothing is done.
	 */
	public boolean deleteDownload(String uri) {
		//cache not initialized, we don't know which file to delete
		if (cacheMap == null) return false;
		if (uri == null || uri.length() <= 0) return false;
		if (NetworkUtil.isNetworkAllowed()) {
			if (cacheMap.isCached(uri)) {
				final String filePath = cacheMap.getFilePath(uri);
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						//delete the file in the background
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onComplete(boolean success) {
								// The callback runs later, so the item stays marked downloaded
								// until the background delete reports success.
								if (success) {
									cacheMap.setDownloaded(uri, false);
									cacheMap.setState(uri, CacheItem.ItemState.READY);
									broadcastDeleted(uri, filePath);
								}
								else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(new String[] {filePath});
					}
					else {
						//file is already gone: just reset the item
						cacheMap.setDownloaded(uri, false);
						cacheMap.setState(uri, CacheItem.ItemState.READY);
					}
				}
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keys are this prefix plus the cache file name. For example, "a.cache" is stored as
	 * "notfound_a.cache".
	 */
	private static final String notFoundKey = "notfound_";
	
	/**
	 * The flag is written with apply, which does not wait for the write to reach storage.
	 */
	private static void markNotFound(Context c, String filename) {
		if (!(filename != null && filename.length() > 0)) return;
		SharedPreferences.Editor editor;
		SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null) return;
		editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean(notFoundKey + filename, true);
		editor.apply();
	}
	
	public void mergeCacheFile(String filename) {
		if (filename.length() <= 0) return;
		
		SharedPreferences prefs;
		boolean alreadyNotFound = false;
		prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		//files remembered as not found are not loaded again
		if (prefs != null)
			alreadyNotFound = prefs.getBoolean(notFoundKey + filename, false);
		// Names already marked not found, and the current file, never start a merge load.
		if (alreadyNotFound || filename.equals(currentFile)) return;
		
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.ralronia.anashed2.extra.FILENAME", filename);
		// This flag sends the loader's result to finishMerge instead of a plain switch.
		i.putExtra("com.ralronia.anashed2.extra.MERGE_AND_DELETE", true);
		startService(i);
	}
	
	/**
	 * On the first call, with no current file yet, the in-memory map is merged into any map
	 * registered for the new name. Later calls register and save the old map under its name, then
	 * switch without merging. When there is no map at all, it just switches.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() <= 0) return;
		if (cacheMap != null) {
			if (filename.equals(currentFile)) return;
			if (currentFile == null || currentFile.length() <= 0) {
				switchCache(filename, true);
				return;
			}
			registerCache(currentFile, cacheMap);
			saveCache(currentFile);
		}
		
		switchCache(filename, false);
		
	}
	public boolean containsItem(String uri) {
		return (cacheMap != null) ? cacheMap.containsItem(uri) : false;
	}
	public CacheItem getItem(String uri) {
		return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The state is not changed here, because the
	 * downloader's CANCELLED broadcast sets it and releases the foreground.
	 */
	public void cancelDownload(String uri) {
		
		if (!(cacheMap != null && uri != null && uri.length() > 0))
			return;
		
		CacheItem.ItemState prevStatus = cacheMap.getState(uri);
		if (prevStatus != CacheItem.ItemState.QUEUED && prevStatus != CacheItem.ItemState.DOWNLOADING)
			return;
		
		Intent intent = new Intent("com.ralronia.anashed2.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.ralronia.anashed2.extra.FROM_URI", uri);
		intent.putExtra("com.ralronia.anashed2.extra.TIMESTAMP", System.currentTimeMillis());
		
		intent.putExtra("com.ralronia.anashed2.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(intent);
	}
	/**
	 * This returns "" when no map exists, for example after onDestroy.
	 */
	public String getCacheDirectory() {
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}
}
