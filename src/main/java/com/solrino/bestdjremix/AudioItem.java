package com.solrino.bestdjremix;

/** One track of a playlist: its title, where it is, and the description and type it was listed with. */
public class AudioItem
{
  public String title;
  public String location;
  public String description;
  public String trackType;

  public AudioItem(String title, String location, String description, String trackType)
  {
    this.title = title;
    this.location = location;
    this.description = description;
    this.trackType = trackType;
  }
}
