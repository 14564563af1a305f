package com.solrino.bestdjremix;

import android.widget.Toast;

// Runnable that removes dialog 3 and tells the user that the track info
// could not be got.
final class Audioplayer_1580892994_14edea6308_ShowInfoError implements Runnable
{
    final Audioplayer_1580892994_14edea6308 outer;
    
    Audioplayer_1580892994_14edea6308_ShowInfoError(Audioplayer_1580892994_14edea6308 activity) {
        outer = activity;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
