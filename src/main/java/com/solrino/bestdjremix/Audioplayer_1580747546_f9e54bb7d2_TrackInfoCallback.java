/*
 * Receives the result of a track-info lookup for one audio item and copies it into the activity's
 * info fields. Title and location come from the item, and the comment is always empty. The
 * activity's helpers then refresh the views and mark the info as shown, and the dialog is shown.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580747546_f9e54bb7d2_TrackInfoCallback
  implements ItemInfoCallback
{
  final Audioplayer_1580747546_f9e54bb7d2 this$0;
  final AudioItem val$item;
  
  Audioplayer_1580747546_f9e54bb7d2_TrackInfoCallback(Audioplayer_1580747546_f9e54bb7d2 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onInfo(ItemInfo info)
  {
    this$0.removeDialog(3);
    Audioplayer_1580747546_f9e54bb7d2.finishTrackInfoRequest(this$0);
    this$0.infoTitle = val$item.title;
    // With no info, artist, album and genre are blanked so that values from an earlier track are
    // not shown.
    if (info != null)
    {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoGenre = info.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoLocation = val$item.location;
    Audioplayer_1580747546_f9e54bb7d2.updateTrackInfoViews(this$0);
    this$0.trackInfoShown = true;
    Audioplayer_1580747546_f9e54bb7d2.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
