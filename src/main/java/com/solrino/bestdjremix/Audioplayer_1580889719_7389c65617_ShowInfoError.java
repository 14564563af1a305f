/*
 * Runnable that removes dialog 3 from the activity it holds and shows a long toast saying track
 * info could not be obtained.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580889719_7389c65617_ShowInfoError implements Runnable {

    final Audioplayer_1580889719_7389c65617 outer;

    Audioplayer_1580889719_7389c65617_ShowInfoError(Audioplayer_1580889719_7389c65617 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer,
            R.string.unable_to_get_track_info,
            android.widget.Toast.LENGTH_LONG).show();
    }
}
