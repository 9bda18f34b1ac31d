package com.lanmerix.Olgamp3.Bouzova;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's source in the background.
 */
public class FetchTask extends AsyncTask<Void, Void, Track> {
    private final String location;
    private TrackInfoListener listener;
    private Runnable onError;
    // Set in the background when the source can't be read.
    private volatile boolean failed;

    public FetchTask(String location) {
        this.location = location;
    }

    /**
     * Runs the task: the listener gets the tags on the main thread, or onError runs there when
     * the source can't be read.
     */
    public void fetch(TrackInfoListener listener, Runnable onError) {
        this.listener = listener;
        this.onError = onError;
        execute();
    }

    @Override
    protected Track doInBackground(Void... none) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("/")) {
                retriever.setDataSource(location);
            } else {
                retriever.setDataSource(location, new HashMap<String, String>());
            }
            Track track = new Track();
            track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            track.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return (track.artist == null && track.album == null && track.year == null) ? null : track;
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing was kept open.
            }
        }
    }

    @Override
    protected void onPostExecute(Track track) {
        if (failed) {
            onError.run();
        } else {
            listener.onTrackInfo(track);
        }
    }
}
