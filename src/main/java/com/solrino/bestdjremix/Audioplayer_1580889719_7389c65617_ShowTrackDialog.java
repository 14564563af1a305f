/*
 * Runnable that closes dialog 3 and finishes and prepares the track-info request state on the
 * outer activity. It fills the info fields from the item's title and location, blanks the artist,
 * album, genre and comment fields, refreshes the views, sets trackInfoShown and opens dialog 2.
 */
package com.solrino.bestdjremix;

final class Audioplayer_1580889719_7389c65617_ShowTrackDialog implements Runnable {

    final Audioplayer_1580889719_7389c65617 outer;
    final AudioItem item;

    Audioplayer_1580889719_7389c65617_ShowTrackDialog(Audioplayer_1580889719_7389c65617 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audioplayer_1580889719_7389c65617.finishTrackInfoRequest(outer);
        Audioplayer_1580889719_7389c65617.prepareTrackInfoDialog(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer_1580889719_7389c65617.updateTrackInfoViews(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
