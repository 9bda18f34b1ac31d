/*
 * An IntentService worker that reads the app-private cache file named by FILENAME into a fresh map
 * and registers it with AudioCacheService. It reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED
 * through broadcasts that carry the request's extras.
 */
package com.lanmerix.Olgamp3.Bouzova;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends CacheWorker {
	public AudioCacheLoader() {
		super("AudioCacheLoader", "com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.action.CANCEL",
				"com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.CANCELLED", false);
	}

	@Override
	Intent work(Intent request) {
		String filename = request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
		// The map has no delete listener. It is registered only after the whole file is read, so a
		// failed or partial read never replaces a registered map.
		AudioCacheMap cache = new AudioCacheMap(null);
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			cache.read(dis);
		} catch (FileNotFoundException e) {
			return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.FILE_NOT_FOUND", request);
		} catch (IOException e) {
			return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.ERROR", request);
		}
		// A cancel that arrives during the read discards the map it just read.
		if (cancelled) {
			return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.CANCELLED", request);
		}
		AudioCacheService.registerCache(filename, cache);
		return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheLoader.broadcast.LOADED", request);
	}
}
