package com.solrino.bestdjremix;

/**
 * One entry of an AudioCacheMap: its state, download progress in percent, the file name in the
 * map's directory and whether that file holds the whole download.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public int progress;
    public String fileName = "";
    public boolean downloaded;

    /**
     * The item of a key that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.progress = progress;
        item.fileName = fileName;
        item.downloaded = downloaded;
        return item;
    }
}
