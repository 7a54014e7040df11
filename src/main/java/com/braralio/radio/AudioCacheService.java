/*
 * Keeps one current AudioCacheMap for the active playlist file and hands long work to other
 * services: FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver read and write
 * cache files, and AudioCacheUpdater records downloads for a playlist that is no longer current.
 * Results come back as local broadcasts to four inner receivers, which update the map and
 * rebroadcast AudioCache events. The name fields currentFile, loadingFile and savingFile drop
 * duplicate starts and stale results. activeCount and pendingDownloads decide when the service
 * leaves the foreground. lastChangeTime and lastSaveTime decide whether a save is needed. A static
 * registry keyed by playlist filename holds maps between switches. onCreate must run first because
 * it sets broadcastManager, which every broadcast helper uses.
 */
package com.braralio.radio;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheTask by handing each per-key query or update to the current cacheMap. When there
 * is no map, the query methods return defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements CacheTask {

    /**
     * Extra status receiver. cacheListener forwards each status change to it after the local
     * broadcast, but only when it is non-null.
     */
    private CacheTask.StatusListener listener;
    /**
     * Playlist filename whose entries cacheMap holds. It stays empty until the first changeCache.
     * FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of each result against it to
     * decide which map the result belongs to.
     */
    private String currentFile = "";

    /**
     * A filename to load once the current save ends. Each saver result (SAVED, CANCELLED or ERROR)
     * loads it when it is non-empty and then clears it. loadFile also clears it when it starts
     * that same name.
     */
    private String queuedFile = "";
    /**
     * Number of download operations that hold the foreground notification. download raises it, and
     * finished, cancelled or failed results lower it. On reaching zero it is clamped back to 0,
     * the cache is saved if changed, and foreground is stopped.
     */
    private int activeCount;
    /**
     * Wall-clock times in milliseconds. A change at 1000 with a save at 900 makes
     * hasChangedSinceSave true. Both start at 0, so nothing counts as changed until a status
     * change or load stamps lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Set in onCreate and used to post progress updates under the same id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns the map's own delete results into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current map that every CacheTask call works on. setCurrentCache and the merge-and-delete
     * load branch replace it, onCreate replaces it if it is null or EMPTY, and onDestroy sets it
     * to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Shared by all instances and created lazily as a ConcurrentHashMap. Keys are playlist
     * filenames and values are the maps kept for them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty or null names are ignored. A null map removes that name's entry instead of storing
     * null, which a ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String playListFilename, AudioCacheMap cacheMap) {
        if (playListFilename == null || playListFilename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (cacheMap != null) {
            cacheMaps.put(playListFilename, cacheMap);
        } else {
            cacheMaps.remove(playListFilename);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when that name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String playListFilename) {
        if (playListFilename != null && playListFilename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(playListFilename);
            }
        }
        return null;
    }

    /**
     * Saves only when a change came after the last successful save. startSaver still drops the
     * request if this file is already being saved.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            String filename = currentFile;
            startSaver(filename, cacheMap);
        }
    }

    /**
     * Assigned in onCreate. Every broadcast and receiver registration in this class goes through
     * it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is registered in onCreate and unregistered in onDestroy. A null value means it
     * is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stores true under "notfound_" plus the filename in this service's private preferences.
     * isMarkedAsNotFound reads that flag so that mergeAndDelete does not start another load for
     * that file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Name of the save in progress, or empty. startSaver refuses a second save of the same name.
     * The saver receiver acts only on results whose FILENAME matches it, and clears it afterwards.
     */
    private String savingFile;

    /**
     * Registers the map under the filename, records savingFile and starts AudioCacheSaver as a
     * foreground service. Only one name is tracked, so starting a save for a different name
     * replaces savingFile, and the receiver then acts only on that later name's results.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) return;
        if (filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.braralio.radio.extra.FILENAME", filename);
        savingFile = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Generic failure broadcast, with an empty FILE extra and no ERROR_MESSAGE, used when there is
     * no key or message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map for the filename, a fresh empty map (or, when merging, the current
     * map) becomes current and a load is
     * started. Its LOADED result calls back here with merge=true, so entries added meanwhile are
     * merged into the loaded map.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap cacheMap;
        // A registered map for this name means it was loaded or kept before. Only a missing entry
        // leads to a load.
        cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // When merging with an existing current map, that same object is kept, so entries
            // added before the load stay in place while the file loads.
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(mapListener);
            }
            this.cacheMap.statusListener = cacheListener;
            // Registering before loadFile means a later call for the same name finds this map and
            // takes the else branch instead of starting another load.
            putCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            // The registered map takes over this service's callbacks, so its status changes and
            // delete results reach the listeners here.
            cacheMap.deleteCallback = mapListener;
            cacheMap.statusListener = cacheListener;
            if (merge) {
                // Merging is skipped when both references are the same object, because that map
                // would be merging with itself.
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        // Set last, after the map swap, so code that compares against currentFile only sees the
        // new name once cacheMap already belongs to it.
        currentFile = filename;
    }

    /**
     * Called by the current map for each status change. It stamps lastChangeTime, so the next
     * saveCurrentCache writes the file, then broadcasts STATUS_CHANGE with the state name and key,
     * and finally forwards the change to listener.
     */
    private CacheTask.StatusListener cacheListener = new CacheTask.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.braralio.radio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.braralio.radio.extra.STATUS", status.name());
            intent.putExtra("com.braralio.radio.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Ignores empty names and a name that is already loading. loadingFile is set before the loader
     * starts and is cleared by the loader receiver on LOADED for the current file, CANCELLED,
     * FILE_NOT_FOUND or ERROR.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.braralio.radio.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Uses a strict comparison, so a save stamped in the same millisecond as the last change
     * counts as up to date.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * This and the next two setters do nothing once onDestroy has set cacheMap to null.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * filename must not be null, because length is called on it directly. The current file and
     * files already marked not found are skipped. loadingFile is not set, so these loads are not
     * deduplicated, and the loader receiver handles their results through the MERGE_AND_DELETE
     * extra.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if ((filename.length() > 0) && (!filename.equals(currentFile))) {
            if (!isMarkedAsNotFound(filename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.braralio.radio.extra.FILENAME", filename);
                intent.putExtra("com.braralio.radio.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for an empty name, and when the flag was never written.
     */
    private boolean isMarkedAsNotFound(String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * filename must not be null. Switching from "a" to "b" registers the current map under "a",
     * saves "a" unconditionally, then makes "b" current without merging. That gives a fresh map
     * plus a load if "b" is unregistered. With no current name yet, the switch merges instead, so
     * entries added before any file was chosen carry over.
     */
    @Override
    public final void changeCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentCache(filename, true);
                } else {
                    putCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                    setCurrentCache(filename, false);
                }
            } else {
                setCurrentCache(filename, false);
            }
        }
    }

    /**
     * Name of the plain load in progress, or empty. It starts null, and onCreate sets it to empty
     * after registering the loader receiver.
     */
    private String loadingFile;
    /**
     * Keys whose download has started and has no final result yet. The set is created lazily and
     * set back to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Unlike saveCurrentCache, this saves even when nothing changed, and startSaver still drops
     * the request if that name is already being saved.
     */
    private void saveFile(String filename) {
        // start saving in background
        startSaver(filename, cacheMap);
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or when the set is null.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later.
     * download and PROGRESS updates change this one builder, so a progress bar set earlier stays
     * on it when download only resets the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Plain request with no overwrite and no autoplay.
     */
    @Override
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true if the key is already pending, already cached with its file present, or newly
     * queued. Returns false when there is no map, the key is empty, or CacheSettings reports
     * storage unavailable. Any call past the pending check increments activeCount and enters the
     * foreground, and leaves it again when nothing is queued.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A repeat request for a key that is still pending returns here, before the counter
        // changes, so it neither raises activeCount nor starts a second downloader.
        if (isPending(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The count goes up before any check. Each path below either keeps it for the queued
        // download or takes it back and stops foreground when it reaches zero.
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite) {
                // Without overwrite, a cached entry whose file still exists is reported as READY
                // with ALREADY_IN_CACHE and no download. If the file is gone, the code falls
                // through and fetches it again.
                if (cacheMap.isCached(key)) {
                    String file = cacheMap.getPath(key);
                    if (new File(file).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.braralio.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.braralio.radio.extra.FROM_URI", key);
                        intent.putExtra("com.braralio.radio.extra.TO_PATH", file);
                        broadcastManager.sendBroadcast(intent);
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }
            // When CacheSettings reports no storage, the key stays as it was and the method falls
            // through to the final undo and returns false.
            if (CacheSettings.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // create download tasks
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The new filename is stored before getPath is called, so the TO_PATH extra points
                // at the freshly created name.
                String file = cacheMap.createFilename(key);
                cacheMap.setFilename(key, file);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.braralio.radio.extra.FROM_URI", key);
                intent.putExtra("com.braralio.radio.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.braralio.radio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.braralio.radio.extra.AUTOPLAY", autoPlay);
                // Records which playlist was current when the download was queued.
                // FileDownloaderReceiver compares it against currentFile at completion, and sends
                // results for other playlists on to AudioCacheUpdater.
                intent.putExtra("com.braralio.radio.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.braralio.radio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.braralio.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The overwrite argument only decides whether the cache check above runs. The
                // downloader itself always gets false here.
                intent.putExtra("com.braralio.radio.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.braralio.radio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marks the key pending after the downloader starts. The raised activeCount stays
                // until a DOWNLOADED, CANCELLED or ERROR result for this key arrives.
                addPending(key);
                return true;
            }
        }
        // Reached when there is no map, the key is empty or storage is unavailable. It takes back
        // the count raised above, and the clamp keeps the count from going below zero.
        if (--activeCount <= 0) {
            activeCount = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING keys send a CANCEL to FileDownloader. Status, pending set and
     * counter change later, when the CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.braralio.radio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.braralio.radio.extra.FROM_URI", key);
                intent.putExtra("com.braralio.radio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.braralio.radio.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key while storage is available, even when the path is empty and
     * nothing is done. Deletion runs asynchronously. The callback reads the cacheMap field when it
     * runs, so it updates whichever map is current at that time.
     */
    @Override
    public final boolean deleteCache(String key) {
        if (cacheMap != null && key != null && key.length() > 0
                && CacheSettings.isAvailable()
                && cacheMap.isCached(key)
                ) {
            String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // With the file already gone, the entry is reset straight away and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when there is no map.
     */
    @Override
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Returns false when there is no map.
     */
    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns an empty string instead of null when there is no map.
     */
    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.extra.FROM_URI", key);
        intent.putExtra("com.braralio.radio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this one carries the key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.braralio.radio.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.extra.FROM_URI", key);
        intent.putExtra("com.braralio.radio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for a plain load of the current file and for a finished merge-and-delete, carrying
     * the name of the file that was read.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.braralio.radio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braralio.radio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all of
     * them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // broadcastManager is assigned first because the registrations below and every broadcast
        // need it. CacheSettings is initialised before any download checks isAvailable.
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has usually built a map already. It is replaced only when it is
        // null or the shared EMPTY map, and the status listener is then attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        this.cacheMap.statusListener = cacheListener;
        // Each registration is guarded by a null check, so the receiver is registered only when it
        // is not already set.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.braralio.radio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.braralio.radio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.braralio.radio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.braralio.radio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter
                );
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.braralio.radio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.braralio.radio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        intentFilter
                );
                // Starts with no save in progress, so the first startSaver for any name goes
                // ahead.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.braralio.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.braralio.radio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.braralio.radio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        intentFilter
                );
                // Starts with no load in progress, so the first loadFile for any name goes ahead.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braralio.radio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.braralio.radio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.braralio.radio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter
                );
            }
        }
    }

    /**
     * Only defers to the platform, with no cache trimming.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no result can touch the map while it is torn down.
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
        // Must come before cacheMap is nulled, because startSaver returns early without a map.
        saveCurrentCache();
        // Detaches the callbacks, so a map still held in the static registry no longer calls into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * intent and its action must not be null. START_NOT_STICKY means Android does not recreate the
     * service after killing it unless new start requests are pending. START and SET_ITEM only make
     * sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String action = intent.getAction();
        if (action.equals("com.braralio.radio.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.braralio.radio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If that is empty too, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change came after the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.braralio.radio.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasChangedSinceSave()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.braralio.radio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
            // An empty FILENAME falls back to the current file. loadFile ignores a name that is
            // still empty.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.braralio.radio.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.braralio.radio.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.braralio.radio.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.braralio.radio.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.braralio.radio.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.braralio.radio.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
            deleteCache(key);
        }
        return android.app.Service.START_NOT_STICKY;
    }

    /**
     * Handles saver results only when they name the file in savingFile. It clears that name, then
     * starts any queued load. Only SAVED advances lastSaveTime, so after a cancel or error the
     * change still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.braralio.radio.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.braralio.radio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";

                    // queued loading
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        // Cleared even when loadFile returned early because that name was already
                        // loading.
                        queuedFile = "";
                    }

                }
            } else if ("com.braralio.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // queued loading
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }

                }
            } else if ("com.braralio.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // queued loading
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }

                }
            }
        }
    }

    /**
     * Plain LOADED results count only if the file is still current. A load that finishes after a
     * switch to another playlist is ignored. Merge-and-delete results go to the else branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.braralio.radio.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename.equals(currentFile)) {
                        // Merging keeps entries that were set while the file loaded. The
                        // lastChangeTime stamp then makes the merged map count as unsaved.
                        setCurrentCache(filename, true);

                        // queued loading
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                } else if (filename != null && (filename.length() > 0) && (!filename.equals(currentFile))) {
                    AudioCacheMap cacheMap = getCacheMap(filename);
                    if (cacheMap != null) {
                        if (cacheMap != null) {
                            cacheMap.deleteCallback = mapListener;
                            cacheMap.statusListener = cacheListener;
                            if (cacheMap != AudioCacheService.this.cacheMap) {
                                if (AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                            }
                            AudioCacheService.this.cacheMap = cacheMap;
                            putCacheMap(currentFile, AudioCacheService.this.cacheMap);
                        }
                        // The old cache file is removed from the app's private files directory in
                        // the background, and the delete result is ignored.
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onDeleteResult(boolean success) {
                                    // result is ignored
                                }
                            });
                            task.execute(path);
                        }
                        // Marking the file and dropping its registry entry stops later
                        // mergeAndDelete calls from loading it again.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0) {
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            } else if ("com.braralio.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.braralio.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.braralio.radio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.braralio.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.braralio.radio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.braralio.radio.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are ignored and leave the file unmarked, so a later
                // mergeAndDelete call tries it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader results to the current map when the result names the current playlist or
     * the key is already in the map. Only one of the independent action checks below can match a
     * given broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String forCurrentFilename = intent.getStringExtra("com.braralio.radio.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = (forCurrentFilename != null && forCurrentFilename.equals(currentFile));
            if ("com.braralio.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.braralio.radio.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Also marks downloads that were not started through download(), so their
                        // finished or failed results lower activeCount too.
                        addPending(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.braralio.radio.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.braralio.radio.extra.FROM_URI", key);
                        broadcast.putExtra("com.braralio.radio.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.braralio.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.braralio.radio.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.braralio.radio.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.braralio.radio.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                // A PendingIntent that was cancelled meanwhile is skipped
                                // silently.
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // nop
                                }
                            }
                        }
                        // Must be computed before the key is removed from pendingDownloads,
                        // because isPending would return false afterwards.
                        boolean isPendingFile = (forCurrent || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (isPendingFile) {
                            --activeCount;
                            // The last finished download saves the cache, which its status changes
                            // made dirty, and drops the foreground notification.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results queued under another playlist are passed to AudioCacheUpdater with
                    // all of the original extras plus the playlist name, key and path. This also
                    // runs when the key is in the current map as well.
                    if (!forCurrent) {
                        String path = intent.getStringExtra("com.braralio.radio.extra.TO_PATH");
                        if (forCurrentFilename != null && forCurrentFilename.length() > 0) {
                            if (path != null && path.length() > 0) {
                                Intent updaterIntent = new Intent("com.braralio.radio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.braralio.radio.extra.AUDIO_CACHE_FILENAME", forCurrentFilename);
                                updaterIntent.putExtra("com.braralio.radio.extra.KEY", key);
                                updaterIntent.putExtra("com.braralio.radio.extra.PATH", path);
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            if ("com.braralio.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.braralio.radio.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.braralio.radio.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.braralio.radio.extra.TO_PATH");
                        // Shows only the last path segment, split on '/' or else on '\\'. For
                        // example "/data/cache/track.mp3" becomes "track.mp3", and a path without
                        // separators is shown whole.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int sp = filename.lastIndexOf('/');
                            if (sp < 0) {
                                sp = filename.lastIndexOf('\\');
                            }
                            if (sp >= 0) {
                                filename = filename.substring(sp + 1);
                            }
                        }
                        // Byte counts are cast to int, so counts above Integer.MAX_VALUE wrap
                        // around.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.braralio.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        // Releases the pending key and one activeCount, as the DOWNLOADED branch
                        // does, and saves when the count reaches zero.
                        if (forCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.braralio.radio.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.braralio.radio.extra.ERROR_MESSAGE");
                        // The downloader's message is sent in the FILE extra of the ERROR
                        // broadcast. Without a message, broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.braralio.radio.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.braralio.radio.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        if (forCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater for downloads that finished after their playlist
     * stopped being current. Only keys still pending release a count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.braralio.radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.braralio.radio.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.braralio.radio.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.braralio.radio.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // nop
                            }
                        }
                    }
                    // A pending key also releases its activeCount, and may trigger the save and
                    // stop foreground. A key that is not pending only gets the DOWNLOADED
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.braralio.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates send no broadcast. They only release the
                    // pending key and its count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.braralio.radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.braralio.radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
