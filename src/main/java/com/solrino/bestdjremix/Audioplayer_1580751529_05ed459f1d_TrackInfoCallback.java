/*
 * Callback that fills the activity's track info fields from an ItemInfo result and opens dialog 2
 * in place of dialog 3.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580751529_05ed459f1d_TrackInfoCallback implements ItemInfoCallback {
    final AudioItem item;
    final Audioplayer_1580751529_05ed459f1d activity;

    Audioplayer_1580751529_05ed459f1d_TrackInfoCallback(final Audioplayer_1580751529_05ed459f1d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The track fields and trackInfoShown are all
     * set before showDialog(2).
     */
    @Override
    public final void onInfo(final ItemInfo itemInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1580751529_05ed459f1d.finishTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre left blank. The
        // comment is always blank, and the title and location always come from the item.
        if (itemInfo != null) {
            this.activity.infoArtist = itemInfo.artist;
            this.activity.infoAlbum = itemInfo.album;
            this.activity.infoGenre = itemInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1580751529_05ed459f1d.updateTrackInfoViews(this.activity);
        this.activity.trackInfoShown = true;
        // In this callback the dialog is prepared only after the fields are filled and
        // trackInfoShown is set.
        Audioplayer_1580751529_05ed459f1d.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
