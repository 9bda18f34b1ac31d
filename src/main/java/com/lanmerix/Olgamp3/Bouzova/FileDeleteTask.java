package com.lanmerix.Olgamp3.Bouzova;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, and tells its listener whether that worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onComplete(boolean deleted);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onComplete(deleted);
	}
}
