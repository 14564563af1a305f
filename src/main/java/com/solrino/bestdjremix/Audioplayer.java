package com.solrino.bestdjremix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * What the six audio-player screens share. A screen asks its playlist service to LOAD its saved
 * playlist; when there is none it expands a new one from its string arrays (and the service saves
 * it). The tracks' titles are listed in a grid; a tap on one reads its ID3v2 tag (dialog 3 shows
 * meanwhile) and shows title, artist, album, genre, comment and location in dialog 2.
 */
public abstract class Audioplayer extends Activity {
    static final int BASE_SPAN_COUNT = 2;

    private static final String EXTRA_PREFIX = "com.solrino.bestdjremix.PlaylistManager.extra.";

    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    // Shown by dialog 2, filled by the screen's track info callbacks.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoShown;
    /** Location of the last track whose info could not be read. */
    String trackUrl;

    /** The track info request in flight, null when there is none. */
    TrackFetcher trackFetcher;
    View trackInfoView;
    RecyclerView trackList;
    final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                Playlist playlist = getCurrentPlaylist();
                adapter.tracks = playlist.tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    Audioplayer(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    // The screen's playlist service.
    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** "com.solrino.bestdjremix.Audioplayer_time_hash.PlaylistManager." */
    abstract String actionPrefix();

    // The screen's track info callbacks; a screen without them offers no track info.
    TrackFetcher.LoadCallback newLoadCallback(AudioItem item) {
        return null;
    }

    ItemInfoCallback newInfoCallback(AudioItem item) {
        return null;
    }

    Runnable newNoInfoCallback(AudioItem item) {
        return null;
    }

    Runnable newErrorCallback() {
        return null;
    }

    String playlistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No saved playlist: a new one, expanded from the screen's arrays and saved. */
    void expandPlaylist() {
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        // The load intent names the service and the file that the expanded playlist is saved to.
        Intent intent = createLoadIntent(playlistFileName()).setAction(actionPrefix() + "action.EXPAND");
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Reads the track's tag off the main thread; one request at a time. */
    void requestTrackInfo(AudioItem item) {
        TrackFetcher.LoadCallback callback = newLoadCallback(item);
        if (callback == null || trackFetcher != null) {
            return;
        }
        showDialog(3);
        trackFetcher = new TrackFetcher(item.location, callback);
        trackFetcher.start();
    }

    /** Called by the load callback on the fetcher's thread. */
    void handleTrackMetadata(AudioItem item, MetadataResult result) {
        if (result == null) {
            Runnable showError = newErrorCallback();
            runOnUiThread(() -> {
                finishTrackInfoRequest(this);
                showError.run();
            });
        } else if (result.frames.isEmpty()) {
            runOnUiThread(newNoInfoCallback(item));
        } else {
            ItemInfo info = new ItemInfo(result.frames.get("TPE1"), result.frames.get("TALB"), result.frames.get("TCON"));
            ItemInfoCallback callback = newInfoCallback(item);
            runOnUiThread(() -> callback.onInfo(info));
        }
    }

    static void finishTrackInfoRequest(Audioplayer a) {
        a.trackFetcher = null;
    }

    /** Fills dialog 2's view, if it is there. */
    static void updateTrackInfoViews(Audioplayer a) {
        View view = a.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.info_title)).setText(a.infoTitle);
            ((TextView) view.findViewById(R.id.info_artist)).setText(a.infoArtist);
            ((TextView) view.findViewById(R.id.info_album)).setText(a.infoAlbum);
            ((TextView) view.findViewById(R.id.info_genre)).setText(a.infoGenre);
            ((TextView) view.findViewById(R.id.info_comment)).setText(a.infoComment);
            ((TextView) view.findViewById(R.id.info_location)).setText(a.infoLocation);
        }
    }

    /** Makes dialog 2's view if it is not there yet, and fills it. */
    static void prepareTrackInfoDialog(Audioplayer a) {
        if (a.trackInfoView == null) {
            a.trackInfoView = a.getLayoutInflater().inflate(R.layout.track_info, null);
        }
        updateTrackInfoViews(a);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            prepareTrackInfoDialog(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** The tracks' titles; a tap asks for the track's info. */
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> requestTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
