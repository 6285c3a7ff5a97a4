/*
 * Runs the audio cache as an Android service that holds one in-memory AudioCacheMap as the current
 * cache and keeps a static registry of maps by name. Work is handed to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through intents. Four inner
 * receivers take their local broadcasts, update the current map, the pending-download set and the
 * foreground counter, and re-broadcast the results as AudioCache.broadcast actions. onCreate must
 * run before any API call, because it creates the LocalBroadcastManager and registers the
 * receivers. A named cache becomes current only when the loader's LOADED broadcast names the cache
 * that is still selected; until then a placeholder map stands in.
 */
package com.miritix.rebeccamalope;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miritix.rebeccamalope.AudioCacheMap.CacheDeleteListener;
import com.miritix.rebeccamalope.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for downloading / management of an audio file cache.
 *
 * Usage:
 *
 * Start service and obtain API reference using ServiceBinder
 * Optional: call selectCache(filename) to set cache name
 * To add to the cache, call startDownload(url)
 * To play a cached file, call getItemFilePath(url), then play the file directly
 * To delete the file, call deleteItem(url)
 *
 * Typically you would add to it using download(), and delete from it using deleteItem()
 */

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Capacity argument passed to every AudioCacheMap this class constructs: in the field
	 * initializer, in switchCache and in onCreate.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	/**
	 * Static, so a registered map outlives the service instance. It stays null until the first
	 * registerCache call with a non-empty name. startSaver registers a map under the same file
	 * name it puts in the saver intent.
	 */
	private static Map<String, AudioCacheMap> audioCaches = null;
	// Listen for deletion of files from the cache
	private CacheDeleteListener deleteListener = new CacheDeleteListener() {
		// Attached to each map this service makes current. It turns a deletion done inside the map
		// into a DELETED broadcast, or into an ERROR broadcast carrying a localized message that
		// names the file path.
		@Override
		public void onDeleted(String key, String filePath, boolean deleted) {
			if (deleted) {
				// Broadcast result
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * A null or empty name is ignored. A null cache removes the entry instead of putting it, which
	 * ConcurrentHashMap would reject anyway. For example, registerCache("a", null) drops "a", and
	 * a later getCache("a") returns null.
	 */
	public static void registerCache(@Nullable String cacheName, @Nullable AudioCacheMap cache) {
		if (cacheName != null && cacheName.length() > 0) {
			if (audioCaches == null) {
				audioCaches = new ConcurrentHashMap<>();
			}
			if (audioCaches != null) {
				if (cache != null) {
					audioCaches.put(cacheName, cache);
				} else {
					audioCaches.remove(cacheName);
				}
			}
		}
	}
	@Nullable
	public static AudioCacheMap getCache(@Nullable String cacheName) {
		AudioCacheMap cache = null;
		if (cacheName != null && cacheName.length() > 0) {
			if (audioCaches != null) {
				cache = audioCaches.get(cacheName);
			}
		}
		return cache;
	}
	/**
	 * Persists a per-name boolean in the private preferences file "AudioCacheService" under the
	 * key "notfound_" plus the name. apply() writes asynchronously. No code here clears the flag,
	 * so once set it makes mergeAndDelete skip that name for good.
	 */
	private static void markNotFound(@NonNull Context context, @Nullable String cacheName) {
		if (cacheName != null && cacheName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + cacheName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Defaults to false when the flag was never written or the name is null or empty.
	 */
	private static boolean isMarkedNotFound(@NonNull Context context, @Nullable String cacheName) {
		boolean notFound = false;
		if (cacheName != null && cacheName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + cacheName, false);
			}
		}
		return notFound;
	}
	/**
	 * Coalesces saves: while a save of the same file name is in flight (savingFilename), further
	 * requests are dropped. The saver receiver resets savingFilename to "" on SAVED, CANCELLED or
	 * ERROR. Registering before starting makes the map reachable by name through getCache.
	 */
	private void startSaver(@Nullable String filename, @Nullable AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, map);
				intent.putExtra("com.miritix.rebeccamalope.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	/**
	 * An empty string means no cache has been selected yet. In that state selectCache merges the
	 * current map into the first selected cache instead of saving it.
	 */
	private String cacheName = "";
	@Nullable
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * hasUnsavedChanges compares this with lastSaveTime. It is stamped by every status change and
	 * after loads and merges.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for savingFilename. Example: a change at 1000 and a
	 * save reported at 1200 leave nothing unsaved; a further change at 1300 makes saveIfChanged
	 * save again.
	 */
	private long lastSaveTime;
	/**
	 * Name of the save in flight, or "" when idle. The saver receiver acts only on broadcasts
	 * whose FILENAME equals it.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or "" when idle. startLoader skips a repeat of this name, and
	 * the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it.
	 */
	private String loadingFilename;
	/**
	 * Each saver outcome starts a loader for this name if it is non-empty and then clears it.
	 * startLoader and the LOADED handler also clear it once that name is being loaded.
	 */
	private String pendingLoadName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download that startDownload starts; never below zero.
	 */
	private int foregroundCount;
	/*
	 * Receivers for the broadcasts of the downloader, saver, loader and updater services
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Null until onCreate, so every broadcast helper and the status listener require onCreate to
	 * have run.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Download queue
	 *
	 * Contains the URLs for items in the download queue.
	 *
	 */
	@Nullable
	private Set<String> pendingDownloads;
	private ItemStatusListener externalListener;
	// Watch state change so we can broadcast to the local receiver
	private ItemStatusListener statusListener = new ItemStatusListener() {

		// Stamping lastChangeTime here is what lets saveIfChanged notice edits. The status travels
		// as the enum's name() in the STATUS_CHANGE broadcast.
		@Override
		public void onStatusChanged(String key, CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FILE", key);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Each call raises foregroundCount. The downloader and updater receivers lower it and call
	 * stopForeground only when it reaches zero, so the notification stays while any counted
	 * download is running. PROGRESS updates reuse the same notification id and therefore replace
	 * this notification.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A map already registered under the name is reused; otherwise a placeholder (the current map
	 * when merging, else an empty one) is registered and current until the loader reports LOADED.
	 * Listeners are reattached because onDestroy detaches them. cacheName is set last but
	 * synchronously, so the LOADED receiver finds it equal to the name it loaded.
	 */
	private void switchCache(String cacheName, boolean mergeCurrent) {
		// A map already registered under the name (for example a cache left earlier and saved
		// through saveCurrentCache) is reused without starting a load.
		AudioCacheMap newCache = getCache(cacheName);
		if (newCache == null) {
			// When merging, the existing map itself becomes the placeholder for the new name, so
			// items added before any name was selected are kept. Otherwise a fresh empty map
			// replaces it.
			if (!mergeCurrent || currentCache == null) {
				currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			}
			// A fresh map only receives the delete listener in its constructor, so the status
			// listener has to be attached here.
			currentCache.statusListener = statusListener;
			// Start loading the cache
			registerCache(cacheName, currentCache);
			// Only starts the load; the adoption happens later, in the LOADED handler.
			startLoader(cacheName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			// Skips merging when both references are the same object, so a map is never merged
			// into itself.
			if (mergeCurrent && currentCache != null && newCache != currentCache) {
				newCache.merge(currentCache);
			}
			currentCache = newCache;
		}
		this.cacheName = cacheName;
	}

	/**
	 * Called when foregroundCount drops to zero and from onDestroy. Saves the current map under
	 * cacheName only if something changed since the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(cacheName, currentCache);
		}
	}

	private void broadcastAlreadyCached(String downloadUrl, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", downloadUrl);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Registering first keeps the outgoing map findable by name even when startSaver drops the
	 * request because a save of that name is already running. A later switch back then reuses it.
	 */
	private void saveCurrentCache() {
		registerCache(cacheName, currentCache);
		saveCache(cacheName);
	}

	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused. PROGRESS updates change its content text and progress on this same
	 * builder, so startDownload resets the text to "" for each new download. The "audio_cache"
	 * channel is created in onCreate on API 26 and above.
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

	/**
	 * Always saves currentCache, even under a name other than cacheName: a SAVE_CACHE intent may
	 * supply any name. A null or empty name is ignored by startSaver.
	 */
	private void saveCache(@Nullable String cacheName) {
		startSaver(cacheName, currentCache);
	}

	/**
	 * ArraySet ignores duplicates. The receivers set the field back to null once the set empties,
	 * so isPending treats null as empty.
	 */
	private void addPendingDownload(String downloadUrl) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(downloadUrl);
	}

	/**
	 * A repeat request for the name already loading is dropped until a loader outcome resets
	 * loadingFilename. Plain startService is used here, unlike the foreground start used for the
	 * saver and updater.
	 */
	final void startLoader(@Nullable String cacheName) {
		if (cacheName != null && cacheName.length() > 0) {
			if (!cacheName.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.miritix.rebeccamalope.extra.FILENAME", cacheName);
				loadingFilename = cacheName;
				startService(intent);
				// The deferred load for this name is now under way, so it must not be started
				// again after the next save.
				if (cacheName.equals(pendingLoadName)) {
					pendingLoadName = "";
				}
			}
		}
	}

	@Override
	public final void setItemWeight(String key, int weight) {
		if (currentCache != null) {
			currentCache.setWeight(key, weight);
		}
	}

	@Override
	public final void setItemStatusAndWeight(String key, int weight, CacheItemStatus status) {
		if (currentCache != null) {
			currentCache.setWeightAndStatus(key, weight, status);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItemStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	/**
	 * Also sent by the updater receiver after a non-current cache has been updated, so listeners
	 * receive DOWNLOADED in both paths.
	 */
	final void broadcastDownloaded(String downloadUrl, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", downloadUrl);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public final void setItemPinned(String key, boolean pinned) {
		if (currentCache != null) {
			currentCache.setDownloaded(key, pinned);
		}
	}

	@Override
	public final boolean startDownload(@Nullable String downloadUrl, boolean overwrite, boolean autoplay,
					@Nullable PendingIntent autoplayIntent) {
		// Checked first so that a repeated request neither starts a second downloader nor raises
		// foregroundCount twice.
		if (this.isPending(downloadUrl)) {
			return true; // Already downloading or queued... not starting a new download
		}
		if (currentCache != null && downloadUrl != null && downloadUrl.length() > 0) {
			// overwrite=true skips this check and always downloads.
			if (!overwrite && currentCache.isCached(downloadUrl)) {
				// Check if it really exists...
				String filePath = currentCache.getFilePath(downloadUrl);
				File f = new File(filePath);
				if (f.exists()) {
					// Flag ready, it's OK
					currentCache.setStatus(downloadUrl, CacheItemStatus.READY);
					// Broadcast AlreadyInCache intent
					broadcastAlreadyCached(downloadUrl, filePath);
					return true;
				}
			}
			// Without network nothing changes: no status, no notification, no pending entry.
			if (NetworkUtils.isAvailable()) {
				Notification notification = this.getNotificationBuilder().
								setContentText("").
								build();
				// Goes foreground before starting the downloader, and counts this download so that
				// exactly one decrement is expected later.
				startForegroundNotification(notification);
				currentCache.setStatus(downloadUrl, CacheItemStatus.QUEUED);
				// Make sure the download directory exists and start the download
				File downloadDir = new File(currentCache.getDirectory());
				downloadDir.mkdirs();
				// Assign a file path for the download
				String downloadPath = currentCache.createFilePath(downloadUrl);
				currentCache.setFilePath(downloadUrl, downloadPath);
				// Setup intent for download
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", downloadUrl);
				intent.putExtra("com.miritix.rebeccamalope.extra.TO_PATH", currentCache.getFilePath(downloadUrl));
				intent.putExtra("com.miritix.rebeccamalope.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", autoplay);
				// Lets FileDownloaderReceiver tell whether the result belongs to the cache that is
				// current when it arrives. If another cache was selected meanwhile, it hands the
				// result to AudioCacheUpdater instead.
				intent.putExtra("com.miritix.rebeccamalope.extra.AUDIO_CACHE_FILENAME", cacheName);
				intent.putExtra("com.miritix.rebeccamalope.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.miritix.rebeccamalope.extra.OVERWRITE", false);
				// text/html is passed to the downloader as a MIME type it must not accept.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.miritix.rebeccamalope.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Start the downloader
				startService(intent);
				// Keep track of the fact that we're downloading it
				addPendingDownload(downloadUrl);
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		String directory = "";
		if (currentCache != null) {
			directory = currentCache.getDirectory();
		}
		return directory;
	}

	final void broadcastDeleted(String downloadUrl, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", downloadUrl);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic ERROR carrying an empty FILE and no ERROR_MESSAGE. broadcastErrorMessage is the
	 * variant with details.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Merges a named cache into the current cache and deletes it
	 */
	public final void mergeAndDelete(String cacheName) {
		// Skips names flagged not found, which covers caches already merged, and the current
		// cache, which would otherwise be merged into itself. The loader is started without
		// touching loadingFilename. Its LOADED broadcast carries MERGE_AND_DELETE and is handled
		// by mergeAndDeleteExisting.
		if (cacheName.length() > 0) {
			// Only if the cache HAS not been flagged not found
			if (!isMarkedNotFound(this, cacheName)) {
				// Only a cache other than the current one is merged and deleted
				if (!cacheName.equals(this.cacheName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.miritix.rebeccamalope.extra.FILENAME", cacheName);
					intent.putExtra("com.miritix.rebeccamalope.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Used for per-item failures such as a file that could not be deleted. FILE holds the key or
	 * URL the message refers to.
	 */
	final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Changes the current cache name.
	 */
	public final void selectCache(String cacheName) {
		// Same name: nothing to do. No name yet: the current map becomes the selected cache and a
		// load merges into it. Otherwise the current map is first saved under the old name, then a
		// registered or empty map takes over. Example: from "a" to "b" with "b" unregistered, "a"
		// is saved and "b" starts empty until its LOADED arrives.
		if (cacheName.length() > 0) {
			if (currentCache != null) {
				if (cacheName.equals(this.cacheName)) {
					return; // already loaded
				}
				if (this.cacheName == null || this.cacheName.length() <= 0) {
					// No cache name yet, so merge the current cache into the selected one
					switchCache(cacheName, true);
					return;
				}
				saveCurrentCache();
			}
			// Also reached when no map is current; no save is attempted then, and switchCache
			// creates a fresh map.
			switchCache(cacheName, false);
		}
	}

	/**
	 * A null set or a null URL counts as not pending.
	 */
	final boolean isPending(@Nullable String downloadUrl) {
		return pendingDownloads != null && downloadUrl != null && pendingDownloads.contains(downloadUrl);
	}

	@Override
	public final boolean download(@Nullable String downloadUrl) {
		return startDownload(downloadUrl, false, false, null);
	}

	@Override
	public final void cancelDownload(String downloadUrl) {
		// Only cancel if there is an item with this URL, AND it is in the QUEUED or DOWNLOADING status
		if (currentCache != null && downloadUrl != null && downloadUrl.length() > 0) {
			CacheItemStatus status = currentCache.getStatus(downloadUrl);
			if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
				Intent intent = new Intent("com.miritix.rebeccamalope.FileDownloader.action.CANCEL",
								null,
								getApplicationContext(),
								FileDownloader.class);
				intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", downloadUrl);
				intent.putExtra("com.miritix.rebeccamalope.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.miritix.rebeccamalope.extra.AUDIO_CACHE_FILENAME", cacheName);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteItem(String downloadUrl) {
		// Only if we have a cached item with this URL
		if (currentCache != null && downloadUrl != null && downloadUrl.length() > 0) {
			if (currentCache.isCached(downloadUrl)) {
				// If the file exists, delete it from storage and reset the item
				final String filePath = currentCache.getFilePath(downloadUrl);
				if (filePath != null && filePath.length() > 0) {
					File f = new File(filePath);
					if (f.exists()) {
						// FileDeleteTask deletes off the calling thread and reports a boolean
						// through the listener.
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onDeleteResult(boolean result) {
								if (result) {
									// The item stays in the map with its downloaded flag cleared
									// and READY status, so it can be downloaded again.
									currentCache.setDownloaded(downloadUrl, false);
									currentCache.setStatus(downloadUrl, CacheItemStatus.READY);
									// Broadcast result
									broadcastDeleted(downloadUrl, filePath);
								} else {
									broadcastErrorMessage(downloadUrl, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(filePath);
					} else {
						// The file is already missing, so just reset the item
						currentCache.setDownloaded(downloadUrl, false);
						currentCache.setStatus(downloadUrl, CacheItemStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	@Nullable
	@Override
	public final CacheItem getCacheItem(String key) {
		// With no current map, returns CacheItem.empty() rather than null.
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}



	@Override
	public final boolean isTracked(String key) {
		// The query methods below return false or "" when no map is current.
		boolean isTracked = false;
		if (currentCache != null) {
			isTracked = currentCache.isTracked(key);
		}
		return isTracked;
	}
	@Override
	public final boolean isCached(String key) {
		boolean isCached = false;
		if (currentCache != null) {
			isCached = currentCache.isCached(key);
		}
		return isCached;
	}

	@Override
	public final String getItemFilePath(String key) {
		String filePath = "";
		if (currentCache != null) {
			filePath = currentCache.getFilePath(key);
		}
		return filePath;
	}

	@Override
	public final String getItemTempPath(String key) {
		String filePath = "";
		if (currentCache != null) {
			filePath = currentCache.getTempPath(key);
		}
		return filePath;
	}

	/**
	 * Also sent after a merge, carrying the merged cache's name rather than the current one.
	 */
	final void broadcastLoaded(String cacheName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FILENAME", cacheName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Shared by saver and loader cancellations; FILENAME carries the cache name.
	 */
	final void broadcastCancelled(String cacheName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FILENAME", cacheName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
		// Static audio directory under the app's files directory, set before any download uses
		// getDirectory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
		// Create notification channel and grab notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels require API level 26
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer has usually already created a map; this only replaces a null or
		// the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
		}
		// Attached here because the constructor only receives the delete listener.
		currentCache.statusListener = this.statusListener;
		// Each receiver is registered only once per lifetime; onDestroy unregisters it and sets it
		// back to null.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.miritix.rebeccamalope.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.miritix.rebeccamalope.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.miritix.rebeccamalope.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.miritix.rebeccamalope.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.miritix.rebeccamalope.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.miritix.rebeccamalope.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starting from "" ensures no stale name blocks the first save or load.
				savingFilename = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.miritix.rebeccamalope.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.miritix.rebeccamalope.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves pending changes before the map is released; the saver runs as its own service.
		this.saveIfChanged();
		// Detach listeners
		if (currentCache != null) {
			// The map may still sit in the static registry. Detaching keeps it from calling back
			// into this destroyed instance; switchCache reattaches both listeners when the map is
			// reused.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	/*
	 * Called when service is started. If startService is called from the same context when the service
	 * is already running, the existing service will be reused.
	 *
	 * We save or load the cache, download or delete an item depending on which action is indicated by the callee
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall
		// back to the current name when FILENAME is missing, and startSaver or startLoader ignore
		// a name that is still empty. START_NOT_STICKY means the system does not recreate the
		// service after killing it.
		String action = intent.getAction();
		if (action.equals("com.miritix.rebeccamalope.AudioCache.action.START")) {
			// Do nothing as the service has already been created
		} else if (action.equals("com.miritix.rebeccamalope.AudioCache.action.SAVE_CACHE")) {
			String cacheName = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
			if (cacheName == null || cacheName.length() == 0) {
				if (this.cacheName != null && this.cacheName.length() > 0) {
					cacheName = this.cacheName;
				}
			}
			// Save unless it is only to be saved when changed and nothing has changed
			if (!intent.getBooleanExtra("com.miritix.rebeccamalope.extra.ONLY_IF_CHANGED", false) ||
							hasUnsavedChanges()) {
				this.saveCache(cacheName);
			}
		} else if (action.equals("com.miritix.rebeccamalope.AudioCache.action.LOAD_CACHE")) {
			String cacheName = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
			if (cacheName == null || cacheName.length() == 0) {
				if (this.cacheName != null && this.cacheName.length() > 0) {
					cacheName = this.cacheName;
				}
			}
			this.startLoader(cacheName);
		} else if (action.equals("com.miritix.rebeccamalope.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.miritix.rebeccamalope.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.miritix.rebeccamalope.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.miritix.rebeccamalope.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", false);
			PendingIntent pendingIntent =
							intent.getParcelableExtra("com.miritix.rebeccamalope.extra.AUTOPLAY_INTENT");
			// Uses the same path as the bound API, so pending checks and foreground counting apply
			// equally.
			this.startDownload(fromUri, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.miritix.rebeccamalope.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.miritix.rebeccamalope.extra.FROM_URI");
			this.deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles the five FileDownloader actions. A broadcast counts when its cache name is the
	 * current cacheName, or when the current map tracks the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.miritix.rebeccamalope.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (cacheName != null && cacheName.equals(AudioCacheService.this.cacheName));
			if ("com.miritix.rebeccamalope.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// Process only if it's the current cache, otherwise only if it is tracked
					if (!isCurrent && !currentCache.isTracked(downloadUrl)) {
						return;
					}
					String filePath = intent.getStringExtra("com.miritix.rebeccamalope.extra.TO_PATH");
					currentCache.setStatus(downloadUrl, CacheItemStatus.DOWNLOADING);
					// Track it as a pending download
					AudioCacheService.this.addPendingDownload(downloadUrl);
					// Broadcast downloading
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", downloadUrl);
					broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.TO_PATH", filePath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// Two independent parts. The first updates the current map if it is current or tracks
			// the URL. The second, for another cache, asks AudioCacheUpdater to record the
			// download in that cache's storage. A tracked URL from another cache runs both.
			if ("com.miritix.rebeccamalope.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// Process only if it's the current cache, otherwise only if it is tracked
					if (isCurrent || currentCache.isTracked(downloadUrl)) {
						// Flag as downloaded
						String filePath = intent.getStringExtra("com.miritix.rebeccamalope.extra.TO_PATH");
						currentCache.setDownloaded(downloadUrl, true);
						currentCache.setStatus(downloadUrl, CacheItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.rebeccamalope.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {

								}
							}
						}
						// Only downloads counted by startDownload should lower foregroundCount, so
						// the pending check runs before the URL is removed from the set.
						boolean doStopForeground = false;
						if (isCurrent || isPending(downloadUrl)) {
							doStopForeground = true;
						}
						// Remove it from pendingDownloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(downloadUrl, filePath);
						// When the last counted download ends, the map is saved if changed and the
						// notification is removed.
						if (doStopForeground) {
							--foregroundCount;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!isCurrent) {
						// cache was not current, so need to update the other cache in storage
						String filePath = intent.getStringExtra("com.miritix.rebeccamalope.extra.TO_PATH");
						// Copies all downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
						// into the update request; AudioCacheUpdaterReceiver reads those keys on
						// SAVED.
						if (cacheName != null && cacheName.length() > 0 && filePath != null && filePath.length() > 0 &&
								downloadUrl.length() > 0) {
							Intent updateIntent = new Intent("com.miritix.rebeccamalope.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.miritix.rebeccamalope.extra.AUDIO_CACHE_FILENAME", cacheName);
							updateIntent.putExtra("com.miritix.rebeccamalope.extra.KEY", downloadUrl);
							updateIntent.putExtra("com.miritix.rebeccamalope.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			// Updates the shared notification with the file name and byte progress; counters and
			// status stay unchanged.
			if ("com.miritix.rebeccamalope.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// Process only if it's the current cache, otherwise only if it is tracked
					if (!isCurrent && !currentCache.isTracked(downloadUrl)) {
						return;
					}
					long downloaded = intent.getLongExtra("com.miritix.rebeccamalope.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.miritix.rebeccamalope.extra.TOTAL_BYTES", 0);
					// Create a notification for progress
					String filePath = intent.getStringExtra("com.miritix.rebeccamalope.extra.TO_PATH");
					// Keeps the part after the last '/' or, failing that, the last '\'. Example:
					// "/files/audio/x.mp3" gives "x.mp3"; a path without separators is used whole.
					String fileName = "";
					if (filePath != null) {
						fileName = filePath;
						int position = fileName.lastIndexOf('/');
						if (position < 0) {
							position = fileName.lastIndexOf('\\');
						}
						if (position >= 0) {
							// Steps past the separator itself; a path ending in a separator gives
							// "".
							++position;
							fileName = fileName.substring(position);
						}
					}
					Notification notification = getNotificationBuilder().
							setContentText(fileName).
							setProgress((int) total, (int) downloaded, false).
							build();
					// update notification
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Marks the item CANCELLED and releases its pending entry and foreground count the
			// same way as DOWNLOADED, but sends no extra broadcast.
			if ("com.miritix.rebeccamalope.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// Process only if it's the current cache, otherwise only if it is tracked
					if (!isCurrent && !currentCache.isTracked(downloadUrl)) {
						return;
					}
					// Item was cancelled, so flag it as cancelled
					currentCache.setStatus(downloadUrl, CacheItemStatus.CANCELLED);
					boolean doStopForeground = false;
					if (isCurrent || isPending(downloadUrl)) {
						doStopForeground = true;
					}
					// Remove it from pendingDownloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(downloadUrl);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (doStopForeground) {
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Marks the item ERROR. A supplied message is forwarded with the URL as FILE;
			// otherwise the generic broadcastError is sent. Counters are then released as in the
			// other terminal actions.
			if ("com.miritix.rebeccamalope.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.FROM_URI");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// Process only if it's the current cache, otherwise only if it is tracked
					if (!isCurrent && !currentCache.isTracked(downloadUrl)) {
						return;
					}
					currentCache.setStatus(downloadUrl, CacheItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.miritix.rebeccamalope.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.ERROR_MESSAGE", errorMessage);
						broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FILE", downloadUrl);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}
					boolean doStopForeground = false;
					if (isCurrent || isPending(downloadUrl)) {
						doStopForeground = true;
					}
					// Remove it from pendingDownloads
					if (pendingDownloads != null) {
						pendingDownloads.remove(downloadUrl);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (doStopForeground) {
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the save in flight. Each outcome clears savingFilename so the next
	 * save of that name can start, then starts any deferred load. Only SAVED moves lastSaveTime,
	 * so a cancelled or failed save leaves the changes unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.rebeccamalope.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.miritix.rebeccamalope.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.miritix.rebeccamalope.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}

			}
			if ("com.miritix.rebeccamalope.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			if ("com.miritix.rebeccamalope.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}

			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE merges a registered non-current cache. A plain LOADED is
	 * adopted only if its name is still the selected cacheName, so a load for a cache left in the
	 * meantime changes nothing.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
				if (cacheName != null && cacheName.length() > 0) {
					if (intent.getBooleanExtra("com.miritix.rebeccamalope.extra.MERGE_AND_DELETE", false)) {
						if (cacheName != null && cacheName.length() > 0) {
							// Only merge a cache that is not the current one
							if (!cacheName.equals(AudioCacheService.this.cacheName)) {
								AudioCacheMap newCache = AudioCacheService.getCache(cacheName);
								if (newCache != null) {
									mergeAndDeleteExisting(cacheName, newCache);
									return;
								}
							}
						}
					} else {
						// The loaded cache is the selected one, so make it current
						if (cacheName.equals(AudioCacheService.this.cacheName)) {
							// Merging keeps items added to the placeholder while the load was
							// running. When the map registered under the name is another object,
							// those items are merged into it.
							switchCache(cacheName, true);
							if (cacheName.equals(pendingLoadName)) {
								pendingLoadName = "";
							}
							// Stamped so the merged result is written by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheName);
							loadingFilename = "";
						}
					}
				}
			}
			if ("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheName = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
				if (cacheName != null && cacheName.equals(loadingFilename)) {
					broadcastCancelled(cacheName);
					loadingFilename = "";
				}
			}
			// For a merge request, the name is flagged so mergeAndDelete stops retrying it. For a
			// normal load, an error is reported only if it is the load in flight; the placeholder
			// remains current either way.
			if ("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
				if (intent.getBooleanExtra("com.miritix.rebeccamalope.extra.MERGE_AND_DELETE", false)) {
					// Mark the cache as not found
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			if ("com.miritix.rebeccamalope.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.rebeccamalope.extra.FILENAME");
				// Failed merge loads are ignored and not flagged, so a later mergeAndDelete
				// retries them.
				if (!intent.getBooleanExtra("com.miritix.rebeccamalope.extra.MERGE_AND_DELETE", false)) {
					// Report the failed load
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}

		/**
		 * Merge the current cache into a loaded cache, make it current and delete its saved file
		 */
		private void mergeAndDeleteExisting(final String cacheName, @Nullable AudioCacheMap newCache) {
			// Merge direction is the current map into the loaded one; the loaded map then becomes
			// current.
			if (newCache != null) {
				// Set listeners
				newCache.deleteListener = AudioCacheService.this.deleteListener;
				newCache.statusListener = AudioCacheService.this.statusListener;
				if (newCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
					newCache.merge(AudioCacheService.this.currentCache);
				}
				AudioCacheService.this.currentCache = newCache;
				// Registered under the selected name, not the merged one, so this map replaces the
				// current cache's registry entry.
				registerCache(AudioCacheService.this.cacheName, currentCache);
				// Delete the saved cache file
				File saveFile = getFileStreamPath(cacheName);
				final String saveFilePath = saveFile.getAbsolutePath();
				if (saveFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onDeleteResult(boolean result) {
							// The result is ignored
						}
					}).execute(saveFilePath);
				}
				// Flagged after the file deletion is queued, so any later mergeAndDelete of this
				// name does nothing.
				AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
				// Remove the merged cache from the registry
				if (cacheName != null && cacheName.length() > 0 && AudioCacheService.audioCaches != null) {
					// Removing the old name stops getCache from returning the now-current map
					// under it.
					AudioCacheService.audioCaches.remove(cacheName);
				}
				lastChangeTime = System.currentTimeMillis();
				broadcastLoaded(cacheName);
			}
		}
	}

	/**
	 * Completes downloads recorded into a non-current cache through AudioCacheUpdater. Only URLs
	 * still pending release a foreground count; SAVED for others just re-broadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.rebeccamalope.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.KEY");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					String filePath = intent.getStringExtra("com.miritix.rebeccamalope.extra.PATH");
					// Trigger the autoplay intent
					if (intent.getBooleanExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.rebeccamalope.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {

							}
						}
					}
					// isPending guards the decrement, so each counted download lowers
					// foregroundCount once even if several terminal broadcasts arrive for it.
					if (isPending(downloadUrl)) {
						// Remove it from pendingDownloads
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(downloadUrl, filePath);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// notify that the download finished
						AudioCacheService.this.broadcastDownloaded(downloadUrl, filePath);
					}
				}
			} else if ("com.miritix.rebeccamalope.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.KEY");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// If not pending we don't care - there should be nothing to
					// do in this case
					if (isPending(downloadUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.miritix.rebeccamalope.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String downloadUrl = intent.getStringExtra("com.miritix.rebeccamalope.extra.KEY");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					// If not pending we don't care - there should be nothing to
					// do in this case
					if (isPending(downloadUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}
}
