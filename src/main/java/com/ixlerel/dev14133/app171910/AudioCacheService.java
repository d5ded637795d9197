/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI, tied to one named cache
 * file, and drives separate services that download items (FileDownloader), load and save the map
 * (AudioCacheLoader, AudioCacheSaver) and store downloads made for another cache file
 * (AudioCacheUpdater). Requests arrive as start commands or as direct calls from bound clients.
 * Results come back as local broadcasts to four receivers, registered in onCreate and unregistered
 * in onDestroy, which update the map and re-broadcast under AudioCache actions. currentFile ties
 * the map to its file, loadingFile and savingFile block duplicate loads and saves, and
 * pendingDownloads with activeDownloads decide when the download notification can go. A
 * process-wide static registry maps cache file names to maps, so a map can still be found by name
 * after the service switches away from it.
 */
package com.ixlerel.dev14133.app171910;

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

public class AudioCacheService extends Service implements CacheConnectionHandle {
  LocalBroadcastManager broadcastManager;
  /**
   * Size handed to every AudioCacheMap this service creates; getDefaultCacheSize exposes it to
   * other classes.
   */
  private static final int DEFAULT_CACHESIZE = 1024;
  /**
   * Static, so it is shared by every instance in the process and outlives a destroyed service. It
   * stays null until the first registerCache call creates it, which is why readers check for null.
   */
  private static Map<String,AudioCacheMap> cacheRegistry;

  /**
   * currentFile names the cache file the live map belongs to, and "" means none. queuedFile is a
   * load waiting for the running save to end. loadingFile and savingFile name the load or save in
   * flight and are matched against loader and saver broadcasts; they start as null and become ""
   * only when onCreate registers the matching receiver.
   */
  private String currentFile = "", queuedFile = "", loadingFile, savingFile;
  /**
   * Millisecond timestamps compared by hasUnsavedChanges. Example: a change at 1000 followed by a
   * save requested at 1200 and confirmed leaves nothing unsaved; a change at 1300 during that save
   * keeps the map unsaved, because 1300 > 1200.
   */
  private long lastChangeTime, lastSaveTime;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private CacheConnectionHandle.CacheStatusCallback statusListener;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Counts startForegroundNotification calls not yet matched by a finished, cancelled or failed
   * download. It is clamped at 0, and reaching 0 triggers a save and removes the foreground
   * notification.
   */
  private int activeDownloads;
  /**
   * Keys whose downloads this service still expects an outcome for. The set is created lazily and
   * set back to null when emptied, so null means no pending downloads.
   */
  private Set<String> pendingDownloads;

  /**
   * Attached to every map this service uses, so a map's own deletions are reported as DELETED or
   * as an ERROR that carries the file path.
   */
  private AudioCacheMap.CacheDeleteCallback deleteListener =
      new AudioCacheMap.CacheDeleteCallback() {
    @Override public final void onFileDeleted(final String key, final String filePath, final boolean success) {
      if (success) broadcastDeleted(key, filePath);
      else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
    }
  };

