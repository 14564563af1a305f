/*
 * Connects the shared Audioplayer screen to its own playlist manager and to four callback classes
 * that enable track info. A tap starts a TrackFetcher, whose load callback passes the result to
 * handleTrackMetadata, which then runs the error, no-info or info callback on the UI thread.
 */
package com.solrino.bestdjremix;

import android.content.Intent;

/**
 * Audio player screen 1580747546_f9e54bb7d2: lists its playlist; a tap on a track shows its info.
 */
public class Audioplayer_1580747546_f9e54bb7d2 extends Audioplayer {
    public Audioplayer_1580747546_f9e54bb7d2() {
        super(R.array.files_1580747546_f9e54bb7d2, R.array.titles_1580747546_f9e54bb7d2, R.array.descriptions_1580747546_f9e54bb7d2, R.array.track_types_1580747546_f9e54bb7d2);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The value has to end in a dot, because the base class appends "broadcast.PLAYLIST_LOADED" or
     * "action.EXPAND" directly to it.
     */
    @Override
    String actionPrefix() {
        return Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.getPrefix();
    }

    /**
     * A non-null load callback is what lets requestTrackInfo start a fetch, and each tap gets a
     * callback bound to its own item.
     */
    @Override
    TrackFetcher.LoadCallback newLoadCallback(AudioItem item) {
        return new Audioplayer_1580747546_f9e54bb7d2_TrackLoadCallback(this, item);
    }

    @Override
    ItemInfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1580747546_f9e54bb7d2_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audioplayer_1580747546_f9e54bb7d2_ShowTrackDialog(this, item);
    }

    @Override
    Runnable newErrorCallback() {
        return new Audioplayer_1580747546_f9e54bb7d2_ShowInfoError(this);
    }
}
