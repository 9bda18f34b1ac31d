package com.lanmerix.Olgamp3.Bouzova;

/**
 * The audio cache of downloaded tracks.
 */
public interface AudioCache {
	/**
	 * Told when a cached track's status changes.
	 */
	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.Status status);
	}
}
