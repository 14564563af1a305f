package com.solrino.bestdjremix;

final class Audioplayer_1580889719_7389c65617$18 implements java.lang.Runnable {

    final Audioplayer_1580889719_7389c65617 outer;
    final AudioItem item;

    Audioplayer_1580889719_7389c65617$18(Audioplayer_1580889719_7389c65617 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audioplayer_1580889719_7389c65617.access$5300(outer);
        Audioplayer_1580889719_7389c65617.access$5500(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1580889719_7389c65617.access$5100(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
