/*
 * Binds one player screen to its own playlist manager and track-info callbacks, so that
 * Audioplayer's load, expand and tag-reading flow runs against this screen's resources.
 */
package com.solrino.bestdjremix;

import android.content.Intent;

/**
 * Audio player screen 1580751529_05ed459f1d: lists its playlist; a tap on a track shows its info.
 */
public class Audioplayer_1580751529_05ed459f1d extends Audioplayer {
    public Audioplayer_1580751529_05ed459f1d() {
        // These four array IDs are used only when no saved playlist loads: expandPlaylist puts
        // them in the EXPAND intent.
        super(R.array.files_1580751529_05ed459f1d, R.array.titles_1580751529_05ed459f1d, R.array.descriptions_1580751529_05ed459f1d, R.array.track_types_1580751529_05ed459f1d);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1580751529_05ed459f1d_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580751529_05ed459f1d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580751529_05ed459f1d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String actionPrefix() {
        // Audioplayer builds its receiver's filter actions from this prefix, so it has to be the
        // one the manager's broadcasts carry.
        return Audioplayer_1580751529_05ed459f1d_PlaylistManager.getActionPrefix();
    }

    @Override
    TrackFetcher.LoadCallback newLoadCallback(AudioItem item) {
        // Returning a callback instead of null is what lets a tap start a track info request.
        return new Audioplayer_1580751529_05ed459f1d_TrackLoadCallback(this, item);
    }

    @Override
    ItemInfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1580751529_05ed459f1d_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoCallback(AudioItem item) {
        return new Audioplayer_1580751529_05ed459f1d_ShowTrackDialog(this, item);
    }

    @Override
    Runnable newErrorCallback() {
        return new Audioplayer_1580751529_05ed459f1d_ShowInfoError(this);
    }
}
