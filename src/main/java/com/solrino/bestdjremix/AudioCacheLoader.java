package com.solrino.bestdjremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the app's private file named EXTRA_FILENAME into a map, registers the map under that
 * name, and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED (when the service stops before the
 * load runs), with EXTRA_FILENAME and the EXTRA_MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.ERROR";

    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!queued.remove(intent)) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (Exception e) {
            action = BROADCAST_ERROR;
        }
        reply(action, intent);
    }

    private void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker's looper is gone: loads still queued will not run.
        synchronized (queued) {
            for (Intent intent : queued) {
                reply(BROADCAST_CANCELLED, intent);
            }
            queued.clear();
        }
    }
}
