/*
 * Connects the shared Audioplayer screen to its own playlist manager. The constructor passes four
 * string-array resource ids, which are used when a new playlist is expanded, and the overrides
 * send loading, the current playlist and the broadcast action names to that manager.
 */
package com.solrino.bestdjremix;

import android.content.Intent;

/**
 * Audio player screen 1580747546_23ca5a219a: lists its playlist; it offers no track info.
 */
public class Audioplayer_1580747546_23ca5a219a extends Audioplayer {
    public Audioplayer_1580747546_23ca5a219a() {
        super(R.array.files_1580747546_23ca5a219a, R.array.titles_1580747546_23ca5a219a, R.array.descriptions_1580747546_23ca5a219a, R.array.track_types_1580747546_23ca5a219a);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1580747546_23ca5a219a_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1580747546_23ca5a219a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580747546_23ca5a219a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * This screen overrides no track info callback, so requestTrackInfo returns before dialog 3 is
     * shown.
     */
    @Override
    String actionPrefix() {
        return Audioplayer_1580747546_23ca5a219a_PlaylistManager.getActionPrefix();
    }
}
