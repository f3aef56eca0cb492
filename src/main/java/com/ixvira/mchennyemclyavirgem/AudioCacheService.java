/*
 * Keeps a cache of downloaded audio items for one named cache file at a time and coordinates the
 * helper services that download files, load, save and update cache files. Requests come in as
 * start-command actions or as direct calls on the bound instance. Results come back as local
 * broadcasts to four inner receivers, and this class re-announces them as AudioCache broadcasts.
 * cacheMap and currentFile hold the active cache. savingFile, loadingFile and queuedFile keep one
 * save and one load per name in flight. pendingDownloads and foregroundCount drive the foreground
 * notification, and lastChangeTime and lastSaveTime decide whether a save is needed.
 */
package com.ixvira.mchennyemclyavirgem;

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

/**
 * The service object itself is the CacheApi: bound clients reach it through the binder returned by
 * onBind, and start commands reach the same instance.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Static registry of maps keyed by cache file name, created on the first put. It outlives any
     * one service instance. Helper services get only a name in their intents, so a map must be
     * registered here under that name first, as startSaving does.
     */
    private static Map<String, AudioCacheMap> 	cacheMaps;
	/**
	 * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private CacheApi.StatusListener				statusListener;
    private LocalBroadcastManager 				localBroadcastManager;
    private FileDownloaderReceiver 				downloaderReceiver;
    private AudioCacheLoaderReceiver 			loaderReceiver;
    private AudioCacheUpdaterReceiver			updaterReceiver;
	private AudioCacheSaverReceiver				saverReceiver;
	/**
	 * Name of the cache file whose save is in flight. It stays null until onCreate registers the
	 * saver receiver, and it is reset to "" whenever a save result for it arrives.
	 */
	private String								savingFile;
	/**
	 * Name of the cache file whose plain load is in flight. Merge loads from requestMerge never
	 * set it.
	 */
	private String								loadingFile;
	/**
	 * Name of the file that cacheMap belongs to. "" means no file has been chosen yet, and
	 * setCurrentFile handles that case on its own.
	 */
	private String 								currentFile = "";
	/**
	 * A file name to load once the save in flight ends. Each of the three saver outcomes consumes
	 * it.
	 */
	private String								queuedFile = "";
	/**
	 * URLs of downloads started here or reported as DOWNLOADING. The set is set back to null
	 * whenever it becomes empty, so reads go through isPendingDownload.
	 */
	private Set<String>							pendingDownloads;
	private NotificationCompat.Builder 			notificationBuilder;
	private NotificationManager 				notificationManager;
	/**
	 * Raised once per download that downloadFile starts, and lowered when a download that belongs
	 * to the current file or is still in pendingDownloads ends in DOWNLOADED, CANCELLED or ERROR.
	 * When it reaches zero, it is clamped to 0, the cache is saved if changed, and the foreground
	 * notification is removed.
	 */
	private int									foregroundCount;
	/**
	 * Stamped on every item status change and after each successful load or merge. It is compared
	 * with lastSaveTime in hasUnsavedChanges.
	 */
	private long 								lastChangeTime;
	private long 								lastSaveTime;
	/**
	 * Taken when a save intent is sent, and copied into lastSaveTime only when that save reports
	 * SAVED.
	 */
	private long 								saveStartTime;

    /**
     * First constructor argument of every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Every call raises foregroundCount; downloadFile calls it only for a download it starts. The
     * notification id is shared with the progress updates, which replace this notification's
     * content.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the name's entry instead of storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String cacheName, AudioCacheMap cacheMap) {
		if (cacheName != null && cacheName.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(cacheName, cacheMap);
				else cacheMaps.remove(cacheName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unknown name, or before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String cacheName) {
    	if (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
			return cacheMaps.get(cacheName);
		return null;
	}

	/**
	 * Given to every map this service creates or adopts. It turns a map's file deletions into
	 * DELETED broadcasts, or into an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted (String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced in onCreate when it is null or the shared AudioCacheMap.emptyMap, so a fresh
     * service always has a map of its own with the status listener set.
     */
    private AudioCacheMap						cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Stores the flag "notfound_" plus the name in the private "AudioCacheService" preferences.
	 * requestMerge reads it to skip files already known to be missing. apply writes to disk
	 * asynchronously, and a null or empty name is ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
    	if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + fileName, true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name and starts AudioCacheSaver with only the name. A repeat
	 * call for the name already saving is dropped, not queued. A different name overwrites
	 * savingFile, so only the newest save's result counts. For example, save "a" then save "b": a
	 * later SAVED for "a" no longer matches and does not advance lastSaveTime.
	 */
	private void startSaving(String cacheName, AudioCacheMap cacheMap) {
    	if (cacheName != null && cacheName.length() > 0 && cacheMap != null) {
    		if (!cacheName.equals(savingFile)) {
    			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
    			putCacheMap(cacheName, cacheMap);
    			saveIntent.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME", cacheName);
    			savingFile = cacheName;
    			saveStartTime = System.currentTimeMillis();
				// The saver is started as a foreground service so it may run while the app is in
				// the background on Android O and later.
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * If no map is registered under the name, a fresh empty map (with preserveCache, the map in use)
	 * is registered and a load from disk is started; the LOADED broadcast later calls back here
	 * with preserveCache true. If a map is registered, it is adopted with this service's listeners. With preserveCache, the map in use
	 * until now is merged into it first so its items survive.
	 */
	private void switchCacheFile(String newCacheName, boolean preserveCache) {
		AudioCacheMap registeredMap = getCacheMap(newCacheName);
		if (registeredMap == null) {
			// Without preserveCache the items in use are dropped for a fresh empty map. With it,
			// the same map object is registered under the new name too.
			if (!preserveCache || cacheMap == null)
				cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusChangeListener;
			putCacheMap(newCacheName, cacheMap);
			loadCache(newCacheName);
		} else {
			registeredMap.deleteListener = deleteListener;
			registeredMap.statusListener = statusChangeListener;
			if (preserveCache) {
				if (cacheMap != null && registeredMap != cacheMap)
					registeredMap.merge(cacheMap);
			}
			cacheMap = registeredMap;
		}
		// Set in both branches after the map is in place, so downloads started from now on are
		// tagged with the new name.
		currentFile = newCacheName;
	}

    /**
     * Any status change on the active map stamps lastChangeTime, so hasUnsavedChanges stays true
     * until a save that started later reports SAVED. The change is then broadcast and finally
     * passed to statusListener.
     */
    private CacheApi.StatusListener statusChangeListener = new CacheApi.StatusListener() {
        @Override
        public final void onStatusChanged (String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Saves under currentFile only when something changed. With currentFile "", startSaving does
     * nothing.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so it stays inside this
     * process. Each carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match, as this class's own filters do.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.ALREADY_IN_CACHE");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI", url);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(answer);
    }

    private void broadcastDownloading(String url, String path) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.DOWNLOADING");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI", url);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(answer);
    }

    /**
     * Sent for a finished download of a current-map item, and again when the updater reports SAVED
     * for a download written into another cache file.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.DOWNLOADED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI", url);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(answer);
    }

    final void broadcastDeleted(String url, String path) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.DELETED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI", url);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(answer);
    }

    final void broadcastLoaded(String file) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.LOADED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(answer);
    }

    private void broadcastSaved(String file) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.SAVED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(answer);
    }

    /**
     * The FILE extra is empty and no ERROR_MESSAGE is attached. broadcastErrorMessage below fills
     * both.
     */
    final void broadcastError() {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILE", "");
        localBroadcastManager.sendBroadcast(answer);
    }

    final void broadcastErrorMessage(String url, String message) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.ERROR_MESSAGE", message);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILE", url);
        localBroadcastManager.sendBroadcast(answer);
    }

    /**
     * STATUS carries the enum constant's name, so receivers can turn it back with
     * CacheItem.CacheStatus.valueOf.
     */
    private void broadcastStatusChange(String url, CacheItem.CacheStatus newStatus) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.STATUS_CHANGE");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.STATUS", newStatus.name());
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILE", url);
        localBroadcastManager.sendBroadcast(answer);
    }

    final void broadcastCancelled(String file) {
        Intent answer = new Intent();
        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.CANCELLED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(answer);
    }

    /**
     * Both times start at 0, so a new service reports no unsaved changes until a status change or
     * load. Example: change at 1000, save started at 1200, change at 1300 during the save; SAVED
     * sets lastSaveTime to 1200, and 1300 > 1200 keeps the cache unsaved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

	/**
	 * Built once and reused. Each caller overwrites the content text, and PROGRESS also sets the
	 * bar. The "audio_cache" channel id must match the channel created in onCreate on Android O
	 * and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null)
    		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
    	return notificationBuilder;
	}

	/**
	 * The set is created lazily because it is set back to null whenever it empties.
	 */
	private void addPendingDownload(String url) {
    	if (pendingDownloads == null)
    		pendingDownloads = new ArraySet<>();
    	pendingDownloads.add(url);
	}

	/**
	 * False for a null URL or while no set exists, so callers may then call remove on
	 * pendingDownloads without a null check.
	 */
	final boolean isPendingDownload(String url) {
    	if (pendingDownloads != null && url != null)
    		return pendingDownloads.contains(url);
    	return false;
	}

    /**
     * Handles FileDownloader broadcasts. An event concerns this service when it was tagged with
     * currentFile or its URL is already in the active map. A terminal event (DOWNLOADED,
     * CANCELLED, ERROR) for the current file or a pending URL drops the URL from pendingDownloads
     * and lowers foregroundCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started under another file, for example before
            // setCurrentFile switched. Then only items already in the active map are updated.
            boolean isCurrentFile = cacheName != null && cacheName.equals(currentFile);
            if ("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
                // Besides the status, the URL is added to pendingDownloads here, so a later
                // terminal event for it goes through the foreground accounting.
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH");
                        // The flag is set before the status, so the STATUS_CHANGE broadcast and
                        // statusListener fire with the item already flagged.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent is fired once the item is marked downloaded.
                        // If it was already cancelled, the exception is swallowed and the rest
                        // still runs.
                        if (intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URL is removed below. Checking after removal would
                        // miss downloads that are tracked only through the set.
                        boolean isForeground = isCurrentFile || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        if (isForeground) {
                            foregroundCount--;
                            // Clamped at zero so unmatched terminal events cannot drive it
                            // negative. When the last one ends, changes are saved and
                            // stopForeground(true) removes the notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads started for another cache file are written into that file
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The updater intent copies every extra of the downloader broadcast,
                            // including any autoplay ones, and then overrides the file name, KEY
                            // and PATH. Its SAVED, CANCELLED and ERROR replies are handled by
                            // AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ixvira.mchennyemclyavirgem.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updateIntent.putExtra("com.ixvira.mchennyemclyavirgem.extra.KEY", url);
                            updateIntent.putExtra("com.ixvira.mchennyemclyavirgem.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasItem(url))) {
                    long bytesDownloaded = intent.getLongExtra("com.ixvira.mchennyemclyavirgem.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.ixvira.mchennyemclyavirgem.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH");
                    String fileName = "";
                    if (filePath != null) {
                        int separatorIndex = filePath.lastIndexOf('/');
                        if (separatorIndex < 0)
                            separatorIndex = filePath.lastIndexOf('\\');
                        if (separatorIndex >= 0)
                            fileName = filePath.substring(separatorIndex + 1);
                        else fileName = filePath;
                    }
                    // The byte counts are narrowed to int for setProgress. Posting under the
                    // foreground notification's id replaces that notification's content.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFile || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent answer = new Intent();
                        answer.setAction("com.ixvira.mchennyemclyavirgem.AudioCache.broadcast.ERROR");
                        answer.addCategory(Intent.CATEGORY_DEFAULT);
                        answer.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(answer);
                    }
                    else broadcastError();
                    if (isCurrentFile || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Plain loads come from loadCache and are matched against
     * loadingFile. Merge loads come from requestMerge, carry MERGE_AND_DELETE, and never touch
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                	boolean merge = intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.MERGE_AND_DELETE", false);
                	boolean mergeSuccess = false;
                	// A merge is applied only to a file other than the current one whose map is
                	// registered when LOADED arrives. Items of the map in use are merged into it,
                	// it becomes cacheMap and is registered under currentFile. The old file is
                	// then deleted from disk, flagged not found and dropped from the registry.
                	if (merge) {
						if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(currentFile)) {
							AudioCacheMap oldCache = getCacheMap(cacheName);
							if (oldCache != null) {
								mergeSuccess = true;
								oldCache.deleteListener = deleteListener;
								oldCache.statusListener = statusChangeListener;
								if (oldCache != cacheMap) {
									if (cacheMap != null)
										oldCache.merge(cacheMap);
									cacheMap = oldCache;
								}
								// The merged map is registered under the current name before the
								// old name is removed, so it stays reachable by name. With
								// currentFile "", putCacheMap ignores the call.
								putCacheMap(currentFile, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the cache files live.
								File oldCacheFile = getFileStreamPath(cacheName);
								String oldCacheFilePath = oldCacheFile.getAbsolutePath();
								if (oldCacheFile.exists()) {
									// the merged cache file is removed; the result is not used
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(boolean deleted) { }
									}).execute(oldCacheFilePath);
								}
								markNotFound(AudioCacheService.this, cacheName);
								if (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
									cacheMaps.remove(cacheName);
							}
						}
					}
					// lastChangeTime is stamped so the next change-only save writes the merged map
					// under currentFile. A merge that was not applied sends nothing.
					if (mergeSuccess) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheName);
					} else if (!merge && cacheName.equals(currentFile)){
						// A plain load of the current file goes through switchCacheFile with
						// preserveCache, so items gathered in memory while loading are merged into
						// the loaded map.
						switchCacheFile(cacheName, true);
						if (cacheName.equals(queuedFile))
							queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheName);
						loadingFile = "";
					} else if (!merge && cacheName.equals(loadingFile)) {
						// another file than the current one: its map stays registered under its name
						broadcastLoaded(cacheName);
						loadingFile = "";
					}
                }
            } else if ("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
                }
            } else if ("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
            	String fileName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
            	boolean merge = intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.MERGE_AND_DELETE", false);
            	if (merge)
            		markNotFound(AudioCacheService.this, fileName);
            	else if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
            } else if ("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with another cache file. Foreground accounting runs only for URLs still pending. That
	 * is the case when the URL was not in the active map, since the DOWNLOADED handler had then
	 * skipped its accounting.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.KEY");
				if (url != null && url.length() > 0) {
					String path = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// isPendingDownload is true only when pendingDownloads is non-null, so remove
					// cannot hit null. DOWNLOADED is broadcast on both paths.
					if (isPendingDownload(url)) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						broadcastDownloaded(url, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else broadcastDownloaded(url, path);
				}
			} else if ("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)){
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the name in savingFile. Every outcome clears savingFile
	 * and then starts the queued load, if any, so a queued load begins only after the save in
	 * flight has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixvira.mchennyemclyavirgem.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// lastSaveTime is only advanced here, on SAVED for the name in savingFile, to
					// when that save started, so changes made while it ran still count as unsaved.
					// A save whose result arrives after this receiver is unregistered leaves the
					// cache marked unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						// Cleared here as well because loadCache skips, and leaves queuedFile set,
						// when that name is already loading.
						queuedFile = "";
					}
				}
			} else if ("com.ixvira.mchennyemclyavirgem.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}

			} else if ("com.ixvira.mchennyemclyavirgem.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();
		// Static state that other classes read is set before any map or download work can run.
		NetworkChecker.context = getApplicationContext();
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
			// Low importance, hidden on the lock screen, with no badge, lights or vibration. The
			// id matches the one used by getNotificationBuilder.
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
        	cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cacheMap.statusListener = statusChangeListener;
		// Each receiver is registered once. savingFile and loadingFile are reset to "" right after
		// registration, so their guards start empty instead of null.
		if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixvira.mchennyemclyavirgem.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
        	IntentFilter saverFilter = new IntentFilter("com.ixvira.mchennyemclyavirgem.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixvira.mchennyemclyavirgem.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixvira.mchennyemclyavirgem.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
        	if (saverReceiver != null) {
        		localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        		savingFile = "";
			}
		}
		if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixvira.mchennyemclyavirgem.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
            	localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            	loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixvira.mchennyemclyavirgem.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixvira.mchennyemclyavirgem.AudioCache.action.START")) {

        } else if (action.equals("com.ixvira.mchennyemclyavirgem.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) && currentFile != null && currentFile.length() > 0)
                cacheName = currentFile;
            boolean changesOnly = intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.ONLY_IF_CHANGED", false);
            if (changesOnly && !hasUnsavedChanges()) {

            } else saveCache(cacheName);
        } else if (action.equals("com.ixvira.mchennyemclyavirgem.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME");
            if ((cacheName == null || cacheName.length() == 0) && currentFile != null && currentFile.length() > 0)
                cacheName = currentFile;
            loadCache(cacheName);
        } else if (action.equals("com.ixvira.mchennyemclyavirgem.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixvira.mchennyemclyavirgem.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY_INTENT");
            downloadFile(url, forceOverwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixvira.mchennyemclyavirgem.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
		// Receivers are unregistered before the final save, so that save's result is not received
		// by this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
        // Listeners are detached because the map may remain in the static registry after this
        // service ends.
        if (cacheMap != null) {
        	cacheMap.statusListener = null;
        	cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts AudioCacheLoader with a plain startService. A second request for the name already
     * loading is dropped. The result arrives through AudioCacheLoaderReceiver, and a queued
     * request for the same name is consumed.
     */
    final void loadCache(String cacheName) {
    	if (cacheName != null && cacheName.length() > 0) {
    		if (!cacheName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME", cacheName);
				loadingFile = cacheName;
				this.startService(loadIntent);
				if (cacheName.equals(queuedFile))
					queuedFile = "";
			}
		}

	}

	/**
	 * This and the setters below do nothing once onDestroy has cleared cacheMap. Status changes
	 * still reach listeners through statusChangeListener.
	 */
	public final void setItemSize(String key, int newSize) {
		if (cacheMap != null)
			cacheMap.setSize(key, newSize);
	}

	public final void setItemSizeAndStatus(String key, int newSize,
											  CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setSizeAndStatus(key, newSize, status);
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	public final void setItemFlag(String key, boolean isFlagged) {
		if (cacheMap != null)
			cacheMap.setFlag(key, isFlagged);
	}

	/**
	 * Returns true when the request is handled, not when the file is done: a pending URL returns
	 * at once without a new download. An item that is ready with its file on disk is just
	 * re-marked READY and announced as ALREADY_IN_CACHE, unless forceOverwrite is set. Otherwise a
	 * download starts when the network is available. It returns false with nothing changed when
	 * there is no network, no map or no URL.
	 */
	public final boolean downloadFile(String from, boolean forceOverwrite,
                                      boolean autoPlay, PendingIntent autoplayIntent) {
		if (isPendingDownload(from))
			return true;
		if (cacheMap != null && from != null && from.length() > 0) {
			if (!forceOverwrite && cacheMap.isReady(from)) {
				String path = cacheMap.getFilePath(from);
				if (new File(path).exists()) {
					cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(from, path);
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				// The target path is created and stored in the map before the intent is built, and
				// TO_PATH is read back from the map.
				cacheMap.setStatus(from, CacheItem.CacheStatus.QUEUED);
				File directory = new File(cacheMap.getDirectory());
				directory.mkdirs();
				String toPath = cacheMap.createFilePath(from);
				cacheMap.setPath(from, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI", from);
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.TO_PATH", cacheMap.getFilePath(from));
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY", autoPlay);
				// The download is tagged with the current file, so the receivers can tell whether
				// the file changed while it ran.
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixvira.mchennyemclyavirgem.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				// The foreground notification is raised, and foregroundCount with it, before the
				// downloader starts, and the URL is marked pending after. Only terminal events or
				// updater replies for that URL lower the count again.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				startService(intent);
				addPendingDownload(from);
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean download(String from) {
		return downloadFile(from,false, false, null);
	}

	/**
	 * Only items that are QUEUED or DOWNLOADING get a cancel request. The item's status and the
	 * foreground count change only when a CANCELLED broadcast for the URL arrives.
	 */
	public final void cancelDownload(String from) {
		if (cacheMap != null && from != null && from.length() > 0) {
			CacheItem.CacheStatus status = cacheMap.getStatus(from);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.ixvira.mchennyemclyavirgem.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.FROM_URI", from);
                intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixvira.mchennyemclyavirgem.extra.AUDIO_CACHE_FILENAME", currentFile);
				this.startService(intent);
			}
		}
	}

	public final boolean deleteCachedFile(final String key) {
		// Returns false without a map, without a key, when no network is reported, or when the
		// item is not ready. Once the item is ready it returns true, even when the path is empty
		// and nothing changes.
		if (cacheMap != null && key != null && key.length() > 0) {
			if (NetworkChecker.isAvailable()) {
				if (cacheMap.isReady(key)) {
					final String path = cacheMap.getFilePath(key);
					// The map is held here, as the service may end, or change file, before the
					// deletion does.
					final AudioCacheMap map = cacheMap;
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// The file is deleted asynchronously. On success the item's flag is
							// cleared and its status set back to READY, the same as when the file
							// is already gone; on failure an ERROR with a localized message is
							// broadcast.
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onResult(boolean deleted) {
									if (deleted) {
										map.setFlag(key, false);
										map.setStatus(key,
												CacheItem.CacheStatus.READY);
										broadcastDeleted(key, path);
									} else
										broadcastErrorMessage(key,
												getString(R.string.unable_to_delete_file, path));
								}
							});
							deleteTask.execute(path);
						} else {
							cacheMap.setFlag(key, false);
							cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Saves the active map under the given name even when nothing changed, subject only to
	 * startSaving's duplicate check.
	 */
	private void saveCache(String cacheName) {
		startSaving(cacheName, cacheMap);
	}

	/**
	 * Starts a merge load of an old cache file unless it is flagged not found or is the current
	 * file. The merge itself happens when the loader's LOADED broadcast reaches
	 * AudioCacheLoaderReceiver.
	 */
	public final void requestMerge(String oldCacheFileName) {
		if (oldCacheFileName.length() > 0) {
			boolean isPreviouslyNotFound = false;
			if (oldCacheFileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(
						"AudioCacheService",
						Context.MODE_PRIVATE);
				if (prefs != null)
					isPreviouslyNotFound = prefs.getBoolean(
							"notfound_" + oldCacheFileName,
							false);
			}
			if (!isPreviouslyNotFound && !oldCacheFileName.equals(currentFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.ixvira.mchennyemclyavirgem.extra.FILENAME", oldCacheFileName);
				loadIntent.putExtra("com.ixvira.mchennyemclyavirgem.extra.MERGE_AND_DELETE", true);
				this.startService(loadIntent);
			}
		}
	}

	/**
	 * Three cases. A repeat of the current name does nothing. With a previous file, the map in use
	 * is registered and saved under the old name, then the new file is adopted from the registry
	 * or started empty and loaded. With no file yet (""), the map in use is carried into the new
	 * file. Example: currentFile "a", switching to unregistered "b" saves "a" and loads "b" into
	 * an empty map.
	 */
	public final void setCurrentFile(String cacheName) {
		if (cacheName.length() > 0) {
			if (cacheMap != null) {
				if (cacheName.equals(currentFile))
					return;
				if (currentFile != null && currentFile.length() > 0) {
					putCacheMap(currentFile, cacheMap);
					saveCache(currentFile);
				} else {
					switchCacheFile(cacheName, true);
					return;
				}
			}
			switchCacheFile(cacheName, false);
		}
	}

	/**
	 * Defaults when onDestroy has cleared the map: CacheItem.empty() here, false for the checks
	 * and "" for paths and names below.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cacheMap != null)
			return cacheMap.hasItem(key);
		return false;
	}

	public final boolean isReady(String key) {
		if (cacheMap != null)
			return cacheMap.isReady(key);
		return false;
	}

	public final String getFilePath(String key) {
		if (cacheMap != null)
			return cacheMap.getFilePath(key);
		return "";
	}

	public final String getCacheDirectory() {
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	public final String getFileName(String key) {
		if (cacheMap != null)
			return cacheMap.getFileName(key);
		return "";
	}


}