  /**
   * Created with the instance, before onCreate runs. The status listener is only attached in
   * onCreate or when the map is replaced.
   */
  private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHESIZE, deleteListener);

  /**
   * Each item status change in the live map stamps lastChangeTime, so the map counts as unsaved.
   * It then broadcasts STATUS_CHANGE with the status name and key, and finally forwards the change
   * to statusListener when one is set.
   */
  private CacheConnectionHandle.CacheStatusCallback mapStatusListener =
      new CacheConnectionHandle.CacheStatusCallback() {
    @Override public final void onStatusChanged(final String key, final CacheItem.CacheItemStatus status) {
      lastChangeTime = System.currentTimeMillis();
      final Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixlerel.dev14133.app171910.extra.STATUS",status.name());
      intent.putExtra("com.ixlerel.dev14133.app171910.extra.FILE",key);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) statusListener.onStatusChanged(key,status);
    }
  };

  /**
   * A new LocalBinder around this instance is returned on each bind, so in-process clients call
   * the public methods directly instead of sending start commands.
   */
  @Override public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  /**
   * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
   * later.
   */
  @Override public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * The broadcast manager must be set first, because every receiver below is registered with it.
   * The null checks keep each receiver from being registered twice.
   */
  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The id "audio_cache" must match the one used
    // in getNotificationBuilder, or download notifications would have no channel there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel notificationChannel = new NotificationChannel(
          "audio_cache", getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(
          Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // A map that is null or the shared EMPTY instance is replaced by a fresh one, so the listener
    // wiring below never touches EMPTY.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(
          DEFAULT_CACHESIZE,deleteListener);
    }
    // Without this listener, status changes would neither be broadcast nor mark the map as
    // unsaved.
    cache.statusListener = mapStatusListener;
    //see com.ixlerel.dev14133.app171910.FileDownloader for broadcasts
    if (downloaderReceiver == null) {
      final IntentFilter downloaderFilters = new IntentFilter("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilters.addAction("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilters.addAction("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.PROGRESS");
      downloaderFilters.addAction("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.CANCELLED");
      downloaderFilters.addAction("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.ERROR");
      downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderFilters);
      }
    }
    //see com.ixlerel.dev14133.app171910.AudioCacheSaver for broadcasts
    if (saverReceiver == null) {
      final IntentFilter saverFilters = new IntentFilter("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.SAVED");
      saverFilters.addAction("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.CANCELLED");
      saverFilters.addAction("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.ERROR");
      saverFilters.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilters);
        savingFile = "";
      }
    }
    //see com.ixlerel.dev14133.app171910.AudioCacheLoader for broadcasts
    if (loaderReceiver == null) {
      final IntentFilter loaderFilters = new IntentFilter("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.LOADED");
      loaderFilters.addAction("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilters.addAction("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilters.addAction("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.ERROR");
      loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilters);
        loadingFile = "";
      }
    }
    //see com.ixlerel.dev14133.app171910.AudioCacheUpdater for broadcasts
    if (updaterReceiver == null) {
      final IntentFilter updaterFilters = new IntentFilter("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.SAVED");
      updaterFilters.addAction("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilters.addAction("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.ERROR");
      updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilters);
      }
    }
  }

  /**
   * Dispatches on the intent action; an action not listed here is ignored.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // nothing to do
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      // With no filename extra, the save targets currentFile. If both are empty, startSaver drops
      // the request.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) &&
          currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      // onlyIfChanged=true skips the save when no status change or load has happened since the
      // last confirmed save.
      final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveFile(filename);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      // Uses the same fallback to currentFile as a save. startLoader ignores an empty name and a
      // file that is already loading.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) &&
          currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      startLoader(filename);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // not handled here
    } else if (action.equals(ACTION_DOWNLOAD)) {
      final String uri = intent.getStringExtra(EXTRA_FROM_URI);
      final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      // The boolean result of startDownload is dropped here; failures show up only through
      // broadcasts or their absence.
      startDownload(uri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      // The key is read from the same FROM_URI extra that downloads use.
      final String key = intent.getStringExtra(EXTRA_FROM_URI);
      deleteCachedFile(key);
    }
    // If the process is killed, the service is not restarted until a new start command arrives.
    return Service.START_NOT_STICKY;
  }

  /**
   * Each call increments the counter and re-posts the same notification id, so concurrent
   * downloads share one notification. The receivers balance each increment with a decrement when a
   * pending download ends.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Saves to currentFile. When currentFile is empty, startSaver does nothing.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFile, cache);
    }
  }

  private void saveFile(String filePath) {
    startSaver(filePath, cache);
  }

  /**
   * Needs a non-empty path and a map, and drops a second request for the file already being saved
   * until a SAVED, CANCELLED or ERROR broadcast clears savingFile. The saver intent carries only
   * the file name and a timestamp, so the map is registered under that name first, where it can be
   * looked up with getRegisteredCache.
   */
  private void startSaver(final String filePath, final AudioCacheMap currentCache) {
    if (filePath != null && filePath.length() > 0) {
      if (currentCache != null && !filePath.equals(savingFile)) {
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filePath,currentCache);
        intent.putExtra(EXTRA_FILENAME, filePath);
        // The request time is sent along; the SAVED broadcast's timestamp extra later becomes
        // lastSaveTime.
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        savingFile = filePath;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
      }
    }
  }

  /**
   * Skips a file whose load is already running. If the started file was the queued one, the queue
   * is cleared so the saver receivers do not start it a second time.
   */
  final void startLoader(final String filePath) {
    if (filePath != null && filePath.length() > 0) {
      if (!filePath.equals(loadingFile)) {
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        loadingFile = filePath;
        startService(intent);
        if (filePath.equals(queuedFile)) {
          queuedFile = "";
        }
      }
    }
  }

  /**
   * An empty or null key is ignored. A null map removes the entry, and a non-null map replaces any
   * earlier map under that key.
   */
  public static void registerCache(String key, AudioCacheMap map) {
    if (key != null && key.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (map != null) {
          cacheRegistry.put(key, map);
        } else {
          cacheRegistry.remove(key);
        }
      }
    }
  }

  /**
   * Returns null for an empty key or before anything has been registered.
   */
  public static AudioCacheMap getRegisteredCache(String key) {
    return key != null && key.length() > 0 && cacheRegistry != null ? cacheRegistry.get(key) : null;
  }

  /**
   * Asks AudioCacheLoader to load filePath in merge-and-delete mode; the result is handled in the
   * LOADED branch of AudioCacheLoaderReceiver. Nothing is started for the current file or for a
   * name that markFileNotFound has flagged in preferences, so once the flag is set, later calls
   * for that name do nothing. filePath must not be null.
   */
  public final void mergeAndDeleteFile(String filePath) {
    boolean notFound = false;
    if (filePath.length() > 0) {
      if (filePath.length() > 0) {
        final SharedPreferences prefs =
            getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) notFound = prefs.getBoolean("notfound_" + filePath, false);
      }
      if (!notFound && !filePath.equals(currentFile)) {
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra("com.ixlerel.dev14133.app171910.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * If no map is registered under key, the current map is dropped, copy is ignored, and a new
   * empty map is registered and filled by starting the loader. Otherwise the registered map is
   * rewired to this service's listeners and, when copy is true, first takes in the current map's
   * items. currentFile is set last, but before the loader's LOADED broadcast is handled, and that
   * handler checks the name against currentFile.
   */
  private void switchToCache(String key, boolean copy) {
    AudioCacheMap map = getRegisteredCache(key);
    if (map == null) {
      this.cache = new AudioCacheMap(DEFAULT_CACHESIZE,deleteListener);
      this.cache.statusListener = mapStatusListener;
      registerCache(key, this.cache);
      startLoader(key);
    } else {
      map.deleteListener = deleteListener;
      map.statusListener = mapStatusListener;
      if (copy && this.cache != null && map != cache) {
        map.mergeFrom(cache);
      }
      this.cache = map;
    }
    currentFile = key;
  }

  /**
   * The same file does nothing. If a file is open, its map is registered and saved under the old
   * name, and then the service switches without copying. If no file is open, it switches with copy
   * so unsaved items are merged into the new file's map. With no map at all, it switches without
   * copying. newFile must not be null.
   */
  public final void selectFile(final String newFile) {
    if (newFile.length() > 0) {
      if (this.cache != null) {
        if (newFile.equals(currentFile)) return;
        else {
          if (currentFile != null && currentFile.length() > 0) {
            registerCache(currentFile, cache);
            saveFile(currentFile);
          } else {
            switchToCache(newFile, true);
            return;
          }
        }
      }
      switchToCache(newFile, false);
    }
  }

  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Adding a key that is already present leaves the set unchanged.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final boolean isPendingDownload(String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  /**
   * A plain download request: the cached check still applies, and there is no autoplay.
   */
  public final boolean enqueueDownload(String key) {
    return startDownload(key, false, false, null);
  }

  /**
   * Built once and reused. Callers overwrite its content text and progress, so each build shows
   * the latest values. It is ongoing and alerts only once, so progress updates do not re-alert.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the key is already pending (no second download starts), when it is cached
   * with its file still on disk (status READY plus an ALREADY_IN_CACHE broadcast), or when a
   * download starts. Returns false for a null map, an empty key, or no connectivity. Here,
   * overwrite only bypasses the cached check.
   */
  public final boolean startDownload(final String key, final boolean overwrite,
                                     final boolean autoplay, final PendingIntent autoplayIntent) {
    if (isPendingDownload(key)) return true;
    if (cache != null && key != null && key.length() > 0) {
      if (!overwrite && cache.isCached(key)) {
        final String filePath = cache.getFilePath(key);
        // A cached entry whose file has gone from disk falls through and is downloaded again.
        if (new File(filePath).exists()) {
          cache.setStatus(key, CacheItem.CacheItemStatus.READY);
          broadcastAlreadyCached(key,filePath);
          return true;
        }
      }
      if (ConnectivityHelper.isAvailable()) {
        // The foreground notification and counter go up before the download starts, so a fast
        // outcome broadcast cannot decrement first.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        cache.setStatus(key,CacheItem.CacheItemStatus.QUEUED);
        new File(cache.getCacheDirectory()).mkdirs();
        final String filename = cache.createFileName(key);
        cache.setFileName(key,filename);
        final Intent intent = new Intent(this,FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
        intent.putExtra("com.ixlerel.dev14133.app171910.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Records which cache file the download was made for. FileDownloaderReceiver compares it
        // with currentFile to decide where the result belongs.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.ixlerel.dev14133.app171910.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Marks the key as pending, so repeat requests return early and its outcome releases the
        // counter.
        addPendingDownload(key);
        return true;
      }
    }
    return false;
  }

  /**
   * The broadcast helpers below send local broadcasts in the default category. Keys go in FROM_URI
   * and file paths in TO_PATH or FILENAME.
   */
  final void broadcastDownloaded(String key, String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, key);
    intent.putExtra(EXTRA_TO_PATH, filePath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyCached(String key, String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, key);
    intent.putExtra(EXTRA_TO_PATH, filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filePath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, key);
    intent.putExtra(EXTRA_TO_PATH, filePath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the same ERROR action as broadcastErrorMessage, but with an empty file and no message.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String key, String message) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(EXTRA_FILE, key);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns true when connectivity is available and the key is cached, even if the path is empty
   * or the deletion later fails. Otherwise it returns false. An existing file is deleted by a
   * DeleteFileTask whose callback resets the item and broadcasts DELETED or an error. A file that
   * is already missing just has its item reset, with no broadcast.
   */
  public final boolean deleteCachedFile(final String key) {
    if (cache != null && key != null && key.length() > 0) {
      if (ConnectivityHelper.isAvailable()) {
        if (cache.isCached(key)) {
          final String path = cache.getFilePath(key);
          if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
              new DeleteFileTask(new DeleteFileTask.DeleteFileListener() {
                @Override public final void onDeleteFinished(boolean ok) {
                  if (ok) {
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                    broadcastDeleted(key, path);
                  } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                  }
                }
              }).execute(path);
            } else {
              cache.setDownloaded(key, false);
              cache.setStatus(key, CacheItem.CacheItemStatus.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a FileDownloader
   * CANCELLED broadcast, which releases the pending key and the counter.
   */
  public final void cancelDownload(final String key) {
    if (cache != null && key != null && key.length() > 0) {
      final CacheItem.CacheItemStatus status = cache.getStatus(key);
      if (status == CacheItem.CacheItemStatus.QUEUED ||
          status == CacheItem.CacheItemStatus.DOWNLOADING) {
        final Intent intent = new Intent("com.ixlerel.dev14133.app171910.FileDownloader.action.CANCEL",null,
            getApplicationContext(),FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI,key);
        intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,currentFile);
        startService(intent);
      }
    }
  }

  /**
   * These accessors delegate to the live map. After onDestroy sets it to null, they return "",
   * CacheItem.empty() or false, and the setters do nothing.
   */
  public final String getCacheDirectory() {
    return cache != null ? cache.getCacheDirectory() : "";
  }

  public final CacheItem getCacheItem(String key) {
    return cache != null ? cache.getItem(key) : CacheItem.empty();
  }

  public final boolean hasCacheItem(String key) {
    return cache != null && cache.contains(key);
  }

  public final boolean isCached(String key) {
    return cache != null && cache.isCached(key);
  }

  public final void setItemFlag(String key, boolean flag) {
    if (cache != null) cache.setDownloaded(key, flag);
  }

  public final void setItemValue(String key, int value) {
    if (cache != null) cache.setValue(key, value);
  }

  public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
    if (cache != null) cache.setStatus(key, status);
  }

  public final void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
    if (cache != null) cache.setProgressStatus(key, progress, status);
  }

  public final String getFilePath(String key) {
    if (cache != null) return cache.getFilePath(key);
    return "";
  }

  public final String getFileName(String key) {
    if (cache != null) return cache.getFileName(key);
    return "";
  }

  /**
   * Receivers are unregistered first, so no broadcast touches the map during teardown. savingFile
   * is reset before saveIfChanged, so an older unfinished save of the same file cannot block this
   * final save. The save registers the map statically before listeners are detached and the field
   * is dropped, but its SAVED broadcast is no longer received here.
   */
  @Override public void onDestroy() {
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
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
  }

  static int getDefaultCacheSize() {
    return DEFAULT_CACHESIZE;
  }

  /**
   * Action and extra keys shared with the helper services and clients. EXTRA_FILE and
   * EXTRA_TIMESTAMP are used only inside this class.
   */
  public static final String EXTRA_FILENAME = "com.ixlerel.dev14133.app171910.extra.FILENAME";
  public static final String ACTION_START = "com.ixlerel.dev14133.app171910.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE = "com.ixlerel.dev14133.app171910.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE = "com.ixlerel.dev14133.app171910.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_DOWNLOAD = "com.ixlerel.dev14133.app171910.AudioCache.action.DOWNLOAD";
  public static final String ACTION_SET_ITEM = "com.ixlerel.dev14133.app171910.AudioCache.action.SET_ITEM";
  public static final String ACTION_DELETE = "com.ixlerel.dev14133.app171910.AudioCache.action.DELETE";
  public static final String EXTRA_FROM_URI = "com.ixlerel.dev14133.app171910.extra.FROM_URI";
  public static final String EXTRA_OVERWRITE = "com.ixlerel.dev14133.app171910.extra.OVERWRITE";
  public static final String EXTRA_TO_PATH = "com.ixlerel.dev14133.app171910.extra.TO_PATH";
  public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev14133.app171910.extra.AUDIO_CACHE_FILENAME";
  public static final String EXTRA_AUTOPLAY = "com.ixlerel.dev14133.app171910.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev14133.app171910.extra.AUTOPLAY_INTENT";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev14133.app171910.extra.ONLY_IF_CHANGED";
  private static final String EXTRA_FILE = "com.ixlerel.dev14133.app171910.extra.FILE";
  private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev14133.app171910.extra.TIMESTAMP";
  public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev14133.app171910.extra.ERROR_MESSAGE";

  /**
   * Handles outcomes from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
   * made for a cache file other than the current one. Only a pending key releases the counter. A
   * SAVED key also runs autoplay and is broadcast as DOWNLOADED whether or not it was pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.PATH");
          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            final PendingIntent playback = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (playback != null) {
              try { playback.send(); } catch (PendingIntent.CanceledException ignored) {}
            }
          }
          // Release pattern: with two downloads started, activeDownloads is 2. The first outcome
          // makes it 1 and the notification stays. The second makes it 0, which saves any changes
          // and removes the foreground notification. The clamp absorbs extra decrements.
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader outcomes. Merge-and-delete results come from mergeAndDeleteFile, and
   * the others from startLoader. Apart from a merge-mode LOADED, an outcome is acted on only when
   * it matches currentFile or loadingFile, so results for a file the service has left are dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          // Acts only when the loaded name differs from currentFile and has a registered map. That
          // map takes in the live map's items, becomes the live map and is registered under
          // currentFile. The loaded file is deleted, flagged as not found and removed from the
          // registry. Without a registered map nothing happens and nothing is broadcast.
          if (intent.getBooleanExtra("com.ixlerel.dev14133.app171910.extra.MERGE_AND_DELETE", false)) {
            boolean deleted = false;
            if (filename != null && filename.length() > 0) {
              if (!filename.equals(currentFile)) {
                final AudioCacheMap map = getRegisteredCache(filename);
                if (map != null) {
                  if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = mapStatusListener;
                    if (map != cache && cache != null) {
                      map.mergeFrom(cache);
                    }
                    cache = map;
                    registerCache(currentFile, cache);
                  }
                  // getFileStreamPath resolves the name inside the app's private files directory.
                  final File file = getFileStreamPath(filename);
                  final String path = file.getAbsolutePath();
                  if (file.exists()) {
                    new DeleteFileTask(new AudioCacheDeleteListener(AudioCacheService.this, path)).execute(path);
                  }
                  markFileNotFound(AudioCacheService.this, filename);
                  deleted = true;
                  if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                  }
                }
              }
            }
            if (deleted) {
              // Stamping the change makes the merged map count as unsaved, so the next
              // saveIfChanged writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            if (filename.equals(currentFile)) {
              // Adopts the map registered under the loaded name. Copy is true, so items added to
              // the live map while loading are merged in unless it is the same map.
              switchToCache(filename, true);
              if (filename.equals(queuedFile)) {
                queuedFile = "";
              }
              // The freshly loaded map counts as unsaved from here on.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFile = "";
            }
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // In merge mode a missing file is flagged, so mergeAndDeleteFile stops asking for it. A
        // normal load only reports a generic error.
        if (intent.getBooleanExtra("com.ixlerel.dev14133.app171910.extra.MERGE_AND_DELETE", false)) {
          markFileNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Errors from merge-mode loads are ignored.
        if (!intent.getBooleanExtra("com.ixlerel.dev14133.app171910.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Each outcome counts only for the file in savingFile. It clears savingFile so later saves can
   * start, and then starts the queued load, so a queued load begins only after the save in flight
   * has ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFile)) {
          // Only a confirmed save clears the unsaved state, and only of changes made before it
          // was requested.
          lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          // Re-broadcast under the AudioCache SAVED action, so listeners see saves the same way as
          // other cache events.
          final Intent savedIntent = new Intent();
          savedIntent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Relays FileDownloader broadcasts. forCurrentFile is true when the download was made for the
   * current cache file; otherwise a broadcast is handled only when the key is also in the current
   * map, or, for a cancel or an error, when the key is still pending.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
      final String action = intent.getAction();
      boolean forCurrentFile = false;
      // The cache file recorded when the download was started. If the service has switched files
      // since then, forCurrentFile stays false.
      final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      if (filename != null && filename.equals(currentFile)) {
        forCurrentFile = true;
      }
      if ("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          // A download counts when it was started for the current file or when its key is also in
          // the live map. Marking it pending here also covers downloads this service did not start
          // itself.
          if (forCurrentFile || cache.contains(key)) {
            final String path = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
            addPendingDownload(key);
            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.ixlerel.dev14133.app171910.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra(EXTRA_FROM_URI, key);
            downloadingIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (forCurrentFile || cache.contains(key)) {
            final String path = intent.getStringExtra(EXTRA_TO_PATH);
            // The item is flagged downloaded before its status is set, so status listeners see the
            // flag already changed.
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              final PendingIntent playback = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (playback != null) {
                try { playback.send(); } catch (PendingIntent.CanceledException ignored) {}
              }
            }
            // Must be read before the key is removed below, because afterwards
            // isPendingDownload(key) would always be false. A result for the current file counts
            // as pending.
            final boolean isPendingDownload = forCurrentFile || isPendingDownload(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            if (isPendingDownload) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          if (!forCurrentFile) {
            // downloaded for another cache file: let the updater store it there
            final String path = intent.getStringExtra(EXTRA_TO_PATH);
            // This can run together with the branch above when the key is also in the live map.
            // Example: a key downloaded for file "b" while "a" is current and the key is not in
            // map "a" skips the branch above and stays pending; the updater then stores it for
            // "b", and AudioCacheUpdaterReceiver releases it.
            if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
              final Intent updater = new Intent("com.ixlerel.dev14133.app171910.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                  getApplicationContext(),AudioCacheUpdater.class);
              if (intent != null) {
                updater.putExtras(intent.getExtras());
              }
              updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME,filename);
              updater.putExtra("com.ixlerel.dev14133.app171910.extra.KEY",key);
              updater.putExtra("com.ixlerel.dev14133.app171910.extra.PATH",path);
              ContextCompat.startForegroundService(AudioCacheService.this,updater);
            }
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress for a download this service tracks updates the shared notification under the
        // same id as startForeground, replacing the foreground notification's text and bar.
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (forCurrentFile || cache.contains(key)) {
            final long progress = intent.getLongExtra("com.ixlerel.dev14133.app171910.extra.PROGRESS_BYTES", 0L);
            final long total = intent.getLongExtra("com.ixlerel.dev14133.app171910.extra.TOTAL_BYTES", 0L);
            final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
            String title = "";
            if (filePath != null) {
              // The title is the last path segment: "/data/files/song.mp3" gives "song.mp3".
              // Backslashes are used only when there is no forward slash, and a path with neither
              // is used whole.
              int lastSlash = filePath.lastIndexOf('/');
              if (lastSlash < 0) {
                lastSlash = filePath.lastIndexOf('\\');
              }
              if (lastSlash >= 0) {
                title = filePath.substring(lastSlash + 1);
              } else {
                title = filePath;
              }
            }
            final Notification notification =
                getNotificationBuilder()
                .setContentText(title)
                .setProgress((int)total,(int)progress,false).build();
            notificationManager.notify(R.id.audio_download_notification,notification);
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          // A key that is only pending is still released, even though its status is changed only
          // when the key belongs to the current file or the live map.
          if (forCurrentFile || cache.contains(key) || isPendingDownload(key)) {
            if (forCurrentFile || cache.contains(key)) cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
            // Computed before the key is removed below, for the same reason as in DOWNLOADED.
            boolean isPendingDownload = false;
            if (forCurrentFile) isPendingDownload = true;
            else isPendingDownload = isPendingDownload(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            if (isPendingDownload) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.ixlerel.dev14133.app171910.FileDownloader.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (forCurrentFile || cache.contains(key) || isPendingDownload(key)) {
            if (forCurrentFile || cache.contains(key)) cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);
            // A non-empty message is forwarded with the key; otherwise only the generic error
            // broadcast goes out.
            final String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMsg != null && errorMsg.length() > 0) {
              broadcastErrorMessage(key, errorMsg);
            } else {
              broadcastError();
            }
            boolean isPendingDownload = false;
            if (forCurrentFile) isPendingDownload = true;
            else isPendingDownload = isPendingDownload(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            if (isPendingDownload) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Writes "notfound_" plus the name as true to the "AudioCacheService" preferences, the same key
   * that mergeAndDeleteFile reads. apply() writes asynchronously, so the flag is visible in memory
   * at once even before it reaches disk.
   */
  private static void markFileNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      final SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename,true);
          editor.apply();
        }
      }
    }
  }
}
