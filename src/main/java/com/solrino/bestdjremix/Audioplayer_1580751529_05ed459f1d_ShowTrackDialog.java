package com.solrino.bestdjremix;

final class Audioplayer_1580751529_05ed459f1d_ShowTrackDialog implements Runnable {
    final AudioItem val$a;
    final Audioplayer_1580751529_05ed459f1d this$0;

    Audioplayer_1580751529_05ed459f1d_ShowTrackDialog(final Audioplayer_1580751529_05ed459f1d activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1580751529_05ed459f1d.finishTrackInfoRequest(this.this$0);
        Audioplayer_1580751529_05ed459f1d.prepareTrackInfoDialog(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audioplayer_1580751529_05ed459f1d.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
