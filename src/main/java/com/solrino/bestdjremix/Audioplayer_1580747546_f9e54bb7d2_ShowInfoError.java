/*
 * Runs on the UI thread after handleTrackMetadata has cleared the pending request; it removes
 * progress dialog 3 and shows a toast saying track info could not be read.
 */
package com.solrino.bestdjremix;

import android.widget.Toast;

final class Audioplayer_1580747546_f9e54bb7d2_ShowInfoError
  implements Runnable
{
  final Audioplayer_1580747546_f9e54bb7d2 this$0;
  
  Audioplayer_1580747546_f9e54bb7d2_ShowInfoError(Audioplayer_1580747546_f9e54bb7d2 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
