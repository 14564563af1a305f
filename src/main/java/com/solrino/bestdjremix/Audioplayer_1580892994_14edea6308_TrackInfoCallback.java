/*
 * Handles the result of a track-info lookup by filling the activity's info fields and showing
 * dialog 2 in place of dialog 3. Title and location always come from the item; artist, album and
 * genre come from the ItemInfo, and the comment is always cleared. Here the dialog is prepared
 * after the views are updated.
 */
package com.solrino.bestdjremix;

// Class to handle callback from getting track info.
final class Audioplayer_1580892994_14edea6308_TrackInfoCallback implements ItemInfoCallback
{
  	final Audioplayer_1580892994_14edea6308 outer;
  	final AudioItem item;
  
    Audioplayer_1580892994_14edea6308_TrackInfoCallback(Audioplayer_1580892994_14edea6308 activity, AudioItem item) {
      outer = activity;
      this.item = item;
    }
    
    @Override
    public final void onInfo(ItemInfo itemInfo)
    {
      outer.removeDialog(3);
      Audioplayer_1580892994_14edea6308.finishTrackInfoRequest(outer);
      
      outer.infoTitle = item.title;
      
      // A null result still shows the dialog, with empty artist, album and genre.
      if (itemInfo != null)
      {
        outer.infoArtist = itemInfo.artist;
        outer.infoAlbum = itemInfo.album;
        outer.infoGenre = itemInfo.genre;
      }
      else
      {
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
      }
      outer.infoComment = "";
      outer.infoLocation = item.location;
      
      Audioplayer_1580892994_14edea6308.updateTrackInfoViews(outer);
      
      outer.trackInfoShown = true;
      
      Audioplayer_1580892994_14edea6308.prepareTrackInfoDialog(outer);
      
      outer.showDialog(2);
    }
  }
