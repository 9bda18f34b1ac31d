/*
 * Downloads FROM_URI to TO_PATH over an HttpURLConnection, writing first into TO_PATH plus
 * ".part". Only after a full read is that file renamed to the target. It broadcasts DOWNLOADING,
 * then PROGRESS at most once per whole percent, then one of DOWNLOADED, CANCELLED or ERROR. ERROR
 * carries ERROR_MESSAGE only for an HTTP error status or a rejected content type. The cancelled
 * flag that CacheWorker sets is checked after each buffer.
 */
package com.lanmerix.Olgamp3.Bouzova;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH through a temporary file that is renamed at the end. Every
 * broadcast carries all the extras of the request.
 */
public class FileDownloader extends CacheWorker {
	public FileDownloader() {
		super("FileDownloader", "com.lanmerix.Olgamp3.Bouzova.FileDownloader.action.CANCEL",
				"com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.CANCELLED", false);
	}

	@Override
	Intent work(Intent request) {
		String from = request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.FROM_URI");
		File target = new File(request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.TO_PATH"));
		// OVERWRITE defaults to false, so an existing target is reported DOWNLOADED without any
		// network access.
		if (!request.getBooleanExtra("com.lanmerix.Olgamp3.Bouzova.extra.OVERWRITE", false) && target.exists()) {
			return result("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADED", request);
		}
		send(result("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADING", request));
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = request.getStringExtra("com.lanmerix.Olgamp3.Bouzova.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// For example, a 404 returns ERROR with "HTTP 404 Not Found: " and the URI. No part
			// file exists yet at this point.
			if (code >= 400) {
				return error(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
			}
			String type = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra("com.lanmerix.Olgamp3.Bouzova.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared: "audio/mpeg; charset=x" is
			// checked as "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				return error(request, "Unacceptable content type " + type + ": " + from);
			}
			// The length is -1 when the server doesn't send it. Then percent stays 0 and only the
			// first buffer sends a progress broadcast.
			long total = connection.getContentLengthLong();
			long done = 0;
			long reported = -1;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				// The loop ends at end of stream (-1) or after the buffer during which cancel
				// arrived.
				for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					done += n;
					// At most one progress broadcast per percent.
					long percent = (total > 0) ? done * 100 / total : 0;
					if (percent != reported) {
						reported = percent;
						send(result("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.PROGRESS", request)
								.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.PROGRESS_BYTES", done)
								.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.TOTAL_BYTES", total));
					}
				}
			}
			// A cancelled download leaves no partial file behind.
			if (cancelled) {
				part.delete();
				return result("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.CANCELLED", request);
			}
			// A failed rename is turned into an IOException, so the catch below deletes the part
			// file and reports ERROR.
			if (!part.renameTo(target)) {
				throw new IOException("Unable to rename " + part);
			}
			return result("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.DOWNLOADED", request);
		} catch (IOException e) {
			// This also covers failures before the part file was created; the delete then simply
			// finds nothing. This ERROR carries no message.
			part.delete();
			return result("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.ERROR", request);
		} finally {
			// The connection is released on every return after it was opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Adds a readable ERROR_MESSAGE to the ERROR broadcast, which the catch path doesn't have.
	 */
	private Intent error(Intent request, String message) {
		return result("com.lanmerix.Olgamp3.Bouzova.FileDownloader.broadcast.ERROR", request)
				.putExtra("com.lanmerix.Olgamp3.Bouzova.extra.ERROR_MESSAGE", message);
	}
}
