/*
 * Connects the shared Audioplayer screen to its own playlist manager and string arrays. It offers
 * track info through TrackLoadCallback, TrackInfoCallback, ShowTrackDialog and ShowInfoError,
 * which requestTrackInfo and handleTrackMetadata reach through these overrides.
 */
package com.solrino.bestdjremix;

import android.content.Intent;

/**
 * Audio player screen 1580748546_73e3c15e8a: lists its playlist; a tap on a track shows its info.
 */
public class Audioplayer_1580748546_73e3c15e8a extends Audioplayer {
    public Audioplayer_1580748546_73e3c15e8a() {
        super(R.array.files_1580748546_73e3c15e8a, R.array.titles_1580748546_73e3c15e8a, R.array.descriptions_1580748546_73e3c15e8a, R.array.track_types_1580748546_73e3c15e8a);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1580748546_73e3c15e8a_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580748546_73e3c15e8a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580748546_73e3c15e8a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The action prefix is the manager's preferences name plus a dot, so the receiver's filters
     * read as that name followed by "broadcast.PLAYLIST_LOADED" and similar names.
     */
    @Override
    String actionPrefix() {
        return Audioplayer_1580748546_73e3c15e8a_PlaylistManager.getPrefsName() + ".";
    }

    /**
     * A new callback is made for each tap and bound to the tapped item.
     */
    @Override
    TrackFetcher.LoadCallback newLoadCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    ItemInfoCallback newInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new ShowTrackDialog(this, item);
    }

    @Override
    Runnable newErrorCallback() {
        return new ShowInfoError(this);
    }
}
