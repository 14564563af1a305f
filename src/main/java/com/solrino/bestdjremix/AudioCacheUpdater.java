package com.solrino.bestdjremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SET_DOWNLOADED records in the cache named EXTRA_AUDIO_CACHE_FILENAME (the registered map, else
 * its file) that EXTRA_KEY is downloaded at EXTRA_PATH, and saves that cache's file. It answers
 * SAVED, ERROR or CANCELLED (when the service stops before the update runs), with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.solrino.bestdjremix.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.solrino.bestdjremix.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.AudioCacheUpdater.broadcast.ERROR";

    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!queued.remove(intent)) {
            return;
        }
        String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && key != null && path != null) {
            try {
                File file = getFileStreamPath(cacheName);
                AudioCacheMap map = AudioCacheService.getCache(cacheName);
                if (map == null) {
                    map = AudioCacheMap.read(file);
                }
                // Every map keeps its files in the same directory.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.write(file);
                action = BROADCAST_SAVED;
            } catch (Exception e) {
            }
        }
        reply(action, intent);
    }

    private void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker's looper is gone: updates still queued will not run.
        synchronized (queued) {
            for (Intent intent : queued) {
                reply(BROADCAST_CANCELLED, intent);
            }
            queued.clear();
        }
    }
}
