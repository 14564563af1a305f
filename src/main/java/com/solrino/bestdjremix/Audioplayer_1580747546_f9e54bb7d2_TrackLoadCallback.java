/*
 * Links a TrackFetcher to the f9e54bb7d2 screen for one tapped item, passing the loaded result,
 * which may be null, to handleTrackMetadata.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580747546_f9e54bb7d2_TrackLoadCallback
  implements TrackFetcher.LoadCallback
{
  final Audioplayer_1580747546_f9e54bb7d2 this$0;
  final AudioItem val$item;
  
  Audioplayer_1580747546_f9e54bb7d2_TrackLoadCallback(Audioplayer_1580747546_f9e54bb7d2 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onLoaded(MetadataResult result)
  {
    this$0.handleTrackMetadata(val$item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 record the message; all other codes are ignored.
    if ((code == -3) || (code == -1)) {
      // The message is kept in trackUrl, which the base class describes as the location of the
      // last track whose info could not be read.
      this$0.trackUrl = message;
    }
  }
}
