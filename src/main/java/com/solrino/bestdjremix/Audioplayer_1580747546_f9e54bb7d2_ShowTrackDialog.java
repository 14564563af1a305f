package com.solrino.bestdjremix;

final class Audioplayer_1580747546_f9e54bb7d2_ShowTrackDialog
  implements Runnable
{
  final Audioplayer_1580747546_f9e54bb7d2 this$0;
  final AudioItem val$item;
  
  Audioplayer_1580747546_f9e54bb7d2_ShowTrackDialog(Audioplayer_1580747546_f9e54bb7d2 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Fills the same fields as the info listener with no info, but calls prepareTrackInfoDialog before the
    // fields are set rather than after.
    this$0.removeDialog(3);
    Audioplayer_1580747546_f9e54bb7d2.finishTrackInfoRequest(this$0);
    Audioplayer_1580747546_f9e54bb7d2.prepareTrackInfoDialog(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoLocation = val$item.location;
    Audioplayer_1580747546_f9e54bb7d2.updateTrackInfoViews(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
