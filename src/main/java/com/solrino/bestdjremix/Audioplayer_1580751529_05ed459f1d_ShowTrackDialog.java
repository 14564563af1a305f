/*
 * Runnable that replaces dialog 3 with dialog 2, filled from the item's title and location only,
 * with artist, album, genre and comment set to empty strings. It prepares the dialog before
 * filling the fields, which is the reverse of the order in the ItemInfo callback.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580751529_05ed459f1d_ShowTrackDialog implements Runnable {
    final AudioItem item;
    final Audioplayer_1580751529_05ed459f1d activity;

    Audioplayer_1580751529_05ed459f1d_ShowTrackDialog(final Audioplayer_1580751529_05ed459f1d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1580751529_05ed459f1d.finishTrackInfoRequest(this.activity);
        Audioplayer_1580751529_05ed459f1d.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1580751529_05ed459f1d.updateTrackInfoViews(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
