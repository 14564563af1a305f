package com.solrino.bestdjremix;

/**
 * Stand-in for the app's audio service: no player. It only keeps the playlist it is handed by the
 * playlist services as the one it plays from.
 */
public class AudioService
{
  static volatile Playlist playlist;

  public static void onPlaylistLoaded(Playlist loaded)
  {
    playlist = loaded;
  }

  public static void onPlaylistExpanded(Playlist expanded)
  {
    playlist = expanded;
  }
}
