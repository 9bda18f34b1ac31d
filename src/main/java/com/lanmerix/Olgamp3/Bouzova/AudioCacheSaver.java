/*
 * A foreground worker that writes the map registered under FILENAME to the app-private file of
 * that name. It reports SAVED, or ERROR when no map is registered or writing fails.
 */
package com.lanmerix.Olgamp3.Bouzova;

import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends CacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver", "com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.action.CANCEL",
				"com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.CANCELLED", true);
	}

	@Override
	Intent work(Intent request) {
		String filename = request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		// With no registered map the file is left untouched.
		if (cache == null) {
			return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.ERROR", request);
		}
		// MODE_PRIVATE replaces the file's contents rather than appending to them.
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
			cache.write(dos);
		} catch (IOException e) {
			return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.ERROR", request);
		}
		return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheSaver.broadcast.SAVED", request);
	}
}
