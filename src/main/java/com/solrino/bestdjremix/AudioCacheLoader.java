package com.solrino.bestdjremix;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the app's private file named EXTRA_FILENAME into a map, registers the map under that
 * name, and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED (when the service stops before the
 * load runs), with EXTRA_FILENAME and the EXTRA_MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends CacheRequestService {

    public static final String BROADCAST_LOADED = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.solrino.bestdjremix.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader", BROADCAST_CANCELLED);
    }

    @Override
    void handleRequest(Intent intent) {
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
}
