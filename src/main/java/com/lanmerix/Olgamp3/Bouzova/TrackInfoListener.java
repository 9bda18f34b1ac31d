package com.lanmerix.Olgamp3.Bouzova;

public interface TrackInfoListener {
    /**
     * @param track The track's tags, or null when its source has none.
     */
    void onTrackInfo(Track track);
}
