/*
 * Forwards loaded metadata for one AudioItem to the activity's handleTrackMetadata. On error it
 * stores the failing URL in trackUrl only for statuses -3 and -1 and ignores every other status.
 */
package com.solrino.bestdjremix;

final class TrackLoadCallback implements TrackFetcher.LoadCallback {
	final Audioplayer_1580748546_73e3c15e8a activity;
	final AudioItem item;

	TrackLoadCallback(final Audioplayer_1580748546_73e3c15e8a activity, final AudioItem trackItem) {
		this.activity = activity;
		item = trackItem;
	}

	@Override
    public final void onLoaded(final MetadataResult result) {
    	activity.handleTrackMetadata(item, result);
	}

	@Override
    public final void onError(final String url, final int status) {
		if (status == -3 || status == -1) {
			activity.trackUrl = url;
		}
	}
}
