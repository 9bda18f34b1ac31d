package com.lanmerix.Olgamp3.Bouzova;

import android.os.Environment;

public final class StorageUtils {
	private StorageUtils() {
	}

	/**
	 * Whether external storage is mounted writable.
	 */
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
