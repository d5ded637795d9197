package com.ixlerel.dev14133.app171910;

/**
 * The texts known about a track, as the track-info callbacks read them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String name;
    public String description;
}
