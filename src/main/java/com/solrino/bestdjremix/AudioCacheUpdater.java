package com.solrino.bestdjremix;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED records in the cache named EXTRA_AUDIO_CACHE_FILENAME (the registered map, else
 * its file) that EXTRA_KEY is downloaded at EXTRA_PATH, and saves that cache's file. It answers
 * SAVED, ERROR or CANCELLED (when the service stops before the update runs), with the extras it
 * was given.
 */
public class AudioCacheUpdater extends CacheRequestService {

    public static final String ACTION_SET_DOWNLOADED = "com.solrino.bestdjremix.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.solrino.bestdjremix.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", BROADCAST_CANCELLED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void handleRequest(Intent intent) {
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
}
