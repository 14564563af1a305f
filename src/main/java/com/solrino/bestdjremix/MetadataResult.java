package com.solrino.bestdjremix;

import java.util.HashMap;
import java.util.Map;

/**
 * The text frames of a track's ID3v2 tag by frame id (TPE1 artist, TALB album, TCON genre, ...);
 * empty when the track has no tag.
 */
public class MetadataResult {
    public final Map<String, String> frames = new HashMap<>();
}
