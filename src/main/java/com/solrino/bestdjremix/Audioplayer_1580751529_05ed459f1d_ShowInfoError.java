package com.solrino.bestdjremix;

import android.widget.Toast;

final class Audioplayer_1580751529_05ed459f1d_ShowInfoError implements Runnable {
    final Audioplayer_1580751529_05ed459f1d this$0;

    Audioplayer_1580751529_05ed459f1d_ShowInfoError(final Audioplayer_1580751529_05ed459f1d activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
