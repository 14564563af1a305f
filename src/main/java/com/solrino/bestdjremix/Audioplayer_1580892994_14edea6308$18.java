package com.solrino.bestdjremix;

  /**
   * Fallback that shows only the title and location. The other fields are cleared to empty strings
   * before dialog 2 replaces dialog 3.
   */
  final class Audioplayer_1580892994_14edea6308$18 implements Runnable
  {
    final Audioplayer_1580892994_14edea6308 outer;
      final AudioItem item;
    
    Audioplayer_1580892994_14edea6308$18(Audioplayer_1580892994_14edea6308 activity, AudioItem item) {
      outer = activity;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      outer.removeDialog(3);
      Audioplayer_1580892994_14edea6308.access$5300(outer);
      // Called before the fields are filled, unlike the track info callback, which calls it after.
      Audioplayer_1580892994_14edea6308.access$5500(outer);
      
      outer.trackInfoTitle = item.title;
      
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoGenre = "";
      outer.trackInfoComment = "";
      
      outer.trackInfoLocation = item.location;
      
      Audioplayer_1580892994_14edea6308.access$5100(outer);
      
      outer.showTrackInfo = true;
      
      outer.showDialog(2);
    }
  }
