package com.solrino.bestdjremix;

final class Audioplayer_1580751529_05ed459f1d$18 implements Runnable {
    final AudioItem val$a;
    final Audioplayer_1580751529_05ed459f1d this$0;

    Audioplayer_1580751529_05ed459f1d$18(final Audioplayer_1580751529_05ed459f1d activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1580751529_05ed459f1d.access$5300(this.this$0);
        Audioplayer_1580751529_05ed459f1d.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.val$a.location;
        Audioplayer_1580751529_05ed459f1d.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
