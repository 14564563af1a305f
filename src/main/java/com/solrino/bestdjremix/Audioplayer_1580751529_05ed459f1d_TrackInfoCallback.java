package com.solrino.bestdjremix;

final class Audioplayer_1580751529_05ed459f1d_TrackInfoCallback implements ItemInfoCallback {
    final AudioItem val$a;
    final Audioplayer_1580751529_05ed459f1d this$0;

    Audioplayer_1580751529_05ed459f1d_TrackInfoCallback(final Audioplayer_1580751529_05ed459f1d activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The track fields and trackInfoShown are all
     * set before showDialog(2).
     */
    @Override
    public final void onInfo(final ItemInfo itemInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1580751529_05ed459f1d.finishTrackInfoRequest(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        if (itemInfo != null) {
            this.this$0.infoArtist = itemInfo.artist;
            this.this$0.infoAlbum = itemInfo.album;
            this.this$0.infoGenre = itemInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audioplayer_1580751529_05ed459f1d.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1580751529_05ed459f1d.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
