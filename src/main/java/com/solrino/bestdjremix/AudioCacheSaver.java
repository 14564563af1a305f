package com.solrino.bestdjremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name, and
 * answers SAVED, ERROR or CANCELLED (when the service stops before the save runs).
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.solrino.bestdjremix.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.AudioCacheSaver.broadcast.ERROR";

    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!queued.remove(intent)) {
            return;
        }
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
        reply(action, fileName);
    }

    private void reply(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker's looper is gone: saves still queued will not run.
        synchronized (queued) {
            for (Intent intent : queued) {
                reply(BROADCAST_CANCELLED, intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
            queued.clear();
        }
    }
}
