package com.lanmerix.Olgamp3.Bouzova;

/**
 * The audio side of the app: it keeps the playlist that the playlist manager hands on.
 */
public class AudioService {
    // The playlist that playback works from.
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
