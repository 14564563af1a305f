/*
 * Passes a fetch result for one audio item to the activity's handleTrackMetadata. On error it only
 * stores the URL in trackUrl, and only for error codes -3 and -1; any other code is ignored.
 */
package com.solrino.bestdjremix;

// Callback that hands a result for an audio item back to the player
final class Audioplayer_1580892994_14edea6308_TrackLoadCallback implements TrackFetcher.LoadCallback
{
    final Audioplayer_1580892994_14edea6308 outer;
    final AudioItem item;
    
    Audioplayer_1580892994_14edea6308_TrackLoadCallback(Audioplayer_1580892994_14edea6308 activity, AudioItem item) {
      outer = activity;
      this.item = item;
    }
    
    @Override
    public final void onLoaded(MetadataResult result)
    {
      outer.handleTrackMetadata(item, result);
    }
    
    @Override
    public final void onError(String url, int errorCode)
    {
      if ((errorCode == -3) || (errorCode == -1))
      {
        outer.trackUrl = url;
      }
    }
  }
