package com.solrino.bestdjremix;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name, and
 * answers SAVED, ERROR or CANCELLED (when the service stops before the save runs).
 */
public class AudioCacheSaver extends CacheRequestService {

    public static final String BROADCAST_SAVED = "com.solrino.bestdjremix.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver", BROADCAST_CANCELLED);
    }

    /**
     * The notification of a cache service that was started with startForegroundService. The
     * channel is made by AudioCacheService, which starts these services.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void handleRequest(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (Exception e) {
            }
        }
        reply(action, intent);
    }
}
