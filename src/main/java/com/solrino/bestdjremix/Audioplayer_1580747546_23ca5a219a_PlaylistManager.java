/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and picks the job from the intent's action. The shared playlist lives in a static field. A load
 * puts the file's playlist there, an expand replaces it with a copy built from string-array
 * resources, and a save writes it to a file. Each step records a status both in a volatile field
 * and in private SharedPreferences, so the static queries can read progress from any context.
 * Every outcome is announced by a local broadcast. A cancel intent is acted on in onStartCommand,
 * before any queued work runs.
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

public class Audioplayer_1580747546_23ca5a219a_PlaylistManager
  extends IntentService
{
  /**
   * Shared between the worker thread and the static accessors. It is set after a successful load
   * or expansion, or through setCurrentPlaylist, and the save and expand actions read it.
   */
  private static Playlist currentPlaylist;
  private static final String PREFS_NAME = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager";
  private static final String PREFIX = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.";
  private static final String ACTION_LOAD = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.solrino.bestdjremix.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.solrino.bestdjremix.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrino.bestdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.solrino.bestdjremix.PlaylistManager.extra.STATUS";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.solrino.bestdjremix.Audioplayer_1580747546_23ca5a219a.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILES_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrino.bestdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrino.bestdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Kept in fields rather than locals so that onStartCommand and onDestroy, which run on the main
   * thread, can cancel the job in progress; volatile makes their writes visible to the worker.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent and never cleared for this instance, so any load or expansion this
   * instance handles afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last status written to preferences; error and not-loaded broadcasts put its name
   * in EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1580747546_23ca5a219a_PlaylistManager()
  {
    super("Audioplayer_1580747546_23ca5a219a_PlaylistManager");
  }
  
  /**
   * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit. The
   * one-day default in onHandleIntent therefore applies only to intents that leave the extra out.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580747546_23ca5a219a_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Loads the playlist stored in the given file. Returns null when it is stale,
   * missing, unreadable or the load did not complete.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before loading, so the time spent reading the file does not count
        // toward the playlist's age.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled or failed load returns null without changing the status, which stays at
        // LOADING as set by onHandleIntent.
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // Example: a maxAgeMillis of 86400000 and a timestamp 90000000 ms before now give an age
          // of 90000000, which is over the limit, so the result is STALE and null. A timestamp in
          // the future gives a negative age and is also STALE.
          long age = currentTimeMillis - loader.timestamp;
          // A non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent stores it in
          // currentPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the catch blocks; the status tells the not-loaded broadcast why nothing
      // was returned.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, so any component can check progress without a handle
   * on the service. It is UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /** Prefix shared by this service's actions and broadcasts. */
  public static String getActionPrefix()
  {
    return PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Wraps the playlist in a loader and keeps it in the loader field so that a cancel can reach it.
   * Success reports SAVED and broadcasts the file name. A null playlist, a null or empty file
   * name, or an IOException reports ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try
    {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * Every status change goes to both the field and preferences. commit writes synchronously, so a
   * reader in another component sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Either identifier is left out of the intent when it is null. Load and save errors pass the
   * file name; expand errors pass the playlist id.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Local broadcasts reach only receivers registered inside this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while the status is SAVING, so a save in progress can finish.
    // Other loads and saves, and any pending or running expansion, are cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no action, so it is ignored.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Any cancel, whether from the flag, the loader or an expander left from an earlier
        // request, turns the result into CANCELLED_LOADING even when a playlist was read.
        if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
              // the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, fileName);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
          }
          // Reached when loadPlaylist returned null. The status gives the reason, such as STALE,
          // NOT_FOUND or ERROR_LOADING, or LOADING for a failed load.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A missing or empty file name never reaches the loader.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever playlist is current; with none loaded it ends as
      // ERROR_EXPANDING and carries no id.
      Playlist original = currentPlaylist;
      if (original != null)
      {
        String playlistId = original.id;
        boolean saveAfterExpanding = false;
        // Each id names a string-array resource; the four arrays are handed to the expander
        // together.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A save follows only when the extra is true and the file name is not empty. A missing
        // file name passes this test and then ends in savePlaylist as ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // A cancel that arrived before this request started stops it before any resources are
        // read.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        }
        else if (original != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            expander = new Playlist.PlaylistExpander(original.id, original.title);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expanded playlist keeps the original's author, description, artwork and genre.
              expander.author = original.author;
              expander.description = original.description;
              expander.artwork = original.artwork;
              expander.genre = original.genre;
              expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // Checked after expand returns, so a cancel during expansion discards the built playlist.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before currentPlaylist is replaced by the expanded one.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // The save runs on this same worker thread, so the request's final status is SAVED or
            // ERROR_SAVING rather than EXPANDED.
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      // Saves whatever playlist is current, so a save requested before any load or expansion ends
      // as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // Cancelling is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here on the main thread because onHandleIntent would see the cancel only after the
    // queued job finished. The worker reads the flag and the loader and expander states.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on and queued; onHandleIntent matches no action for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
