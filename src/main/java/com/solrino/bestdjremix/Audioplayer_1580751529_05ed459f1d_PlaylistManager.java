/*
 * Loads, expands and saves playlists one queued intent at a time on an IntentService worker
 * thread, and reports each outcome as a LocalBroadcastManager broadcast. A load reads a file
 * through Playlist.PlaylistLoader and turns it away as STALE when it is older than the requested
 * age. An expand builds a new playlist from the static currentPlaylist plus four string-array
 * resources, and can save it afterwards. A save writes currentPlaylist to a file. Every status
 * change goes through setStatus, which persists it to SharedPreferences so that static helpers
 * such as isLoading can read it from any context. A cancel intent is acted on in onStartCommand,
 * which runs on the main thread while the worker may be busy, so it can flag the running loader
 * and expander.
 */
package com.solrino.bestdjremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580751529_05ed459f1d_PlaylistManager extends IntentService {
    /**
     * Each action constant below begins with this prefix followed by "action.", so callers can
     * match this service's actions by prefix.
     */
    private static final String ACTION_PREFIX = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST  = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST  = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST  = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager.broadcast.ERROR";
    /**
     * One preferences file holds the single STATUS entry, written by setStatus and read by the
     * static getStatus and the isX helpers.
     */
    private static final String PREFS_NAME = "com.solrino.bestdjremix.Audioplayer_1580751529_05ed459f1d.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PLAYLIST_FILENAME = "com.solrino.bestdjremix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.solrino.bestdjremix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.solrino.bestdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.solrino.bestdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solrino.bestdjremix.PlaylistManager.extra.STATUS";
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms per hour, and 24 times that is 86,400,000 ms, which still
     * fits in an int.
     */
    private static final int MILLISECONDS_PER_HOUR = 1 * 60 * 60 * 1000;
    private static final int MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR;
    /**
     * The load path uses this as the maximum age only when the intent carries no max-age extra.
     */
    protected static final long DEFAULT_TIME_TO_LIVE_MILLISECS = MILLISECONDS_PER_DAY;


    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced on every load or save, and set to CANCELLED from the main thread by onStartCommand
     * or onDestroy while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and not reset anywhere here, so once it is set, every later load
     * or expand handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * as does setCurrentPlaylist, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audioplayer_1580751529_05ed459f1d_PlaylistManager() {
        super("Audioplayer_1580751529_05ed459f1d_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted value stays as it was until
        // the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
            context, Audioplayer_1580751529_05ed459f1d_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
        // timeToLiveMillisecs > 0, so a file of any age is accepted.
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null. A cancel or failure without an exception leaves the
     * status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long timeToLiveMillisecs) {
        Playlist result = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Taken before load, so time spent loading the file does not add to its measured
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                    // do nothing
                } else {
                    // check age
                    long diff = currentTimeMillis -
                        this.playlistFile.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a file saved
                    // 90,000,000 ms ago, diff exceeds the limit and the file is STALE. A negative
                    // diff, meaning a timestamp in the future, is also treated as STALE.
                    if (timeToLiveMillisecs > 0 &&
                        (diff < 0 || diff > timeToLiveMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status instead of the instance field, so any activity or service can ask
     * without a reference to the running service. A missing key gives UNKNOWN, and a stored name
     * that is no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String textStatus = prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(textStatus);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580751529_05ed459f1d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename ends at once with ERROR_SAVING and an
     * error broadcast; the filename extra is left out when it is null. A successful save ends with
     * SAVED and a PLAYLIST_SAVED broadcast, and an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }

        try {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here keeps a successful save from reaching the error status and broadcast
            // below.
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcast extras and onDestroy, and the persisted copy feeds the static
     * queries, so both must change together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows it, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * The current status name goes with the error, so receivers can tell failure, cancellation and
     * bad input apart. Every caller calls setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not cancelled here while status is SAVING; any other
        // loader still loading or saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING &&
            this.playlistFile != null) {
            if (this.playlistFile.isLoading() ||
                this.playlistFile.isSaving()) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whether it is running now or only pending.
        if (this.expander != null &&
            (this.expander.isRunning() ||
            this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted first, so isLoading reports true during the whole file
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                    EXTRA_PLAYLIST_FILENAME);

                // A missing extra means the one-day default; createLoadIntent sends 0, which
                // disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                    DEFAULT_TIME_TO_LIVE_MILLISECS);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This check runs after the load because a cancel from onStartCommand can land
                // while the file is being read. The expander check also catches an expander left
                // over from an earlier expand on this instance.
                if (this.cancelled ||
                    (this.playlistFile != null &&
                    this.playlistFile.isCancelled()) ||
                    (this.expander != null &&
                    this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent newintent = new Intent();
                        newintent.setAction(
                            BROADCAST_PLAYLIST_LOADED);
                        newintent.addCategory(
                            Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;

                        // pack the filename for the intent
                        newintent.putExtra(
                            EXTRA_PLAYLIST_FILENAME, filename);

                        newintent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);

                        this.broadcastManager.sendBroadcast(newintent);
                    }
                    else {
                        Intent newintent = new Intent();
                        newintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        newintent.putExtra(EXTRA_STATUS, this.status.name());
                        newintent.putExtra(
                            EXTRA_PLAYLIST_FILENAME, filename);

                        this.broadcastManager.sendBroadcast(newintent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is persisted first, so isExpanding, isLoading and isSaving all report
                // true while the expand runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newlyExpanded = null;
                // The id is kept so the error broadcasts below can name the source playlist.
                String playlistId = playlist.id;

                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra(
                    EXTRA_PLAYLIST_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                    EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                    EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(
                    EXTRA_PLAYLIST_FILENAME);

                boolean save = false;
                // Saving is considered only when the filename is not empty. A null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(
                        EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
                }

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and title. It then receives
                            // the other metadata, and expand(...).build() produces a separate
                            // playlist from the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);

                            if (this.expander != null) {
                                String[] files = resources.
                                    getStringArray(filesResId);
                                String[] titles = resources.
                                    getStringArray(titlesResId);
                                String[] descriptions = resources.
                                    getStringArray(descriptionsResId);
                                String[] trackTypesDescriptions =
                                    resources.getStringArray(
                                        trackTypesResId);

                                this.expander.description = playlist.description;
                                this.expander.genre = playlist.genre;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;

                                newlyExpanded = this.expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypesDescriptions).build();
                            }
                        }
                    }
                }

                // Checked after expanding, because onStartCommand or onDestroy can cancel the
                // expander from the main thread while expand runs.
                if (this.expander != null &&
                    this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newlyExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // currentPlaylist switches to newlyExpanded only below.
                    AudioService.onPlaylistExpanded(newlyExpanded);

                    if (newlyExpanded != null) {
                        Intent newintent = new Intent();
                        newintent.setAction(
                            BROADCAST_PLAYLIST_EXPANDED);
                        newintent.addCategory(
                            Intent.CATEGORY_DEFAULT);

                        // The switch happens before the broadcast, so receivers reading
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = newlyExpanded;

                        newintent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);

                        this.broadcastManager.sendBroadcast(newintent);
                    }

                    // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING
                    // and ends as SAVED or ERROR_SAVING with its own broadcast.
                    if (save) {
                        savePlaylist(newlyExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                    EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so it can cancel work the worker thread is
     * doing right now. The cancel intent still goes to super and is queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
