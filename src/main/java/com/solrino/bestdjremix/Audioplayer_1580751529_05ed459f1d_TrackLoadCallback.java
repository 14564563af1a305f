/*
 * Passes track load results to the activity: metadata goes to handleTrackMetadata, and some errors
 * set trackUrl.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580751529_05ed459f1d_TrackLoadCallback implements TrackFetcher.LoadCallback {
    final AudioItem item;
    final Audioplayer_1580751529_05ed459f1d activity;

    Audioplayer_1580751529_05ed459f1d_TrackLoadCallback(final Audioplayer_1580751529_05ed459f1d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final MetadataResult metadataResult) {
        this.activity.handleTrackMetadata(this.item, metadataResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store message as the activity's trackUrl. Any other error code is
        // ignored.
        if (code == -3 || code == -1) {
            this.activity.trackUrl = message;
        }
    }
}
