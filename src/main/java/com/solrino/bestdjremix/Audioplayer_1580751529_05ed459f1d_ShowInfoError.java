/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solrino.bestdjremix;

import android.widget.Toast;

final class Audioplayer_1580751529_05ed459f1d_ShowInfoError implements Runnable {
    final Audioplayer_1580751529_05ed459f1d activity;

    Audioplayer_1580751529_05ed459f1d_ShowInfoError(final Audioplayer_1580751529_05ed459f1d activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
