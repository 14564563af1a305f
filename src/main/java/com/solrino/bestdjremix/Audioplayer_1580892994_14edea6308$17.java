package com.solrino.bestdjremix;

// Class to handle callback from getting track info.
final class Audioplayer_1580892994_14edea6308$17 implements ItemInfoCallback
{
  	final Audioplayer_1580892994_14edea6308 outer;
  	final AudioItem item;
  
    Audioplayer_1580892994_14edea6308$17(Audioplayer_1580892994_14edea6308 activity, AudioItem item) {
      outer = activity;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(ItemInfo itemInfo)
    {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      outer.removeDialog(3);
      Audioplayer_1580892994_14edea6308.access$5300(outer);
      
      outer.trackInfoTitle = item.title;
      
      if (itemInfo != null)
      {
        outer.trackInfoArtist = itemInfo.artist;
        outer.trackInfoAlbum = itemInfo.album;
        outer.trackInfoGenre = itemInfo.genre;
      }
      else
      {
        // Null info clears these to empty strings so no values from a previous track remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
      }
      outer.trackInfoComment = "";
      outer.trackInfoLocation = item.location;
      
      Audioplayer_1580892994_14edea6308.access$5100(outer);
      
      // Set before showDialog(2) is called.
      outer.showTrackInfo = true;
      
      Audioplayer_1580892994_14edea6308.access$5500(outer);
      
      outer.showDialog(2);
    }
  }
