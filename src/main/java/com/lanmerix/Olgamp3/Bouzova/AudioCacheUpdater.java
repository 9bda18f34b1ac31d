package com.lanmerix.Olgamp3.Bouzova;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY cached at PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current one, and saves that file.
 */
public class AudioCacheUpdater extends CacheWorker {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", "com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.action.CANCEL",
				"com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.CANCELLED", true);
	}

	@Override
	Intent work(Intent request) {
		String filename = request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.KEY");
		String path = request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.PATH");
		try {
			// The registered map if there is one, else the file, else a new map.
			AudioCacheMap cache = AudioCacheService.findCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(null);
				try (DataInputStream dis = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
					cache.read(dis);
				} catch (FileNotFoundException e) {
					// A new cache file.
				}
			}
			cache.setFilename(key, new File(path).getName());
			cache.setCached(key, true);
			try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				cache.write(dos);
			}
		} catch (IOException e) {
			return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.ERROR", request);
		}
		return result("com.lanmerix.Olgamp3.Bouzova.AudioCacheUpdater.broadcast.SAVED", request);
	}
}
