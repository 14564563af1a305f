package com.solrino.bestdjremix;

/**
 * Receives a track's info, on the main thread.
 */
public interface ItemInfoCallback {
    void onInfo(ItemInfo info);
}
