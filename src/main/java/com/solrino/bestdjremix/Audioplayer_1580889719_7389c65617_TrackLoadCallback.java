package com.solrino.bestdjremix;

final class Audioplayer_1580889719_7389c65617_TrackLoadCallback implements TrackFetcher.LoadCallback {

    final Audioplayer_1580889719_7389c65617 outer;
    final AudioItem item;

    Audioplayer_1580889719_7389c65617_TrackLoadCallback(Audioplayer_1580889719_7389c65617 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(MetadataResult result) {
        this.outer.handleTrackMetadata(this.item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in trackUrl. Any other error code is dropped
        // here.
        if (errorCode == -3 || errorCode == -1) {
            outer.trackUrl = message;
        }
    }
}
