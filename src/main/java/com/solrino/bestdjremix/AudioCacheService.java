/*
 * Keeps a named map of audio downloads, keyed by source URI, and coordinates other services that
 * do the work. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write the map
 * files, and FileDownloader fetches the audio. Requests arrive through binding or through
 * onStartCommand actions. Work is handed off by explicit service intents, and results return as
 * local broadcasts that the four inner receivers turn into state changes and this service's own
 * broadcasts. The receivers share state with the public methods: the current map and name, the
 * in-flight load and save names, the change and save timestamps, the set of tracked downloads and
 * a foreground count. onCreate must run before any of them, because it sets the broadcast manager
 * and registers the receivers.
 */
package com.solrino.bestdjremix;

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
 * The public methods act on currentCache, which belongs to currentCacheName. Until selectCache
 * first runs the name is empty, and saves are then skipped because startSaver ignores empty names.
 * A null currentCache after onDestroy makes most accessors return a default ("", false or
 * CacheItem.empty()) instead of touching a map.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * The map that every getter and setter delegates to. It is replaced by switchToCache and by a
     * merge in the loader receiver, and set to null in onDestroy.
     */
    private AudioCacheMap currentCache;
    /**
     * Empty until a cache is selected. It is the fallback file name for the SAVE_CACHE and
     * LOAD_CACHE commands. Download requests are tagged with it so that the receivers can tell
     * whether a broadcast concerns the map that is current now.
     */
    private String currentCacheName = "";
    /**
     * Name of the file AudioCacheSaver is writing, or "" when no save is running. While it is set,
     * startSaver refuses another save of the same name. The saver receiver ignores results for any
     * other name and clears this field on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name of the file AudioCacheLoader is reading, or "" when none. loadCache skips a request
     * equal to it, so repeating a load while it runs starts nothing new.
     */
    private String loadingFileName;
    /**
     * A load to start once the save in flight ends. When it is non-empty, the saver receiver calls
     * loadCache with it after any outcome for savingFileName and then clears it. loadCache also
     * clears it when it starts that name directly.
     */
    private String pendingLoadName = "";
    /**
     * Registry of maps by cache file name, created lazily by registerCache. It is static, so maps
     * outlive a service instance, and switchToCache can reuse a map by name without calling
     * loadCache again.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set only when a save is confirmed, and then only to savingStartTime. It starts at 0, so any
     * recorded change counts as pending until the first confirmed save.
     */
    private long lastSaveTime;
    /**
     * When the save in flight was started. A confirmed save moves lastSaveTime to it, so changes
     * made while the save ran stay pending.
     */
    private long savingStartTime;
    /**
     * Stamped by statusListener on each item status change, and by the loader receiver after a
     * load or merge. A freshly loaded or merged map therefore counts as changed, and the next
     * saveIfChanged writes it.
     */
    private long lastChangeTime;
    /**
     * Keys of downloads started here or reported DOWNLOADING. Every removal sets the field back to
     * null once the set is empty, and markQueued recreates it, so readers must allow for null as
     * isQueued does.
     */
    private Set<String> pendingDownloads;
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and set to null in onDestroy, so each is registered at most once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Outstanding foreground requests from startDownload. Each finish, cancel or error for a
     * tracked key decrements it, as does a call that starts no download. At zero, changes are
     * saved and the notification is removed.
     */
    private int foregroundCount;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheController.StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. Progress updates therefore change only the
     * text and the bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used for every broadcast in and out, so all of this traffic stays inside
     * the app process. It must exist before statusListener is attached to a map, because that
     * listener broadcasts through it, and onCreate keeps that order.
     */
    LocalBroadcastManager broadcastManager;


    public final static String AUDIO_CACHE_SERVICE_PREFERENCES = "AudioCacheService";
    /**
     * Prefix for the boolean flag that marks a cache file as missing or already merged. For a
     * cache named "set1" the key is "notfound_set1". markNotFound writes the flag and loadAndMerge
     * reads it.
     */
    public final static String AUDIO_CACHE_SERVICE_PREF_NOT_FOUND = "notfound_";
    /**
     * Shared by the NotificationChannel created on API 26 and above and by the notification
     * builder, so download notifications post to that channel.
     */
    public final static String AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID = "audio_cache";

 
    /**
     * Relays per-item deletion results reported by a map. Success becomes a DELETED broadcast with
     * the key and path; failure becomes an ERROR broadcast with a formatted message and the key.
     * It is given to every map created here and attached again to maps reused from the registry.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                notifyDeleted(key, filePath);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

   
    /**
     * Field initializers run before this body, so deleteListener is already set when it is passed
     * here. The map gets no status listener until onCreate attaches one, after broadcastManager
     * exists.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Records the flag with apply(), which writes in the background and does not report failure.
     * Null or empty names are ignored. It takes a Context because receivers call it with the
     * service as context.
     */
    private static void markNotFound(Context ctx, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences sp = ctx.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(AUDIO_CACHE_SERVICE_PREF_NOT_FOUND + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder around this instance. onUnbind returns true, so Android calls
        // onRebind instead of onBind when clients bind again later.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26, and there a foreground notification needs
        // its channel to be created first. The channel is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so the status listener set next
        // is never attached to the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached only here, after broadcastManager is set, because every status change
        // broadcasts through it.
        currentCache.statusListener = statusListener;

        // Listens for the five FileDownloader results. The filter must include CATEGORY_DEFAULT,
        // because every category on an incoming intent has to be matched by the filter.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.solrino.bestdjremix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solrino.bestdjremix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solrino.bestdjremix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solrino.bestdjremix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solrino.bestdjremix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.solrino.bestdjremix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.solrino.bestdjremix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.solrino.bestdjremix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty string means no save is running. startSaver and the saver receiver
                // compare against this value, so it is initialised at registration.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.solrino.bestdjremix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.solrino.bestdjremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.solrino.bestdjremix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.solrino.bestdjremix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Listens for AudioCacheUpdater results. Those requests are started only for downloads
        // tagged with a cache name other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.solrino.bestdjremix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.solrino.bestdjremix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.solrino.bestdjremix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is dropped, so no broadcast handler runs against
        // the cleared state.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a saver for the current name and map while both still exist. Its SAVED result
        // arrives after the saver receiver is gone, so this instance does not observe it.
        saveIfChanged();
        // The map may still be held by the static registry, so its listeners are cleared to keep
        // it from calling into this destroyed service. switchToCache and the loader receiver
        // attach them again when the map is reused.
        if (currentCache != null) {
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is dispatched to the same methods that bound clients call. START_NOT_STICKY
        // means Android will not recreate the service after killing it unless intents are still
        // pending.
        String action = intent.getAction();
        String fileName;

        // START and SET_ITEM do nothing beyond the service being started.
        if (action.equals(BROADCAST_START)) {

        } else if (action.equals(BROADCAST_SAVE_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current cache name. If both are empty,
            // saveCache receives an empty or null name and startSaver ignores it.
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            
            // When EXTRA_ONLY_IF_CHANGED is true, the save runs only if there are pending changes;
            // otherwise it always runs, subject to startSaver's checks. For example, with
            // lastChangeTime 5000 and lastSaveTime 5000, a request with the flag is skipped.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(BROADCAST_LOAD_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                fileName = currentCacheName;
            // Uses the same fallback as saving, and loadCache ignores an empty name.
            loadCache(fileName);
        } else if (action.equals(BROADCAST_SET_ITEM)) {

        } else if (action.equals(BROADCAST_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Goes through the same queued check and foreground counting as a bound call. The
            // returned boolean is dropped here.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(BROADCAST_DELETE)) {
            // The item to delete is identified by EXTRA_FROM_URI, the same key its download used.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Asks AudioCacheLoader to read the file. The result arrives later through loaderReceiver.
     * loadingFileName is set before the service starts, so a repeat request for the same name is
     * ignored until that result clears it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Each outgoing broadcast carries its action and CATEGORY_DEFAULT, so listeners must include
     * that category in their filters to receive it.
     */
    final void notifyCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message. It is used where no item key or
     * message is available.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error about one item: the key travels in EXTRA_FILE and the readable text in
     * EXTRA_ERROR_MESSAGE.
     */
    final void notifyErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells callers that startDownload found a recorded download whose file exists, so no new
     * download was started.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    
    final void notifyDeleted(String key, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change stamps lastChangeTime, then broadcasts STATUS_CHANGE with the state's
     * enum name in EXTRA_STATUS and the key in EXTRA_FILE.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };


    // True when the cache changed after it was last saved.
    private boolean hasPendingChanges() {
        // The comparison is strict, so equal times count as saved. For example, a change at 1000
        // with a save started at 1200 and confirmed gives 1000 > 1200, which is false, so nothing
        // is pending; a further change at 1300 makes it true again.
        return lastChangeTime > lastSaveTime;
    }

 
    /**
     * A null name is not accepted, since length() is called on it, and an empty name is ignored.
     * Selecting the current name does nothing. With a named cache already current, that map is
     * registered and saved before the switch. With no name yet, the switch merges the unnamed
     * map's items into the chosen one. With no map at all (after onDestroy), it switches without
     * merging.
     */
    public final void selectCache(String cacheName) {
        if (cacheName.length() > 0) {
            if (currentCache != null) {
                if (cacheName.equals(currentCacheName)) {
                    return;
                } else {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        registerCache(currentCacheName, currentCache);
                        // Saving must come before the switch, because saveCache reads currentCache
                        // and switchToCache replaces it.
                        saveCache(currentCacheName);
                    } else {
                        switchToCache(cacheName, true);
                        return;
                    }
                }
            }
            switchToCache(cacheName, false);
        }
    }

    /**
     * An unknown name gets a fresh map, which is registered and then loaded from disk. A known map
     * is reused. With mergeCurrent set, either one absorbs the current map through merge.
     * Listeners are reattached because onDestroy may have cleared them on a map still in the
     * registry.
     */
    private void switchToCache(String cacheName, boolean mergeCurrent) {
        // Returns null for a name that was never registered, which selects the fresh-map branch.
        AudioCacheMap cache = getCache(cacheName);

        if (cache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (mergeCurrent && currentCache != null) {
                cache.merge(currentCache);
            }
            currentCache = cache;
            currentCache.statusListener = statusListener;
            // Registered before loading, so the map is reachable through getCache while the loader
            // runs. The non-merge LOADED handler then finds it through switchToCache.
            registerCache(cacheName, currentCache);
            loadCache(cacheName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (mergeCurrent) {
                if (currentCache != null && cache != currentCache) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        // Updated last. The loader's LOADED broadcast is delivered later, and by then its file
        // name compares equal to this value, so the receiver takes the current-cache path.
        currentCacheName = cacheName;
    }

 
    /**
     * Returns true when the key is already tracked, when a recorded download's file still exists,
     * or when a download is started. It returns false with no map, a null or empty URI, or no
     * network. Each call past the queued check adds one foreground reference. Every path except a
     * started download releases that reference again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true;
        }
        // The service goes foreground before the remaining checks. The count rises by one on each
        // call that passes the queued check, and falls again when no download is started.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        String filePath;

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, a recorded download is reused only if its file still exists.
            // If the file has gone, the method falls through and downloads it again.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                filePath = currentCache.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(fromUri, filePath);
                    // The release pattern used throughout: decrement, clamp at zero, save if
                    // changed, and stopForeground(true), which also removes the notification. For
                    // example, with two downloads running the count is 2; the first to finish
                    // leaves 1 and the notification stays, and the second brings it to 0.
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Without a network, nothing is queued and the method reaches the release path below
            // and returns false.
            if (NetworkUtils.isAvailable()) {
                // The state becomes QUEUED before the downloader starts, and the generated name is
                // stored first, so getFilePath returns the same destination that is sent in
                // EXTRA_TO_PATH.
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                filePath = currentCache.generateFileName(fromUri);
                currentCache.setFileName(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the cache name current now. FileDownloaderReceiver
                // compares it later, after the user may have switched caches.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(intent);
                // Tracked only after the service starts. Until the key is removed, further calls
                // for it return true at once and add no foreground reference.
                markQueued(fromUri);
                return true;
            }
        }
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    
    /**
     * A null key or a null set gives false.
     */
    final boolean isQueued(String key) {
        if (pendingDownloads != null && key != null && pendingDownloads.contains(key))
            return true;
        return false;
    }


    /**
     * Built once from the application context. Ongoing and only-alert-once, so the repeated notify
     * calls for progress do not alert the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID)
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
     * Shorthand with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }


    /**
     * An ArraySet ignores a second add of the same key, so a DOWNLOADING broadcast for a key
     * already tracked does not track it twice.
     */
    private void markQueued(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The state change and the release of the
     * foreground reference happen later, when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.solrino.bestdjremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                startService(intent);
            }
        }
    }


    /**
     * Returns true only when the network check passes and the item is recorded as downloaded.
     * Otherwise it returns false and changes nothing. An existing file is deleted on a background
     * task. If the file is already gone, the item is reset at once and no DELETED broadcast is
     * sent.
     */
    public final boolean deleteCache(final String key) {
        if (currentCache != null) {
            if (key != null && key.length() > 0) {

                if (NetworkUtils.isAvailable() && currentCache.isDownloaded(key)) {
                    final String filePath = currentCache.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // currentCache is read when the callback runs, so the
                                        // reset applies to whichever map is current at that
                                        // moment.
                                        currentCache.setDownloaded(key, false);
                                        currentCache.setState(key, CacheItem.CacheState.READY);
                                        notifyDeleted(key, filePath);
                                    } else {
                                        notifyErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            fileDeleteTask.execute(filePath);
                        } else {
                            currentCache.setDownloaded(key, false);
                            currentCache.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns "" after onDestroy, when no map is held.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }


    /**
     * Always writes the current map, whatever name is passed.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered under the name first, so it is reachable through getCache while the save runs.
     * savingStartTime is taken at launch. Through ContextCompat, the saver runs as a foreground
     * service on API 26 and above.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores results whose name is not savingFileName, so a late result from an earlier save
     * cannot clear a newer one. Only SAVED advances lastSaveTime. After CANCELLED or ERROR,
     * changes stay pending and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrino.bestdjremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_SAVED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent1);
                    savingFileName = "";
                    // A load deferred behind this save starts now, on any of the three outcomes.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.solrino.bestdjremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.notifyCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.solrino.bestdjremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.notifyError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

  
    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void registerCache(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(cacheName, map);
                } else {
                    caches.remove(cacheName);
                }
            }
        }
    }

    
    /**
     * Returns null for a null or empty name or before any map has been registered.
     */
    public static AudioCacheMap getCache(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            if (caches != null) {
                return caches.get(cacheName);
            }
        }
        return null;
    }

   
    /**
     * A null name is not accepted. Names already flagged as missing or merged, and the current
     * name, are skipped. Otherwise the loader runs with EXTRA_MERGE_AND_DELETE. Its LOADED result
     * merges the current items into that map, deletes the file and flags the name, so a later call
     * for the same name does nothing.
     */
    public final void loadAndMerge(String cacheName) {
        boolean isNotFound = false;
        if (cacheName.length() > 0) {
            if (cacheName.length() > 0) {
                SharedPreferences sp = getSharedPreferences(AUDIO_CACHE_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                if (sp != null) {
                    isNotFound = sp.getBoolean(AUDIO_CACHE_SERVICE_PREF_NOT_FOUND + cacheName, false);
                }
            }

            if (!isNotFound && !cacheName.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, cacheName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

   
    /**
     * The item accessors from here on delegate to the current map and do nothing, or return a
     * default, when it is null.
     */
    public final void setProgress(String key, int percent) {
        if (currentCache != null) {
            currentCache.setProgress(key, percent);
        }
    }

   
    public final void setProgressAndState(String key, int percent, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, percent, state);
        }
    }

  
    /**
     * Sets the map's downloaded flag only. The item's state is left as it is.
     */
    public final void setCompleted(String key, boolean completed) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, completed);
        }
    }

    
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    
    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

   
    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

   
    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }


    /**
     * Handles results of AudioCacheUpdater, which records downloads made for a cache other than
     * the current one. SAVED fires the autoplay intent if one was requested, broadcasts
     * DOWNLOADED, and releases a foreground reference if the key is tracked. CANCELLED and ERROR
     * only stop tracking the key and release its reference, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrino.bestdjremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    PendingIntent autoplayIntent;
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // send throws CanceledException when the pending intent can no
                                // longer be used. It is ignored, so the download is still
                                // reported.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, filePath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The download was not tracked here, so it is reported but no foreground
                        // reference is released.
                        notifyDownloaded(key, filePath);
                    }
                }
            } else if ("com.solrino.bestdjremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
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
            } else if ("com.solrino.bestdjremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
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


    /**
     * Every call increments the count. startForeground is given the same id each time, so the
     * notification is replaced, not duplicated.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentCacheName. While that name is empty, startSaver does nothing and the
     * changes stay pending.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentCacheName, currentCache);
        }
    }

    /**
     * isCurrentCache is true when the request was tagged with the name current now. A broadcast
     * tagged for another cache is still applied if its key is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentCache = cacheName != null && cacheName.equals(currentCacheName);

            if ("com.solrino.bestdjremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String newKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (newKey != null && newKey.length() > 0) {
                    // The item is marked DOWNLOADING and tracked, even if this instance did not
                    // start it, so its later result releases a foreground reference. The event is
                    // re-sent under this service's own action.
                    if (isCurrentCache || currentCache.contains(newKey)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(newKey, CacheItem.CacheState.DOWNLOADING);
                        markQueued(newKey);
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_DOWNLOADING);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(EXTRA_FROM_URI, newKey);
                        intent1.putExtra(EXTRA_TO_PATH, filePath);
                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            } else if ("com.solrino.bestdjremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String newKey = intent.getStringExtra(EXTRA_FROM_URI);
                if (newKey != null && newKey.length() > 0) {
                    if (isCurrentCache || currentCache.contains(newKey)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the state changes, so listeners told
                        // of DOWNLOADED already see the flag.
                        currentCache.setDownloaded(newKey, true);
                        currentCache.setState(newKey, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        PendingIntent autoplayIntent;
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key is removed, because removal would make isQueued
                        // false.
                        boolean isQueued = isCurrentCache || isQueued(newKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(newKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(newKey, filePath);
                        if (isQueued) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded through the updater service
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheName != null && !cacheName.isEmpty() &&
                                newKey != null && !newKey.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {
                            // All extras of the downloader broadcast, including the autoplay ones,
                            // are copied, and then the cache name, key and path are set
                            // explicitly. The updater runs as a foreground service, and its result
                            // returns through AudioCacheUpdaterReceiver.
                            Intent intent1 = new Intent("com.solrino.bestdjremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent1.putExtras(intent.getExtras());
                            }
                            intent1.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheName);
                            intent1.putExtra(EXTRA_KEY, newKey);
                            intent1.putExtra(EXTRA_PATH, filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent1);
                        }
                    }
                }
            } else if ("com.solrino.bestdjremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        // Missing extras default to 0. The long byte counts are narrowed to int
                        // for setProgress. For example, 2,500,000 of 10,000,000 bytes shows a bar
                        // a quarter full.
                        long currentBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (toPath != null) {
                            // Takes the text after the last '/', or after the last '\' if there is
                            // no '/', or else the whole path. For example, "/files/a.mp3" gives
                            // "a.mp3", and "a.mp3" stays "a.mp3".
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            fileName = pos >= 0 ? toPath.substring(pos + 1) : toPath;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)currentBytes, false)
                                .build();
                        // Posts under the same id as the foreground notification, so progress
                        // updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solrino.bestdjremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        // CANCELLED is recorded for any matching key, but a foreground reference
                        // is released only for tracked downloads, whichever cache they were for.
                        currentCache.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrentCache || isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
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
            } else if ("com.solrino.bestdjremix.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || currentCache.contains(key)) {
                        currentCache.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // An empty message falls back to the generic error broadcast. Otherwise
                        // the message travels in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            AudioCacheService.this.notifyError();
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_ERROR);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            intent1.putExtra(EXTRA_FILE, key);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                    // A tracked download releases its foreground reference even when the cache
                    // was switched away from it.
                    if (isCurrentCache || isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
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

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result takes one of three paths: a merge request, a load of the current
            // name, or a load of a name no longer current.
            if ("com.solrino.bestdjremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;
                        // Merges only a map other than the current name that is still registered.
                        // The loaded map absorbs the current items, becomes current and is
                        // registered under currentCacheName. Its file is then deleted, its name
                        // flagged and dropped from the registry, so its items now live only under
                        // the current name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.registerCache(currentCacheName, currentCache);
                                // getFileStreamPath resolves the bare name in the app's private
                                // files directory.
                                File oldFile = getFileStreamPath(fileName);
                                final String filePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // the result of removing the merged file is not used
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map is marked changed, so the next saveIfChanged writes
                            // it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(fileName);
                        }
                    } else if (fileName.equals(currentCacheName)) {
                        // Merging pulls items added while the load ran into the loaded map, which
                        // then becomes current. The map comes from the registry, because
                        // switchToCache reads it through getCache.
                        switchToCache(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.notifyLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A load for a name that is no longer current ends here, registered only.
                        loadingFileName = "";
                    }
                }
            } else if ("com.solrino.bestdjremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.solrino.bestdjremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file only sets the not-found flag, so loadAndMerge will
                // not ask for it again. Otherwise a matching load reports a generic error and
                // clears loadingFileName.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.notifyError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.solrino.bestdjremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during a merge load are ignored. Only the load recorded in
                // loadingFileName reports one.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The first six are actions accepted by onStartCommand. The rest of the BROADCAST group are
     * actions this service sends through broadcastManager.
     */
    public static final String BROADCAST_SAVE_CACHE = "com.solrino.bestdjremix.AudioCache.action.SAVE_CACHE";
    public static final String BROADCAST_LOAD_CACHE = "com.solrino.bestdjremix.AudioCache.action.LOAD_CACHE";
    public static final String BROADCAST_START = "com.solrino.bestdjremix.AudioCache.action.START";
    public static final String BROADCAST_DOWNLOAD = "com.solrino.bestdjremix.AudioCache.action.DOWNLOAD";
    public static final String BROADCAST_DELETE = "com.solrino.bestdjremix.AudioCache.action.DELETE";
    public static final String BROADCAST_SET_ITEM = "com.solrino.bestdjremix.AudioCache.action.SET_ITEM";
    public static final String BROADCAST_DOWNLOADING = "com.solrino.bestdjremix.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.solrino.bestdjremix.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.solrino.bestdjremix.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.solrino.bestdjremix.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.solrino.bestdjremix.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.solrino.bestdjremix.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.solrino.bestdjremix.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared with the downloader, loader, saver and updater services and with listeners
     * of this service's broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.solrino.bestdjremix.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.solrino.bestdjremix.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.solrino.bestdjremix.extra.FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.solrino.bestdjremix.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.solrino.bestdjremix.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solrino.bestdjremix.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ACCEPT_HEADER = "com.solrino.bestdjremix.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solrino.bestdjremix.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.solrino.bestdjremix.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.solrino.bestdjremix.extra.TIMESTAMP";
    public static final String EXTRA_MERGE_AND_DELETE = "com.solrino.bestdjremix.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.solrino.bestdjremix.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.solrino.bestdjremix.extra.STATUS";
    public static final String EXTRA_FILE = "com.solrino.bestdjremix.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.solrino.bestdjremix.extra.ERROR_MESSAGE";
    public static final String EXTRA_KEY = "com.solrino.bestdjremix.extra.KEY";
    public static final String EXTRA_PATH = "com.solrino.bestdjremix.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.solrino.bestdjremix.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.solrino.bestdjremix.extra.TOTAL_BYTES";
}
