/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a status name, filename or playlist id.
 * Each step sets a status that is kept in a field and also committed to private shared
 * preferences, so the static isLoading, isExpanding and isSaving helpers can read it without a
 * service instance. A loaded or expanded playlist is stored in a static field that later expand
 * and save requests read, so a load or setCurrentPlaylist must come first. Cancel requests are
 * handled in onStartCommand, outside the worker thread, by flagging the running loader or expander
 * and stopping the service.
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

public class Audioplayer_1580889719_7389c65617_PlaylistManager extends IntentService
{
    // Constants
    
    private static final String PREFIX =
        "com.solrino.bestdjremix.Audioplayer_1580889719_7389c65617.PlaylistManager.";
    
    // Actions
    
    private static final String ACTION_CANCEL =
        PREFIX + "action.CANCEL";
    
    /**
     * A load request reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS; createLoadIntent sends a
     * max age of 0, which turns the age check off.
     */
    static final String ACTION_LOAD =
        PREFIX + "action.LOAD";
    
    static final String ACTION_SAVE =
        PREFIX + "action.SAVE";
    
    /**
     * An expand request reads four string-array resource ids, plus an optional filename and save
     * flag, and expands whatever playlist is current.
     */
    static final String ACTION_EXPAND =
        PREFIX + "action.EXPAND";
    
    // Intent Broadcasts
    
    static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    
    static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * An error broadcast always carries the status name at the moment it is sent, and carries the
     * filename or playlist id only when they are not null.
     */
    static final String BROADCAST_ERROR =
        PREFIX + "broadcast.ERROR";
    
    static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when a load was not cancelled but produced no playlist; the status extra tells why,
     * such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String EXTRA_STATUS =
        "com.solrino.bestdjremix.PlaylistManager.extra.STATUS"; // string, playlist status
    
    static final String EXTRA_FILENAME =
        "com.solrino.bestdjremix.PlaylistManager.extra.FILENAME"; // string, file name to load/save
    
    /**
     * A value of 0 or less disables the staleness check; when the extra is absent, onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.solrino.bestdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long, maximum playlist age in milliseconds
    
    static final String EXTRA_PLAYLIST_ID =
        "com.solrino.bestdjremix.PlaylistManager.extra.PLAYLIST_ID"; // string, id of the playlist
    
    static final String EXTRA_FILES_RES_ID =
        "com.solrino.bestdjremix.PlaylistManager.extra.FILES_RES_ID"; // int, string array
    
    static final String EXTRA_TITLES_RES_ID =
        "com.solrino.bestdjremix.PlaylistManager.extra.TITLES_RES_ID"; // int, string array
    
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.solrino.bestdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int, string array
    
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.solrino.bestdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int, string array
    
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.solrino.bestdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
    
    // Miscellaneous
    
    private volatile boolean cancelled;
    
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Each load or save replaces this with a new loader; volatile so that onStartCommand and
     * onDestroy, on the main thread, see the instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    // Constructor
    
    public Audioplayer_1580889719_7389c65617_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1580889719_7389c65617_PlaylistManager");
    }
    
    // Service Lifecycle Methods
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled, so it is set by the time onHandleIntent needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left alone, so the file write can finish;
        // otherwise a loader that is still loading or saving is marked cancelled. The expander is
        // checked regardless of status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent
                // has no max-age extra.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                
                // Null and empty filenames are both rejected before any file access, with status
                // ERROR_LOADING.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked after loading and takes priority over the result: if the
                // flag is set, or the loader or expander field reports cancelled, the outcome is
                // CANCELLED_LOADING even when a playlist was read.
                if ((cancelled) ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (loadedPlaylist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                
                if (loadedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so a receiver
                    // that calls getCurrentPlaylist gets the newly loaded one.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local once, so a setCurrentPlaylist call
                // during expansion cannot change the source halfway through.
                final Playlist sourcePlaylist = currentPlaylist;
                
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Save the original playlist id for use in error broadcasts
                
                final String playlistId = sourcePlaylist.id;
                
                // Get extras
                
                final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                
                // Each id defaults to 0 when its extra is missing. All four must name real string
                // arrays, because getStringArray throws Resources.NotFoundException for an id that
                // does not exist.
                final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                
                final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                
                final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // True only when the flag is set and the filename is not the empty string. A null
                // filename with the flag set still gets through, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Initialize expansion
                
                Playlist playlist = null;
                
                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else
                {
                    // Get resources
                    
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // Set up expander
                        
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                            sourcePlaylist.title);
                        
                        if (expander != null)
                        {
                            // Expand
                            
                            final String[] fileList = resources.getStringArray(filesResId);
                            final String[] titleList = resources.getStringArray(titlesResId);
                            final String[] descripList = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeList = resources.getStringArray(trackTypesResId);
                            // Shuffle, repeat, track index and playback position are copied from
                            // the source, so the expanded playlist resumes where the original was.
                            expander.shuffle = sourcePlaylist.shuffle;
                            
                            expander.repeat = sourcePlaylist.repeat;
                            
                            expander.currentIndex = sourcePlaylist.currentIndex;
                            
                            expander.currentPosition = sourcePlaylist.currentPosition;
                            
                            playlist = expander.expand(fileList, titleList, descripList,
                                trackTypeList).build();
                        }
                    }
                }
                
                // A cancellation during expand overrides any playlist it returned. The id saved
                // earlier is used in the error broadcast.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    // Expansion succeeded
                    
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the static field is
                    // replaced and before the broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread before the next queued intent. It
                    // overwrites the EXPANDED status with SAVING, then with SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        // Save the expanded playlist
                        
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // Expanding failed
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when this intent is handled; if there is
                // none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filenameToSave);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a cancel takes effect while a queued request
        // is still running on the worker. The flag belongs to this service instance and stays set
        // until that instance is destroyed.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; when it reaches onHandleIntent it
        // matches no action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Accessors and mutators
    
    static Intent createLoadIntent(
        Context context,
        String filename)
    {
        // A max age of 0 skips the staleness check, so a file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1580889719_7389c65617_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Reads the status that the worker last committed. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
    {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(
                "com.solrino.bestdjremix.Audioplayer_1580889719_7389c65617.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        
        return defaultStatus;
    }
    
    public static String getPrefix()
    {
        return PREFIX;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion all three
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * The field and the stored copy are updated together, so the broadcasts and the static helpers
     * agree on the status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.solrino.bestdjremix.Audioplayer_1580889719_7389c65617.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before setStatus returns.
                editor.commit();
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }
        
        try
        {
            // Taken before load, so time spent loading the file does not count toward its age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled())
            {
                // loading cancelled
            }
            else if (loader.isFailed())
            {
                // Failed
            }
            else
            {
                long fileTimestamp = loader.timestamp;
                long age = now - fileTimestamp;
                // Example: with a max age of 86,400,000 and a file timestamp 25 hours old, the age
                // is 90,000,000, which is too old, so the result is STALE. A timestamp later than
                // now gives a negative age and is also STALE.
                if ((maxAgeMillis > 0) &&
                    ((age < 0) || (age > maxAgeMillis)))
                {
                    // Too old or timestamp wrong
                    
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else
                {
                    // A playlist is built only once the age check passes, and only then is the
                    // status FRESH and AudioService notified.
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return loadedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Validation happens before status becomes SAVING. A null playlist, a null filename and an
        // empty filename all lead to ERROR_SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // The save loader goes into the shared field so a cancel can reach it. onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null)
        {
            return;
        }
        
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Uses the current status field, so every caller sets the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
