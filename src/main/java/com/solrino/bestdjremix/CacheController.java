package com.solrino.bestdjremix;

/**
 * What AudioCacheService offers about the current cache.
 */
public interface CacheController {

    /**
     * Told each change of an item's state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
