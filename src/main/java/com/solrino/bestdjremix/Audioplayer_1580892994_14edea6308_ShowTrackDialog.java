/*
 * A Runnable that fills the activity's track-info fields from the item alone, leaving artist,
 * album, genre and comment empty. It first removes dialog 3 and calls finishTrackInfoRequest and
 * prepareTrackInfoDialog, then refreshes the info views and shows dialog 2.
 */
package com.solrino.bestdjremix;

  final class Audioplayer_1580892994_14edea6308_ShowTrackDialog implements Runnable
  {
    final Audioplayer_1580892994_14edea6308 outer;
      final AudioItem item;
    
    Audioplayer_1580892994_14edea6308_ShowTrackDialog(Audioplayer_1580892994_14edea6308 activity, AudioItem item) {
      outer = activity;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      outer.removeDialog(3);
      Audioplayer_1580892994_14edea6308.finishTrackInfoRequest(outer);
      Audioplayer_1580892994_14edea6308.prepareTrackInfoDialog(outer);
      
      outer.infoTitle = item.title;
      
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      
      outer.infoLocation = item.location;
      
      Audioplayer_1580892994_14edea6308.updateTrackInfoViews(outer);
      
      outer.trackInfoShown = true;
      
      outer.showDialog(2);
    }
  }
