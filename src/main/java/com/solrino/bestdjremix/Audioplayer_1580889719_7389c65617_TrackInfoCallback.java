/*
 * Handles arriving item info: closes dialog 3, ends the pending request, and copies the item's
 * title and location plus the info's artist, album and genre into the outer activity, blanking
 * those three when info is null. The comment field is cleared, the views refresh, and dialog 2
 * opens.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580889719_7389c65617_TrackInfoCallback implements ItemInfoCallback {

    final Audioplayer_1580889719_7389c65617 outer;
    final AudioItem item;

    Audioplayer_1580889719_7389c65617_TrackInfoCallback(Audioplayer_1580889719_7389c65617 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfo(ItemInfo info) {
        outer.removeDialog(3);

        Audioplayer_1580889719_7389c65617.finishTrackInfoRequest(outer);
        outer.infoTitle = item.title;

        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";

        outer.infoLocation = item.location;
        Audioplayer_1580889719_7389c65617.updateTrackInfoViews(outer);
        outer.trackInfoShown = true;
        // Unlike ShowTrackDialog, this prepares the dialog after the views are updated and
        // trackInfoShown is set.
        Audioplayer_1580889719_7389c65617.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
