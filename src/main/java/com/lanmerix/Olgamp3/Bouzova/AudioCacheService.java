/*
 * Keeps the track cache map for one named cache file and runs the worker services that load it,
 * save it, download tracks into it, and record downloads into other cache files. Requests arrive
 * through onStartCommand or through the object returned by onBind. Each request starts a worker
 * with an intent. The worker reports back by local broadcast to one of four inner receivers, which
 * update the map and send this service's own AudioCache broadcasts. savingFilename and
 * loadingFilename stop a second save or load of the same file from starting. pendingDownloads and
 * activeDownloads decide when the foreground notification ends and the map is saved. The
 * lastChangeTime and lastSaveTime pair decides whether a save is due.
 */
package com.lanmerix.Olgamp3.Bouzova;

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

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Registry shared by all instances, from cache file name to map, created on the first
	 * registerCache call. It is a ConcurrentHashMap, and onDestroy never clears it, so entries
	 * outlive the service.
	 */
	private static Map<String, AudioCacheMap> mapsByName;

	/**
	 * Name of the cache file that cacheMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
	 * when no name is given, and startDownload tags each download with it.
	 */
	String currentFilename = "";
	/**
	 * Name of the save now running. startSaver skips a request for this same name. The saver
	 * receiver acts only on results carrying this name, then clears it.
	 */
	private String savingFilename;
	/**
	 * Name of the load now running. startLoader skips a repeat request for it, and the loader
	 * receiver clears it when that load ends or is cancelled.
	 */
	private String loadingFilename;
	/**
	 * Load waiting for a save to end. Each of the three saver outcomes starts it and clears it.
	 * startLoader and a plain LOADED for this name also clear it.
	 */
	private String queuedFilename = "";
	/**
	 * lastSaveTime is set only when a save succeeds. lastChangeTime is set on every status change
	 * and after each load or merge. Both start at 0.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Downloads started by startDownload that have not yet ended. It never goes below 0, because
	 * every decrement clamps it.
	 */
	private int activeDownloads;
	/**
	 * Source paths of downloads in progress. It is created by addPending and reset to null
	 * whenever the last path is removed, so null means none. Being a set, adding the same path
	 * twice keeps one entry.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Given to every map this service creates or adopts. It turns the map's delete result into a
	 * DELETED broadcast, or into an ERROR broadcast that names the file it could not delete.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String path, String file, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(path, file);
			} else {
				AudioCacheService.this.broadcastErrorMessage(
						path,
						AudioCacheService.this.getString(R.string.unable_to_delete_file, file)
				);
			}
		}
	};
	/**
	 * Built before onCreate runs. It gets statusCallback only when onCreate attaches it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Each status change first moves lastChangeTime forward, so hasChangedSinceSave turns true and
	 * the next save runs. It then broadcasts STATUS_CHANGE with the enum name and file, and last
	 * informs the outside listener, if one is set.
	 */
	private AudioCache.StatusListener statusCallback = new AudioCache.StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.Status status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.STATUS", status.name());
			intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}
	};
	private AudioCache.StatusListener listener;

	/**
	 * The listener is told of every status change of the current map's tracks.
	 */
	public final void setStatusListener(AudioCache.StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * A null or empty filename does nothing. A null map removes the entry for that name. For
	 * example, registerCache("a", null) on a fresh process creates an empty registry and removes
	 * nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (mapsByName == null) {
				mapsByName = new ConcurrentHashMap<>();
			}
			if (mapsByName != null) {
				if (cacheMap != null) {
					mapsByName.put(filename, cacheMap);
				} else {
					mapsByName.remove(filename);
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes, from the private preferences file
	 * "AudioCacheService" under the key "notfound_" plus the name. filename must not be null. An
	 * empty one returns false without reading preferences.
	 */
	static boolean hasNotFound(Context ctx, String filename) {
		boolean res = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				res = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return res;
	}

	/**
	 * Runs from onDestroy and whenever the last active download ends. It saves the current map
	 * under currentFilename only if something changed after the last successful save.
	 */
	private void saveCurrentIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * The map is registered under the name before the saver starts, so findCache can return it. A
	 * request for the name already being saved is dropped. A different name replaces
	 * savingFilename, so results for the earlier save no longer match and the saver receiver
	 * ignores them. ContextCompat starts a foreground service on API 26 and above and a plain
	 * service below that.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first registration, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap findCache(String filename) {
		if (filename != null && filename.length() > 0 && mapsByName != null) {
			return mapsByName.get(filename);
		}
		return null;
	}

	/**
	 * Sets the flag that hasNotFound reads. apply() writes the change to disk in the background,
	 * but reads in this process see it at once.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * This is a strict comparison, and both times start at 0, so a fresh service reports no
	 * change. For example, a change at 1000 followed by a save at 1200 gives false, and a later
	 * change at 1300 gives true.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused for channel "audio_cache". The progress handler changes this same
	 * builder, so the last text and progress bar stay on it until they are set again;
	 * startDownload resets only the text. setOnlyAlertOnce keeps repeated progress updates from
	 * alerting again.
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
	 * Called both when a download starts here and when the downloader reports DOWNLOADING, so a
	 * path can come in twice but is stored once.
	 */
	private void addPending(String filename) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(filename);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that have no
	 * text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always saves cacheMap, even when filename is not currentFilename. In that case the same map
	 * is also registered under the other name.
	 */
	final void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * cacheMap is null only after onDestroy. Then this setter, the others below, and the getters
	 * do nothing or return their defaults.
	 */
	public final void setItemProgress(String filename, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(filename, progress);
		}
	}

	public final void setItemStatus(String filename, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(filename, status);
		}
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI", from);
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * If nothing is registered under the name, a new empty map replaces the current one, is
	 * registered, and starts loading; merge has no effect on that path. If a map is registered, it
	 * is adopted with this service's callbacks, and when merge is true and it is a different
	 * object, the current entries are merged into it first. currentFilename changes only after the
	 * map swap.
	 */
	final void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap cache = findCache(filename);
		if (cache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusCallback;
			registerCache(filename, cacheMap);
			startLoader(filename);
		} else {
			cache.deleteListener = deleteCallback;
			cache.statusListener = statusCallback;
			if (merge && cacheMap != null && cache != cacheMap) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Returns true in three cases: the path is already pending, the file is already cached and
	 * exists on disk, or a download was started. Returns false when there is no map, the path is
	 * null or empty, or storage is not writable.
	 */
	public final boolean startDownload(String fromPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromPath)) {
			return true;
		}
		if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
			// A cached entry whose file is gone from disk falls through to a new download.
			// overwrite only skips this shortcut; the downloader intent always carries OVERWRITE
			// false.
			if (!overwrite && cacheMap.isCached(fromPath)) {
				String p = cacheMap.getFilePath(fromPath);
				if (new File(p).exists()) {
					cacheMap.setStatus(fromPath, CacheItem.Status.READY);
					Intent i = new Intent();
					i.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI", fromPath);
					i.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH", p);
					localBroadcastManager.sendBroadcast(i);
					return true;
				}
			}
			if (StorageUtils.isWritable()) {
				cacheMap.setStatus(fromPath, CacheItem.Status.QUEUED);
				// The target name is recorded in the map before the intent is built, and TO_PATH
				// is read back through getFilePath, so the downloader writes to the path the map
				// reports.
				new File(cacheMap.getDirectory()).mkdirs();
				String toPath = cacheMap.createFilename(fromPath);
				cacheMap.setFilename(fromPath, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI", fromPath);
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH", cacheMap.getFilePath(fromPath));
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY", autoplay);
				// This tag is what lets FileDownloaderReceiver tell whether a result belongs to
				// the current map or must go to the updater for another cache file.
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(
							"com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY_INTENT",
							autoplayIntent
					);
				}
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.OVERWRITE", false);
				ArrayList<String> unacc = new ArrayList<>();
				unacc.add("text/html");
				intent.putStringArrayListExtra(
						"com.lanmerix.Olgamp3.Bouzova.extra.UNACCEPTABLE_MIME_TYPES",
						unacc
				);
				// activeDownloads is incremented here, after the cache and storage checks, just
				// before the download starts. The receivers decrement it as downloads end, clamp it
				// at 0, and at 0 save the current map and call stopForeground(true).
				activeDownloads++;
				// Each start posts the same notification id again with blank text, which keeps the
				// service in the foreground while any download runs.
				startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
				startService(intent);
				// Marked as pending only after the start. From then on, the isPending check at the
				// top turns further requests for this path into no-ops until its result removes
				// it.
				addPending(fromPath);
				return true;
			}
		}
		return false;
	}

	/**
	 * A repeat request for the load already running is dropped. Starting a load also removes it
	 * from the queued slot, so the saver receiver will not start it again.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	final void broadcastDeleted(String fromPath, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI", fromPath);
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String filename, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setCached(filename, flag);
		}
	}

	final void broadcastErrorMessage(String path, String er) {
		Intent intent = new Intent();
		intent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.ERROR_MESSAGE", er);
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILE", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * True only while the path is in pendingDownloads, which happens between startDownload or
	 * DOWNLOADING and that download's end, cancel or error.
	 */
	final boolean isPending(String path) {
		return pendingDownloads != null && path != null && pendingDownloads.contains(path);
	}

	/**
	 * Same as startDownload with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(String path) {
		return startDownload(path, false, false, null);
	}

	/**
	 * Returns false when there is no map, the name is null or empty, storage is not writable, or
	 * the entry is not cached. It returns true in three cases. If the stored path is empty,
	 * nothing changes. If the file is already gone, the entry is uncached and set to READY at
	 * once, with no broadcast. If the file exists, a FileDeleteTask starts and the result arrives
	 * later through the listener.
	 */
	public final boolean deleteCachedFile(final String filename) {
		if (cacheMap == null || filename == null || filename.length() <= 0) {
			return false;
		}
		if (!StorageUtils.isWritable() || !cacheMap.isCached(filename)) {
			return false;
		}
		final String cachedTo = cacheMap.getFilePath(filename);
		if (cachedTo != null && cachedTo.length() > 0) {
			if (new File(cachedTo).exists()) {
				// On success the entry is uncached, set to READY and DELETED is broadcast. On
				// failure the entry is left as it was and an ERROR carrying the file path is
				// broadcast.
				FileDeleteTask deleter = new FileDeleteTask(
						new FileDeleteTask.Listener() {
							@Override
							public final void onComplete(boolean deleted) {
								if (deleted) {
									cacheMap.setCached(filename, false);
									cacheMap.setStatus(filename, CacheItem.Status.READY);
									broadcastDeleted(filename, cachedTo);
								} else {
									broadcastErrorMessage(
											filename,
											AudioCacheService.this.getString(R.string.unable_to_delete_file, cachedTo)
									);
								}
							}
						}
				);
				deleter.execute(cachedTo);
				return true;
			}
			cacheMap.setCached(filename, false);
			cacheMap.setStatus(filename, CacheItem.Status.READY);
		}
		return true;
	}

	/**
	 * After onDestroy this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(String filename) {
		if (cacheMap != null) {
			return cacheMap.getItem(filename);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String filename) {
		if (cacheMap != null) {
			return cacheMap.contains(filename);
		}
		return false;
	}

	public final boolean isCached(String filename) {
		if (cacheMap != null) {
			return cacheMap.isCached(filename);
		}
		return false;
	}

	public final String getFilePath(String filename) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(filename);
		}
		return "";
	}

	final void broadcastLoaded(String fName) {
		Intent intent = new Intent();
		intent.setAction(
				"com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.LOADED"
		);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME", fName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled loads and cancelled saves alike. Both carry only the FILENAME extra.
	 */
	final void broadcastCancelled(String from) {
		Intent intent = new Intent();
		intent.setAction(
				"com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.CANCELLED"
		);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME", from);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
				getSystemService(
					Context.NOTIFICATION_SERVICE
				);

		// On API 26 and above a notification needs an existing channel, so the "audio_cache"
		// channel used by getNotificationBuilder is created here, with low importance and no
		// light, vibration or badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
		// A missing map or the shared EMPTY map is replaced by a new one, so the status callback
		// is never attached to the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = statusCallback;
		// Each receiver is created and registered only once per instance; the null checks keep a
		// repeat from registering a second copy.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADED"
			);
			downloaderFilter.addAction(
					"com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADING"
			);
			downloaderFilter.addAction(
					"com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.PROGRESS"
			);
			downloaderFilter.addAction(
					"com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.CANCELLED"
			);
			downloaderFilter.addAction(
					"com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.ERROR"
			);
			downloaderFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.SAVED"
			);
			saverFilter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.LOADED"
			);
			loaderFilter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(
					"com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.SAVED"
			);
			updaterFilter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * The receivers are unregistered first, so results from workers that are still running no
	 * longer reach this instance. Because savingFilename has just been cleared, the save that
	 * follows starts even if a save of the same file was already running.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentIfChanged();
		// The map may still be in the static registry, so its callbacks are detached to stop it
		// calling into this destroyed instance.
		if (cacheMap != null) {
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

	/**
	 * Every path returns START_NOT_STICKY, so after a kill the system does not restart the service
	 * with a null intent. Every start must carry an action, because a missing one fails at
	 * action.equals.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startID) {
		String action = i.getAction();
		// START and SET_ITEM do nothing beyond making sure the service is running.
		if (action.equals("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.SAVE_CACHE")) {
			String filename = i.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
			// An empty or missing name falls back to currentFilename. If both are empty,
			// startSaver drops the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
			// successful save. Without it, the save always runs.
			if (!i.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.ONLY_IF_CHANGED", false) ||
					hasChangedSinceSave()) {
				saveFile(filename);
				return START_NOT_STICKY;
			}
			return START_NOT_STICKY;
		}
		if (action.equals("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.LOAD_CACHE")) {
			String filename = i.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
			return START_NOT_STICKY;
		}
		if (action.equals("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.DOWNLOAD")) {
			startDownload(i.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI"),
					i.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.OVERWRITE", false),
					i.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY", false),
					i.getParcelableExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY_INTENT"));
			return START_NOT_STICKY;
		}
		if (action.equals("com.lanmerix.Olgamp3.Bouzova.AudioCache.action.DELETE")) {
			deleteCachedFile(i.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI"));
			return START_NOT_STICKY;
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
	 * Handles loader results. A plain LOADED applies only to the current file, adopting and
	 * merging the registered map. LOADED with MERGE_AND_DELETE folds another cache file into the
	 * current one and then retires that file. Cancel and error results count only for the load
	 * that is running.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one, then delete its file
						boolean merged = false;
						// A merge request for the current file itself does nothing, not even a
						// LOADED broadcast.
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap cachedMap = findCache(filename);
							if (cachedMap != null) {
								if (cachedMap != null) {
									cachedMap.deleteListener = deleteCallback;
									cachedMap.statusListener = statusCallback;
									if (cachedMap != cacheMap && cacheMap != null) {
										// The current entries go into the loaded map, and the
										// loaded map then becomes current, so entries from both
										// files survive.
										cachedMap.mergeFrom(cacheMap);
									}
									cacheMap = cachedMap;
									// Registered under the current name, so
									// findCache(currentFilename) now returns the merged map.
									registerCache(currentFilename, cacheMap);
								}

								// The file is looked up in the app's private files directory, and
								// the delete result is ignored.
								File f = getFileStreamPath(filename);
								String filePath = f.getAbsolutePath();

								if (f.exists()) {
									FileDeleteTask deleter = new FileDeleteTask(
											new FileDeleteTask.Listener() {
												@Override
												public final void onComplete(boolean deleted) {

												}
											}
									);
									deleter.execute(filePath);
								}
								// The merged file is marked as not found, so hasNotFound reports
								// true for it, and it is dropped from the registry.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (mapsByName != null) {
										mapsByName.remove(filename);
									}
								}
								// Only after a merge is lastChangeTime bumped, so that hasChangedSinceSave() makes
								// the next save write the merged map.
								merged = true;
							}
						}
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						setCurrentFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Only this branch clears loadingFilename. The merge branch leaves a
						// running load of the current file untouched.
						loadingFilename = "";
					}
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
				if (f != null && f.equals(loadingFilename)) {
					broadcastCancelled(f);
					loadingFilename = "";
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String f = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
				// A missing file during a merge load is only recorded as not found, with no error
				// broadcast. Otherwise the error is reported only if the result is for the running
				// load.
				if (intent.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, f);
				} else if (f != null && f.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
				// Errors from merge loads are ignored. Other errors count only when they are for
				// the running load.
				if (!intent.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.MERGE_AND_DELETE", false) &&
						f != null && f.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Only results for the save named in savingFilename count; results for older saves are
	 * ignored. Each of the three outcomes frees the saver and starts any queued load. lastSaveTime
	 * moves only on SAVED, so after a cancel or an error, hasChangedSinceSave stays true and the
	 * next save runs.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String endedName = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
				if (endedName != null && endedName.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME", endedName);
					localBroadcastManager.sendBroadcast(savedIntent);

					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String f = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
				if (f != null && f.equals(savingFilename)) {
					broadcastCancelled(f);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String f = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
				if (f != null && f.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrent is true when the result is tagged with the current cache file. Results are
			// also applied when the current map simply contains the source path.
			String f = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (f != null) && f.equals(currentFilename);

			if ("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					String cachedTo = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH");
					cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
					// This adds the path even when this instance did not start the download, so
					// its later end still reaches the counter and the notification code.
					addPending(from);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI", from);
					downloadingIntent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH", cachedTo);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || cacheMap.contains(from)) {
						String cachedTo = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH");
						cacheMap.setCached(from, true);
						cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
						// The autoplay PendingIntent is sent once the file is in place. If it was
						// cancelled, the error is ignored.
						if (intent.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY", false)) {
							PendingIntent pi = intent.getParcelableExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY_INTENT");
							try {
								if (pi != null) {
									pi.send();
								}
							} catch (PendingIntent.CanceledException e) {

							}
						}
						// Read before the path is removed, because removal would make isPending
						// false. For example, with activeDownloads at 0 after a restart, the
						// decrement gives -1, which is clamped to 0, and the map is saved and the
						// foreground stopped.
						boolean wasPending = isCurrent || isPending(from);
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, cachedTo);
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// This can run after the block above: a result tagged with another file whose
					// path the current map also holds updates both maps.
					if (!isCurrent) {
						// The download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH");
						if ((f != null) && !f.isEmpty() &&
								(from != null) && !from.isEmpty() &&
								(toPath != null) && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent(
									"com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);
							if (intent != null) {
								// All extras from the downloader's broadcast are copied, and the
								// cache file name, KEY and PATH are set last, so they take effect
								// over any copied values.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUDIO_CACHE_FILENAME", f);
							updaterIntent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.KEY", from);
							updaterIntent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					// The notification text is the last path segment after '/', or after '\' if
					// there is no '/'. For example "/music/a.mp3" gives "a.mp3", and a path with
					// neither separator is shown whole.
					long progress = intent.getLongExtra("com.lanmerix.Olgamp3.Bouzova.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.lanmerix.Olgamp3.Bouzova.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH");
					String dName = "";
					if (toPath != null) {
						int ix = toPath.lastIndexOf('/');
						if (ix < 0) {
							ix = toPath.lastIndexOf('\\');
						}
						dName = (ix >= 0) ? toPath.substring(ix + 1) : toPath;
					}
					NotificationCompat.Builder nb = getNotificationBuilder();
					nb.setContentText(dName)
							.setProgress((int) total, (int) progress, false);
					notificationManager.notify(R.id.audio_download_notification, nb.build());
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					// A cancel sets the status but does not touch the cached flag. The pending and
					// counter handling matches DOWNLOADED.
					cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
					if (isCurrent || isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					cacheMap.setStatus(from, CacheItem.Status.ERROR);
					// A non-empty message is broadcast without a FILE extra. An empty or missing
					// one falls back to the generic broadcastError.
					String er = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.ERROR_MESSAGE");
					if (er != null && er.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.lanmerix.Olgamp3.Bouzova.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.ERROR_MESSAGE", er);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (isCurrent || isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads recorded in another cache file, keyed by the KEY
	 * extra. SAVED always broadcasts DOWNLOADED. Only a path that is still pending moves the
	 * counter; CANCELLED and ERROR do nothing else.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.KEY");
				if (from != null && from.length() > 0) {
					String cachedTo = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.PATH");
					if (intent.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY", false)) {
						PendingIntent pi = intent.getParcelableExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUTOPLAY_INTENT");
						try {
							if (pi != null) {
								pi.send();
							}
						} catch (PendingIntent.CanceledException e) {

						}
					}
					// If the current map also held the path, FileDownloaderReceiver has already
					// removed it from pending and counted it, so this branch only broadcasts. The
					// path is still pending only when the current map did not hold it.
					if (isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, cachedTo);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(from, cachedTo);
					}
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.KEY");
				if (from != null && from.length() > 0 && isPending(from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.KEY");
				if (from != null && from.length() > 0 && isPending(from)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
