package com.solrino.bestdjremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its id, title, metadata and tracks. */
public class Playlist
{
  public String id;
  public String title;
  public String author;
  public String description;
  public String artwork;
  public String genre;
  public String link;
  public String album;
  public String subtitle;
  public boolean shuffle;
  public boolean repeat;
  public int currentIndex;
  public long currentPosition;
  public final List<AudioItem> tracks = new ArrayList<AudioItem>();

  public Playlist(String id, String title)
  {
    this.id = id;
    this.title = title;
  }

  /**
   * Loads a playlist from, or saves one to, the app's private file of the given name. The file is
   * JSON and keeps the time it was saved, read back as timestamp.
   */
  public static class PlaylistLoader
  {
    public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

    public volatile LoadState state = LoadState.IDLE;
    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader()
    {
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /** Throws FileNotFoundException when the file is missing, IOException when it cannot be read. */
    public void load(Context context, String fileName) throws IOException
    {
      state = LoadState.LOADING;
      try
      {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
            bytes.write(buffer, 0, n);
          }
        }
        finally
        {
          in.close();
        }
        if (state == LoadState.CANCELLED) {
          return;
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
        result.author = json.optString("author", null);
        result.description = json.optString("description", null);
        result.artwork = json.optString("artwork", null);
        result.genre = json.optString("genre", null);
        result.link = json.optString("link", null);
        result.album = json.optString("album", null);
        result.subtitle = json.optString("subtitle", null);
        result.shuffle = json.optBoolean("shuffle");
        result.repeat = json.optBoolean("repeat");
        result.currentIndex = json.optInt("currentIndex");
        result.currentPosition = json.optLong("currentPosition");
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++)
        {
          JSONObject item = items.getJSONObject(i);
          result.tracks.add(new AudioItem(item.optString("title", null), item.optString("location", null),
              item.optString("description", null), item.optString("trackType", null)));
        }
        timestamp = json.getLong("timestamp");
        playlist = result;
        if (state == LoadState.LOADING) {
          state = LoadState.LOADED;
        }
      }
      catch (JSONException e)
      {
        state = LoadState.FAILED;
        throw new IOException("Unreadable playlist file " + fileName, e);
      }
      catch (IOException e)
      {
        state = LoadState.FAILED;
        throw e;
      }
    }

    /** The loaded playlist, or null when the load did not complete. */
    public Playlist getPlaylist(Context context)
    {
      return state == LoadState.LOADED ? playlist : null;
    }

    public void save(Context context, String fileName) throws IOException
    {
      state = LoadState.SAVING;
      try
      {
        JSONObject json = new JSONObject();
        timestamp = System.currentTimeMillis();
        json.put("timestamp", timestamp);
        json.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
            .put("description", playlist.description).put("artwork", playlist.artwork).put("genre", playlist.genre)
            .put("link", playlist.link).put("album", playlist.album).put("subtitle", playlist.subtitle)
            .put("shuffle", playlist.shuffle).put("repeat", playlist.repeat)
            .put("currentIndex", playlist.currentIndex).put("currentPosition", playlist.currentPosition);
        JSONArray items = new JSONArray();
        for (AudioItem track : playlist.tracks) {
          items.put(new JSONObject().put("title", track.title).put("location", track.location)
              .put("description", track.description).put("trackType", track.trackType));
        }
        json.put("tracks", items);
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
          out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
          out.close();
        }
        state = LoadState.SAVED;
      }
      catch (JSONException e)
      {
        state = LoadState.FAILED;
        throw new IOException("Cannot write playlist file " + fileName, e);
      }
      catch (IOException e)
      {
        state = LoadState.FAILED;
        throw e;
      }
    }

    public boolean isCancelled()
    {
      return state == LoadState.CANCELLED;
    }

    public boolean isFailed()
    {
      return state == LoadState.FAILED;
    }

    public boolean isLoading()
    {
      return state == LoadState.LOADING;
    }

    public boolean isSaving()
    {
      return state == LoadState.SAVING;
    }
  }

  /**
   * Builds a new playlist from a source playlist's id, title and fields, with one track per entry
   * of the given string arrays.
   */
  public static class PlaylistExpander
  {
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String genre;
    public String link;
    public String album;
    public String subtitle;
    public boolean shuffle;
    public boolean repeat;
    public int currentIndex;
    public long currentPosition;
    private final String id;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;

    public PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    /** Adds one track per file; an entry missing in a shorter array is empty. Stops when cancelled. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      started = true;
      running = true;
      for (int i = 0; i < files.length && !cancelled; i++) {
        tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(trackTypes, i)));
      }
      running = false;
      return this;
    }

    private static String entry(String[] values, int index)
    {
      return (values != null) && (index < values.length) ? values[index] : "";
    }

    public Playlist build()
    {
      Playlist playlist = new Playlist(id, title);
      playlist.author = author;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.genre = genre;
      playlist.link = link;
      playlist.album = album;
      playlist.subtitle = subtitle;
      playlist.shuffle = shuffle;
      playlist.repeat = repeat;
      playlist.currentIndex = currentIndex;
      playlist.currentPosition = currentPosition;
      playlist.tracks.addAll(tracks);
      return playlist;
    }

    public void cancel()
    {
      cancelled = true;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    public boolean isRunning()
    {
      return running;
    }

    /** Made but not yet expanding, and not cancelled. */
    public boolean isPending()
    {
      return !started && !cancelled;
    }
  }
}
