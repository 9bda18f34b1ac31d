package com.lanmerix.Olgamp3.Bouzova;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's tracks by source URI. Workers read and write it on their own threads.
 */
public class AudioCacheMap {
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	// The version of the format that write and read use.
	private static final int FORMAT_VERSION = 1;

	/**
	 * Told when mergeFrom has deleted a cached copy (path is the source URI, file the cached copy).
	 */
	public interface DeleteListener {
		void onDeleted(String path, String file, boolean deleted);
	}

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public AudioCache.StatusListener statusListener;
	public DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean contains(String uri) {
		return uri != null && items.containsKey(uri);
	}

	public CacheItem getItem(String uri) {
		CacheItem item = (uri == null) ? null : items.get(uri);
		return (item == null) ? CacheItem.empty() : item;
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	public void setCached(String uri, boolean cached) {
		obtain(uri).cached = cached;
	}

	public void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = obtain(uri);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	public void setFilename(String uri, String filename) {
		obtain(uri).filename = filename;
	}

	/**
	 * The URI's last path segment, numbered when another track holds that name.
	 */
	public String createFilename(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "track";
		}
		String filename = name;
		for (int n = 1; isTaken(uri, filename); n++) {
			filename = n + "_" + name;
		}
		return filename;
	}

	private boolean isTaken(String uri, String filename) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(uri) && filename.equals(entry.getValue().filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cached copy's path, or "" when the track has no file name.
	 */
	public String getFilePath(String uri) {
		String filename = getItem(uri).filename;
		return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
	}

	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * Takes over the other map's tracks that this one lacks or holds uncached. Where both hold a
	 * cached copy in different files, this map's copy stays and the other's file is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem own = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			if (own == null || !own.cached) {
				items.put(entry.getKey(), theirs);
			} else if (theirs.cached && !own.filename.equals(theirs.filename)) {
				File file = new File(getDirectory(), theirs.filename);
				boolean res = file.delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(entry.getKey(), file.getPath(), res);
				}
			}
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		// A copy, so that the count matches the entries while the map changes on another thread.
		Map<String, CacheItem> copy = new HashMap<>(items);
		dos.writeInt(FORMAT_VERSION);
		dos.writeInt(copy.size());
		for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
			dos.writeUTF(entry.getKey());
			dos.writeUTF(entry.getValue().filename);
			dos.writeBoolean(entry.getValue().cached);
		}
	}

	/**
	 * Reads what write wrote: a cached track comes back DOWNLOADED, any other READY.
	 */
	public void read(DataInputStream dis) throws IOException {
		if (dis.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown audio cache format");
		}
		for (int count = dis.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String uri = dis.readUTF();
			item.filename = dis.readUTF();
			item.cached = dis.readBoolean();
			item.status = item.cached ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
			items.put(uri, item);
		}
	}
}
