/*
 * Holds a playlist's descriptive strings and track list, and moves it in and out of storage.
 * PlaylistFile writes a format version, a write time, six strings and a counted run of four-string
 * tracks, and load reads them back in that order from an app-private file, keeping the result only
 * if the load runs to its end. Expander appends AudioItems built from parallel arrays and copies
 * them into a Playlist. Each keeps a volatile state that another thread can set to CANCELLED to
 * stop its loop between tracks.
 */
package com.lanmerix.Olgamp3.Bouzova;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 */
public class Playlist {
    // The version of the playlist file format that PlaylistFile writes and reads.
    private static final int FORMAT_VERSION = 1;

    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String category;
    public final String extras;
    /**
     * The list is shared as given, not copied; toPlaylist passes in a fresh copy, and load fills a
     * new ArrayList of its own.
     */
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artwork, String category,
             String extras, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.category = category;
        this.extras = extras;
        this.tracks = tracks;
    }

    /**
     * Wraps a loaded playlist file.
     */
    public Playlist(PlaylistFile file, Context context) {
        // The wrapper shares the file's track list, so a change made through either one shows in
        // both.
        this(file.playlist.id, file.playlist.title, file.playlist.description,
                file.playlist.artwork, file.playlist.category, file.playlist.extras,
                file.playlist.tracks);
    }

    /**
     * A playlist as it is stored in an app-private file.
     */
    public static class PlaylistFile {
        public enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

        // Set to CANCELLED from another thread to stop a load.
        public volatile State state;
        // When the file was written.
        public long timestamp;
        /**
         * Null until a load finishes or the one-argument constructor sets it; write reads every
         * field of it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return State.CANCELLED == state;
        }

        /**
         * Reads the named app-private file.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            // The file is opened before the try block, so a missing file throws while state is
            // still LOADING rather than FAILED.
            state = State.LOADING;
            DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // A file with another version is read no further; nothing is thrown, and the
                // finally block still closes the stream.
                if (FORMAT_VERSION != dis.readInt()) {
                    state = State.FAILED;
                    return;
                }
                timestamp = dis.readLong();
                // Arguments are evaluated left to right, so the six reads fill id through extras
                // in the order write stored them; a value written as null comes back as an empty
                // string.
                Playlist loaded = new Playlist(dis.readUTF(), dis.readUTF(), dis.readUTF(),
                        dis.readUTF(), dis.readUTF(), dis.readUTF(), new ArrayList<AudioItem>());
                int count = dis.readInt();
                // Cancellation is checked before each track, so a stopped load leaves the rest of
                // the stream unread.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    loaded.tracks.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
                // A cancelled load keeps the previous playlist and leaves state at CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (IOException e) {
                state = State.FAILED;
                // A short file ends here as EOFException; callers see both the FAILED state and
                // the cause.
                throw e;
            } finally {
                dis.close();
            }
        }

        /**
         * Writes the format version, the time now and the playlist.
         */
        public void write(DataOutputStream dos) throws IOException {
            timestamp = System.currentTimeMillis();
            dos.writeInt(FORMAT_VERSION);
            dos.writeLong(timestamp);
            // These fields must stay in the same order as the reads in load; changing only one
            // side shifts every field after it.
            for (String field : new String[]{playlist.id, playlist.title, playlist.description,
                    playlist.artwork, playlist.category, playlist.extras}) {
                writeString(dos, field);
            }
            // The count tells load how many tracks follow; for example, 3 tracks means 12 strings
            // after this int.
            dos.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                writeString(dos, item.title);
                writeString(dos, item.location);
                writeString(dos, item.description);
                writeString(dos, item.type);
            }
        }

        // A missing value is stored as an empty string.
        private static void writeString(DataOutputStream dos, String value) throws IOException {
            // writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form is
            // longer than 65535 bytes.
            dos.writeUTF(null == value ? "" : value);
        }
    }

    /**
     * Builds a playlist's tracks from the app's resource arrays.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        /**
         * Never cleared, so calling expand twice appends both sets of tracks.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        public String description;
        public String artwork;
        public String category;
        public String extras;
        public volatile State state = State.PENDING;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return State.CANCELLED == state;
        }

        /**
         * Adds one track for each file, stopping when cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that arrives before expand is kept, and no track is added.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // All four arrays are read at the same index, so each of the other three needs at
            // least files.length entries, or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            // The copy keeps the returned playlist's tracks fixed even if expand runs again; the
            // public fields are read at the moment this is called.
            return new Playlist(id, title, description, artwork, category, extras, new ArrayList<>(tracks));
        }
    }
}
