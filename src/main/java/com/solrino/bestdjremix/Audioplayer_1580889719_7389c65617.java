/*
 * Ties a player screen to its own playlist manager and track-info callbacks; the shared loading,
 * expanding and tag reading live in Audioplayer.
 */
package com.solrino.bestdjremix;

import android.content.Intent;

/**
 * Audio player screen 1580889719_7389c65617: lists its playlist; a tap on a track shows its info.
 */
public class Audioplayer_1580889719_7389c65617 extends Audioplayer {
    public Audioplayer_1580889719_7389c65617() {
        // The files, titles, descriptions and track types arrays reach the playlist service only
        // through expandPlaylist's EXPAND intent.
        super(R.array.files_1580889719_7389c65617, R.array.titles_1580889719_7389c65617, R.array.descriptions_1580889719_7389c65617, R.array.track_types_1580889719_7389c65617);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1580889719_7389c65617_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580889719_7389c65617_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580889719_7389c65617_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String actionPrefix() {
        // Receiver filter actions are built from this prefix, so it must match the one this
        // manager's broadcasts use.
        return Audioplayer_1580889719_7389c65617_PlaylistManager.getPrefix();
    }

    @Override
    TrackFetcher.LoadCallback newLoadCallback(AudioItem item) {
        return new Audioplayer_1580889719_7389c65617_TrackLoadCallback(this, item);
    }

    @Override
    ItemInfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1580889719_7389c65617_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        // Run on the UI thread when the track's tag has no frames.
        return new Audioplayer_1580889719_7389c65617_ShowTrackDialog(this, item);
    }

    @Override
    Runnable newErrorCallback() {
        // Run on the UI thread, after the fetcher is cleared, when reading the tag gave no result.
        return new Audioplayer_1580889719_7389c65617_ShowInfoError(this);
    }
}
