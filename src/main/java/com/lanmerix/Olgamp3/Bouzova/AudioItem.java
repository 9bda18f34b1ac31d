package com.lanmerix.Olgamp3.Bouzova;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    // The track's URL, or the path of a local file.
    public final String location;
    public final String description;
    // The track's MIME type, such as audio/mpeg.
    public final String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
