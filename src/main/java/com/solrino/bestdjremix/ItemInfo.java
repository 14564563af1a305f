package com.solrino.bestdjremix;

/**
 * A track's info from its tag.
 */
public class ItemInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public ItemInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
