package com.lanmerix.Olgamp3.Bouzova;

/**
 * A track's tags.
 */
public class Track {
    public String artist;
    public String album;
    public String year;
}
