package com.lanmerix.Olgamp3.Bouzova;

/**
 * One track of the audio cache.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	// The name of the cached copy in the cache directory; empty until one is chosen.
	public String filename = "";
	// Whether the cached copy has been downloaded.
	public boolean cached;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
