/*
 * Connects a player screen to its own playlist manager and track-info callbacks, leaving the load,
 * expand and tag-reading flow to Audioplayer.
 */
package com.solrino.bestdjremix;

import android.content.Intent;

/**
 * Audio player screen 1580892994_14edea6308: lists its playlist; a tap on a track shows its info.
 */
public class Audioplayer_1580892994_14edea6308 extends Audioplayer {
    public Audioplayer_1580892994_14edea6308() {
        // Used only when no saved playlist loads, when expandPlaylist sends these four array IDs
        // in its EXPAND intent.
        super(R.array.files_1580892994_14edea6308, R.array.titles_1580892994_14edea6308, R.array.descriptions_1580892994_14edea6308, R.array.track_types_1580892994_14edea6308);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        // expandPlaylist builds its EXPAND request on this intent, so it also names the service
        // and file for expanding.
        return Audioplayer_1580892994_14edea6308_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580892994_14edea6308_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580892994_14edea6308_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1580892994_14edea6308_PlaylistManager.getActionPrefix();
    }

    @Override
    TrackFetcher.LoadCallback newLoadCallback(AudioItem item) {
        // A non-null callback is what lets requestTrackInfo start a fetch; the base class returns
        // null.
        return new Audioplayer_1580892994_14edea6308_TrackLoadCallback(this, item);
    }

    @Override
    ItemInfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1580892994_14edea6308_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audioplayer_1580892994_14edea6308_ShowTrackDialog(this, item);
    }

    @Override
    Runnable newErrorCallback() {
        return new Audioplayer_1580892994_14edea6308_ShowInfoError(this);
    }
}
