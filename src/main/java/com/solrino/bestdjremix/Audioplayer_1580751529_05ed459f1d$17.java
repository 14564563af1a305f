package com.solrino.bestdjremix;

final class Audioplayer_1580751529_05ed459f1d$17 implements ItemInfoCallback {
    final AudioItem val$a;
    final Audioplayer_1580751529_05ed459f1d this$0;

    Audioplayer_1580751529_05ed459f1d$17(final Audioplayer_1580751529_05ed459f1d activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The track fields and showingTrackInfo are all
     * set before showDialog(2).
     */
    @Override
    public final void onTrackInfoLoaded(final ItemInfo itemInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1580751529_05ed459f1d.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if (itemInfo != null) {
            this.this$0.trackInfoArtist = itemInfo.artist;
            this.this$0.trackInfoAlbum = itemInfo.album;
            this.this$0.trackInfoGenre = itemInfo.genre;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.val$a.location;
        Audioplayer_1580751529_05ed459f1d.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1580751529_05ed459f1d.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
