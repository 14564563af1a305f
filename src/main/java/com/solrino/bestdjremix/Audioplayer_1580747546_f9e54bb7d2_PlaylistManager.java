/*
 * Runs playlist loading, expanding and saving as queued background work. Callers send intents with
 * a LOAD, EXPAND, SAVE or CANCEL action, and onHandleIntent handles them one at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in currentStatus and in
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * Each outcome is announced by a LocalBroadcastManager broadcast carrying the file name, playlist
 * id or status name. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read as input, so a load or setCurrentPlaylist must come first.
 */
package com.solrino.bestdjremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580747546_f9e54bb7d2_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the long class-specific prefix, while extras use the
     * shorter EXTRA_PREFIX. Senders and receivers must build keys the same way; for example, the
     * file name always travels as EXTRA_PREFIX + "FILENAME".
     */
    private static final String ACTION_PREFIX;
    private static final String BROADCAST_PREFIX;
    private static final String EXTRA_PREFIX;
    private static final String PREFS_NAME;
    private static final String EXTRA_PLAYLIST_ID; // = "com.solrino.bestdjremix.PlaylistManager.extra.PLAYLIST_ID"
    private static final String EXTRA_FILES_RES_ID; // = "com.solrino.bestdjremix.PlaylistManager.extra.FILES_RES_ID"
    private static final String EXTRA_TITLES_RES_ID; // = "com.solrino.bestdjremix.PlaylistManager.extra.TITLES_RES_ID"
    private static final String EXTRA_DESCRIPTIONS_RES_ID; // = "com.solrino.bestdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
    private static final String EXTRA_TRACK_TYPES_RES_ID; // = "com.solrino.bestdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID"
    private static final String EXTRA_SAVE_AFTER_EXPANDING; // = "com.solrino.bestdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
    /**
     * Used when a LOAD intent has no max-age extra. 86400000 ms is 24 hours, so a saved playlist
     * older than a day is reported STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS; // = 86400000
    private static final String EXTRA_STATUS; // = "com.solrino.bestdjremix.PlaylistManager.extra.STATUS"
    private static final String ACTION_LOAD; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.action.LOAD"
    private static final String ACTION_SAVE; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.action.SAVE"
    private static final String ACTION_EXPAND; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.action.EXPAND"
    private static final String ACTION_CANCEL; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.action.CANCEL"
    private static final String BROADCAST_PLAYLIST_LOADED; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.broadcast.PLAYLIST_LOADED"
    private static final String BROADCAST_PLAYLIST_NOT_LOADED; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
    private static final String BROADCAST_PLAYLIST_EXPANDED; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
    private static final String BROADCAST_PLAYLIST_SAVED; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.broadcast.PLAYLIST_SAVED"
    private static final String BROADCAST_ERROR; // = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.broadcast.ERROR"
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is written by playlistLoaded, playlistExpanded
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus currentStatus;
    /**
     * Set by a CANCEL intent in onStartCommand; no code here resets it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static {
        ACTION_PREFIX = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.action.";
        BROADCAST_PREFIX = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager.broadcast.";
        EXTRA_PREFIX = "com.solrino.bestdjremix.PlaylistManager.extra.";
        PREFS_NAME = "com.solrino.bestdjremix.Audioplayer_1580747546_f9e54bb7d2.PlaylistManager";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        DEFAULT_MAX_AGE_MILLIS = 86400000L;
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        ACTION_LOAD = ACTION_PREFIX + "LOAD";
        ACTION_SAVE = ACTION_PREFIX + "SAVE";
        ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
        ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
        BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    }

    public Audioplayer_1580747546_f9e54bb7d2_PlaylistManager() {
        super("Audioplayer_1580747546_f9e54bb7d2_PlaylistManager");
        // Starting at UNKNOWN means broadcastError and playlistNotLoaded, which send
        // currentStatus.name(), always have a name to send.
        this.currentStatus = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so a playlist loaded
     * through this intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.EXTRA_PREFIX + "FILENAME", playlistFilePath);
        loadIntent.putExtra(Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Reads the status persisted by putStatus rather than a service field, so it works from any
     * component with a Context even when the service is not running. It returns UNKNOWN when
     * nothing is stored yet. A stored string that is not a PlaylistStatus constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audioplayer_1580747546_f9e54bb7d2_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String string = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(string);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and its timestamp
     * passes the age check; otherwise it returns null. On a null result the status is left at
     * LOADING for a cancelled or failed load, set to STALE for a playlist that is too old, or set
     * to NOT_FOUND or ERROR_LOADING on exceptions.
     */
    private Playlist loadPlaylist(String playlistFilePath, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading, so a CANCEL arriving on the main thread can flag
        // this loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the age is measured from when the request started,
                // not from when reading finished.
                final long age, now = System.currentTimeMillis();
                loader.load(this, playlistFilePath);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. With the default 86400000
                    // and a timestamp 3600000 ms before now, age is 3600000 and the status is
                    // FRESH. A timestamp 90000000 ms old, or one later than now (negative age),
                    // gives STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        // Set the load status to FRESH
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // The load date is out of the required range
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // Set the load status to NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                // Set the load status to ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only for a non-null playlist and a non-empty path. Every other outcome, including
     * an IOException from save, falls through to ERROR_SAVING and an error broadcast with the
     * path. The loader field is replaced so that CANCEL and onDestroy can see the save in
     * progress.
     */
    private void savePlaylist(Playlist playlist, String playlistFilePath) {
        if (playlist != null && playlistFilePath != null && !"".equals(playlistFilePath)) {
            // onDestroy checks for SAVING and leaves a running save uncancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return;	}
            try {
                loader.save(this, playlistFilePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilePath);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilePath, null);
    }

    /**
     * Keeps the in-memory status used for broadcasts in step with the persisted copy read by the
     * static getStatus helpers.
     */
    private void setStatus(PlaylistStatus status) {
        currentStatus = status;
        putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this manager, so every broadcast stays local to this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running load is marked CANCELLED, so
        // loadPlaylist and onHandleIntent treat it as cancelled, and a pending or running
        // expansion is cancelled as well.
        if ((currentStatus != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String playlistFilePath = null;
            Playlist expandedPlaylist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true while the file
                // is read, and so that a missing file name ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                playlistFilePath = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Without the extra the one-day default applies; createLoadIntent always sends 0,
                // which removes the age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLIS);
                if (playlistFilePath == null || "".equals(playlistFilePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilePath, null);
                    return;
                }
                expandedPlaylist = loadPlaylist(playlistFilePath, maxAgeMillis);
                // The cancel check comes before the result check, so a playlist read before a
                // CANCEL arrived is still discarded and reported as CANCELLED_LOADING. The
                // expander is checked too, because an earlier cancelled expansion leaves its
                // expander in the field.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilePath, null);
                }
                else {
                    // Not cancelled
                    if (expandedPlaylist != null) {
                        playlistLoaded(playlistFilePath, expandedPlaylist);
                    }
                    else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or a failed loader. The
                        // broadcast carries the status name so receivers can tell these cases
                        // apart.
                        playlistNotLoaded(playlistFilePath);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Working on the currentPlaylist now
                final String rawPlaylistId;
                final int resIdFiles, resIdTitles, resIdDescriptions, resIdTypes;
                final boolean saveAfterExpanding;
                // Expansion works on a snapshot of the static playlist, so a later
                // setCurrentPlaylist does not change the input midway. With nothing loaded, it
                // fails at once with ERROR_EXPANDING.
                final Playlist rawPlaylist = currentPlaylist;
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                rawPlaylistId = rawPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing, and getStringArray
                // throws Resources.NotFoundException for 0, so all four ids must be supplied.
                resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFilePath = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A null path passes the empty-string test, so with the save flag set the expanded
                // playlist reaches savePlaylist and ends as ERROR_SAVING. An empty path turns
                // saving off.
                saveAfterExpanding = (!"".equals(playlistFilePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A CANCEL received before expansion starts stops it here with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylist.id);
                    return;
                }
                else if (rawPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before expand, so onStartCommand can cancel it
                        // while expansion runs.
                        expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(resIdFiles);
                            final String[] titles = resources.getStringArray(resIdTitles);
                            final String[] descriptions = resources.getStringArray(resIdDescriptions);
                            final String[] types = resources.getStringArray(resIdTypes);
                            // Title, subtitle, description and genre are copied from the raw
                            // playlist, so the built playlist keeps the same header fields.
                            expander.title = rawPlaylist.title;
                            expander.subtitle = rawPlaylist.subtitle;
                            expander.description = rawPlaylist.description;
                            expander.genre = rawPlaylist.genre;
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancelled expander is reported as cancelled even if build returned a playlist.
                // The raw id captured earlier identifies the playlist in the broadcast.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                    return;
                }
                // Not cancelled
                if (expandedPlaylist != null) {
                    // AudioService hears of the new playlist before the broadcast.
                    // playlistExpanded then replaces currentPlaylist, so a following SAVE writes
                    // the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        playlistExpanded(expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        // Runs after EXPANDED is broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFilePath);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. savePlaylist reports
                // ERROR_SAVING if it is null or the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancel flag
                cancelled = true;
                // Flag any loaders / expanders for stopping
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Clean up / finish this service off
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets currentPlaylist before broadcasting, so receivers that call getCurrentPlaylist see the
     * new playlist.
     */
    private void playlistLoaded(String playlistFilePath, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilePath);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void playlistNotLoaded(String playlistFilePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, currentStatus.name());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void playlistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String playlistFilePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name and playlist id are added only when known. Load and save errors pass the path,
     * expansion errors pass the raw playlist id, and a missing current playlist passes neither.
     */
    private void broadcastError(String playlistFilePath, String rawPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, currentStatus.name());
        if (playlistFilePath != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilePath);
        }
        if (rawPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, rawPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is visible to getStatus before the next
     * step or broadcast. It is called for every status change made during onHandleIntent, on the
     * worker thread.
     */
    private void putStatus(String key, PlaylistStatus playlistState) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistState.name());
                editor.commit();
            }
        }
    }
}
