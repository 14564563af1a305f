/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus in the status field and in
 * private SharedPreferences, so static helpers such as readStatus and isLoading can check progress
 * from other components. Results go out through LocalBroadcastManager. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND uses as its source and SAVE writes
 * out. A CANCEL intent is handled in onStartCommand, which flags the worker and the active loader
 * or expander so that a running request ends with a cancelled status.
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

public class Audioplayer_1580748546_73e3c15e8a_PlaylistManager extends IntentService {
    /**
     * loader and expander hold the operation in progress. They are volatile because onHandleIntent
     * assigns them on the worker thread, while onStartCommand and onDestroy read and cancel them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and never reset here, so every later LOAD or EXPAND on this instance
     * that reaches a cancellation check ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1580748546_73e3c15e8a_PlaylistManager() {
        super("Audioplayer_1580748546_73e3c15e8a_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent aimed at this service, with the age check turned off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.action.LOAD", null, context, Audioplayer_1580748546_73e3c15e8a_PlaylistManager.class);
        intent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither cancels nor fails and, for a positive
     * maxAgeMillis, the file is within that age. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with the status unchanged if the loader reports cancel or
     * failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();

        if(this.loader != null) {
            try {
                // The time is taken before load, so time spent loading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long fileAge = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and fileAge 90000000 the result is
                    // STALE. A timestamp later than now gives a negative fileAge, which is also
                    // STALE. A maxAgeMillis of 0 skips both tests.
                    if(maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }

                    loadedPlaylist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // This callback runs before onHandleIntent stores the result in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(loadedPlaylist);

                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return loadedPlaylist;
    }

    /**
     * Reads the status that writeStatus last stored under the key STATUS, or UNKNOWN if none was
     * stored. The stored text goes through Enum.valueOf, so it must be the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Uses the same preferences name as readStatus and writeStatus, so other code can open the
     * store that holds the status.
     */
    public static String getPrefsName() {
        return "com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1580748546_73e3c15e8a_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
     * A null filename is left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, so a CANCEL arriving now marks this save's
        // loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

        }

    }

    /**
     * Keeps the field and the stored status in step. broadcastError reads the field, so callers
     * must set the status before they broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);

    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit();
            }
        }

    }

    /**
     * The STATUS extra is the status field at send time. FILENAME and PLAYLIST_ID are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast depends on this. onCreate runs before any onHandleIntent, so it is set
        // by then, and delivery stays inside this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. With any other status, a loader that is saving or
        // loading is marked cancelled.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null && (this.loader.isSaving() || this.loader.isLoading())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
                // passes 0 to turn the check off.
                long maxAgeMillis = intent.getLongExtra("com.solrino.bestdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading and ends with ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because CANCEL can arrive on the main thread while
                    // load runs. A cancel wins even when a playlist was returned.
                    if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if(newPlaylist != null) {
                        if(newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                        }

                        return;
                    }

                    // With no playlist, the STATUS extra gives the reason: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.STATUS", this.status.name());
                    localIntent.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(localIntent);
                    return;
                }

                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else {
                if("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // Expansion starts from whatever LOAD or setCurrentPlaylist left here. With no
                    // playlist it ends with ERROR_EXPANDING and an error broadcast that has
                    // neither filename nor id.
                    Playlist sourcePlaylist = currentPlaylist;
                    if(sourcePlaylist != null) {
                        String playlistId = sourcePlaylist.id;
                        // Each resource id is 0 when its extra is missing, and all four ids go
                        // straight to getStringArray below.
                        int filesResId = intent.getIntExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.solrino.bestdjremix.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descResId = intent.getIntExtra("com.solrino.bestdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.solrino.bestdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFilename = intent.getStringExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME");
                        // Needs the SAVE_AFTER_EXPANDING flag and a filename that is not the empty
                        // string. A missing filename passes this test, and savePlaylist then
                        // reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.solrino.bestdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expandedPlaylist = null;
                        if(this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, sourcePlaylist.id);
                            return;
                        } else if(sourcePlaylist != null) {
                            Resources res = this.getResources();
                            if(res != null) {
                                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if(this.expander != null) {
                                    String[] files =res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Metadata that the constructor does not take is copied from
                                    // the source playlist.
                                    this.expander.author = sourcePlaylist.author;
                                    this.expander.description = sourcePlaylist.description;
                                    this.expander.artwork = sourcePlaylist.artwork;
                                    this.expander.link = sourcePlaylist.link;
                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // onStartCommand or onDestroy may cancel the expander while expand runs.
                        if(this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                        }

                        if(expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // The callback receives the expanded playlist and runs before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null) {
                                Intent localIntent2 = new Intent();
                                localIntent2.setAction("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                localIntent2.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                localIntent2.putExtra("com.solrino.bestdjremix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(localIntent2);
                            }


                            // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            if(saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else if("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever currentPlaylist holds. savePlaylist sets SAVING again and
                    // handles a null playlist or filename.
                    this.setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra("com.solrino.bestdjremix.PlaylistManager.extra.FILENAME");
                    this.savePlaylist(currentPlaylist, filename);
                } else {
                    // Cancellation is handled in onStartCommand.
                    if("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.action.CANCEL".equals(action)) {
                        ;
                    }

                }
            }
        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread straight away, while
     * onHandleIntent would see it only after the running request finishes. The flags reach the
     * worker through the volatile fields. Every intent, CANCEL included, is still passed to super,
     * which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.solrino.bestdjremix.Audioplayer_1580748546_73e3c15e8a.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
