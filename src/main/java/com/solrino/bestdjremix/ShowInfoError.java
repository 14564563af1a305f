/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.solrino.bestdjremix;

import android.widget.Toast;

final class ShowInfoError implements Runnable {
	final Audioplayer_1580748546_73e3c15e8a activity;

	ShowInfoError(final Audioplayer_1580748546_73e3c15e8a activity) {
		this.activity = activity;
	}

	@Override
    public final void run() {
    	activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
